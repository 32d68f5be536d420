/*
 * Shared helpers for email-module actions. They parse the "quota.list" setting, render a
 * contract's accounts into XML, derive per-contract web permissions from WebPermition limits, and
 * check names against configurable regexps. They also turn LDAP status codes into exceptions and
 * delete an account through its domain's service activator. All of them work on inherited state
 * such as con, mid, cid, moduleSetup and log.
 */
package seltevo.billing.server.email.action.base;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.email.ContractPermition;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;
import seltevo.billing.server.email.bean.ForwardManager;
import seltevo.billing.server.email.bean.LDAPDriver;
import seltevo.billing.server.email.bean.WebPermition;
import seltevo.billing.server.email.bean.WebPermitionManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.bean.EmailServiceActivatorException;
import ru.seltevo.common.Utils;

public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{

	/**
	 * "quota.list" holds "id:title" pairs separated by semicolons. For example, "1024:1 GB;
	 * x:bad;2048:2 GB" yields {1024→"1 GB", 2048→"2 GB"}. An entry is skipped when it does not
	 * split into exactly two parts or its id does not parse to a non-negative number. If an id
	 * repeats, the later title wins, and an empty setting gives an empty map.
	 */
	protected Map<Long, String> getQuotasMap()

	{
		Map<Long, String> result = new HashMap<Long, String>();

		String[] values = moduleSetup.get("quota.list", "").split(";");
		int size = values.length;
		String[] quota_title = null;

		for (int i = 0; i < size; i++)
		{
			quota_title = (values[i].trim()).split(":");
			if (quota_title.length == 2)
			{
				// The -1 default marks an unparsable id. Once this passes, the second parse cannot
				// fall back to its 0 default.
				if (Utils.parseLong(quota_title[0], -1L) > -1L)
				{
					result.put(Utils.parseLong(quota_title[0], 0L), quota_title[1]);

				}
			}
		}

		return result;
	}

	/**
	 * Applies the same parsing rules as getQuotasMap, but appends the items in setting order and
	 * keeps the id as its original text.
	 */
	protected void addQuotaList(Element parent)
	{
		String[] values = moduleSetup.get("quota.list", "").split(";");
		int size = values.length;
		String[] quota_title = null;

		for (int i = 0; i < size; i++)
		{
			quota_title = (values[i].trim()).split(":");
			if (quota_title.length == 2)
			{
				if (Utils.parseLong(quota_title[0], -1L) >= 0L)
				{
					addListItem(parent, quota_title[0], quota_title[1]);
				}
			}
		}
	}

	/**
	 * Throws on every path, so a caller never continues after it. Any code not listed gets the
	 * generic unknown-error message.
	 */
	protected void setLDAPError(int status_code) throws BGException
	{
		switch (status_code)
		{
			case LDAPDriver.STATUS_CONNECT_ERROR:
				throw new BGMessageException("Ошибка соединения с LDAP базой!");
			case LDAPDriver.STATUS_ACCOUNT_USED:
				throw new BGMessageException("E-Mail занят!");
			case LDAPDriver.STATUS_DELETE_ERROR:
				throw new BGMessageException("Ошибка удаления!");
			case LDAPDriver.STATUS_ADD_ERROR:
				throw new BGMessageException("Ошибка добавления в LDAP!");
			case LDAPDriver.STATUS_UPDATE_ERROR:
				throw new BGMessageException("Ошибка обновления LDAP!");
			default:
				throw new BGMessageException("Неизвестная LDAP ошибка!");
		}
	}

	/**
	 * Adds one "row" per contract account valid at the given date. A failed or null domain lookup
	 * is logged and shown as "???", so one bad domain does not abort the table. A quota missing
	 * from quota.list is also shown as "???".
	 */
	protected void addContractAccountTable(Element data, Date date)
	{
		Map<Long, String> quotas = getQuotasMap();

		DomainManager dm = new DomainManager(con, mid);
		AccountManager manager = new AccountManager(con, mid);

		for (Account account : manager.getContractAccountList(cid, date))
		{
			Element row = createElement(data, "row");
			row.setAttribute("id", String.valueOf(account.getId()));
			String domainName = "???";
			try
			{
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
			row.setAttribute("email", account.getAccount() + "@" + domainName);
			row.setAttribute("status_label", account.getStringStatus());

			String quotaStr = quotas.get(account.getQuota());
			if (quotaStr == null)
			{
				quotaStr = "???";
			}

			row.setAttribute("quota", quotaStr);
			row.setAttribute("comment", account.getComment());
			row.setAttribute("period", TimeUtils.formatPeriod(account.getDate1(), account.getDate2()));
			row.setAttribute("date1", TimeUtils.formatDate(account.getDate1()));
			row.setAttribute("date2", TimeUtils.formatDate(account.getDate2()));
		}
	}

	/**
	 * Builds the same account set as addContractAccountTable, but each item carries only the id
	 * and the "name@domain" title.
	 */
	protected void addContractAccountList(Element listEl, Date date)
	{
		DomainManager dm = new DomainManager(con, mid);
		AccountManager manager = new AccountManager(con, mid);

		for (Account account : manager.getContractAccountList(cid, date))
		{
			Element itemEl = createElement(listEl, "item");
			itemEl.setAttribute("id", String.valueOf(account.getId()));
			String domainName = "???";
			try
			{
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

			itemEl.setAttribute("title", account.getAccount() + "@" + domainName);
		}
	}

	/**
	 * The attribute values differ: "1" for create and delete, "true" for forward. Callers test
	 * create through the attribute's length, since DOM getAttribute returns an empty string when
	 * it is absent.
	 */
	protected Element addWebPermElement()
	{
		Element perm = createElement(rootNode, "perm");
		ContractPermition cp = getCurrentPermition();


		if (cp.create)
		{
			perm.setAttribute("create", "1");
		}
		if (cp.delete)
		{
			perm.setAttribute("delete", "1");
		}
		if (cp.forward)
		{
			perm.setAttribute("forward", "true");
		}

		return perm;
	}

	/**
	 * Creation is allowed when the permission grants it and maxCreate is 0 (no limit) or above the
	 * number of contract accounts. For example, maxCreate 3 with 3 accounts gives false.
	 */
	protected ContractPermition getCurrentPermition()
	{
		ContractPermition cp = new ContractPermition();

		WebPermitionManager wpm = new WebPermitionManager(con,
				mid, moduleSetup);
		WebPermition wp = wpm.getPermition(cid);

		AccountManager am = new AccountManager(con, mid);
		List<Account> accountList = am.getContractAccountList(cid);


		if (wp.create && (wp.maxCreate == 0 ||
				wp.maxCreate > accountList.size()))
		{
			cp.create = true;
		}

		if (wp.delete)
		{
			cp.delete = true;
		}

		// Forwarding depends on the "account" request parameter. Without a matching account,
		// forward stays false.
		int accountId = getIntParameter("account", -1);
		Account account = am.getAccountById(accountId);
		if (account != null)
		{
			int forwardCount = new ForwardManager(con, mid).getForwardCount(accountId);
			if (wp.forward && (wp.maxForward == 0 || wp.maxForward > forwardCount))
			{
				cp.forward = true;
			}
		}

		return cp;
	}

	/**
	 * find() is used rather than matches(), so a configured regexp without anchors accepts any
	 * name containing a match. The default allows only 4–20 word characters. An invalid regexp or
	 * a null name throws, and that counts as rejection.
	 */
	protected boolean checkAccountName(String name)
	{
		boolean result = true;

		String regexp = moduleSetup.get("email.account.regexp", "^[\\w]{4,20}$");

		try
		{
			Pattern pattern = Pattern.compile(regexp);
			result = pattern.matcher(name).find();
		}
		catch(Exception ex)
		{
			result = false;
		}

		return result;
	}

	protected boolean checkForwardEmail(String email)
	{
		boolean result = true;

		// The default pattern needs 4–20 word characters, then "@", then 5–20 dots or word
		// characters. Like checkAccountName, errors yield false.
		String regexp = moduleSetup.get("email.forward.regexp",
				"^[\\w]{4,20}@[\\.\\w]{5,20}$");

		try
		{
			Pattern pattern = Pattern.compile(regexp);
			result = pattern.matcher(email).find();
		}
		catch(Exception ex)
		{
			result = false;
		}

		return result;
	}

	/**
	 * Does nothing when the account or its domain is not found. Cancel runs before the row is
	 * deleted, so a failing activator leaves the row in place. Activator errors become
	 * BGException, and other BGExceptions are logged and rethrown.
	 */
	protected void deleteAccount(int id, DomainManager dm,
			AccountManager am) throws BGException
	{
		Account account = am.getAccountById(id);

		if (account != null)
		{
			Domain domain = null;
			try
			{
				domain = dm.get(account.getDomainId());
				if (domain != null)
				{
					if (TimeUtils.dateInRange(new Date(), account.getDate1(), account.getDate2()))
					{
						dm.getServiceActivator(domain).cancel(account);
					}

					am.deleteAccount(id);
				}

			}
			catch(EmailServiceActivatorException e)
			{
				throw new BGException(e.getMessage());
			}
			catch(BGException e)
			{
				log.error(e);
				throw e;
			}
		}
	}
}
