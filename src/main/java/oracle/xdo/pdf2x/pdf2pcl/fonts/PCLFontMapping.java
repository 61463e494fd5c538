package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oracle.xdo.common.log.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Mapping from a PDF font name to PCL properties.
 * The property values are retrieved from an XML document that
 * has a root element <pclfontmappings></pclfontmappings> 
 * with multiple child elements.
 * Each child element may have the following attributes:
 * <PDFFontName>, <typeface>, <spacing>, <style>, <strokeWeight>, and <symbolSet>.
 * The <typeface>, <spacing>, <style>, and <strokeWeight> attributes
 * must be integers; other values are ignored.
 */
public class PCLFontMapping extends DefaultHandler {

  public static final String TYPEFACE = "typeface";
  public static final String SPACING = "spacing";
  public static final String STYLE = "style";
  public static final String STROKEWEIGHT = "strokeWeight";
  public static final String SYMBOLSET = "symbolSet";
  private static final String PDFFONTNAME = "PDFFontName";

  private static final String GROUPNAME = "pclfontmappings";
  private boolean mInGroup = false;
  private Hashtable<String,Hashtable<String,String>> mMappings = null;


  public PCLFontMapping() {
    super();
  }


  /**
   * Only children of the group element are read, and each child's attributes form one entry. The
   * entry is stored under its PDFFontName value. Attributes listed after the name still land in it
   * because the same table is shared. Children with no PDFFontName cannot be reached. Attribute
   * names match ignoring case but are stored as spelled in the file.
   */
  @Override
  public void startElement(String uri, String localName, 
                           String qName, Attributes attributes) 
    throws SAXException 
  {

    if (mInGroup) {
      Hashtable<String,String> entry = null;
      for (int i = 0; i < attributes.getLength(); i++) {
        if (i == 0) {
          entry = new Hashtable<String,String>();
        }
        String name = attributes.getLocalName(i);
        String value = attributes.getValue(i);
        
        if (PDFFONTNAME.equalsIgnoreCase(name)) {
          // This is the PDF font name. Make it the key.
          mMappings.put(value, entry);
        }
        else if (SYMBOLSET.equalsIgnoreCase(name)) {
          // Symbol set is a String value.
          entry.put(name, value);
        }
        else if (TYPEFACE.equalsIgnoreCase(name) ||
                 SPACING.equalsIgnoreCase(name)  || 
                 STYLE.equalsIgnoreCase(name)    ||
                 STROKEWEIGHT.equalsIgnoreCase(name)) {

          // Integers are stored in normalized form, so "007" becomes "7". Values that do not parse
          // are logged and dropped.
          try {
            int ival = Integer.parseInt(value);
            entry.put(name, ival + "");
          }
          catch (NumberFormatException e) {
            Logger.log("PCLFontMapping: illegal property value ignored." +
                       "  Name=" + name + 
                       ",Value=" + value,
                       Logger.EXCEPTION);
          }
        }
      }
    }

    // The group check runs after the attribute loop, so the group element's own attributes are
    // never read. Each group element starts a fresh table, and a later group replaces earlier
    // mappings.
    if (GROUPNAME.equalsIgnoreCase(localName)) {
      // - entering the mapping group
      mInGroup = true;
      mMappings = new Hashtable<String,Hashtable<String,String>>();
    }
  }


  public void endElement(String uri, String localName, String qName)
    throws SAXException 
  {
    if (GROUPNAME.equalsIgnoreCase(localName)) {
      // - exiting from the mapping group
      mInGroup = false;
    }
  }


  /**
   * Stays null until a group element has been seen.
   */
  public Hashtable<String,Hashtable<String,String>> getMappings() {
    return mMappings;
  }

  
  public void load(String filePath)
    throws ParserConfigurationException, SAXException, IOException 
  {
      File f = new File(filePath);
      Logger.log("Font mapping config file: " + f.getCanonicalPath(),
                 Logger.STATEMENT);

      // The file is parsed without validation. External entities and the external DTD are turned
      // off where the parser supports those features. Where it does not, parsing goes ahead
      // anyway.
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setValidating(false);
      spf.setValidating(false);
      spf.setNamespaceAware(true); // the handler reads local names
      try {
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      }
      catch (ParserConfigurationException | SAXException e) {
        // the parser does not support these features
      }
      SAXParser parser = spf.newSAXParser();
      parser.parse(f, this);
  }


}
