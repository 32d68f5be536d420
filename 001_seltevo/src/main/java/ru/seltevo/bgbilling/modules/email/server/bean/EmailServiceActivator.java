/*
 * Base class for the mail backends that the email module drives. Each public operation (create,
 * cancel, modify, updateDomain, removeDomain) logs at debug level and delegates to the matching
 * abstract method ending in Impl. A BGException from that method is logged and rethrown as an
 * EmailServiceActivatorException with a generic message and the original as cause. An
 * EmailServiceActivatorException thrown by the Impl method passes through unchanged. Instances are
 * built and cached by DomainManager.getServiceActivator through a constructor taking a Domain and
 * a ParameterMap.
 */
package ru.seltevo.bgbilling.modules.email.server.bean;

import seltevo.billing.server.email.bean.Account;

import java.io.Closeable;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;

/**
 * Абстрактный диспетчер сервисов.
 */
public abstract class EmailServiceActivator
    implements Closeable
{
    /**
     * Shared by all subclasses; log output names this base class, not the concrete backend.
     */
    private static final Logger log = Logger.getLogger( EmailServiceActivator.class );

    /**
     * @param account добавить аккаунт
     * @throws EmailServiceActivatorException
     */
    public void create( Account account )
        throws EmailServiceActivatorException
    {
        log.debug( "Create service " + account.getAccount() );
        try
        {
            // The wrapping below lets callers catch only EmailServiceActivatorException. The
            // original BGException is kept as the cause.
            createImpl( account );
        }
        catch( BGException e )
        {
            log.error( e.getMessage(), e );
            throw new EmailServiceActivatorException( "Произошла ошибка.", e );
        }
    }

    /**
     * Удаление аккаунта.
     *
     * @param account аккаунт
     * @throws EmailServiceActivatorException
     */
    public void cancel( Account account )
        throws EmailServiceActivatorException
    {
        log.debug( "Cancel service " + account.getAccount() );
        try
        {
            // Same wrapping as create: a BGException becomes an EmailServiceActivatorException,
            // and the cause is kept.
            cancelImpl( account );
        }
        catch( BGException e )
        {
            log.error( e.getMessage(), e );
            throw new EmailServiceActivatorException( "Произошла ошибка.", e );
        }
    }

    /**
     * Редактирование аккаунта.
     *
     * @param account аккаунт
     * @throws EmailServiceActivatorException
     */
    public void modify( Account account )
        throws EmailServiceActivatorException
    {
        log.debug( "Modify service " + account.getAccount() );
        try
        {
            // Same wrapping as create; the shown callers do not invoke modify.
            modifyImpl( account );
        }
        catch( BGException e )
        {
            log.error( e.getMessage(), e );
            throw new EmailServiceActivatorException( "Произошла ошибка.", e );
        }
    }

    // ---------------------------
    // Абстрактые методы работы со службами.
    // Реализуются в наследниках. Заканчиваются на Impl.
    // ---------------------------

    protected abstract void createImpl( Account account )
        throws BGException, EmailServiceActivatorException;

    protected abstract void cancelImpl( Account account )
        throws BGException, EmailServiceActivatorException;

    protected abstract void modifyImpl( Account account )
        throws BGException, EmailServiceActivatorException;

    /**
     * Releases nothing by default; subclasses with resources of their own override it.
     */
    @Override
    public void close()
    {
    }

    /**
     * Called by ActionDomainUpdate for every domain after any domain is saved, so an
     * implementation may receive a domain that did not change.
     */
    public void updateDomain( Domain domain )
        throws EmailServiceActivatorException
    {
        log.debug( "Update domain " + domain.getId() );
        try
        {
            updateDomainImpl( domain );
        }
        catch( BGException e )
        {
            log.error( e.getMessage(), e );
            throw new EmailServiceActivatorException( "Произошла ошибка.", e );
        }
    }

    /**
     * Called by ActionDomainDelete after the domain's row is deleted, with the bean loaded before
     * the delete.
     */
    public void removeDomain( Domain domain )
        throws EmailServiceActivatorException
    {
        log.debug( "Remove domain " + domain.getId() );
        try
        {
            removeDomainImpl( domain );
        }
        catch( BGException e )
        {
            log.error( e.getMessage(), e );
            throw new EmailServiceActivatorException( "Произошла ошибка.", e );
        }
    }

    protected abstract void updateDomainImpl( Domain domain )
        throws BGException, EmailServiceActivatorException;

    protected abstract void removeDomainImpl( Domain domain )
        throws BGException, EmailServiceActivatorException;
}
