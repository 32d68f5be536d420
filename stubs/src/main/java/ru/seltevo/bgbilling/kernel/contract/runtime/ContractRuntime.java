/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.kernel.contract.runtime;

public class ContractRuntime
{
    public final int contractId;

    public ContractRuntime( int contractId )
    {
        this.contractId = contractId;
    }
}
