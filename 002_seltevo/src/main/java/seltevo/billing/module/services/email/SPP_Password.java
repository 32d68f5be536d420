/*
 * Shows the password log of one account as a read-only table. setData asks for the PasswordLog
 * action of the call module for the current id, and setDocument fills the table from the reply's
 * table node. There is nothing to save, so updateData always succeeds.
 */
package seltevo.billing.module.services.email;

import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class SPP_Password
    extends ServicePanel
{
    protected BGTable table = new BGTable();

    public SPP_Password()
    {
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // The column header comes from the inherited resource name and module document, using the
        // pswd_log entry; it is set after the layout is built.
        table.setHeader(rb_name, moduleDoc, "pswd_log");
    }

    private void jbInit() throws Exception
    {
        JPanel logPanel = new JPanel();
        logPanel.setLayout(new GridBagLayout());
        logPanel.setBorder(new BGTitleBorder(" Логи "));
        logPanel.add(new JScrollPane(table),
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 5, 5, 5), 0, 0));
        this.setLayout(new GridBagLayout());
        this.add(logPanel,
                 new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Always true, because this tab has no editable data and never blocks a save.
     */
    public boolean updateData()
    {
        return true;
    }

    public void setData()
    {
        Request request = new Request();
        request.setModule("call");
        request.setAction("PasswordLog");
        request.setModuleId(mid);
        // The account id is sent as the lid attribute.
        request.setAttribute("lid", String.valueOf(id));
        setDocument(getDocument(request));
    }

    public void setDocument(Document doc)
    {
        // The table changes only for a reply that passes checkStatus; otherwise the old rows stay.
        if(ClientUtils.checkStatus(doc))
            table.updateData(XMLUtils.getNode(doc, "table"));
    }
}
