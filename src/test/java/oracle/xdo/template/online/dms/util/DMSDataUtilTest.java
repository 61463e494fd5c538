package oracle.xdo.template.online.dms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

import oracle.xdo.template.online.dms.common.IData;

import org.junit.Test;

/**
 * The value and measure conversions the renderers use.
 */
public class DMSDataUtilTest
{
  @Test
  public void convertsValuesLengthsAndStyleAttributes()
  {
    // a double without a formatter shows as written
    assertEquals("0.1", DMSDataUtil.convertViewValue(0.1, IData.TYPE.DOUBLE, null));
    assertEquals("1.0in", DMSDataUtil.getConvertedLengthFromPixels("96px", "in"));
    // an attribute without a value is passed on
    Map<String, String> attrs = DMSDataUtil.transformAttrs(Collections.singletonMap("color", (String)null), null);
    assertNull(attrs.get("color"));
  }

  @Test(expected = IOException.class)
  public void streamCopyThatCannotWriteFails() throws Exception
  {
    DMSDataUtil.convertInputStreamToOutputStream(new ByteArrayInputStream(new byte[] { 1, 2 }), new OutputStream()
    {
      public void write(int b) throws IOException
      {
        throw new IOException("No space left on device");
      }
    });
  }
}
