/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.kernel.event;

public class Event
{
    private final int userId;
    private final int moduleId;
    private final int contractId;
    protected boolean check;

    public Event( int userId, int moduleId, int contractId )
    {
        this.userId = userId;
        this.moduleId = moduleId;
        this.contractId = contractId;
    }

    public int getContractId()
    {
        return contractId;
    }

    /**
     * A check phase asks the module whether the change may go on; it changes nothing.
     */
    public boolean isCheck()
    {
        return check;
    }
}
