/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package seltevo.billing.module.services;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.DialogToolBar;

/**
 * Opens the module's configuration window: the tabs of the client descriptor's config element,
 * each loading its data when shown, and a tool bar acting on the shown tab.
 */
public class ActionServiceConfigBase
    extends AbstractAction
{
    public ActionServiceConfigBase()
    {
        super( XMLUtils.selectElement( ServicePanel.getDescriptor(), "/module/config" ).getAttribute( "title" ) );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        JFrame frame = new JFrame( (String)getValue( NAME ) );
        JTabbedPane tabs = new JTabbedPane();
        for( Element tab : XMLUtils.selectElements( ServicePanel.getDescriptor(), "/module/config/tab" ) )
            tabs.addTab( tab.getAttribute( "title" ), ServicePanel.create( tab.getAttribute( "class" ) ) );
        DialogToolBar toolBar = new DialogToolBar();
        toolBar.setDefaultButtons( event -> ( (ServicePanel)tabs.getSelectedComponent() ).perform( event.getActionCommand() ) );
        toolBar.setToolBar( new String[] { "newItem", "editItem", "deleteItem", "setData" } );
        tabs.addChangeListener( event -> ( (ServicePanel)tabs.getSelectedComponent() ).setData() );
        frame.add( toolBar, BorderLayout.NORTH );
        frame.add( tabs, BorderLayout.CENTER );
        frame.setSize( 820, 520 );
        frame.setLocationByPlatform( true );
        frame.setVisible( true );
        ( (ServicePanel)tabs.getSelectedComponent() ).setData();
    }
}
