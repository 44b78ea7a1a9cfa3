/*
 * Static helpers that read JAXB objects from XML streams and write objects as indented XML
 * strings, optionally validating against XSD files loaded from the classpath. Both directions
 * build a new JAXBContext from a colon-separated package list on every call, and
 * buildPackagesString can produce that list from an array.
 */
package ch.fenvolix.ste.support.cxf.client;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.cxf.helpers.XMLUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Utility Helper class for JAXB marshalling and un-marshalling.
 * 
 */
public class JAXBMarshallingHelper {

    /**
     * Every package is followed by a colon, so {"a.b", "c.d"} gives "a.b:c.d:" with a trailing
     * colon, and an empty array gives an empty string.
     */
    public static String buildPackagesString( String[] packages ) {
        StringBuffer buf = new StringBuffer();
        for( String p : packages ) {
            buf.append( p ).append( ":" );
        }
        return buf.toString();
    }

    /**
     * With null schemas no validation happens. Stream reader errors are rethrown wrapped in a
     * JAXBException, so callers handle a single exception type for parse failures.
     */
    public static Object unmarshal( String packages, String[] schemas, InputStream s ) throws JAXBException, SAXException {
        JAXBContext jc = JAXBContext.newInstance( packages );
        Unmarshaller u = jc.createUnmarshaller();
        if( schemas != null ) {
            u.setSchema( getSchema( schemas ) );
        }

        // Parse without DTDs and external entities.
        XMLInputFactory xif = XMLInputFactory.newInstance();
        xif.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
        xif.setProperty( XMLInputFactory.SUPPORT_DTD, false );
        try {
            return u.unmarshal( xif.createXMLStreamReader( s ) );
        } catch( XMLStreamException e ) {
            throw new JAXBException( e );
        }
    }

    /**
     * The object is first marshalled into an empty DOM document, which is then serialized with an
     * indent of 2.
     */
    public static String marshal( String packages, String[] schemas, Object obj )
            throws JAXBException, ParserConfigurationException, SAXException {
        JAXBContext jc = JAXBContext.newInstance( packages );
        Marshaller m = jc.createMarshaller();
        if( schemas != null ) {
            m.setSchema( getSchema( schemas ) );
        }

        // Create empty DOM document.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps element namespace URIs when JAXB marshals into the DOM.
        factory.setNamespaceAware( true );
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.newDocument();

        // Marshal the JAXB object into the DOM.
        m.marshal( obj, document );
        return XMLUtils.toString( document, 2 );
    }

    /**
     * Resources are resolved through this class, so a path starting with "/" is absolute on the
     * classpath and any other path is relative to this package. All sources are combined into a
     * single Schema.
     */
    private static Schema getSchema( String[] resources ) throws SAXException {
        ArrayList<StreamSource> streams = new ArrayList<StreamSource>();
        for( String r : resources ) {
            streams.add( new StreamSource( JAXBMarshallingHelper.class.getResourceAsStream( r ) ) );
        }
        return SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI ).newSchema(
                streams.toArray( new StreamSource[0] ) );
    }

}
