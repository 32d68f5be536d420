/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.bgbilling.kernel.container.managed;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.Event;

/**
 * One request's transaction: its connection and the events to deliver once it commits.
 */
public class ServerContext
{
    private final Connection con;
    private final List<Event> events = new ArrayList<Event>();

    public ServerContext( Connection con )
    {
        this.con = con;
    }

    public Connection getConnection()
    {
        return con;
    }

    public void publishAfterCommit( Event event )
    {
        events.add( event );
    }

    public List<Event> getEvents()
    {
        return events;
    }
}
