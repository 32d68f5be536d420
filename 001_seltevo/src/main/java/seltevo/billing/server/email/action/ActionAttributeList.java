/*
 * Lists the account attribute definitions from the module setup under rootNode, passing the list
 * from a new AccountAttributeManager to the inherited buildList.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.AccountAttributeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Список аттрибутов аккаунта (доп. параметров)
 */
public class ActionAttributeList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // mid must be strictly positive here, so a mid of 0 raises BGIllegalArgumentException,
        // while several other actions accept 0.
        if( mid > 0 ){
            buildList( rootNode, new AccountAttributeManager( moduleSetup ).getAttributeList() );            
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
