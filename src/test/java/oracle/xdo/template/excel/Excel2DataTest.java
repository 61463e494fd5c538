package oracle.xdo.template.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.excel.xlsx.XLSXWriterEx;

public class Excel2DataTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A template: a title, a header row, one employee row as a group, and a total formula. */
  static File template(File f) throws Exception {
    XLSXWriterEx w = new XLSXWriterEx(f.getPath(), new Properties());
    w.newSheet("Employees");
    w.setCellStringValue(0, 0, "Salaries");
    w.setCellStringValue(0, 1, "Name");
    w.setCellStringValue(1, 1, "Salary");
    w.setCellStringValue(0, 2, "Scott");
    w.setCellNumericValue(1, 2, 3000);
    w.setCellStringValue(0, 3, "Total");
    w.getCell(1, 3).setFormula("SUM(B3:B3)*2");
    w.defineName(0, 2, 0, 2, "XDO_?NAME?");
    w.defineName(1, 2, 1, 2, "XDO_?SAL?");
    w.defineName(0, 2, 1, 2, "XDO_GROUP_?EMP?");
    w.close();
    return f;
  }

  private String generate(byte type) throws Exception {
    Excel2Data e2d = new Excel2Data();
    e2d.setConfig("system-temp-dir", tmp.getRoot().getPath());
    e2d.loadExcel(template(tmp.newFile()).getPath());
    e2d.setOutputType(type);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    e2d.generate(out);
    return out.toString("UTF-8");
  }

  @Test
  public void sampleDataFollowsTheGroups() throws Exception {
    String xml = generate(Excel2Data.OUTPUT_TYPE_XDOXML);
    String body = xml.substring(xml.indexOf("<XDOROOT>")).replaceAll("\\s+", "");
    assertEquals("<XDOROOT><EMP><NAME>Scott</NAME><SAL>3000</SAL></EMP></XDOROOT>", body);
  }

  @Test
  public void xmlDumpEvaluatesFormulas() throws Exception {
    String xml = generate(Excel2Data.OUTPUT_TYPE_XML);
    assertTrue(xml, xml.contains("<row number='3'>"));
    assertTrue(xml, xml.contains("<column number='1'>6000.0</column>"));
  }

  @Test
  public void csvQuotesText() throws Exception {
    String csv = generate(Excel2Data.OUTPUT_TYPE_CSV);
    assertTrue(csv, csv.startsWith("Employees"));
    assertTrue(csv, csv.contains("\"Scott\",3000"));
  }
}
