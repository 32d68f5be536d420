/*
 * Maps a billing mail account onto an LDAP entry named mailBox=<account>@<domain> under the
 * configured root. The attribute set combines fixed fields, values of account attributes known to
 * AccountAttributeManager, extra attributes from the addattr parameter and a multi-valued forward
 * attribute.
 */
package seltevo.billing.server.email.bean;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;

import java.util.List;

public class EximLDAPDriver extends DefaultLDAPDriver 
{

	protected String getAccountDN(Account account) 
	{
		StringBuffer result = new StringBuffer(100);
		result.append("mailBox=");
		result.append(account.getAccount());
		result.append("@");
		result.append(domain.getName());				 
		result.append(",");
		result.append(params.get("root", "dc=mydomain, dc=ru"));				 
		return result.toString();
	}
	
	protected LDAPAttributeSet getAccountAttributeSet(Account account) 
	{
		// Any status other than STATUS_OPEN is written as disabled.
		String statusLabel = account.getStatus()==Account.STATUS_OPEN?"enabled":"disabled";			
		LDAPAttributeSet attributes = new LDAPAttributeSet();
		attributes.add(new LDAPAttribute("objectClass", "mailAccount"));
		attributes.add(new LDAPAttribute("mailBox", account.getAccount()+"@"+domain.getName()));
		attributes.add(new LDAPAttribute("status", statusLabel));
		attributes.add(new LDAPAttribute("boxQuota", String.valueOf(account.getQuota())));				
		attributes.add(new LDAPAttribute("userPassword", String.valueOf(account.getPassword())));
		// Marks the entry as ours. addAccount only replaces, and deleteAccount only deletes, an
		// existing entry carrying this same value.
		attributes.add(new LDAPAttribute("base", params.get("base", "bgbilling")));				 
		
		AccountAttributeManager attributeManager = new AccountAttributeManager(params);
		List<AttributeValue> valueList = account.getAttributes();
		for(AttributeValue value: valueList)
		{
			AccountAttribute attr = attributeManager.getAttributeMap().get(value.getAttributeId());
			// Values whose attribute id is not in the manager's map are skipped.
			if(attr==null) continue;
			attributes.add(new LDAPAttribute(attr.getName(), value.getAttributeValue()));		
		}
		String addAttributes = params.get("addattr", "");
		// Pairs are split on semicolons and then on colons, with surrounding whitespace dropped.
		// For example, "home:/var/mail/$DOMAIN/$ACCOUNT" becomes home=/var/mail/example.org/box. A
		// pair that does not split into exactly two parts is dropped.
		String[] pairs = addAttributes.split("\\s*;\\s*");
		for(String pair : pairs)
		{
			String[] attribute = pair.split("\\s*:\\s*");
			if(attribute.length==2)
			{
				String name = attribute[0];
				String value = attribute[1];
				value = value.replaceAll("\\$DOMAIN", domain.getName());
				value = value.replaceAll("\\$ACCOUNT", account.getAccount());
				attributes.add(new LDAPAttribute(name, value));		
			}
		}
		List<Forward> forwardList = account.getForwardList();
		// No forward attribute is written when the list is empty.
		if(forwardList.size()>0)
		{
			int i=0;
			String[] forwardArray = new String[forwardList.size()];
			for(Forward forward : forwardList)
			{
				forwardArray[i++] = forward.getEmail();
			}
			attributes.add(new LDAPAttribute("forward", forwardArray));
		}
		return attributes;		
	} 
	
	 

}
