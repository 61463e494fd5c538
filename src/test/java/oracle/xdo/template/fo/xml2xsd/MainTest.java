/*
 * Runs the xml2xsd command-line entry on sample files in a temporary folder. For well-formed data
 * it writes a schema that the JDK's schema validator accepts for that same data, together with a
 * text file that lists each element path with a count. For malformed data no schema file is
 * written.
 */
package oracle.xdo.template.fo.xml2xsd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void sampleXmlGivesSchemaThatValidatesIt() throws Exception
  {
    File xml = tmp.newFile("data.xml");
    Files.write(xml.toPath(), ("<ROWSET><ROW><NAME>a</NAME><QTY>1</QTY></ROW>"
                               + "<ROW><NAME>b</NAME><QTY>2</QTY></ROW></ROWSET>").getBytes(StandardCharsets.UTF_8));
    File xsd = new File(tmp.getRoot(), "data.xsd");
    File info = new File(tmp.getRoot(), "info.txt");
    // The arguments are an optional -mixed flag, the data file, the schema to write, and the file
    // for the path list.
    Main.main(new String[] {"-mixed", xml.getPath(), xsd.getPath(), info.getPath()});

    // If the schema does not accept the file it was generated from, validate throws and the test
    // fails.
    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd)
      .newValidator().validate(new StreamSource(xml));
    String schema = new String(Files.readAllBytes(xsd.toPath()), StandardCharsets.UTF_8);
    // The data has no text beside child elements, so even with -mixed the schema is expected to
    // carry no mixed="true".
    assertFalse(schema.contains("mixed=\"true\""));
    String paths = new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8);
    // Counts appear in brackets after each path: two ROW elements, and two QTY elements across
    // them.
    assertTrue(paths.contains("/ROWSET/ROW [2]"));
    assertTrue(paths.contains("/ROWSET/ROW/QTY [2]"));
  }

  @Test
  public void malformedInputWritesNothing() throws Exception
  {
    File xml = tmp.newFile("bad.xml");
    Files.write(xml.toPath(), "<a><b></a>".getBytes(StandardCharsets.UTF_8));
    File xsd = new File(tmp.getRoot(), "bad.xsd");
    // The end tag does not match its open tag, so parsing fails before anything is written.
    Main.main(new String[] {xml.getPath(), xsd.getPath(), new File(tmp.getRoot(), "i.txt").getPath()});
    assertFalse(xsd.exists());
  }
}
