/*
 * Holds one email domain: its name, comment, display position and a raw parameter text. The text
 * is parsed into a ParameterMap on first request, splitting on "\r\n", and the result is cached.
 * setParams drops the cached map. inherit replaces the cached map with one built from another
 * domain's map and this domain's own text. JAXB sees name and pos as attributes and params and
 * comment as elements, and never sees the map.
 */
package ru.seltevo.bgbilling.modules.email.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.Id;

public class Domain
    extends Id
{
    private String name;
    private String params;
    private String comment;
    /**
     * -1 marks a position that was never set; imported domains keep this value.
     */
    private int pos = -1;

    private ParameterMap parameterMap;

    @XmlAttribute
    public String getName()
    {
        return name;
    }

    @XmlElement
    public String getParams()
    {
        return params;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    @XmlElement
    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public void setParams( String params )
    {
        this.params = params;

        // Clearing the cache makes the next getParameterMap reparse the new text. It also throws
        // away any map that inherit built, so inherit has to run again after a params change.
        parameterMap = null;
    }

    @XmlTransient
    public ParameterMap getParameterMap()
    {
        if( parameterMap == null )
        {
            parameterMap = new Preferences( params, "\r\n" );
        }

        return parameterMap;
    }

    public void inherit( Domain domain )
    {
        // This does not change params itself. Only the cached map carries the ancestor's values,
        // and it stays until setParams is called again.
        parameterMap = new Preferences( domain.getParameterMap(), params, "\r\n" );
    }

    @Override
    public String toString()
    {
        return name;
    }

    @XmlAttribute
    public int getPos()
    {
        return pos;
    }

    public void setPos( int pos )
    {
        this.pos = pos;
    }
}
