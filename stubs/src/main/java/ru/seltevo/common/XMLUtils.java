/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package ru.seltevo.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
    public static Document newDocument()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( true );
            return factory.newDocumentBuilder().newDocument();
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * The first element of that name in the document, or null.
     */
    public static Element getElement( Document doc, String name )
    {
        return (Element)doc.getElementsByTagName( name ).item( 0 );
    }

    public static Node getNode( Document doc, String name )
    {
        return getElement( doc, name );
    }

    public static Element selectElement( Node node, String xpath )
    {
        List<Element> result = selectElements( node, xpath );
        return result.isEmpty() ? null : result.get( 0 );
    }

    public static List<Element> selectElements( Node node, String xpath )
    {
        List<Element> result = new ArrayList<Element>();
        try
        {
            NodeList nodes = (NodeList)XPathFactory.newInstance().newXPath().evaluate( xpath, node, XPathConstants.NODESET );
            for( int i = 0; i < nodes.getLength(); i++ )
                if( nodes.item( i ) instanceof Element )
                    result.add( (Element)nodes.item( i ) );
        }
        catch( Exception e )
        {
            throw new IllegalArgumentException( xpath, e );
        }
        return result;
    }
}
