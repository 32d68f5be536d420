/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package seltevo.billing.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates compared by day.
 */
public class TimeUtils
{
    private static int day( Date date )
    {
        Calendar c = Calendar.getInstance();
        c.setTime( date );
        return c.get( Calendar.YEAR ) * 10000 + c.get( Calendar.MONTH ) * 100 + c.get( Calendar.DAY_OF_MONTH );
    }

    /**
     * @return true when the day of date1 comes before the day of date2; false when either is null
     */
    public static boolean dateBefore( Date date1, Date date2 )
    {
        return date1 != null && date2 != null && day( date1 ) < day( date2 );
    }

    /**
     * A null bound leaves that side of the period open.
     */
    public static boolean dateInRange( Date date, Date from, Date to )
    {
        return !dateBefore( date, from ) && !dateBefore( to, date );
    }

    public static java.sql.Date convertDateToSqlDate( Date date )
    {
        return date == null ? null : new java.sql.Date( date.getTime() );
    }

    public static String formatDate( Date date )
    {
        return date == null ? "" : new SimpleDateFormat( "dd.MM.yyyy" ).format( date );
    }

    public static String formatPeriod( Date date1, Date date2 )
    {
        return formatDate( date1 ) + " - " + formatDate( date2 );
    }

    public static String format( Calendar calendar, String pattern )
    {
        return new SimpleDateFormat( pattern ).format( calendar.getTime() );
    }

    /**
     * @return the date in dd.MM.yyyy, or null for a blank or malformed value
     */
    public static Date parseDate( String value )
    {
        if( value == null || value.trim().length() == 0 )
            return null;
        SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
        format.setLenient( false );
        try
        {
            return format.parse( value.trim() );
        }
        catch( ParseException e )
        {
            return null;
        }
    }
}
