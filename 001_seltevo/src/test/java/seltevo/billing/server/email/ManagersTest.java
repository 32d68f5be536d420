/*
 * Checks the server managers directly on a pooled connection. WebPermitionManager merges the web
 * permissions of services active today, DomainManager imports domains from the old mail.domain.*
 * settings, and AccountManager lists accounts by date and checks them for conflicts. setUp
 * restarts the host with old-style domain settings and two contracts, and tearDown closes the
 * connection. Each test builds its managers with module id 1.
 */
package seltevo.billing.server.email;

import static org.junit.Assert.*;
import static seltevo.billing.server.email.TestHost.*;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;
import seltevo.billing.server.email.bean.WebPermition;
import seltevo.billing.server.email.bean.WebPermitionManager;

/** The rules the server's managers rest on, against MariaDB. */
public class ManagersTest
{
    private Connection con;

    @Before
    public void setUp()
        throws Exception
    {
        // Old-style domain settings; the test expects b.ru ("1:b.ru") to be imported with params
        // inherit=1 and a.ru's ldap host, driver and addattr to become sa.ldap.* params.
        start( "mail.domain.1=a.ru\nmail.domain.1.ldap.host=10.0.0.5\nmail.domain.1.ldap.driver=D\nmail.domain.1.ldap.addattr=x:1\nmail.domain.2=1:b.ru\n" );
        sql( "INSERT INTO contract (id, title) VALUES (1, 'Д-1'), (2, 'Д-2')" );
        con = Setup.getSetup().getDBConnectionFromPool();
    }

    @After
    public void tearDown()
        throws Exception
    {
        con.close();
    }

    @Test
    public void webPermitionsMergeServicesActiveToday()
        throws Exception
    {
        // For module 1 and contract 1, only services 1 and 2 are active today: service 2 starts
        // today and service 3 ended yesterday. Service 3 under module 2 and service 4 under
        // contract 2 do not count for contract 1.
        sql( "INSERT INTO contract_service (cid, mid, sid, date1, date2) VALUES (1, 1, 1, NULL, NULL), (1, 1, 2, CURDATE(), NULL), "
             + "(1, 1, 3, NULL, CURDATE() - INTERVAL 1 DAY), (1, 2, 3, NULL, NULL), (2, 1, 4, NULL, NULL)" );
        // The assertions tie create:2:1, 2:100 to maxCreate 2, create domains "1" and "2" and
        // quota 100, and forward:5 of service 2 to maxForward 5. service.3 (create:9:7:900) must
        // not apply, otherwise maxCreate would not stay 2. service.x and an empty service.4 must
        // not stop parsing.
        WebPermitionManager wpm = new WebPermitionManager( con, 1, new Preferences(
            "service.1=view;create:2:1, 2:100;forward:3\nservice.2=delete; forward:5;password;create\nservice.3=create:9:7:900\nservice.x=view\nservice.4=", "\n" ) );
        WebPermition wp = wpm.getPermition( 1 );
        assertTrue( wp.view && wp.create && wp.delete && wp.forward && wp.passwdChange );
        assertEquals( 2, wp.maxCreate );
        assertEquals( 5, wp.maxForward );
        assertEquals( 100, wp.createQuota );
        assertEquals( List.of( "1", "2" ), new ArrayList<>( new java.util.TreeSet<>( wp.createDomains ) ) );
        // Contract 2 has only service 4, whose setting is empty, so no permission is granted.
        WebPermition none = wpm.getPermition( 2 );
        assertFalse( none.view || none.create || none.delete || none.forward || none.passwdChange );
    }

