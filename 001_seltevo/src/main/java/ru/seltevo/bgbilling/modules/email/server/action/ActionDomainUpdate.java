/*
 * Request action that saves a domain built from request parameters, inserting or updating it. It
 * then reloads every domain of the module and passes each one to its service activator's
 * updateDomain, so the backends pick up the change.
 */
package ru.seltevo.bgbilling.modules.email.server.action;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.bean.EmailServiceActivatorException;
import ru.seltevo.common.Utils;

public class ActionDomainUpdate
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // When no id is sent it stays -1, which DomainManager.updateImpl treats as an insert.
        int id = getIntParameter( "id", -1 );
        String name = getParameter( "name", "" );
        String comment = getParameter( "comment", "" );
        String params = getParameter( "params", "" );
        // A missing pos becomes 1, unlike the -1 a new Domain bean starts with.
        int pos = getIntParameter( "pos", 1 );

        if( Utils.isBlankString( name ) )
            throw new BGMessageException( "Поле 'домен' не может быть пустым." );

        Domain domain = new Domain();
        domain.setId( id );
        domain.setName( name );
        domain.setComment( comment );
        domain.setParams( params );
        domain.setPos( pos );

        DomainManager dm = new DomainManager( con, mid );

        dm.update( domain );

        // подключение диспетчера СА на множество доменов
        try {
            // list(null) falls back to ordering by name and resolves inheritance. The first
            // activator failure stops the loop, so domains later in the list are not pushed.
            for( Domain d : dm.list( null ) )
                dm.getServiceActivator( d).updateDomain( d );
        } catch( EmailServiceActivatorException e ) {
            throw new BGException( e.getMessage() );
        }
    }
}
