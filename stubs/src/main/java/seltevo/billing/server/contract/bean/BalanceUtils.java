/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import seltevo.billing.common.TimeUtils;

public class BalanceUtils
    implements AutoCloseable
{
    private final PreparedStatement ps;

    public BalanceUtils( Connection con )
        throws SQLException
    {
        ps = con.prepareStatement( "SELECT COALESCE(SUM(summa), 0) FROM contract_balance WHERE cid=? AND dt<=?" );
    }

    /**
     * The sum of the contract's balance movements up to the date.
     */
    public BigDecimal getBalance( Date date, int cid )
        throws SQLException
    {
        ps.setInt( 1, cid );
        ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );
        try( ResultSet rs = ps.executeQuery() )
        {
            rs.next();
            return rs.getBigDecimal( 1 );
        }
    }

    @Override
    public void close()
        throws SQLException
    {
        ps.close();
    }
}
