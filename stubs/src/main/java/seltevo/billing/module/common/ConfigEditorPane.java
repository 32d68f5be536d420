/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package seltevo.billing.module.common;

import java.awt.Font;

import javax.swing.JTextArea;

/**
 * Editor of a configuration text (key=value lines).
 */
public class ConfigEditorPane
    extends JTextArea
{
    public ConfigEditorPane()
    {
        setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
    }
}
