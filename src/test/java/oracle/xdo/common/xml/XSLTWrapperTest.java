/*
 * Runs stylesheets through XSLTWrapper.transform on a fixed three-row ROWSET and checks the text
 * output. It covers XSLT 1.0 with parameters from properties, Java extension namespaces, the
 * xdoxslt function class, XSLT 2.0 grouping, error messages and secure-mode import refusal. run is
 * the shared path: data and stylesheet go in as UTF-8 byte streams, output is decoded as UTF-8,
 * and props reach the wrapper unchanged (null in most tests).
 */
package oracle.xdo.common.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import oracle.xdo.XDOException;

import org.junit.Test;

public class XSLTWrapperTest {
  /**
   * The rows give D/S pairs A/10, B/5 and A/7, so A totals 17, B totals 5 and all S sum to 22.
   */
  private static final String DATA = "<ROWSET><ROW><D>A</D><S>10</S></ROW><ROW><D>B</D><S>5</S></ROW>"
                                     + "<ROW><D>A</D><S>7</S></ROW></ROWSET>";

  private static String run(String xsl, Properties props) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XSLTWrapper(props).transform(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)),
                                     new ByteArrayInputStream(xsl.getBytes(StandardCharsets.UTF_8)), out);
    return out.toString("UTF-8");
  }

  /** An XSLT 1.0 stylesheet with a parameter from the properties and a Java extension namespace. */
  @Test
  public void transformsXslt10WithParametersAndJavaExtension() throws Exception {
    String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
      + " xmlns:m='http://www.oracle.com/XSL/Transform/java/java.lang.Math'>"
      + "<xsl:output method='text'/><xsl:param name='TITLE' select=\"'none'\"/>"
      + "<xsl:template match='/'><xsl:value-of select='$TITLE'/>:"
      + "<xsl:for-each select='//ROW'><xsl:value-of select='D'/>=<xsl:value-of select='S'/>;</xsl:for-each>"
      + " max=<xsl:value-of select='m:max(8, //S[1])'/> abs=<xsl:value-of select='m:abs(-2.5)'/>"
      + "</xsl:template></xsl:stylesheet>";
    Properties props = new Properties();
    // The key is "xslt." plus the parameter name. The value is an XPath expression, hence the
    // inner quotes that make Sales a string literal.
    props.setProperty("xslt.TITLE", "'Sales'");
    // Worked example: //S[1] is the first S in each row, and as a numeric argument its first node,
    // 10, is used, so max(8, 10) = 10. abs(-2.5) = 2.5.
    assertEquals("Sales:A=10;B=5;A=7; max=10 abs=2.5", run(xsl, props));
  }

  /** The xdoxslt: functions of the generated templates: node lists in, sequences and kept values out. */
  @Test
  public void callsXdoxsltFunctions() throws Exception {
    String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
      + " xmlns:xdoxslt='http://www.oracle.com/XSL/Transform/java/oracle.xdo.template.rtf.XSLTFunctions'>"
      + "<xsl:output method='text'/><xsl:param name='_XDOCTX' select=\"'#'\"/><xsl:template match='/'>"
      + "<xsl:value-of select=\"xdoxslt:set_variable($_XDOCTX, 'n', count(//ROW))\"/>"
      + "<xsl:value-of select=\"xdoxslt:get_variable($_XDOCTX, 'n')\"/>;"
      + "<xsl:value-of select='xdoxslt:distinct_values(//D)' separator=','/>;"
      + "<xsl:value-of select='xdoxslt:add((//S)[1], (//S)[2])'/>;"
      + "<xsl:value-of select='sum(xdoxslt:normalize_string($_XDOCTX, //S))'/>;"
      + "<xsl:value-of select=\"xdoxslt:lpad('7', 3, '0')\"/></xsl:template></xsl:stylesheet>";
    // Trace: set_variable stores count(//ROW) = 3 and writes nothing, and get_variable writes 3.
    // distinct_values keeps A,B. add gives 10 + 5 = 15. The normalized S values sum to 22. lpad
    // pads '7' with '0' to width 3, giving 007.
    assertEquals("3;A,B;15;22;007", run(xsl, null));
  }

  /** XSLT 2.0 grouping, as the generated templates use it. */
  @Test
  public void transformsXslt20Grouping() throws Exception {
    String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:output method='xml' omit-xml-declaration='yes'/><xsl:template match='/'><G>"
      + "<xsl:for-each-group select='//ROW' group-by='D'><g k='{current-grouping-key()}'>"
      + "<xsl:value-of select='sum(current-group()/S)'/></g></xsl:for-each-group></G></xsl:template></xsl:stylesheet>";
    // Groups follow first appearance of the key: A (10 + 7 = 17), then B (5).
    assertEquals("<G><g k=\"A\">17</g><g k=\"B\">5</g></G>", run(xsl, null));
  }

  /** A broken stylesheet and a call of a missing extension function end with an error naming the fault. */
  @Test
  public void reportsStylesheetErrors() throws Exception {
    try {
      run("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
          + "<xsl:template match='/'><xsl:value-of select='sum('/></xsl:template></xsl:stylesheet>", null);
      fail();
    } catch (XDOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("line 1"));
    }
    try {
      // The namespace names a class that is not on the classpath, and the message must name the
      // called function f().
      run("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
          + " xmlns:x='http://www.oracle.com/XSL/Transform/java/no.such.Functions'>"
          + "<xsl:template match='/'><xsl:value-of select='x:f(1)'/></xsl:template></xsl:stylesheet>", null);
      fail();
    } catch (XDOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("f()"));
    }
  }

  /** In secure mode (the default) an imported stylesheet needs an access rule that allows it. */
  @Test
  public void secureModeRefusesImportsNoRuleAllows() throws Exception {
    // With null properties the wrapper runs in secure mode. The failure is the access check, not a
    // missing file, as the asserted message shows.
    String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:import href='file:/nonexistent/sub.xsl'/><xsl:template match='/'/></xsl:stylesheet>";
    try {
      run(xsl, null);
      fail();
    } catch (XDOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Disallowed access"));
    }
  }
}
