package ch.fenvolix.ste.support.cxf.client.configurators;

import ch.fenvolix.ste.support.cxf.client.CXFClientProxyConfigurator;
import ch.fenvolix.ste.support.cxf.gaininsight.GainInsightClientInterceptor;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;

/**
 * Add a {@link GainInsightClientInterceptor} to the inInterceptors, outInterceptors, inFaultInterceptor and outFaultInterceptor
 * as first interceptor
 */
public class GainInsightClientInterceptorConfigurator implements CXFClientProxyConfigurator
{
    @Override
    public void configure(final Client client, final Endpoint cxfEndpoint)
    {
        // create interceptor and add to interceptor chains
        final GainInsightClientInterceptor giClientInterceptor = new GainInsightClientInterceptor();
        // Index 0 puts it at the head of each list. One instance is shared by all four chains, so
        // it sees normal and fault messages in both directions.
        client.getInInterceptors().add(0, giClientInterceptor);
        client.getOutInterceptors().add(0, giClientInterceptor);
        client.getInFaultInterceptors().add(0, giClientInterceptor);
        client.getOutFaultInterceptors().add(0, giClientInterceptor);
    }
}
