/*
 * Moves the email account "id" from contract cid to contract "cid_to". The same memo text is saved
 * on both contracts, then the account's contract id is changed and the account is saved. After
 * commit, a delete event is published for the old contract and a created event for the new one,
 * both carrying the same address.
 */
package seltevo.billing.server.email.action;

import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.email.action.base.ActionBase;
import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.AccountManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.modules.email.server.bean.DomainManager;
import ru.seltevo.bgbilling.modules.email.server.event.AccountCreatedEvent;
import ru.seltevo.bgbilling.modules.email.server.event.AccountDeleteEvent;

/**
 * Перенос email аккаунта из одного договора в другой
 */
public class ActionMoveEmail extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter( "id", 0 );
        int cidTo = getIntParameter( "cid_to", -1 );
        // All four ids must be strictly positive. Missing id and cid_to fall back to 0 and -1, so
        // either missing value raises BGIllegalArgumentException.
        if( mid > 0 && id > 0 && cid > 0 && cidTo > 0 ){
            AccountManager manager = new AccountManager( con, mid );
            DomainManager dm = new DomainManager( con, mid );

            Account account = manager.getAccountById( id );
            // This check runs before any memo or account change, so an unknown id leaves both
            // contracts untouched.
            if ( account == null ) {
                throw new BGMessageException ("Не найден аккаунт с кодом " + id);
            }

            // A missing domain does not stop the move. The placeholder ends up in the memo text
            // and in both events.
            String domainName = "???";
            Domain domain = dm.get( account.getDomainId() );
            if( domain != null ){
                domainName = domain.getName();
            }

            ContractUtils cu = new ContractUtils( con );
            ContractMemoManager memoManager = new ContractMemoManager( con );

            ContractMemo memo = new ContractMemo();
            // 300 is only the starting capacity, and the builder grows as needed.
            StringBuilder memoText = new StringBuilder( 300 );

            memoText.append( "Email " );
            memoText.append( account.getAccount() + "@" + domainName );
            memoText.append( " перенесен из договора " );
            memoText.append( cu.getContractTitle( cid, true ) );
            memoText.append( " в договор " );
            memoText.append( cu.getContractTitle( cidTo, true ) );
            
            memo.setSubject( "Перенесен email" );
            memo.setComment( memoText.toString() );
            // The memo carries the id of the user who made the move.
            memo.setUserId( userID );
            memo.setContractId( cid );
            // создает текст (коммент) текущего договора
            memoManager.updateMemo( memo );
            
            // The same memo object is reused for the target contract. Its id is set back to 0 and
            // its contract is switched to cidTo before the second save.
            memo.setId( 0 );
            memo.setContractId( cidTo );
            // создает текст (перенос) того договора в какой переносим
            memoManager.updateMemo( memo );

            // The account is changed only after both memos have been saved, all through the same
            // connection.
            account.setContractId( cidTo );
            manager.updateAccount( account );
            
            // The move is reported as a removal from cid followed by a creation on cidTo. Both
            // events use publishAfterCommit, just as the other actions do.
            context.publishAfterCommit( new AccountDeleteEvent( userID, mid, cid, account.getAccount() + "@" + domainName ) );
            context.publishAfterCommit( new AccountCreatedEvent( userID, mid, cidTo, account.getAccount() + "@" + domainName ) );
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
