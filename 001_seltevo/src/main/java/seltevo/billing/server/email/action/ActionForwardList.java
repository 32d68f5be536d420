/*
 * Lists the forwarding addresses of the account given by "aid" under a "forward_list" element.
 * Each item uses the address as both its id and its title.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.Forward;
import seltevo.billing.server.email.bean.ForwardManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получаем список переносов для аккаунта
 */
public class ActionForwardList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int aid = getIntParameter( "aid", -1 );
        // A missing aid defaults to -1. That value, or a negative mid, raises
        // BGIllegalArgumentException before the list element is created.
        if( mid >= 0 && aid >= 0 ) {
            ForwardManager fm = new ForwardManager( con, mid );
            Element accountForwardList = createElement( rootNode, "forward_list" );

            for( Forward forward: fm.getForwardList( aid ) ){
                // Forwards are keyed by their address here, so the same string fills both the id
                // and the title of the item.
                addListItem( accountForwardList, forward.getEmail(), forward.getEmail() );
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
