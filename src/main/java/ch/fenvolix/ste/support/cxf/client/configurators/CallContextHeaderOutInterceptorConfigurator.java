/*
 * Hooks a call-context header writer into a CXF endpoint's outbound chain. Each configure call
 * builds a fresh CallContextHeaderOutInterceptor and gives it the provider passed at construction.
 * It then appends the interceptor to the endpoint's list rather than the client's.
 */
package ch.fenvolix.ste.support.cxf.client.configurators;

import ch.fenvolix.ste.support.cxf.client.CXFClientProxyConfigurator;
import ch.fenvolix.ste.support.cxf.client.CallContextHeaderOutInterceptor;
import ch.fenvolix.ste.support.cxf.client.CallContextProvider;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;

/**
 * Uses the given CallContextProvider to write the given CallContext into the soap header
 */
public class CallContextHeaderOutInterceptorConfigurator implements CXFClientProxyConfigurator
{
    private CallContextProvider ccProvider;

    public CallContextHeaderOutInterceptorConfigurator(final CallContextProvider ccProvider)
    {
        this.ccProvider = ccProvider;
    }

    @Override
    public void configure(final Client client, final Endpoint cxfEndpoint)
    {
        final CallContextHeaderOutInterceptor ccHeaderOutInterceptor = new CallContextHeaderOutInterceptor();
        ccHeaderOutInterceptor.setCallContextProvider(ccProvider);
        // Appended at the end, so it follows interceptors already listed. Calling configure twice
        // adds two writers sharing one provider.
        cxfEndpoint.getOutInterceptors().add(ccHeaderOutInterceptor);
    }
}
