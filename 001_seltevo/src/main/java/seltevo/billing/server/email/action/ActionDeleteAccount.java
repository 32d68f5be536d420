/*
 * Deletes the email account given by "id" through the inherited deleteAccount. If the account and
 * its domain can be found, it then queues an AccountDeleteEvent carrying the full address, to be
 * published after commit.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.event.AccountDeleteEvent;

public class ActionDeleteAccount extends ActionBase {

	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);
		// An id of zero or below, including a missing one, does nothing and raises no error.
		if (id > 0) {
			DomainManager dm = new DomainManager(con, mid);
			AccountManager am = new AccountManager(con, mid);

			// The account is read before deletion so that its name and domain id are at hand for
			// the event built afterwards.
			Account account = am.getAccountById(id);

			deleteAccount(id, dm, am);

			// The event is skipped if there was no account or no domain. The deletion has already
			// run either way.
			if (account != null) {
				Domain domain = dm.get(account.getDomainId());
				if (domain != null) {
					context.publishAfterCommit(new AccountDeleteEvent(userID, mid, cid,
							account.getAccount() + "@" + domain.getName()));
				}
			}
		}
	}

}
