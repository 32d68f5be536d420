/*
 * Drives the mail module's web cabinet through the test host's web entry point, then checks the
 * returned HTML and the rows in email_account_1 and email_forward_1. The class setup starts the
 * host once with two domains and two permission sets. It binds contract 1 to service 1 and
 * contract 2 to service 2, and gives contract 3 no service. Each test starts with both tables
 * empty and seeds its own mailboxes through account(). The small helpers each build one cabinet
 * action's request parameters.
 */
package seltevo.billing.server.email;

import static org.junit.Assert.*;
import static seltevo.billing.server.email.TestHost.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web cabinet: the contract's own user manages mailboxes, password and forwards.
 * Contract 1 may do all (create 2 in domain 1, forward:1), contract 2 only view, contract 3 nothing.
 */
public class WebCabinetTest
{
    static final String DRIVER = "seltevo.billing.server.email.bean.EmptyLDAPDriver";

    @BeforeClass
    public static void startHost()
        throws Exception
    {
        // The tests show what service 1 grants: contract 1 gets quota 1024 on create, may create
        // only in domain 1, is refused once it owns two mailboxes, and gets one forward per
        // mailbox. Service 2 grants only view.
        start( "mail.domain.1=example.ru\nmail.domain.1.ldap.driver=" + DRIVER + "\nmail.domain.2=example.org\nmail.domain.2.ldap.driver=" + DRIVER
               + "\nservice.1=view;create:2:1:1024;delete;forward:1;password\nservice.2=view\n" );
        // Contract 3 gets no row here, so the tests use it as the contract with no rights at all.
        sql( "INSERT INTO contract_service (cid, mid, sid, date1) VALUES (1, 1, 1, '2020-01-01'), (2, 1, 2, '2020-01-01')" );
    }

    @Before
    public void clean()
        throws Exception
    {
        // Runs before every test, so a count such as "3" in createRefusals covers only the rows
        // that test inserted.
        sql( "DELETE FROM email_account_1", "DELETE FROM email_forward_1" );
    }

    /**
     * The arguments alternate parameter name and value, in the order every caller writes them.
     */
    static String web( String... pairs )
    {
        return host.web( params( pairs ) );
    }

    /**
     * Inserts straight into domain 1 with password old1, without going through the cabinet. date2
     * is spliced in as SQL text, so callers pass "NULL" for an open mailbox or a quoted date such
     * as "'2020-06-01'" for a closed one.
     */
    static void account( int id, int cid, String name, String date2 )
        throws Exception
    {
        sql( "INSERT INTO email_account_1 (id, cid, account, did, password, date1, date2) VALUES (" + id + ", " + cid + ", '" + name
             + "', 1, 'old1', '2020-01-01', " + date2 + ")" );
    }

    /**
     * domain is the domain id: "1" is example.ru, which service 1 allows, and "2" is example.org,
     * which it refuses.
     */
    static String create( String cid, String name, String domain, String p1, String p2 )
    {
        return web( "action", "Account", "cid", cid, "command", "create", "accountName", name, "domain", domain,
                    "accountPassword1", p1, "accountPassword2", p2 );
    }

    static String count( String table )
        throws Exception
    {
        return query( "SELECT COUNT(*) FROM " + table );
    }

    @Test
    public void accountCreatedListedAndDeleted()
        throws Exception
    {
        String page = create( "1", "ivanov", "1", "secret", "secret" );
        assertTrue( page, page.contains( "<td>ivanov@example.ru</td>" ) && page.contains( "name=\"accountPassword2\"" ) );
        // CONCAT_WS checks the owner, the quota set by service 1's create rule and the stored
        // password in one query.
        assertEquals( "1|1024|secret", query( "SELECT CONCAT_WS('|', cid, quota, password) FROM email_account_1 WHERE account='ivanov'" ) );
        String id = query( "SELECT id FROM email_account_1" );
        // The page's delete form carries the id generated by the insert, and the delete request
        // below reuses that id.
        assertTrue( page.contains( "name=\"account\" value=\"" + id + "\"" ) );
        page = web( "action", "Account", "cid", "1", "command", "delete", "account", id );
        assertFalse( page, page.contains( "ivanov@" ) );
        assertEquals( "0", count( "email_account_1" ) );
    }

