/*
 * Edits one e-mail account in a form: the address as name plus domain, a status, a quota, a
 * password typed twice with an auto option, a validity period and a comment. On the first setData,
 * init fills the quota and domain lists from the server. setData then either loads an existing
 * account through setDocument or clears the form for a new one. updateData checks the input and
 * sends everything in a single UpdateAccount request. The inherited id decides the mode: values
 * above zero edit that account, and anything else creates a new one.
 */
package seltevo.billing.module.services.email;

import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServicePanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.xml.JAXBUtils;

public class SPP_General extends ServicePanel
{
    /**
     * The password is typed into this field and password2_TF; updateData only sends it when both
     * hold the same characters.
     */
    private JPasswordField    password1_TF        = new JPasswordField();
    private JPasswordField    password2_TF        = new JPasswordField();
    /**
     * When checked, updateData adds set_pswd=1 to the request. The typed password is still sent
     * either way.
     */
    private JCheckBox         generate            = new JCheckBox("авто");
    private BGUComboBox<Domain> domain_CB         = new BGUComboBox<Domain>(Domain.class);
    private JComboBox         status_CB           = new JComboBox();
    private JTextField        account_TF          = new JTextField();
    private JComboBox         quota_CB            = new JComboBox();
    private JTextArea         comment_TA          = new JTextArea();
    /**
     * Start and end dates of the account. updateData refuses to save without a start date, and the
     * end date may stay empty.
     */
    private BGControlPanelPeriod period           = new BGControlPanelPeriod();

