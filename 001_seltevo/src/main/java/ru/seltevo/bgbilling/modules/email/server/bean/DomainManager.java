/*
 * Database access for the module's email domains, stored in table "email_domain_" plus the module
 * id. When the table is empty, reads first copy domains over from the module's older configuration
 * format. Reads resolve the "inherit" parameter so that a domain takes on its ancestor's settings.
 * getServiceActivator picks the backend class for a domain from its parameters and caches one
 * instance per module, class, domain name and effective settings.
 */
package ru.seltevo.bgbilling.modules.email.server.bean;

import seltevo.billing.server.email.bean._DomainManager;

import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.Id;

public class DomainManager
    extends AbstractIdDao<Domain>
{
    private static final Logger logger = Logger.getLogger( DomainManager.class );

    /**
     * Whitelist for list's orderBy, because the order string is passed on to the query builder.
     */
    private static final Set<String> ORDER_COLUMNS = new HashSet<String>( Arrays.asList( "id", "name", "params", "comment", "pos" ) );

    /**
     * Each comma-separated part must be a whitelisted column, optionally followed by asc or desc,
     * in any letter case. "name desc, pos" passes. "name;drop" fails because "name;" is not a
     * column. "name desc nulls" fails because it has three tokens.
     */
    private static boolean isValidOrder( String order )
    {
        for( String part : order.split( "," ) )
        {
            String[] tokens = part.trim().split( "\\s+" );
            if( tokens.length == 0 || tokens.length > 2 )
                return false;
            if( !ORDER_COLUMNS.contains( tokens[0].toLowerCase() ) )
                return false;
            if( tokens.length == 2 && !tokens[1].equalsIgnoreCase( "asc" ) && !tokens[1].equalsIgnoreCase( "desc" ) )
                return false;
        }
        return true;
    }

    public DomainManager( Connection con, int mid )
    {
        super( con, mid, "email_domain" );
    }

    @Override
    protected Domain getFromRS( ResultSet rs )
        throws SQLException
    {
        // Goes through setParams, so the bean starts with no cached parameter map.
        Domain result = new Domain();
        result.setId( rs.getInt( "id" ) );
        result.setName( rs.getString( "name" ) );
        result.setParams( rs.getString( "params" ) );
        result.setComment( rs.getString( "comment" ) );
        result.setPos( rs.getInt( "pos" ) );
        return result;
    }

    @Override
    protected void updateImpl( Domain b )
        throws BGException, SQLException
    {
        PreparedStatement ps;
        // A non-positive id means a new row, inserted without an id so the database assigns one.
        // Otherwise the id becomes the fifth parameter of the UPDATE.
        if( b.getId() <= 0 )
        {
            ps = con.prepareStatement( "INSERT INTO email_domain_" + mid + " (name, params, comment, pos) VALUES (?, ?, ?, ?)" );
        }
        else
        {
            ps = con.prepareStatement( "UPDATE email_domain_" + mid + " SET name=?, params=?, comment=?, pos=? WHERE id=?" );
            ps.setInt( 5, b.getId() );
        }
        ps.setString( 1, b.getName() );
        ps.setString( 2, b.getParams() );
        ps.setString( 3, b.getComment() );
        ps.setInt( 4, b.getPos() );
        ps.executeUpdate();
        ps.close();

        // After an insert the bean is given the generated id, so callers see the real id of the
        // saved row.
        if( b.getId() <= 0 )
            b.setId( ServerUtils.lastInsertId( con ) );
    }

    @Override
    public Domain get( int id )
        throws BGException
    {
        // If the id is not found, the method imports from the old format once and looks again.
        // importFromOld does nothing when the table already has rows.
        Domain result = super.get( id );
        if( result == null )
        {
            // пробуем выполнить импорт
            importFromOld();

            result = super.get( id );
        }

        if( result != null )
        {
            // Only one level of inheritance is resolved: the ancestor comes from super.get, so the
            // ancestor's own "inherit" is not applied. With 3 inherit=2 and 2 inherit=1, domain 3
            // gets 2's own settings but not 1's.
            int inheritFrom = result.getParameterMap().getInt( "inherit", -1 );
            if( inheritFrom > 0 )
            {
                Domain ancestor = super.get( inheritFrom );
                if( ancestor != null )
                {
                    result.inherit( ancestor );
                }
                else
                {
                    logger.error( "Domain ancestor not found [id=" + inheritFrom + "]" );
                }
            }
        }

        return result;
    }

    public List<Domain> list( String order )
        throws BGException
    {
        // A blank order, or one that fails the whitelist check, is replaced with "name" before it
        // reaches the query.
        if( Utils.isBlankString( order ) || !isValidOrder( order ) )
            order = "name";

        List<Domain> result = super.list( null, order );
        // An empty table triggers the one-time import, followed by a second read.
        if( result.size() == 0 )
        {
            // пробуем выполнить импорт
            importFromOld();

            result = super.list( null, order );
        }

        // Ancestors are looked up only among the domains just listed, by id. Domains are processed
        // in list order, and an ancestor processed earlier already holds its merged map. With 3
        // inherit=2 and 2 inherit=1, domain 3 gets 1's settings through 2 only if 2 comes before 3
        // in the sort order.
        Map<Integer, Domain> map = Id.newMap( result );
        for( Domain domain : result )
        {
            int inheritFrom = domain.getParameterMap().getInt( "inherit", -1 );
            if( inheritFrom > 0 )
            {
                Domain ancestor = map.get( inheritFrom );
                if( ancestor != null )
                {
                    int ancestorInheritFrom = ancestor.getParameterMap().getInt( "inherit", -1 );
                    if( ancestorInheritFrom > 0 )
                    {
                        // A chain is only logged; the inherit call below still runs.
                        logger.error( "Multiplie ancestors [id= " + domain.getId() + " => " + inheritFrom + " => " + ancestorInheritFrom + "]" );
                    }

                    domain.inherit( ancestor );
                }
                else
                {
                    logger.error( "Domain ancestor not found [id=" + inheritFrom + "]" );
                }
            }
        }

        return result;
    }

    /**
     * Shared by all managers and keyed by module id, class name, domain name and the domain's
     * settings over the module's, so each domain gets an instance built with its own data. Soft
     * references let the collector drop entries, after which a new one is built.
     */
    private static final Map<String, SoftReference<EmailServiceActivator>> serviceActivatorMap = Collections.synchronizedMap( new HashMap<String, SoftReference<EmailServiceActivator>>() );

    /**
     * The class name comes from the domain's "sa" parameter, then the module's "sa" setting, then
     * the LDAP activator, and is trimmed. The cache key ends with the entries of the domain's map
     * layered over the module setup. Any change to those settings therefore produces a new key and
     * a new instance. Any failure, such as a missing class, a class that is not an
     * EmailServiceActivator, or no (Domain, ParameterMap) constructor, is logged. The method then
     * returns a new LDAP activator that is not cached.
     */
    public EmailServiceActivator getServiceActivator( Domain domain )
        throws BGException
    {
        ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup( mid );

        String className = domain.getParameterMap().get( "sa", moduleSetup.get( "sa", "ru.seltevo.bgbilling.modules.email.server.bean.LdapEmailServiceActivator" ) ).trim();

        String key = mid + "_" + className + "_" + domain.getName() + "_" + domain.getParameterMap().inherit( moduleSetup ).entrySet();
        SoftReference<EmailServiceActivator> ref = serviceActivatorMap.get( key );
        // The referent may already have been collected, and a null here leads to a rebuild.
        EmailServiceActivator sa = ref != null ? ref.get() : null;

        try
        {
            if( sa == null )
            {
                Class<? extends EmailServiceActivator> clazz = Class.forName( className ).asSubclass( EmailServiceActivator.class );
                sa = clazz.getConstructor( Domain.class, ParameterMap.class ).newInstance( domain, moduleSetup );
                serviceActivatorMap.put( key, new SoftReference<EmailServiceActivator>( sa ) );
            }
            return sa;
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
            return new LdapEmailServiceActivator( domain, moduleSetup );
        }
    }

    /**
     * Inserts with an explicit id, so imported domains keep their old ids and "inherit" values
     * that refer to them stay valid.
     */
    private void add( Domain b )
        throws BGException, SQLException
    {
        PreparedStatement ps = con.prepareStatement( "INSERT INTO email_domain_" + mid + " (id, name, params, comment, pos) VALUES (?, ?, ?, ?, ?)" );
        ps.setInt( 1, b.getId() );
        ps.setString( 2, b.getName() );
        ps.setString( 3, b.getParams() );
        ps.setString( 4, b.getComment() );
        ps.setInt( 5, b.getPos() );
        ps.executeUpdate();
        ps.close();
    }

    /**
     * The lock is on the class, shared across instances, and the table is checked again inside it.
     * When several callers find the table empty at once, the first one imports and the others
     * return. Each imported domain gets an empty comment and keeps pos -1. Its params are either
     * "inherit=<old likeId>" or "sa" plus the "sa.ldap.*" keys from the old LDAP settings. Extra
     * attributes are written as "key:value;" pairs. Lines are separated by "\n".
     */
    protected void importFromOld()
        throws BGException
    {
        synchronized( DomainManager.class )
        {
            if( super.list(null, null).size() > 0 )
                return;

            logger.info( "Importing domains from config (old format)..." );

            try
            {
                _DomainManager dm = new _DomainManager( Setup.getSetup().getModuleSetup( mid ) );
                for( seltevo.billing.server.email.bean.Domain d : dm.getDomainList() )
                {
                    logger.info( d.getName() );

                    Domain domain = new Domain();

                    domain.setId( d.getId() );
                    domain.setName( d.getName() );
                    domain.setComment( "" );

                    StringBuilder params = new StringBuilder();

                    if( d.getLikeId() > 0 )
                    {
                        params.append( "inherit=" ).append( d.getLikeId() );
                    }
                    else
                    {
                        params.append( "sa=" ).append( "ru.seltevo.bgbilling.modules.email.server.bean.LdapEmailServiceActivator" ).append( "\n" );

                        params.append( "sa.ldap.class=" ).append( d.getDriverClass() ).append( "\n" );
                        params.append( "sa.ldap.host=" ).append( d.getLDAPHost() ).append( "\n" );
                        params.append( "sa.ldap.port=" ).append( d.getLDAPPort() ).append( "\n" );
                        params.append( "sa.ldap.root=" ).append( d.getLDAPRootNode() ).append( "\n" );
                        params.append( "sa.ldap.user=" ).append( d.getLDAPUser() ).append( "\n" );
                        params.append( "sa.ldap.password=" ).append( d.getLDAPPassword() ).append( "\n" );
                        params.append( "sa.ldap.base=" ).append( d.getBase() ).append( "\n" );

                        if( d.getAddAttributes() != null && d.getAddAttributes().size() > 0 )
                        {
                            params.append( "sa.ldap.addattr=" );
                            for( Map.Entry<String, String> e : d.getAddAttributes().entrySet() )
                                params.append( e.getKey() ).append( ":" ).append( e.getValue() ).append( ";" );
                        }
                    }

                    domain.setParams( params.toString() );

                    add( domain );
                }
            }
            catch( SQLException e )
            {
                // SQL failures are wrapped so callers handle only BGException. Rows inserted
                // before the failure remain.
                throw new BGException( e );
            }
        }
    }
}
