/*
 * Loads and replaces the attribute values of one email account in the table email_attribute_<mid>,
 * where each row links an account id (aid) with an attribute id and a string value. getValueList
 * reads the rows into AttributeValue beans, and updateValues rewrites the whole set. SQL failures
 * surface as BGException.
 */
package seltevo.billing.server.email.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

public class AttributeValueManager {

    private Connection con;
    private String tableName;

    public AttributeValueManager(Connection con, int mid) {
        this.con = con;
        this.tableName = getTableName(mid);
    }

    protected String getTableName(int mid) {
        return "email_attribute" + "_" + mid;
    }

    /**
     * Returns every stored value for accountId, in the order the database yields them; an account
     * with no values gives an empty list.
     */
    public List<AttributeValue> getValueList(int accountId) throws BGException {
        List<AttributeValue> result = new ArrayList<AttributeValue>();
        try {
            String query = "SELECT * FROM " + tableName + " WHERE aid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, accountId);
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(getValueFromRs(rs));
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    public void updateValues(int accountId, List<AttributeValue> valueList) throws BGException {
        try {
            String query = null;
            PreparedStatement ps = null;

            //delete old values
            query = "DELETE FROM " + tableName + " WHERE aid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, accountId);
            ps.executeUpdate();
            ps.close();

            //insert new
            query = "INSERT INTO " + tableName + " (aid, attr_id, value) VALUES (?, ?, ?)";
            ps = con.prepareStatement(query);
            // aid is bound once, outside the loop; only attr_id and value are rebound for each
            // executeUpdate on the reused statement, so each list entry becomes its own row.
            ps.setInt(1, accountId);
            try {
                for (AttributeValue value : valueList) {
                    ps.setInt(2, value.getAttributeId());
                    ps.setString(3, value.getAttributeValue());
                    ps.executeUpdate();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Reads only the attr_id and value columns.
     */
    private AttributeValue getValueFromRs(ResultSet rs) throws SQLException {
        AttributeValue result = new AttributeValue();
        result.setAttributeId(rs.getInt("attr_id"));
        result.setAttributeValue(rs.getString("value"));
        return result;
    }

}
