/*
 * Runs on inbound messages after SAAJ processing and copies per-request security data into the
 * thread-bound SVRequestHeaderData: the SAML assertion and principal name found in the message,
 * and the CallContext SOAP header. It also puts the user and language into the logging MDC, and
 * SVHeaderOutInterceptor later removes both along with the thread data.
 */
package ch.fenvolix.ste.support.cxf.server;

import ch.fenvolix.ste.stdobj.sts.types.SVPrincipal;
import ch.fenvolix.ste.support.cxf.CallContext;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.saaj.SAAJInInterceptor;
import org.apache.cxf.headers.Header;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.ws.security.wss4j.AbstractWSS4JInterceptor;
import org.opensaml.SAMLAssertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.w3c.dom.Element;

/**
 * Interceptor that reads a {@link CallContext} from a SOAP header and puts it in {@link SVRequestHeaderData}
 */
public class SVHeaderInInterceptor extends AbstractWSS4JInterceptor {

	public static final String MDC_LANGUAGE = "sv_language";
	public static final String MDC_USER = "sv_user";
	private static final Logger LOG = LoggerFactory
			.getLogger(SVHeaderInInterceptor.class);

	public SVHeaderInInterceptor() {
		setPhase(Phase.POST_PROTOCOL);
		getAfter().add(SAAJInInterceptor.class.getName());
	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		SAMLAssertion assertion = (SAMLAssertion) message.get("saml.assertion");
		// A missing assertion or principal only logs a warning and the request goes on, so
		// SVRequestHeaderData keeps whatever that slot already holds on this thread, which is null
		// after endRequest.
		if (assertion == null) {
			LOG.warn(
				"No SAML Assertion in the message context? " +
				"Have you configured the " +
				"CxfSamlValidationInterceptorWithSystemProperties" +
				" as an 'in' interceptor for your endpoints?");
		} else {
			SVRequestHeaderData.setAssertion(assertion);
		}
		
		String principalStr = (String) message.get("saml.principal.name");
		if (principalStr == null) {
			LOG.warn("No principal name in the message context? " +
				"Have you configured the "+
				"CxfSamlValidationInterceptorWithSystemProperties"+
				" as an 'in' interceptor for your endpoints?");
		} else {
			SVPrincipal principal = new SVPrincipal(principalStr);
			SVRequestHeaderData.setPrincipal(principal);
			MDC.put(MDC_USER, principal.getUnqualifiedName());
		}
		
		Header cc = message.getHeader(CallContext.QNAME);
		if (cc == null) {
			LOG.debug("No CallContext in this message!");
		} else {
			Element ccElem = (Element) cc.getObject();
			SVRequestHeaderData.setCallContextElement(ccElem);
			// getCallContext builds the CallContext from the element just stored and caches it, so
			// validate runs on the same instance that later callers receive.
			CallContext ctx = SVRequestHeaderData.getCallContext();

			//validate now, so that invalid contexts are discarded right away
			try {
				ctx.validate();
			} catch (IllegalStateException e) {
				//remove bad context so it is not made available for processing
				SVRequestHeaderData.setCallContext(null);
				SVRequestHeaderData.setCallContextElement(null);
			}

			// After a failed validation both slots are empty, so getLocale falls back to
			// CallContext.DEFAULT_LOCALE and that locale's language goes into the MDC.
			MDC.put(MDC_LANGUAGE, SVRequestHeaderData.getLocale().getLanguage());
		}
		
		LOG.debug("Handled In Message.");
	}

}
