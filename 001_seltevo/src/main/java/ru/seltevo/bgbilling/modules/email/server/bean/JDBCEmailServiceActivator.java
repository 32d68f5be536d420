/*
 * Provisions mail accounts, their forwards and mail domains as rows in SQL tables, giving the JDBC
 * implementation of the activator's create, modify, cancel and domain hooks. The constructor takes
 * one connection from a pooled DataSource, which is cached per connection settings in the static
 * map. Every hook runs its statements on that connection with auto-commit, so each statement
 * commits on its own. Account creation and modification write the users row first and then rewrite
 * the aliases and userforward rows through updateForwards. close() returns the connection, after
 * which no hook can run.
 */
package ru.seltevo.bgbilling.modules.email.server.bean;

import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.Forward;

import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Reference;
import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.common.ParameterMap;

/**
 * Активатор работы с БД.
 */
public class JDBCEmailServiceActivator extends EmailServiceActivator
{
    /* Пулы подключений к БД, общие для всех активаторов с одинаковыми параметрами подключения.
     * Хранятся в мягких ссылках, поэтому могут быть собраны сборщиком мусора.
     */
    private static Map<Reference,SoftReference<DataSource>> dataSourceMap =
        Collections.synchronizedMap(new HashMap<Reference,SoftReference<DataSource>>());

    /**
     * Mail domain that all account rows are written under; its name fills the domain column of
     * every query.
     */
    private Domain domain;
    /**
     * Module-wide settings that the domain's own parameters inherit from, kept so updateDomainImpl
     * can rebuild the same view.
     */
    private ParameterMap moduleSetup;
    /**
     * The single connection borrowed from the pool, held for the activator's lifetime and set to
     * null by close().
     */
    private Connection con;

    /**
     * Throws BGException when no connection can be obtained, so a constructed activator always
     * holds an open connection.
     */
    public JDBCEmailServiceActivator(Domain domain, ParameterMap moduleSetup)
        throws BGException
    {
        this.domain=domain;
        this.moduleSetup=moduleSetup;

        // Settings are read under the "sa.jdbc." prefix, so "url" here is the key "sa.jdbc.url",
        // looked up in the domain's parameters first and then in the module setup.
        ParameterMap params=this.domain.getParameterMap().inherit(moduleSetup).sub("sa.jdbc.");

        String url=params.get("url", null);

        try{

            // The cache key is a Reference named by the URL and filled from the settings;
            // Reference equality compares class name and addresses, so activators with equal
            // settings reuse one pool.
            Reference ref=new Reference(url);
            params.toReference(ref);

            SoftReference<DataSource> dataSourceRef=dataSourceMap.get(ref);
            // The soft reference may already be cleared by the garbage collector, which is handled
            // the same as a missing entry.
            DataSource dataSource=dataSourceRef!=null ? dataSourceRef.get() : null;

            if(dataSource==null)
            {
                //
                // Создание пула подключений.
                //
                String driverClass=params.get("driver", null);
                String user=params.get("user", null);
                String pswd=params.get("password", null);

                // Loading the class lets the driver register with DriverManager; a load failure is
                // ignored and pool creation goes on.
                if(driverClass!=null)
                    try{ Class.forName(driverClass); }catch(Throwable e) {}

                GenericObjectPool connectionPool=new GenericObjectPool(null);
                ConnectionFactory connectionFactory=new DriverManagerConnectionFactory(url, user, pswd);

                // Constructing this factory attaches it to connectionPool as the pool's object
                // factory, so the instance need not be kept; pooled connections default to
                // read-write and auto-commit, and are validated with "SELECT 1".
                new PoolableConnectionFactory(connectionFactory, connectionPool,
                    null, "SELECT 1", false, true);

                // At most 100 connections may be borrowed at once, and at most 10 idle ones are
                // kept.
                connectionPool.setMaxIdle(10);
                connectionPool.setMaxActive(100);
                // With both checks on, a connection failing the validation query is dropped
                // instead of being handed out or put back.
                connectionPool.setTestOnBorrow(true);
                connectionPool.setTestOnReturn(true);

                dataSource=new PoolingDataSource(connectionPool);

                // единый пул подключений для последующих созданных соединений
                dataSourceMap.put(ref,new SoftReference<DataSource>(dataSource));
            }

            con=dataSource.getConnection();
            // Each statement commits immediately; a failure part way through a hook leaves the
            // earlier statements applied.
            con.setAutoCommit(true);
        }
        catch(SQLException ex){
            // Any SQL failure while building the pool or borrowing the connection is reported with
            // the configured URL.
            throw new BGException("Can't connect to "+params.get("url", null), ex);
        }
    }

