/*
 * Builds the mail domains of a module from its configuration, once, at construction. Each
 * mail.domain.<id> entry becomes a Domain. Domains without a like reference read their own LDAP
 * settings; in a second pass, each domain with a like reference copies the settings of the domain
 * it names. Results are kept both in a map by id and in a list ordered by id.
 */
package seltevo.billing.server.email.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

@Deprecated
public class _DomainManager 
{

	private Preferences moduleConfig;
	private Map<Integer, Domain> domainMap = new HashMap<Integer, Domain>();
	private List<Domain> domainList = new ArrayList<Domain>();
	
	/**
	 * 
	 * @param moduleConfig
	 */
	public _DomainManager(Preferences moduleConfig) 
	{
		this.moduleConfig = moduleConfig;
		load();
	}
		
	private void load()
	{
		// The TreeMap makes the second pass, and so domainList, run in ascending id order.
		Map<Integer, Domain> tmpDomainMap = new TreeMap<Integer, Domain>();
		
		ParameterMap domains = moduleConfig.sub("mail.domain."); 
		for(Map.Entry<String, String> entry : domains.entrySet())
		{			
			int id = Utils.parseInt(entry.getKey(), -1);
			if(id>0)
			{				
				Domain domain = new Domain();
				domain.setId( id );
				domain.setName( entry.getValue() );
				
				tmpDomainMap.put(domain.getId(), domain);				
				
				// value is either "name" or "likeId:name"
				String[] like_name = entry.getValue().split(":");
				// A value with more than one colon, e.g. "2:a:b", is not split, and the whole
				// string stays the name.
				if(like_name.length==2)
				{
					domain.setLikeId(Utils.parseInt(like_name[0]));
					domain.setName(like_name[1]);
				}				
				// Only domains without a like id read their own ldap keys, e.g.
				// mail.domain.3.ldap.host for id 3.
				if(domain.getLikeId()==0)
				{
					String prefix = "mail.domain."+id+".ldap.";    
					domain.setLDAPHost(moduleConfig.get(prefix+"host", "127.0.0.1").trim());
					domain.setLDAPPort(moduleConfig.getInt(prefix+"port", 389));  
					domain.setLDAPUser(moduleConfig.get(prefix+"user", "cn=admin, dc=mydomain, dc=ru").trim());
					domain.setLDAPPassword(moduleConfig.get(prefix+"pswd", "secret").trim());
					domain.setLDAPRootNode(moduleConfig.get(prefix+"root", "dc=mydomain, dc=ru"));
					domain.setBase(moduleConfig.get(prefix+"base", "bgbilling"));
					domain.setDriverClass(moduleConfig.get(prefix+"driver", "")); 					
					String addAttributes = moduleConfig.get(prefix+"addattr", "");
					// Pairs are split on semicolons and colons with surrounding whitespace
					// trimmed; a pair that does not give exactly two parts, like "x:y:z", is
					// dropped.
					String[] pairs = addAttributes.split("\\s*;\\s*");
					for(String pair : pairs)
					{
						String[] attr_value = pair.split("\\s*:\\s*");
						if(attr_value.length==2)
						{
							domain.setAddAttribute(attr_value[0], attr_value[1]);
						}
					}					
				}
			}
		}	
		
		// domains declared "like" another one take its LDAP settings
		for(Domain domain : tmpDomainMap.values())
		{
			if(domain.getLikeId()>0)
			{
				// Settings are copied as they stand at this point. If the target is itself a like
				// domain, it passes on copied values only when its id is lower.
				Domain likeDomain = tmpDomainMap.get(domain.getLikeId());
				// A domain naming an unknown id is left out of both domainMap and domainList.
				if(likeDomain==null) continue;				
				domain.setLDAPHost(likeDomain.getLDAPHost());
				domain.setLDAPPort(likeDomain.getLDAPPort());
				domain.setLDAPUser(likeDomain.getLDAPUser());
				domain.setLDAPPassword(likeDomain.getLDAPPassword());
				domain.setLDAPRootNode(likeDomain.getLDAPRootNode());
				domain.setBase(likeDomain.getBase());
				domain.setDriverClass(likeDomain.getDriverClass());				
				// The same map object is assigned, so a change made through one domain shows in
				// the other.
				domain.setAddAttributes(likeDomain.getAddAttributes());				
			}			
			domainMap.put(domain.getId(), domain);	
			domainList.add(domain);
		}		
	}	
  
	/**
	 * @param id
	 * @return
	 */
	public Domain getDomainById(int id) 
	{ 
		// Returns null for an id that was not loaded.
		return this.domainMap.get(id);
	}
	
	/**
	 * @param id
	 * @return
	 */
	@Deprecated
	public Domain getDomainByID(int id) 
	{ 
		return this.domainMap.get(id);
	}

	
	/**
	 * @return the domain list
	 */
	public List<Domain> getDomainList() {
		// The internal list itself is returned, so any change a caller makes to it changes the
		// manager's contents.
		return domainList;
	}

	
}
