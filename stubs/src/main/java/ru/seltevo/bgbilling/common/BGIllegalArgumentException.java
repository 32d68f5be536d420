/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.common;

public class BGIllegalArgumentException
    extends BGException
{
    public BGIllegalArgumentException()
    {
        super( "Неверные параметры запроса." );
    }
}
