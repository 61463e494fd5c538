/*
 * Checks that a docvar whose value group is empty still stores its name, with the empty string as
 * its value.
 */
package oracle.xdo.template.rtf.group;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTFDocVarGroupTest
{
  @Test
  public void anEmptyValueGroupGivesAnEmptyValue()
  {
    // {\*\docvar {xdo0001}{}}
    RTFDocVarGroup g = new RTFDocVarGroup();
    g.begingroup();
    g.handleText("xdo0001");
    g.endgroup();
    g.begingroup();
    g.endgroup();
    assertEquals("", g.generateDocVarProperties().getProperty("xdo0001"));
  }
}
