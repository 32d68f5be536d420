/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package seltevo.billing.module.services;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

/**
 * A panel of a module: the module instance and contract it works on, requests to the server, and
 * the editor of a contract's service: tabs named in the module's client descriptor, opened by
 * initServiceSubPanel and closed by actionPerformed (restore, ok, cancel, help).
 */
public class ServicePanel
    extends JPanel
{
    /** Set by loadModule before the host makes the module's panels. */
    private static String server;
    private static String currentModule;
    private static int currentMid = -1;
    private static Document currentDoc;

    protected String module = currentModule;
    protected int mid = currentMid;
    protected int cid = -1;
    protected String id;
    protected boolean init;
    protected String rb_name = currentModule;
    protected Document moduleDoc = currentDoc;
    protected CardLayout cardLayout1 = new CardLayout();
    protected JTabbedPane editorsTabbedPane = new JTabbedPane();

    private boolean editing;

    /**
     * Loads the client descriptor /&lt;module&gt;/client.xml of the module instance mid whose server
     * answers at serverUrl (/admin).
     */
    public static Document loadModule( String serverUrl, String name, int instance )
        throws Exception
    {
        try( InputStream in = ServicePanel.class.getResourceAsStream( "/" + name + "/client.xml" ) )
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( true );
            currentDoc = factory.newDocumentBuilder().parse( in );
        }
        server = serverUrl;
        currentModule = name;
        currentMid = instance;
        return currentDoc;
    }

    public static Document getDescriptor()
    {
        return currentDoc;
    }

    /**
     * A panel of the module's class of that name (the kernel loads the module's classes by name).
     */
    public static ServicePanel create( String className )
    {
        try
        {
            return (ServicePanel)Class.forName( className ).getConstructor().newInstance();
        }
        catch( ReflectiveOperationException e )
        {
            throw new IllegalStateException( className, e );
        }
    }

    public void setContractId( int cid )
    {
        this.cid = cid;
    }

    /**
     * Runs a tool bar command of the host: newItem, editItem, deleteItem or setData.
     */
    public void perform( String command )
    {
        if( "newItem".equals( command ) )
            newItem();
        else if( "editItem".equals( command ) )
            editItem();
        else if( "deleteItem".equals( command ) )
            deleteItem();
        else if( "setData".equals( command ) )
            setData();
    }

    public void setData()
    {
    }

    /**
     * Saves the panel's input; false keeps the editor open.
     */
    public boolean updateData()
    {
        return true;
    }

    public void newItem()
    {
    }

    public void editItem()
    {
    }

    public void deleteItem()
    {
    }

    /**
     * The editor's tabs of the module's client descriptor (editor/tab: class, title).
     */
    protected void setTabbedPanel()
    {
        for( Element tab : XMLUtils.selectElements( moduleDoc, "/module/editor/tab" ) )
            editorsTabbedPane.addTab( tab.getAttribute( "title" ), create( tab.getAttribute( "class" ) ) );
    }

    /**
     * Opens the editor's tabs for the item id (0: a new one) of this contract: each loads its data.
     */
    protected void initServiceSubPanel( JTabbedPane pane, int id )
    {
        editing = true;
        for( Component c : pane.getComponents() )
        {
            if( c instanceof ServicePanel )
            {
                ServicePanel panel = (ServicePanel)c;
                panel.module = module;
                panel.mid = mid;
                panel.cid = cid;
                panel.id = String.valueOf( id );
                panel.setData();
            }
        }
        if( pane.getTabCount() > 0 )
            pane.setSelectedIndex( 0 );
    }

    /**
     * The editor's buttons: ok saves every tab (the first refusing one stays shown) and goes back to
     * the list, cancel goes back, restore reloads the tabs, help shows the descriptor's help.
     */
    public void actionPerformed( ActionEvent e )
    {
        String command = e.getActionCommand();
        if( "ok".equals( command ) )
        {
            for( Component c : editorsTabbedPane.getComponents() )
            {
                if( c instanceof ServicePanel && !( (ServicePanel)c ).updateData() )
                {
                    editorsTabbedPane.setSelectedComponent( c );
                    return;
                }
            }
            editing = false;
            cardLayout1.show( this, "table" );
            setData();
        }
        else if( "cancel".equals( command ) )
        {
            editing = false;
            cardLayout1.show( this, "table" );
        }
        else if( "restore".equals( command ) )
        {
            for( Component c : editorsTabbedPane.getComponents() )
                if( c instanceof ServicePanel )
                    ( (ServicePanel)c ).setData();
        }
        else if( "help".equals( command ) )
        {
            JOptionPane.showMessageDialog( this, XMLUtils.selectElement( moduleDoc, "/module/editor" ).getAttribute( "help" ), "Помощь",
                                           JOptionPane.INFORMATION_MESSAGE );
        }
    }

    /**
     * While the editor is open, tells to finish it first.
     */
    protected void showMessageDialog()
    {
        if( editing )
            JOptionPane.showMessageDialog( this, "Сначала закончите редактирование: OK или Отмена.", "Сообщение", JOptionPane.INFORMATION_MESSAGE );
    }

    /**
     * The reply of the server to the request: its data element, status "ok" or "error" (a failed
     * connection gives "error" too).
     */
    protected Document getDocument( Request request )
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL( server + "/admin" ).openConnection();
            connection.setDoOutput( true );
            connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
            try( OutputStream out = connection.getOutputStream() )
            {
                out.write( request.toQuery().getBytes( StandardCharsets.UTF_8 ) );
            }
            try( InputStream in = connection.getInputStream() )
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware( true );
                return factory.newDocumentBuilder().parse( in );
            }
        }
        catch( Exception e )
        {
            Document doc = XMLUtils.newDocument();
            Element data = doc.createElement( "data" );
            data.setAttribute( "status", "error" );
            data.setTextContent( "Нет связи с сервером " + server + ": " + e );
            doc.appendChild( data );
            return doc;
        }
    }

    /**
     * A popup menu of the table: new, edit, delete.
     */
    protected JPopupMenu createPopupMenu( BGTable table )
    {
        JPopupMenu menu = new JPopupMenu();
        String[][] items = { { "Новый", "newItem" }, { "Изменить", "editItem" }, { "Удалить", "deleteItem" } };
        for( String[] item : items )
        {
            JMenuItem menuItem = new JMenuItem( item[0] );
            menuItem.addActionListener( e -> perform( item[1] ) );
            menu.add( menuItem );
        }
        table.setComponentPopupMenu( menu );
        return menu;
    }

    /**
     * Adds to the menu the move of the selected row to another contract: asks for the target
     * contract and sends the action with param = the row's value in column and cid_to, then
     * reloads.
     */
    protected void initTransferContractPopup( JPopupMenu menu, BGTable table, String action, String column, String param )
    {
        JMenuItem item = new JMenuItem( "Перенести в другой договор..." );
        item.addActionListener( e -> {
            String rowId = ClientUtils.getRowId( table, "Выберите строку", column );
            if( rowId == null )
                return;
            String to = JOptionPane.showInputDialog( this, "Код договора, в который перенести:", "Перенос", JOptionPane.QUESTION_MESSAGE );
            if( Utils.isBlankString( to ) )
                return;
            Request request = new Request();
            request.setModule( module );
            request.setAction( action );
            request.setModuleId( mid );
            request.setContractId( cid );
            request.setAttribute( param, rowId );
            request.setAttribute( "cid_to", to.trim() );
            if( ClientUtils.checkStatus( getDocument( request ) ) )
                setData();
        } );
        menu.addSeparator();
        menu.add( item );
    }
}
