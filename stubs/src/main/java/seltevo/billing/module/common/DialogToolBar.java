/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package seltevo.billing.module.common;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * A tool bar of standard buttons: newItem, editItem, deleteItem and setData (refresh); each sends
 * its name as the action command to the listener of setDefaultButtons.
 */
public class DialogToolBar
    extends JToolBar
{
    private ActionListener listener;

    public void setDefaultButtons( ActionListener listener )
    {
        this.listener = listener;
    }

    public void setToolBar( String[] commands )
    {
        for( String command : commands )
        {
            JButton button = new JButton( title( command ) );
            button.setActionCommand( command );
            button.addActionListener( listener );
            add( button );
        }
    }

    private static String title( String command )
    {
        switch( command )
        {
            case "newItem":
                return "Новый";
            case "editItem":
                return "Изменить";
            case "deleteItem":
                return "Удалить";
            case "setData":
                return "Обновить";
            default:
                return command;
        }
    }
}