    @Override
    public void close() {
        // Closing a pooled connection returns it to the pool; clearing the field keeps a second
        // close or the finalizer from closing it again.
        super.close();
        if(con!=null){
            try{ con.close(); }catch(SQLException ex){};
        }
        con=null;
    }

    @Override
    protected void finalize() throws Throwable {
        // Covers activators that were never closed, so their connection still goes back to the
        // pool.
        if(con!=null){
            try{ con.close(); }catch(SQLException ex){};
        }
        super.finalize();
    }

    /**
     * Inserts the users row before the forwards, so a duplicate account stops before any alias or
     * forward row is touched.
     */
    protected void createImpl(Account account)
        throws BGException, EmailServiceActivatorException
    {
        try{
            PreparedStatement ps=con.prepareStatement("INSERT INTO users (login, name, password, domain, quota, status) VALUES (?,?,?,?,?,?)");
            ps.setString(1, account.getAccount());
            ps.setString(2, account.getAccount());
            ps.setString(3, account.getPassword());
            ps.setString(4, domain.getName());
            // The quota is narrowed to int, so values above Integer.MAX_VALUE do not keep their
            // value.
            ps.setInt(5, (int)account.getQuota());
            // Status is stored as the text "1" only for STATUS_OPEN; every other status is stored
            // as "0".
            ps.setString(6, String.valueOf(account.getStatus()==Account.STATUS_OPEN ? 1 : 0));
            try{
                ps.executeUpdate();
            }
            finally{
                ps.close();
            }

            updateForwards(account);
        }
        catch(SQLException ex){
            // SQLSTATE class "23" is an integrity constraint violation, such as a duplicate key on
            // login and domain, and is reported to the caller as an existing account.
            if(ex.getSQLState()!=null && ex.getSQLState().startsWith("23"))
                throw new EmailServiceActivatorException("Аккаунт уже существует.");
            throw new BGException(ex);
        }
    }

    /**
     * Updates by login and domain; when no row matches, the account is reported as missing and its
     * forwards are left unchanged.
     */
    protected void modifyImpl(Account account)
        throws BGException, EmailServiceActivatorException
    {
        try{
            PreparedStatement ps=con.prepareStatement("UPDATE users SET name=?, password=?, quota=?, status=? WHERE login=? AND domain=?");
            ps.setString(1, account.getAccount());
            ps.setString(2, account.getPassword());
            ps.setInt(3, (int)account.getQuota());
            ps.setString(4, String.valueOf(account.getStatus()==Account.STATUS_OPEN ? 1 : 0));
            ps.setString(5, account.getAccount());
            ps.setString(6, domain.getName());
            if(ps.executeUpdate()==0){
                ps.close();
                throw new EmailServiceActivatorException("Аккаунт не существует.");
            }
            ps.close();

            updateForwards(account);
        }
        catch(SQLException ex){
            throw new BGException(ex);
        }
    }

    /**
     * Replaces the account's aliases and userforward rows so they match its current forward list;
     * an SQLException is left for the caller to wrap.
     */
    protected void updateForwards(Account account)
        throws SQLException
    {
        List<Forward> forwards=new ArrayList<Forward>();
        List<Forward> aliases=new ArrayList<Forward>();

        for(Forward forward : account.getForwardList())
            if(forward.getEmail().endsWith("@"+domain.getName()))
                aliases.add(forward);
            else
                forwards.add(forward);

        PreparedStatement ps=null;

        try{
            if(aliases.size()>0){
                StringBuilder sb=new StringBuilder();
                for(Forward alias : aliases)
                    sb.append(alias.getEmail()).append("\n");
                if(sb.length()>0)
                    sb.setLength(sb.length()-1);

                // Update-then-insert: the row is inserted only when the update matched no row,
                // keeping at most one aliases row per local part and domain.
                ps=con.prepareStatement("UPDATE aliases SET recipients=? WHERE local_part=? AND domain=?");
                ps.setString(1, sb.toString());
                ps.setString(2, account.getAccount());
                ps.setString(3, domain.getName());
                if(ps.executeUpdate()==0){
                    ps.close();
                    ps=con.prepareStatement("INSERT INTO aliases (local_part, domain, recipients) VALUES (?,?,?)");
                    ps.setString(1, account.getAccount());
                    ps.setString(2, domain.getName());
                    ps.setString(3, sb.toString());
                    ps.executeUpdate();
                }
                ps.close();
            }
            else{
                // An empty alias list removes the row rather than storing an empty recipient
                // string.
                ps=con.prepareStatement("DELETE FROM aliases WHERE local_part=? AND domain=?");
                ps.setString(1, account.getAccount());
                ps.setString(2, domain.getName());
                ps.executeUpdate();
                ps.close();
            }

            // External forwards follow the same join, upsert and delete steps as aliases, in the
            // userforward table.
            if(forwards.size()>0){
                StringBuilder sb=new StringBuilder();
                for(Forward f : forwards)
                    sb.append(f.getEmail()).append("\n");
                if(sb.length()>0)
                    sb.setLength(sb.length()-1);

                ps=con.prepareStatement("UPDATE userforward SET recipients=? WHERE local_part=? AND domain=?");
                ps.setString(1, sb.toString());
                ps.setString(2, account.getAccount());
                ps.setString(3, domain.getName());
                if(ps.executeUpdate()==0){
                    ps.close();
                    ps=con.prepareStatement("INSERT INTO userforward (local_part, domain, recipients) VALUES (?,?,?)");
                    ps.setString(1, account.getAccount());
                    ps.setString(2, domain.getName());
                    ps.setString(3, sb.toString());
                    ps.executeUpdate();
                }
                ps.close();
            }
            else{
                ps=con.prepareStatement("DELETE FROM userforward WHERE local_part=? AND domain=?");
                ps.setString(1, account.getAccount());
                ps.setString(2, domain.getName());
                ps.executeUpdate();
                ps.close();
            }
        }
        finally{
            // the statement left open when one of them throws
            if(ps!=null)
                ps.close();
        }
    }

