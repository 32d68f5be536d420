/*
 * Reads and writes email account rows in the table email_account_<mid> over the given JDBC
 * connection, mapping each row to an Account through getAccountFromRS. Several queries select
 * accounts whose period contains a date, where a null date1 or date2 is an open bound. Every read
 * method except checkAccount prints and swallows any exception, returning 0, null, or the rows
 * gathered so far. checkAccount, updateAccount and deleteAccount turn SQLException into
 * BGException.
 */
package seltevo.billing.server.email.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class AccountManager {

    /**
     * Resolved once in the constructor and used by every query on the account table.
     */
    private String tableName;
    protected int mid = -1;
    protected Connection con;

    public AccountManager(Connection con, int mid) {
        this.mid = mid;
        this.con = con;
        this.tableName = getTableName(mid);
    }

    /**
     * Protected and called from the constructor, so a subclass can choose another table; the
     * override runs before the subclass's own fields are initialized and should rely only on its
     * argument. Example: mid 5 gives "email_account_5".
     */
    protected String getTableName(int mid) {
        return "email_account" + "_" + mid;
    }

    /**
     * Возвращает количество логинов договора
     * @param cid Идентификатор договора.
     */
    public int getContractAccountsCount(int cid, Date date) {
        int result = 0;
        try {
            // An account counts when date falls in its period: date1 null or not after date, and
            // date2 null or not before date. Example: date1 1 March with date2 null counts for 15
            // March but not for 28 February. The same date is bound twice because JDBC
            // placeholders are positional.
            String query = "SELECT COUNT(*) FROM " + tableName
                    + " WHERE cid=? "
                    + "AND (date1 IS NULL OR date1<=?) "
                    + "AND (date2 IS NULL OR ?<=date2)";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setDate(2, TimeUtils.convertDateToSqlDate(date));
            ps.setDate(3, TimeUtils.convertDateToSqlDate(date));
            try {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    result = rs.getInt(1);
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Stays 0 when the query fails, since the exception is only printed.
        return result;
    }

    /**
     * A null date means no period filter, so every account of cid is returned whatever its date1
     * and date2.
     */
    public List<Account> getContractAccountList(int cid) {
        return getContractAccountList(cid, null);
    }

    /**
     * Список всех аккаунтов договора
     * @param cid
     */
    public List<Account> getContractAccountList(int cid, Date date) {
        List<Account> result = new ArrayList<Account>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            query.append(tableName);
            query.append(" WHERE cid=?");
            // The period clauses and their two parameters are added together, so placeholders 2
            // and 3 exist only when date is non-null.
            if (date != null) {
                query.append(" AND (date1 IS NULL OR date1<=?)");
                query.append(" AND (date2 IS NULL OR ?<=date2)");
            }
            query.append(" ORDER BY account");

            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, cid);
            if (date != null) {
                ps.setDate(2, TimeUtils.convertDateToSqlDate(date));
                ps.setDate(3, TimeUtils.convertDateToSqlDate(date));
            }

            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(getAccountFromRS(rs));
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public List<Account> findAccounts(String mask, int domainId) {
        List<Account> result = new ArrayList<Account>();
        try {
            // Case-insensitive substring match on the account name within one domain, ordered by
            // cid and then account.
            String query = "SELECT * FROM " + tableName + " WHERE did=? AND UPPER(account) LIKE ? ORDER BY cid, account";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, domainId);
            // Mask "ivan" becomes pattern "%IVAN%"; a % or _ inside mask acts as a LIKE wildcard,
            // and a null mask ends in the catch with an empty list.
            ps.setString(2, "%" + mask.toUpperCase() + "%");
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(getAccountFromRS(rs));
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public String checkAccount(Account account) throws BGException {
        String result = null;
        try {
            // Looks for another row (different id) with the same domain and account name whose
            // period overlaps this account's; a null bound on either side is open. Parameters 4
            // and 5 compare this date1 with the other date2, and 6 and 7 compare this date2 with
            // the other date1, each bound twice for the IS NULL test. Example: this date1 is 1
            // January and the other date2 is 31 December of the year before, so the first clause
            // fails and there is no conflict.
            String query = "SELECT contract.title FROM "
                    + tableName + " AS account "
                    + "LEFT JOIN contract ON account.cid=contract.id "
                    + "WHERE account.id!=? "
                    + "AND account.did=? "
                    + "AND account.account=? "
                    + "AND (? IS NULL OR account.date2 IS NULL OR ?<=account.date2) "
                    + "AND (? IS NULL OR account.date1 IS NULL OR ?>=account.date1) "
                    + "LIMIT 1";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, account.getId());
            ps.setInt(2, account.getDomainId());
            ps.setString(3, account.getAccount());
            ps.setDate(4, TimeUtils.convertDateToSqlDate(account.getDate1()));
            ps.setDate(5, TimeUtils.convertDateToSqlDate(account.getDate1()));
            ps.setDate(6, TimeUtils.convertDateToSqlDate(account.getDate2()));
            ps.setDate(7, TimeUtils.convertDateToSqlDate(account.getDate2()));
            try {
                ResultSet rs = ps.executeQuery();
                // Returns a message with the title of the first conflicting contract found, or
                // null when the name is free in that period.
                if (rs.next()) {
                    result = "Обнаружен конфликт E-Mail с договором " + rs.getString(1);
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Получает данные об аккаунте по коду аккаунта.
     *
     * @param id Идентификатор аккаунта.
     * @deprecated ID в нижнем ражистре
     */
    @Deprecated
    public Account getAccountByID(int id) {
        return getAccountById(id);
    }

    /**
     * Получает данные об аккаунте по коду аккаунта.
     *
     * @param id Идентификатор аккаунта.
     */
    public Account getAccountById(int id) {
        // Null both when no row has this id and when the query fails.
        Account result = null;
        try {
            String query = "SELECT * FROM " + tableName + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            try {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    result = getAccountFromRS(rs);
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Обновляет данные об аккаунте.
     *
     * @param id Идентификатор аккаунта.
     * @param account Данные об аккаунте.
     * @throws BGException
     */
    @Deprecated
    public void updateAccount(String id, Account account) throws BGException {
        // Sets the parsed id on the passed account itself, then saves it through
        // updateAccount(Account).
        account.setId(Utils.parseInt(id));
        updateAccount(account);
    }

    /**
     * Обновляет данные об аккаунте.
     *
     * @param account Данные об аккаунте.
     */
    public void updateAccount(Account account) throws BGException {
        try {
            String query = null;
            PreparedStatement ps = null;
            // An id of 0 or less means a new row: an INSERT runs and the generated id is written
            // back to account, so a second call on the same object updates that row instead of
            // inserting again.
            if (account.getId() <= 0) {
                query = "INSERT INTO " + tableName + " ( "
                        + "cid, "
                        + "account, "
                        + "did, "
                        + "quota, "
                        + "status, "
                        + "comment, "
                        + "password, "
                        + "date1, "
                        + "date2, "
                        + "need_open, "
                        + "need_close "
                        + ") VALUES ( "
                        + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                        + ")";
                ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
            } else {
                query = "UPDATE " + tableName + " SET "
                        + "cid=?, "
                        + "account=?, "
                        + "did=?, "
                        + "quota=?, "
                        + "status=?, "
                        + "comment=?, "
                        + "password=?, "
                        + "date1=?, "
                        + "date2=?, "
                        + "need_open=?, "
                        + "need_close=? "
                        + "WHERE id=?";
                ps = con.prepareStatement(query);
                // The UPDATE's id is its twelfth placeholder; parameters 1 to 11 below are shared
                // by both statements, so the column order in INSERT and UPDATE must stay the same.
                ps.setInt(12, account.getId());
            }
            // Every column is overwritten from the bean, so the caller must pass a fully loaded
            // account, as ActionPassword does through getAccountById, or blank fields will be
            // stored.
            ps.setInt(1, account.getContractId());
            ps.setString(2, account.getAccount());
            ps.setInt(3, account.getDomainId());
            ps.setLong(4, account.getQuota());
            ps.setInt(5, account.getStatus());
            ps.setString(6, account.getComment());
            ps.setString(7, account.getPassword());
            ps.setDate(8, TimeUtils.convertDateToSqlDate(account.getDate1()));
            ps.setDate(9, TimeUtils.convertDateToSqlDate(account.getDate2()));
            ps.setBoolean(10, account.isNeedOpen());
            ps.setBoolean(11, account.isNeedClose());
            try {
                ps.executeUpdate();

                if (account.getId() <= 0) {
                    account.setId(ServerUtils.lastInsertId(ps));
                }
            } finally {
                ps.close();
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Удаляет данные об аккаунте.
     *
     * @param id Идентификатор аккаунта.
     */
    public void deleteAccount(int id) throws BGException {
        try {
            // Removes the account row first, then its forwards from email_forward_<mid> by aid; an
            // SQLException from either step becomes a BGException.
            String query = "DELETE FROM " + tableName + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            query = "DELETE FROM email_forward_" + mid + " WHERE aid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    public List<Account> getNeedOpenAccountList(Date date) {
        List<Account> result = new ArrayList<Account>();
        try {
            // Selects accounts flagged need_open whose period contains date, with the same
            // open-bound rules as getContractAccountsCount.
            String query = "SELECT * FROM " + tableName + " "
                    + "WHERE need_open=1 "
                    + "AND (date1 IS NULL OR date1<=?) "
                    + "AND (date2 IS NULL OR ?<=date2)";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setDate(1, TimeUtils.convertDateToSqlDate(date));
            ps.setDate(2, TimeUtils.convertDateToSqlDate(date));
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(getAccountFromRS(rs));
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<Account> getNeedCloseAccountList(Date date) {
        List<Account> result = new ArrayList<Account>();
        try {
            // Selects accounts flagged need_close whose date2 is strictly before date; a null
            // date2 never qualifies. Example: date2 10 March is listed for 11 March but not for 10
            // March.
            String query = "SELECT * FROM " + tableName + " "
                    + "WHERE need_close=1 "
                    + "AND date2 IS NOT NULL "
                    + "AND date2<?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setDate(1, TimeUtils.convertDateToSqlDate(date));
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(getAccountFromRS(rs));
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies table columns only, so forwardList and attributes stay empty; SQL NULL in a numeric
     * or boolean column reads as 0 or false through JDBC.
     */
    private Account getAccountFromRS(ResultSet rs) throws SQLException {
        Account result = new Account();
        result.setId(rs.getInt("id"));
        result.setContractId(rs.getInt("cid"));
        result.setAccount(rs.getString("account"));
        result.setDomainId(rs.getInt("did"));
        result.setQuota(rs.getLong("quota"));
        result.setStatus(rs.getInt("status"));
        result.setComment(rs.getString("comment"));
        result.setPassword(rs.getString("password"));
        result.setDate1(rs.getDate("date1"));
        result.setDate2(rs.getDate("date2"));
        result.setNeedOpen(rs.getBoolean("need_open"));
        result.setNeedClose(rs.getBoolean("need_close"));
        return result;
    }

}
