/*
 * Checks that ConfigReader.read builds one Properties from a config file, where a properties
 * section whose locale matches the requested one overrides the general section, and font elements
 * turn into font-substitute properties.
 */
package oracle.xdo.common.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigReaderTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void localeSectionsOverrideGeneralOnes() throws Exception
  {
    File cfg = tmp.newFile("xdo.cfg");
    Files.write(cfg.toPath(), ("<config xmlns=\"urn:x\">"
      + "<properties><property name=\"pdf-security\">false</property><property name=\"a\">1</property></properties>"
      + "<properties locale=\"ja\"><property name=\"pdf-security\">true</property></properties>"
      + "<properties locale=\"ko-KR\"><property name=\"a\">2</property></properties>"
      + "<fonts><font family=\"Helvetica\"><truetype path=\"/f/a.ttc\" ttcno=\"1\"/></font></fonts>"
      + "</config>").getBytes(StandardCharsets.UTF_8));

    // ja_JP picks the ja section, so pdf-security becomes true while a, absent there, keeps the
    // general 1; the font reads as truetype.path(ttcno).
    Properties ja = ConfigReader.read(cfg.getPath(), "ja_JP");
    assertEquals("true", ja.getProperty("pdf-security"));
    assertEquals("1", ja.getProperty("a"));
    assertEquals("truetype./f/a.ttc(1)", ja.getProperty("font-substitute.Helvetica"));

    // With no locale only the general section applies.
    Properties none = ConfigReader.read(cfg.getPath(), null);
    assertEquals("false", none.getProperty("pdf-security"));
    assertEquals("2", ConfigReader.read(cfg.getPath(), "ko-KR").getProperty("a"));
    // A bare ko does not reach the ko-KR section, so a stays 1.
    assertEquals("1", ConfigReader.read(cfg.getPath(), "ko").getProperty("a"));
  }
}
