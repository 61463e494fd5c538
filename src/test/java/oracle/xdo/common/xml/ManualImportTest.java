package oracle.xdo.common.xml;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManualImportTest {
  /**
   * Shared by every file, so the refused-import test can check that the stream it gets back starts
   * at the first byte.
   */
  private static final String HEAD = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;

  /**
   * Each file is a complete stylesheet, so every one can be imported by href on its own.
   */
  private void write(String name, String body) throws Exception {
    Files.write(new File(dir, name).toPath(), (HEAD + body + "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
  }

  /** main imports sub1 and sub2; sub2 imports sub3 and has its own root template. */
  @Before
  public void templates() throws Exception {
    dir = tmp.newFolder("tmpl");
    write("sub1.xsl", "<xsl:variable name='V' select=\"'one'\"/><xsl:template name='t1'>T1:<xsl:value-of select='$V'/></xsl:template>");
    write("sub2.xsl", "<xsl:import href='sub3.xsl'/><xsl:variable name='V' select=\"'two'\"/>"
          + "<xsl:template name='t2'>T2<xsl:call-template name='t3'/></xsl:template><xsl:template match='/'>sub2</xsl:template>");
    write("sub3.xsl", "<xsl:template name='t3'>T3</xsl:template>");
    write("main.xsl", "<xsl:import href='sub1.xsl'/><xsl:import href='sub2.xsl'/><xsl:output method='text'/>"
          + "<xsl:template match='/'><xsl:call-template name='t1'/>,<xsl:call-template name='t2'/></xsl:template>");
  }

  private static String transform(byte[] xsl) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The input document is a bare element, so the output depends only on the stylesheet's root
    // template and what it calls.
    new XSLTWrapper(null).transform(new ByteArrayInputStream("<a/>".getBytes()), new ByteArrayInputStream(xsl), out);
    return out.toString("UTF-8");
  }

  /** The job: all imports, nested ones too, are merged into one stylesheet that runs on its own. */
  @Test
  public void mergesImportedTemplates() throws Exception {
    Properties props = new Properties();
    // Secure mode is switched off so the sub-templates can be read from the temporary folder; with
    // no setting, imports are refused.
    props.setProperty("xdk-secure-io-mode", "false");
    InputStream in = new BufferedInputStream(new FileInputStream(new File(dir, "main.xsl")));
    // The base URL is the folder, so the relative hrefs resolve to the files written in setup.
    Object merged = new ManualImport(props, dir.toURI().toURL()).doManualImport(in);
    in.close();
    // A successful merge returns a new stream, not the one passed in.
    assertNotSame(in, merged);
    byte[] xsl = ((InputStream) merged).readAllBytes();
    // With no import left, the merged bytes no longer need the folder to run.
    assertFalse(new String(xsl, StandardCharsets.UTF_8).contains("import"));
    // the first variable of a name wins, the imported root template is left out
    assertEquals("T1:one,T2T3", transform(xsl));
  }

  /** List styles of a sub-template are kept when the main stylesheet has no fo:root to put them in. */
  @Test
  public void mergesListStylesWithoutFoRoot() throws Exception {
    // The list style is a top-level element outside the XSL namespace, so it must survive the
    // merge as-is.
    write("sub4.xsl", "<xdofo:list-style xmlns:xdofo='http://xmlns.oracle.com/oxp/fo/extensions' style-id='1'/>"
          + "<xsl:template name='t4'>T4</xsl:template>");
    write("main4.xsl", "<xsl:import href='sub4.xsl'/><xsl:output method='text'/>"
          + "<xsl:template match='/'><xsl:call-template name='t4'/></xsl:template>");
    Properties props = new Properties();
    props.setProperty("xdk-secure-io-mode", "false");
    InputStream in = new BufferedInputStream(new FileInputStream(new File(dir, "main4.xsl")));
    Object merged = new ManualImport(props, dir.toURI().toURL()).doManualImport(in);
    in.close();
    assertNotSame(in, merged);
    byte[] xsl = ((InputStream) merged).readAllBytes();
    // The merged stylesheet is written out with double-quoted attributes.
    assertTrue(new String(xsl, StandardCharsets.UTF_8).contains("style-id=\"1\""));
    assertEquals("T4", transform(xsl));
  }

  /** A sub-template no access rule allows fails the import: the source comes back, reset to its start. */
  @Test
  public void refusedImportGivesBackTheSource() throws Exception {
    Properties props = new Properties(); // secure mode, no rules
    // The buffered stream supports mark and reset, which the refused import relies on to hand the
    // source back from its start.
    InputStream in = new BufferedInputStream(new FileInputStream(new File(dir, "main.xsl")));
    Object result = new ManualImport(props, dir.toURI().toURL()).doManualImport(in);
    // On refusal the very same stream comes back, not a copy.
    assertSame(in, result);
    assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith(HEAD));
    in.close();
  }

  /** The job: each stylesheet is written to the folder under a local name, imports pointing at those names. */
  @Test
  public void normalizesImportsIntoFolder() throws Exception {
    Properties props = new Properties();
    props.setProperty("xdk-secure-io-mode", "false");
    // The value is an XPath expression, hence the inner quotes; it names the top-level variable V.
    props.setProperty("xslt.V", "'configured'");
    File out = tmp.newFolder("out");
    XSLImportNormalize n = new XSLImportNormalize(out, "template.xsl", new FileInputStream(new File(dir, "main.xsl")),
                                                  props, dir.toURI().toURL());
    assertTrue(n.doNormalize());
    String[] names = out.list();
    Arrays.sort(names);
    // Sub-templates are numbered with four digits from zero in the order met: sub1 is 0000, sub2
    // is 0001, and sub3, imported by sub2, is 0002.
    assertArrayEquals(new String[] { "subtmp0000.xsl", "subtmp0001.xsl", "subtmp0002.xsl", "template.xsl" }, names);
    String main = new String(Files.readAllBytes(new File(out, "template.xsl").toPath()), StandardCharsets.UTF_8);
    // Imports are rewritten as relative file: URLs to the local names.
    assertTrue(main, main.contains("href=\"file:subtmp0000.xsl\"") && main.contains("href=\"file:subtmp0001.xsl\""));
    String sub2 = new String(Files.readAllBytes(new File(out, "subtmp0001.xsl").toPath()), StandardCharsets.UTF_8);
    assertTrue(sub2, sub2.contains("href=\"file:subtmp0002.xsl\""));
    // the top-level variable takes the configured value
    assertTrue(sub2, sub2.contains("<xsl:variable name=\"V\" select=\"'configured'\"/>"));
  }
}
