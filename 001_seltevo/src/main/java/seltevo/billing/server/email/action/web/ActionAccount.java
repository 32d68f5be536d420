/*
 * Web action that lets a contract create or delete its own mailboxes within the limits of its
 * WebPermition. Afterwards it renders the account table, the permissions and the domains open for
 * creation, either as XML for XSLT or as request data. doAction fills the domainManager and wp
 * fields, which both render methods read, so they are valid only after it has set them. Command
 * errors are collected as text, the data is rendered, and then the error is thrown.
 */
package seltevo.billing.server.email.action.web;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;
import seltevo.billing.server.email.bean.WebPermition;
import seltevo.billing.server.email.bean.WebPermitionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.bean.EmailServiceActivatorException;
import ru.seltevo.bgbilling.modules.email.server.event.AccountCreatedEvent;
import ru.seltevo.bgbilling.modules.email.server.event.AccountDeleteEvent;
import ru.seltevo.common.Utils;

public class ActionAccount extends ActionBase
{
	/**
	 * Both fields are set at the start of doAction and read later by setDataForXslt and
	 * setDataToRequest.
	 */
	private DomainManager domainManager = null;

    private WebPermition wp  = null;

	public void doAction() throws SQLException, BGException
	{
		AccountManager am = new AccountManager(con, mid);
		domainManager = new DomainManager(con, mid);

		WebPermitionManager wpm = new WebPermitionManager(con, mid, moduleSetup);
		wp = wpm.getPermition(cid);

		String error = null;

		String command = getParameter("command");
		if (Utils.notEmptyString(command))
		{
			if (command.equals("create"))
			{
				String accountName = getParameter("accountName");

				String accountPassword1 = getParameter("accountPassword1");
				String accountPassword2 = getParameter("accountPassword2");
				// Each later check runs only while error is still null, so the first failure's
				// message is the one reported.
				if ((Utils.isEmptyString(accountPassword1)) ||
                    (Utils.isEmptyString(accountPassword2)))
				{
					error = "Пароли не введены!";
				}

				if (error == null)
				{
					error = checkPassword(moduleSetup, accountPassword1, accountPassword2);
		        }

				if (error == null)
				{
					int domainId = getIntParameter("domain", -1);

					// Only accounts valid today count toward the limit, and maxCreate 0 means no
					// limit. For example, maxCreate 2 with 2 active accounts is refused.
					int accountCount = am.getContractAccountsCount(cid, new Date());
					if (wp.create && (wp.maxCreate == 0
							|| wp.maxCreate > accountCount))
					{
						// createDomains holds ids as strings, hence the String.valueOf. A missing
						// "domain" parameter becomes -1 and is refused unless "-1" is listed.
						if (!wp.createDomains.contains(String.valueOf(domainId)))
						{
				    		error = "Вы не можете создавать ящики в этом домене!";
						}
						else
						{
                            if (!checkAccountName(accountName))
                            {
                                error = "Недопустимое имя ящика!";
                            }
				    		else
				    		{
					    		Account account = new Account();
					    		account.setContractId(cid);
								account.setAccount(accountName);
								account.setDomainId(domainId);
								// The quota comes from the permission, never from the request.
								account.setQuota(wp.createQuota);
								account.setPassword(accountPassword1);
								account.setStatus(Account.STATUS_OPEN);
			   		            account.setDate1(new Date());
			   		            account.setComment("Создан пользователем "
				    					+ TimeUtils.format(new GregorianCalendar(), "dd.MM.yyyy"));

					    		if (Utils.notBlankString(am.checkAccount(account)))
					    		{
					    			error = "Такой почтовый ящик уже существует!";
					    		}
					            else
								{
									try
									{
										Domain domain = domainManager.get(domainId);
										// The activator creates the mailbox before the row is
										// stored. If it fails, nothing is saved and its message
										// becomes the error. The event is published only after the
										// transaction commits.
										domainManager.getServiceActivator(domain).create(account);
										am.updateAccount(account);

										context.publishAfterCommit(
								                new AccountCreatedEvent(userID, mid, cid, account.getAccount()+"@"+domain.getName()));
									}
									catch(EmailServiceActivatorException e)
									{
										error = e.getMessage();
									}
								}
				    		}

						}
					}
					else
					{
						error = "Вы больше не можете создавать ящики!";
					}
				}
			}
			else if (command.equals("delete"))
			{
				int accountId = getIntParameter("account", -1);
				Account account = am.getAccountById(accountId);
				// An id belonging to another contract is treated as nonexistent, with the same
				// message.
				if (account != null
						&& account.getContractId() == cid)
				{
					if (!wp.delete)
					{
						error = "Вы не можете удалять аккаунты!";
					}
					else
					{
						deleteAccount(accountId, domainManager, am);
						// The domain is read again only to build the event address. When it is
						// null no event is sent, and deleteAccount has also skipped the deletion.
						Domain domain = domainManager.get(account.getDomainId());
						if (domain != null)
						{
							context.publishAfterCommit(
					                new AccountDeleteEvent(userID, mid, cid, account.getAccount()+"@"+domain.getName()));
						}
					}
				}
				else
				{
					error = "Аккаунт не существует!";
				}
			}
		}

		// Data is rendered before the error is thrown, so the page still gets the current account
		// list alongside the "error" entry.
		setData();

		if (error != null)
		{
			dataMap.put("error", error);
			throw new BGMessageException(error);
		}

		setData();
	}

	protected void setDataForXslt() throws BGException
	{
		Element accountsEl = createElement(rootNode, "accounts");
		addContractAccountTable(accountsEl, new Date());

		Element permEl = addWebPermElement();

		// "create" is empty unless creation is allowed, so the domain list appears only then,
		// filtered to the domains in createDomains.
		if (permEl.getAttribute("create").length() > 0)
		{
			Element domainListEl = createElement(rootNode, "domain_list");

			try
			{
				for (Domain domain : domainManager.list(null))
				{
					if (wp.createDomains.contains(String.valueOf(domain.getId())))
					{
						addListItem(domainListEl, domain.getId(), domain.getName());
					}
				}

			}
			catch (Exception e)
			{
				throw new BGMessageException(e.toString());
			}
		}
	}

	protected void setDataToRequest() throws BGException
	{

		AccountManager manager = new AccountManager(con, mid);
		// Unlike the XSLT table, this list is not filtered by date.
		dataMap.put("accountList",
				manager.getContractAccountList(cid));

        dataMap.put("module", module);
        dataMap.put("mid", mid);

		Element permEl = addWebPermElement();

		if (permEl.getAttribute("create").length() > 0)
		{
			dataMap.put("create", "create");

			List<Domain> list = new ArrayList<Domain>();
			try
			{
				for (Domain domain : domainManager.list(null))
				{
					if (wp.createDomains.contains(String.valueOf(domain.getId())))
					{
						list.add(domain);
					}
				}

				dataMap.put("domainList", list);
			}
			catch (Exception e)
			{
				dataMap.put("error", e.toString());
				throw new BGMessageException(e.toString());
			}
		}
	}

}
