/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.Event;

/**
 * A contract wrapped into another: the new contract opens on dateOpen, the old one closes on
 * dateClose.
 */
public class ContractWrapEvent
    extends Event
{
    private final int toContractId;
    private final Date dateOpen;
    private final Date dateClose;

    public ContractWrapEvent( int userId, int moduleId, int contractId, boolean check, int toContractId, Date dateOpen, Date dateClose )
    {
        super( userId, moduleId, contractId );
        this.check = check;
        this.toContractId = toContractId;
        this.dateOpen = dateOpen;
        this.dateClose = dateClose;
    }

    public int getToContractId()
    {
        return toContractId;
    }

    public Date getDateOpen()
    {
        return dateOpen;
    }

    public Date getDateClose()
    {
        return dateClose;
    }
}
