/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package seltevo.billing.module.common;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the server: module, action, module instance, contract and other attributes.
 */
public class Request
{
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public void setModule( String module )
    {
        setAttribute( "module", module );
    }

    public void setAction( String action )
    {
        setAttribute( "action", action );
    }

    public void setModuleId( int mid )
    {
        setAttribute( "mid", mid );
    }

    public void setContractId( int cid )
    {
        setAttribute( "cid", cid );
    }

    public void setAttribute( String name, Object value )
    {
        attributes.put( name, String.valueOf( value ) );
    }

    /**
     * The attributes as an URL-encoded form.
     */
    public String toQuery()
    {
        StringBuilder result = new StringBuilder();
        for( Map.Entry<String, String> e : attributes.entrySet() )
            result.append( result.length() > 0 ? "&" : "" ).append( URLEncoder.encode( e.getKey(), StandardCharsets.UTF_8 ) )
                  .append( '=' ).append( URLEncoder.encode( e.getValue(), StandardCharsets.UTF_8 ) );
        return result.toString();
    }
}
