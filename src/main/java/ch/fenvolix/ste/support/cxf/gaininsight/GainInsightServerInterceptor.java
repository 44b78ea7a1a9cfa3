/*
 * Server-side variant of the exchange-scoped tracking: the first message creates a
 * GIWebserviceOperation named after the invoked WSDL operation. It is stored and looked up under
 * the same string that also serves as this interceptor's id.
 */
package ch.fenvolix.ste.support.cxf.gaininsight;

import ch.fenvolix.ste.gaininsight.nesko.model.GIWebserviceOperation;

import org.apache.cxf.binding.soap.SoapMessage;

/**
 * Server GainInsight Interceptor used to capture operation, in or out.
 * 
 * 
 */
public class GainInsightServerInterceptor extends
    AbstractGainInsightInterceptor<GIWebserviceOperation> {

    private static final String ID = "GIWebserviceOperation";

    @Override
    protected String getMessageExchangeKey() {
        return ID;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected GIWebserviceOperation initializeGainInsight(SoapMessage message) {
        return GIWebserviceOperation
            .newWebserviceOperation(getWebserviceName(message));
    }

}
