/*
 * Returns one account's stored fields as attributes of an "account" element. These are the name,
 * domain id, quota, status, password, comment, and the two dates formatted by
 * TimeUtils.formatDate.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGetAccount extends ActionBase {

	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);

		// A missing id defaults to -1 and fails here, raising BGIllegalArgumentException.
		if (mid >= 0 && id >= 0) {
			AccountManager am = new AccountManager(con, mid);

			Account account = am.getAccountById(id);

			// An id with no account adds no element and raises no error, so the caller gets an
			// empty response.
			if (account != null) {
				Element accountEl = createElement(rootNode, "account");

				accountEl.setAttribute("account", account.getAccount());
				// Numeric fields are written as their decimal strings.
				accountEl.setAttribute("domain", String.valueOf(account.getDomainId()));
				accountEl.setAttribute("quota", String.valueOf(account.getQuota()));
				accountEl.setAttribute("status", String.valueOf(account.getStatus()));
				accountEl.setAttribute("password", account.getPassword());

				accountEl.setAttribute("comment", account.getComment());

				accountEl.setAttribute("date1", TimeUtils.formatDate(account.getDate1()));
				accountEl.setAttribute("date2", TimeUtils.formatDate(account.getDate2()));
			}
		} else {
			throw new BGIllegalArgumentException();
		}
	}

}