    @Test
    public void createRefusals()
        throws Exception
    {
        // Each refusal is recognised only by its message. The first three requests fail on
        // mismatched passwords, the name "a!" and domain 2, in that order.
        assertTrue( create( "1", "ivanov", "1", "secret", "other" ).contains( "Пароли не совпадают!" ) );
        assertTrue( create( "1", "a!", "1", "secret", "secret" ).contains( "Недопустимое имя ящика!" ) );
        assertTrue( create( "1", "ivanov", "2", "secret", "secret" ).contains( "Вы не можете создавать ящики в этом домене!" ) );
        // Contract 2 may only view: it is refused, and its page shows neither the create form nor
        // a delete button.
        String page = create( "2", "ivanov", "1", "secret", "secret" );
        assertTrue( page.contains( "Вы больше не можете создавать ящики!" ) );
        assertFalse( page.contains( "accountPassword1" ) || page.contains( "Удалить" ) );
        // ivanov already exists under contract 3, so the name is refused even for another
        // contract. petrov gives contract 1 its first mailbox.
        account( 10, 3, "ivanov", "NULL" );
        account( 11, 1, "petrov", "NULL" );
        page = create( "1", "ivanov", "1", "secret", "secret" );
        // the refusal is thrown after the data: the page still lists the contract's mailboxes
        assertTrue( page, page.contains( "Такой почтовый ящик уже существует!" ) && page.contains( "<td>petrov@example.ru</td>" ) );
        // sidorov brings contract 1 to two mailboxes, the service limit, so even a fresh name is
        // refused.
        account( 12, 1, "sidorov", "NULL" );
        assertTrue( create( "1", "kuznecov", "1", "secret", "secret" ).contains( "Вы больше не можете создавать ящики!" ) );
        // Only rows 10, 11 and 12 exist, so none of the refused creates inserted anything.
        assertEquals( "3", count( "email_account_1" ) );
    }

    @Test
    public void deleteRefusals()
        throws Exception
    {
        account( 20, 2, "petrov", "NULL" );
        account( 21, 3, "sidorov", "NULL" );
        // Contract 2 lacks the delete right. Contract 1 then asks to delete contract 3's mailbox
        // and is told it does not exist, so the lookup is limited to the requesting contract.
        assertTrue( web( "action", "Account", "cid", "2", "command", "delete", "account", "20" ).contains( "Вы не можете удалять аккаунты!" ) );
        assertTrue( web( "action", "Account", "cid", "1", "command", "delete", "account", "21" ).contains( "Аккаунт не существует!" ) );
        assertEquals( "2", count( "email_account_1" ) );
    }

    static String password( String cid, String account, String old, String p1 )
    {
        // The same new password goes into pswd1 and pswd2, so only the old-password check and the
        // rights can refuse the change.
        return web( "action", "Password", "cid", cid, "account", account, "old_pswd", old, "pswd1", p1, "pswd2", p1 );
    }

    @Test
    public void passwordChanged()
        throws Exception
    {
        account( 30, 1, "ivanov", "NULL" );
        String page = password( "1", "30", "old1", "new2" );
        // The answer page keeps the changed mailbox selected in its list and offers the form
        // again.
        assertTrue( page, page.contains( "<option value=\"30\" selected>ivanov@example.ru</option>" ) && page.contains( "name=\"old_pswd\"" ) );
        assertEquals( "new2", query( "SELECT password FROM email_account_1" ) );
    }

