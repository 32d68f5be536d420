/* Stand-in of the outside LDAP server that the module's LDAP activator writes to (not a real
 * directory server): an in-memory directory on 127.0.0.1. */
package ru.seltevo.bgbilling.host;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Arguments: port (0: a free one), root entry, admin bind DN, its password. Schema checks are off,
 * so any object class and attribute is taken.
 */
public class LdapLauncher
{
    public static InMemoryDirectoryServer start( int port, String root, String user, String password )
        throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig( root );
        config.setSchema( null );
        config.addAdditionalBindCredentials( user, password );
        config.setListenerConfigs( InMemoryListenerConfig.createLDAPConfig( "ldap", java.net.InetAddress.getByName( "127.0.0.1" ), port, null ) );
        InMemoryDirectoryServer server = new InMemoryDirectoryServer( config );
        server.add( "dn: " + root, "objectClass: top", "objectClass: domain" );
        server.startListening();
        return server;
    }

    public static void main( String[] args )
        throws Exception
    {
        InMemoryDirectoryServer server = start( Integer.parseInt( args.length > 0 ? args[0] : "10389" ), args.length > 1 ? args[1] : "dc=mydomain, dc=ru",
                                                args.length > 2 ? args[2] : "cn=admin, dc=mydomain, dc=ru", args.length > 3 ? args[3] : "secret" );
        System.out.println( "LDAP server on ldap://127.0.0.1:" + server.getListenPort() );
    }
}
