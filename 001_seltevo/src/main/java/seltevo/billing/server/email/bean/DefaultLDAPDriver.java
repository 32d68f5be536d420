/*
 * Base LDAP driver that keeps one directory entry per mail account in step with billing.
 * Subclasses supply only the entry's DN and attributes. init must be called first to store the
 * domain and the parameter map, which getConnection later reads for host, port, user, password and
 * the base marker. Each public operation opens its own bound connection, does its work, closes it
 * and maps the outcome to an LDAPDriver status code. updateAccount is a delete followed by an add,
 * so it shares their ownership check on the base attribute.
 */
package seltevo.billing.server.email.bean;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPConstraints;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import ru.seltevo.common.ParameterMap;

public abstract class DefaultLDAPDriver implements LDAPDriver
{
	protected ru.seltevo.bgbilling.modules.email.common.bean.Domain domain;  
	protected ParameterMap params;	
	
	public void init(ru.seltevo.bgbilling.modules.email.common.bean.Domain domain, ParameterMap params) 
	{
		this.domain = domain;
		this.params = params;
	}

	/**
	 * @return bound connection, or null if connecting or binding failed
	 */
	protected LDAPConnection getConnection()
	{
		LDAPConnection lc = new LDAPConnection();
		try{			
			LDAPConstraints constraints = new LDAPConstraints();   
			// The time limit of 1000 milliseconds applies to every operation made on this
			// connection.
			constraints.setTimeLimit(1000);
			lc.setConstraints(constraints);			
			String user 				= params.get("user", "cn=admin, dc=mydomain, dc=ru");
			// The password is sent as UTF-8 bytes because bind takes a byte array.
			byte[] pswd			 		= params.get("password", "secret").getBytes("UTF8");
			lc.connect(params.get("host", "127.0.0.1"), params.getInt("port", LDAPConnection.DEFAULT_PORT));
			// Any failure while connecting or binding is printed, the connection is closed and a
			// null is returned, not an exception.
			lc.bind(LDAPConnection.LDAP_V3, user, pswd);															
			return lc;
		}catch(Exception ex){			
			ex.printStackTrace();
			closeConnection(lc);
			return null;
		}
	}
 
	/**
	 * @param con
	 */
	protected void closeConnection(LDAPConnection con)
	{
		try{
			// A null connection is accepted, so callers can close unconditionally even after
			// getConnection returned null; disconnect errors are ignored.
			if(con!=null)
			{
				con.disconnect();
			}
		}catch(Exception e){
		}
	}
		
	public int deleteAccount(Account mailAccount) 
	{
		int result = STATUS_OK;
		LDAPConnection con = getConnection();		
		if(con==null) 
		{
			result = STATUS_CONNECT_ERROR; 
		}
		else
		{
			try{							
				// An entry not marked with our base belongs to someone else and is left as it is.
				// A missing entry is no error; any other failure is STATUS_DELETE_ERROR.
				String dn = getAccountDN(mailAccount);
				LDAPEntry entry = con.read(dn);
				LDAPAttribute base = entry==null ? null : entry.getAttributeSet().getAttribute("base");
				if(base!=null && params.get("base", "bgbilling").equals(base.getStringValue())){
					con.delete(dn);
				}
			}catch(LDAPException e){				
				if(e.getResultCode()!=LDAPException.NO_SUCH_OBJECT){
					result = STATUS_DELETE_ERROR;
				}
			}
		}
		closeConnection(con);
		return result;
	}

	public int addAccount(Account mailAccount) 
	{
		int result = STATUS_OK;		
		LDAPConnection con = getConnection();	
		if(con != null)
		{
			try {				
				String dn = getAccountDN(mailAccount);
				// an existing entry not marked with our base belongs to someone else
				try{
					// read throws when the entry is absent, and that is caught below, so only an
					// existing entry reaches the ownership check.
					LDAPEntry entry = con.read(dn);
					LDAPAttribute base = entry.getAttributeSet().getAttribute("base");
					if(base==null || !params.get("base", "bgbilling").equals(base.getStringValue())){
						// Returning early skips the closeConnection at the end of the method, so
						// the connection is closed here first.
						closeConnection(con);
						return STATUS_ACCOUNT_USED;
					}
				}catch(Exception e){							
				}
				try{					
					// Our old entry is removed so that add creates a fresh one; a failure here, as
					// when no entry exists, is ignored and any real problem shows up in add.
					con.delete(dn);
				}catch(Exception e){					
				}				
				LDAPAttributeSet attributeSet = getAccountAttributeSet(mailAccount);						
				LDAPEntry entry = new LDAPEntry(dn, attributeSet);
				con.add(entry);				
			} 
			catch (Exception ex)
			{
				// Covers failures from getAccountDN, from building the attribute set and from add.
				result = STATUS_ADD_ERROR;
				ex.printStackTrace(); 
			}						
		}
		else
		{
			result = STATUS_CONNECT_ERROR;
		}
		closeConnection(con);
		return result;
	}

	
	public int updateAccount(Account mailAccount) 
	{
		int result = STATUS_OK;		
		LDAPConnection con = getConnection();	
		if(con != null){
			try {
				// deleteAccount and addAccount each open their own connection. A failed delete,
				// such as STATUS_DELETE_ERROR, is returned without adding. An entry owned by
				// someone else survives the delete, so the add that follows returns
				// STATUS_ACCOUNT_USED.
				result = deleteAccount(mailAccount);
				if(result!=STATUS_OK){
					closeConnection(con);
					return result;
				}
				result = addAccount(mailAccount);
			} 
			catch (Exception ex)
			{
				result = STATUS_UPDATE_ERROR;
				ex.printStackTrace(); 
			}						
		}else{
			result = STATUS_CONNECT_ERROR; 
		}
		closeConnection(con);
		return result;
	}

	/**
	 * deleteAccount and addAccount both locate the entry through this name, so it must be the same
	 * for the same account on every call.
	 */
	protected abstract String getAccountDN(Account mailAccount);
	/**
	 * If this set lacks a base attribute equal to the base parameter, the next add returns
	 * STATUS_ACCOUNT_USED and delete leaves the entry in place.
	 */
	protected abstract LDAPAttributeSet getAccountAttributeSet(Account mailAccount);	
}
