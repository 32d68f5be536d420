package seltevo.billing.server.email;

/**
 * Every flag starts false, so each action is denied until set.
 */
public class ContractPermition 
{
	/** 
	 * разрешено создание аккаунтов.
	 */
	public boolean create = false;
	
	/** 
	 * разрешено просматривать аккаунты.
	 */
	public boolean view = false;
	
	/** 
	 * разрешено удалять аккаунты
	 */
	public boolean delete = false;
	
	/** 
	 * разрешено добавлять\удалять переадресации.
	 */
	public boolean forward = false;
}
