/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package ru.seltevo.common.client;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A row of buttons whose action commands are "ok" and "cancel".
 */
public class BGButtonPanelOkCancel
    extends JPanel
{
    public BGButtonPanelOkCancel()
    {
        this( "ok", "OK", "cancel", "Отмена" );
    }

    /**
     * @param buttons pairs of action command and title
     */
    protected BGButtonPanelOkCancel( String... buttons )
    {
        super( new FlowLayout( FlowLayout.RIGHT ) );
        for( int i = 0; i + 1 < buttons.length; i += 2 )
        {
            JButton button = new JButton( buttons[i + 1] );
            button.setActionCommand( buttons[i] );
            add( button );
        }
    }

    public void addActionListener( ActionListener listener )
    {
        for( java.awt.Component c : getComponents() )
            ( (JButton)c ).addActionListener( listener );
    }
}
