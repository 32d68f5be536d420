/* Stand-in of the billing kernel's server (not the real kernel): starts one module instance and
 * calls it over HTTP on 127.0.0.1 the way the kernel does. */
package ru.seltevo.bgbilling.host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCloseEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.bean.MenuItem;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

/**
 * Settings (a properties file): db.url, db.user, db.password, http.port, module, module.class,
 * mid, module.config (the module configuration file), user.id, closed.period (dd.MM.yyyy),
 * sample.data (an SQL file run at start), mail.db.url (the mail server's database, its tables
 * created at start).
 * <ul>
 * <li>/admin?module=&amp;action=&amp;mid=&amp;cid=&amp;... runs &lt;package&gt;.action.Action&lt;action&gt; in one transaction;</li>
 * <li>/web?action=&amp;cid=&amp;... runs &lt;package&gt;.action.web.Action&lt;action&gt; for the contract and replies HTML;</li>
 * <li>/kernel?op=delete|close|wrap|export|lock|unlock|menu|task&amp;cid=&amp;... does what the kernel does with the module.</li>
 * </ul>
 */
public class ServerHost
{
    private static final Logger log = Logger.getLogger( ServerHost.class );

    /** Packages of the actions of other modules that the host stands in for. */
    private static final Map<String, String[]> OTHER_MODULES = Map.of( "call", new String[] { "ru.seltevo.bgbilling.host.call" } );

    private final Setup setup;
    private final String moduleName;
    private final int mid;
    private final int userId;
    private final ModuleBase module;
    private final List<Event> deliveredEvents = new ArrayList<Event>();

    public ServerHost( Properties settings )
        throws Exception
    {
        setup = new Setup( settings );
        moduleName = settings.getProperty( "module", "email" );
        mid = Utils.parseInt( settings.getProperty( "mid" ), 1 );
        userId = Utils.parseInt( settings.getProperty( "user.id" ), 1 );
        String config = settings.getProperty( "module.config" );
        setup.setModuleConfig( mid, config == null ? "" : new String( Files.readAllBytes( Paths.get( config ) ), StandardCharsets.UTF_8 ) );
        module = (ModuleBase)Class.forName( settings.getProperty( "module.class", "seltevo.billing.server.email.Module" ) ).getConstructor().newInstance();
        try( Connection con = setup.getDBConnectionFromPool() )
        {
            runSql( con, resource( "/kernel.sql" ) );
            runSql( con, resource( "/" + moduleName + "/module.sql" ).replaceAll( "(\\w+)_1\\b", "$1_" + mid ) );
            String sample = settings.getProperty( "sample.data" );
            if( Utils.notBlankString( sample ) )
                runSql( con, new String( Files.readAllBytes( Paths.get( sample ) ), StandardCharsets.UTF_8 ) );
        }
        String mailDb = settings.getProperty( "mail.db.url" );
        if( Utils.notBlankString( mailDb ) )
            try( Connection con = java.sql.DriverManager.getConnection( mailDb, settings.getProperty( "db.user", "root" ), settings.getProperty( "db.password", "" ) ) )
            {
                runSql( con, resource( "/mail.sql" ) );
            }
    }

    public static void main( String[] args )
        throws Exception
    {
        Properties settings = new Properties();
        try( InputStream in = Files.newInputStream( Paths.get( args.length > 0 ? args[0] : "stubs/server.properties" ) ) )
        {
            settings.load( new java.io.InputStreamReader( in, StandardCharsets.UTF_8 ) );
        }
        new ServerHost( settings ).listen( settings.getProperty( "http.host", "127.0.0.1" ), Utils.parseInt( settings.getProperty( "http.port" ), 8090 ) );
    }

    public HttpServer listen( String host, int port )
        throws Exception
    {
        HttpServer server = HttpServer.create( new InetSocketAddress( host, port ), 0 );
        server.createContext( "/admin", ex -> reply( ex, "text/xml", toString( admin( params( ex ) ) ) ) );
        server.createContext( "/web", ex -> reply( ex, "text/html", web( params( ex ) ) ) );
        server.createContext( "/kernel", ex -> reply( ex, "text/xml", toString( kernel( params( ex ) ) ) ) );
        server.start();
        log.info( "Server host of module " + moduleName + " (mid " + mid + ") on http://" + host + ":" + server.getAddress().getPort() );
        return server;
    }

