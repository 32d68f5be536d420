/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.SQLException;

public class ContractUtils
{
    private final Connection con;

    public ContractUtils( Connection con )
    {
        this.con = con;
    }

    /**
     * The contract's title, with its comment in brackets when withComment is set and it has one.
     */
    public String getContractTitle( int cid, boolean withComment )
        throws SQLException
    {
        Contract contract = new ContractManager( con ).getContractById( cid );
        if( contract == null )
            return "";
        if( withComment && contract.getComment() != null && contract.getComment().trim().length() > 0 )
            return contract.getTitle() + " [" + contract.getComment().trim() + "]";
        return contract.getTitle();
    }
}
