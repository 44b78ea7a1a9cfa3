package ch.fenvolix.ste.stdobj;

/**
 * An application's name, its version and the server that it runs on.
 */
public class ApplicationInfo {

    private final String name;
    private final String version;
    private final String server;

    public ApplicationInfo( String name, String version, String server ) {
        this.name = name;
        this.version = version;
        this.server = server;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getServer() {
        return server;
    }

}
