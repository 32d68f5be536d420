/*
 * Lists a contract's e-mail accounts and switches to a tabbed editor for one of them. Two cards
 * share the inherited cardLayout1: "table" holds the account list and "editor" holds
 * editorsTabbedPane with the control buttons. newItem and editItem open the editor, deleteItem
 * removes the selected account and reloads the list. A double click on a row calls editItem. A
 * popup menu on the table offers a MoveEmail transfer keyed by the row id.
 */
package seltevo.billing.module.services.email;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class ServicePropertiesPanel extends ServicePanel
{
    private BGButtonPanelRestoreOkCancelHelp controlPanel = new BGButtonPanelRestoreOkCancelHelp();
    private BGTable    loginTable = new BGTable();
    private JPanel editorPanel   = new JPanel();

    public ServicePropertiesPanel()
    {
        // Called before jbInit, which places editorsTabbedPane in the editor card.
        setTabbedPanel();

        jbInit();
        loginTable.setHeader( rb_name, moduleDoc, "account");

        loginTable.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e){ loginTable_mouseClicked(e);};
        });
        
        JPopupMenu popupMenu = createPopupMenu(loginTable);
        initTransferContractPopup(popupMenu, loginTable, "MoveEmail", "id", "id");
    }

    private void jbInit()
    {
        setLayout(cardLayout1);

        editorPanel.setLayout(new GridBagLayout());

        // Restore, OK, Cancel and Help clicks go to the inherited actionPerformed.
        controlPanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ServicePropertiesPanel.this.actionPerformed(e);
            }
        });

        add(new JScrollPane(loginTable), "table");
        add(editorPanel, "editor");

        editorPanel.add(editorsTabbedPane,
                            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                   ,GridBagConstraints.CENTER
                                   ,GridBagConstraints.BOTH
                                   ,new Insets(5, 5,0, 5), 0, 0));

        editorPanel.add(controlPanel,
                         new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                                   ,GridBagConstraints.CENTER
                                   ,GridBagConstraints.BOTH
                                   ,new Insets(10, 10, 5, 10), 0, 0));
    }

    public void setData()
    { 
        // No request is sent until both contract and module ids are set, meaning -1 or above is
        // needed for each.
        if( cid > -1 && mid > -1 )
        {
            // The list card is shown before loading, so a reload always leaves the editor.
            cardLayout1.show(this, "table");

            Request request = new Request();
            request.setModule(module);
            request.setAction("AccountTable");
            request.setModuleId( mid );
            request.setContractId( cid );
            setDocument(getDocument(request));
        }
    }

    public void setDocument( Document doc)
    {
        if(ClientUtils.checkStatus(doc))
            loginTable.updateData(XMLUtils.getNode(doc, "table"));
    }

    public void newItem()
    {
        // Each action works only while the editor card is hidden; otherwise the inherited
        // showMessageDialog is called instead.
        if(!editorPanel.isVisible())
        {
            // Opens the editor pages with id 0. SPP_General treats ids of zero or less as a new
            // account.
            initServiceSubPanel(editorsTabbedPane, 0);
            cardLayout1.show(this, "editor");
        }
        else
            showMessageDialog();
    }

    public void editItem()
    {
        if(!editorPanel.isVisible()) 
        {
            String id = ClientUtils.getRowId(loginTable, "Выберите E-Mail", null);
            // Leaves quietly when no row is selected.
            if(id == null)
                return;
            
            // A row id that does not parse becomes -1.
            initServiceSubPanel(editorsTabbedPane, Utils.parseInt(id, -1));
            cardLayout1.show(this, "editor");
        }
        else
            showMessageDialog();
    }

    public void deleteItem()
    {
        // While the editor is open, delete does nothing and shows no message.
        if(!editorPanel.isVisible())
        {
            String id = ClientUtils.getRowId(loginTable, "Выберите E-Mail", null);
            if(id == null)
            {
                showMessageDialog();
                return;
            }
            
            // Declining the confirmation calls showMessageDialog, as when no row is selected, and
            // nothing is deleted.
            if(JOptionPane.showConfirmDialog( JOptionPane.getRootFrame()
                                              ,"Удалить аккаунт?"
                                              ,"Удаление"
                                              ,JOptionPane.YES_NO_OPTION)
               != JOptionPane.YES_OPTION) 
            {
                showMessageDialog();
                return;
            }

            Request request = new Request();
            request.setModule(module);
            request.setAction("DeleteAccount");
            request.setModuleId( mid );
            request.setContractId( cid );
            request.setAttribute("id", id);
            Document doc = getDocument(request);

            // Only after the server accepts the deletion does the list card come back and the rows
            // reload through setData.
            if(ClientUtils.checkStatus(doc))
            { 
                cardLayout1.show(this, "table");
                setData();
            }
        }
    }

    private void loginTable_mouseClicked(MouseEvent e)
    {
        // A double click opens the clicked account in the editor; single clicks are ignored.
        if(e.getClickCount() == 2)
            editItem();
    }
}