    public SPP_General()
    {
        try
        {
            // Any layout failure is only printed, so the panel is still built, possibly with parts
            // missing.
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The first value of each item is the status code sent to the server and matched by
        // setDocument; setData selects index 0, "open", for new accounts.
        status_CB.addItem(new ComboBoxItem("0", "открыт"));
        status_CB.addItem(new ComboBoxItem("1", "закрыт"));
        status_CB.addItem(new ComboBoxItem("2", "заблокирован"));
    }

    private void jbInit() throws Exception
    {
        // Grid layout: row 0 holds the address, status and quota. Row 1 holds the password panel
        // and the period, which spans two columns. Row 2 is the comment, across all three columns.
        setLayout(new GridBagLayout());

        JPanel accountPanel = new JPanel();
        accountPanel.setLayout(new GridBagLayout());
        // Only the account name takes weight 1, so it takes the spare width next to "@" and the
        // domain list.
        accountPanel.add(account_TF,
                         new GridBagConstraints(0, 0, 1, 1, 1,
                                                0, GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 3, 3, 4), 0, 0));
        accountPanel.add(new JLabel("@"),
                         new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 3, 5), 0, 0));
        accountPanel.add(domain_CB,
                         new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                                ,GridBagConstraints.CENTER
                                                ,GridBagConstraints.NONE
                                                ,new Insets(0, 0, 3, 3), 0, 0));
        accountPanel.setBorder(new BGTitleBorder(" E-Mail "));

        add(accountPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                                       ,GridBagConstraints.CENTER
                                       ,GridBagConstraints.BOTH
                                       ,new Insets(0, 0, 0, 0), 0, 0));

        add(BGSwingUtilites.wrapBorder(status_CB, " Статус "),
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                       ,GridBagConstraints.CENTER
                                       ,GridBagConstraints.BOTH
                                       ,new Insets(0, 0, 0, 0), 0, 0));

        add(BGSwingUtilites.wrapBorder(quota_CB, " Квота "),
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                       ,GridBagConstraints.CENTER
                                       ,GridBagConstraints.BOTH
                                       ,new Insets(0, 0, 0, 0), 0, 0));

        JPanel passwordPanel = new JPanel();
        passwordPanel.setLayout(new GridBagLayout());
        passwordPanel.add(password1_TF,
                new GridBagConstraints(0, 0, 1, 1, 0.5
                                       ,0
                                       ,GridBagConstraints.CENTER
                                       ,GridBagConstraints.BOTH
                                       ,new Insets(0, 3, 3,10), 0, 0));

        passwordPanel.add(password2_TF,
                new GridBagConstraints(1, 0, 1, 1, 0.5
                                       ,0
                                       ,GridBagConstraints.CENTER
                                       ,GridBagConstraints.BOTH
                                       ,new Insets(0, 0, 3,10), 0, 0));

        passwordPanel.add(generate,
                new GridBagConstraints(2, 0, 1, 1, 0
                                       ,0
                                       ,GridBagConstraints.CENTER
                                       ,GridBagConstraints.BOTH
                                       ,new Insets(0, 0, 3, 3), 0, 0));

        passwordPanel.setBorder(new BGTitleBorder(" Пароль "));

        add(passwordPanel,
                new GridBagConstraints(0, 1, 1, 1, 0
                                       ,0
                                       ,GridBagConstraints.CENTER
                                       ,GridBagConstraints.BOTH
                                       ,new Insets(0, 0, 0, 0), 0, 0));

        add(period,
            new GridBagConstraints(1, 1, 2, 1, 0,
                                   0, GridBagConstraints.CENTER,
                                   GridBagConstraints.BOTH,
                                   new Insets(0, 0, 0, 0), 0, 0));

        // The comment is the only cell with vertical weight 1.0, so it takes all extra height when
        // the panel grows.
        add(BGSwingUtilites.wrapBorder(new JScrollPane(comment_TA), " Комментарий "),
            new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.BOTH,
                                   new Insets(0, 0, 0, 0), 0, 0));

        comment_TA.setLineWrap(true);
        comment_TA.setWrapStyleWord(true);

        account_TF.setMinimumSize(new Dimension(110, 25));
        account_TF.setPreferredSize(new Dimension(110, 25));
        account_TF.setColumns(10);
        account_TF.setHorizontalAlignment(SwingConstants.CENTER);

        // The password fields get a tiny preferred width, so their size comes from the 0.5 weights
        // that split the row evenly between them.
        password2_TF.setMinimumSize(new Dimension(4, 25));
        password2_TF.setPreferredSize(new Dimension(4, 25));
        password1_TF.setMinimumSize(new Dimension(4, 25));
        password1_TF.setPreferredSize(new Dimension(4, 25));
        password1_TF.setText("");
    }

    public boolean updateData()
    {
        char[] pswd1 = password1_TF.getPassword();
        char[] pswd2 = password2_TF.getPassword();
        // Checks run in order: start date first, then length, then each character. The first
        // failure shows a dialog and returns false without sending anything.
        if( Utils.isEmptyString(period.getDateString1()) )
        {
            JOptionPane.showMessageDialog(this
                ,"Укажите начало периода!","Сообщение",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Comparing lengths first keeps the loop below inside both arrays. For example, "abc"
        // against "abd" passes this check, then fails at index 2.
        if(pswd1.length != pswd2.length)
        {
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                    "Пароли не совпадают", "Сообщение",JOptionPane.ERROR_MESSAGE);
            return false;
        }

        for (int i = 0; i < pswd1.length; i++)
        {
            if(pswd1[i] != pswd2[i]) 
            {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                    "Пароли не совпадают", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        Request request = new Request();
        request.setModule(module);
        request.setAction("UpdateAccount");
        request.setModuleId(mid);

        // The server gets "new" for a new account and the real id otherwise. For example, id "0"
        // sends "new" and id "15" sends "15".
        request.setAttribute("id", Utils.parseInt(id)<=0?"new":id);

        request.setContractId(cid);
        request.setAttribute("account", account_TF.getText());
        // Both casts assume a domain is selected and that status holds ComboBoxItem entries; the
        // domain list is filled only by init.
        request.setAttribute("domain", ((Domain)domain_CB.getSelectedItem()).getId());

        request.setAttribute("password", new String(password1_TF.getPassword()));

        request.setAttribute("status", ((ComboBoxItem)status_CB.getSelectedItem()).getObject());
        if(generate.isSelected())
            request.setAttribute("set_pswd", "1");

        request.setAttribute("quota", ((ComboBoxItem)quota_CB.getSelectedItem()).getObject());
        request.setAttribute("comment", comment_TA.getText().trim());

        request.setAttribute("date1", period.getDateString1() );
        request.setAttribute("date2", period.getDateString2() );

        // The save counts as done only when the server reply passes checkStatus. Callers get false
        // both for that and for the input checks above.
        return ClientUtils.checkStatus(getDocument(request));
    }

    public void setData()
    {
        // The inherited init flag makes the two list requests run only on the first setData, not
        // on every reload.
        if(!init)
            init();
        // The auto option is always cleared, so a new password is only generated when the user
        // asks for it again.
        generate.setSelected(false);
        
        if (Utils.parseInt(id)>0)
        {
            Request request = new Request();
            request.setModule(module);
            request.setAction("GetAccount");
            request.setModuleId(mid);
            request.setAttribute("id", id);
            setDocument(getDocument(request));
        }
        else
        {
            // New account: blank text, first status and quota, start date set to today and no end
            // date.
            account_TF.setText("");
            comment_TA.setText("");
            status_CB.setSelectedIndex(0);
            quota_CB.setSelectedIndex(0);
            password1_TF.setText("");
            password2_TF.setText("");
            period.setDateCalendar1(new GregorianCalendar());
            period.setDateCalendar2(null);
        }
        // The address can only be typed for a new account; for an existing one the name and domain
        // are read-only.
        account_TF.setEnabled(Utils.parseInt(id)<=0);
        domain_CB.setEnabled(Utils.parseInt(id)<=0);
    }

    private void init()
    {
        // The flag is set before the requests, so a failed list load is not retried on later
        // setData calls.
        init = true;
        Request request  = new Request();
        request.setModule(module);
        request.setAction("QuotaList");
        request.setModuleId(mid);
        // If the reply fails checkStatus, the quota list keeps its old, possibly empty, model.
        Document	doc = getDocument( request );

        if(ClientUtils.checkStatus(doc))
            quota_CB.setModel(ClientUtils.buildComboBox(XMLUtils.getNode(doc, "quota_list"), ""));

        // The same Request object is reused for the second query with its action changed to
        // Domain.
        request.setModule(module);
        request.setAction("Domain");
        request.setModuleId(mid);
        doc        = getDocument( request );

        if(ClientUtils.checkStatus(doc))
            domain_CB.setData(JAXBUtils.unmarshalResult(doc, Domain.class).getList());
    }

    /**
     * Copies the attributes of the reply's account element into the form. A reply that fails
     * checkStatus leaves the form as it was.
     */
    public void setDocument(Document doc)
    {
        if(ClientUtils.checkStatus(doc))
        {
            Element node = XMLUtils.getElement(doc, "account");

            account_TF.setText(node.getAttribute("account"));
            domain_CB.setSelectedItem(node.getAttribute("domain"));
            ClientUtils.setComboBoxSelection(quota_CB, node.getAttribute("quota"));
            ClientUtils.setComboBoxSelection(status_CB, node.getAttribute("status"));
            comment_TA.setText(node.getAttribute("comment"));
            // The stored password goes into both fields, so an unchanged form passes the match
            // check in updateData.
            password1_TF.setText(node.getAttribute("password"));
            password2_TF.setText(node.getAttribute("password"));
            period.setDateString1(node.getAttribute("date1"));
            period.setDateString2(node.getAttribute("date2"));
        }
    }
}
