/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.common;

public class BGException
    extends Exception
{
    public BGException()
    {
    }

    public BGException( String message )
    {
        super( message );
    }

    public BGException( Throwable cause )
    {
        super( cause );
    }

    public BGException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
