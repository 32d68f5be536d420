/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.common.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;

/**
 * Rows of the table <table>_<mid>, keyed by the column id.
 */
public abstract class AbstractIdDao<T extends Id>
{
    protected Connection con;
    protected int mid;
    protected String tableName;

    public AbstractIdDao( Connection con, int mid, String table )
    {
        this.con = con;
        this.mid = mid;
        this.tableName = table + "_" + mid;
    }

    protected abstract T getFromRS( ResultSet rs )
        throws SQLException;

    protected abstract void updateImpl( T bean )
        throws BGException, SQLException;

    /**
     * @return the row, or null when there is none with this id
     */
    public T get( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ResultSet rs = ps.executeQuery();
            return rs.next() ? getFromRS( rs ) : null;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * @param filter an SQL condition or null for all rows
     * @param order an ORDER BY list or null
     */
    public List<T> list( String filter, String order )
        throws BGException
    {
        String query = "SELECT * FROM " + tableName + ( filter != null ? " WHERE " + filter : "" ) + ( order != null ? " ORDER BY " + order : "" );
        List<T> result = new ArrayList<T>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                result.add( getFromRS( rs ) );
            return result;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void update( T bean )
        throws BGException
    {
        try
        {
            updateImpl( bean );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void delete( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
