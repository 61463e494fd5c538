/*
 * Supplies message patterns by key through ListResourceBundle, which reads the table returned by
 * getContents.
 */
package oracle.xdo.common.log;

import java.util.ListResourceBundle;

///---------------------------------------------------------------------------
/// Resource bundle class for XDO log messages
///---------------------------------------------------------------------------
public class XDOMessages extends ListResourceBundle {

  public Object[][] getContents() {
    return contents;
  }

  /**
   * Each row pairs a key with its text; {0} and {1} mark positional parameter slots.
   */
  static final Object[][] contents = {
    //LOCALIZE THIS
    {"oracle.core.ojdl.logging.MessageIdKeyResourceBundle", "" },
    {"XDO-00001", "Sample message 1"},
    {"XDO-00002", "Sample message 2 {0}"},
    {"XDO-00003", "Sample message 3 {0} {1}"}
  };

}
