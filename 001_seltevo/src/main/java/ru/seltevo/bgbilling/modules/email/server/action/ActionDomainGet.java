/*
 * Request action that loads one domain by id and marshals it under the response root node. The
 * loaded domain already has its inherited parameters applied.
 */
package ru.seltevo.bgbilling.modules.email.server.action;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.common.xml.JAXBUtils;

public class ActionDomainGet
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int id = getIntParameter( "id", -1 );
        if( id <= 0 )
            throw new BGIllegalArgumentException();

        // DomainManager.get may import domains from the old configuration when the id is missing.
        // It also merges in one level of the domain's "inherit" ancestor.
        Domain domain = new DomainManager( con, mid ).get( id );

        JAXBUtils.marshal( domain, rootNode );
    }
}
