/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A list of beans as the server hands it to the client.
 */
@XmlRootElement(name = "result", namespace = "http://common.seltevo.ru")
public class Result<T>
{
    private List<T> list = new ArrayList<T>();

    public Result()
    {
    }

    public Result( List<T> list )
    {
        this.list = list;
    }

    @XmlElement(name = "item")
    public List<T> getList()
    {
        return list;
    }

    public void setList( List<T> list )
    {
        this.list = list;
    }
}