    @Test
    public void passwordRefusals()
        throws Exception
    {
        account( 31, 1, "ivanov", "NULL" );
        account( 32, 2, "petrov", "NULL" );
        // A set date2 marks the mailbox's period as closed, and the test expects edits to be
        // refused for it.
        account( 33, 1, "closed", "'2020-06-01'" );
        String page = password( "1", "31", "wrong", "new2" );
        // a refusal still offers the contract's mailboxes
        assertTrue( page, page.contains( "Неверно введен старый пароль!" ) && page.contains( "ivanov@example.ru" ) );
        assertTrue( password( "2", "32", "old1", "new2" ).contains( "У вас нет прав на смену пароля!" ) );
        assertTrue( password( "1", "33", "old1", "new2" ).contains( "Нельзя редактировать аккаунт с закрытым периодом!" ) );
        // another contract's mailbox is not changed
        password( "3", "31", "old1", "new2" );
        // Three rows still hold old1: the wrong old password, the missing right, the closed period
        // and the contract with no service all left their target unchanged.
        assertEquals( "3", query( "SELECT COUNT(*) FROM email_account_1 WHERE password='old1'" ) );
    }

    static String forward( String cid, String account, String command, String forward )
    {
        return web( "action", "Forward", "cid", cid, "account", account, "command", command, "forward", forward );
    }

    @Test
    public void forwardAddedAndDeleted()
        throws Exception
    {
        account( 40, 1, "ivanov", "NULL" );
        String page = forward( "1", "40", "add", "ivanov@mail.org" );
        assertTrue( page, page.contains( "<td>ivanov@mail.org</td>" ) && page.contains( "name=\"forward\" value=\"ivanov@mail.org\"" ) );
        // aid ties the forward to mailbox 40.
        assertEquals( "40 ivanov@mail.org", query( "SELECT CONCAT(aid, ' ', email) FROM email_forward_1" ) );
        forward( "1", "40", "delete", "ivanov@mail.org" );
        assertEquals( "0", count( "email_forward_1" ) );
    }

    @Test
    public void forwardRefusals()
        throws Exception
    {
        account( 41, 1, "ivanov", "NULL" );
        account( 42, 3, "sidorov", "NULL" );
        String page = forward( "1", "41", "add", "x@y" );
        // "x@y" is refused as a forward address. The add form is still offered because the mailbox
        // has no forward yet.
        assertTrue( page, page.contains( "Недопустимое значение адреса пересылки!" ) && page.contains( "value=\"add\"" ) );
        // at forward:1 the page offers no add form once the mailbox has one
        assertFalse( forward( "1", "41", "add", "first@mail.org" ).contains( "value=\"add\"" ) );
        // With one forward stored, forward:1 refuses the second.
        assertTrue( forward( "1", "41", "add", "second@mail.org" ).contains( "Вы не можете добавлять пересылки!" ) );
        // Contract 1 targets contract 3's mailbox 42; the final check shows no row was added for
        // it.
        forward( "1", "42", "add", "other@mail.org" );
        assertEquals( "first@mail.org", query( "SELECT GROUP_CONCAT(email) FROM email_forward_1" ) );
    }

    @Test
    public void menuByPermissions()
    {
        // The kernel menu for contract 1 has no disabled entry.
        assertFalse( text( kernel( "op", "menu", "cid", "1" ) ).contains( "disabled=\"true\"" ) );
        String menu = text( kernel( "op", "menu", "cid", "2" ) );
        // Contract 2 has entry 1 enabled and entries 2 and 3 disabled, which matches its view-only
        // service. Contract 3 has no entry enabled.
        assertTrue( menu, menu.contains( "disabled=\"false\" id=\"1\"" ) && menu.contains( "disabled=\"true\" id=\"2\"" ) && menu.contains( "disabled=\"true\" id=\"3\"" ) );
        assertFalse( text( kernel( "op", "menu", "cid", "3" ) ).contains( "disabled=\"false\"" ) );
        String page = web( "action", "Account", "cid", "2" );
        // The cabinet page for contract 2 links to the Account action but not to Password.
        assertTrue( page, page.contains( "action=Account&amp;cid=2\">" ) && !page.contains( "action=Password&amp;cid=2" ) );
    }
}
