package seltevo.billing.server.email.bean;

/**
 * Row of email_attribute_<mid>: the value of one extra attribute of an account.
 */
public class AttributeValue {

    private int attributeId;
    private String attributeValue;

    public int getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(int attributeId) {
        this.attributeId = attributeId;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }
}
