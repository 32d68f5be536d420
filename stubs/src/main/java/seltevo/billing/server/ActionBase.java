/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package seltevo.billing.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import seltevo.billing.common.TimeUtils;

/**
 * One request to a module: the kernel fills the fields with init, then calls doAction, which writes
 * its reply under rootNode.
 */
public abstract class ActionBase
{
    protected Logger log = Logger.getLogger( getClass() );
    protected ServerContext context;
    protected Connection con;
    protected String module;
    protected int mid;
    protected int cid;
    protected int userID;
    protected Preferences moduleSetup;
    protected Element rootNode;
    protected Map<String, Object> dataMap = new HashMap<String, Object>();

    private Map<String, String> parameters;
    private String webErrorMessage;
    private boolean dataSet;

    public void init( ServerContext context, String module, int mid, int cid, int userID, Preferences moduleSetup,
                      Map<String, String> parameters, Element rootNode )
    {
        this.context = context;
        this.con = context.getConnection();
        this.module = module;
        this.mid = mid;
        this.cid = cid;
        this.userID = userID;
        this.moduleSetup = moduleSetup;
        this.parameters = parameters;
        this.rootNode = rootNode;
    }

    public abstract void doAction()
        throws SQLException, BGException;

    /**
     * @return the parameter, or null when the request has none of that name
     */
    public String getParameter( String name )
    {
        return parameters.get( name );
    }

    public String getParameter( String name, String def )
    {
        String value = parameters.get( name );
        return value != null ? value : def;
    }

    public int getIntParameter( String name, int def )
    {
        return Utils.parseInt( parameters.get( name ), def );
    }

    public long getLongParameter( String name, long def )
    {
        return Utils.parseLong( parameters.get( name ), def );
    }

    /**
     * @return the date given as dd.MM.yyyy, or null when it is absent or blank
     */
    public Date getDateParameter( String name )
        throws BGMessageException
    {
        String value = parameters.get( name );
        Date result = TimeUtils.parseDate( value );
        if( result == null && Utils.notBlankString( value ) )
            throw new BGMessageException( "Неверный формат даты: " + value );
        return result;
    }

    public Element createElement( Element parent, String name )
    {
        Element result = parent.getOwnerDocument().createElement( name );
        parent.appendChild( result );
        return result;
    }

    public void addListItem( Element parent, int id, String title )
    {
        addListItem( parent, String.valueOf( id ), title );
    }

    public void addListItem( Element parent, String id, String title )
    {
        Element item = createElement( parent, "item" );
        item.setAttribute( "id", id );
        item.setAttribute( "title", title );
    }

    /**
     * A list element with an item for each bean: its id and its getTitle().
     */
    public void buildList( Element parent, List<? extends Id> beans )
        throws BGException
    {
        Element list = createElement( parent, "list" );
        try
        {
            for( Id bean : beans )
                addListItem( list, bean.getId(), String.valueOf( bean.getClass().getMethod( "getTitle" ).invoke( bean ) ) );
        }
        catch( ReflectiveOperationException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * @return null when the password may be set, otherwise why not
     */
    public String checkPassword( ParameterMap settings, String password1, String password2 )
    {
        if( Utils.isBlankString( password1 ) )
            return "Пароль не может быть пустым!";
        if( !password1.equals( password2 ) )
            return "Пароли не совпадают!";
        int minLength = settings.getInt( "pswd.min.length", 1 );
        if( password1.length() < minLength )
            return "Пароль короче " + minLength + " символов!";
        return null;
    }

    public void setWebErrorMessage( String message )
    {
        webErrorMessage = message;
    }

    public String getWebErrorMessage()
    {
        return webErrorMessage;
    }

    /**
     * Puts the web reply's data under rootNode, once a request.
     */
    public void setData()
        throws BGException
    {
        if( dataSet )
            return;
        dataSet = true;
        setDataForXslt();
    }

    protected void setDataForXslt()
        throws BGException
    {
    }

    protected void setDataToRequest()
        throws BGException
    {
    }
}
