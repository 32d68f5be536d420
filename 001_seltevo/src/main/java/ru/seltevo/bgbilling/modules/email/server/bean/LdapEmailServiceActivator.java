package ru.seltevo.bgbilling.modules.email.server.bean;

import seltevo.billing.server.email.bean.Account;
import seltevo.billing.server.email.bean.LDAPDriver;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.common.ParameterMap;

/**
 * Активатор управления аккаунтами через протокол LDAP.
 */
public class LdapEmailServiceActivator extends EmailServiceActivator
{
    private Domain domain;
    private LDAPDriver driver;

    public LdapEmailServiceActivator(Domain domain, ParameterMap moduleSetup)
        throws BGException
    {
        this.domain=domain;

        // The constructor reads keys under "sa.ldap.", so "class" here is "sa.ldap.class".
        ParameterMap params=this.domain.getParameterMap().inherit(moduleSetup).sub("sa.ldap.");

        String driverClass=params.get("class", null);

        try{
            // The driver class comes from "sa.ldap.class". A missing name or any load or init
            // failure is wrapped in BGException.
            driver=(LDAPDriver)Class.forName(driverClass).newInstance();
            // The driver also gets the module's settings under its own, for the attribute names
            // (ldap.attribute.*).
            driver.init(this.domain, params.inherit(moduleSetup));
        }
        catch(Exception e){
            throw new BGException("LDAP driver not init: "+driverClass, e);
        }
    }

    @Override
    protected void createImpl(Account account) throws EmailServiceActivatorException {
        checkLDAPResult(driver.addAccount(account));
    }

    @Override
    protected void modifyImpl(Account account) throws EmailServiceActivatorException {
        checkLDAPResult(driver.updateAccount(account));
    }

    @Override
    protected void cancelImpl(Account account) throws EmailServiceActivatorException {
        checkLDAPResult(driver.deleteAccount(account));
    }

    /**
     * Driver result codes are LDAPDriver.STATUS_OK for success and the other STATUS_ codes for
     * known failures. Any other value is reported as an unknown LDAP error.
     */
    protected void checkLDAPResult(int status_code)
        throws EmailServiceActivatorException
    {
        switch(status_code){
            case LDAPDriver.STATUS_OK:     // Все хорошо!
                return;
            case LDAPDriver.STATUS_CONNECT_ERROR:     // Не могу соедениться с LDAP базой!
                throw new EmailServiceActivatorException("Ошибка соединения с LDAP базой!");
            case LDAPDriver.STATUS_ACCOUNT_USED:     // E-Mail занят!
                throw new EmailServiceActivatorException("E-Mail занят!");
            case LDAPDriver.STATUS_DELETE_ERROR:     // Произошла ошибка удаления!
                throw new EmailServiceActivatorException("Ошибка удаления!");
            case LDAPDriver.STATUS_ADD_ERROR:     // Не могу обавить в LDAP базу!
                throw new EmailServiceActivatorException("Ошибка добавления в LDAP!");
            case LDAPDriver.STATUS_UPDATE_ERROR:     // Не могу обновить LDAP базу!
                throw new EmailServiceActivatorException("Ошибка обновления LDAP!");
            default:
                throw new EmailServiceActivatorException("Неизвестная LDAP ошибка!");
        }
    }

    @Override
    protected void removeDomainImpl(Domain domain) throws BGException, EmailServiceActivatorException {
        // ничего не делаем
    }

    @Override
    protected void updateDomainImpl(Domain domain) throws BGException, EmailServiceActivatorException {
        // ничего не делаем
    }
}
