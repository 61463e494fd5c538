package oracle.xdo.common.ooxml;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * [Content_Types].xml of a package.
 */
public class ContentTypes {
  // extension (as written, without the dot) -> content type
  private Hashtable mDefaults = new Hashtable();
  // part name ("/xl/workbook.xml") -> content type
  private Hashtable mOverrides = new Hashtable();

  /**
   * Reads the Default and Override elements of the stream. The stream is not closed.
   */
  public ContentTypes(InputStream in) throws XMLStreamException {
    XMLStreamReader reader = Part.createXMLStreamReader(in);
    try {
      while (reader.hasNext()) {
        // Only the local name is compared, so the elements are matched in any namespace.
        if (reader.next() != XMLStreamConstants.START_ELEMENT)
          continue;
        String name = reader.getLocalName();
        String type = reader.getAttributeValue(null, "ContentType");
        // A Default or Override without ContentType is skipped.
        if (type == null)
          continue;
        if (name.equals("Default")) {
          String ext = reader.getAttributeValue(null, "Extension");
          // The extension is kept with its case, so lookups are case-sensitive. A repeated
          // extension replaces the earlier type.
          if (ext != null)
            mDefaults.put(ext, type);
        } else if (name.equals("Override")) {
          String partName = reader.getAttributeValue(null, "PartName");
          if (partName != null)
            mOverrides.put(partName, type);
        }
      }
    } finally {
      // XMLStreamReader.close does not close the underlying stream, so in stays open for the
      // caller.
      reader.close();
    }
  }

  /**
   * The live table is returned, not a copy. It holds String keys and values.
   */
  public Hashtable getDefaults() {
    return mDefaults;
  }

  public Hashtable getOverrides() {
    return mOverrides;
  }
}
