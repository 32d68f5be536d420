/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.common;

/**
 * An error whose message is shown to the user as it is.
 */
public class BGMessageException
    extends BGException
{
    public BGMessageException( String message )
    {
        super( message );
    }
}
