package ch.fenvolix.ste.support.cxf;

import ch.fenvolix.ste.stdobj.ApplicationInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Caller {

    public static final String CALLER_LN = "Caller";
    public static final String SYSTEM_NAME_LN = "SystemName";
    public static final String VERSION_LN = "Version";
    public static final String INSTANCE_LN = "Instance";

    private String systemName;
    private String version;
    private String instance;

    public Caller() {
    }

    /**
     * The instance is taken from the application's server value.
     */
    public Caller( ApplicationInfo appInfo ) {
        systemName = appInfo.getName();
        version = appInfo.getVersion();
        instance = appInfo.getServer();
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName( String systemName ) {
        this.systemName = systemName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion( String version ) {
        this.version = version;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance( String instance ) {
        this.instance = instance;
    }

    /**
     * Children are written in the order SystemName, Version, Instance, which is the same order
     * CallContext reads them.
     */
    public Element toDOM( Document doc ) {
        validate();

        Element caller = doc.createElementNS( CallContext.NAMESPACE_URI, CALLER_LN );

        addSubCallerElement( doc, caller, SYSTEM_NAME_LN, getSystemName() );
        addSubCallerElement( doc, caller, VERSION_LN, getVersion() );
        addSubCallerElement( doc, caller, INSTANCE_LN, getInstance() );

        return caller;
    }

    /**
     * Only null values fail; empty strings pass and are written as empty elements.
     */
    public boolean validate() throws IllegalStateException {
        if( systemName != null && version != null && instance != null ) {
            return true;
        } else {
            throw new IllegalStateException( "Caller requires 'systemName', 'version' and 'instance' properties to be set." );
        }
    }

    private void addSubCallerElement( Document doc, Element caller, String localName, String value ) {
        Element sub = doc.createElementNS( CallContext.NAMESPACE_URI, localName );
        sub.appendChild( doc.createTextNode( value ) );
        caller.appendChild( sub );
    }

}
