/*
 * Points a client's HTTP conduit at a proxy host and port given at construction. configure writes
 * both onto the conduit's HTTP client policy, but only when the conduit is an HTTPConduit; any
 * other transport is left as it is.
 */
package ch.fenvolix.ste.support.cxf.client.configurators;

import ch.fenvolix.ste.support.cxf.client.CXFClientProxyConfigurator;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.http.HTTPConduit;

/**
 * Configure the HTTPConduit and its HTTPClient to use a proxy server for communication to the target server
 */
public class ProxyConfigurator implements CXFClientProxyConfigurator
{
    private final String proxyServer;
    private final int proxyPort;

    public ProxyConfigurator(final String proxyServer, final int proxyPort)
    {
        this.proxyServer = proxyServer;
        this.proxyPort = proxyPort;
    }

    @Override
    public void configure(final Client client, final Endpoint cxfEndpoint)
    {
        final Conduit conduit = client.getConduit();
        if (conduit instanceof HTTPConduit)
        {
            final HTTPConduit http = (HTTPConduit) conduit;
            // No check is made on either value, so a null server or an out-of-range port reaches
            // the conduit exactly as given.
            http.getClient().setProxyServer(proxyServer);
            http.getClient().setProxyServerPort(proxyPort);
        }
    }
}
