package oracle.xdo.excel.common;

/**
 * Settings shared by the workbook implementations.
 */
public class ExcelProps {
  // directory for temporary files; null means java.io.tmpdir
  public String mSystemTempDir = null;
}
