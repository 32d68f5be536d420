/*
 * Shared harness for the email server tests. start() recreates the test database, writes the
 * module configuration to a temporary file and builds a ServerHost with db.url, mid 1,
 * module.config and any extra setting pairs. admin() and kernel() send name/value pairs with
 * module=email and mid=1 added, while sql() and query() open their own root connections to the
 * test database. All helpers use the static host, so start() must run first.
 */
package seltevo.billing.server.email;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.host.ServerHost;

/**
 * Starts the server host on a fresh database email_test (or the setting test.db; MariaDB on 127.0.0.1:3306, or the
 * settings test.db.*) with the given module configuration, mid 1, and calls it.
 */
public class TestHost
{
    /**
     * The URL ends with '/', so a database name can be appended directly, as in URL + DB.
     */
    public static final String URL = System.getProperty( "test.db.url", "jdbc:mariadb://127.0.0.1:3306/" );
    public static final String DB = System.getProperty( "test.db", "email_test" );

    public static ServerHost host;

    public static ServerHost start( String config, String... settings )
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( URL, "root", "" ); Statement st = con.createStatement() )
        {
            // Dropping and creating the database gives each start an empty database, whatever
            // earlier tests left.
            st.execute( "DROP DATABASE IF EXISTS " + DB );
            st.execute( "CREATE DATABASE " + DB );
        }
        Path file = Files.createTempFile( "email", ".conf" );
        Files.writeString( file, config );
        Properties props = new Properties();
        props.setProperty( "db.url", URL + DB );
        props.setProperty( "mid", "1" );
        props.setProperty( "module.config", file.toString() );
        // Settings come as name/value pairs; an odd last element is ignored.
        for( int i = 0; i + 1 < settings.length; i += 2 )
            props.setProperty( settings[i], settings[i + 1] );
        host = new ServerHost( props );
        return host;
    }

    public static Map<String, String> params( String... pairs )
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put( "module", "email" );
        result.put( "mid", "1" );
        // Given pairs are put after the defaults, so a repeated name replaces them; for example
        // "module","call" replaces email.
        for( int i = 0; i + 1 < pairs.length; i += 2 )
            result.put( pairs[i], pairs[i + 1] );
        return result;
    }

    /** Runs an admin action: name=value pairs, action among them. */
    public static Document admin( String... pairs )
    {
        return host.admin( params( pairs ) );
    }

    public static Document kernel( String... pairs )
    {
        return host.kernel( params( pairs ) );
    }

    public static String text( Document doc )
    {
        return ServerHost.toString( doc );
    }

    /** Runs SQL statements on the test database. */
    public static void sql( String... statements )
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( URL + DB, "root", "" ); Statement st = con.createStatement() )
        {
            // Statements run in order, and the first one that fails throws, so the rest are
            // skipped.
            for( String s : statements )
                st.execute( s );
        }
    }

    /** The first column of the first row, or null. */
    public static String query( String sql )
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( URL + DB, "root", "" ); Statement st = con.createStatement() )
        {
            ResultSet rs = st.executeQuery( sql );
            // Reads only the first column of the first row; an empty result gives null, which
            // tests use to assert that a row is gone.
            return rs.next() ? rs.getString( 1 ) : null;
        }
    }
}
