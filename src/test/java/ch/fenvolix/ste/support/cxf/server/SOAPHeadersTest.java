/*
 * Starts two CXF services on localhost and calls them through ProxyHelper clients that carry a
 * keystore-signed SAML assertion and a call context. One service records what it sees; the other
 * forwards each call to the first. The tests check the reply text, that a foreign signature is
 * refused, that a missing or rejected context falls back to the default locale, and how the
 * truststore settings are read. The servers start once before all tests and are destroyed after
 * them. SEEN is static and is written on the server side, so a test that reads it clears it first.
 */
package ch.fenvolix.ste.support.cxf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.fenvolix.ste.stdobj.ApplicationInfo;
import ch.fenvolix.ste.support.cxf.CallContext;
import ch.fenvolix.ste.support.cxf.client.CallContextProvider;
import ch.fenvolix.ste.support.cxf.client.ProxyHelper;
import ch.fenvolix.ste.support.cxf.client.SVRequestCallContextProvider;
import ch.fenvolix.ste.support.cxf.client.SVRequestSAMLAssertionProvider;
import ch.fenvolix.ste.support.cxf.example.Example;
import ch.fenvolix.ste.support.cxf.example.KeystoreSAMLAssertionProvider;
import ch.fenvolix.ste.support.cxf.example.RequestInfoService;
import ch.fenvolix.ste.support.cxf.example.RequestInfoServiceImpl;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML assertion and call context from a ProxyHelper client to CXF services on localhost.
 */
public class SOAPHeadersTest {

	/**
	 * Both services share one host and port and differ only by path.
	 */
	private static final String INFO = "http://localhost:9281/info";
	private static final String RELAY = "http://localhost:9281/relay";
	/**
	 * The caller context most tests send: French and one caller entry, which the service echoes as
	 * "locale=fr callers=[portal 2.1 web01]".
	 */
	private static final CallContextProvider PORTAL = () -> new CallContext(Locale.FRENCH,
			new ApplicationInfo("portal", "2.1", "web01"));

	/** What the service and the end of the server's out chain saw of the last request. */
	private static final Map<String, Object> SEEN = new HashMap<String, Object>();
	private static Server info;
	private static Server relay;

