/*
 * Runs account actions and kernel lock and unlock against real mail back ends. aa.ru writes to an
 * in-memory LDAP server through EximLDAPDriver, bb.ru writes to a separate MariaDB database
 * through the JDBC activator, and cc.ru inherits bb.ru's settings. mailDb drops the mail database
 * once per class. Before each test, setUp starts a fresh LDAP server, restarts the host, inserts
 * the three domains and empties the mail tables, and tearDown stops LDAP. Each test then checks
 * the LDAP entry, or the mail tables through mail(), after each action.
 */
package seltevo.billing.server.email;

import static org.junit.Assert.*;
import static seltevo.billing.server.email.TestHost.*;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

import ru.seltevo.bgbilling.host.LdapLauncher;

/** The mail services under the account jobs: LDAP (aa.ru) on an in-memory server, JDBC (bb.ru, cc.ru like bb.ru) on a mail database. */
public class MailServicesTest
{
    /**
     * The mail database takes the test database's name plus "_mail", so both live on one MariaDB
     * server; with the defaults this is email_test_mail.
     */
    static final String MAIL = DB + "_mail";
    static final String DN = "mailBox=ivan@aa.ru,dc=test";
    /**
     * Domain params for the JDBC activator, one setting per line as the params column stores them,
     * pointing at the mail database as root with an empty password; jdbcMailbox appends more lines
     * to this string.
     */
    static final String JDBC = "sa=ru.seltevo.bgbilling.modules.email.server.bean.JDBCEmailServiceActivator\nsa.jdbc.url=" + URL + MAIL
                               + "\nsa.jdbc.driver=org.mariadb.jdbc.Driver\nsa.jdbc.user=root\nsa.jdbc.password=";
    /**
     * A new server is created for each test in setUp and shut down in tearDown.
     */
    InMemoryDirectoryServer ldap;

    @BeforeClass
    public static void mailDb()
        throws Exception
    {
        // Connects without naming a database so that the mail database can be dropped; the first
        // test then starts with no mail database, and the createDatabaseIfNotExist option in setUp
        // lets the driver create it.
        try( Connection con = DriverManager.getConnection( URL, "root", "" ) )
        {
            con.createStatement().execute( "DROP DATABASE IF EXISTS " + MAIL );
        }
    }

    @Before
    public void setUp()
        throws Exception
    {
        // Port 0 is passed; the port actually used is read back with getListenPort when the aa.ru
        // params are built below.
        ldap = LdapLauncher.start( 0, "dc=test", "cn=admin,dc=test", "pw" );
        // Attribute 1 is the LDAP attribute description; ldapMailbox stores "1:Иван" through
        // UpdateAttributeValues and expects it in the entry's description.
        start( "change.by.status=1\nldap.attribute.1.name=description\nldap.attribute.1.title=Описание\n", "mail.db.url",
               URL + MAIL + "?createDatabaseIfNotExist=true" );
        // The addattr template is checked in ldapMailbox: for ivan in aa.ru the entry's home must
        // be /m/aa.ru/ivan.
        String ldapParams = "sa.ldap.class=seltevo.billing.server.email.bean.EximLDAPDriver\nsa.ldap.port=" + ldap.getListenPort()
                            + "\nsa.ldap.user=cn=admin,dc=test\nsa.ldap.password=pw\nsa.ldap.root=dc=test\nsa.ldap.addattr=home:/m/$DOMAIN/$ACCOUNT";
        // The domains get ids 1 to 3 in the order aa.ru, bb.ru, cc.ru, and cc.ru's inherit=2
        // points at bb.ru. The DELETEs empty the mail tables, so each test sees only the rows it
        // wrote itself.
        sql( "INSERT INTO email_domain_1 (id, name, params, comment, pos) VALUES (1, 'aa.ru', '" + ldapParams + "', '', 1), (2, 'bb.ru', '"
             + JDBC + "', '', 2), (3, 'cc.ru', 'inherit=2', '', 3)", "DELETE FROM " + MAIL + ".users", "DELETE FROM " + MAIL + ".aliases",
             "DELETE FROM " + MAIL + ".userforward", "DELETE FROM " + MAIL + ".domains" );
    }

    @After
    public void tearDown()
    {
        ldap.shutDown( true );
    }

