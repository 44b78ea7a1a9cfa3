/*
 * Switches chunked transfer encoding on or off for a client's HTTP conduit, as chosen at
 * construction. Only an HTTPConduit is changed; for any other conduit configure does nothing.
 */
package ch.fenvolix.ste.support.cxf.client.configurators;

import ch.fenvolix.ste.support.cxf.client.CXFClientProxyConfigurator;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.http.HTTPConduit;

/**
 * Do configure the use of HTTP Chunking for a message
 */
public class HTTPChunckingConfigurator implements CXFClientProxyConfigurator
{
    private boolean allowChunking;

    public HTTPChunckingConfigurator(final boolean allowChunking)
    {
        this.allowChunking = allowChunking;
    }

    @Override
    public void configure(final Client client, final Endpoint cxfEndpoint)
    {
        final Conduit conduit = client.getConduit();
        if (conduit instanceof HTTPConduit)
        {
            final HTTPConduit http = (HTTPConduit) conduit;
            // Automatic redirect following is switched on here too, whatever value allowChunking
            // has.
            http.getClient().setAutoRedirect(true);
            http.getClient().setAllowChunking(allowChunking);
        }
    }
}
