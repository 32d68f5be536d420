/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * A line of text with OK and Cancel: either button passes its command ("ok", "cancel") to the
 * listener, then the panel hides.
 */
public class BGControlPanelStringInput
    extends JPanel
{
    private final BGTextField value = new BGTextField();
    private final BGButtonPanelOkCancel buttons = new BGButtonPanelOkCancel();
    private ActionListener listener;

    public BGControlPanelStringInput()
    {
        super( new BorderLayout() );
        add( value, BorderLayout.CENTER );
        add( buttons, BorderLayout.EAST );
        buttons.addActionListener( e -> {
            if( listener != null )
                listener.actionPerformed( e );
            setVisible( false );
        } );
    }

    public void setActionListener( ActionListener listener )
    {
        this.listener = listener;
    }

    public String getValue()
    {
        return value.getText();
    }

    public void setValue( String text )
    {
        value.setText( text );
    }
}
