/*
 * Writes each domain returned by DomainManager.list(null) as a list item, with its id and name,
 * under a "domain_list" element attached to rootNode.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.server.email.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;

public class ActionDomainList extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        Element domainList = createElement( rootNode, "domain_list" );
        
        DomainManager dm = new DomainManager( con, mid );
        // The null argument is passed straight to list. No further filtering happens here.
        for( Domain domain : dm.list( null ) ){
            addListItem( domainList, domain.getId(), domain.getName() );
        }
    }
}
