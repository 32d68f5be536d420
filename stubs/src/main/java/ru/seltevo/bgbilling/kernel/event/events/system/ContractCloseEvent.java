/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.Event;

public class ContractCloseEvent
    extends Event
{
    private final Date date;

    public ContractCloseEvent( int userId, int moduleId, int contractId, boolean check, Date date )
    {
        super( userId, moduleId, contractId );
        this.check = check;
        this.date = date;
    }

    public Date getDate()
    {
        return date;
    }
}
