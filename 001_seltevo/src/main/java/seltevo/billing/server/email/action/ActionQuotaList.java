/*
 * Writes the quota list under a "quota_list" element through the inherited addQuotaList.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.server.email.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Получаем список квот
 */
public class ActionQuotaList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException 
    {
        Element quotaList = createElement( rootNode, "quota_list" );

        addQuotaList( quotaList );
    }
}
