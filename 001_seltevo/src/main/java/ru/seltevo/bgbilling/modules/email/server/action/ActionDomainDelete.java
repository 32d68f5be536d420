/*
 * Request action that deletes one domain by id. It first loads the domain, then deletes its row,
 * then calls the domain's service activator so the backend drops the domain as well.
 */
package ru.seltevo.bgbilling.modules.email.server.action;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.bean.EmailServiceActivatorException;

public class ActionDomainDelete
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int id = getIntParameter( "id", -1 );
        // A missing id defaults to -1, so it fails the same check as an explicit zero or negative
        // id.
        if( id <= 0 )
            throw new BGIllegalArgumentException();

        DomainManager dm = new DomainManager( con, mid );

        // The domain is loaded before deletion, so the activator below still gets its name and
        // resolved parameters.
        Domain d = dm.get( id );
        if( d == null )
            throw new BGMessageException( "Не найден домен с кодом:" + id );

        // The row is deleted before the activator is called, so an activator failure happens after
        // the delete has already been issued.
        dm.delete( id );

        try {
            dm.getServiceActivator( d ).removeDomain( d );
        } catch( EmailServiceActivatorException e ) {
            // Turns the activator's checked exception into the BGException that doAction declares,
            // keeping only the message.
            throw new BGException( e.getMessage() );
        }
    }
}
