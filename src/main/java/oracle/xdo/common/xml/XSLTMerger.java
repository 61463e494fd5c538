/*
 * Replays stored event sections into the downstream SAX handler. A start element whose name begins
 * with "_" is a placeholder: its suffix selects a section in the shared XSLTSectionCollection, and
 * the recorded events of that section are sent in its place. The placeholder's own end tag is
 * dropped. All other events pass through unchanged, so this reverses the "_N" markers that
 * XSLTOptimizer emits.
 */
package oracle.xdo.common.xml;

import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * XSLTMerger Class
 * <br>Allows the same set of Sections to be merged at multiple places
 */
public class XSLTMerger extends XSLTHandler
{
  private final static char OPT_SEPARATOR_PREFIX = "_".charAt(0);

  /**
   * Create XSLTMerger
   */
  public XSLTMerger( DocumentHandler handler, XSLTSectionCollection opts )
  {
    super( handler, opts );
  }

  public void startElement( String name, AttributeList attributelist )
    throws SAXException
  {
    if( name.charAt(0) == OPT_SEPARATOR_PREFIX )
    {
      int count = name.length();
        Vector entries = _opts.getStartSection( stoi(name) );

        // Merge attribute
        //
        count = attributelist.getLength();
        // Have any attribute
        //
        if( count > 0 ) // It has attribute
        {
          // Walks backwards and stops at the first hit, so the placeholder's attributes are merged
          // into the last start element recorded in the section.
          for( int i=entries.size()-1; i >= 0; i-- )
          {
            SAXEntry entry = (SAXEntry) entries.elementAt(i);
            if( entry.getType()==SAXEntry.START_ELEMENT )
            {
              XSLTHandler.SEEntry seEntry = (XSLTHandler.SEEntry) entry;
              seEntry.mergeAttributeList( attributelist );
              break;
            }
          }
        }

        // Send
        //
        for( int i=0; i < entries.size(); i++ )
        {
          SAXEntry entry = (SAXEntry) entries.elementAt(i);
          entry.sendEvent( _handler );
        }
    }
    else
    {
      _handler.startElement( name, attributelist );
    }
  }

  public void setDocumentLocator( Locator locator )
  {
    super.setDocumentLocator( locator );
    _handler.setDocumentLocator( locator );
  }

  public void endElement(String name) throws SAXException
  {
    // Placeholder end tags are swallowed because the replayed section already sent its own events.
    if( name.charAt(0) != OPT_SEPARATOR_PREFIX )
    {
      _handler.endElement(name);
    }
  }

  // delegate
  //
  public void characters(char ac[], int i, int j) throws SAXException
  {
    _handler.characters(ac, i, j);;
  }

  public void ignorableWhitespace(char ac[], int i, int j) throws SAXException
  { _handler.ignorableWhitespace(ac, i, j); }

}
