package ch.fenvolix.ste.support.cxf.client.note;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A small JAXB type for the marshalling tests; note.xsd beside jaxb.index is its schema.
 */
@XmlRootElement( namespace = "urn:fenvolix:note" )
public class Note {

    @XmlElement( namespace = "urn:fenvolix:note", required = true )
    public String to;

    @XmlElement( namespace = "urn:fenvolix:note" )
    public int priority;

}
