/*
 * Drives the module's operator Swing panels end to end against a live test host. Setup starts the
 * host with a quota list, two LDAP attributes and two domains, and inserts contracts 1 to 7. It
 * then has the host listen on a free local port and points ServicePanel.loadModule at it. Tests
 * open windows through ClientHost, reach widgets by walking the component tree or reading private
 * fields by reflection, and check results in the panel tables and by SQL. Modal JOptionPane
 * dialogs would block the test thread, so a daemon watcher records each dialog's message in said
 * and answers with answer. Each test resets both before it runs and disposes its frames
 * afterwards. Tests use their own contracts or account names.
 */
package seltevo.billing.module.services.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.email.TestHost.admin;
import static seltevo.billing.server.email.TestHost.query;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.host.ClientHost;
import ru.seltevo.bgbilling.modules.email.client.DomainServiceConfig;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGControlPanelStringInput;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;
import seltevo.billing.server.email.TestHost;

/**
 * The operator's panels against a server host on a free port, as the client host joins
 * them; modal dialogs are read and answered by a watcher thread. Needs a display (xvfb-run).
 */
public class PanelsTest
{
    /**
     * Messages of the answered dialogs, in order. The watcher thread appends while the test thread
     * reads and clears, hence the concurrent list.
     */
    static final List<String> said = new CopyOnWriteArrayList<String>();
    /** The answer to the next dialogs: an option, or the text of an input dialog. */
    static volatile Object answer = JOptionPane.YES_OPTION;

    @BeforeClass
    public static void start()
        throws Exception
    {
        // Without a display the class is skipped rather than failed.
        Assume.assumeFalse( "no display: run under xvfb-run", GraphicsEnvironment.isHeadless() );
        // The quota list pairs byte values with labels. Index 0 shows as "Без квоты" and index 1
        // as "10 МБ" in the tables. Attribute ids 1 and 2 reappear in the attribute tables, for
        // example "2|Телефон|123".
        TestHost.start( "quota.list=0:Без квоты;10485760:10 МБ\nldap.attribute.1.name=description\nldap.attribute.1.title=Описание\nldap.attribute.2.name=phone\nldap.attribute.2.title=Телефон\n"
                        + "sa=ru.seltevo.bgbilling.modules.email.server.bean.LdapEmailServiceActivator\nmail.domain.1=example.ru\n"
                        + "mail.domain.1.ldap.driver=seltevo.billing.server.email.bean.EmptyLDAPDriver\nmail.domain.2=1:example.com\n" );
        // The titles appear in the moved-mailbox memo and in the search results, for example
        // "Д-7".
        TestHost.sql( "INSERT INTO contract (id, title) VALUES (1,'Д-1'),(2,'Д-2'),(3,'Д-3'),(4,'Д-4'),(5,'Д-5'),(6,'Д-6'),(7,'Д-7')" );
        // Port 0 lets the system pick a free port; the actual port is read back from the bound
        // address.
        int port = TestHost.host.listen( "127.0.0.1", 0 ).getAddress().getPort();
        ServicePanel.loadModule( "http://127.0.0.1:" + port, "email", 1 );
        // Every 20 ms the watcher looks through all windows for a showing JDialog that contains a
        // JOptionPane.
        Thread watcher = new Thread( () -> {
            while( true )
            {
                for( Window w : Window.getWindows() )
                {
                    JOptionPane pane = w instanceof JDialog && w.isShowing() ? find( w, JOptionPane.class ) : null;
                    // answered when seen the second time: the pane resets its value as it is shown
                    Object seen = pane == null ? null : pane.getClientProperty( "seen" );
                    // On the first sighting the pane is only marked.
                    if( pane != null && seen == null )
                        pane.putClientProperty( "seen", 1 );
                    else if( pane != null && seen.equals( 1 ) )
                    {
                        // Marking it 2 ensures each dialog is answered once, even if it stays
                        // visible for a few more polls.
                        pane.putClientProperty( "seen", 2 );
                        said.add( String.valueOf( pane.getMessage() ) );
                        // The answer is read once here, so a later change by the test thread only
                        // affects the next dialog.
                        Object a = answer;
                        // The value is set on the event thread. For an input dialog the text goes
                        // in as the input value and the pane closes with OK_OPTION, as when "4" is
                        // typed as the target contract. Otherwise the option itself, YES or NO,
                        // becomes the value.
                        SwingUtilities.invokeLater( () -> {
                            pane.setInputValue( a );
                            pane.setValue( pane.getWantsInput() ? JOptionPane.OK_OPTION : a );
                        } );
                    }
                }
                try
                {
                    Thread.sleep( 20 );
                }
                catch( InterruptedException e )
                {
                    // An interrupt ends the watcher. Being a daemon, it also never keeps the JVM
                    // alive.
                    return;
                }
            }
        } );
        watcher.setDaemon( true );
        watcher.start();
    }