    /**
     * Removes the users, aliases and userforward rows in that order; deleting an absent row is not
     * an error, so cancelling a missing account succeeds.
     */
    protected void cancelImpl(Account account)
        throws BGException
    {
        try{
            PreparedStatement ps;

            ps=con.prepareStatement("DELETE FROM users WHERE login=? AND domain=?");
            ps.setString(1, account.getAccount());
            ps.setString(2, domain.getName());
            ps.executeUpdate();
            ps.close();

            ps=con.prepareStatement("DELETE FROM aliases WHERE local_part=? AND domain=?");
            ps.setString(1, account.getAccount());
            ps.setString(2, domain.getName());
            ps.executeUpdate();
            ps.close();

            ps=con.prepareStatement("DELETE FROM userforward WHERE local_part=? AND domain=?");
            ps.setString(1, account.getAccount());
            ps.setString(2, domain.getName());
            ps.executeUpdate();
            ps.close();
        }
        catch(SQLException ex){
            throw new BGException(ex);
        }
    }

    /**
     * Only the domains row is deleted; account rows carrying this domain name stay in place.
     */
    protected void removeDomainImpl(Domain domain)
        throws BGException, EmailServiceActivatorException
    {
        try{
            PreparedStatement ps=con.prepareStatement("DELETE FROM domains WHERE domain=?");
            ps.setString(1, domain.getName());
            ps.executeUpdate();
            ps.close();
        }
        catch(SQLException ex){
            throw new BGException(ex);
        }
    }

    /**
     * Upserts the domains row, so calling it repeatedly for the same domain leaves one row holding
     * the current settings.
     */
    protected void updateDomainImpl(Domain domain)
        throws BGException, EmailServiceActivatorException
    {
        try{
            // Uses the passed domain's parameters rather than the field's, under the same
            // "sa.jdbc." prefix.
            ParameterMap params=domain.getParameterMap().inherit(moduleSetup).sub("sa.jdbc.");

            PreparedStatement ps=con.prepareStatement("UPDATE domains SET type=?, uid=?, gid=? WHERE domain=?");
            // Without settings the domain is written as type "LOCAL" with uid 0 and gid 0.
            ps.setString(1, params.get("domain.type", "LOCAL"));
            ps.setInt(2, params.getInt("domain.uid", 0));
            ps.setInt(3, params.getInt("domain.gid", 0));
            ps.setString(4, domain.getName());
            // No matching row means the domain is new, so the same values are inserted.
            if(ps.executeUpdate()==0){
                ps.close();
                ps=con.prepareStatement("INSERT INTO domains (domain, type, uid, gid) VALUES (?,?,?,?)");
                ps.setString(1, domain.getName());
                ps.setString(2, params.get("domain.type", "LOCAL"));
                ps.setInt(3, params.getInt("domain.uid", 0));
                ps.setInt(4, params.getInt("domain.gid", 0));
                ps.executeUpdate();
            }
            ps.close();
        }
        catch(SQLException ex){
            throw new BGException(ex);
        }
    }
}
