/*
 * Tracks one monitoring operation per CXF exchange, across the two SOAP messages of a call. Each
 * message that passes the PRE_LOGICAL phase, normal or fault, enters handleEvent. The first
 * message finds nothing under the subclass's exchange key, so it creates the operation through
 * initializeGainInsight and stores it; the second finds the stored operation and marks it done.
 * Subclasses supply the key and the creation step, and getWebserviceName gives them the
 * operation's QName.
 */
package ch.fenvolix.ste.support.cxf.gaininsight;

import ch.fenvolix.ste.gaininsight.nesko.model.Doneable;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.phase.PhaseInterceptor;
import org.apache.cxf.service.model.MessageInfo;

/**
 * Abstract GainInsight Interceptor used to capture server and client operation, in or out.
 * 
 * 
 * @param <G> the GainInsight operation type tracked on the exchange
 */
public abstract class AbstractGainInsightInterceptor<G extends Doneable>
    implements PhaseInterceptor<SoapMessage> {

    private static final String PROP_MSG_INFO = "org.apache.cxf.service.model.MessageInfo";

    /**
     * Returned as is by getBefore and getAfter, so callers can add interceptor ids to order this
     * interceptor; both sets start empty.
     */
    private Set<String> before = new HashSet<String>();

    private Set<String> after = new HashSet<String>();

    @Override
    public Set<String> getAfter() {
        return after;
    }

    @Override
    public Set<String> getBefore() {
        return before;
    }

    @Override
    public String getPhase() {
        return Phase.PRE_LOGICAL;
    }

    @Override
    public void handleFault(SoapMessage message) {
        handleEvent(message, true);
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        handleEvent(message, false);

    }

    private void handleEvent(SoapMessage message, boolean isFault) {
        Exception e = message.getContent(Exception.class);
        Exchange exchange = message.getExchange();
        @SuppressWarnings("unchecked")
        G giOperation = (G) exchange.get(getMessageExchangeKey());
        if (giOperation == null) {
            // no operation started
            giOperation = initializeGainInsight(message);
            // careful this method has to set the transaction id!!
            // client and server side the operation id are completely different
            if (e != null) {
                // An exception already present on the first message ends the operation at once and
                // nothing is stored, so a later message of the exchange would start a new
                // operation.
                giOperation.done(e);
            } else if (isFault) {
                giOperation.done(new RuntimeException("SoapFault"));
            } else {
                // Stored only when the first message completed normally; the next message of the
                // same exchange finds it and closes it.
                exchange.put(getMessageExchangeKey(), giOperation);
            }
        } else {
            // operation started
            if (e != null) {
                giOperation.done(e);
            } else {
                giOperation.done();
            }
        }

    }

    protected abstract G initializeGainInsight(SoapMessage message);

    protected abstract String getMessageExchangeKey();

    protected QName getWebserviceName(SoapMessage message) {
        try {
            // A missing WSDL_OPERATION makes requireNonNull throw, which, like a failed cast,
            // falls through to the MessageInfo lookup; if that is absent too, the resulting
            // NullPointerException yields the placeholder name {Unknown}default.
            return Objects.requireNonNull((QName) message
                .getContextualProperty(MessageContext.WSDL_OPERATION));
        } catch (Exception e) {
            try {
                MessageInfo msgInfo = (MessageInfo) message
                    .getContextualProperty(PROP_MSG_INFO);
                return msgInfo.getOperation().getName();
            } catch (Exception e2) {
                return new QName("Unknown", "default");
            }
        }
    }

}
