/*
 * Creates an email account when "id" is "new", and otherwise updates the account with that id. The
 * request parameters are checked first: password, closed-period dates, account name and domain. An
 * Account is then built that also carries the stored forwards and attribute values. The domain's
 * service activator is called with create, cancel or modify, depending on whether the account is
 * active today before and after the change. After that the account is saved and a created or
 * updated event is queued for publication after commit. Activator failures are logged and rethrown
 * as BGException.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;
import seltevo.billing.server.email.bean.AttributeValueManager;
import seltevo.billing.server.email.bean.ForwardManager;
import seltevo.billing.server.util.PswdGen;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.bean.EmailServiceActivatorException;
import ru.seltevo.bgbilling.modules.email.server.event.AccountCreatedEvent;
import ru.seltevo.bgbilling.modules.email.server.event.AccountUpdateEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.Utils;

/**
 * Добавляем/обновляем аккаунт E-mail
 */
public class ActionUpdateAccount extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // Kept as a string because the literal "new" marks creation. Any other value is treated as
        // the numeric id of an existing account.
        String id = getParameter( "id" );
        String account = getParameter( "account" );
        String password = getParameter( "password" );
        int domainID = getIntParameter( "domain", -1 );
        // A missing quota gives -1, which fails the quota >= 0 check below.
        long quota = getLongParameter( "quota", -1 );
        // The status keeps -1 when missing. No check below rejects it.
        int status = getIntParameter( "status", -1 );
        String comment = getParameter( "comment", "" );
        Date date1 = getDateParameter( "date1" );
        Date date2 = getDateParameter( "date2" );
        
        // Any non-blank "set_pswd" replaces the submitted password with one generated from the
        // moduleSetup settings. The generated password then goes through the same checkPassword
        // call as a typed one.
        if( Utils.notBlankString( getParameter( "set_pswd" ) ) ){
            password = PswdGen.generatePassword( moduleSetup );
        }

        AccountManager am = new AccountManager( con, mid );
        // Parsed with a -1 fallback. ac is used only to supply the old dates to the closed-period
        // check, and a null ac means there are no old dates.
        Account ac = am.getAccountById( Utils.parseInt( id, -1 ) );
        
        

        // Requires an id, cid >= 0, a non-empty account name, domainID >= 0 and quota >= 0. If any
        // of these is missing, BGIllegalArgumentException is raised at the end of the method.
        if( id != null && cid >= 0 && !Utils.isEmptyString( account ) && domainID >= 0 && quota >= 0 ){
            // A non-null result is an error message and stops the action as a BGMessageException.
            String error = checkPassword( moduleSetup, password, password );

            if( error != null ){
                throw new BGMessageException( error );
            }

            Calendar closedDate = null;
            // A non-null closing date is returned only when closed-period checking applies to this
            // action, module and user. In that case the old and new date ranges are both checked
            // against it, and a new account has null old dates.
            if( ( closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionUpdateAccount", mid, userID ) ) != null ){
            	Date oldDate1 = null;
            	Date oldDate2 = null;
            	if(ac != null) {
            		oldDate1 = ac.getDate1();
            		oldDate2 = ac.getDate2();
            	}

            	ClosedDateChecker.checkDatesForUpdate(closedDate, oldDate1, oldDate2, date1, date2);
	    }

            // The name is validated before the domain lookup, so an invalid name is reported even
            // when the domain is also missing.
            if( !checkAccountName( account ) ){
                throw new BGMessageException( "Недопустимое название аккаунта!" );
            }

            DomainManager dm = new DomainManager( con, mid );
            Domain domain = dm.get( domainID );

            if( domain == null ){
                throw new BGMessageException( "Не найден домен с кодом:" + domainID );
            }

            // A new Account is filled entirely from request values, not from the stored record.
            Account emailAccount = new Account();
            emailAccount.setId( Utils.parseInt( id ) );
            emailAccount.setAccount( account );
            emailAccount.setContractId( cid );
            emailAccount.setDomainId( domainID );
            emailAccount.setQuota( quota );
            emailAccount.setStatus( status );
            emailAccount.setComment( comment );
            emailAccount.setPassword( password );
            emailAccount.setDate1( date1 );
            emailAccount.setDate2( date2 );
            // The stored forwards and attribute values are loaded by id, so the account given to
            // the activator and to updateAccount carries them alongside the edited fields.
            emailAccount.setForwardList( new ForwardManager( con, mid ).getForwardList( emailAccount.getId() ) );
            emailAccount.setAttributes( new AttributeValueManager( con, mid ).getValueList( emailAccount.getId() ) );

            try {
                // A non-blank message from checkAccount aborts the action before the activator or
                // the save runs.
                error = am.checkAccount( emailAccount );

                if( Utils.notBlankString( error ) ){
                    throw new BGException( error );
                }

                // One timestamp is shared by every date-range check and by
                // setNeedOpenAndNeedClose, so all of them judge activity at the same instant.
                Date thisDate = new Date();
                
                if( id.equals( "new" ) ){
                    // A new account is created on the mail service only if today lies within
                    // date1–date2. Otherwise it is only saved and the activator is not called.
                    if( TimeUtils.dateInRange( thisDate, emailAccount.getDate1(), emailAccount.getDate2() ) ){
                        dm.getServiceActivator( domain ).create( emailAccount );
                    }
                } else {
                    // The stored record supplies the old dates used to decide which activator call
                    // to make.
                    Account old = am.getAccountById( Utils.parseInt( id, -1 ) );
                    if( old == null ){
                        throw new BGMessageException( "Не найден аккаунт с кодом " + id );
                    }
                    boolean oldActual = TimeUtils.dateInRange( thisDate, old.getDate1(), old.getDate2() );
                    boolean newActual = TimeUtils.dateInRange( thisDate, emailAccount.getDate1(), emailAccount.getDate2() );

                    // An account inactive before and active now is created, one active before and
                    // inactive now is cancelled, and one active in both is modified. When it is
                    // inactive in both, no activator call is made. For example, if the old range
                    // ended yesterday and the new date2 is next month, create is called.
                    if( !oldActual && newActual ){
                        dm.getServiceActivator( domain ).create( emailAccount );
                    } else if( oldActual && !newActual ){
                        dm.getServiceActivator( domain ).cancel( emailAccount );
                    } else if( oldActual && newActual ){
                        dm.getServiceActivator( domain ).modify( emailAccount );
                    }
                } 
                
                // The open and close flags are derived from the same thisDate before the account
                // is saved.
                emailAccount.setNeedOpenAndNeedClose( thisDate );
                // The save runs only after any activator call has succeeded, because an activator
                // exception leaves the try block first.
                am.updateAccount( emailAccount );

                // The same "new" test picks the event type, which is AccountCreatedEvent for
                // creation and AccountUpdateEvent otherwise.
                if( id.equals( "new" ) ){
                    context.publishAfterCommit( new AccountCreatedEvent( 
                            userID, 
                            mid, 
                            cid, 
                            emailAccount.getAccount() + "@" + domain.getName() ) );
                } else {
                    context.publishAfterCommit( new AccountUpdateEvent( 
                            userID, 
                            mid, 
                            cid, 
                            emailAccount.getAccount() + "@" + domain.getName() ) );
                }
            } catch( EmailServiceActivatorException e ){
                // Only the message is passed on to the BGException. The full exception goes to the
                // log.
                log.error( "Can't update account", e );
                throw new BGException( e.getMessage() );
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
