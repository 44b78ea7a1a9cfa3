/*
 * Supplies the SAML assertion that SAMLHeaderOutInterceptor places in outgoing SOAP headers.
 */
package ch.fenvolix.ste.support.cxf.client;

import org.opensaml.SAMLAssertion;

public interface SAMLAssertionProvider {

    public SAMLAssertion getAssertion();

}
