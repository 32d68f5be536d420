/*
 * Builds a table of the stored attribute values for one account, given by the "aid" parameter.
 * Each value from AttributeValueManager becomes a row carrying the attribute id, a title and the
 * value. The title is looked up by attribute id among the definitions held by
 * AccountAttributeManager, which is built from moduleSetup.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.AccountAttribute;
import seltevo.billing.server.email.bean.AccountAttributeManager;
import seltevo.billing.server.email.bean.AttributeValue;
import seltevo.billing.server.email.bean.AttributeValueManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Значение аттрибутов для конкретного аккаунта
 */
public class ActionAttributeValueTable extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int aid = getIntParameter( "aid", -1 );
        // A missing "aid" falls back to -1 and fails this check, as does a negative mid. Either
        // case raises BGIllegalArgumentException before any element is created.
        if( mid >= 0 && aid >= 0 ){
            Element table = createElement( rootNode, "table" );
            Element data = createElement( table, "data" );
                        
            AccountAttributeManager attributeManager = new AccountAttributeManager( moduleSetup );
            
            AttributeValueManager valueManager = new AttributeValueManager( con, mid );
            
            for( AttributeValue value: valueManager.getValueList( aid ) ) {
                // A value whose attribute id has no definition keeps this placeholder title, so
                // the row is still written.
                String title = "???";
                AccountAttribute attr = attributeManager.getAttributeMap().get( value.getAttributeId() );
                if( attr != null ){
                    title = attr.getTitle();
                }
                Element row = createElement( data, "row" );
                // The id is the attribute id, not the id of the value record.
                row.setAttribute( "id", String.valueOf( value.getAttributeId() ) );
                row.setAttribute( "title", title );
                row.setAttribute( "value", value.getAttributeValue() );
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
