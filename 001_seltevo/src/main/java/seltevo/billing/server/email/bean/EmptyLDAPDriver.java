package seltevo.billing.server.email.bean;

import ru.seltevo.common.ParameterMap;

/**
 * Driver that does nothing. Every call returns STATUS_OK without contacting any directory.
 */
public class EmptyLDAPDriver implements LDAPDriver {

	/* (non-Javadoc)
	 * @see seltevo.billing.server.email.bean.LDAPDriver#init(ru.seltevo.bgbilling.modules.email.common.bean.Domain, ru.seltevo.common.ParameterMap)
	 */
	public void init(ru.seltevo.bgbilling.modules.email.common.bean.Domain domain, ParameterMap params) {
	}

	/* (non-Javadoc)
	 * @see seltevo.billing.server.email.bean.LDAPDriver#deleteAccount(seltevo.billing.server.email.bean.Account)
	 */
	public int deleteAccount(Account mailAccount) {
		return STATUS_OK;
	}

	/* (non-Javadoc)
	 * @see seltevo.billing.server.email.bean.LDAPDriver#addAccount(seltevo.billing.server.email.bean.Account)
	 */
	public int addAccount(Account mailAccount) {
		return STATUS_OK;
	}

	/* (non-Javadoc)
	 * @see seltevo.billing.server.email.bean.LDAPDriver#updateAccount(seltevo.billing.server.email.bean.Account)
	 */
	public int updateAccount(Account mailAccount) {
		return STATUS_OK;
	}

}
