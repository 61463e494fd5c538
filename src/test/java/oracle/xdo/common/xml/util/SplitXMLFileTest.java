package oracle.xdo.common.xml.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

public class SplitXMLFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String META =
    " <OraHCMExtMetaInfo>\n"
    + "  <HeaderInfo><HeaderKey>/DATA_DS/G_1/HDR/</HeaderKey><IncludeInFirstChunkOnly>Y</IncludeInFirstChunkOnly></HeaderInfo>\n"
    + "  <BodyInfo><SplitByKey>/DATA_DS/G_1/EMP/</SplitByKey></BodyInfo>\n"
    + "  <FooterInfo><FooterKey>/DATA_DS/G_1/SUM/</FooterKey><IncludeInLastChunkOnly>yes</IncludeInLastChunkOnly></FooterInfo>\n"
    + " </OraHCMExtMetaInfo>\n";

  /** A data file of 12 EMP records of about 250 bytes each, one with a character XML does not allow. */
  private String data(String meta) throws Exception {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DATA_DS>\n" + meta
                                         + " <G_1>\n  <HDR><TITLE>Pay &amp; tax</TITLE></HDR>\n");
    for (int i = 1; i <= 12; i++)
      sb.append("  <EMP id=\"" + i + "\"><NAME>E" + i + (i == 5 ? "\u0001" : "") + "</NAME><NOTE>"
                + new String(new char[200]).replace('\0', 'x') + "</NOTE></EMP>\n");
    sb.append("  <SUM><TOTAL>12</TOTAL></SUM>\n </G_1>\n</DATA_DS>\n");
    File f = tmp.newFile();
    Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    return f.getPath();
  }

  private static XMLDocument load(String name) throws Exception {
    DOMParser p = new DOMParser();
    try (FileInputStream in = new FileInputStream(name)) {
      p.parse(in);
    }
    return p.getDocument();
  }

  /** The ids of the EMP records of each output file, as "1,2,3|4,5,6|...". */
  private static String records(String[] files) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (int n = 0; n < files.length; n++) {
      NodeList emps = load(files[n]).getElementsByTagName("EMP");
      if (n > 0)
        sb.append('|');
      for (int i = 0; i < emps.getLength(); i++)
        sb.append(i > 0 ? "," : "").append(((org.w3c.dom.Element) emps.item(i)).getAttribute("id"));
    }
    return sb.toString();
  }

  @Test
  public void splitsByRecordCount() throws Exception {
    String prefix = new File(tmp.getRoot(), "count").getPath();
    String[] out = new SplitXMLFile().process(data(""), prefix, "/DATA_DS/G_1/EMP", 4, -1);
    // a new file starts once a file holds the count
    assertEquals("1,2,3,4|5,6,7,8|9,10,11,12", records(out));
    assertTrue(out[0].endsWith("count_0001.xml"));
    // the common parts go to every file
    assertEquals("Pay & tax", load(out[2]).getElementsByTagName("TITLE").item(0).getTextContent());
    assertEquals("E5?", load(out[1]).getElementsByTagName("NAME").item(0).getTextContent());
  }

  @Test
  public void splitsByByteSize() throws Exception {
    String prefix = new File(tmp.getRoot(), "size").getPath();
    String[] out = new SplitXMLFile().process(data(""), prefix, "/DATA_DS/G_1/EMP", Integer.MAX_VALUE, 1000);
    assertEquals("1,2,3,4|5,6,7,8|9,10,11,12", records(out));
  }

  /** Split settings read from the data file itself, then used to split it. */
  @Test
  public void readsSplitSettingsAndSplitsByThem() throws Exception {
    String in = data(META);
    OraHCMExtMetaInfo meta = OraHCMExtMetaInfo.loadHCMExtMetaInfo(in);
    assertEquals("/DATA_DS/G_1/EMP/", meta.getBodySplitKey());
    assertEquals("/DATA_DS/G_1/HDR/", meta.getHeaderKey());
    assertEquals("/DATA_DS/OraHCMExtMetaInfo/", meta.getMetaElmKey());
    assertTrue(meta.isHeaderIncInFirstChunkOnly());
    assertTrue(meta.isFooterIncInFirstChunkOnly());

    String prefix = new File(tmp.getRoot(), "meta").getPath();
    String[] out = new SplitXMLFile().process(in, prefix, meta, 1200);
    assertEquals(5, out.length);
    assertTrue(out[0].endsWith("meta_0000.xml") && out[4].endsWith("meta_9999.xml"));
    assertEquals("|1,2,3,4,5|6,7,8,9,10|11,12|", records(out));
    assertEquals(1, load(out[0]).getElementsByTagName("HDR").getLength());
    assertEquals(0, load(out[1]).getElementsByTagName("HDR").getLength());
    assertEquals(1, load(out[4]).getElementsByTagName("SUM").getLength());
    assertEquals(0, load(out[1]).getElementsByTagName("OraHCMExtMetaInfo").getLength());
  }

  /** A header block that repeats past its count stays in the one header file, all blocks kept. */
  @Test
  public void repeatedHeaderBlocksShareTheHeaderFile() throws Exception {
    File in = tmp.newFile();
    Files.write(in.toPath(), ("<DATA_DS><G_1><HDR><T>a</T></HDR><HDR><T>b</T></HDR>"
                              + "<EMP id=\"1\"/><EMP id=\"2\"/></G_1></DATA_DS>").getBytes(StandardCharsets.UTF_8));
    SplitXMLFile.SplitInfo[] keys = { new SplitXMLFile.SplitInfo(SplitXMLFile.SFSection.HEADER, "/DATA_DS/G_1/HDR", 1),
                                      new SplitXMLFile.SplitInfo(SplitXMLFile.SFSection.BODY, "/DATA_DS/G_1/EMP", 5) };
    String[] out = new SplitXMLFile().process(in.getPath(), new File(tmp.getRoot(), "hdr").getPath(), keys, -1);
    assertEquals(2, out.length);
    assertTrue(out[0].endsWith("hdr_0000.xml"));
    assertEquals("|1,2", records(out));
    assertEquals("ab", load(out[0]).getDocumentElement().getTextContent());
  }

  @Test
  public void badInput() throws Exception {
    assertNull(OraHCMExtMetaInfo.loadHCMExtMetaInfo(data("")));
    File bad = tmp.newFile();
    Files.write(bad.toPath(), "<DATA_DS><G_1><EMP></G_1></DATA_DS>".getBytes(StandardCharsets.UTF_8));
    try {
      new SplitXMLFile().process(bad.getPath(), new File(tmp.getRoot(), "bad").getPath(), "/DATA_DS/G_1/EMP", 1, -1);
      fail();
    } catch (XMLParseException expected) {
    }
  }
}