    public List<Event> getDeliveredEvents()
    {
        return deliveredEvents;
    }

    /**
     * Runs an admin action: &lt;data status="ok"&gt;reply&lt;/data&gt; or &lt;data status="error"&gt;message&lt;/data&gt;.
     */
    public synchronized Document admin( Map<String, String> params )
    {
        String name = params.getOrDefault( "module", moduleName );
        // Only this module and the names listed in OTHER_MODULES map to action packages here; any
        // other module name gets an empty package list, so findAction fails with "not found",
        // whereas a billing kernel resolves actions for each module installed in it.
        String[] packages = name.equals( moduleName ) ? module.getServerPackages() : OTHER_MODULES.getOrDefault( name, new String[0] );
        return transaction( ( root, ctx ) -> {
            ActionBase action = findAction( packages, ".action.Action" + params.get( "action" ) );
            action.init( ctx, name, Utils.parseInt( params.get( "mid" ), -1 ), Utils.parseInt( params.get( "cid" ), -1 ), userId,
                         new ModuleSetup( ctx.getConnection(), mid ), params, root );
            action.doAction();
            return null;
        } );
    }

    /**
     * Runs a web action for the contract cid and makes its page with the module's view
     * /&lt;module&gt;/web/&lt;action&gt;.xsl and the contract's web menu.
     */
    public synchronized String web( Map<String, String> params )
    {
        String actionName = params.getOrDefault( "action", "Account" );
        ActionBase[] action = new ActionBase[1];
        Element[] kept = new Element[1];
        Document doc = transaction( ( root, ctx ) -> {
            action[0] = findAction( module.getServerPackages(), ".action.web.Action" + actionName );
            action[0].init( ctx, moduleName, mid, Utils.parseInt( params.get( "cid" ), -1 ), userId, new ModuleSetup( ctx.getConnection(), mid ), params, root );
            try
            {
                action[0].doAction();
            }
            catch( BGMessageException e )
            {
                // the page still shows the data set before the message
                kept[0] = (Element)root.cloneNode( true );
                throw e;
            }
            return null;
        } );
        Element data = doc.getDocumentElement();
        if( action[0] != null && action[0].getWebErrorMessage() != null )
            data.setAttribute( "error", action[0].getWebErrorMessage() );
        else if( "error".equals( data.getAttribute( "status" ) ) )
            data.setAttribute( "error", data.getTextContent() );
        if( kept[0] != null )
        {
            data.setTextContent( "" );
            while( kept[0].hasChildNodes() )
                data.appendChild( kept[0].getFirstChild() );
        }
        data.setAttribute( "action", actionName );
        data.setAttribute( "cid", params.getOrDefault( "cid", "" ) );
        try( Connection con = setup.getDBConnectionFromPool() )
        {
            Element menu = doc.createElement( "menu" );
            data.appendChild( menu );
            for( MenuItem item : module.getContractWebMenuItems( con, moduleName, mid, Utils.parseInt( params.get( "cid" ), -1 ) ) )
            {
                Element el = doc.createElement( "item" );
                el.setAttribute( "id", String.valueOf( item.getId() ) );
                el.setAttribute( "title", item.getTitle() );
                el.setAttribute( "action", item.getAction() );
                el.setAttribute( "disabled", String.valueOf( item.isDisabled() ) );
                menu.appendChild( el );
            }
            InputStream xsl = getClass().getResourceAsStream( "/" + moduleName + "/web/" + actionName + ".xsl" );
            if( xsl == null )
                return "<html><body><pre>" + toString( doc ).replace( "&", "&amp;" ).replace( "<", "&lt;" ) + "</pre></body></html>";
            Transformer transformer = TransformerFactory.newInstance().newTransformer( new StreamSource( xsl ) );
            StringWriter out = new StringWriter();
            transformer.transform( new DOMSource( doc ), new StreamResult( out ) );
            return out.toString();
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
            return "<html><body>" + e + "</body></html>";
        }
    }

