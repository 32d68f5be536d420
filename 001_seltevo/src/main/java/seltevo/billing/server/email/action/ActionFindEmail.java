/*
 * Searches email accounts by a name mask and an optional domain id. It writes one row per match
 * under table/data, holding the contract id, status, contract title and comment, the full address
 * and the quota label. The contract, domain and quota label are looked up separately for each
 * account. When a lookup finds nothing, only that attribute is left off the row.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.common.Utils;

/**
 * Поиск существующего email
 */
public class ActionFindEmail extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // An empty or missing mask leaves "data" empty and raises no error.
        String mask = getParameter( "mask", "" );
        // Defaults to 0 and is passed unchanged to findAccounts.
        int domainID = getIntParameter( "domain", 0 );
        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        if( Utils.notEmptyString( mask ) ){
            ContractManager cm = new ContractManager( con );
            AccountManager am = new AccountManager( con, mid );
            DomainManager dm = new DomainManager( con, mid );

            List<Account> accountList = am.findAccounts( mask, domainID );

            // Fetched once before the loop. It maps quota sizes to their display text.
            Map<Long, String> quotas = getQuotasMap();

            for( Account ac: accountList ){
                Element row = createElement( data, "row" );
                Contract contract = cm.getContractById( ac.getContractId() );
                Domain domain = dm.get( ac.getDomainId() );
                // A quota size that has no entry in the map gives null, so no "quota" attribute is
                // written.
                String quota = quotas.get( ac.getQuota() );

                row.setAttribute( "cid", String.valueOf( ac.getContractId() ) );
                row.setAttribute( "status", ac.getStringStatus() );

                if( contract != null ){
                    row.setAttribute( "contract", contract.getTitle() );
                    row.setAttribute( "comment", contract.getComment() );
                }
                if( domain != null ){
                    row.setAttribute( "email", ac.getAccount() + "@" + domain.getName() );
                }
                if( quota != null ){
                    row.setAttribute( "quota", quota );
                }
            }
        }
    }
}
