/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;

public class Contract
{
    private final String title;
    private final String comment;
    private final BigDecimal balanceLimit;

    public Contract( String title, String comment, BigDecimal balanceLimit )
    {
        this.title = title;
        this.comment = comment;
        this.balanceLimit = balanceLimit;
    }

    public String getTitle()
    {
        return title;
    }

    public String getComment()
    {
        return comment;
    }

    /**
     * The balance below which the contract is locked.
     */
    public BigDecimal getBalanceLimit()
    {
        return balanceLimit;
    }
}
