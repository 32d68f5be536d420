/*
 * Empty subclass of ActionServiceConfigBase that adds no fields or behaviour of its own.
 */
package seltevo.billing.module.services.email;

import seltevo.billing.module.services.ActionServiceConfigBase;

@SuppressWarnings("serial")
public class ActionServiceConfig extends ActionServiceConfigBase
{

}
