package ch.fenvolix.ste.support.cxf.gaininsight;

import ch.fenvolix.ste.gaininsight.nesko.model.GIWebserviceCall;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.binding.soap.Soap11;
import org.apache.cxf.binding.soap.Soap12;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Client GainInsight Interceptor used to capture operation, in or out.
 * 
 * We put the transaction fibre token into the HTTP header for SOAP 1.1 and into the content type for SOAP 1.2.
 * 
 * 
 */
public class GainInsightClientInterceptor extends
    AbstractGainInsightInterceptor<GIWebserviceCall> {

    private static final String FIBRE_TOKEN_HEADER = "Fibre-Token";

    /**
     * Used both as the interceptor id and as the exchange key for the pending call.
     */
    private static String ID = "GIWebserviceCall";

    @Override
    protected String getMessageExchangeKey() {
        return ID;
    }

    @Override
    protected GIWebserviceCall initializeGainInsight(SoapMessage message) {
        GIWebserviceCall giWebserviceCall = GIWebserviceCall
            .newWebserviceCall(getWebserviceName(message));
        // The token is added only when a call is started, that is, on the first pass of an
        // exchange.
        addTransactionFibreToken(message);
        return giWebserviceCall;
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * Adds the fibre token to the header.
     * 
     * 
     * @param message
     *            the SOAP message
     */
    private void addTransactionFibreToken(SoapMessage message) {
        // SOAP 1.1 sends the token as an HTTP header. SOAP 1.2 appends it to the content type, for
        // example "application/soap+xml; Fibre-Token=<token>".
        if (message.getVersion() instanceof Soap11) {
            Map<String, List<String>> protocolHeaders = CastUtils
                .cast((Map<?, ?>) message.get(Message.PROTOCOL_HEADERS));
            if (protocolHeaders == null) {
                protocolHeaders = new HashMap<String, List<String>>();
            }
            // A freshly created map is empty and so gets attached here. A non-empty map already
            // belongs to the message, so the entry added below reaches it either way.
            if (protocolHeaders.size() == 0) {
                message.put(Message.PROTOCOL_HEADERS, protocolHeaders);
            }
            if (message.get(FIBRE_TOKEN_HEADER) == null) {
                // add the transaction id
                protocolHeaders.put(FIBRE_TOKEN_HEADER,
                    Collections.singletonList(GIWebserviceCall
                        .getTransactionFibreToken().toString()));
            }
        } else if (message.getVersion() instanceof Soap12) {
            // SoapPreProtocolOutInterceptor sets the plain content type at post-logical, so the
            // token is appended later, at prepare-send, before the HTTP headers are written.
            message.getInterceptorChain().add(new AbstractPhaseInterceptor<Message>(Phase.PREPARE_SEND) {
                public void handleMessage(Message message) {
                    String contentType = (String) message
                        .get(Message.CONTENT_TYPE);
                    if (contentType.indexOf(FIBRE_TOKEN_HEADER + "=\"") == -1) {
                        StringBuilder sb = new StringBuilder()
                            .append(contentType).append("; ")
                            .append(FIBRE_TOKEN_HEADER)
                            .append("=").append(
                                GIWebserviceCall.getTransactionFibreToken()
                                    .toString());
                        message
                            .put(Message.CONTENT_TYPE,
                                sb.toString());
                    }
                }
            });
        }

    }

}
