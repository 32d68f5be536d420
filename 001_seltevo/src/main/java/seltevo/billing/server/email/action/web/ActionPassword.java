/*
 * Handles a web request that changes an email account's password, then exposes the contract's
 * account list. doAction loads the account named by the "account" parameter and runs its checks in
 * a fixed order: ownership by cid, permission, filled fields, old password, closed period, then
 * checkPassword. The first check that fails records its message and stops. On success the account
 * gets its forwards and attribute values, is pushed to its domain's service activator while
 * active, and is saved. setDataForXslt and setDataToRequest output accountId and the account list
 * in two forms.
 */
package seltevo.billing.server.email.action.web;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;
import seltevo.billing.server.email.bean.AttributeValueManager;
import seltevo.billing.server.email.bean.ForwardManager;
import seltevo.billing.server.email.bean.WebPermition;
import seltevo.billing.server.email.bean.WebPermitionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.bean.EmailServiceActivatorException;
import ru.seltevo.common.Utils;

public class ActionPassword extends ActionBase {

    /**
     * Set by doAction from the "account" parameter (default -1) and read by both data setters.
     */
    private int accountId = -1;

    @Override
    public void doAction() throws SQLException, BGException {
        String pswd1 = getParameter("pswd1");
        String pswd2 = getParameter("pswd2");
        String oldPswd = getParameter("old_pswd");
        accountId = getIntParameter("account", -1);

        AccountManager am = new AccountManager(con, mid);
        WebPermitionManager wpm = new WebPermitionManager(con, mid, moduleSetup);
        DomainManager dm = new DomainManager(con, mid);

        Account account = am.getAccountById(accountId);

        // An unknown id or an account of another contract falls through to setData() with no
        // change and no error message.
        if (account != null && account.getContractId() == cid) {
            WebPermition wp = wpm.getPermition(account.getContractId());
            // Each rejection below sends the same text to setWebErrorMessage and to dataMap under
            // "error", calls setData() and returns before anything is saved.
            if (wp.passwdChange == false) {
                setWebErrorMessage("У вас нет прав на смену пароля!");
                dataMap.put("error", "У вас нет прав на смену пароля!");
                setData();
                return;
            }
            if (Utils.isEmptyString(oldPswd) || Utils.isEmptyString(pswd1) || Utils.isEmptyString(pswd2)) {
                setWebErrorMessage("Заполните все поля!");
                dataMap.put("error", "Заполните все поля!");
                setData();
                return;
            }
            if (oldPswd.equals(account.getPassword()) == false) {
                setWebErrorMessage("Неверно введен старый пароль!");
                dataMap.put("error", "Неверно введен старый пароль!");
                setData();
                return;
            }
            // A null date2 means an open-ended account and passes this check.
            if (account.getDate2() != null && TimeUtils.dateBefore(account.getDate2(), new Date())) {
                setWebErrorMessage("Нельзя редактировать аккаунт с закрытым периодом!");
                dataMap.put("error", "Нельзя редактировать аккаунт с закрытым периодом!");
                setData();
                return;
            }
            String error = checkPassword(moduleSetup, pswd1, pswd2);
            if (error != null) {
                setWebErrorMessage(error);
                dataMap.put("error", error);
                setData();
                return;
            }
            account.setPassword(pswd1);
            // getAccountById fills only table columns, so forwards and attribute values are loaded
            // here to give the activator the whole account.
            account.setForwardList(new ForwardManager(con, mid).getForwardList(accountId));
            account.setAttributes(new AttributeValueManager(con, mid).getValueList(account.getId()));
            try {
                Domain domain = dm.get(account.getDomainId());
                // If no domain is found, neither the activator nor the table is updated, and no
                // error is set.
                if (domain != null) {
                    if (TimeUtils.dateInRange(new Date(), account.getDate1(), account.getDate2())) {
                        dm.getServiceActivator(domain).modify(account);
                    }
                    // Runs after modify, so an activator exception skips it and the stored
                    // password stays the old one; outside the date range only this save happens.
                    am.updateAccount(account);
                }
            } catch (EmailServiceActivatorException e) {
                setWebErrorMessage(e.getMessage());
                dataMap.put("error", e.getMessage());
            } catch (BGException e) {
                e.printStackTrace();
                setWebErrorMessage(e.getMessage());
                dataMap.put("error", e.getMessage());
            }
        }

        setData();
    }

    @Override
    protected void setDataForXslt() {
        Element accountListEl = createElement(rootNode, "account_list");
        accountListEl.setAttribute("id", String.valueOf(accountId));
        addContractAccountList(accountListEl, new Date());
    }

    @Override
    protected void setDataToRequest() {
        dataMap.put("id", String.valueOf(accountId));
        List<String[]> list = new ArrayList<String[]>();
        String[] accountItem;

        DomainManager dm = new DomainManager(con, mid);
        String domainName;
        AccountManager manager = new AccountManager(con, mid);
        // No date filter is applied: every account of cid is listed, in getContractAccountList's
        // order by account name.
        for (Account account : manager.getContractAccountList(cid)) {
            accountItem = new String[2];
            // Used when the domain is missing or its lookup throws (the error is logged and the
            // loop goes on); e.g. account "info" becomes "info@???".
            domainName = "???";
            try {
                Domain domain = dm.get(account.getDomainId());
                if (domain != null) {
                    domainName = domain.getName();
                }
            } catch (BGException e) {
                log.error("BGException", e);
            }

            accountItem[0] = String.valueOf(account.getId());
            accountItem[1] = account.getAccount() + "@" + domainName;
            list.add(accountItem);
        }
        dataMap.put("accountList", list);
        dataMap.put("module", module);
        dataMap.put("mid", mid);
    }

}
