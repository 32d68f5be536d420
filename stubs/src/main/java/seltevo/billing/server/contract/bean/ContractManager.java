/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ContractManager
{
    private final Connection con;

    public ContractManager( Connection con )
    {
        this.con = con;
    }

    /**
     * @return the contract, or null when there is none with this id
     */
    public Contract getContractById( int id )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT title, comment, balance_limit FROM contract WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new Contract( rs.getString( 1 ), rs.getString( 2 ), rs.getBigDecimal( 3 ) ) : null;
        }
    }
}
