/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package seltevo.billing.server.contract.bean;

/**
 * A service of a module that a contract has for a period.
 */
public class ContractService
{
    private final int serviceId;

    public ContractService( int serviceId )
    {
        this.serviceId = serviceId;
    }

    public int getServiceId()
    {
        return serviceId;
    }
}
