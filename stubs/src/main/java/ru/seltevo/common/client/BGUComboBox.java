/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package ru.seltevo.common.client;

import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.KeyValue;

/**
 * A combo box of beans of one class (Id beans, or KeyValue); setSelectedItem also takes the id
 * (or key) of an item as text.
 */
public class BGUComboBox<T>
    extends JComboBox<T>
{
    private final Class<?> type;

    /**
     * @param type the class of the items; typeArguments, those of its type parameters
     */
    public BGUComboBox( Class<?> type, Class<?>... typeArguments )
    {
        this.type = type;
    }

    public void setData( List<T> items )
    {
        setModel( new DefaultComboBoxModel<T>( new Vector<T>( items ) ) );
    }

    @Override
    public void setSelectedItem( Object item )
    {
        if( item instanceof String && !type.isInstance( item ) )
        {
            for( int i = 0; i < getItemCount(); i++ )
            {
                Object candidate = getItemAt( i );
                Object key = candidate instanceof Id ? ( (Id)candidate ).getId() : candidate instanceof KeyValue ? ( (KeyValue<?, ?>)candidate ).getKey() : null;
                if( item.equals( String.valueOf( key ) ) )
                {
                    super.setSelectedItem( candidate );
                    return;
                }
            }
        }
        super.setSelectedItem( item );
    }
}
