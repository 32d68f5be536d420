/*
 * Resolves a contract's web permissions for one mail module. At construction, each service's
 * permission string in the module setup is parsed into a WebPermition kept in permForServiceMap by
 * service id. getPermition then merges the entries of the services the contract has for this
 * module at the current moment. The database connection is used only for that service lookup.
 */
package seltevo.billing.server.email.bean;

import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class WebPermitionManager
{

	
	private int mid;
	private Connection con;
	private Map<Integer, WebPermition> permForServiceMap = new HashMap<Integer, WebPermition>();
	
	
	/**
	 * 
	 * @param con
	 * @param mid
	 * @param moduleSetup
	 */
	public WebPermitionManager(Connection con, int mid, Preferences moduleSetup)
	{
		this.con = con;
		this.mid = mid;
		load(moduleSetup);
	}
	
	/**
	 * 
	 * @param moduleSetup
	 */
	private void load(Preferences moduleSetup)
	{			
		ParameterMap map = moduleSetup.sub("service.");		
		for(Map.Entry<String,String> entry : map.entrySet())
		{			
			String key = entry.getKey();
			// Only keys whose parsed id is above zero are taken as services.
			int id = Utils.parseInt(key, -1);
			if( id > 0)
			{
				String permitionConfig = map.get(key, null);
				WebPermition perm = new WebPermition();
				// Tokens are separated by semicolons and matched by prefix. For example,
				// "view;forward:10;create:3" grants view, forward with maxForward 10, and create
				// with maxCreate 3.
				StringTokenizer st = new StringTokenizer(permitionConfig, ";");
				while(st.hasMoreTokens())
				{					
					String token = st.nextToken().trim();
					
					if(token.startsWith("create"))
					{							
						perm.create = true;	
						
						// create:count:domains:quota
						String[] create_count_domains_quota = token.split(":");	
						// Missing trailing fields keep their defaults, so a bare "create" allows
						// creation with maxCreate 0, no domains and quota 0.
						if(create_count_domains_quota.length>1)
						{
							perm.maxCreate = Utils.parseInt(create_count_domains_quota[1], 0);								
						}
						if(create_count_domains_quota.length>2)
						{
							perm.createDomains.addAll(Utils.toList(create_count_domains_quota[2]));
						}
						if(create_count_domains_quota.length>3)
						{
							perm.createQuota = Utils.parseLong(create_count_domains_quota[3], 0L);
						}
					}			
					else if(token.startsWith("delete"))
					{							
						perm.delete = true;
					}
					else if(token.startsWith("forward"))
					{							
						perm.forward = true;
						
						// Everything after the first colon is parsed as the limit; a bare
						// "forward" keeps maxForward at 0.
						int pos = token.indexOf(":");	
						if(pos>0)
						{
							perm.maxForward = Utils.parseInt(token.substring(pos+1), 0);								
						}						
					}
					else if(token.startsWith("view"))
					{
						perm.view = true;						
					}
					else if(token.startsWith("password"))
					{
						perm.passwdChange = true;						
					}					
					
					// A service whose string has no tokens is never stored, so it grants nothing.
					permForServiceMap.put( id, perm );					
				}									
			}			
		}			
	}
	
 	/**
 	 * 
 	 * @param cid
 	 * @return
 	 */
 	public WebPermition getPermition(int cid)
 	{ 		
 		// Starts with every right off, so a contract with no configured services gets none.
 		WebPermition result = new WebPermition();		
 		 
 		List<ContractService> serviceList = new ContractServiceManager(con).getContractServiceList(cid, mid, new Date());
 		for(ContractService service : serviceList)
 		{
 			// Services with no configured permissions add nothing.
 			WebPermition wp = permForServiceMap.get(service.getServiceId());
 			if(wp!=null)
 			{
 				result.add(wp);
 			}
 		}
 		 		
 		return result;
 	}
 			
}
