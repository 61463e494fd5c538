package oracle.xdo.common.xml;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

/**
 * One recorded SAX1 event, kept in a section so that it can be sent again later.
 */
public abstract class SAXEntry
{
  /**
   * These codes are what getType() returns. Consumers tell events apart by them, so the values
   * must stay distinct.
   */
  public static final int START_ELEMENT = 1;
  public static final int END_ELEMENT = 2;
  public static final int PROCESSING_INSTRUCTION = 3;
  public static final int CHARACTERS = 4;

  /**
   * The kind of event: START_ELEMENT, END_ELEMENT, PROCESSING_INSTRUCTION or CHARACTERS.
   */
  public abstract int getType();

  /**
   * Sends the recorded event to the handler.
   */
  public abstract void sendEvent(DocumentHandler handler) throws SAXException;
}
