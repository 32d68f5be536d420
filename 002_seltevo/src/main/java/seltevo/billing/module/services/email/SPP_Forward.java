/*
 * Edits the forwarding email addresses of the service whose id is in the inherited id field, held
 * as ListItem entries in the DefaultListModel behind forward_L. setData loads them with a
 * ForwardList request. The toolbar and double-clicks open a one-line editor; saving changes the
 * selected item or appends a new one, in the local list only. updateData sends every address,
 * joined by ";", in an UpdateForwards request. editMode records whether the editor was opened to
 * edit the selected item or to add one.
 */
package seltevo.billing.module.services.email;

import seltevo.billing.module.common.BGControlPanelStringInput;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

@SuppressWarnings("serial")
public class SPP_Forward extends ServicePanel implements ActionListener
{
	/**
	 * Starts as NONE_MODE; saveForward treats every mode except EDIT_MODE as adding a new address.
	 */
	private int editMode = NONE_MODE;
	
	private static final int NONE_MODE = 0;
	private static final int EDIT_MODE = 1;
	private static final int NEW_MODE  = 2;
	
	private DialogToolBar dialogToolBar = new DialogToolBar();
	private BGControlPanelStringInput editorPanel = new BGControlPanelStringInput();
	private JList forward_L = new JList();
	
	/*
	 * Конструктор 
	 */
	public SPP_Forward()
	{
		try
		{
			// A layout failure is only printed, so the toolbar, listeners and list model below are
			// still set up.
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		dialogToolBar.setDefaultButtons(this);
		dialogToolBar.setFloatable(false);
		dialogToolBar.setOrientation(JToolBar.VERTICAL);
		dialogToolBar.setToolBar(new String[]{"newItem", "editItem", "deleteItem"});		  
		
		editorPanel.setActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only the "ok" command saves; saveForward itself never hides the editor.
				if (e.getActionCommand() != null && e.getActionCommand().equals("ok"))
					saveForward();
			}
		});
		// setData, the delete action and updateData all cast getModel() to DefaultListModel, so
		// the model set here must keep that type.
		forward_L.setModel(new DefaultListModel<ListItem>());
		forward_L.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					editItem();
				}
			}
		});
		editorPanel.setVisible(false);
	}

	private void jbInit() throws Exception
	{
		editorPanel.setBorder(new BGTitleBorder(" Редактор "));

		setLayout(new GridBagLayout());
		// The toolbar spans both rows at the left, the list in row 0 takes all spare space, and
		// the editor sits under it in row 1.
		add(dialogToolBar,
				new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0
						,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		add(editorPanel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(new JScrollPane(forward_L),
				new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
						,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
	}
	
	/**
	 * Обработчик событий
	 */
	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if ("newItem".equals(actionCommand))
		{
			// Opens the editor empty for a new address.
			editMode = NEW_MODE;
			editorPanel.setValue("");
			editorPanel.setVisible(true);
		}
		else if ("editItem".equals(actionCommand))
		{
			editItem();
		}
		else if ("deleteItem".equals(actionCommand))
		{
			// Removes the selected entry by index; with nothing selected, nothing happens.
			int pos = forward_L.getSelectedIndex();
			if(pos >= 0)
			{
				((DefaultListModel)forward_L.getModel()).remove(pos);
			}
		}
	}

	/**
	 * Изменение заданного параметра
	 */
	public void editItem()
	{
		// The mode switches to edit even when nothing is selected and only the error is shown, so
		// a later save also asks for a selection.
		editMode = EDIT_MODE;
		ListItem item = (ListItem) (forward_L.getSelectedValue());
		if (item == null)
		{
			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите строку!", "Ошибка", JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			editorPanel.setValue(item.getText());
			editorPanel.setVisible(true);
		}
	}

	/**
	 * Сохранение изменений
	 */
	private void saveForward()
	{
		String title = editorPanel.getValue();
		// Needs an "@" after the first character: "a@b" passes (index 1), "@b" fails (index 0),
		// "ab" fails (-1).
		if ((title.length() > 0) && (title.indexOf("@") > 0))
		{
			// In edit mode the selected item's text is changed in place, and with none selected the
			// user is asked to select one; in any other mode a new item is appended. Nothing checks
			// for duplicates.
			if (editMode == EDIT_MODE)
			{
				// Edits the item selected at save time, which may differ from the one loaded into
				// the editor.
				ListItem li = (ListItem) (forward_L.getSelectedValue());
				if (li == null)
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите строку!", "Ошибка", JOptionPane.ERROR_MESSAGE);
				else
					li.setText(title);
			}
			else
			{
				ListItem li = new ListItem(title);
				((DefaultListModel)forward_L.getModel()).addElement(li);
			}
		}
		else
		{
			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Неверный формат E-Mail!", "Ошибка", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Загрузка данных услуги
	 */
	public void setData()
	{
		((DefaultListModel)forward_L.getModel()).clear();
		// The list is cleared first, and addresses are loaded only for a service id above zero.
		if(Utils.parseInt(id) > 0)
		{
			Request req = new Request();
			req.setModule(module);
			req.setModuleId(mid);
			req.setAction("ForwardList");
			req.setAttribute("aid", id);
			Document doc = getDocument(req);
			
			if(ClientUtils.checkStatus(doc))
			{
				// Builds the list entries from the reply's "forward_list" node.
				ClientUtils.buildList(forward_L, XMLUtils.getNode(doc, "forward_list"));
			}
		}
	}
	  
	public boolean updateData()
	{
		boolean result = true;
		// For a service id of 0 or less, nothing is sent and true is returned.
		if(Utils.parseInt(id) > 0)
		{
			Request req = new Request();
			req.setModule(module);
			req.setModuleId(mid);
			req.setAction("UpdateForwards");
			req.setAttribute("aid", id);
	      
			StringBuffer forwards = new StringBuffer(100);
			DefaultListModel model = (DefaultListModel)forward_L.getModel();
			ListItem li = null;
			
			int size = model.getSize();
			for(int i=0; i<size ; i++)
			{
				li = (ListItem) model.getElementAt(i);
				// The separator goes before every address but the first: "a@x" and "b@y" give
				// "a@x;b@y", and an empty list sends an empty string.
				if(forwards.length() > 0) forwards.append(";");
				forwards.append(li.getText());
			}
		
			req.setAttribute("forwards", forwards);
			result = ClientUtils.checkStatus(getDocument(req));
		}
		return result;
	}

	/**
	 * The document is ignored; this panel fetches its own data in setData.
	 */
	public void setDocument(Document doc)
	{
	}
}
