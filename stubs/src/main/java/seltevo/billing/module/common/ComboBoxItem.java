/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package seltevo.billing.module.common;

/**
 * A combo box entry: the value sent to the server and the title shown.
 */
public class ComboBoxItem
{
    private final Object object;
    private final String title;

    public ComboBoxItem( Object object, String title )
    {
        this.object = object;
        this.title = title;
    }

    public Object getObject()
    {
        return object;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
