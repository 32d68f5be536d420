package seltevo.billing.server.email.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * LDAP settings of one mail domain, filled in by _DomainManager. likeId 0 means the domain has its
 * own settings. A positive likeId names the domain whose settings it copies.
 */
@Deprecated
public class Domain 
{
	private int id;	
	private int likeId;
	private String name;	
	private String driverClass; 
	private String LDAPHost;
	private int LDAPPort;
	private String LDAPRootNode;
	private String LDAPUser;
	private String LDAPPassword;
	private LDAPDriver LDAPDriver;
	private Map<String,String> addAttributes = new HashMap<String, String>();
	/**
	 * Same default value the drivers write and compare as the entry marker.
	 */
	private String base = "bgbilling";
	
	/**
	 * @return the id
	 */
	public int getId() 
	{
		return this.id;
	}

	/**
	 * Old spelling of getId, kept as an alias.
	 */
	@Deprecated
	public int getID() 
	{
		return this.id;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(int id) 
	{
		this.id = id;
	}

	@Deprecated
	public void setID(int id) 
	{
		this.id = id;
	}
	
	public String getName() 
	{
		return this.name;
	} 

	/**
	 * @return the base
	 */
	public String getBase() {
		return base;
	}

	/**
	 * @return the pswd
	 */
	public String getLDAPPassword()
	{
		return this.LDAPPassword;
	}
 
	/**
	 * @return the driver
	 */
	public LDAPDriver getLDAPDriver() {
		return this.LDAPDriver;
	}

	/**
	 * @return the root
	 */
	public String getLDAPRootNode() {
		return this.LDAPRootNode;
	}

	/**
	 * @return the user
	 */
	public String getLDAPUser() {
		return this.LDAPUser;
	}

	/**
	 * @return the port
	 */
	public int getLDAPPort() {
		return this.LDAPPort;
	}

	/**
	 * @return the host
	 */
	public String getLDAPHost() {
		return this.LDAPHost;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) 
	{
		this.name = name;
	}

	/**
	 * @param base the base to set
	 */
	public void setBase(String base) {
		this.base = base;
	}
	
	/**
	 * @param LDAPPassword the pswd to set
	 */
	public void setLDAPPassword(String LDAPPassword)
	{
		this.LDAPPassword = LDAPPassword;
	}
	
 
	/**
	 * @param LDAPDriver the driver to set
	 */
	public void setLDAPDriver(LDAPDriver LDAPDriver) {
		this.LDAPDriver = LDAPDriver;
	}
	
	/**
	 * @param LDAPRootNode the root to set
	 */
	public void setLDAPRootNode(String LDAPRootNode) {
		this.LDAPRootNode = LDAPRootNode;
	}
	
	/**
	 * @param LDAPUser the user to set
	 */
	public void setLDAPUser(String LDAPUser) {
		this.LDAPUser = LDAPUser;
	}
	
	/**
	 * @param LDAPPort the port to set
	 */
	public void setLDAPPort(int LDAPPort) {
		this.LDAPPort = LDAPPort;
	}

	/**
	 * @param LDAPHost the host to set
	 */
	public void setLDAPHost(String LDAPHost) {
		this.LDAPHost = LDAPHost;
	}
	
	/**
	 * @return the likeId
	 */
	public int getLikeId() {
		return likeId;
	}

	/**
	 * @param likeId the likeId to set
	 */
	public void setLikeId(int likeId) {
		this.likeId = likeId;
	}

	/**
	 * @return the driverClass
	 */
	public String getDriverClass() {
		return driverClass;
	}

	/**
	 * @param driverClass the driverClass to set
	 */
	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	/**
	 * Writes into the current map. After setAddAttributes that map may be shared with another
	 * domain, which then sees the change too.
	 */
	public void setAddAttribute(String attribute, String value) 
	{
		addAttributes.put(attribute, value);
	}

	/**
	 * @param values the addAttributes to set
	 */
	public void setAddAttributes(Map<String, String> values) {
		// Keeps the given map itself rather than a copy.
		this.addAttributes = values;
	}

	/**
	 * @return the addAttributes
	 */
	public Map<String, String> getAddAttributes() {
		// Returns the live map; changes to it affect this domain.
		return addAttributes;
	}

}
