package ch.fenvolix.ste.gaininsight.nesko.model;

import java.util.UUID;

import javax.xml.namespace.QName;

/**
 * Records a call that this client makes, as GIWebserviceOperation does for a served operation.
 * Every call made on one thread belongs to the same transaction, named by its fibre token.
 */
public class GIWebserviceCall extends GIWebserviceOperation {

    private static final ThreadLocal<UUID> FIBRE_TOKEN = ThreadLocal
        .withInitial(UUID::randomUUID);

    private GIWebserviceCall(QName operation) {
        super(operation);
    }

    public static GIWebserviceCall newWebserviceCall(QName operation) {
        return new GIWebserviceCall(operation);
    }

    public static UUID getTransactionFibreToken() {
        return FIBRE_TOKEN.get();
    }

}
