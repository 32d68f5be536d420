/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package ru.seltevo.common.client;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import seltevo.billing.module.common.BGTitleBorder;

public class BGSwingUtilites
{
    /**
     * The component in a panel with a titled border.
     */
    public static JPanel wrapBorder( JComponent component, String title )
    {
        JPanel panel = new JPanel( new BorderLayout() );
        panel.setBorder( new BGTitleBorder( title ) );
        panel.add( component );
        return panel;
    }
}
