/*
 * Reads and rewrites the forwarding addresses of mail accounts, kept in a table whose name ends
 * with the module id, one row per account id and address. The JDBC connection comes from the
 * caller and is never closed here. Commit behaviour therefore follows that connection's own
 * settings.
 */
package seltevo.billing.server.email.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Access to the per-module table email_forward_<mid>. SQL errors of the reads are printed and
 * swallowed, so callers get 0 or an empty list; updateForwardList passes them on.
 */
public class ForwardManager 
{
	private Connection con;  
	private int mid;
	
	/**
	 * 
	 * @param con
	 * @param mid
	 */
	public ForwardManager(Connection con, int mid)
	{
		this.con = con;
		this.mid = mid;
	}
	
	
 	/**
 	 * 
 	 * @param accountID
 	 * @return
 	 */
 	public int getForwardCount(int accountID)
 	{ 		
 		int result = 0;		
 		try{ 			
 			// The module id is an int, so the per-module table name is built by concatenation;
 			// only the account id is bound.
 			String query = "SELECT COUNT(*) FROM email_forward_"+mid+" WHERE aid=?";
 			PreparedStatement ps = con.prepareStatement(query);
 			ps.setInt(1, accountID);
 			try{
 				ResultSet rs = ps.executeQuery();
 				// COUNT(*) returns one row; the result stays 0 if it is missing or the query
 				// fails.
 				if(rs.next()){
 					result = rs.getInt(1);
 				}
 				rs.close();
 			}finally{
 				ps.close();
 			}
 		}catch(Exception ex){
 			ex.printStackTrace();
 		} 		
 		return result;
 	}
 	
 	/**
 	 * 
 	 * @param accountID
 	 * @return
 	 */
 	public List<Forward> getForwardList(int accountID)
 	{ 		
 		List<Forward> result = new ArrayList<Forward>();		
 		try{ 			
 			Forward forward = null;
 			// Ordered by email, so callers get the addresses alphabetically.
 			String query = "SELECT * FROM email_forward_"+mid+" WHERE aid=? ORDER BY email";
 			PreparedStatement ps = con.prepareStatement(query);
 			ps.setInt(1, accountID);
 			try{
 				ResultSet rs = ps.executeQuery();
 				while(rs.next())
 				{
 					forward = new Forward();
 					loadForwardFromRS(forward, rs);
 					result.add(forward);
 				}
 				rs.close();
 			}finally{
 				ps.close();
 			}
 		}catch(Exception ex){
 			ex.printStackTrace();
 		} 		
 		return result;
 	}
 	
 	
 	/**
 	 * 
 	 * @param accountID
 	 * @param forwardList
 	 */
 	public void updateForwardList(int accountID, List<Forward> forwardList) throws SQLException
 	{ 		
 		try{ 			
 			// All existing rows of the account are removed first, so the list given replaces the
 			// old one completely; an empty list leaves the account with no forwards.
 			String query = "DELETE FROM email_forward_"+mid+" WHERE aid=?";
 			PreparedStatement ps = con.prepareStatement(query);
 			ps.setInt(1, accountID); 			
 			ps.executeUpdate();
 			ps.close();
 			query = "INSERT INTO email_forward_"+mid+" ( aid, email ) VALUES (?, ?)";
 			ps = con.prepareStatement(query); 			
 			// The account id is bound once and stays set for every execution; only the email
 			// changes per row. Duplicate emails in the list are inserted as given.
 			ps.setInt(1, accountID); 
 			try{
 				for(Forward forward : forwardList)
 				{ 				 			
 					ps.setString(2, forward.getEmail());
 					ps.executeUpdate();
 				}
 			}finally{
 				ps.close();
 			}
 		}catch(SQLException ex){
 			ex.printStackTrace();
 			// Unlike the reads, a write failure is rethrown after printing, so callers learn that
 			// the list may be only partly stored.
 			throw ex;
 		} 		
 	}
 	
	/**
	 * 
	 * @param forward
	 * @param rs
	 * @throws SQLException
	 */
	private void loadForwardFromRS(Forward forward, ResultSet rs) throws SQLException
	{
		// Reads the aid and email columns by name, so these column names must match the table.
		forward.setAccountId( rs.getInt("aid") );   
		forward.setEmail( rs.getString("email") );  
	}	
}