    /**
     * What the kernel does with the module for contract cid: op=delete (check phase, then delete),
     * close (date), wrap (to_cid, date_open, date_close), export (current), lock, unlock, menu,
     * task (class).
     */
    public synchronized Document kernel( Map<String, String> params )
    {
        int cid = Utils.parseInt( params.get( "cid" ), -1 );
        String op = params.getOrDefault( "op", "" );
        return transaction( ( root, ctx ) -> {
            Connection con = ctx.getConnection();
            switch( op )
            {
                case "delete":
                    ContractDeleteEvent check = new ContractDeleteEvent( userId, mid, cid, true );
                    module.moduleAction( ctx, mid, check );
                    if( Utils.notBlankString( check.getError() ) )
                        throw new BGMessageException( check.getError() );
                    module.moduleAction( ctx, mid, new ContractDeleteEvent( userId, mid, cid, false ) );
                    try( Statement st = con.createStatement() )
                    {
                        st.executeUpdate( "DELETE FROM contract WHERE id=" + cid );
                    }
                    return null;
                case "close":
                    Date date = date( params, "date" );
                    module.moduleAction( ctx, mid, new ContractCloseEvent( userId, mid, cid, true, date ) );
                    module.moduleAction( ctx, mid, new ContractCloseEvent( userId, mid, cid, false, date ) );
                    return null;
                case "wrap":
                    int toCid = Utils.parseInt( params.get( "to_cid" ), -1 );
                    Date open = date( params, "date_open" ), close = date( params, "date_close" );
                    module.moduleAction( ctx, mid, new ContractWrapEvent( userId, mid, cid, true, toCid, open, close ) );
                    module.moduleAction( ctx, mid, new ContractWrapEvent( userId, mid, cid, false, toCid, open, close ) );
                    return null;
                case "export":
                    StringWriter out = new StringWriter();
                    XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter( out );
                    writer.writeStartElement( "module" );
                    writer.writeAttribute( "mid", String.valueOf( mid ) );
                    module.serializeContract( con, cid, mid, writer, !"0".equals( params.get( "current" ) ) );
                    writer.writeEndElement();
                    writer.close();
                    root.appendChild( root.getOwnerDocument().importNode( DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse( new java.io.ByteArrayInputStream( out.toString().getBytes( StandardCharsets.UTF_8 ) ) ).getDocumentElement(), true ) );
                    return null;
                case "lock":
                case "unlock":
                    Contract contract = new ContractManager( con ).getContractById( cid );
                    BigDecimal balance;
                    try( BalanceUtils bu = new BalanceUtils( con ) )
                    {
                        balance = bu.getBalance( new Date(), cid );
                    }
                    BigDecimal limit = contract != null ? contract.getBalanceLimit() : BigDecimal.ZERO;
                    if( op.equals( "lock" ) )
                        module.lockService( con, mid, new ContractRuntime( cid ), balance, limit, false );
                    else
                        module.unlockService( con, mid, new ContractRuntime( cid ), balance, limit, false );
                    return null;
                case "menu":
                    for( MenuItem item : module.getContractWebMenuItems( con, moduleName, mid, cid ) )
                    {
                        Element el = root.getOwnerDocument().createElement( "item" );
                        el.setAttribute( "id", String.valueOf( item.getId() ) );
                        el.setAttribute( "title", item.getTitle() );
                        el.setAttribute( "disabled", String.valueOf( item.isDisabled() ) );
                        root.appendChild( el );
                    }
                    return null;
                case "task":
                    TaskBase task = (TaskBase)Class.forName( params.get( "class" ) ).getConstructor().newInstance();
                    // The task receives only a mid parameter, taken from the request, whereas a
                    // kernel scheduler hands a task the parameters configured for it.
                    ParameterMap taskParams = new Preferences( "mid=" + params.getOrDefault( "mid", "" ), "\n" );
                    if( !task.run( taskParams ) )
                        throw new BGMessageException( "Задача не запущена: " + task.getDescription() );
                    return null;
                default:
                    throw new BGMessageException( "Неизвестная операция: " + op );
            }
        } );
    }

