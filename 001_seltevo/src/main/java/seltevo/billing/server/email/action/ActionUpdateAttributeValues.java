/*
 * Replaces the attribute values of account "aid" using the "values" parameter, a ';'-separated
 * list of id:value pairs. If at least one valid pair is found, the account is given its stored
 * forwards and the new values. It is passed to the domain's activator modify when active today,
 * and the values are then stored. If no valid pair is found, an empty list is stored without
 * calling the activator.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;
import seltevo.billing.server.email.bean.AttributeValue;
import seltevo.billing.server.email.bean.AttributeValueManager;
import seltevo.billing.server.email.bean.ForwardManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.bean.EmailServiceActivatorException;
import ru.seltevo.common.Utils;

/**
 * Обновляем значения аттрибутов аккаунта E-mail
 */
public class ActionUpdateAttributeValues extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int aid = getIntParameter( "aid", -1 );
        String values = getParameter( "values" );
        
        AttributeValueManager valueManager = new AttributeValueManager( con, mid );
        AccountManager am = new AccountManager( con, mid );

	// An aid with no account makes the action do nothing and raise no error.
	Account account = am.getAccountById( aid );

        if( account != null ) {
            List<AttributeValue> valueList = new ArrayList<>();

            // For example, "3:abc;5:x" gives attribute 3 with "abc" and attribute 5 with "x".
            StringTokenizer st = new StringTokenizer( values, ";" );

            while( st.hasMoreTokens() ){
                String row = st.nextToken();
                String[] id_value = row.split( ":" );
                // Tokens that do not split into exactly two parts are skipped. "7" gives one part
                // and "1:a:b" gives three. "4:" also gives one part because split drops trailing
                // empty strings, so an empty value cannot be set this way.
                if( id_value.length != 2 ) {
                    continue;
                }
                int attributeId = Utils.parseInt( id_value[0] );
                AttributeValue value = new AttributeValue();

                value.setAttributeId( attributeId );
                value.setAttributeValue( id_value[1] );
                valueList.add( value );
            }

            if( valueList.size() > 0 ) {
                // Stored forwards are attached so that the activator receives the whole account
                // along with the new attributes.
                account.setForwardList( new ForwardManager( con, mid ).getForwardList( aid ) );
                account.setAttributes( valueList );
                DomainManager dm = new DomainManager( con, mid );
                Domain domain = dm.get( account.getDomainId() );
                // If the domain is missing, neither the activator call nor the storing of values
                // runs, so nothing changes.
                if( domain != null ) {
                    try {
                        // The activator is called only when the current time lies within the
                        // account's dates. The values are stored either way.
                        if( TimeUtils.dateInRange( new Date(), account.getDate1(), account.getDate2() ) ) {
                            dm.getServiceActivator( domain ).modify( account );
                        }
                        // Storing comes after modify, so an activator exception leaves the stored
                        // values unchanged.
                        valueManager.updateValues( aid, valueList );
                    } catch( EmailServiceActivatorException e ) {
                        throw new BGException( e.getMessage() );
                    }
                }
            } else {
                // The empty list is stored without contacting the activator, even for an account
                // that is currently active.
                valueManager.updateValues( aid, valueList );
            }
        }
    }
}
