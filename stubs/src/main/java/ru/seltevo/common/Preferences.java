/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.common;

/**
 * Settings read from text: one key=value a line, lines split on any of the separator characters;
 * lines starting with # are comments.
 */
public class Preferences
    extends ParameterMap
{
    public Preferences( String text, String separators )
    {
        if( text == null )
            return;
        for( String line : text.split( "[" + separators + "]" ) )
        {
            int pos = line.indexOf( '=' );
            if( pos > 0 && !line.trim().startsWith( "#" ) )
                values.put( line.substring( 0, pos ).trim(), line.substring( pos + 1 ) );
        }
    }

    public Preferences( ParameterMap parent, String text, String separators )
    {
        this( text, separators );
        for( java.util.Map.Entry<String, String> e : parent.entrySet() )
            values.putIfAbsent( e.getKey(), e.getValue() );
    }
}
