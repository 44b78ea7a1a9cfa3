/*
 * Resolves prefixes through one HashMap from prefix to namespace URI, filled by addNamespace;
 * lookups by URI scan every entry, and getPrefix takes the first prefix that getPrefixes finds.
 */
package ch.fenvolix.ste.stdutils.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A NamespaceContext that binds the prefixes given to addNamespace. An unbound prefix gives
 * XMLConstants.NULL_NS_URI.
 */
public class NamespaceContextImpl implements NamespaceContext {

    private final Map<String, String> namespaces = new HashMap<String, String>();

    public void addNamespace( String prefix, String namespaceURI ) {
        // Binding a prefix again replaces its earlier URI.
        namespaces.put( prefix, namespaceURI );
    }

    public String getNamespaceURI( String prefix ) {
        String uri = namespaces.get( prefix );
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
    }

    public String getPrefix( String namespaceURI ) {
        Iterator<String> prefixes = getPrefixes( namespaceURI );
        return prefixes.hasNext() ? prefixes.next() : null;
    }

    /**
     * Prefixes come in HashMap order, so with two prefixes bound to one URI getPrefix may return
     * either; an unbound URI gives an empty iterator and makes getPrefix return null.
     */
    public Iterator<String> getPrefixes( String namespaceURI ) {
        List<String> prefixes = new ArrayList<String>();
        for( Map.Entry<String, String> entry : namespaces.entrySet() ) {
            if( entry.getValue().equals( namespaceURI ) ) {
                prefixes.add( entry.getKey() );
            }
        }
        return prefixes.iterator();
    }

}
