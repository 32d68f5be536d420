/*
 * Checked exception thrown by service activators. It does not extend BGException, so code that
 * handles only BGException must catch it separately, as the domain actions do when they convert
 * it.
 */
package ru.seltevo.bgbilling.modules.email.server.bean;

/**
 * Исключения модуля Email.
 */
public class EmailServiceActivatorException
    extends Exception
{
    public EmailServiceActivatorException()
    {
    }

    public EmailServiceActivatorException( String message, Throwable cause )
    {
        super( message, cause );
    }

    public EmailServiceActivatorException( String message )
    {
        super( message );
    }

    public EmailServiceActivatorException( Throwable cause )
    {
        super( cause );
    }
}
