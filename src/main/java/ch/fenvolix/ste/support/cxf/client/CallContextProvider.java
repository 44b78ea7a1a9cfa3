/*
 * Supplies the CallContext that an outgoing client call should carry.
 */
package ch.fenvolix.ste.support.cxf.client;

import ch.fenvolix.ste.support.cxf.CallContext;

public interface CallContextProvider {

    public CallContext getCallContext();

}
