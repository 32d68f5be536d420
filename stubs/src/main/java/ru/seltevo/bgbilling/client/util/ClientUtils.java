/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package ru.seltevo.bgbilling.client.util;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.table.BGTable;

public class ClientUtils
{
    /**
     * True for a reply of status "ok"; otherwise shows the reply's message and gives false.
     */
    public static boolean checkStatus( Document doc )
    {
        Element data = doc == null ? null : doc.getDocumentElement();
        if( data != null && "ok".equals( data.getAttribute( "status" ) ) )
            return true;
        JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), data == null ? "Нет ответа сервера" : data.getTextContent(), "Ошибка",
                                       JOptionPane.ERROR_MESSAGE );
        return false;
    }

    /**
     * The value of the selected row in the column (null: the row's id); with no row selected shows
     * the message and gives null.
     */
    public static String getRowId( BGTable table, String message, String column )
    {
        if( table.getSelectedRow() < 0 )
        {
            JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), message, "Сообщение", JOptionPane.INFORMATION_MESSAGE );
            return null;
        }
        return table.getRowId( table.getSelectedRow(), column );
    }

    /**
     * A model of the list's items (id, title), the one of id selected (else the first).
     */
    public static ComboBoxModel<ComboBoxItem> buildComboBox( Node list, String id )
    {
        DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<ComboBoxItem>();
        for( Element item : XMLUtils.selectElements( list, "item" ) )
        {
            model.addElement( new ComboBoxItem( item.getAttribute( "id" ), item.getAttribute( "title" ) ) );
            if( item.getAttribute( "id" ).equals( id ) )
                model.setSelectedItem( model.getElementAt( model.getSize() - 1 ) );
        }
        return model;
    }

    public static void buildComboBox( JComboBox combo, Element list, String id )
    {
        combo.setModel( buildComboBox( list, id ) );
    }

    /**
     * Selects the combo box's item whose value is id.
     */
    public static void setComboBoxSelection( JComboBox combo, String id )
    {
        for( int i = 0; i < combo.getItemCount(); i++ )
            if( combo.getItemAt( i ) instanceof ComboBoxItem && String.valueOf( ( (ComboBoxItem)combo.getItemAt( i ) ).getObject() ).equals( id ) )
                combo.setSelectedIndex( i );
    }

    /**
     * Adds the list's items (their titles) to the JList's model.
     */
    public static void buildList( JList list, Node items )
    {
        for( Element item : XMLUtils.selectElements( items, "item" ) )
            ( (DefaultListModel)list.getModel() ).addElement( new ListItem( item.getAttribute( "title" ) ) );
    }
}
