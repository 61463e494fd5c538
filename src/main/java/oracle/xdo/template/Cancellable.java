package oracle.xdo.template;

/**
 * All Processors should implement this Interface to support canceling of the 
 * process in multi-user environment
 */
public interface Cancellable
{
  /* 
   * cancel the processing
   */
  public void cancelProcess();
}