    @After
    public void close()
    {
        // Only JFrames are disposed, so each test opens fresh contract and configuration windows.
        // frame() looks only at showing frames.
        for( Frame f : Frame.getFrames() )
            if( f instanceof JFrame )
                f.dispose();
    }

    @Before
    public void clear()
    {
        said.clear();
        // Dialogs are confirmed unless a test sets another answer.
        answer = JOptionPane.YES_OPTION;
    }

    @Test
    public void mailboxesListedCreatedAndEdited()
        throws Exception
    {
        ServicePropertiesPanel p = contract( 1 );
        p.newItem();
        SPP_General g = find( p, SPP_General.class );
        text( g, "account_TF", "ivanov" );
        // With generate selected, no password is typed; the check below only requires a non-empty
        // stored password.
        this.<AbstractButton>get( g, "generate" ).setSelected( true );
        ok( p );
        String password = query( "SELECT password FROM email_account_1 WHERE account='ivanov'" );
        assertTrue( password, password.length() > 0 );
        // A row reads address|status|quota label|…. The new mailbox shows "открыт" and quota 0's
        // label.
        assertTrue( cells( p ), cells( p ).contains( "ivanov@example.ru|открыт|Без квоты|" ) );

        select( p, "ivanov" );
        p.editItem();
        assertEquals( "ivanov", this.<JTextField>get( g, "account_TF" ).getText() );
        // When editing, the name field is filled but disabled, so the name can't be changed.
        assertFalse( this.<JTextField>get( g, "account_TF" ).isEnabled() );
        text( g, "comment_TA", "рабочий" );
        this.<JComboBox<?>>get( g, "quota_CB" ).setSelectedIndex( 1 );
        ok( p );
        assertTrue( cells( p ), cells( p ).contains( "ivanov@example.ru|открыт|10 МБ|" ) && cells( p ).endsWith( "|рабочий" ) );
        // Saving without touching the password fields keeps the stored password.
        assertEquals( password, query( "SELECT password FROM email_account_1 WHERE account='ivanov'" ) );
        // The whole create-and-edit path raised no dialog.
        assertEquals( List.of(), said );
    }

    @Test
    public void generalChecksPeriodPasswordsAndServerRefusal()
        throws Exception
    {
        ServicePropertiesPanel p = contract( 1 );
        p.newItem();
        SPP_General g = find( p, SPP_General.class );
        text( g, "account_TF", "a!" );
        // An empty start date is reported first, even though the name "a!" is also invalid.
        this.<BGControlPanelPeriod>get( g, "period" ).setDateString1( "" );
        ok( p );
        this.<BGControlPanelPeriod>get( g, "period" ).setDateString1( "01.01.2026" );
        text( g, "password1_TF", "one" );
        text( g, "password2_TF", "twoo" );
        ok( p );
        text( g, "password2_TF", "two" );
        ok( p );
        text( g, "password1_TF", "two" );
        ok( p );
        // There is one message per OK press. "one"/"twoo" and "one"/"two" both fail the password
        // match. The fourth press, with equal passwords, ends on the account-name message.
        assertEquals( List.of( "Укажите начало периода!", "Пароли не совпадают", "Пароли не совпадают", "Недопустимое название аккаунта!" ), said );
        // After the refusals the editor stays open, and the database has no row.
        assertTrue( this.<JPanel>get( p, "editorPanel" ).isVisible() );
        assertEquals( "0", query( "SELECT COUNT(*) FROM email_account_1 WHERE cid=1 AND account='a!'" ) );
    }

