/*
 * Plugs the email module into the billing kernel. moduleAction reacts to contract events: a delete
 * check refuses deletion while accounts are active, a delete removes accounts, a close ends
 * open-ended accounts, and a wrap copies accounts with their attributes and forwards to the new
 * contract and then closes the originals. serializeContract writes the domain list and the
 * contract's account, forward and attribute rows as XML. lockService and unlockService flip
 * account status through changeStatus, which does nothing unless the module setting
 * change.by.status is non-zero. getContractWebMenuItems disables web menu items according to the
 * contract's web permissions.
 */
package seltevo.billing.server.email;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.bean.MenuItem;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;
import seltevo.billing.server.email.bean.AttributeValue;
import seltevo.billing.server.email.bean.AttributeValueManager;
import seltevo.billing.server.email.bean.Forward;
import seltevo.billing.server.email.bean.ForwardManager;
import seltevo.billing.server.email.bean.WebPermition;
import seltevo.billing.server.email.bean.WebPermitionManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCloseEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.bean.EmailServiceActivatorException;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class Module
    extends ModuleBase
{
    private static final Logger log = Logger.getLogger(Module.class);

    /**
     * Package names returned to the kernel by getServerPackages.
     */
    private static final String[] PACKAGES =
            { "seltevo.billing.server.email", "ru.seltevo.bgbilling.modules.email.server" };

    @Override
    public String[] getServerPackages()
    {
        return PACKAGES;
    }

    @Override
    public void moduleAction(ServerContext ctx, int mid, Event event)
            throws Exception
    {
        if( event instanceof ContractDeleteEvent )
        {
            ContractDeleteEvent cdEvent = (ContractDeleteEvent)event;
            Connection con = ctx.getConnection();
            DomainManager dm = new DomainManager( con, mid );
            AccountManager am = new AccountManager( con, mid );
            // In the check phase nothing is deleted; a non-blank message set on the event reports
            // why the contract cannot be removed.
            if( cdEvent.isCheck() )
            {
                String error = existAccounts( cdEvent.getContractId(), mid, con, new Date() );
                if( Utils.notBlankString( error ) )
                    cdEvent.setError( error );
            }
            else
                for( Account account : am.getContractAccountList( event.getContractId() ) )
                {
                    Domain domain = dm.get( account.getDomainId() );
                    // Accounts whose domain cannot be found are left in place.
                    if( domain != null )
                        am.deleteAccount( account.getId() );
                }
        }
        else if( event instanceof ContractCloseEvent )
        {
            ContractCloseEvent ccEvent = (ContractCloseEvent)event;
            if( !ccEvent.isCheck() )
            {
                AccountManager am = new AccountManager(  ctx.getConnection(), mid );
                for( Account account : am.getContractAccountList( ccEvent.getContractId() ) )
                {
                    // Only accounts without an end date are closed at the event date; accounts
                    // already given an end date keep it.
                    if( account.getDate2() == null)
                    {
                        closeAccount( account,ccEvent.getDate(), am );
                    }
                }
            }
        }
        else if( event instanceof ContractWrapEvent )
        {
            ContractWrapEvent cwEvent = (ContractWrapEvent)event;
            if( !cwEvent.isCheck() )
            {
                AccountManager manager = new AccountManager( ctx.getConnection(), mid );
                AttributeValueManager attributeValueManager =new AttributeValueManager( ctx.getConnection(), mid );
                ForwardManager forwardManager = new ForwardManager( ctx.getConnection(), mid );
                // Only accounts returned for the wrap's open date are carried over.
                for( Account account : manager.getContractAccountList( cwEvent.getContractId(), cwEvent.getDateOpen() ) )
                {
                    // The copy is a new Account; its id is read after updateAccount, so copying
                    // attributes and forwards relies on the id that call leaves on the object.
                    Account accountTransfer = new Account();
                    accountTransfer.setContractId( cwEvent.getToContractId() );
                    accountTransfer.setAccount( account.getAccount() );
                    accountTransfer.setDomainId( account.getDomainId() );
                    accountTransfer.setQuota( account.getQuota() );
                    accountTransfer.setStatus( account.getStatus() );
                    accountTransfer.setComment( account.getComment() );
                    accountTransfer.setPassword( account.getPassword() );
                    // The copy starts at the wrap's open date and keeps the old end date.
                    accountTransfer.setDate1( cwEvent.getDateOpen() );
                    accountTransfer.setDate2( account.getDate2() );
                    accountTransfer.setNeedOpenAndNeedClose( new Date() );
                    manager.updateAccount( accountTransfer );
                    List<AttributeValue> attrList = attributeValueManager.getValueList( account.getId() );
                    if( !attrList.isEmpty() )
                        attributeValueManager.updateValues( accountTransfer.getId(), attrList );
                    List<Forward> forwardList = forwardManager.getForwardList( account.getId() );
                    if( !forwardList.isEmpty() )
                    {
                        forwardManager.updateForwardList( accountTransfer.getId(), forwardList );
                    }

                    // The original is closed at the wrap's close date if it has no end date, or if
                    // dateBefore reports the close date earlier than its end date. For example,
                    // with an end date of the 31st and a close date of the 15th, the account is
                    // closed on the 15th.
                    if( account.getDate2() == null || TimeUtils.dateBefore( cwEvent.getDateClose(), account.getDate2() ) )
                    {
                        closeAccount( account,cwEvent.getDateClose(), manager );
                    }
                }
            }
        }
    }

    /** закрываем заданный аккаунт
     */
    private void closeAccount(Account account,Date closeDate, AccountManager manager)
        throws BGException
    {
        // needOpenAndNeedClose is recomputed against now after the end date changes, and then the
        // account is saved.
        account.setDate2( closeDate );
        account.setNeedOpenAndNeedClose( new Date() );
        manager.updateAccount( account );

    }

    private String existAccounts(int cid, int mid, Connection con, Date date )
    {
        String result = null;
        // Returns null when the contract has no accounts counted for the date, so the caller sets
        // no error.
        if( new AccountManager( con, mid ).getContractAccountsCount( cid, date ) > 0 )
            result = "В договоре имеются активные почтовые аккаунты, удалите их!";
        return result;
    }

    @Override
    public void serializeContract(Connection con, int cid, int mid, XMLStreamWriter module, boolean onlyCurrent )
            throws SQLException, XMLStreamException
    {
        // The domain list is written only when onlyCurrent is true; a BGException while listing is
        // logged, and the wrapping element is still closed.
        if( onlyCurrent )
        {
            module.writeStartElement( "email_domain_" + mid );
            DomainManager dm = new DomainManager(con, mid);
            try
            {
                for(Domain domain : dm.list( null ))
                {
                    module.writeStartElement( "domain" );
                    module.writeAttribute( "id", String.valueOf( domain.getId() ) );
                    module.writeAttribute( "name", String.valueOf( domain.getName() ) );
                    module.writeEndElement();
                }
            }
            catch( BGException e )
            {
                log.error( "BGException" ,e);
            }

            module.writeEndElement();
        }
        // Writes the contract's account rows and returns their ids, which select the forward and
        // attribute rows written below.
        List<String> accountList = ServerUtils.addItemsFromRS( con, module, "email_account_" + mid, "cid", String.valueOf( cid ), "id", false, null, null );

        for( String aid : accountList )
        {
            ServerUtils.addItemsFromRS( con, module, "email_forward_" + mid, "aid", aid, null, false, null, null );
            ServerUtils.addItemsFromRS( con, module, "email_attribute_" + mid, "aid", aid, null, false, null, null );
        }
    }

    @Override
    public void lockService( Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight )
            throws BGException
    {
        // Locking moves only accounts that are open to locked.
        changeStatus( con, mid, contractRuntime, Account.STATUS_OPEN, Account.STATUS_LOCK );
    }

    @Override
    public void unlockService( Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight )
            throws BGException
    {
        // Unlocking moves only accounts that are locked back to open.
        changeStatus( con, mid, contractRuntime, Account.STATUS_LOCK, Account.STATUS_OPEN );
    }

    @Override
    public void unlockServiceNow( Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight )
            throws BGException
    {
        // Behaves the same as unlockService.
        unlockService( con, mid, contractRuntime, balance, limit, lightweight );
    }

    private void changeStatus( Connection con, int mid, ContractRuntime contractRuntime, int from, int to )
    {
        Preferences moduleSetup = new ModuleSetup( con, mid );
        // With the default of 0 the balance lock and unlock calls change no account.
        if( moduleSetup.getInt( "change.by.status", 0 ) == 0 )
            return;

        DomainManager domainManager = new DomainManager( con, mid );
        AccountManager accountManager = new AccountManager( con, mid );
        ForwardManager forwardManager = new ForwardManager( con, mid );
        AttributeValueManager attributeManager = new AttributeValueManager( con, mid );

        for( Account account : accountManager.getContractAccountList( contractRuntime.contractId ) )
        {
            // Accounts in any other status are left as they are.
            if( account.getStatus() == from )
            {
                try
                {
                    Domain domain = domainManager.get( account.getDomainId() );
                    if( domain == null )
                        continue;

                    account.setStatus( to );
                    account.setForwardList( forwardManager.getForwardList( account.getId() ) );
                    account.setAttributes( attributeManager.getValueList( account.getId() ) );

                    // The activator call and the save both happen only when today is in the
                    // account's date range, so accounts outside it keep their stored status.
                    if( TimeUtils.dateInRange( new Date(), account.getDate1(), account.getDate2() ) )
                    {
                        domainManager.getServiceActivator( domain ).modify( account );
                        accountManager.updateAccount( account );
                    }
                }
                catch( EmailServiceActivatorException e )
                {
                    log.error( "EmailServiceActivatorException", e );
                }
                catch( BGException e )
                {
                    log.error( "BGException", e );
                }
            }
        }
    }

    public List<MenuItem> getContractWebMenuItems( Connection con, String module, int moduleId, int contractId )
        throws BGException
    {
        // Item 1 is disabled without view, item 2 without forward, and item 3 without passwdChange.
        Set<Integer> disableIds = new HashSet<>();
        // Permissions are read using the module setup taken from the global Setup, while the web
        // permission data itself comes from con.
        ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup( moduleId );
        WebPermition wp = new WebPermitionManager( con, moduleId, moduleSetup ).getPermition( contractId );
        if( !wp.view )
            disableIds.add( 1 );
        if( !wp.forward )
            disableIds.add( 2 );
        if( !wp.passwdChange )
            disableIds.add( 3 );

        // Takes the module's full web menu and marks the collected ids as disabled.
        return disableContractWebMenuItems( getWebMenuItems( con, module, moduleId ), disableIds );
    }
}
