/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.kernel.task.server;

import java.util.Calendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * A scheduled task: run() hands it its parameters (mid, ...), then initTask decides whether
 * executeTask runs.
 */
public abstract class TaskBase
{
    protected String defaultDescription = "Задача планировщика. ";
    protected Logger log = Logger.getLogger( getClass() );
    protected Setup setup = Setup.getSetup();

    private ParameterMap params = new ParameterMap();
    private Calendar operatingTime = Calendar.getInstance();

    public String getModuleId()
    {
        return params.get( "mid", null );
    }

    public Calendar getOperatingTime()
    {
        return operatingTime;
    }

    protected abstract boolean initTask();

    protected abstract void executeTask();

    public abstract String getDescription();

    /**
     * @return false when initTask refused to run
     */
    public boolean run( ParameterMap params )
    {
        this.params = params;
        this.operatingTime = Calendar.getInstance();
        if( !initTask() )
            return false;
        log.info( "Start: " + getDescription() );
        executeTask();
        return true;
    }
}
