package ch.fenvolix.ste.support.cxf.client;

import ch.fenvolix.ste.support.cxf.server.SVRequestHeaderData;

import org.opensaml.SAMLAssertion;

/**
 * An implementation of SAMLAssertionProvider that gets the SAML out of
 * SVRequestHeaderData. This ensures that the SAML is passed down-stream.
 * 
 */
public class SVRequestSAMLAssertionProvider implements SAMLAssertionProvider {

    /**
     * A null result means the request goes out without a SAML header.
     */
    public SAMLAssertion getAssertion() {
        return SVRequestHeaderData.getAssertion();
    }

}
