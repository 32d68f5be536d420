/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package seltevo.billing.module.common;

import javax.swing.border.TitledBorder;

public class BGTitleBorder
    extends TitledBorder
{
    public BGTitleBorder()
    {
        super( "" );
    }

    public BGTitleBorder( String title )
    {
        super( title );
    }
}