    /**
     * Gives the reply as status and text, for example "ok: " on success or "error: E-Mail занят!"
     * on failure.
     */
    static String reply( Document doc )
    {
        return doc.getDocumentElement().getAttribute( "status" ) + ": " + doc.getDocumentElement().getTextContent();
    }

    /** UpdateAccount of account (id new or a number) in domain did for contract 1 from 01.01.2021, status 0. */
    static String account( String id, String account, int did, String... extra )
    {
        String[] pairs = { "action", "UpdateAccount", "cid", "1", "id", id, "account", account, "domain", "" + did, "quota", "100", "status", "0",
                           "password", "secret", "date1", "01.01.2021" };
        // The extra pairs go after the defaults, and params() stores them in a map, so a repeated
        // name replaces the default; for example "status","2" turns status 0 into 2.
        String[] all = java.util.Arrays.copyOf( pairs, pairs.length + extra.length );
        System.arraycopy( extra, 0, all, pairs.length, extra.length );
        return reply( admin( all ) );
    }

    static String mail( String sql )
        throws Exception
    {
        // Qualifies the table after " FROM " with the mail database, so "login FROM users" runs as
        // SELECT login FROM email_test_mail.users. The result is the first column of the first
        // row, or null when there are no rows.
        return query( "SELECT " + sql.replace( " FROM ", " FROM " + MAIL + "." ) );
    }

    @Test
    public void ldapMailbox()
        throws Exception
    {
        // Creating the account with status 0 writes an enabled entry with the quota and password;
        // base bgbilling marks the entry as this billing's.
        assertEquals( "ok: ", account( "new", "ivan", 1 ) );
        Entry entry = ldap.getEntry( DN );
        assertEquals( "enabled", entry.getAttributeValue( "status" ) );
        assertEquals( "100", entry.getAttributeValue( "boxQuota" ) );
        assertEquals( "secret", entry.getAttributeValue( "userPassword" ) );
        assertEquals( "bgbilling", entry.getAttributeValue( "base" ) );
        assertEquals( "/m/aa.ru/ivan", entry.getAttributeValue( "home" ) );
        assertEquals( "ok: ", reply( admin( "action", "UpdateAttributeValues", "aid", "1", "values", "1:Иван" ) ) );
        assertEquals( "ok: ", reply( admin( "action", "UpdateForwards", "aid", "1", "forwards", "boss@bb.ru;petr@mail.ru" ) ) );
        assertEquals( "Иван", ldap.getEntry( DN ).getAttributeValue( "description" ) );
        // Status 2 turns the entry into disabled while the description and both forwards written
        // earlier stay on it.
        assertEquals( "ok: ", account( "1", "ivan", 1, "status", "2" ) );
        entry = ldap.getEntry( DN );
        assertEquals( "disabled", entry.getAttributeValue( "status" ) );
        assertEquals( "Иван", entry.getAttributeValue( "description" ) );
        assertArrayEquals( new String[] { "boss@bb.ru", "petr@mail.ru" }, entry.getAttributeValues( "forward" ) );
        // Unlocking the contract through the kernel enables the entry again.
        assertEquals( "ok: ", reply( kernel( "op", "unlock", "cid", "1" ) ) );
        assertEquals( "enabled", ldap.getEntry( DN ).getAttributeValue( "status" ) );
        assertEquals( "ok: ", reply( admin( "action", "DeleteAccount", "id", "1" ) ) );
        assertNull( ldap.getEntry( DN ) );
    }

    @Test
    public void ldapRefusesForeignEntryAndStoppedServer()
        throws Exception
    {
        // A foreign entry (base other) already holds the DN: creating the account is refused and
        // the entry is left as it was.
        ldap.add( "dn: " + DN, "objectClass: mailAccount", "base: other" );
        assertEquals( "error: E-Mail занят!", account( "new", "ivan", 1 ) );
        assertEquals( "other", ldap.getEntry( DN ).getAttributeValue( "base" ) );
        // nor does the update of a stored mailbox
        sql( "INSERT INTO email_account_1 (id, cid, account, did, date1) VALUES (5, 2, 'ivan', 1, '2021-01-01')" );
        assertEquals( "error: E-Mail занят!", account( "5", "ivan", 1 ) );
        assertEquals( "other", ldap.getEntry( DN ).getAttributeValue( "base" ) );
        // With the server stopped, the create fails with a connection error, and AccountTable then
        // lists no email, so no account row was kept.
        ldap.shutDown( true );
        assertEquals( "error: Ошибка соединения с LDAP базой!", account( "new", "petr", 1 ) );
        assertFalse( text( admin( "action", "AccountTable", "cid", "1" ) ).contains( "email" ) );
    }

