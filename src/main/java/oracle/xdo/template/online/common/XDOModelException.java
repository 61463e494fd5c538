package oracle.xdo.template.online.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Failure of the layout model; also collects the messages of several problems found in one pass
 * (for example every bad formula of a layout).
 */
public class XDOModelException extends Exception
{
  private static final long serialVersionUID = -2958237185839432207L;

  /**
   * Kept apart from getMessage. Messages are stored in the order added, duplicates and nulls
   * included, and are printed only by printMessageEntryList.
   */
  private final List<String> mMessageEntryList = new ArrayList<String>();

  public XDOModelException()
  {
    super();
  }

  public XDOModelException(Throwable cause)
  {
    super(cause);
  }

  public XDOModelException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Messages can be added after construction, so one exception can gather every problem found in a
   * pass before it is thrown.
   */
  public void addMessageEntry(String message)
  {
    mMessageEntryList.add(message);
  }

  /**
   * Prints the collected messages to standard error, one a line.
   */
  public void printMessageEntryList()
  {
    for (String msg : mMessageEntryList)
      System.err.println(msg);
  }
}