	@BeforeClass
	public static void startServers() {
		// Records the assertion and the MDC user and language that are present while the service
		// runs, then returns the normal reply.
		info = Example.startServer(INFO, new RequestInfoServiceImpl() {
			public String describe(String text) {
				SEEN.put("assertion", SVRequestHeaderData.getAssertion());
				SEEN.put("mdc", MDC.get(SVHeaderInInterceptor.MDC_USER) + " " + MDC.get(SVHeaderInInterceptor.MDC_LANGUAGE));
				return super.describe(text);
			}
		});
		// Added to the out chain in POST_STREAM, after the reply is written. The five concatenated
		// values read "nullnullnullnullnull" only if each was cleared by then.
		info.getEndpoint().getOutInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.POST_STREAM) {
			public void handleMessage(Message message) {
				SEEN.put("after", "" + SVRequestHeaderData.getAssertion() + SVRequestHeaderData.getPrincipal()
						+ SVRequestHeaderData.getCallContextElement() + MDC.get(SVHeaderInInterceptor.MDC_USER)
						+ MDC.get(SVHeaderInInterceptor.MDC_LANGUAGE));
			}
		});
		// Builds a proxy for each call with the SVRequest providers, which supply the assertion
		// and call context of the current request, so the second hop carries what the first one
		// received.
		relay = Example.startServer(RELAY, new RequestInfoServiceImpl() {
			public String describe(String text) {
				return ProxyHelper.getNewProxyInstance(RequestInfoService.class, INFO, new SVRequestSAMLAssertionProvider(),
						new SVRequestCallContextProvider(), false, false).describe(text);
			}
		});
	}

	@AfterClass
	public static void stopServers() {
		info.destroy();
		relay.destroy();
	}

	private static RequestInfoService client(String address, String user, CallContextProvider ccProvider)
			throws Exception {
		// Signs an assertion for the given user with KeystoreSAMLAssertionProvider. The two false
		// flags are passed through unchanged.
		return ProxyHelper.getNewProxyInstance(RequestInfoService.class, address,
				new KeystoreSAMLAssertionProvider(user), ccProvider, false, false);
	}

	@Test
	public void assertionAndCallContextReachTheServiceAndAreClearedAfterIt() throws Exception {
		// Stale values from an earlier call could otherwise satisfy the checks below.
		SEEN.clear();
		assertEquals("text=hi user=joe locale=fr callers=[portal 2.1 web01]",
				client(INFO, "joe@example.org", PORTAL).describe("hi"));
		assertNotNull(SEEN.get("assertion"));
		assertEquals("joe fr", SEEN.get("mdc"));
		assertEquals("nullnullnullnullnull", SEEN.get("after"));
	}

	@Test
	public void assertionSignedByAnUntrustedKeyIsRefused() throws Exception {
		// A freshly generated key matches no certificate in the truststore, so the signature check
		// must fail.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		RequestInfoService client = ProxyHelper.getNewProxyInstance(RequestInfoService.class, INFO,
				new KeystoreSAMLAssertionProvider("joe", generator.generateKeyPair().getPrivate()), PORTAL, false, false);
		try {
			client.describe("hi");
			fail("an untrusted assertion was accepted");
		} catch (SOAPFaultException e) {
			// The "not trusted" text tells this refusal apart from faults for a missing, unsigned
			// or expired assertion.
			assertTrue(e.getMessage(), e.getMessage().contains("not trusted"));
		}
	}

	@Test
	public void serviceRelaysAssertionAndCallContextToTheNextService() throws Exception {
		assertEquals("text=hi user=joe locale=fr callers=[portal 2.1 web01]",
				client(RELAY, "EXAMPLE\\joe", PORTAL).describe("hi"));
	}

	@Test
	public void missingOrInvalidCallContextGivesTheDefaultLocale() throws Exception {
		String expected = "text=hi user=joe locale=" + CallContext.DEFAULT_LOCALE + " callers=";
		// A provider that returns null sends no call context, and the reply then has the default
		// locale and no callers.
		assertEquals(expected, client(INFO, "joe", () -> null).describe("hi"));

		// Written as sent, without a call trace, which the server's validation rejects.
		RequestInfoService client = client(INFO, "joe", () -> new CallContext() {
			// Replaces the normal serialization with only a Language element. The reply still
			// expects the default locale, so "it" must not be used.
			public Element toDOM(Document doc) {
				Element invalid = doc.createElementNS(CallContext.NAMESPACE_URI, "CallContext");
				invalid.appendChild(doc.createElementNS(CallContext.NAMESPACE_URI, "Language")).setTextContent("it");
				return invalid;
			}
		});
		assertEquals(expected, client.describe("hi"));
	}

	@Test
	public void truststoreSettingsComeFromSystemPropertiesOrArguments() throws Exception {
		// Resolving the resource to a file path makes the interceptor take its file branch instead
		// of the classpath lookup.
		String path = new File(getClass().getResource(KeystoreSAMLAssertionProvider.KEYSTORE).toURI()).getPath();
		new CxfSamlValidationInterceptorWithSystemProperties(path, KeystoreSAMLAssertionProvider.PASSWORD);
		try {
			new CxfSamlValidationInterceptorWithSystemProperties(path, "wrong");
			fail("a wrong truststore password was accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
		// setProperty returns the prior value, which the finally block restores.
		String examplePath = System.setProperty("saml.truststore.path", "missing.jks");
		try {
			new CxfSamlValidationInterceptorWithSystemProperties();
			fail("a missing truststore was accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
		// With both properties removed there is no path to open, so construction must throw
		// IllegalArgumentException.
		String examplePassword = System.clearProperty("saml.truststore.password");
		System.clearProperty("saml.truststore.path");
		try {
			new CxfSamlValidationInterceptorWithSystemProperties();
			fail("a truststore was loaded without the truststore settings");
		} catch (IllegalArgumentException e) {
			// expected
		} finally {
			// Puts the settings back so that later tests in the same JVM still see them.
			System.setProperty("saml.truststore.path", examplePath);
			System.setProperty("saml.truststore.password", examplePassword);
		}
	}

}
