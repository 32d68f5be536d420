/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.common;

import java.util.ArrayList;
import java.util.List;

public class Utils
{
    public static int parseInt( String value )
    {
        return parseInt( value, 0 );
    }

    public static int parseInt( String value, int def )
    {
        try
        {
            return Integer.parseInt( value.trim() );
        }
        catch( Exception e )
        {
            return def;
        }
    }

    public static long parseLong( String value, long def )
    {
        try
        {
            return Long.parseLong( value.trim() );
        }
        catch( Exception e )
        {
            return def;
        }
    }

    public static boolean isEmptyString( String value )
    {
        return value == null || value.length() == 0;
    }

    public static boolean notEmptyString( String value )
    {
        return !isEmptyString( value );
    }

    public static boolean isBlankString( String value )
    {
        return value == null || value.trim().length() == 0;
    }

    public static boolean notBlankString( String value )
    {
        return !isBlankString( value );
    }

    /**
     * Comma-separated values, trimmed; empty ones are left out.
     */
    public static List<String> toList( String value )
    {
        List<String> result = new ArrayList<String>();
        if( value != null )
            for( String item : value.split( "," ) )
                if( item.trim().length() > 0 )
                    result.add( item.trim() );
        return result;
    }
}
