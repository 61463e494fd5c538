package oracle.xdo.pdf2x.common.fonts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 *  A ToUnicode CMap read through the content-stream parser.
 */
public class ToUnicodeTableTest
{
  @Test
  public void mapsBfcharAndBfrangeEntries() throws Exception
  {
    String cmap =
      "/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n"
      + "/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n"
      + "/CMapName /Adobe-Identity-UCS def /CMapType 2 def\n"
      + "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
      + "2 beginbfchar\n<0003> <0020>\n<0011> <00E9>\nendbfchar\n"
      + "2 beginbfrange\n<0024> <0026> <0041>\n<00F0> <0110> <4E00>\nendbfrange\n"
      + "endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n";
    ToUnicodeTable table = new ToUnicodeTable(cmap.getBytes("iso8859-1"));
    assertEquals("AB C\u00e9\u4e10\u0000",
                 table.toUnicode(new int[] { 0x24, 0x25, 0x03, 0x26, 0x11, 0x100, 0x999 }));
  }
}
