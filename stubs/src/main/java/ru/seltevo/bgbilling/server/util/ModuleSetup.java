/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;

import ru.seltevo.common.Preferences;

/**
 * The configuration of one module instance, as the host was given it.
 */
public class ModuleSetup
    extends Preferences
{
    public ModuleSetup( Connection con, int mid )
    {
        super( Setup.getSetup().getModuleConfig( mid ), "\r\n" );
    }
}
