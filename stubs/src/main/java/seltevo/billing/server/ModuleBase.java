/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package seltevo.billing.server;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.event.Event;
import seltevo.billing.server.bean.MenuItem;

/**
 * The server side of a module, as the kernel calls it.
 */
public abstract class ModuleBase
{
    public abstract String[] getServerPackages();

    public abstract void moduleAction( ServerContext ctx, int mid, Event event )
        throws Exception;

    public abstract void serializeContract( Connection con, int cid, int mid, XMLStreamWriter module, boolean onlyCurrent )
        throws SQLException, XMLStreamException;

    public abstract void lockService( Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight )
        throws BGException;

    public abstract void unlockService( Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight )
        throws BGException;

    public abstract void unlockServiceNow( Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight )
        throws BGException;

    /**
     * The module's web menu from its descriptor, the resource /&lt;module&gt;/web_menu.xml:
     * &lt;item id="1" title="..." action="Account"/&gt; elements.
     */
    public List<MenuItem> getWebMenuItems( Connection con, String module, int moduleId )
        throws BGException
    {
        List<MenuItem> result = new ArrayList<MenuItem>();
        try( InputStream in = getClass().getResourceAsStream( "/" + module + "/web_menu.xml" ) )
        {
            if( in == null )
                return result;
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in ).getElementsByTagName( "item" );
            for( int i = 0; i < items.getLength(); i++ )
            {
                Element item = (Element)items.item( i );
                result.add( new MenuItem( Integer.parseInt( item.getAttribute( "id" ) ), item.getAttribute( "title" ), item.getAttribute( "action" ) ) );
            }
            return result;
        }
        catch( Exception e )
        {
            throw new BGException( "Web menu of " + module + " is not readable", e );
        }
    }

    public List<MenuItem> disableContractWebMenuItems( List<MenuItem> items, Set<Integer> disableIds )
    {
        for( MenuItem item : items )
            if( disableIds.contains( item.getId() ) )
                item.setDisabled( true );
        return items;
    }

    /**
     * The contract's web menu; a module disables what the contract may not use.
     */
    public List<MenuItem> getContractWebMenuItems( Connection con, String module, int moduleId, int contractId )
        throws BGException
    {
        return getWebMenuItems( con, module, moduleId );
    }
}
