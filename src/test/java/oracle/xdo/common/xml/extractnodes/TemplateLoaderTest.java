/*
 * Checks TemplateLoader's field extraction. loadXSLTemplate collects data paths from an XSL
 * template and its imports. loadBusinessView lists the full paths of a business view's elements.
 * mergeXPaths maps template fields onto those paths. The loader takes properties and a base URL,
 * against which the relative import is resolved.
 */
package oracle.xdo.common.xml.extractnodes;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import oracle.xdo.XDOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateLoaderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static ByteArrayInputStream in(String s) {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  /** The job: the fields of an XSL template (imports included), matched to the business view's full paths. */
  @Test
  public void fieldsOfXslTemplate() throws Exception {
    File dir = tmp.newFolder();
    Files.write(new File(dir, "sub.xsl").toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template name='t'><xsl:value-of select='TOTAL'/></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
    Properties props = new Properties();
    // Secure mode, the default, refuses imports no access rule allows; switching it off lets
    // sub.xsl load from the temporary folder.
    props.setProperty("xdk-secure-io-mode", "false");
    TemplateLoader loader = new TemplateLoader(props, dir.toURI().toURL());
    String[] fromXsl = loader.loadXSLTemplate(in("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:import href='sub.xsl'/><xsl:template match='/'><xsl:for-each-group select='DATA/ROW' group-by='DEPT'>"
      + "<xsl:value-of select='concat(NAME, $sep)'/><xsl:if test='SAL &gt; 10'>x</xsl:if></xsl:for-each-group>"
      + "</xsl:template></xsl:stylesheet>"));
    // Trace: DATA/ROW comes from the group select, NAME from concat (the variable $sep yields
    // nothing), SAL from the test, and TOTAL from the imported template. The group-by key DEPT is
    // not listed.
    assertArrayEquals(new String[] { "DATA/ROW", "NAME", "SAL", "TOTAL" }, fromXsl);

    String[] bv = loader.loadBusinessView(in("<bv><folder name='DATA'><element name='TOTAL'/><folder name='ROW'>"
      + "<element name='NAME'/><element name='SAL'/><element name='DEPT'/></folder></folder></bv>"));
    // Folder names build the prefix and elements appear in document order, so TOTAL, directly
    // under DATA, precedes the ROW fields.
    assertArrayEquals(new String[] { "/DATA/TOTAL", "/DATA/ROW/NAME", "/DATA/ROW/SAL", "/DATA/ROW/DEPT" }, bv);
    // The result follows the template's field order, each field replaced by its full business view
    // path. DATA/ROW names only folders and DEPT is unused, so neither appears.
    assertArrayEquals(new String[] { "/DATA/ROW/NAME", "/DATA/ROW/SAL", "/DATA/TOTAL" }, loader.mergeXPaths(fromXsl, bv));
  }

  /** A malformed business view is an XDOException. */
  @Test(expected = XDOException.class)
  public void malformedBusinessView() throws Exception {
    // Null properties and URL are accepted; the unclosed element makes the load fail with
    // XDOException.
    new TemplateLoader(null, null).loadBusinessView(in("<bv><element name='A'></bv>"));
  }
}
