/*
 * Marshals and unmarshals the test type Note through JAXBMarshallingHelper, using the package
 * string built from the note package and, when given, its note.xsd from the classpath. The tests
 * check indenting, schema validation that applies only when schemas are given, and refusal of
 * documents with a DTD.
 */
package ch.fenvolix.ste.support.cxf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.fenvolix.ste.support.cxf.client.note.Note;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBException;

import org.junit.Test;

public class JAXBMarshallingHelperTest {

    private static final String PACKAGES = JAXBMarshallingHelper.buildPackagesString( new String[] { "ch.fenvolix.ste.support.cxf.client.note" } );
    private static final String[] SCHEMAS = { "/ch/fenvolix/ste/support/cxf/client/note/note.xsd" };

    private static Object unmarshal( String[] schemas, String xml ) throws Exception {
        return JAXBMarshallingHelper.unmarshal( PACKAGES, schemas, new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    @Test
    public void marshalsToIndentedXmlAndBack() throws Exception {
        Note note = new Note();
        note.to = "joe";
        note.priority = 3;

        String xml = JAXBMarshallingHelper.marshal( PACKAGES, SCHEMAS, note );

        // A newline followed by a two-space indent shows the output is formatted; ">joe<" shows
        // the recipient was written.
        assertTrue( xml, xml.contains( "\n  <" ) && xml.contains( ">joe<" ) );
        Note read = (Note)unmarshal( SCHEMAS, xml );
        assertEquals( "joe", read.to );
        assertEquals( 3, read.priority );
    }

    @Test
    public void schemaViolationIsRejectedOnlyWhenSchemasAreGiven() throws Exception {
        String noRecipient = "<note xmlns='urn:fenvolix:note'><priority>3</priority></note>";
        // Without schemas the missing required to element goes unnoticed and priority 3 is still
        // read; with them the same XML must throw JAXBException.
        assertEquals( 3, ((Note)unmarshal( null, noRecipient )).priority );
        try {
            unmarshal( SCHEMAS, noRecipient );
            fail( "a note without recipient passed the schema" );
        } catch( JAXBException e ) {
            // expected
        }
    }

    @Test
    public void documentWithDtdIsRefused() throws Exception {
        try {
            // The DTD declares an internal entity; the document must be refused with JAXBException
            // even though no schema is given.
            unmarshal( null, "<!DOCTYPE note [<!ENTITY who 'joe'>]><note xmlns='urn:fenvolix:note'><to>&who;</to></note>" );
            fail( "a document with a DTD was read" );
        } catch( JAXBException e ) {
            // expected
        }
    }

}
