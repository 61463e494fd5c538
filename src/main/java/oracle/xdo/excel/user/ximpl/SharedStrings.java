/*
 * Reads a workbook's shared-strings part with a StAX reader and adds one entry to the given
 * SharedStringsXml for each si element, in document order. Plain text is built from character
 * data. Each r child is added as <r>…</r> around StAXUtil.getContentsAsString's result and marks
 * the entry as rich text, while text inside rPh is dropped.
 */
package oracle.xdo.excel.user.ximpl;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.ooxml.Part;
import oracle.xdo.common.ooxml.StAXUtil;
import oracle.xdo.excel.xlsx.parts.SharedStringsXml;

public class SharedStrings {

  /**
   * Any exception is logged, not thrown, so entries added before a failure remain in ss; the part
   * is closed in every case.
   */
  public static void parse(Part sharedStrings, SharedStringsXml ss) {
    try {
      XMLStreamReader reader = sharedStrings.getXMLStreamReader();
      parseSharedStrings(reader, ss);
    }
    catch (Exception e) {
      Logger.log(e);
    }
    finally {
			sharedStrings.close();
    }
  }

  private static void parseSharedStrings(XMLStreamReader reader, 
                                         SharedStringsXml ss) 
                                         throws XMLStreamException {
    StringBuffer buf = null;
    String qname = null;
    // Reset at each si; once an r child is seen it stays true and is passed with that entry.
    Boolean mIsRichText = false;
    boolean inRPh = false;
    while(reader.hasNext()) {
      int eventType = reader.next();
      switch (eventType) {
      case XMLEvent.START_ELEMENT:
        qname = reader.getName().getLocalPart();
        if (qname.equals("si")) {
          buf = new StringBuffer();
          mIsRichText = false;
        }
        else if (qname.equals("r")) {
          String r = StAXUtil.getContentsAsString(reader);
          buf.append("<r>" + r + "</r>");
          mIsRichText = true;
        }
        else if (qname.equals("rPh")) {
          inRPh = true;
        }
        break;
      case XMLEvent.END_ELEMENT:
        qname = reader.getName().getLocalPart();
        if (qname.equals("si")) {
          ss.addString(buf.toString(), mIsRichText);
        }
        else if (qname.equals("rPh")) {
          inRPh = false;
        }
        break;
      case XMLEvent.CHARACTERS:
        if (!inRPh && buf != null) { // ignore rPh elements and text outside si
         String s = reader.getText();
         buf.append(s);
        }
        break;        
      }
    }
  }

}
