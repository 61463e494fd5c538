package oracle.xdo.template.fo.area;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GraphicAreaTest
{
  /**
   * A graphic's src may hold its data in a data: URI (as the RTF template's pictures do).
   */
  @Test
  public void readsDataURISource()
  {
    // readSource takes the whole url('...') value; the expected bytes are the base64 payload after
    // the comma.
    assertArrayEquals(new byte[] { 0, 1, 2 }, GraphicArea.readSource("url('data:image/png;base64,AAEC')"));
  }
}
