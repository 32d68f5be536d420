/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * The host's settings (db.url, db.user, db.password, closed.period, ...), its connection pool
 * and the configuration text of each module instance.
 */
public class Setup
{
    private static Setup setup;

    private final Properties settings;
    private final BasicDataSource pool = new BasicDataSource();
    private final Map<Integer, String> moduleConfigs = new ConcurrentHashMap<Integer, String>();

    public Setup( Properties settings )
    {
        this.settings = settings;
        pool.setDriverClassName( "org.mariadb.jdbc.Driver" );
        pool.setUrl( settings.getProperty( "db.url" ) );
        pool.setUsername( settings.getProperty( "db.user", "root" ) );
        pool.setPassword( settings.getProperty( "db.password", "" ) );
        setup = this;
    }

    public static Setup getSetup()
    {
        return setup;
    }

    public String get( String key, String def )
    {
        return settings.getProperty( key, def );
    }

    public void setModuleConfig( int mid, String text )
    {
        moduleConfigs.put( mid, text );
    }

    String getModuleConfig( int mid )
    {
        return moduleConfigs.getOrDefault( mid, "" );
    }

    public ModuleSetup getModuleSetup( int mid )
    {
        return new ModuleSetup( null, mid );
    }

    public Connection getDBConnectionFromPool()
    {
        try
        {
            return pool.getConnection();
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * There is no replica here: the slave connection comes from the same database.
     */
    public Connection getDBSlaveConnectionFromPool()
    {
        return getDBConnectionFromPool();
    }
}