    @Test
    public void jdbcMailbox()
        throws Exception
    {
        // Saving the domain with type and uid settings writes a matching row into the domains
        // table of the mail database.
        assertEquals( "ok: ", reply( admin( "action", "DomainUpdate", "id", "2", "name", "bb.ru", "params", JDBC + "\nsa.jdbc.domain.type=VIRTUAL\nsa.jdbc.domain.uid=8" ) ) );
        assertEquals( "VIRTUAL 8", mail( "concat(type, ' ', uid) FROM domains WHERE domain='bb.ru'" ) );
        assertEquals( "ok: ", account( "new", "ivan", 2 ) );
        // Status 0 in the billing is stored as status 1 in users; the update below with status 2
        // stores 0.
        assertEquals( "ivan secret 100 1", mail( "concat_ws(' ', name, password, quota, status) FROM users WHERE login='ivan' AND domain='bb.ru'" ) );
        assertEquals( "ok: ", account( "1", "ivan", 2, "status", "2", "quota", "0", "password", "secret2" ) );
        assertEquals( "secret2 0 0", mail( "concat_ws(' ', password, quota, status) FROM users WHERE login='ivan'" ) );
        assertEquals( "ok: ", reply( admin( "action", "DeleteAccount", "id", "1" ) ) );
        assertNull( mail( "login FROM users" ) );
        // Deleting the domain also removes its row from the mail database.
        assertEquals( "ok: ", reply( admin( "action", "DomainDelete", "id", "2" ) ) );
        assertNull( mail( "domain FROM domains WHERE domain='bb.ru'" ) );
    }

    @Test
    public void jdbcForwardsAndExistingOrMissingMailbox()
        throws Exception
    {
        assertEquals( "ok: ", account( "new", "ivan", 2 ) );
        // Forwards are split by domain: the two bb.ru addresses go to aliases joined by a newline,
        // and the outside address goes to userforward.
        assertEquals( "ok: ", reply( admin( "action", "UpdateForwards", "aid", "1", "forwards", "boss@bb.ru;sale@bb.ru;petr@mail.ru" ) ) );
        assertEquals( "boss@bb.ru\nsale@bb.ru", mail( "recipients FROM aliases WHERE local_part='ivan' AND domain='bb.ru'" ) );
        assertEquals( "petr@mail.ru", mail( "recipients FROM userforward WHERE local_part='ivan' AND domain='bb.ru'" ) );
        // Leaving only the outside address removes the aliases row entirely.
        assertEquals( "ok: ", reply( admin( "action", "UpdateForwards", "aid", "1", "forwards", "petr@mail.ru" ) ) );
        assertNull( mail( "recipients FROM aliases" ) );
        // With the users row gone, the update is refused as missing; a users row already present
        // for olga blocks the new account below.
        sql( "DELETE FROM " + MAIL + ".users" );
        assertEquals( "error: Аккаунт не существует.", account( "1", "ivan", 2, "quota", "0" ) );
        sql( "INSERT INTO " + MAIL + ".users (login, domain) VALUES ('olga', 'bb.ru')" );
        assertEquals( "error: Аккаунт уже существует.", account( "new", "olga", 2 ) );
    }

    @Test
    public void sameActivatorClassWritesEachDomain()
        throws Exception
    {
        // The same name in bb.ru and in cc.ru gets a separate users row per domain, although both
        // domains use one activator class, and locking the contract sets status 0 on both rows.
        assertEquals( "ok: ", account( "new", "ivan", 2 ) );
        assertEquals( "ok: ", account( "new", "ivan", 3 ) );
        assertEquals( "ok: ", reply( kernel( "op", "lock", "cid", "1" ) ) );
        assertEquals( "bb.ru 0,cc.ru 0", mail( "group_concat(domain, ' ', status ORDER BY domain) FROM users WHERE login='ivan'" ) );
    }
}
