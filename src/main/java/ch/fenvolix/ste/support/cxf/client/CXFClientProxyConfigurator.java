package ch.fenvolix.ste.support.cxf.client;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;

/**
 * ProxyHelper calls this once per configurator, in list order, after the proxy exists.
 */
public interface CXFClientProxyConfigurator {

    /**
     * Configures the supplied proxy Client and Endpoint objects.
     * 
     * @param client
     * @param cxfEndpoint
     */
    public void configure( Client client, Endpoint cxfEndpoint );

}
