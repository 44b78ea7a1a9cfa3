/*
 * Runs on outbound messages after SAAJ processing and ends the request's thread-bound state. It
 * empties every SVRequestHeaderData slot and removes both MDC keys set by SVHeaderInInterceptor,
 * so none of them carries over to later work on the same thread.
 */
package ch.fenvolix.ste.support.cxf.server;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.saaj.SAAJOutInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.ws.security.wss4j.AbstractWSS4JInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Interceptor that clears {@link SVRequestHeaderData} at the end of the request
 */
public class SVHeaderOutInterceptor extends AbstractWSS4JInterceptor {

	private static final Logger LOG = LoggerFactory
			.getLogger(SVHeaderOutInterceptor.class);

	public SVHeaderOutInterceptor() {
		setPhase(Phase.POST_PROTOCOL);
		getAfter().add(SAAJOutInterceptor.class.getName());
	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		SVRequestHeaderData.endRequest();
		MDC.remove(SVHeaderInInterceptor.MDC_USER);
		MDC.remove(SVHeaderInInterceptor.MDC_LANGUAGE);
		LOG.debug("Request header data cleared.");
	}

}
