package ch.fenvolix.ste.support.cxf.client.configurators;

import ch.fenvolix.ste.support.cxf.client.CXFClientProxyConfigurator;
import ch.fenvolix.ste.support.cxf.client.SAMLAssertionProvider;
import ch.fenvolix.ste.support.cxf.client.SAMLHeaderOutInterceptor;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;

/**
 * Uses the given SAMLAssertionProvider to get the required SAML Assertion (with respect to its implementation) and
 * writes it in the message.
 */
public class SAMLHeaderOutInterceptorConfigurator implements CXFClientProxyConfigurator
{
    private SAMLAssertionProvider samlProvider;

    /**
     * The provider is stored as given, with no null check; it is only handed on when configure
     * runs.
     */
    public SAMLHeaderOutInterceptorConfigurator(final SAMLAssertionProvider samlProvider)
    {
        this.samlProvider = samlProvider;
    }

    @Override
    public void configure(final Client client, final Endpoint cxfEndpoint)
    {
        // Each configure call creates a new interceptor on the endpoint's out chain, sharing this
        // provider.
        final SAMLHeaderOutInterceptor headerOutInterceptor = new SAMLHeaderOutInterceptor();
        headerOutInterceptor.setSAMLAssertionProvider(samlProvider);
        cxfEndpoint.getOutInterceptors().add(headerOutInterceptor);
    }
}
