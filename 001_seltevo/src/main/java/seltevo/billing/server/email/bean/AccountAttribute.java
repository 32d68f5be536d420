package seltevo.billing.server.email.bean;

import ru.seltevo.common.model.Id;

/**
 * Extra account attribute from the "ldap.attribute.<id>.name/title" settings: name is the LDAP
 * attribute, title is shown to the operator.
 */
public class AccountAttribute extends Id {

    private String name;
    private String title;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
