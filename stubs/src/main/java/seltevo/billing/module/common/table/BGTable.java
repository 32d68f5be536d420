/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package seltevo.billing.module.common.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * A table whose columns come from the module's client descriptor (table id, its columns' ids,
 * titles and widths) and whose rows are XML elements: a column shows the row's attribute of the
 * column's id, or the text of its child element of that name.
 */
public class BGTable
    extends JTable
{
    private final List<String[]> columns = new ArrayList<String[]>();
    private final List<Element> rows = new ArrayList<Element>();

    private final AbstractTableModel model = new AbstractTableModel()
    {
        public int getRowCount()
        {
            return rows.size();
        }

        public int getColumnCount()
        {
            return columns.size();
        }

        @Override
        public String getColumnName( int column )
        {
            return columns.get( column )[1];
        }

        public Object getValueAt( int row, int column )
        {
            return value( rows.get( row ), columns.get( column )[0] );
        }
    };

    public BGTable()
    {
        setModel( model );
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    }

    /**
     * Columns of the table id of the descriptor doc (bundle: the name of the module's resources).
     */
    public void setHeader( String bundle, Document doc, String id )
    {
        columns.clear();
        List<String> widths = new ArrayList<String>();
        for( Element column : XMLUtils.selectElements( doc, "/module/table[@id='" + id + "']/column" ) )
        {
            columns.add( new String[] { column.getAttribute( "id" ), column.getAttribute( "title" ) } );
            widths.add( column.getAttribute( "width" ) );
        }
        model.fireTableStructureChanged();
        for( int i = 0; i < widths.size(); i++ )
            if( Utils.parseInt( widths.get( i ), 0 ) > 0 )
                getColumnModel().getColumn( i ).setPreferredWidth( Utils.parseInt( widths.get( i ) ) );
    }

    /**
     * Rows from a reply's table (the rows of its data element) or a JAXB result (its items).
     */
    public void updateData( Node node )
    {
        rows.clear();
        if( node != null )
        {
            Element data = XMLUtils.selectElement( node, "data" );
            for( Node row = ( data != null ? data : node ).getFirstChild(); row != null; row = row.getNextSibling() )
                if( row instanceof Element )
                    rows.add( (Element)row );
        }
        model.fireTableDataChanged();
    }

    public void removeRows()
    {
        rows.clear();
        model.fireTableDataChanged();
    }

    public void addRow( Element row )
    {
        rows.add( row );
        model.fireTableRowsInserted( rows.size() - 1, rows.size() - 1 );
    }

    /**
     * The value of the row in the column of that id or title (case ignored) or index (as text);
     * null column: the row's id; null where there is no such row or column.
     */
    public String getRowId( int row, String column )
    {
        if( row < 0 || row >= rows.size() )
            return null;
        if( column == null )
            return rows.get( row ).getAttribute( "id" );
        for( int i = 0; i < columns.size(); i++ )
            if( columns.get( i )[0].equalsIgnoreCase( column ) || columns.get( i )[1].equalsIgnoreCase( column ) )
                return value( rows.get( row ), columns.get( i )[0] );
        int index = Utils.parseInt( column, -1 );
        return index >= 0 && index < columns.size() ? value( rows.get( row ), columns.get( index )[0] ) : null;
    }

    private static String value( Element row, String name )
    {
        if( row.hasAttribute( name ) )
            return row.getAttribute( name );
        Element child = XMLUtils.selectElement( row, "*[local-name()='" + name + "']" );
        return child != null ? child.getTextContent() : "";
    }
}
