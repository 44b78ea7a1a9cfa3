/*
 * Builds signed SAML assertions for the example and the tests from the JKS keystore on the
 * classpath. The constructors choose the signing key, and the certificate under ALIAS is always
 * taken from the keystore; getAssertion makes a new assertion on each call.
 */
package ch.fenvolix.ste.support.cxf.example;

import ch.fenvolix.ste.support.cxf.client.SAMLAssertionProvider;

import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;

import org.apache.xml.security.signature.XMLSignature;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLSubject;

/**
 * Signs a SAML assertion for one user, valid for five minutes, with the test keystore's key.
 */
public class KeystoreSAMLAssertionProvider implements SAMLAssertionProvider {

    /**
     * A classpath path from the root, read by loadKeyStore and turned into a file path by
     * ConfiguratorsTest.
     */
    public static final String KEYSTORE = "/FenvolixRSATest.jks";
    public static final String PASSWORD = "testpw";
    public static final String ALIAS = "fenvolix";

    private final String user;
    private final Key key;
    private final Certificate certificate;

    public KeystoreSAMLAssertionProvider( String user ) throws Exception {
        this( user, loadKeyStore().getKey( ALIAS, PASSWORD.toCharArray() ) );
    }

    /**
     * Any key may be given here, while the certificate sent with the signature is always the
     * keystore's, so a different key gives a signature that does not match its certificate.
     */
    public KeystoreSAMLAssertionProvider( String user, Key key ) throws Exception {
        this.user = user;
        this.key = key;
        this.certificate = loadKeyStore().getCertificate( ALIAS );
    }

    public static KeyStore loadKeyStore() throws Exception {
        // The keystore is loaded again on each call.
        KeyStore keyStore = KeyStore.getInstance( "JKS" );
        keyStore.load( KeystoreSAMLAssertionProvider.class.getResourceAsStream( KEYSTORE ), PASSWORD.toCharArray() );
        return keyStore;
    }

    public SAMLAssertion getAssertion() {
        try {
            Date now = new Date();
            SAMLSubject subject = new SAMLSubject( new SAMLNameIdentifier( user, null, null ),
                    Collections.singleton( SAMLSubject.CONF_BEARER ), null, null );
            SAMLAuthenticationStatement statement = new SAMLAuthenticationStatement( subject,
                    SAMLAuthenticationStatement.AuthenticationMethod_Password, now, null, null, null );
            // Valid from one minute before now to five minutes after, that is 60000 and 300000
            // milliseconds; the earlier start lets a verifier whose clock runs a little behind
            // still accept it.
            SAMLAssertion assertion = new SAMLAssertion( "urn:fenvolix:example", new Date( now.getTime() - 60000 ),
                    new Date( now.getTime() + 300000 ), null, null, Collections.singleton( statement ) );
            // Signed with RSA-SHA1, with the certificate included in the signature.
            assertion.sign( XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1, key, Collections.singleton( certificate ) );
            return assertion;
        } catch( SAMLException e ) {
            // A signing failure is turned into an unchecked exception with the SAMLException as
            // its cause.
            throw new IllegalStateException( "Can't sign the SAML assertion.", e );
        }
    }

}
