package oracle.xdo.common.xml;

import oracle.xdo.XDOException;
import oracle.xdo.template.Cancellable;

/**
 * Interface to describe a queue of back end data. Each data element appears
 * as the text of one XML file.
 */
public interface XMLDataQueue extends Cancellable
{

  /**
   * Adds a file name to the queue.
   * @param fileName the complete path name for the XML file
   * @throws XDOException when this object is no longer accepting file names
   */
  public void addDataFileName(String fileName)
    throws XDOException;

  /**
   * Called when no more XML data will be added.
   */
  public void finishedAddingData()
    throws XDOException;

  /**
   * Returns the number of files in this queue
   * @return count of elements
   */
  public int size();

}
