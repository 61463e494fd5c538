package oracle.xdo.template.fo.xml2xsd;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptimizeXSLRTFTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * An RTF template is converted to an XSL next to it, which is then optimized for the data:
   * the paths of its fields become absolute paths of the data.
   */
  @Test
  public void rtfTemplateIsConvertedAndOptimized() throws Exception
  {
    File rtf = tmp.newFile("inv.rtf");
    // RTF ANSI text is written as ISO-8859-1. Fields are <?NAME?> tags, and for-each ... end
    // for-each marks a loop over LINE.
    Files.write(rtf.toPath(), ("{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard\\f0 <?TITLE?>\\par"
      + "\\pard <?for-each:LINE?><?NAME?><?end for-each?>\\par}").getBytes(StandardCharsets.ISO_8859_1));
    File xml = tmp.newFile("inv.xml");
    Files.write(xml.toPath(), "<DATA><TITLE>T</TITLE><LINE><NAME>a</NAME></LINE></DATA>".getBytes(StandardCharsets.UTF_8));
    OptimizeXSL.main(new String[] { rtf.getPath(), xml.getPath() });
    // The converted XSL takes the template's base name in the same folder; the optimized copy adds
    // _opt.
    assertTrue(new File(tmp.getRoot(), "inv.xsl").exists());
    String opt = new String(Files.readAllBytes(new File(tmp.getRoot(), "inv_opt.xsl").toPath()), StandardCharsets.UTF_8);
    // TITLE lies directly under DATA, so its field becomes the absolute path /DATA/TITLE.
    assertTrue(opt, opt.contains("/DATA/TITLE"));
  }
}
