/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.server.util;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGMessageException;
import seltevo.billing.common.TimeUtils;

/**
 * The closed period: all days up to the host setting closed.period (dd.MM.yyyy) inclusive.
 */
public class ClosedDateChecker
{
    /**
     * @return the last closed day, or null when no period is closed
     */
    public static Calendar getClosePeriodDateIfChecking( String checker, int mid, int userId )
    {
        Date date = TimeUtils.parseDate( Setup.getSetup().get( "closed.period", null ) );
        if( date == null )
            return null;
        Calendar result = Calendar.getInstance();
        result.setTime( date );
        return result;
    }

    /**
     * Refuses a period bound that changes while the old or the new value lies in the closed period.
     */
    public static void checkDatesForUpdate( Calendar closed, Date oldDate1, Date oldDate2, Date date1, Date date2 )
        throws BGMessageException
    {
        if( changesClosed( closed.getTime(), oldDate1, date1 ) || changesClosed( closed.getTime(), oldDate2, date2 ) )
            throw new BGMessageException( "Период затрагивает закрытый период (по " + TimeUtils.formatDate( closed.getTime() ) + ")." );
    }

    private static boolean changesClosed( Date closed, Date oldDate, Date date )
    {
        boolean changed = !TimeUtils.formatDate( oldDate ).equals( TimeUtils.formatDate( date ) );
        return changed && ( isClosed( closed, oldDate ) || isClosed( closed, date ) );
    }

    private static boolean isClosed( Date closed, Date date )
    {
        return date != null && !TimeUtils.dateBefore( closed, date );
    }
}
