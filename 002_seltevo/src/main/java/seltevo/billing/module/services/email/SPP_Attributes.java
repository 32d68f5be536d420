/*
 * Edits the attribute/value pairs of the service whose id is in the inherited id field, keeping
 * them in tableData and mirroring them into the table. setData loads the attribute choices once
 * (AttributeList) and the current values (AttributeValueTable). Toolbar buttons, double-clicks and
 * the editor change only tableData. updateData sends the whole list back in one
 * UpdateAttributeValues request. Every change ends with updateTable, which rebuilds the table rows
 * from tableData in order, so a table row index equals a list index, and the code relies on that.
 */
package seltevo.billing.module.services.email;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.DialogToolBar;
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
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

@SuppressWarnings("serial")
public class SPP_Attributes extends ServicePanel implements ActionListener
{
	/**
	 * Index in tableData of the row open in the editor; -1 means saving appends a new row.
	 */
	private int rowNum = -1;
	/**
	 * The working copy of the values: the table is redrawn from it, and updateData sends it.
	 */
	private List<AttributeRow> tableData = new ArrayList<AttributeRow>();
	
	private DialogToolBar dialogToolBar = new DialogToolBar();
	private JPanel editorPanel = new JPanel(new GridBagLayout());
	
	private BGTable table = new BGTable();
	private BGComboBox attributeCombo = new BGComboBox();
	private BGTextField attributeValue = new BGTextField();
	
	/** 
	 * Конструктор
	 */
	public SPP_Attributes()
	{
		jbInit();
		table.setHeader(rb_name, moduleDoc, "account_attribute");
		// The editor stays hidden until a new or edit action opens it.
		editorPanel.setVisible(false);
	}
	
