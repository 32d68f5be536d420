/*
 * Search tab that looks up email entries by domain and mask on the server and shows the matches in
 * a table, with a right-click menu whose one item ("open contract") calls the inherited
 * openContract. The first call to setData loads the domain list into the combo box through a
 * "Domain" request, guarded by the inherited init flag. Each search then sends a "FindEmail"
 * request with the selected domain's id and the mask text. The /data/table element of a successful
 * reply is fed into the table. The constructor builds the layout, wires the popup menu and sets
 * the table header from the module document.
 */
package seltevo.billing.module.services.email;

import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.xml.JAXBUtils;

@SuppressWarnings("serial")
public class EmailServiceConfigFind extends ServiceConfigTabbedPanel
{
	/**
	 * Filled only from FindEmail replies; a failed or skipped search leaves the previous rows in
	 * place.
	 */
	private BGTable table = new BGTable();
	/**
	 * Empty until the first setData call loads the domains.
	 */
	private BGUComboBox<Domain> domain_CB = new BGUComboBox<Domain>(Domain.class);
	private JTextField mask_TF = new JTextField();
	private JPopupMenu rcMenu = new JPopupMenu();
	
	public EmailServiceConfigFind()
	{
		try
		{
			// A layout failure is only printed, so the menu and table header below are still set
			// up.
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		JMenuItem item = new JMenuItem("Открыть договор");
		rcMenu.add(item);
		
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// The menu shows only while some row is selected, and it goes by the table
				// selection, not by the row under the pointer, whose position is used only to
				// place the menu.
				int index = table.getSelectedRow();
				Point p = e.getPoint();
				// context menu on right click over a selected row
				if((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0 && rcMenu.isPopupTrigger(e) && index >= 0)
				{
					rcMenu.show(e.getComponent(), p.x, p.y);
				}
			}
		});

		item.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				openContract(table, "0");
			}
		});
		
		// Header definition is taken from the inherited moduleDoc under the key "email_find".
		table.setHeader(rb_name, moduleDoc, "email_find");
	}

	private void jbInit() throws Exception
	{
		this.setLayout(new GridBagLayout());
		
		BGTitleBorder paramsBorder = new BGTitleBorder();
		BGTitleBorder resultBorder = new BGTitleBorder();
		paramsBorder.setTitle(" Параметры ");
		resultBorder.setTitle(" Результат ");
		
		JPanel paramsPanel = new JPanel();
		JPanel resultPanel = new JPanel();
		paramsPanel.setBorder(paramsBorder);
		paramsPanel.setLayout(new GridBagLayout());
		
		JScrollPane resultScrollPane = new JScrollPane(table);
		
		resultScrollPane.setBorder(null);
		resultPanel.setBorder(resultBorder);
		resultPanel.setLayout(new GridBagLayout());
		
		// The small minimum width lets the field shrink below its preferred 200 pixels when the
		// panel is narrow.
		mask_TF.setMinimumSize(new Dimension(4, 24));
		mask_TF.setPreferredSize(new Dimension(200, 24));
		JButton findButton = new JButton();
		findButton.setText(">>");
		findButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setData();
			}
		});
		
		// Results sit in row 1 with weighty 1, so they take all spare height; the parameters in
		// row 0 have weighty 0 and keep their natural height.
		this.add(resultPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add(paramsPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		paramsPanel.add(new JLabel("Домен:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		paramsPanel.add(new JLabel("Маска:"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		paramsPanel.add(mask_TF, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		// The only parameter cell with weightx 1, so extra width goes to the domain combo.
		paramsPanel.add(domain_CB, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		paramsPanel.add(findButton, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		resultPanel.add(resultScrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}
	
	public void setData()
	{
		// The flag is set even if the domain request fails, so a failed load is not retried on
		// later searches.
		if (!init)
		{
			init();
			init = true;
		}
		
		Domain domain = (Domain)domain_CB.getSelectedItem();
		String mask = mask_TF.getText();
		
		// Both inputs are required: with no domain selected or an empty mask, no request is sent
		// and the table keeps its old rows.
		if(domain != null && Utils.notEmptyString(mask))
		{
			Request req = new Request();
			req.setModule(module);
			req.setModuleId(mid);
			req.setAction("FindEmail");
			
			req.setAttribute("domain", domain.getId());
			req.setAttribute("mask",  mask);
			
			Document doc = getDocument(req);
			
			if(ClientUtils.checkStatus(doc))
			{
				// A reply whose status check fails leaves the table unchanged.
				table.updateData(XMLUtils.selectElement(doc, "/data/table"));
			}
		}
	}

	private void init()
	{
		Request req = new Request();
		req.setModule(module);
		req.setModuleId(mid);
		req.setAction("Domain");
		
		Document doc = getDocument(req);
		
		if(ClientUtils.checkStatus(doc))
		{
			// The reply is unmarshalled by JAXB into a Result of Domain beans, whose list replaces
			// the combo's items.
			Result<Domain> domains = JAXBUtils.unmarshalResult(doc, Domain.class);
			
			domain_CB.setData(domains.getList());
		}
	}	
}