    @Test
    public void domainsImportedFromOldSettingsWithInheritance()
        throws Exception
    {
        DomainManager dm = new DomainManager( con, 1 );
        // Sorted by name DESC, b.ru comes first. Its own params are only inherit=1, yet its
        // parameter map returns a.ru's sa.ldap.host, and a.ru's addattr value x:1 is stored
        // followed by ';'.
        List<Domain> list = dm.list( "name DESC" );
        assertEquals( "b.ru", list.get( 0 ).getName() );
        assertEquals( "inherit=1", list.get( 0 ).getParams() );
        assertEquals( "10.0.0.5", list.get( 0 ).getParameterMap().get( "sa.ldap.host", null ) );
        assertTrue( list.get( 1 ).getParams().contains( "sa.ldap.class=D\n" ) && list.get( 1 ).getParams().contains( "sa.ldap.addattr=x:1;" ) );
        Domain b = dm.get( 2 );
        assertEquals( "D", b.getParameterMap().get( "sa.ldap.class", null ) );
        // a sort order that is not a plain column list falls back to name
        assertEquals( "a.ru", dm.list( "name; DROP TABLE x" ).get( 0 ).getName() );
        // Sorting by id DESC would put b.ru (id 2) first; a.ru first shows that this order, too,
        // falls back to name.
        assertEquals( "a.ru", dm.list( "id DESC, 1" ).get( 0 ).getName() );
        assertNull( dm.get( 9 ) );
        // the table is not empty any more: nothing is imported again
        dm.delete( 1 );
        assertEquals( 1, dm.list( null ).size() );
    }

    /**
     * Builds an unsaved account of domain 1 for the given contract and period. Dates use
     * dd.MM.yyyy, and the need flags are set against the current moment.
     */
    private Account account( int cid, String name, String date1, String date2 )
    {
        Account a = new Account();
        a.setContractId( cid );
        a.setAccount( name );
        a.setDomainId( 1 );
        a.setDate1( TimeUtils.parseDate( date1 ) );
        a.setDate2( TimeUtils.parseDate( date2 ) );
        a.setNeedOpenAndNeedClose( new Date() );
        return a;
    }

    @Test
    public void accountsByDateConflictsAndPendingLists()
        throws Exception
    {
        AccountManager am = new AccountManager( con, 1 );
        // Three periods for contract 1: old covers all of 2020, now is open from 2021 and later
        // starts in 2099. On 15.06.2020 only old is active, so the count is 1.
        am.updateAccount( account( 1, "old", "01.01.2020", "31.12.2020" ) );
        am.updateAccount( account( 1, "now", "01.01.2021", null ) );
        am.updateAccount( account( 1, "later", "01.01.2099", null ) );
        assertEquals( 3, am.getContractAccountList( 1 ).size() );
        assertEquals( 1, am.getContractAccountsCount( 1, TimeUtils.parseDate( "15.06.2020" ) ) );
        assertEquals( "now", am.getContractAccountList( 1, new Date() ).get( 0 ).getAccount() );

        // the same name in the same domain conflicts only where the periods meet
        assertEquals( "Обнаружен конфликт E-Mail с договором Д-1", am.checkAccount( account( 2, "old", "31.12.2020", null ) ) );
        // old ends on 31.12.2020, so a period from that day conflicts, and one from 01.01.2021
        // does not.
        assertNull( am.checkAccount( account( 2, "old", "01.01.2021", null ) ) );
        // A period ending 01.01.2021 shares its last day with now, which starts that day.
        assertNotNull( am.checkAccount( account( 2, "now", null, "01.01.2021" ) ) );
        Account self = am.getContractAccountList( 1, new Date() ).get( 0 );
        // An account stored with its id is not reported as conflicting with itself.
        assertNull( am.checkAccount( self ) );

        // Only later waits to open, and it shows up once the date reaches 01.01.2099.
        assertTrue( am.getNeedOpenAccountList( new Date() ).isEmpty() );
        assertEquals( 1, am.getNeedOpenAccountList( TimeUtils.parseDate( "01.01.2099" ) ).size() );
        // Both old and now are flagged, but only old, whose period has ended, is listed as needing
        // to close.
        sql( "UPDATE email_account_1 SET need_close=1 WHERE account IN ('old', 'now')" );
        assertEquals( "old", am.getNeedCloseAccountList( new Date() ).get( 0 ).getAccount() );
        assertEquals( 1, am.getNeedCloseAccountList( new Date() ).size() );
    }
}
