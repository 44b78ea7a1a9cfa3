package ch.fenvolix.ste.support.cxf.example;

import ch.fenvolix.ste.support.cxf.CallContext;
import ch.fenvolix.ste.support.cxf.Caller;
import ch.fenvolix.ste.support.cxf.server.SVRequestHeaderData;

import javax.jws.WebService;

/**
 * Computes its answer from the text and the request data that the server interceptors hand on.
 */
@WebService( endpointInterface = "ch.fenvolix.ste.support.cxf.example.RequestInfoService" )
public class RequestInfoServiceImpl implements RequestInfoService {

    public String describe( String text ) {
        StringBuilder answer = new StringBuilder( "text=" ).append( text );
        // With no principal the answer shows user=null; otherwise the name loses its domain
        // qualifier.
        answer.append( " user=" ).append( SVRequestHeaderData.getPrincipal() == null ? null
                : SVRequestHeaderData.getPrincipal().getUnqualifiedName() );
        answer.append( " locale=" ).append( SVRequestHeaderData.getLocale() );
        answer.append( " callers=" );
        CallContext callContext = SVRequestHeaderData.getCallContext();
        // Without a call context nothing follows callers=.
        if( callContext != null ) {
            for( Caller caller : callContext.getCallTrace() ) {
                answer.append( "[" ).append( caller.getSystemName() ).append( " " ).append( caller.getVersion() )
                        .append( " " ).append( caller.getInstance() ).append( "]" );
            }
        }
        return answer.toString();
    }

}
