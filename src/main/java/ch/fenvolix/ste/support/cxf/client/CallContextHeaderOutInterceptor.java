package ch.fenvolix.ste.support.cxf.client;

import ch.fenvolix.ste.support.cxf.CallContext;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.headers.Header;
import org.apache.cxf.helpers.DOMUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.ws.security.wss4j.AbstractWSS4JInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts the provider's call context into the SOAP header CallContext.QNAME of outgoing messages.
 */
public class CallContextHeaderOutInterceptor extends AbstractWSS4JInterceptor {
    private static final Logger LOG = LoggerFactory.getLogger( CallContextHeaderOutInterceptor.class );

    private CallContextProvider callContextProvider;

    public CallContextHeaderOutInterceptor() {
        // The header list is written out with the envelope in the write phase.
        setPhase( Phase.PRE_PROTOCOL );
    }

    public void setCallContextProvider( CallContextProvider provider ) {
        this.callContextProvider = provider;
    }

    /**
     * With no provider, the message goes out unchanged after a warning. A null context also
     * leaves it unchanged. An invalid context throws IllegalStateException from toDOM.
     */
    public void handleMessage( SoapMessage message ) throws Fault {
        if( callContextProvider == null ) {
            LOG.warn( "No CallContextProvider set!" );
            return;
        }

        CallContext callContext = callContextProvider.getCallContext();
        if( callContext == null ) {
            LOG.debug( "No CallContext added to this request." );
        } else {
            message.getHeaders().add( new Header( CallContext.QNAME, callContext.toDOM( DOMUtils.createDocument() ) ) );
            LOG.debug( "Added CallContext header element." );
        }
    }
}
