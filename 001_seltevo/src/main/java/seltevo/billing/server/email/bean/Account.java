/*
 * Holds one email account row: contract, name, domain, quota, status, comment, password, the
 * validity period date1..date2, the need_open/need_close flags, and its forwards and attribute
 * values. AccountManager fills and saves the scalar fields, while forwards and attributes are
 * attached separately by callers such as ActionPassword. setNeedOpenAndNeedClose derives both
 * flags from the period for a given date.
 */
package seltevo.billing.server.email.bean;

import seltevo.billing.common.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.model.Id;

public class Account extends Id {

    /**
     * Status codes kept in the status column; getStringStatus maps 0 and 1 to their own labels and
     * every other value, 2 included, to the blocked label.
     */
    public static final int STATUS_OPEN = 0;

    public static final int STATUS_CLOSE = 1;

    public static final int STATUS_LOCK = 2;

    /**
     * Own id behind the overridden getId/setId; it is 0 until set, and
     * AccountManager.updateAccount treats 0 or less as a row still to be inserted.
     */
    private int id;
    private int contractId;
    private String account;
    private int domainId;
    private long quota;
    private int status;
    private String comment;
    private String password;

    // данные записи в БД используются для activate/deactivate
    private Date date1;
    private Date date2;
    private boolean needOpen;
    private boolean needClose;

    /**
     * Both lists start empty, so an account built by AccountManager returns empty lists until a
     * caller sets them; the setters keep the passed list itself.
     */
    private List<Forward> forwardList = new ArrayList<Forward>();

    private List<AttributeValue> attributes = new ArrayList<AttributeValue>();

    public Account() {
        super();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public int getContractId() {
        return contractId;
    }

    /**
     * Deprecated alias that reads the same contractId field as getContractId; the other upper-case
     * ID accessors behave the same way.
     */
    @Deprecated
    public int getContractID() {
        return contractId;
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    @Deprecated
    public void setContractID(int contractId) {
        this.contractId = contractId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setQuota(long quota) {
        this.quota = quota;
    }

    public void setDomainId(int domainId) {
        this.domainId = domainId;
    }

    @Deprecated
    public void setDomainID(int domainId) {
        this.domainId = domainId;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setForwardList(List<Forward> forwardList) {
        this.forwardList = forwardList;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccount() {
        return account;
    }

    public int getDomainId() {
        return domainId;
    }

    @Deprecated
    public int getDomainID() {
        return domainId;
    }

    public long getQuota() {
        return quota;
    }

    public int getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    public List<Forward> getForwardList() {
        return forwardList;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The default branch covers every value other than 0 and 1, so the result is never null.
     */
    public String getStringStatus() {
        String result = null;
        switch (status) {
            case STATUS_OPEN:
                result = "открыт";
                break;
            case STATUS_CLOSE:
                result = "закрыт";
                break;
            default:
                result = "заблокирован";
                break;
        }
        return result;
    }

    public List<AttributeValue> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeValue> attributes) {
        this.attributes = attributes;
    }

    public Date getDate1() {
        return date1;
    }

    public void setDate1(Date date1) {
        this.date1 = date1;
    }

    public Date getDate2() {
        return date2;
    }

    public void setDate2(Date date2) {
        this.date2 = date2;
    }

    public boolean isNeedOpen() {
        return needOpen;
    }

    public void setNeedOpen(boolean needOpen) {
        this.needOpen = needOpen;
    }

    public boolean isNeedClose() {
        return needClose;
    }

    public void setNeedClose(boolean needClose) {
        this.needClose = needClose;
    }

    /**
     * needOpen is true only when date1 is set and TimeUtils.dateBefore(thisDate, date1) holds, and
     * needClose works the same way with date2. A null bound leaves its flag false: with date1
     * null, needOpen is false whatever thisDate is. The flags are saved as need_open/need_close
     * and select rows in getNeedOpenAccountList and getNeedCloseAccountList.
     */
    public void setNeedOpenAndNeedClose(Date thisDate) {
        needOpen = date1 != null && TimeUtils.dateBefore(thisDate, date1);
        needClose = date2 != null && TimeUtils.dateBefore(thisDate, date2);
    }

}
