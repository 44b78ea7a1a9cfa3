package ch.fenvolix.ste.support.cxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.fenvolix.ste.stdobj.ApplicationInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cxf.helpers.DOMUtils;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class CallContextTest {

    private static Element parse( String xml ) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware( true );
        return factory.newDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) ).getDocumentElement();
    }

    /**
     * Joins each caller's three fields with slashes, so the whole ordered trace compares in one
     * assertEquals.
     */
    private static List<String> callers( CallContext ctx ) {
        List<String> callers = new ArrayList<String>();
        for( Caller caller : ctx.getCallTrace() ) {
            callers.add( caller.getSystemName() + "/" + caller.getVersion() + "/" + caller.getInstance() );
        }
        return callers;
    }

    @Test
    public void writesLocaleAndCallersInOrderAndReadsThemBack() {
        // The context's own caller is portal; prepending and appending put browser before it and
        // backend after it, which the expected list below checks.
        CallContext ctx = new CallContext( new Locale( "fr", "CH" ), new ApplicationInfo( "portal", "2.1", "web01" ) );
        ctx.prependCaller( new ApplicationInfo( "browser", "1.0", "client" ) );
        ctx.appendCaller( new ApplicationInfo( "backend", "3.0", "app02" ) );

        Element element = ctx.toDOM( DOMUtils.createDocument() );

        assertEquals( CallContext.NAMESPACE_URI, element.getNamespaceURI() );
        // Only the language is written: fr-CH goes out as "fr", so the context read back has
        // Locale("fr") without its country.
        assertEquals( "fr", DOMUtils.getFirstChildWithName( element, CallContext.NAMESPACE_URI, "Language" ).getTextContent() );
        CallContext read = new CallContext( element );
        assertEquals( new Locale( "fr" ), read.getLocale() );
        List<String> expected = new ArrayList<String>();
        expected.add( "browser/1.0/client" );
        expected.add( "portal/2.1/web01" );
        expected.add( "backend/3.0/app02" );
        assertEquals( expected, callers( read ) );
    }

    @Test
    public void readingTrimsValuesAndFallsBackToTheDefaultLocale() throws Exception {
        // Whitespace and a newline around the values must be trimmed away: " portal " reads as
        // portal and "\n2.1 " as 2.1.
        String callTrace = "<CallTrace><Caller><SystemName> portal </SystemName><Version>\n2.1 </Version>"
                + "<Instance>web01</Instance></Caller></CallTrace>";
        String ns = "<CallContext xmlns='" + CallContext.NAMESPACE_URI + "'>";

        CallContext trimmed = new CallContext( parse( ns + "<Language> it </Language>" + callTrace + "</CallContext>" ) );
        assertEquals( new Locale( "it" ), trimmed.getLocale() );
        assertEquals( "portal/2.1/web01", callers( trimmed ).get( 0 ) );

        // A Language element that holds only blanks counts as absent, and both cases fall back to
        // DEFAULT_LOCALE.
        CallContext blank = new CallContext( parse( ns + "<Language>  </Language>" + callTrace + "</CallContext>" ) );
        assertEquals( CallContext.DEFAULT_LOCALE, blank.getLocale() );
        CallContext missing = new CallContext( parse( ns + callTrace + "</CallContext>" ) );
        assertEquals( CallContext.DEFAULT_LOCALE, missing.getLocale() );
    }

    @Test
    public void incompleteContextsAreRejected() {
        CallContext noLocale = new CallContext( null, new ApplicationInfo( "portal", "2.1", "web01" ) );
        CallContext noCaller = new CallContext();
        CallContext nullField = new CallContext( Locale.ITALIAN, new ApplicationInfo( "portal", null, "web01" ) );
        for( CallContext ctx : new CallContext[] { noLocale, noCaller, nullField } ) {
            try {
                ctx.toDOM( DOMUtils.createDocument() );
                fail( "toDOM accepted an incomplete context" );
            } catch( IllegalStateException e ) {
                // expected
            }
        }
    }

}
