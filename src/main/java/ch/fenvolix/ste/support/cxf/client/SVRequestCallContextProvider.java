package ch.fenvolix.ste.support.cxf.client;

import ch.fenvolix.ste.support.cxf.CallContext;
import ch.fenvolix.ste.support.cxf.server.SVRequestHeaderData;

/**
 * An implementation of CallContextProvider that gets the CallContext from
 * SVRequestHeaderData. This ensures that the call context is passed
 * down-stream.
 * 
 */
public class SVRequestCallContextProvider implements CallContextProvider {

    /**
     * Returns what SVRequestHeaderData holds for the request, including null.
     */
    public CallContext getCallContext() {
        return SVRequestHeaderData.getCallContext();
    }

}
