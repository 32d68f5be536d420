/*
 * Web action that lists a contract's mailboxes and edits the forwarding addresses of the selected
 * one. doAction checks that the "account" id belongs to the contract and applies "add" or "delete"
 * to the account's stored forward list. It then sends the whole account to the domain's activator
 * and saves the list only if that succeeds. The accountId, fm and dm fields carry this state into
 * setDataForXslt and setDataToRequest.
 */
package seltevo.billing.server.email.action.web;

import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;
import seltevo.billing.server.email.bean.AttributeValueManager;
import seltevo.billing.server.email.bean.Forward;
import seltevo.billing.server.email.bean.ForwardManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.bean.EmailServiceActivatorException;
import ru.seltevo.common.Utils;

public class ActionForward extends ActionBase
{
	private int accountId = -1;
	private ForwardManager fm = null;

	private DomainManager dm = null;

	public void doAction() throws SQLException, BGException
	{
		accountId = getIntParameter("account", -1);
		String forward = getParameter("forward");

		fm = new ForwardManager(con, mid);

		// only accounts of the current contract may be shown
		if (accountId > 0)
		{
			Account selected = new AccountManager(con, mid).getAccountById(accountId);
			if (selected == null || selected.getContractId() != cid)
			{
				// Resetting to -1 both skips any command and hides the forward section when
				// rendering.
				accountId = -1;
			}
		}

		AccountManager am = new AccountManager(con, mid);
		dm = new DomainManager(con, mid);

		if (accountId > 0)
		{
			String command = getParameter("command");
			if (Utils.notEmptyString(command))
			{
				Account account = am.getAccountById(accountId);
				// only accounts of the current contract may be changed
				if (account != null && account.getContractId() == cid)
				{
					List<Forward> forwardList = fm.getForwardList(accountId);

					if (command.equals("add"))
					{
						// getCurrentPermition reads the "account" parameter again and counts the
						// forwards already stored for it.
						if (!getCurrentPermition().forward)
						{
							setWebErrorMessage("Вы не можете добавлять пересылки!");
							dataMap.put("error", "Вы не можете добавлять пересылки!");
						}
						else
						if (!checkForwardEmail(forward))
						{
							setWebErrorMessage("Недопустимое значение адреса пересылки!");
							dataMap.put("error", "Недопустимое значение адреса пересылки!");
						}
						else
						{
							Forward fw = new Forward();
							fw.setAccountId(accountId);
							fw.setEmail(forward);
							// Removing first keeps a single copy of an address that equals an
							// existing Forward.
							forwardList.remove(fw);
							forwardList.add(fw);
						}
					}
					else if (command.equals("delete"))
					{
						Forward fw = new Forward();
						fw.setAccountId(accountId);
						fw.setEmail(forward);
						// Delete has no permission or format check, and an address not in the list
						// leaves it unchanged.
						forwardList.remove(fw);
					}

					// This runs for every command, including a rejected add or an unknown one, in
					// which case the unchanged list is sent again.
					account.setForwardList(forwardList);
					account.setAttributes(new AttributeValueManager(con, mid).getValueList(accountId));

					try
					{
						// The store is updated only after modify succeeds, so a failure leaves the
						// saved forwards as they were.
						dm.getServiceActivator(dm.get(account.getDomainId())).modify(account);
						fm.updateForwardList(accountId, forwardList);
					}
					catch(EmailServiceActivatorException e)
					{
						// Errors are shown on the page instead of thrown, so setData still
						// renders.
						setWebErrorMessage(e.getMessage());
						dataMap.put("error", e.getMessage());
					}
					catch(BGException e)
					{
						log.error(e);
						setWebErrorMessage(e.getMessage());
						dataMap.put("error", e.getMessage());
					}
				}
			}
		}

		setData();
	}

	protected void setDataForXslt()
	{
		Element accountListEl = createElement(rootNode, "account_list");
		// The id is -1 when no valid account was selected.
		accountListEl.setAttribute("id", String.valueOf(accountId));
		addContractAccountList(accountListEl, new Date());

		if (accountId > 0)
		{
			Element forwardListEl = createElement(rootNode, "forward_list");

			// Re-read from the store, so the page shows what was actually saved.
			for (Forward fw : fm.getForwardList(accountId))
			{
				addListItem(forwardListEl, fw.getEmail(), fw.getEmail());
			}

			addWebPermElement();
		}
	}

	protected void setDataToRequest()
	{
        dataMap.put("module", module);
        dataMap.put("mid", mid);

		AccountManager manager = new AccountManager(con, mid);
		List<String[]> list = new ArrayList<String[]>();

		for (Account account : manager.getContractAccountList(cid))
		{
			String[] accountItem = new String[2];
			String domainName = "???";
			try
			{
				// dm is set in doAction, so this method depends on doAction having run first. A
				// failed domain lookup becomes "???".
				Domain domain = dm.get(account.getDomainId());
				if (domain != null)
				{
					domainName = domain.getName();
				}
			}
			catch(BGException e)
			{
				log.error("BGException", e);
			}
			accountItem[0] = String.valueOf(account.getId());
			accountItem[1] = account.getAccount() + "@" + domainName;
			list.add(accountItem);
		}

		dataMap.put("accountList", list);
		dataMap.put("accountId", accountId);

		if (accountId > 0)
		{
			List<Forward> forwardList = new ArrayList<Forward>();
			for (Forward fw : fm.getForwardList(accountId))
			{
				forwardList.add(fw);
			}

			dataMap.put("forwardList", forwardList);
			// The value is "true" when forwarding is allowed and empty otherwise.
			dataMap.put("forward", addWebPermElement().getAttribute("forward"));
		}
	}
}
