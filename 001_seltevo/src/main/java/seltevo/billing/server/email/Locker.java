/*
 * Finds debtor contracts of one email module and locks their open mail accounts, as a scheduled
 * task. The module id comes from the task config in initTask. executeTask reads the distinct
 * contracts that own accounts, compares each balance at the operating time with the contract's
 * limit, and collects the open accounts of contracts below it. Each collected account is then
 * reloaded with its forwards and attributes, pushed to the domain's service activator when the
 * account is in its date range today, and saved with the locked status.
 */
package seltevo.billing.server.email;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;
import seltevo.billing.server.email.bean.AttributeValueManager;
import seltevo.billing.server.email.bean.ForwardManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Задача блокировки аккаунтов должников
 */
public class Locker
	extends TaskBase
{
	private int mid = 0;

	public String getDescription()
	{
		return defaultDescription 
				+ "Модуль Email. Задача блокировки должников. "
				+ "Код модуля: " + mid;
	}
	
	protected boolean initTask() {
		// A missing or non-numeric module id parses to -1, so the check below rejects both it and
		// zero, and the task does not run.
		mid = Utils.parseInt(getModuleId(), -1);
		if (mid <= 0) 
        {
            log.error("Param mid NOT Found in task config");
            return false;
        }
		return true;
	}
	
	@Override
	protected void executeTask() 
	{
		// Writes go through the master connection; contract and balance reads go through the slave
		// connection.
		Connection con = setup.getDBConnectionFromPool();
		Connection conSlave = setup.getDBSlaveConnectionFromPool();
        try 
        {
        	try (BalanceUtils bu = new BalanceUtils(conSlave))
        	{
        		DomainManager domainManager = new DomainManager(con, mid);
        		ForwardManager forwardManager = new ForwardManager(con, mid);
        		AttributeValueManager attributeManager = new AttributeValueManager(con, mid);
        	        AccountManager accountManager = new AccountManager(con, mid);
                	ContractManager cm = new ContractManager(conSlave);

			PreparedStatement ps = conSlave.prepareStatement("SELECT DISTINCT cid FROM email_account_" + mid);

			// A set keeps each account id once.
			Set<Integer> accountForLock = new HashSet<Integer>();
                	ResultSet rsContracts = ps.executeQuery();
			while(rsContracts.next()) 
			{
				int cid = rsContracts.getInt(1);
				Contract contract = cm.getContractById(cid);
            		// Contracts that cannot be loaded are skipped without locking anything.
            		if (contract == null) 
            		{
                		continue;
            		}

            		// A contract stays open while balance ≥ limit; for example, a balance of -50
            		// against a limit of 0 gives compareTo -1, so its open accounts are queued for
            		// locking.
            		boolean open = bu.getBalance(getOperatingTime().getTime(), cid).compareTo(contract.getBalanceLimit()) >= 0;
            		if (!open) 
            		{
					List<Account> contractAccountList = accountManager.getContractAccountList(cid);
                			for (Account account : contractAccountList) {
                    				if (account.getStatus() == Account.STATUS_OPEN) {
                        			accountForLock.add(account.getId());
                    			}
                		}
				
				}

			}
			rsContracts.close();
			ps.close();
			
			for (Integer accountId : accountForLock) 
			{
				Account account = accountManager.getAccountById(accountId);
				account.setStatus(Account.STATUS_LOCK);

				Domain domain = domainManager.get(account.getDomainId());
				// Without a domain the account is not saved, so it stays open in storage.
				if(domain == null)
				{
					log.error("Not found domain with id=" + account.getDomainId());
					continue;
				}
				
				account.setForwardList(forwardManager.getForwardList(accountId));
				account.setAttributes(attributeManager.getValueList(accountId));

                try 
                {
                	// The activator is told only if today falls between date1 and date2; the
                	// stored status is updated either way.
                	if (TimeUtils.dateInRange(new Date(), account.getDate1(), account.getDate2())) 
                	{
                		domainManager.getServiceActivator(domain).modify(account);
                	}
                	accountManager.updateAccount(account);
                    log.info("Account " + account.getAccount() + "@" + domain.getName() + " locked sucsessfull..");
                } catch (BGException e) {
                    log.error(e.getMessage(), e);
                }
			}

			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			ServerUtils.closeConnection(con, conSlave);
		}
	}
}
