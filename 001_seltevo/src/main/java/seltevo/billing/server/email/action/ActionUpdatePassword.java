/*
 * Changes the password of one email account, named by the "lid" request parameter. When "set_pswd"
 * is non-blank, the supplied value is replaced by a generated password. The password is validated
 * and set on the loaded account, along with that account's current forwards and attributes. The
 * domain's service activator gets the change only if today falls inside the account's validity
 * period. After that the account row is updated and the change is logged in pswd_log, and
 * activator failures come back as BGException.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;
import seltevo.billing.server.email.bean.AttributeValueManager;
import seltevo.billing.server.email.bean.ForwardManager;
import seltevo.billing.server.util.PswdGen;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.bean.EmailServiceActivatorException;
import ru.seltevo.common.Utils;

public class ActionUpdatePassword
	extends ActionBase
{

	public void doAction() throws SQLException, BGException
	{
		int accountId = getIntParameter("lid", -1);
		String value = getParameter("value");

		// "value" must be present even when "set_pswd" asks for a generated password, because this
		// check runs before generation; so the request still fails without it.
		if (accountId < 0 || mid < 0 || value == null)
		{
			throw new BGIllegalArgumentException();
		}

		if (Utils.notBlankString(getParameter("set_pswd")))
		{
			value = PswdGen.generatePassword(moduleSetup);
		}

		// The one value is passed as both arguments of checkPassword. A non-null result is the
		// error text, and it aborts the action before any account is loaded or written.
		String error = checkPassword(moduleSetup, value, value);
		if (error != null)
		{
			throw new BGException(error);
		}

		AccountManager am = new AccountManager(con, mid);
		Account account = am.getAccountById(accountId);
		if (account == null)
		{
			throw new BGMessageException("Не найден аккаунт с кодом " + accountId);
		}

		account.setPassword(value);
		// Forwards and attribute values are loaded so that the account handed to modify carries
		// its full state alongside the new password.
		account.setForwardList(new ForwardManager(con, mid).getForwardList(account.getId()));
		account.setAttributes(new AttributeValueManager(con, mid).getValueList(account.getId()));

		DomainManager dm = new DomainManager(con, mid);
		Domain domain = dm.get(account.getDomainId());

		try
		{
			// Outside the Date1–Date2 period the activator is skipped, and only the database row
			// and the log change.
			if (TimeUtils.dateInRange(new Date(), account.getDate1(), account.getDate2()))
			{
				dm.getServiceActivator(domain).modify(account);
			}

			// These run only after modify returned normally, so an activator failure leaves both
			// the row and the log untouched.
			am.updateAccount(account);
			updatePasswordLog(userID, accountId);
		}
		catch (EmailServiceActivatorException e)
		{
			throw new BGException(e.getMessage());
		}
	}

	/**
	 * Writes one row of server time, user id, module id and account id. There is no column list,
	 * so the values rely on the table's column order. The statement is closed in finally even when
	 * the insert throws.
	 */
	protected void updatePasswordLog(int userId, int accountId)
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement("INSERT INTO pswd_log VALUES ( NOW(), ?, ?, ? )");
		ps.setInt(1, userId);
		ps.setInt(2, mid);
		ps.setInt(3, accountId);
		try
		{
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}
}
