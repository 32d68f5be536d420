/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ContractMemoManager
{
    private final Connection con;

    public ContractMemoManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Id 0 inserts the memo and sets its new id; any other id updates that memo.
     */
    public void updateMemo( ContractMemo memo )
        throws SQLException
    {
        String query = memo.getId() <= 0
            ? "INSERT INTO contract_memo (cid, uid, subject, comment, dt) VALUES (?, ?, ?, ?, NOW())"
            : "UPDATE contract_memo SET cid=?, uid=?, subject=?, comment=?, dt=NOW() WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, memo.getContractId() );
            ps.setInt( 2, memo.getUserId() );
            ps.setString( 3, memo.getSubject() );
            ps.setString( 4, memo.getComment() );
            if( memo.getId() > 0 )
                ps.setInt( 5, memo.getId() );
            ps.executeUpdate();
            if( memo.getId() <= 0 )
                memo.setId( ServerUtils.lastInsertId( ps ) );
        }
    }
}
