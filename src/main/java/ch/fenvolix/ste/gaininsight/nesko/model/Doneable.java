package ch.fenvolix.ste.gaininsight.nesko.model;

/**
 * Something timed that ends once, either completed or failed.
 */
public interface Doneable {

    void done();

    void done(Exception e);

}
