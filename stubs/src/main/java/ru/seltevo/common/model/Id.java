/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.common.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;

public class Id
{
    private int id;

    @XmlAttribute
    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public static <T extends Id> Map<Integer, T> newMap( List<T> list )
    {
        Map<Integer, T> result = new LinkedHashMap<Integer, T>();
        for( T item : list )
            result.put( item.getId(), item );
        return result;
    }
}
