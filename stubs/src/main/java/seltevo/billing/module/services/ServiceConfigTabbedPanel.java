/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package seltevo.billing.module.services;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.host.ClientHost;
import ru.seltevo.common.Utils;
import seltevo.billing.module.common.table.BGTable;

/**
 * A tab of the module's configuration window (ActionServiceConfigBase).
 */
public class ServiceConfigTabbedPanel
    extends ServicePanel
{
    /**
     * Opens the contract whose id is the selected row's value in column (a title or an index).
     */
    protected void openContract( BGTable table, String column )
    {
        String contractId = ClientUtils.getRowId( table, "Выберите строку", column );
        if( contractId != null )
            ClientHost.openContract( Utils.parseInt( contractId, -1 ) );
    }
}
