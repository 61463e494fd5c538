package oracle.xdo.common.ooxml;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The relationships of a part (or of the package), read from a _rels/*.rels part.
 */
public class Rels {
  // Id -> Rel
  private Hashtable mRels = new Hashtable();

  /**
   * Reads the Relationship elements of the stream. The stream is not closed.
   */
  public Rels(InputStream in) throws XMLStreamException {
    XMLStreamReader reader = Part.createXMLStreamReader(in);
    try {
      while (reader.hasNext()) {
        // Only the local name is compared. Other elements, such as the Relationships root, are
        // passed over.
        if (reader.next() == XMLStreamConstants.START_ELEMENT
            && reader.getLocalName().equals("Relationship")) {
          String id = reader.getAttributeValue(null, "Id");
          // A Relationship without Id is skipped. A repeated Id replaces the earlier one.
          if (id != null) {
            // Type, Target and TargetMode may be null.
            mRels.put(id, new Rel(id, reader.getAttributeValue(null, "Type"),
                                  reader.getAttributeValue(null, "Target"),
                                  reader.getAttributeValue(null, "TargetMode")));
          }
        }
      }
    } finally {
      // Closing the reader leaves in open, as the constructor's contract says.
      reader.close();
    }
  }

  /**
   * number of relationships
   */
  public int size() {
    return mRels.size();
  }

  /**
   * @return the relationship with the id, or null
   */
  public Rel getRel(String id) {
    // Hashtable.get throws NullPointerException for a null id.
    return (Rel)mRels.get(id);
  }
}
