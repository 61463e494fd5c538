package oracle.xdo.template;

import oracle.xdo.XDORuntimeException;

/**
 * Thrown when a running process stops because cancelProcess() was called.
 * Unchecked, so it passes through process() methods and their catch blocks
 * for checked exceptions.
 */
public class ProcessCancelledException extends XDORuntimeException
{
  /**
   * @param source the object whose process was cancelled
   * @param timeTaken seconds between the start (or the cancel request) and the stop
   */
  public ProcessCancelledException(Object source, int timeTaken)
  {
    // The message names the source's simple class, e.g. "FOProcessor was cancelled after 12
    // seconds". source must not be null.
    super(source.getClass().getSimpleName() + " was cancelled after "
          + timeTaken + " seconds");
  }
}
