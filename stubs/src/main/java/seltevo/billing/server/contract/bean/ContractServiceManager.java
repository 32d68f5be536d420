/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import seltevo.billing.common.TimeUtils;

public class ContractServiceManager
{
    private final Connection con;

    public ContractServiceManager( Connection con )
    {
        this.con = con;
    }

    /**
     * The contract's services of the module whose period holds the date.
     */
    public List<ContractService> getContractServiceList( int cid, int mid, Date date )
    {
        List<ContractService> result = new ArrayList<ContractService>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT sid FROM contract_service WHERE cid=? AND mid=? "
                                                          + "AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR ?<=date2)" ) )
        {
            ps.setInt( 1, cid );
            ps.setInt( 2, mid );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( date ) );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( date ) );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                result.add( new ContractService( rs.getInt( 1 ) ) );
        }
        catch( SQLException e )
        {
            Logger.getLogger( getClass() ).error( e.getMessage(), e );
        }
        return result;
    }
}
