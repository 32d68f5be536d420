/* Stand-in of the billing system's module "call" (not here): the one action the email module's
 * client asks it for. */
package ru.seltevo.bgbilling.host.call.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import seltevo.billing.server.ActionBase;

/**
 * The password changes of the account lid, newest first, from the kernel's password log.
 */
public class ActionPasswordLog
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element data = createElement( createElement( rootNode, "table" ), "data" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT DATE_FORMAT(dt, '%d.%m.%Y %H:%i:%s'), uid FROM pswd_log WHERE mid=? AND lid=? ORDER BY dt DESC" ) )
        {
            ps.setInt( 1, mid );
            ps.setInt( 2, getIntParameter( "lid", -1 ) );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Element row = createElement( data, "row" );
                row.setAttribute( "time", rs.getString( 1 ) );
                row.setAttribute( "user", rs.getString( 2 ) );
            }
        }
    }
}
