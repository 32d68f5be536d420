/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package seltevo.billing.server.bean;

/**
 * An item of a contract's web menu: it opens the module's web action.
 */
public class MenuItem
{
    private final int id;
    private final String title;
    private final String action;
    private boolean disabled;

    public MenuItem( int id, String title, String action )
    {
        this.id = id;
        this.title = title;
        this.action = action;
    }

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getAction()
    {
        return action;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled( boolean disabled )
    {
        this.disabled = disabled;
    }
}