    private interface Work
    {
        Object run( Element root, ServerContext ctx )
            throws Exception;
    }

    /**
     * Runs the work in one transaction; after the commit the published events are delivered.
     */
    private Document transaction( Work work )
    {
        Document doc;
        try
        {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
        Element root = doc.createElement( "data" );
        doc.appendChild( root );
        try( Connection con = setup.getDBConnectionFromPool() )
        {
            con.setAutoCommit( false );
            ServerContext ctx = new ServerContext( con );
            try
            {
                work.run( root, ctx );
                con.commit();
                root.setAttribute( "status", "ok" );
                for( Event event : ctx.getEvents() )
                    deliver( event );
            }
            catch( Exception e )
            {
                con.rollback();
                fail( root, e );
            }
            finally
            {
                con.setAutoCommit( true );
            }
        }
        catch( SQLException e )
        {
            fail( root, e );
        }
        return doc;
    }

    private void fail( Element root, Exception e )
    {
        Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
        if( !( cause instanceof BGMessageException ) )
            log.error( cause.getMessage(), cause );
        root.setAttribute( "status", "error" );
        root.setTextContent( cause instanceof BGException && cause.getMessage() != null ? cause.getMessage() : cause.toString() );
    }

    private void deliver( Event event )
    {
        String address = "";
        try
        {
            address = " address=" + event.getClass().getMethod( "getAddress" ).invoke( event );
        }
        catch( ReflectiveOperationException e )
        {
        }
        log.info( "Event " + event.getClass().getSimpleName() + " cid=" + event.getContractId() + address );
        // In this stub a published event is only logged and kept in deliveredEvents for
        // inspection, and no listener is called, whereas a billing kernel passes each published
        // event on to the handlers subscribed to it.
        deliveredEvents.add( event );
    }

    private static ActionBase findAction( String[] packages, String suffix )
        throws Exception
    {
        for( String pkg : packages )
        {
            try
            {
                return (ActionBase)Class.forName( pkg + suffix ).getConstructor().newInstance();
            }
            catch( ClassNotFoundException e )
            {
            }
        }
        throw new BGMessageException( "Действие не найдено: " + suffix.substring( suffix.lastIndexOf( '.' ) + 1 ) );
    }

    private static Date date( Map<String, String> params, String name )
        throws BGMessageException
    {
        Date result = TimeUtils.parseDate( params.get( name ) );
        if( result == null )
            throw new BGMessageException( "Неверная дата " + name + ": " + params.get( name ) );
        return result;
    }

    private static String resource( String name )
        throws Exception
    {
        try( InputStream in = ServerHost.class.getResourceAsStream( name ) )
        {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    private static void runSql( Connection con, String sql )
        throws SQLException
    {
        try( Statement st = con.createStatement() )
        {
            for( String statement : sql.replaceAll( "(?m)^--.*$", "" ).split( ";\\s*(\\n|$)" ) )
                if( statement.trim().length() > 0 )
                    st.execute( statement );
        }
    }

    private static Map<String, String> params( HttpExchange ex )
        throws java.io.IOException
    {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String( ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
        Map<String, String> result = new LinkedHashMap<String, String>();
        for( String part : ( ( query == null ? "" : query ) + "&" + body ).split( "&" ) )
        {
            int pos = part.indexOf( '=' );
            if( pos > 0 )
                result.put( URLDecoder.decode( part.substring( 0, pos ), StandardCharsets.UTF_8 ), URLDecoder.decode( part.substring( pos + 1 ), StandardCharsets.UTF_8 ) );
        }
        return result;
    }

    private static void reply( HttpExchange ex, String type, String text )
        throws java.io.IOException
    {
        byte[] bytes = text.getBytes( StandardCharsets.UTF_8 );
        ex.getResponseHeaders().set( "Content-Type", type + "; charset=UTF-8" );
        ex.sendResponseHeaders( 200, bytes.length );
        try( OutputStream out = ex.getResponseBody() )
        {
            out.write( bytes );
        }
    }

    public static String toString( Document doc )
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform( new DOMSource( doc ), new StreamResult( out ) );
            return out.toString( StandardCharsets.UTF_8 );
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }
}
