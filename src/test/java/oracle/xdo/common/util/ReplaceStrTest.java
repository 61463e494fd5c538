/*
 * Checks ReplaceStr.replaceVars on ${NAME} references resolved from a Properties table.
 */
package oracle.xdo.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class ReplaceStrTest
{
  @Test
  public void replacesVariablesAsInMain()
  {
    // Keys are stored in lower case while the references use upper case; the assertions expect
    // them to match.
    Properties props = new Properties();
    props.put("oa_media", "/user/top/media");
    props.put("oa_home", "/user/top/home");
    props.put("oa_tmp", "/user/top/tmp");

    assertEquals("/user/top/media/a.pdf", ReplaceStr.replaceVars("${OA_MEDIA}/a.pdf", props));
    // Text around a reference is kept as is, so "/root/" followed by a value starting with "/"
    // gives a double slash.
    assertEquals("/root//user/top/media/a.pdf", ReplaceStr.replaceVars("/root/${OA_MEDIA}/a.pdf", props));
    assertEquals("/root//user/top/media//user/top/home/a.pdf",
                 ReplaceStr.replaceVars("/root/${OA_MEDIA}/${OA_HOME}/a.pdf", props));
    assertEquals("/user/top/tmp", ReplaceStr.replaceVars("${OA_TMP}", props));
    // one unknown variable leaves the whole string as it was
    assertEquals("${OA_MEDIA}/${NONE}", ReplaceStr.replaceVars("${OA_MEDIA}/${NONE}", props));
  }
}
