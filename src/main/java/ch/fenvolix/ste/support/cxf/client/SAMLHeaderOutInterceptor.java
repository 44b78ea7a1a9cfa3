/*
 * Outbound CXF interceptor that copies the provider's SAML assertion into a WS-Security element in
 * the SOAP header. It runs in POST_PROTOCOL after SAAJOutInterceptor and edits the SAAJ
 * SOAPMessage held in the message content. If that SOAPMessage is missing, it raises a SoapFault.
 * Without a provider it only logs a warning, and with a null assertion it adds nothing, so in both
 * cases the message goes out unchanged.
 */
package ch.fenvolix.ste.support.cxf.client;

import javax.xml.soap.SOAPMessage;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.saaj.SAAJOutInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.ws.security.wss4j.AbstractWSS4JInterceptor;
import org.apache.ws.security.WSConstants;
import org.opensaml.SAMLAssertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAMLHeaderOutInterceptor extends AbstractWSS4JInterceptor {
    private static final Logger LOG = LoggerFactory.getLogger( SAMLHeaderOutInterceptor.class );

    /**
     * Created on the first fault and reused for later ones.
     */
    private SAAJOutInterceptor saajOut;
    private SAMLAssertionProvider assertionProvider;

    public SAMLHeaderOutInterceptor() {
        // Phase and ordering are set in the constructor, so they are fixed before the interceptor
        // joins any chain.
        setPhase( Phase.POST_PROTOCOL );
        getAfter().add( SAAJOutInterceptor.class.getName() );
    }

    public void setSAMLAssertionProvider( SAMLAssertionProvider provider ) {
        this.assertionProvider = provider;
    }

    public SAMLAssertionProvider getSAMLAssertionProvider() {
        return this.assertionProvider;
    }

    public void handleFault( SoapMessage message ) {
        if( saajOut == null ) {
            saajOut = new SAAJOutInterceptor();
        }
        saajOut.handleFault( message );
    }

    public void handleMessage( SoapMessage message ) throws Fault {
        SAMLAssertion assertion = null;
        if( assertionProvider != null ) {
            assertion = assertionProvider.getAssertion();
        } else {
            LOG.warn( "No SAMLAssertionProvider set!" );
            // Returns without a fault, so requests are still sent without SAML when no provider is
            // configured.
            return;
        }

        if( assertion == null ) {
            LOG.debug( "No SAML Assertion added to this request." );

        } else {
            LOG.debug( "Adding SAML Assertion from provider, {}.", assertionProvider.getClass().getName() );
            SOAPMessage saaj = message.getContent( SOAPMessage.class );
            if( saaj == null ) {
                String errMsg = "SAAJOutInterceptor must be enabled for SAMLHeaderOutInterceptor to function properly!";
                LOG.error( errMsg );
                throw new SoapFault( errMsg, message.getVersion().getReceiver() );
            }

            try {
                Document doc = saaj.getSOAPPart();
                Element header = saaj.getSOAPHeader();
                if( header == null ) {
                    LOG.debug( "No existing SOAP header. Creating one." );
                    // Need to build a new header if one isn't there
                    // SAAJ puts the new Header ahead of Body, in the document of the envelope; a
                    // Header made through the envelope's owner document would belong to another.
                    header = saaj.getSOAPPart().getEnvelope().addHeader();
                }
                // Created in the SOAP part's own document so it can be appended to the header
                // without an import.
                Element wsse = doc.createElementNS( WSConstants.WSSE_NS, WSConstants.WSSE_LN );

                header.appendChild( wsse );

                synchronized( assertion ) {
                    // A deep import copies the assertion's DOM into the SOAP document and leaves
                    // the assertion's own tree in place.
                    wsse.appendChild( doc.importNode( assertion.toDOM(), true ) );
                }

                LOG.debug( "Added SAML Security header element." );

            } catch( Exception e ) {
                // Any failure while building the header becomes a SoapFault with the receiver
                // fault code, which stops the outgoing message.
                String errMsg = "Problem adding SAML header.";
                LOG.error( errMsg, e );
                throw new SoapFault( errMsg, e, message.getVersion().getReceiver() );
            }
        }

    }
}
