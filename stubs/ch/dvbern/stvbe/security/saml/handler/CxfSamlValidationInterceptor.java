/*
 * Stand-in for the SAML validation interceptor of another maker, which no package registry serves.
 * Written for this project from what CxfSamlValidationInterceptorWithSystemProperties and
 * SVHeaderInInterceptor need of it; it is not that maker's code.
 */
package ch.dvbern.stvbe.security.saml.handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.binding.soap.saaj.SAAJInInterceptor;
import org.apache.cxf.headers.Header;
import org.apache.cxf.helpers.DOMUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.apache.ws.security.WSConstants;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;
import org.opensaml.SAMLSubjectStatement;
import org.opensaml.XML;
import org.w3c.dom.Element;

/**
 * Checks the signed SAML 1.1 assertion in the wsse:Security header of incoming requests against
 * the certificates of the truststore named by "saml.truststore.path" (a file, else a classpath
 * resource) and "saml.truststore.password". A valid assertion is put under "saml.assertion" and
 * its subject's name under "saml.principal.name"; any other request is refused with a SOAP fault.
 */
public class CxfSamlValidationInterceptor extends AbstractSoapInterceptor {
	private static final QName SECURITY = new QName(WSConstants.WSSE_NS, WSConstants.WSSE_LN);

	private KeyStore truststore;

	public CxfSamlValidationInterceptor() {
		super(Phase.PRE_PROTOCOL);
		// Reads the header as parsed, before SAAJInInterceptor puts SAAJ elements in its place.
		getBefore().add(SAAJInInterceptor.class.getName());
	}

	public CxfSamlValidationInterceptor(Map<String, String> properties) {
		this();
		setProperties(properties);
	}

	public void setProperties(Map<String, String> properties) {
		String path = properties.get("saml.truststore.path");
		String password = properties.get("saml.truststore.password");
		try (InputStream in = open(path)) {
			KeyStore store = KeyStore.getInstance("JKS");
			store.load(in, password == null ? null : password.toCharArray());
			truststore = store;
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't load the SAML truststore " + path, e);
		}
	}

	private static InputStream open(String path) throws IOException {
		if (new File(path).isFile()) {
			return new FileInputStream(path);
		}
		InputStream in = CxfSamlValidationInterceptor.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			throw new FileNotFoundException(path);
		}
		return in;
	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		Header security = message.getHeader(SECURITY);
		Element element = security == null ? null
				: DOMUtils.getFirstChildWithName((Element) security.getObject(), XML.SAML_NS, "Assertion");
		if (element == null) {
			throw refuse(message, "No SAML assertion in the request.");
		}
		SAMLAssertion assertion;
		try {
			assertion = new SAMLAssertion(element);
		} catch (SAMLException e) {
			throw refuse(message, "Malformed SAML assertion: " + e.getMessage());
		}
		if (!assertion.isSigned()) {
			throw refuse(message, "The SAML assertion is not signed.");
		}
		if (!verified(assertion)) {
			throw refuse(message, "The SAML assertion's signature is not trusted.");
		}
		Date now = new Date();
		if ((assertion.getNotBefore() != null && now.before(assertion.getNotBefore()))
				|| (assertion.getNotOnOrAfter() != null && !now.before(assertion.getNotOnOrAfter()))) {
			throw refuse(message, "The SAML assertion is not valid now.");
		}
		message.put("saml.assertion", assertion);
		message.put("saml.principal.name", subjectName(assertion));
	}

	private boolean verified(SAMLAssertion assertion) {
		if (truststore == null) {
			return false;
		}
		try {
			for (Enumeration<String> aliases = truststore.aliases(); aliases.hasMoreElements();) {
				try {
					assertion.verify(truststore.getCertificate(aliases.nextElement()));
					return true;
				} catch (SAMLException e) {
					// signed by another key: try the next certificate
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private static String subjectName(SAMLAssertion assertion) {
		for (Iterator<?> statements = assertion.getStatements(); statements.hasNext();) {
			Object statement = statements.next();
			if (statement instanceof SAMLSubjectStatement) {
				return ((SAMLSubjectStatement) statement).getSubject().getNameIdentifier().getName();
			}
		}
		return null;
	}

	private static SoapFault refuse(SoapMessage message, String reason) {
		return new SoapFault(reason, message.getVersion().getSender());
	}

}
