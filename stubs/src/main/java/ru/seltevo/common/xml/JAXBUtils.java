/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package ru.seltevo.common.xml;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Result;

public class JAXBUtils
{
    /**
     * Writes the bean under parent as an element named after its class: Domain gives domain.
     */
    public static void marshal( Object bean, Node parent )
        throws BGException
    {
        try
        {
            Class<Object> clazz = (Class<Object>)bean.getClass();
            String name = Character.toLowerCase( clazz.getSimpleName().charAt( 0 ) ) + clazz.getSimpleName().substring( 1 );
            JAXBContext.newInstance( clazz ).createMarshaller().marshal( new JAXBElement<Object>( new QName( name ), clazz, bean ), parent );
        }
        catch( JAXBException e )
        {
            throw new BGException( e );
        }
    }

    public static void marshal( Result<?> result, Class<?> clazz, Node parent )
        throws BGException
    {
        try
        {
            JAXBContext.newInstance( Result.class, clazz ).createMarshaller().marshal( result, parent );
        }
        catch( JAXBException e )
        {
            throw new BGException( e );
        }
    }

    public static <T> Result<T> unmarshalResult( Document doc, Class<T> clazz )
    {
        NodeList nodes = doc.getElementsByTagNameNS( "http://common.seltevo.ru", "result" );
        if( nodes.getLength() == 0 )
            return new Result<T>();
        try
        {
            return (Result<T>)JAXBContext.newInstance( Result.class, clazz ).createUnmarshaller().unmarshal( nodes.item( 0 ) );
        }
        catch( JAXBException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * The bean at the path, or null where the document has no such element.
     */
    public static <T> T unmarshal( Document doc, String path, Class<T> clazz )
    {
        try
        {
            Node node = (Node)XPathFactory.newInstance().newXPath().evaluate( path, doc, XPathConstants.NODE );
            return node == null ? null : JAXBContext.newInstance( clazz ).createUnmarshaller().unmarshal( node, clazz ).getValue();
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }
}
