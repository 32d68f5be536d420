/*
 * Contract for per-domain mail directory drivers. init receives the domain and parameters, then
 * each account operation returns one of the int codes below, with STATUS_OK meaning success.
 */
package seltevo.billing.server.email.bean;

import ru.seltevo.common.ParameterMap;

public interface LDAPDriver 
{	
	/**
	 * DefaultLDAPDriver returns STATUS_ACCOUNT_USED when an existing entry lacks its base mark.
	 */
	int STATUS_OK = 0;
	
	int STATUS_CONNECT_ERROR = 1;
	
	int STATUS_ACCOUNT_USED = 2;
	
	int STATUS_DELETE_ERROR = 3;
	
	int STATUS_ADD_ERROR = 4;
	
	int STATUS_UPDATE_ERROR = 5;
	
	/**
	 * 
	 * @param domain
	 * @param params
	 */
	public void init(ru.seltevo.bgbilling.modules.email.common.bean.Domain domain, ParameterMap params);
	
	
	/**
	 * 
	 * @param mailAccount
	 * @return
	 */
	public int deleteAccount(Account mailAccount);
	
	/**
	 * 
	 * @param mailAccount
	 * @return
	 */
	public int addAccount(Account mailAccount);
	
	/**
	 * 
	 * @param mailAccount
	 * @return
	 */
	public int updateAccount(Account mailAccount);
	
	
}