    @Test
    public void mailboxDeletedAfterYes()
        throws Exception
    {
        create( 2, "petrov" );
        ServicePropertiesPanel p = contract( 2 );
        // With nothing selected, delete only asks for a selection.
        p.deleteItem();
        select( p, "petrov" );
        answer = JOptionPane.NO_OPTION;
        p.deleteItem();
        // Answering NO keeps the mailbox; the later YES removes it from the table and the
        // database.
        assertTrue( cells( p ).contains( "petrov@" ) );
        answer = JOptionPane.YES_OPTION;
        p.deleteItem();
        assertEquals( said.toString(), "", cells( p ) );
        assertEquals( List.of( "Выберите E-Mail", "Удалить аккаунт?", "Удалить аккаунт?" ), said );
        assertEquals( "0", query( "SELECT COUNT(*) FROM email_account_1 WHERE account='petrov'" ) );
    }

    @Test
    public void mailboxMovedByPopup()
        throws Exception
    {
        create( 3, "sidorov" );
        ServicePropertiesPanel p = contract( 3 );
        select( p, "sidorov" );
        // The popup's last item asks for the target contract through an input dialog; "4" is the
        // text the watcher types.
        answer = "4";
        JPopupMenu menu = find( p, BGTable.class ).getComponentPopupMenu();
        ( (AbstractButton)menu.getComponent( menu.getComponentCount() - 1 ) ).doClick( 0 );
        assertEquals( "", cells( p ) );
        assertEquals( "4", query( "SELECT cid FROM email_account_1 WHERE account='sidorov'" ) );
        // The mailbox leaves contract 3's table and gets cid 4. Two memo rows mention the address
        // followed by both contract titles.
        assertEquals( "2", query( "SELECT COUNT(*) FROM contract_memo WHERE comment LIKE '%sidorov@example.ru%Д-3%Д-4%'" ) );
    }

    @Test
    public void forwardsEditedAndChecked()
        throws Exception
    {
        create( 5, "forwarded" );
        ServicePropertiesPanel p = edit( 5, "forwarded" );
        SPP_Forward f = find( p, SPP_Forward.class );
        BGControlPanelStringInput in = find( f, BGControlPanelStringInput.class );
        // Each address goes through the forward editor. "ab" and "@ab" are refused with the format
        // message, and only the third is accepted.
        for( String address : new String[] { "ab", "@ab", "boss@mail.example" } )
        {
            button( f, "newItem" ).doClick( 0 );
            in.setValue( address );
            button( in, "ok" ).doClick( 0 );
        }
        assertEquals( List.of( "Неверный формат E-Mail!", "Неверный формат E-Mail!" ), said );
        ok( p );
        // The accepted forward reaches email_forward_1 only once OK is pressed on the whole panel.
        assertEquals( "boss@mail.example", query( "SELECT email FROM email_forward_1 f JOIN email_account_1 a ON a.id=f.aid WHERE account='forwarded'" ) );
    }

    @Test
    public void attributeAdded()
        throws Exception
    {
        create( 5, "attr" );
        ServicePropertiesPanel p = edit( 5, "attr" );
        SPP_Attributes a = find( p, SPP_Attributes.class );
        button( a, "newItem" ).doClick( 0 );
        // Index 1 picks the second attribute, id 2, shown in the table as id|title|value.
        this.<JComboBox<?>>get( a, "attributeCombo" ).setSelectedIndex( 1 );
        text( a, "attributeValue", "123" );
        button( a, "ok" ).doClick( 0 );
        assertEquals( "2|Телефон|123", cells( find( a, BGTable.class ) ) );
        ok( p );
        assertEquals( "2:123", query( "SELECT CONCAT(attr_id, ':', value) FROM email_attribute_1 v JOIN email_account_1 a ON a.id=v.aid WHERE account='attr'" ) );
    }

