package oracle.xdo.common.xml.extractnodes;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class TemplateLoaderRTFTest
{
  /**
   * The data fields of an RTF template: the template is converted to XSL, whose paths are read.
   */
  @Test
  public void rtfTemplateGivesItsFieldNames() throws Exception
  {
    // Fields are written as <?NAME?> tags; for-each names the repeating element.
    String rtf = "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard\\f0 <?TITLE?>\\par"
      + "\\pard <?for-each:LINE?><?NAME?> <?AMT?><?end for-each?>\\par}";
    // ISO-8859-1 keeps every byte of the 8-bit RTF text as is; no base URL is needed without
    // imports.
    String[] names = new TemplateLoader(new Properties(), null)
      .loadRTFTemplate(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.ISO_8859_1)));
    // Names come in order of appearance; LINE comes from the for-each.
    assertEquals(Arrays.asList("TITLE", "LINE", "NAME", "AMT"), Arrays.asList(names));
  }
}
