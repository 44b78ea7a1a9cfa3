/*
 * Makes a client's HTTPS conduit trust the certificates in a JKS truststore file. The constructor
 * loads the file once into trust managers. configure then writes them into the conduit's existing
 * TLS parameters, or into new ones, together with the flag set through setDisableCNCheck. The flag
 * is only read at configure time, so the setter must be called first to have any effect.
 */
package ch.fenvolix.ste.support.cxf.client.configurators;

import ch.fenvolix.ste.support.cxf.client.CXFClientProxyConfigurator;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.http.HTTPConduit;

/**
 * Configures client to use SSL configuration described by given JKS keystore.
 */
public class SSLCertsConfigurator implements CXFClientProxyConfigurator
{
    private final TrustManager[] trustManagers;
    /**
     * Defaults to false, so the host name check stays on unless the setter is called.
     */
    private boolean disableCNCheck;

    public SSLCertsConfigurator(final String truststoreLocation, final String truststorePassword)
    {
        try
        {
            // STORE AS "FINAL", TO MAKE INSTANCES "IMMUTABLE"
            trustManagers = createTrustManagers(truststoreLocation, truststorePassword);
        }
        catch (final Exception e)
        {
            // Any load failure, such as a missing file, a wrong password or a null password,
            // surfaces here as an unchecked exception. As a result, no instance exists without
            // trust managers.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void configure(final Client client, final Endpoint cxfEndpoint)
    {
        final Conduit conduit = client.getConduit();
        if (conduit instanceof HTTPConduit)
        {
            final HTTPConduit http = (HTTPConduit) conduit;
            // Existing parameters are reused, so other settings already on them, such as key
            // managers, are kept. Only the trust managers are replaced.
            TLSClientParameters params = http.getTlsClientParameters();
            if (params == null)
            {
                params = new TLSClientParameters();
            }
            params.setTrustManagers(trustManagers);
            http.setTlsClientParameters(params);
            http.getTlsClientParameters().setDisableCNCheck(disableCNCheck);
        }
    }

    /**
     * Set whether the CN name check should be performed on the URL or not. Default is false.
     * 
     * @param disableCNCheck
     */
    public void setDisableCNCheck(final boolean disableCNCheck)
    {
        this.disableCNCheck = disableCNCheck;
    }

    private TrustManager[] createTrustManagers(final String truststoreLocation, final String truststorePassword)
        throws Exception
    {
        final String alg = KeyManagerFactory.getDefaultAlgorithm();

        final TrustManagerFactory fac = TrustManagerFactory.getInstance(alg);
        fac.init(createKeystore(truststoreLocation, truststorePassword));

        return fac.getTrustManagers();
    }

    protected static KeyStore createKeystore(final String location, final String password) throws Exception
    {
        final KeyStore keystore = KeyStore.getInstance("JKS");
        try (final FileInputStream in = new FileInputStream(location))
        {
            keystore.load(in, password.toCharArray());
        }

        return keystore;
    }
}
