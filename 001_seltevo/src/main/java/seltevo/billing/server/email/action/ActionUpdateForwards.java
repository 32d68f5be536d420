/*
 * Replaces the forwarding list of account "aid" using the "forwards" parameter, a ';'-separated
 * list of addresses. Every address is validated before anything changes. The account, with the new
 * forwards and its stored attribute values, is passed to the domain's activator modify when active
 * today, and the list is then stored.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;
import seltevo.billing.server.email.bean.AttributeValueManager;
import seltevo.billing.server.email.bean.Forward;
import seltevo.billing.server.email.bean.ForwardManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.bean.EmailServiceActivatorException;
import ru.seltevo.common.Utils;

/**
 * Обновляем список переносов аккаунта
 */
public class ActionUpdateForwards extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int aid = getIntParameter( "aid", -1 );
        // Defaults to an empty string, which leads to an empty forward list, so the account's
        // forwards are cleared.
        String forwards = getParameter( "forwards", "" );
        
        // A missing aid gives -1, which raises BGIllegalArgumentException. A negative mid does the
        // same.
        if( aid >= 0 && mid >= 0 ) {

            AccountManager am = new AccountManager( con, mid );
            ForwardManager fm = new ForwardManager( con, mid );
	    
	    Account account = am.getAccountById( aid );
	    
	    // An aid with no account makes the action do nothing and raise no error.
	    if( account != null ) {

		// Splitting "a@x;;b@y" yields an empty middle token, which then goes through
		// checkForwardEmail. A trailing ';' yields no extra token.
		String[] forwardArray = forwards.split( ";" );
		List<Forward> forwardList = new ArrayList<>();
		
		// Needed because "".split(";") returns one empty string, which would otherwise be checked
		// as an address.
		if( Utils.notBlankString( forwards ) ){
		    for( String email: forwardArray ) {
			// One rejected address aborts the whole update before the activator or storage is
			// touched.
			if( !checkForwardEmail( email ) ) {
			    throw new BGMessageException( "Адрес " + email + " недопустим в пересылке!" );
			}

			Forward forward = new Forward();
			forward.setAccountId( aid );
			forward.setEmail( email );
			forwardList.add( forward );
		    }
		}

		account.setForwardList( forwardList );
		// The stored attribute values are attached so that the activator receives the whole
		// account.
		account.setAttributes( new AttributeValueManager( con, mid ).getValueList( aid ) );

		DomainManager dm = new DomainManager( con, mid );
		Domain domain = dm.get( account.getDomainId() );
		// If the domain is missing, the forward list is neither sent nor stored.
		if( domain != null ) {
		    try {
			if( TimeUtils.dateInRange( new Date(), account.getDate1(), account.getDate2() ) ) {
			    dm.getServiceActivator( domain ).modify( account );
			}
			// Storing comes after modify, so an activator exception leaves the stored forwards
			// unchanged.
			fm.updateForwardList( aid, forwardList );
		    } catch( EmailServiceActivatorException e ) {
			throw new BGException( e.getMessage() );
		    }
		}
	    }
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
