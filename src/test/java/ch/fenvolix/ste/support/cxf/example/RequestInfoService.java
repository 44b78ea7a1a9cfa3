package ch.fenvolix.ste.support.cxf.example;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;

/**
 * The example's service: it describes the request that it gets.
 */
@WebService( targetNamespace = "urn:fenvolix:example" )
public interface RequestInfoService {

    String describe( @WebParam( name = "text" ) @XmlElement( required = true ) String text );

}
