/*
 * Builds the truststore property map for the inherited SAML validation interceptor, either from
 * every system property whose key starts with "saml." or from an explicit path and password.
 */
package ch.fenvolix.ste.support.cxf.server;

import ch.dvbern.stvbe.security.saml.handler.CxfSamlValidationInterceptor;

import java.util.HashMap;
import java.util.Map;

/**
 * SAML validation interceptor that configures the truststore.
 * <p>
 * This impl. delegates to ch.dvbern.stvbe.security.saml.handler.CxfSamlValidationInterceptor and takes the
 * truststore settings either from the "saml." system properties or from the given arguments.
 * </p>
 */
public class CxfSamlValidationInterceptorWithSystemProperties extends CxfSamlValidationInterceptor {
	private static final String PROPERTY_SAML_PATH = "saml.truststore.path";
	private static final String PROPERTY_SAML_PASSWORD = "saml.truststore.password";

	public CxfSamlValidationInterceptorWithSystemProperties() {
		super(fillTruestoreProperties());
	}

	public CxfSamlValidationInterceptorWithSystemProperties(String samlTruststorePath,
																													String samlTruststorePassword) {
		// This constructor runs the superclass's no-argument constructor and hands over the
		// properties afterwards through setProperties, whereas the no-argument constructor passes
		// them to the superclass constructor.
		this.setProperties(buildTruststoreProperties(samlTruststorePath, samlTruststorePassword));
	}

	public static Map<String, String> buildTruststoreProperties(String samlTruststorePath, String samlTruststorePassword) {
		Map<String, String> props = new HashMap<String, String>();

		props.put(PROPERTY_SAML_PATH, samlTruststorePath);
		props.put(PROPERTY_SAML_PASSWORD, samlTruststorePassword);

		return props;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> fillTruestoreProperties() {
		Map<String, String> properties = new HashMap<String, String>();

		for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
			final String keyName = entry.getKey().toString();
			// The prefix match is case-sensitive: "saml.truststore.path" is copied, while "SAML.x"
			// and "user.home" are not; with no match the map stays empty.
			if (!keyName.startsWith("saml.")) {
				continue;
			}
			properties.put(keyName, System.getProperty(keyName));

		}

		return properties;
	}

}
