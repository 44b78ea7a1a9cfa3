/*
 * Adds a client certificate to the trust setup of SSLCertsConfigurator for two-way TLS. The
 * constructor first loads the truststore through the parent, then loads a second JKS file into key
 * managers. configure runs the parent's trust and CN-check step before writing the key managers
 * into the same TLS parameters.
 */
package ch.fenvolix.ste.support.cxf.client.configurators;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.http.HTTPConduit;

public class SSLFor2WayCertsConfigurator extends SSLCertsConfigurator
{
    private final KeyManager[] keyManagers;

    /**
     * The keystore password opens the file, while keyPassword unlocks the private keys inside it.
     * A null keyPassword is passed on as a null array.
     */
    public SSLFor2WayCertsConfigurator(final String truststoreLocation, final String truststorePassword,
        final String keystoreLocation, final String keystorePassword, final String keyPassword)
    {
        super(truststoreLocation, truststorePassword);
        try
        {
            // STORE AS "FINAL", TO MAKE INSTANCES "IMMUTABLE"
            keyManagers = createKeyManagers(keystoreLocation, keystorePassword, keyPassword);
        }
        catch (final Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void configure(final Client client, final Endpoint cxfEndpoint)
    {
        // Running the parent first means the conduit already holds TLS parameters. The key
        // managers then join the trust managers instead of replacing them.
        super.configure(client, cxfEndpoint);

        final Conduit conduit = client.getConduit();
        if (conduit instanceof HTTPConduit)
        {
            final HTTPConduit http = (HTTPConduit) conduit;
            TLSClientParameters params = http.getTlsClientParameters();
            if (params == null)
            {
                params = new TLSClientParameters();
            }
            params.setKeyManagers(keyManagers);
            http.setTlsClientParameters(params);
        }
    }

    private static KeyManager[] createKeyManagers(final String keystoreLocation, final String keystorePassword,
        final String keyPassword) throws Exception
    {
        final String alg = KeyManagerFactory.getDefaultAlgorithm();
        final char[] keyPass = keyPassword != null ? keyPassword.toCharArray() : null;

        final KeyManagerFactory fac = KeyManagerFactory.getInstance(alg);
        fac.init(createKeystore(keystoreLocation, keystorePassword), keyPass);

        return fac.getKeyManagers();
    }

}