    @Test
    public void attributeRowsEditedAndDeleted()
        throws Exception
    {
        create( 5, "attr2" );
        // The values string holds attr_id:value pairs ended by ';', so this seeds attribute 1 =
        // old and attribute 2 = tel.
        admin( "action", "UpdateAttributeValues", "aid", id( "attr2" ), "values", "1:old;2:tel;" );
        ServicePropertiesPanel p = edit( 5, "attr2" );
        SPP_Attributes a = find( p, SPP_Attributes.class );
        BGTable table = find( a, BGTable.class );
        assertEquals( "1|Описание|old\n2|Телефон|tel", cells( table ) );
        table.setRowSelectionInterval( 0, 0 );
        button( a, "editItem" ).doClick( 0 );
        text( a, "attributeValue", "new" );
        button( a, "ok" ).doClick( 0 );
        table.setRowSelectionInterval( 1, 1 );
        button( a, "deleteItem" ).doClick( 0 );
        // Row 0 was edited to "new" and row 1 deleted. After OK only "1:new" is stored.
        assertEquals( "1|Описание|new", cells( table ) );
        ok( p );
        assertEquals( "1:new", query( "SELECT GROUP_CONCAT(attr_id, ':', value) FROM email_attribute_1 v JOIN email_account_1 a ON a.id=v.aid WHERE account='attr2'" ) );
    }

    @Test
    public void attributeEditorKeepsItsRowAfterDelete()
        throws Exception
    {
        create( 6, "extra" );
        admin( "action", "UpdateAttributeValues", "aid", id( "extra" ), "values", "1:old;2:tel;" );
        ServicePropertiesPanel p = edit( 6, "extra" );
        SPP_Attributes a = find( p, SPP_Attributes.class );
        BGTable table = find( a, BGTable.class );
        // An editor opened for a new row keeps its target while another row is deleted. OK then
        // appends the new row after the remaining one.
        button( a, "newItem" ).doClick( 0 );
        this.<JComboBox<?>>get( a, "attributeCombo" ).setSelectedIndex( 0 );
        text( a, "attributeValue", "new" );
        table.setRowSelectionInterval( 0, 0 );
        button( a, "deleteItem" ).doClick( 0 );
        button( a, "ok" ).doClick( 0 );
        assertEquals( "2|Телефон|tel\n1|Описание|new", cells( table ) );
        table.setRowSelectionInterval( 1, 1 );
        button( a, "editItem" ).doClick( 0 );
        text( a, "attributeValue", "newer" );
        // The edit was opened on row 1, the row added above; deleting row 0 before OK still
        // applies the edit to that row, leaving only "newer".
        table.setRowSelectionInterval( 0, 0 );
        button( a, "deleteItem" ).doClick( 0 );
        button( a, "ok" ).doClick( 0 );
        assertEquals( "1|Описание|newer", cells( table ) );
    }

    @Test
    public void passwordLogShown()
        throws Exception
    {
        create( 6, "logged" );
        admin( "action", "UpdatePassword", "lid", id( "logged" ), "value", "newpass1" );
        ServicePropertiesPanel p = edit( 6, "logged" );
        String log = cells( find( find( p, SPP_Password.class ), BGTable.class ) );
        // One password change gives one log row: a dd.MM.yyyy HH:mm:ss timestamp and "1".
        assertTrue( log, log.matches( "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\\|1" ) );
    }

    @Test
    public void mailboxFoundAndContractOpened()
        throws Exception
    {
        create( 7, "findme" );
        Frame config = config();
        EmailServiceConfigFind f = find( config, EmailServiceConfigFind.class );
        // The upper-case mask "INDM" finds "findme", so the search matches part of the name
        // whatever the case.
        text( f, "mask_TF", "INDM" );
        button( f, ">>" ).doClick( 0 );
        BGTable table = find( f, BGTable.class );
        // A row reads contract id|title|empty cell|address|status|quota label.
        assertEquals( "7|Д-7||findme@example.ru|открыт|Без квоты", cells( table ) );
        table.setRowSelectionInterval( 0, 0 );
        ( (AbstractButton)this.<JPopupMenu>get( f, "rcMenu" ).getComponent( 0 ) ).doClick( 0 );
        // The popup's first item opens the found contract's window, looked up by title.
        Frame opened = frame( "Договор 7: E-Mail" );
        assertTrue( cells( find( opened, ServicePropertiesPanel.class ) ).contains( "findme@example.ru" ) );
    }

