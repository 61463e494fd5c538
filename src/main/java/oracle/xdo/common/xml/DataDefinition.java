package oracle.xdo.common.xml;

import java.io.InputStream;
import java.util.Vector;

/**
 * Holds data definition for 3 rd-party templates.
 */
public class DataDefinition {

  public static final String RCS_ID =
    "$Header: /vob/tmp/xdo/src/oracle/xdo/common/xml/DataDefinition.java,v 1.4 2007/08/08 21:45:58 jdoe Exp $";

  /** Indicate this node is an element */
  public static final int TYPE_ELEMENT   = 1;
  /** Indicate this node is an attribute node */
  public static final int TYPE_ATTRIBUTE = 2;

  /**
   * Element names from the last parsed schema. Stays null until parseXMLSchema runs, and
   * getElementNames then returns null.
   */
  protected Vector  _names = null;

  /**
   * Prepare data structure from XML schema.
   * @param in Schema source
   */
  public void parseXMLSchema(InputStream in)
  {
    XMLSchemaParser parser = new XMLSchemaParser(in);
    _names = parser.getElementNames();
  }

  /**
   * Parse data for templates. Does nothing.
   * @param in Data source
   */
  public void parseXMLData(InputStream in)
  {
  }

  /**
   * Gets the collected element names, or null if no schema was parsed.
   */
  public String[]  getElementNames()
  {
    if (_names != null) {
      // Copies into a new array, so changes to the result do not reach the stored names.
      String  result[] = new String[_names.size()];
      for (int i = 0; i < _names.size(); i++) {
        result[i] = (String) _names.elementAt(i);
      }
      return result;
    }

    return null;
  }
}
