/* Stand-in of the billing kernel's client (not the real kernel): a window for one contract with the
 * module's contract panel, as the billing client shows it, talking to the server host over HTTP. */
package ru.seltevo.bgbilling.host;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.services.ServicePanel;

/**
 * Arguments: the server host's address (http://127.0.0.1:8090), module (email), its mid (1) and the
 * contract id (1). The module's classes are loaded by the names in its client descriptor
 * /&lt;module&gt;/client.xml: contract (the contract panel), config (the configuration action).
 */
public class ClientHost
{
    public static void main( String[] args )
        throws Exception
    {
        ServicePanel.loadModule( args.length > 0 ? args[0] : "http://127.0.0.1:8090", args.length > 1 ? args[1] : "email",
                                 Utils.parseInt( args.length > 2 ? args[2] : null, 1 ) );
        int cid = Utils.parseInt( args.length > 3 ? args[3] : null, 1 );
        SwingUtilities.invokeAndWait( () -> openContract( cid ).setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE ) );
    }

    /**
     * A window of the contract: the module's contract panel with its tool bar, and the menu entry
     * of the module's configuration.
     */
    public static JFrame openContract( int cid )
    {
        Document doc = ServicePanel.getDescriptor();
        Element module = doc.getDocumentElement();
        ServicePanel panel = ServicePanel.create( XMLUtils.selectElement( doc, "/module/contract" ).getAttribute( "class" ) );
        panel.setContractId( cid );

        JFrame frame = new JFrame( "Договор " + cid + ": " + module.getAttribute( "title" ) );
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu( "Модуль" );
        try
        {
            menu.add( (Action)Class.forName( XMLUtils.selectElement( doc, "/module/config" ).getAttribute( "action" ) ).getConstructor().newInstance() );
        }
        catch( ReflectiveOperationException e )
        {
            throw new IllegalStateException( e );
        }
        menuBar.add( menu );
        frame.setJMenuBar( menuBar );

        DialogToolBar toolBar = new DialogToolBar();
        toolBar.setDefaultButtons( e -> panel.perform( e.getActionCommand() ) );
        toolBar.setToolBar( new String[] { "newItem", "editItem", "deleteItem", "setData" } );
        frame.add( toolBar, BorderLayout.NORTH );
        frame.add( panel, BorderLayout.CENTER );
        frame.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        frame.setSize( 900, 520 );
        frame.setLocationByPlatform( true );
        frame.setVisible( true );
        panel.setData();
        return frame;
    }
}