    @Test
    public void domainsListedSortedAddedEditedDeleted()
        throws Exception
    {
        DomainServiceConfig d = domains();
        // orderBy index 1 puts example.com first and index 2 puts example.ru first.
        this.<JComboBox<?>>get( d, "orderBy" ).setSelectedIndex( 1 );
        assertEquals( "example.com", first( d ) );
        this.<JComboBox<?>>get( d, "orderBy" ).setSelectedIndex( 2 );
        assertEquals( "example.ru", first( d ) );
        d.newItem();
        // The editor field holds a Future; get() waits until the editor exists.
        Object editor = this.<Future<?>>get( d, "editor" ).get();
        text( editor, "name", "example.org" );
        text( editor, "pos", "5" );
        text( editor, "params", "inherit=1" );
        button( (Container)editor, "ok" ).doClick( 0 );
        // The new row is …|name|position|comment|params, with the comment still empty.
        assertTrue( cells( d ), cells( d ).contains( "|example.org|5||inherit=1" ) );

        select( d, "example.org" );
        d.editItem();
        assertEquals( "example.org", this.<JTextComponent>get( editor, "name" ).getText() );
        text( editor, "comment", "новый" );
        button( (Container)editor, "ok" ).doClick( 0 );
        assertTrue( cells( d ), cells( d ).contains( "|example.org|5|новый|inherit=1" ) );

        select( d, "example.org" );
        // Deleting asks once for confirmation, which the watcher answers YES.
        d.deleteItem();
        assertFalse( cells( d ).contains( "example.org" ) );
        assertEquals( List.of( "Вы действительно хотите удалить домен?" ), said );
        assertEquals( "0", query( "SELECT COUNT(*) FROM email_domain_1 WHERE name='example.org'" ) );
    }

    @Test
    public void domainPositionChecked()
        throws Exception
    {
        DomainServiceConfig d = domains();
        d.newItem();
        Object editor = this.<Future<?>>get( d, "editor" ).get();
        text( editor, "name", "bad.org" );
        text( editor, "pos", "x" );
        button( (Container)editor, "ok" ).doClick( 0 );
        // A non-numeric position raises one message. The editor stays open and no row is saved.
        assertEquals( List.of( "Позиция не является цифрой!" ), said );
        assertTrue( ( (Component)editor ).isVisible() );
        assertEquals( "0", query( "SELECT COUNT(*) FROM email_domain_1 WHERE name='bad.org'" ) );
    }

    // --- the client host's part and helpers

    static void create( int cid, String account )
    {
        // Creates the mailbox straight through the admin action, with id "new", a fixed password
        // and a fixed start date, without opening any panel.
        admin( "action", "UpdateAccount", "cid", String.valueOf( cid ), "id", "new", "account", account, "domain", "1", "quota", "0",
               "status", "0", "password", "secret1", "date1", "01.01.2026" );
    }

    static String id( String account )
        throws Exception
    {
        // The name is spliced into the SQL. Callers pass only the tests' fixed names.
        return query( "SELECT id FROM email_account_1 WHERE account='" + account + "'" );
    }

    static ServicePropertiesPanel contract( int cid )
    {
        // Returns the first ServicePropertiesPanel found in the window that ClientHost opens for
        // the contract.
        return find( ClientHost.openContract( cid ), ServicePropertiesPanel.class );
    }

    /** The contract's panel with the account's editor open. */
    static ServicePropertiesPanel edit( int cid, String account )
    {
        ServicePropertiesPanel p = contract( cid );
        select( p, account );
        p.editItem();
        return p;
    }