	private void jbInit()
	{
		setLayout(new GridBagLayout());
		// Toolbar buttons report to actionPerformed on this panel.
		dialogToolBar.setDefaultButtons(this);
		
		dialogToolBar.setFloatable(false);
		dialogToolBar.setOrientation(JToolBar.VERTICAL);
		dialogToolBar.setToolBar(new String[]{"newItem", "editItem", "deleteItem"});
		
		add(dialogToolBar         , new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL  , new Insets(0, 0, 0, 0), 0, 0));
		add(new JScrollPane(table), new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH      , new Insets(0, 0, 0, 0), 0, 0));
		add(editorPanel           , new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		editorPanel.setBorder(new BGTitleBorder("Редактор"));
		
		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		
		editorPanel.add(attributeCombo  , new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		editorPanel.add(attributeValue  , new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		editorPanel.add(okCancel        , new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		okCancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String command = e.getActionCommand();
				// Any command other than "ok" just hides the editor and leaves the data untouched.
				if(command.equals("ok")) saveAttribute();
				else editorPanel.setVisible(false);
			}
		});
		
		table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2)
				{
					editRow();
				}
			}
		});
	}
	
	public void setData()
	{
		// The attribute list loads only on the first call; tableData is cleared even when no
		// values are fetched, so a service with id 0 or less shows an empty table.
		init();
		tableData.clear();
		
		if(Utils.parseInt(id) > 0)
		{
			Request req = new Request();
			req.setModule(module);
			req.setAction("AttributeValueTable");
			req.setModuleId(mid);
			
			req.setAttribute("aid", id);
			
			Document doc = getDocument(req);
			
			if(ClientUtils.checkStatus(doc))
			{
				// Each row element gives id, title and value from its attributes; with the DOM, an
				// absent attribute reads as an empty string.
				for(Element rowEl : XMLUtils.selectElements(doc.getDocumentElement(), "/data/table/data/row"))
				{
					AttributeRow row = new AttributeRow();
					row.id = rowEl.getAttribute("id");
					row.title = rowEl.getAttribute("title");
					row.value = rowEl.getAttribute("value");
					
					tableData.add(row);
				}
			}
		}
		
		updateTable();
	}
	
	private void init()
	{
		if(init) return;
		// The flag is set before the request, so a failed load is not retried later.
		init = true;
	
		Request req = new Request();
		req.setModule(module);
		req.setAction("AttributeList");
		req.setModuleId(mid);
		
		Document doc = getDocument(req);
		if(ClientUtils.checkStatus(doc))
		{
			// Fills the combo from the reply's "list" element.
			ClientUtils.buildComboBox(attributeCombo, XMLUtils.getElement(doc, "list"), "");
		}
	}
	
	/**
	 * Unlike setData, this sends the request whatever the id is.
	 */
	public boolean updateData()
	{
		Request req = new Request();
		req.setModule(module);
		req.setAction("UpdateAttributeValues");
		req.setModuleId(mid);
		
		req.setAttribute("aid", id);
		
		StringBuilder sb = new StringBuilder();
		for(AttributeRow row : tableData)
		{
			// Each row becomes "id:value;", e.g. rows (3, "a") and (5, "b") give "3:a;5:b;", and
			// an empty list sends an empty string.
			sb.append(row.id);
			sb.append(":");
			sb.append(row.value);
			sb.append(";");
		}
		
		req.setAttribute("values", sb.toString());
		
		// True only when the server's reply passes the status check.
		return ClientUtils.checkStatus(getDocument(req));		
	}
	
	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		
		if("newItem".equals(actionCommand))
		{
			// A new row starts with an empty value; the combo keeps whatever it last showed.
			rowNum = -1;
			attributeValue.setText("");
			editorPanel.setVisible(true);
		}
		else if("editItem".equals(actionCommand))
		{
			editRow();
		}
		else if("deleteItem".equals(actionCommand))
		{
			// The selected table index is used directly as the list index, which relies on the
			// table mirroring tableData. rowNum keeps to the row in the editor: one less when a row
			// above it is deleted, -1 (append) when that row itself is deleted.
			int selected = table.getSelectedRow();
			if (selected >= 0)
			{
				tableData.remove(selected);
				if (selected < rowNum) rowNum--;
				else if (selected == rowNum) rowNum = -1;
				updateTable();
			}
		}
	}
	
	private void editRow()
	{
		// Set to -1 when nothing is selected, in which case the editor is not opened and a later
		// save appends.
		rowNum = table.getSelectedRow();
		if(rowNum >= 0)
		{
			AttributeRow row = tableData.get(rowNum);
			
			// Selects the combo entry matching the row's attribute id.
			ClientUtils.setComboBoxSelection(attributeCombo, String.valueOf(row.id));
			attributeValue.setText(row.value);
			editorPanel.setVisible(true);
		}
	}
	
	private void saveAttribute()
	{
		AttributeRow row = null;
		
		ComboBoxItem attrItem = (ComboBoxItem)attributeCombo.getSelectedItem();
		String value = attributeValue.getText();
		
		// With no attribute chosen or a blank value, nothing changes and the editor stays open.
		if(attrItem == null || Utils.isBlankString(value)) return;
		
		if(rowNum >= 0)
		{
			row = tableData.get(rowNum);
		}
		else
		{
			row = new AttributeRow();
			tableData.add(row);
		}
		
		if(row != null)
		{
			// The combo item's object is the attribute id as a String, and its display text
			// becomes the row title.
			row.id = (String)attrItem.getObject();
			row.title = String.valueOf(attrItem);
			row.value = value;
		}
		
		editorPanel.setVisible(false);
		updateTable();
	}
	
	private void updateTable()
	{
		// All rows are dropped and rebuilt from tableData; the row elements come from a new
		// scratch document each time.
		table.removeRows();
		
		Document doc = XMLUtils.newDocument();
		Element rowEl;
		for(AttributeRow row : tableData)
		{
			rowEl = doc.createElement("row");
			rowEl.setAttribute("id", String.valueOf(row.id));
			rowEl.setAttribute("title", row.title);
			rowEl.setAttribute("value", row.value);
			table.addRow(rowEl);
		}
		
		// Forces the table to repaint with the rebuilt rows.
		table.updateUI();
	}
	
	/**
	 * One attribute entry: the attribute id, its display title and the value entered.
	 */
	private static class AttributeRow
	{
		public String id;
		public String title;
		public String value;
	}
}
