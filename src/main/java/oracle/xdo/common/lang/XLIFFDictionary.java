/*
 * Builds a read-only message dictionary from an XLIFF stream. The constructor parses the stream
 * into a DOM document, hands it to CommonXLIFFUtil.XLIFF2TransUnits to get translation units, and
 * copies each unit's keyword and target value into mValues. getKeys and getLocalObject then answer
 * only from that table, so all loading happens once at construction. The input stream is left open
 * for the caller to close.
 */
package oracle.xdo.common.lang;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.xdo.common.util.HashTable;
import oracle.xdo.common.xliff.TransUnit;
import oracle.xdo.common.xliff.CommonXLIFFUtil;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.xml.sax.SAXException;

/**
 * XLIFF Based Message Dictionary
 */
public class XLIFFDictionary extends MessageDictionary
{
    public static final String RCS_ID =
      "$Header: /vob/tmp/xdo/src/oracle/xdo/common/lang/XLIFFDictionary.java,v 1.4 2007/08/08 21:46:03 user2 Exp $";

    /**
     * Keyword-to-target-text table, filled only by the constructor; later lookups never go back to
     * the XLIFF document.
     */
    private HashTable mValues = new HashTable();

    /**
     * Constructor
     * @param is XLIFF input stream
     */
    public XLIFFDictionary(InputStream is)
    {
        XMLDocument xliffdoc = null;
        try
        {
            DOMParser parser = new DOMParser();
            parser.parse(is);
            xliffdoc = parser.getDocument();
        }
        catch(XMLParseException xpe)
        {
            
        }
        catch(SAXException saxe)
        {
            
        }
        catch(IOException ioe)
        {
            
        }

        // process
        Hashtable newTransUnits = 
            CommonXLIFFUtil.XLIFF2TransUnits( xliffdoc );

        // copy to hashed dictionary values
        Enumeration keys = newTransUnits.keys();        
        while( keys.hasMoreElements() )
        {
            TransUnit tu = (TransUnit)newTransUnits.get(keys.nextElement());
            // Only the translated target value is kept, under the unit's own keyword; the key used
            // in newTransUnits serves only to fetch the unit.
            this.mValues.put( tu.getKeyword(), tu.getTargetValue() );
        }
    }

    /**
     * Overrides
     */
    @Override
    public Enumeration getKeys()
    {
        return mValues.keys();
    }

    /**
     * Overrides
     */
    @Override
    public Object getLocalObject(String key)
    {
        return mValues.get(key);
    }
}
