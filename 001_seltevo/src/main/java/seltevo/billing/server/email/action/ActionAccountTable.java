/*
 * Adds a "table" element with a nested "data" element under rootNode, then fills "data" with the
 * contract's accounts through the inherited addContractAccountTable. A negative cid is rejected,
 * but only after both elements have been attached.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.server.email.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получить таблицу аккаунтов договора
 * @param - cid
 */
public class ActionAccountTable extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );
        // Any cid from zero up passes this check.
        if( cid < 0 ){
            throw new BGIllegalArgumentException();
        }
        addContractAccountTable( data, null );
    }
    
}
