/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.Event;

public class ContractDeleteEvent
    extends Event
{
    private String error;

    public ContractDeleteEvent( int userId, int moduleId, int contractId, boolean check )
    {
        super( userId, moduleId, contractId );
        this.check = check;
    }

    public String getError()
    {
        return error;
    }

    public void setError( String error )
    {
        this.error = error;
    }
}
