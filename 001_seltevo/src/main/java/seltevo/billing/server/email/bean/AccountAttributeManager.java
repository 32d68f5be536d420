/*
 * Builds the account attribute definitions from configuration once, at construction, and exposes
 * them both as a list and as a map keyed by attribute id.
 */
package seltevo.billing.server.email.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Manage account attributes settings.
 */
public class AccountAttributeManager {
    private ParameterMap params;

    private List<AccountAttribute> attributeList = new ArrayList<AccountAttribute>();

    private Map<Integer, AccountAttribute> attributeMap = new HashMap<Integer, AccountAttribute>();

    public AccountAttributeManager(ParameterMap params) {
        this.params = params;
        load();
    }

    private void load() {
        attributeList.clear();

        Map<Integer, AccountAttribute> tmpAttributeMap = new HashMap<Integer, AccountAttribute>();
        // Keys under "ldap.attribute." are read as "<id>.<field>", e.g. "3.name" and "3.title"
        // together define attribute 3.
        for (Map.Entry<String, String> e : params.sub("ldap.attribute.").entrySet()) {
            String key = e.getKey();
            String value = e.getValue();

            String[] id_param = key.split("\\.");
            // Keys with more or fewer dot-separated parts, such as "3" or "3.name.x", are skipped.
            if (id_param.length != 2) {
                continue;
            }

            int id = Utils.parseInt(id_param[0], 0);
            // Ids that parse to 0 or below are dropped; fields other than name and title are
            // ignored below.
            if (id <= 0) {
                continue;
            }

            AccountAttribute attr = tmpAttributeMap.get(id);
            if (attr == null) {
                attr = new AccountAttribute();
                attr.setId(id);
                tmpAttributeMap.put(id, attr);
            }
            if (id_param[1].equals("name")) {
                attr.setName(value);
            } else if (id_param[1].equals("title")) {
                attr.setTitle(value);
            }
        }

        // Only attributes that have both a non-blank name and a non-blank title are kept; list
        // order follows HashMap iteration, not the configuration order.
        for (AccountAttribute attr : tmpAttributeMap.values()) {
            if (Utils.notBlankString(attr.getName()) && Utils.notBlankString(attr.getTitle())) {
                attributeList.add(attr);
                attributeMap.put(attr.getId(), attr);
            }
        }
    }

    public List<AccountAttribute> getAttributeList() {
        return attributeList;
    }

    public Map<Integer, AccountAttribute> getAttributeMap() {
        return attributeMap;
    }
}
