/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package seltevo.billing.module.common;

import javax.swing.JComboBox;

public class BGComboBox
    extends JComboBox<Object>
{
}
