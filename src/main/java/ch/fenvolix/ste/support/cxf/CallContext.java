package ch.fenvolix.ste.support.cxf;

import ch.fenvolix.ste.stdobj.ApplicationInfo;
import ch.fenvolix.ste.stdutils.xml.NamespaceContextImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CallContext {

    /**
     * Not final, so reassigning it changes the locale of later no-arg instances and the parsing
     * fallback for all later parses.
     */
    public static Locale DEFAULT_LOCALE = Locale.GERMAN;

    public static final String NAMESPACE_URI      = "http://sv.fin.be.ch/schemas/base/20070131/CallContext";
    public static final String LOCALNAME          = "CallContext";
    public static final String LANGUAGE_LN        = "Language";
    public static final String CALL_TRACE_LN      = "CallTrace";
    public static final String CALLER_LN          = "Caller";

    public static final QName QNAME = new QName( NAMESPACE_URI, LOCALNAME );

    private static final Logger LOG = LoggerFactory.getLogger( CallContext.class );

    private Locale locale;
    private List<Caller> callers;

    public CallContext( Element cc ) {
        try {
            distill( cc );
        } catch( XPathExpressionException e ) {
            LOG.error( "Can't distill CallContext.", e );
        }
    }

    public CallContext() {
        locale = DEFAULT_LOCALE;
    }

    /**
     * The caller is built from appInfo's name, version and server, so a null appInfo fails with a
     * NullPointerException inside Caller.
     */
    public CallContext( Locale locale, ApplicationInfo appInfo ) {
        this.locale = locale;
        appendCaller( appInfo );
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale( Locale locale ) {
        this.locale = locale;
    }

    /**
     * Recreates an empty list whenever the field is null, including after setCallTrace(null), so
     * every prepend and append has a list to write to.
     */
    public List<Caller> getCallTrace() {
        if( callers == null ) {
            callers = new ArrayList<Caller>();
        }
        return callers;
    }

    public void setCallTrace( List<Caller> callers ) {
        this.callers = callers;
    }

    /**
     * Index 0 puts the new caller at the front of the trace, ahead of all existing entries;
     * appendCaller adds at the end instead.
     */
    public void prependCaller( Caller caller ) {
        getCallTrace().add( 0, caller );
    }

    public void prependCaller( ApplicationInfo appInfo ) {
        getCallTrace().add( 0, new Caller( appInfo ) );
    }

    public void appendCaller( Caller caller ) {
        getCallTrace().add( caller );
    }

    public void appendCaller( ApplicationInfo appInfo ) {
        getCallTrace().add( new Caller( appInfo ) );
    }

    /**
     * The Language element is written before CallTrace, and callers keep list order. Only
     * getLanguage() is written, so Locale.GERMAN becomes "de" and any country or variant is
     * dropped.
     */
    public Element toDOM( Document doc ) {
        validate();

        Element cc = doc.createElementNS( NAMESPACE_URI, LOCALNAME );

        addSubCallerElement( doc, cc, LANGUAGE_LN, getLocale().getLanguage() );

        Element callTrace = doc.createElementNS( NAMESPACE_URI, CALL_TRACE_LN );
        for( Caller caller : getCallTrace() ) {
            callTrace.appendChild( caller.toDOM( doc ) );
        }

        cc.appendChild( callTrace );

        return cc;
    }

    /**
     * Returns true or throws; it never returns false, so callers can rely on the exception alone.
     */
    public boolean validate() throws IllegalStateException {
        if( getLocale() == null ) {
            throw new IllegalStateException( "CallContext must have a locale set." );
        } else if( getCallTrace().size() < 1 ) {
            throw new IllegalStateException( "CallContext must have atleast 1 Caller set." );
        } else {
            for( Caller caller : getCallTrace() ) {
                caller.validate();
            }
        }
        return true;
    }

    private void addSubCallerElement( Document doc, Element caller, String localName, String value ) {
        Element sub = doc.createElementNS( NAMESPACE_URI, localName );
        sub.appendChild( doc.createTextNode( value ) );
        caller.appendChild( sub );
    }

    /*
     * CallContext DOM -> Object parsing.
     */
    private void distill( Element cc ) throws XPathExpressionException {
        XPath xpath = getXPath();
        // Compiled once and reused for every text lookup in this parse, both for the language and
        // for each caller field.
        XPathExpression textExpr = xpath.compile( "text()" );

        locale = distillLocale( cc, xpath, textExpr );
        callers = distillCallers( cc, xpath, textExpr );
    }

    private Locale distillLocale( Element cc, XPath xpath, XPathExpression textExpr ) {
        try {
            // The path is relative to the CallContext element passed in, not to the document root.
            String langString = getXPathText( cc, "ctx:Language", xpath, textExpr );
            if( langString == null || langString.trim().equals( "" ) ) {
                return DEFAULT_LOCALE;
            } else {
                // Only the language is set from the trimmed text, so " fr " gives a locale with
                // language "fr" and no country.
                return new Locale( langString.trim() );
            }
        } catch( XPathExpressionException e ) {
            return DEFAULT_LOCALE;
        }
    }

    private List<Caller> distillCallers( Element cc, XPath xpath, XPathExpression textExpr ) throws XPathExpressionException {
        XPathExpression callsExpr = xpath.compile( "ctx:CallTrace/ctx:Caller" );

        NodeList calls = (NodeList)callsExpr.evaluate( cc, XPathConstants.NODESET );

        // Parsed callers are added to the existing lazily created list, which is still empty when
        // called from the constructor.
        List<Caller> clist = getCallTrace();

        if( calls.getLength() == 0 ) {
            return clist;
        } else {
            for( int i = 0; i < calls.getLength(); i++ ) {
                Node item = calls.item( i );

                Caller caller = new Caller();

                // A missing child element yields null here, so the Caller is accepted now but
                // fails Caller.validate when serialized.
                caller.setSystemName( getXPathString( item, "ctx:SystemName", xpath, textExpr ) );
                caller.setVersion( getXPathString( item, "ctx:Version", xpath, textExpr ) );
                caller.setInstance( getXPathString( item, "ctx:Instance", xpath, textExpr ) );

                clist.add( caller );
            }
            return clist;
        }
    }

    /**
     * Returns the trimmed text, or null when the element is absent or the expression cannot be
     * compiled or evaluated.
     */
    String getXPathString( Node ccElem, String xpathExpr, XPath xpath, XPathExpression textExpr ) {
        String val = null;
        try {
            val = getXPathText( ccElem, xpathExpr, xpath, textExpr );
            if( val == null ) {
                return val;
            } else {
                return val.trim();
            }
        } catch( XPathExpressionException e ) {
            return val;
        }
    }

    String getXPathText( Node ccElem, String xpathExpr, XPath xpath, XPathExpression textExpr ) throws XPathExpressionException {
        XPathExpression expr = xpath.compile( xpathExpr );
        // A node-set evaluated as BOOLEAN is true only when it is non-empty, so an absent element
        // returns null rather than an empty string. Otherwise the first matching node's first text
        // child is read, so <ctx:Version> 1.2 </ctx:Version> yields " 1.2 ", which getXPathString
        // trims to "1.2".
        if( !(Boolean)expr.evaluate( ccElem, XPathConstants.BOOLEAN ) ) {
            return null;
        } else {
            return textExpr.evaluate( expr.evaluate( ccElem, XPathConstants.NODE ) );
        }
    }

    XPath getXPath() throws XPathExpressionException {
        // The "ctx" prefix used in every expression of this class resolves only through this
        // namespace context.
        NamespaceContextImpl nsCtx = new NamespaceContextImpl();
        nsCtx.addNamespace( "ctx", NAMESPACE_URI );

        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();
        xpath.setNamespaceContext( nsCtx );
        return xpath;
    }

}
