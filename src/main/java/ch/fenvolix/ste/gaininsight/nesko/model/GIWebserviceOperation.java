package ch.fenvolix.ste.gaininsight.nesko.model;

import javax.xml.namespace.QName;

import org.slf4j.LoggerFactory;

/**
 * Records an operation that this server serves: started when created, it logs one INFO line with
 * the operation, the elapsed milliseconds and the outcome when it is done.
 */
public class GIWebserviceOperation implements Doneable {

    private final QName operation;

    private final long start = System.nanoTime();

    protected GIWebserviceOperation(QName operation) {
        this.operation = operation;
    }

    public static GIWebserviceOperation newWebserviceOperation(QName operation) {
        return new GIWebserviceOperation(operation);
    }

    @Override
    public void done() {
        record("ok");
    }

    @Override
    public void done(Exception e) {
        record("failed: " + e);
    }

    private void record(String outcome) {
        LoggerFactory.getLogger(getClass()).info("{} {} ms {}", operation,
            (System.nanoTime() - start) / 1000000, outcome);
    }

}
