/*
 * Scheduled task that brings mail accounts in line with billing for one email module. Each run
 * takes the accounts due to open and due to close as of now and handles opens first, then closes.
 * For each account it loads the account's domain and passes the account to that domain's service
 * activator. It clears the account's pending flag and saves the account only after the activator
 * call returns. All managers share one pooled connection, which is always returned in the finally
 * block.
 */
package ru.seltevo.bgbilling.modules.email.server;

import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;
import seltevo.billing.server.email.bean.AttributeValueManager;
import seltevo.billing.server.email.bean.ForwardManager;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class AccountController
    extends TaskBase
{
    /**
     * Holds 0 until initTask parses the task's module id; every manager below is scoped by this
     * value.
     */
    private int mid = 0;

    @Override
    public String getDescription()
    {
        return defaultDescription + "Модуль Email. Задача синхронизации аккаунтов. Код модуля: " + mid;
    }

    @Override
    protected boolean initTask()
    {
        // An unparsable module id becomes -1, so both a missing id and a non-positive one make
        // initTask return false.
        mid = Utils.parseInt( this.getModuleId(), -1 );
        if( mid <= 0 )
        {
            log.error( "Param mid NOT Found in task config" );
            return false;
        }
        return true;
    }

    @Override
    protected void executeTask()
    {
        // Taken before the try so the finally block can return it to the pool on every path.
        Connection con = setup.getDBConnectionFromPool();

        try
        {
            AccountManager am = new AccountManager( con, mid );
            DomainManager domainManager = new DomainManager(con, mid);
            ForwardManager forwardManager = new ForwardManager(con, mid);
            AttributeValueManager attributeManager = new AttributeValueManager( con, mid );

            Date today = new Date();
            // Both lists use the same timestamp, so the open pass and the close pass judge
            // accounts against one moment.
            List<Account> needOpen = am.getNeedOpenAccountList( today );
            List<Account> needClose = am.getNeedCloseAccountList( today );

            // открываем новые аккаунты
            for( Account account : needOpen )
            {
                log.info( "Open account: " + account.getAccount() + "; domainId: " + account.getDomainId() );

                Domain domain = domainManager.get( account.getDomainId() );
                // An account whose domain is gone is logged and skipped, and its need-open flag
                // stays set.
                if (domain == null) {
                    log.error( "Not found domain with id=" + account.getDomainId() );
                    continue;
                }

                // Forwards and attributes are attached before create so the activator can push
                // them along with the account.
                account.setForwardList( forwardManager.getForwardList( account.getId() ) );
                account.setAttributes( attributeManager.getValueList( account.getId() ) );

                // This catch handles only BGException, such as one from getServiceActivator or
                // updateAccount, and the loop then goes on to the next account. Any other
                // exception leaves both loops through the outer catch and ends the run.
                try {
                    domainManager.getServiceActivator(domain).create( account );
                    // The flag is cleared only after create returns, so an account whose creation
                    // failed keeps need-open set.
                    account.setNeedOpen( false );
                    am.updateAccount( account );
                    log.info( "Account " + account.getAccount() + "@" + domain.getName() + " opened ok.." );
                } catch( BGException e )
                {
                    log.error( e.getMessage(), e );
                }
            }

            // закрываем аккаунты
            for( Account account : needClose )
            {
                log.info( "Close account: " + account.getAccount() + "; domainId: " + account.getDomainId() );

                Domain domain = domainManager.get( account.getDomainId() );
                // As in the open pass, a missing domain leaves the account's need-close flag
                // untouched.
                if (domain == null) {
                    log.error( "Not found domain with id=" + account.getDomainId() );
                    continue;
                }

                try {
                    domainManager.getServiceActivator(domain).cancel( account );
                    // Cleared only after cancel returns, mirroring the open pass.
                    account.setNeedClose( false );
                    am.updateAccount( account );
                    log.info( "Account " + account.getAccount() + "@" + domain.getName() + " closed ok.." );
                } catch( BGException e )
                {
                    log.error( e.getMessage(), e );
                }
            }
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
        }
        finally{
            ServerUtils.closeConnection( con );
        }
    }
}
