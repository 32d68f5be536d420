/*
 * Web-interface permission set, built by merging the sets of several services. add grants any
 * right that either side grants, keeps the larger of each limit and unions the allowed creation
 * domains.
 */
package seltevo.billing.server.email.bean;

import java.util.HashSet;
import java.util.Set;

public class WebPermition 
{
	public boolean view 		= false;
	public boolean create 		= false;
	public int maxCreate 		= 0;
	public Set<String> createDomains	= new HashSet<>();
	public long createQuota     = 0;
	
	public boolean delete 		= false;
	public boolean passwdChange = false;	
	public boolean autoReply	= false;
	public boolean forward 		= false;
	public int maxForward 		= 0;
	
	public void add(WebPermition perm)
	{
		view 			|= perm.view;
		create 			|= perm.create;
		passwdChange 	|= perm.passwdChange;
		
		// Example: maxCreate 2 merged with 5 gives 5. Because OR, max and union are all used, the
		// order of merging never changes the result.
		maxCreate 		= Math.max(maxCreate, perm.maxCreate);
		delete 			|= perm.delete;
		
		forward 		|= perm.forward;
		autoReply		|= perm.autoReply;

		maxForward 		= Math.max(maxForward, perm.maxForward);		
		createDomains.addAll( perm.createDomains );

		createQuota     = Math.max(createQuota, perm.createQuota);	
	}
	
}
