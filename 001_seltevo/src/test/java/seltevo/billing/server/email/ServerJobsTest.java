package seltevo.billing.server.email;

import static org.junit.Assert.*;
import static seltevo.billing.server.email.TestHost.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.modules.email.server.event.AccountCreatedEvent;
import ru.seltevo.bgbilling.modules.email.server.event.AccountDeleteEvent;
import ru.seltevo.bgbilling.modules.email.server.event.AccountUpdateEvent;

/** The admin actions, kernel hooks and tasks as the server host runs them. */
public class ServerJobsTest
{
    /**
     * Uses the same dd.MM.yyyy form as the date parameters of the actions.
     */
    static final String TODAY = new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() );

    @Before
    public void setUp()
        throws Exception
    {
        // closed.period 31.12.2020 makes mailboxChecks expect a "закрытый период" error for an
        // account starting 01.06.2020.
        start( "quota.list=0:Без квоты;100:Малая\nchange.by.status=1\nldap.attribute.1.name=description\nldap.attribute.1.title=Описание\n",
               "closed.period", "31.12.2020" );
        // Contract 2's balance of -150 is below its limit of -100, which the Locker task acts on.
        // The pos values put b.ru before a.ru in the default Domain order.
        sql( "INSERT INTO contract (id, title, comment, balance_limit) VALUES (1, 'Д-1', '', 0), (2, 'Д-2', 'Петров', -100)",
             "INSERT INTO contract_balance (cid, dt, summa) VALUES (1, '2021-01-01', 10), (2, '2021-01-01', -150)",
             "INSERT INTO email_domain_1 (id, name, params, comment, pos) VALUES "
             + "(1, 'a.ru', 'sa.ldap.class=seltevo.billing.server.email.bean.EmptyLDAPDriver', '', 2), "
             + "(2, 'b.ru', 'sa=no.such.Activator\nsa.ldap.class=no.such.Driver', '', 1)" );
    }

    static String ok( Document doc )
    {
        String text = text( doc );
        // On failure the assert message is the full reply text, which shows the error.
        assertTrue( text, text.startsWith( "<data status=\"ok\"" ) );
        return text;
    }

    static String error( Document doc )
    {
        // Compares the status attribute and returns only the error text, for example "Пароль не
        // может быть пустым!".
        assertEquals( text( doc ), "error", doc.getDocumentElement().getAttribute( "status" ) );
        return doc.getDocumentElement().getTextContent();
    }

    /** Creates ivan@a.ru in contract 1 from 01.01.2021. */
    static int create( String... extra )
    {
        String[] pairs = { "action", "UpdateAccount", "cid", "1", "id", "new", "account", "ivan", "domain", "1", "quota", "100",
                           "status", "0", "password", "secret", "date1", "01.01.2021" };
        String[] all = java.util.Arrays.copyOf( pairs, pairs.length + extra.length );
        System.arraycopy( extra, 0, all, pairs.length, extra.length );
        ok( admin( all ) );
        // The greedy leading .* makes the regex capture the last id="..." in AccountTable. With a
        // single account this is that account's id.
        return Integer.parseInt( doc( admin( "action", "AccountTable", "cid", "1" ) ).replaceAll( "(?s).*id=\"(\\d+)\".*", "$1" ) );
    }

    static String doc( Document doc )
    {
        return ok( doc );
    }

    @Test
    public void mailboxesOfContract()
        throws Exception
    {
        // Event 0 is the create and event 1 the update. set_pswd 1 with an empty password is
        // expected to leave an 8-character generated password, checked through GetAccount.
        int id = create();
        assertTrue( ok( admin( "action", "AccountTable", "cid", "1" ) ).contains( "email=\"ivan@a.ru\"" ) );
        assertTrue( host.getDeliveredEvents().get( 0 ) instanceof AccountCreatedEvent );
        assertTrue( ok( admin( "action", "QuotaList" ) ).contains( "<item id=\"100\" title=\"Малая\"/>" ) );
        ok( admin( "action", "UpdateAccount", "cid", "1", "id", "" + id, "account", "ivan", "domain", "1", "quota", "0", "status", "0",
                   "set_pswd", "1", "password", "", "date1", "01.01.2021", "comment", "новый" ) );
        assertTrue( host.getDeliveredEvents().get( 1 ) instanceof AccountUpdateEvent );
        String account = ok( admin( "action", "GetAccount", "id", "" + id ) );
        assertTrue( account, account.matches( ".*comment=\"новый\".*password=\"\\w{8}\".*quota=\"0\".*" ) );
    }

    @Test
    public void mailboxChecks()
        throws Exception
    {
        create();
        // Shared start of an UpdateAccount request for contract 2; join() appends the fields each
        // case varies, and later pairs override earlier ones.
        String[] base = { "action", "UpdateAccount", "cid", "2", "id", "new", "domain", "1", "quota", "0", "status", "0" };
        assertEquals( "Недопустимое название аккаунта!", error( admin( join( base, "account", "iv", "password", "p" ) ) ) );
        assertEquals( "Пароль не может быть пустым!", error( admin( join( base, "account", "petr", "password", "" ) ) ) );
        assertEquals( "Обнаружен конфликт E-Mail с договором Д-1", error( admin( join( base, "account", "ivan", "password", "p", "date1", TODAY ) ) ) );
        assertEquals( "Не найден домен с кодом:7", error( admin( join( base, "account", "petr", "password", "p", "domain", "7" ) ) ) );
        assertTrue( error( admin( join( base, "account", "petr", "password", "p", "date1", "01.06.2020" ) ) ).contains( "закрытый период" ) );
        assertEquals( "Неверные параметры запроса.", error( admin( "action", "UpdateAccount", "cid", "2", "id", "new" ) ) );
        // the activator of b.ru cannot be built: nothing is stored
        assertEquals( "LDAP driver not init: no.such.Driver", error( admin( join( base, "account", "petr", "password", "p", "domain", "2" ) ) ) );
        // a row the database refuses is reported, not taken as saved
        assertTrue( error( admin( join( base, "account", "petr", "password", "p", "comment", "к".repeat( 300 ) ) ) ).contains( "comment" ) );
        // Only the account made by create() exists, so none of the refused requests above left a
        // row.
        assertEquals( "1", query( "SELECT COUNT(*) FROM email_account_1" ) );
    }

    static String[] join( String[] a, String... b )
    {
        // Concatenates a and b into a new array, leaving both inputs unchanged.
        String[] all = java.util.Arrays.copyOf( a, a.length + b.length );
        System.arraycopy( b, 0, all, a.length, b.length );
        return all;
    }

    @Test
    public void deleteMoveForwardsAttributesPassword()
        throws Exception
    {
        int id = create();
        ok( admin( "action", "UpdateForwards", "aid", "" + id, "forwards", "petya@mail.ru;vasya@mail.ru" ) );
        assertTrue( ok( admin( "action", "ForwardList", "aid", "" + id ) ).contains( "<item id=\"vasya@mail.ru\"" ) );
        // The refused "bad" list keeps the two forwards saved before it, as the count of 2 shows.
        assertEquals( "Адрес bad недопустим в пересылке!", error( admin( "action", "UpdateForwards", "aid", "" + id, "forwards", "bad" ) ) );
        assertEquals( "2", query( "SELECT COUNT(*) FROM email_forward_1" ) );

        assertTrue( ok( admin( "action", "AttributeList" ) ).contains( "<list><item id=\"1\" title=\"Описание\"/></list>" ) );
        // "bad" has no id:value form, and the valid pair 1:офис is still stored.
        ok( admin( "action", "UpdateAttributeValues", "aid", "" + id, "values", "1:офис;bad" ) );
        assertTrue( ok( admin( "action", "AttributeValueTable", "aid", "" + id ) ).contains( "title=\"Описание\" value=\"офис\"" ) );
        // a value the database refuses keeps the old ones
        assertTrue( error( admin( "action", "UpdateAttributeValues", "aid", "" + id, "values", "1:" + "о".repeat( 300 ) ) ).contains( "value" ) );
        assertEquals( "офис", query( "SELECT value FROM email_attribute_1" ) );

        ok( admin( "action", "UpdatePassword", "lid", "" + id, "value", "newpass" ) );
        assertEquals( "newpass", query( "SELECT password FROM email_account_1" ) );
        // The module parameter becomes "call" because the later pair overrides params()'s default,
        // and the log entry is recorded for user 1.
        assertTrue( ok( admin( "module", "call", "action", "PasswordLog", "lid", "" + id ) ).contains( "user=\"1\"" ) );
        assertEquals( "Пароль не может быть пустым!", error( admin( "action", "UpdatePassword", "lid", "" + id, "value", "" ) ) );

        // The mask VA finds ivan, so the search ignores case.
        assertTrue( ok( admin( "action", "FindEmail", "mask", "VA", "domain", "1" ) ).contains( "contract=\"Д-1\"" ) );
        assertFalse( ok( admin( "action", "FindEmail", "mask", "x", "domain", "1" ) ).contains( "<row" ) );

        // The move writes a memo to contract 2 naming the address, both contracts and contract 2's
        // comment in brackets.
        ok( admin( "action", "MoveEmail", "id", "" + id, "cid", "1", "cid_to", "2" ) );
        assertEquals( "2", query( "SELECT cid FROM email_account_1" ) );
        assertEquals( "Email ivan@a.ru перенесен из договора Д-1 в договор Д-2 [Петров]", query( "SELECT comment FROM contract_memo WHERE cid=2" ) );
        assertEquals( "Не найден аккаунт с кодом 99", error( admin( "action", "MoveEmail", "id", "99", "cid", "1", "cid_to", "2" ) ) );

        ok( admin( "action", "DeleteAccount", "id", "" + id, "cid", "2" ) );
        assertNull( query( "SELECT id FROM email_account_1" ) );
        AccountDeleteEvent deleted = (AccountDeleteEvent)host.getDeliveredEvents().get( host.getDeliveredEvents().size() - 1 );
        assertEquals( "ivan@a.ru", deleted.getAddress() );
    }

    @Test
    public void domains()
        throws Exception
    {
        // By default b.ru (pos 1) comes before a.ru (pos 2); with the rejected orderBy "id; x",
        // a.ru comes first.
        assertTrue( ok( admin( "action", "Domain" ) ).matches( "(?s).*b\\.ru.*a\\.ru.*" ) );
        assertTrue( ok( admin( "action", "Domain", "orderBy", "id; x" ) ).matches( "(?s).*a\\.ru.*b\\.ru.*" ) );
        assertTrue( ok( admin( "action", "DomainList" ) ).contains( "<domain_list><item id=\"1\" title=\"a.ru\"/><item id=\"2\" title=\"b.ru\"/>" ) );
        // the domain is removed from its mail service too: where that fails, it stays
        assertEquals( "LDAP driver not init: no.such.Driver", error( admin( "action", "DomainDelete", "id", "2" ) ) );
        assertEquals( "2", query( "SELECT COUNT(*) FROM email_domain_1" ) );
        ok( admin( "action", "DomainUpdate", "id", "2", "name", "b.ru", "params", "sa.ldap.class=seltevo.billing.server.email.bean.EmptyLDAPDriver" ) );
        ok( admin( "action", "DomainDelete", "id", "2" ) );
        // Without an id a new domain is created; as the third row it gets id 3.
        ok( admin( "action", "DomainUpdate", "name", "c.ru", "params", "inherit=1", "pos", "3" ) );
        assertTrue( ok( admin( "action", "DomainGet", "id", "3" ) ).contains( "<domain id=\"3\" name=\"c.ru\" pos=\"3\">" ) );
        assertEquals( "Поле 'домен' не может быть пустым.", error( admin( "action", "DomainUpdate", "name", " " ) ) );
        assertEquals( "Неверные параметры запроса.", error( admin( "action", "DomainGet" ) ) );
    }

    @Test
    public void contractDeleteCloseWrapExport()
        throws Exception
    {
        int id = create();
        ok( admin( "action", "UpdateForwards", "aid", "" + id, "forwards", "petya@mail.ru" ) );
        ok( admin( "action", "UpdateAttributeValues", "aid", "" + id, "values", "1:офис" ) );
        String export = ok( kernel( "op", "export", "cid", "1" ) );
        assertTrue( export, export.matches( ".*<domain id=\"1\" name=\"a.ru\"/>.*account=\"ivan\".*email=\"petya@mail.ru\".*value=\"офис\".*" ) );

        // Deleting contract 1 is refused while its account is still open.
        assertEquals( "В договоре имеются активные почтовые аккаунты, удалите их!", error( kernel( "op", "delete", "cid", "1" ) ) );
        // Wrap closes contract 1's account on 31.12.2021 and gives contract 2 an account carrying
        // the same forward and attribute value.
        ok( kernel( "op", "wrap", "cid", "1", "to_cid", "2", "date_open", TODAY, "date_close", "31.12.2021" ) );
        assertEquals( "2021-12-31", query( "SELECT date2 FROM email_account_1 WHERE cid=1" ) );
        assertEquals( "petya@mail.ru", query( "SELECT email FROM email_forward_1 f JOIN email_account_1 a ON a.id=f.aid WHERE a.cid=2" ) );
        assertEquals( "офис", query( "SELECT value FROM email_attribute_1 v JOIN email_account_1 a ON a.id=v.aid WHERE a.cid=2" ) );

        ok( kernel( "op", "close", "cid", "2", "date", "31.12.2099" ) );
        assertEquals( "2099-12-31", query( "SELECT date2 FROM email_account_1 WHERE cid=2" ) );
        // Closing at 01.01.2099 leaves contract 1's earlier end date of 2021-12-31 unchanged; it
        // is not moved later.
        ok( kernel( "op", "close", "cid", "1", "date", "01.01.2099" ) );
        assertEquals( "2021-12-31", query( "SELECT date2 FROM email_account_1 WHERE cid=1" ) );

        // Once its account is closed, the contract is deleted together with that account.
        ok( kernel( "op", "delete", "cid", "1" ) );
        assertNull( query( "SELECT id FROM email_account_1 WHERE cid=1" ) );
        assertNull( query( "SELECT id FROM contract WHERE id=1" ) );
    }

    @Test
    public void lockUnlockAndTasks()
        throws Exception
    {
        int id = create();
        sql( "UPDATE email_account_1 SET cid=2" );
        // Locking sets status 2 and unlocking sets it back to 0.
        ok( kernel( "op", "lock", "cid", "2" ) );
        assertEquals( "2", query( "SELECT status FROM email_account_1" ) );
        ok( kernel( "op", "unlock", "cid", "2" ) );
        assertEquals( "0", query( "SELECT status FROM email_account_1" ) );

        // the balance of contract 2 (-150) is below its limit (-100); contract 1 (10) is not
        sql( "INSERT INTO email_account_1 (cid, account, did, status) VALUES (1, 'keep', 1, 0)" );
        ok( kernel( "op", "task", "class", "seltevo.billing.server.email.Locker", "mid", "1" ) );
        assertEquals( "2", query( "SELECT status FROM email_account_1 WHERE id=" + id ) );
        assertEquals( "0", query( "SELECT status FROM email_account_1 WHERE account='keep'" ) );
        // With mid 0 the task is not run and an error starting "Задача не запущена" is returned.
        assertTrue( error( kernel( "op", "task", "class", "seltevo.billing.server.email.Locker", "mid", "0" ) ).startsWith( "Задача не запущена" ) );

        // an account whose activator fails stays marked for the next run
        sql( "UPDATE email_account_1 SET need_open=1, date1=CURDATE()", "UPDATE email_account_1 SET did=2 WHERE account='keep'",
             "INSERT INTO email_account_1 (cid, account, did, date2, need_close) VALUES (1, 'gone', 1, '2021-01-01', 1)" );
        ok( kernel( "op", "task", "class", "ru.seltevo.bgbilling.modules.email.server.AccountController", "mid", "1" ) );
        assertEquals( "1", query( "SELECT SUM(need_open) + SUM(need_close) FROM email_account_1" ) );
        assertEquals( "1", query( "SELECT need_open FROM email_account_1 WHERE account='keep'" ) );
    }
}
