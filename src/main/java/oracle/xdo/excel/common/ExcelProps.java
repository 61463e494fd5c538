package oracle.xdo.excel.common;

import java.util.Properties;

/**
 * Settings shared by the workbook implementations.
 */
public class ExcelProps {
  // directory for temporary files; null means java.io.tmpdir
  public String mSystemTempDir = null;

  public ExcelProps() {
  }

  /**
   * Takes "system-temp-dir" from the properties (may be null).
   */
  public ExcelProps(Properties props) {
    if (props != null) {
      // A missing key leaves the field null.
      mSystemTempDir = props.getProperty("system-temp-dir");
    }
  }
}
