/*
 * Writes a template whose data sheet and XDO_METADATA sheet both contain an ARU-dbdrv label, then
 * checks which values MetadataExtractor returns. getParamValue finds Version even when asked for
 * lowercase "version", and returns null for a name that is absent. main, given the file path,
 * prints the ARU-dbdrv value found on the metadata sheet, not the one on the data sheet.
 */
package oracle.xdo.template.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.excel.xlsx.XLSXWriter;

public class MetadataExtractorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File template() throws Exception {
    File f = tmp.newFile("tpl.xlsx");
    XLSXWriter w = new XLSXWriter(f.getPath(), new Properties());
    w.newSheet("Data");
    // A decoy: the same label with another value on a sheet other than the metadata sheet.
    w.setCellStringValue(0, 0, "ARU-dbdrv");
    w.setCellStringValue(1, 0, "not this one");
    w.newSheet("XDO_METADATA");
    w.setCellStringValue(0, 0, "Version");
    w.setCellStringValue(1, 0, "1.0");
    w.setCellStringValue(0, 2, "ARU-dbdrv");
    w.setCellStringValue(1, 2, "xdotmpl.lct");
    w.close();
    return f;
  }

  @Test
  public void findsParameterOfMetadataSheet() throws Exception {
    File f = template();
    MetadataExtractor m = new MetadataExtractor();
    // The lookup is given "version" while the cell says "Version", so this passes only if name
    // matching ignores case.
    assertEquals("1.0", m.getParamValue(f.getPath(), "version"));
    assertNull(m.getParamValue(f.getPath(), "Missing"));

    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      MetadataExtractor.main(new String[] { f.getPath() });
    } finally {
      System.setOut(old);
    }
    // trim drops the line ending that the print call adds, so only the value itself is compared.
    assertEquals("xdotmpl.lct", out.toString().trim());
  }
}
