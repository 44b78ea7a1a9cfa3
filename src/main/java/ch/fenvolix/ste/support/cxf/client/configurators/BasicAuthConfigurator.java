/*
 * Gives HTTP requests from a CXF client proxy a fixed user name and password for basic
 * authentication. configure installs a supplier that captures both fields, but only when the
 * client's conduit is an HTTPConduit; other conduits are left untouched.
 */
package ch.fenvolix.ste.support.cxf.client.configurators;

import ch.fenvolix.ste.support.cxf.client.CXFClientProxyConfigurator;

import java.net.URL;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http.HttpBasicAuthSupplier;

/**
 * Supplies the given user and password for HTTP basic authentication on the HTTPConduit.
 */
public class BasicAuthConfigurator implements CXFClientProxyConfigurator
{
    /**
     * Read by the anonymous supplier each time credentials are requested; a null value is not
     * checked here.
     */
    private final String user;
    private final String pass;

    public BasicAuthConfigurator(final String user, final String pass)
    {
        this.user = user;
        this.pass = pass;
    }

    @Override
    public void configure(final Client client, final Endpoint cxfEndpoint)
    {
        final Conduit conduit = client.getConduit();
        if (conduit instanceof HTTPConduit)
        {
            final HTTPConduit http = (HTTPConduit) conduit;
            final HttpBasicAuthSupplier supplier = new HttpBasicAuthSupplier()
            {

                // Returning credentials from the preemptive hook lets them go out before any
                // server challenge. The realm hook returns the same pair whatever realm is named.
                @Override
                public UserPass getPreemptiveUserPass(final String conduitName, final URL currentURL, final Message message)
                {
                    return createUserPass(user, pass);
                }

                @Override
                public UserPass getUserPassForRealm(final String conduitName, final URL currentURL, final Message message,
                    final String realm)
                {
                    return createUserPass(user, pass);
                }
            };
            // The new supplier replaces whatever supplier the conduit held before.
            http.setAuthSupplier(supplier);
        }
    }
}
