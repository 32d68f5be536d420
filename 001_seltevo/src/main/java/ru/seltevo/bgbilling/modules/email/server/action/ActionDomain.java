/*
 * Request action that returns all domains of the module, sorted by the orderBy parameter, wrapped
 * in a Result and marshalled as Domain elements under the response root node.
 */
package ru.seltevo.bgbilling.modules.email.server.action;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.xml.JAXBUtils;

public class ActionDomain
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // The raw value goes to DomainManager.list. That method replaces a blank order, or one
        // outside its column whitelist, with "name".
        String order = getParameter( "orderBy", "pos" );

        List<Domain> domains = new DomainManager( con, mid ).list( order );

        JAXBUtils.marshal( new Result(domains), Domain.class, rootNode );
    }
}
