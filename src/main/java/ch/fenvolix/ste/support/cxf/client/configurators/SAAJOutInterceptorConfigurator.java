package ch.fenvolix.ste.support.cxf.client.configurators;

import ch.fenvolix.ste.support.cxf.client.CXFClientProxyConfigurator;

import org.apache.cxf.binding.soap.saaj.SAAJOutInterceptor;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;

/**
 * Add the {@link SAAJOutInterceptor} to the OutInterceptors chain.<br/>
 * SAAJOutInterceptor gives all other interceptor the possibility to modify the soapHeader before it gets sent.
 */
public class SAAJOutInterceptorConfigurator implements CXFClientProxyConfigurator
{
    @Override
    public void configure(final Client client, final Endpoint cxfEndpoint)
    {
        // Appended to the endpoint's out chain on every call. Interceptors that edit the SOAP
        // header through SAAJ depend on it being present.
        cxfEndpoint.getOutInterceptors().add(new SAAJOutInterceptor());
    }
}