    /** Opens the module's configuration window by the contract window's menu entry. */
    static Frame config()
    {
        ( (JMenuItem)ClientHost.openContract( 1 ).getJMenuBar().getMenu( 0 ).getItem( 0 ) ).doClick( 0 );
        // Found by title among the showing frames after the menu click.
        return frame( "Настройка модуля E-Mail" );
    }

    static DomainServiceConfig domains()
    {
        Frame config = config();
        // The domain list is on the configuration window's second tab.
        find( config, JTabbedPane.class ).setSelectedIndex( 1 );
        return find( config, DomainServiceConfig.class );
    }

    static Frame frame( String title )
    {
        // If several showing frames share the title, the last one in Frame.getFrames() wins; with
        // none it returns null.
        Frame result = null;
        for( Frame f : Frame.getFrames() )
            if( f.isShowing() && f.getTitle().equals( title ) )
                result = f;
        return result;
    }

    void ok( ServicePanel p )
    {
        // The OK button is looked up by action command inside the panel's private controlPanel.
        button( this.<Container>get( p, "controlPanel" ), "ok" ).doClick( 0 );
    }

    static String first( Container c )
    {
        // Column 1 of row 0; the domain tests use it for the first listed domain name.
        return String.valueOf( find( c, BGTable.class ).getValueAt( 0, 1 ) );
    }

    static void select( Container c, String text )
    {
        // Matches a substring of the joined row, and the last matching row ends up selected.
        // Without a match the selection is left as it was.
        BGTable table = find( c, BGTable.class );
        for( int r = 0; r < table.getRowCount(); r++ )
            if( row( table, r ).contains( text ) )
                table.setRowSelectionInterval( r, r );
    }

    static String cells( Container c )
    {
        // Takes a table itself or the first table inside the container.
        BGTable table = c instanceof BGTable ? (BGTable)c : find( c, BGTable.class );
        List<String> rows = new ArrayList<String>();
        for( int r = 0; r < table.getRowCount(); r++ )
            rows.add( row( table, r ) );
        // Rows are joined by newlines and cells by '|'. String.valueOf turns an empty cell's null
        // into "null".
        return String.join( "\n", rows );
    }

    static String row( BGTable table, int r )
    {
        List<String> cells = new ArrayList<String>();
        for( int c = 0; c < table.getColumnCount(); c++ )
            cells.add( String.valueOf( table.getValueAt( r, c ) ) );
        return String.join( "|", cells );
    }

    static AbstractButton button( Container c, String command )
    {
        // Depth-first through the children in order; returns the first button whose action command
        // equals command, or null.
        for( Component child : c.getComponents() )
        {
            if( child instanceof AbstractButton && command.equals( ( (AbstractButton)child ).getActionCommand() ) )
                return (AbstractButton)child;
            AbstractButton result = child instanceof Container ? button( (Container)child, command ) : null;
            if( result != null )
                return result;
        }
        return null;
    }

    static <T> T find( Container c, Class<T> type )
    {
        for( Component child : c.getComponents() )
        {
            // Depth-first in child order, without testing c itself. When several match, the first
            // one in the tree is returned, so callers depend on the layout order.
            if( type.isInstance( child ) )
                return type.cast( child );
            T result = child instanceof Container ? find( (Container)child, type ) : null;
            if( result != null )
                return result;
        }
        return null;
    }

    void text( Object o, String field, String text )
    {
        this.<JTextComponent>get( o, field ).setText( text );
    }

    @SuppressWarnings( "unchecked" )
    <T> T get( Object o, String name )
    {
        // Walks up the superclasses, so private fields declared in a parent class are found as
        // well. This works for any object, such as the domain editor. A missing field throws
        // IllegalArgumentException carrying the name.
        for( Class<?> c = o.getClass(); c != null; c = c.getSuperclass() )
        {
            try
            {
                Field f = c.getDeclaredField( name );
                f.setAccessible( true );
                return (T)f.get( o );
            }
            catch( ReflectiveOperationException e )
            {
            }
        }
        throw new IllegalArgumentException( name );
    }
}
