/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.common;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Settings as key-value pairs, kept in key order.
 */
public class ParameterMap
{
    protected final Map<String, String> values = new TreeMap<String, String>();

    public String get( String key, String def )
    {
        String value = values.get( key );
        return value != null ? value : def;
    }

    public int getInt( String key, int def )
    {
        return Utils.parseInt( values.get( key ), def );
    }

    /**
     * The entries whose keys start with the prefix, with the prefix cut off.
     */
    public ParameterMap sub( String prefix )
    {
        ParameterMap result = new ParameterMap();
        for( Map.Entry<String, String> e : values.entrySet() )
            if( e.getKey().startsWith( prefix ) )
                result.values.put( e.getKey().substring( prefix.length() ), e.getValue() );
        return result;
    }

    public Set<Map.Entry<String, String>> entrySet()
    {
        return values.entrySet();
    }

    /**
     * A new map: the parent's entries with this map's own entries over them.
     */
    public ParameterMap inherit( ParameterMap parent )
    {
        ParameterMap result = new ParameterMap();
        result.values.putAll( parent.values );
        result.values.putAll( values );
        return result;
    }

    /**
     * Adds every entry as an address, in key order, so equal settings give equal references.
     */
    public void toReference( Reference ref )
    {
        for( Map.Entry<String, String> e : values.entrySet() )
            ref.add( new StringRefAddr( e.getKey(), e.getValue() ) );
    }
}
