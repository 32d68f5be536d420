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
     * Driver result codes are 0 for success and 1 to 5 for known failures. Any other value is
     * reported as an unknown LDAP error.
     */
    protected void checkLDAPResult(int status_code)
        throws EmailServiceActivatorException
    {
        switch(status_code){
            case 0:     // Все хорошо!
                return;
            case 1:     // Не могу соедениться с LDAP базой!
                throw new EmailServiceActivatorException("Ошибка соединения с LDAP базой!");
            case 2:     // E-Mail занят!
                throw new EmailServiceActivatorException("E-Mail занят!");
            case 3:     // Произошла ошибка удаления!
                throw new EmailServiceActivatorException("Ошибка удаления!");
            case 4:     // Не могу обавить в LDAP базу!
                throw new EmailServiceActivatorException("Ошибка добавления в LDAP!");
            case 5:     // Не могу обновить LDAP базу!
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
