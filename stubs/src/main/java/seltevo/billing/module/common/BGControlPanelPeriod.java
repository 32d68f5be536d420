/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package seltevo.billing.module.common;

import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A period: start and end dates as dd.MM.yyyy (an empty end is an open period).
 */
public class BGControlPanelPeriod
    extends JPanel
{
    private final BGTextField date1 = new BGTextField();
    private final BGTextField date2 = new BGTextField();

    public BGControlPanelPeriod()
    {
        super( new GridLayout( 1, 4, 3, 0 ) );
        setBorder( new BGTitleBorder( " Период " ) );
        add( new JLabel( "с", SwingConstants.RIGHT ) );
        add( date1 );
        add( new JLabel( "по", SwingConstants.RIGHT ) );
        add( date2 );
    }

    public String getDateString1()
    {
        return date1.getText().trim();
    }

    public String getDateString2()
    {
        return date2.getText().trim();
    }

    public void setDateString1( String date )
    {
        date1.setText( date );
    }

    public void setDateString2( String date )
    {
        date2.setText( date );
    }

    public void setDateCalendar1( Calendar date )
    {
        date1.setText( format( date ) );
    }

    public void setDateCalendar2( Calendar date )
    {
        date2.setText( format( date ) );
    }

    private static String format( Calendar date )
    {
        return date == null ? "" : new SimpleDateFormat( "dd.MM.yyyy" ).format( date.getTime() );
    }
}
