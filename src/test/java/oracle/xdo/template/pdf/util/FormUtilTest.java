/*
 * Feeds raw PDF object text to FormUtil and PDFObjectUtil. It covers value readers placed just
 * after a key, dictionary parsing with a make/parse round trip, and page-tree walks over a
 * Hashtable of object texts keyed by number. It also covers a resource lookup through
 * PDFObjectDictionary that can add a new object, and rectangle rotation.
 */
package oracle.xdo.template.pdf.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.template.pdf.scalable.PDFObjectUtil;

import org.junit.Test;

/**
 *  Reading values out of object texts, the page tree and page resources.
 */
public class FormUtilTest
{
  /**
   * Object n, counted from 1, is stored under Integer n as its full "n 0 obj ... endobj" text with
   * CRLF line ends.
   */
  private static Hashtable storage(String... objs)
  {
    Hashtable h = new Hashtable();
    for (int i = 0; i < objs.length; i++)
      h.put(new Integer(i + 1), (i + 1) + " 0 obj\r\n" + objs[i] + "\r\nendobj\r\n");
    return h;
  }

  @Test
  public void valueReadersTakeOnlyTheirKindOfValue()
  {
    // Each position points just past the key name, for example indexOf("/W") + 2 is the space
    // before "12 0 R".
    String s = "<< /W 12 0 R /N -5 /A [1 [2 3] (])] /T /Name /D << /X (>>) >> >>";
    assertEquals("12 0 R", FormUtil.getReference(s.indexOf("/W") + 2, s));
    // A reader returns "" when the value at the position is of another kind.
    assertEquals("", FormUtil.getInteger(s.indexOf("/A") + 2, s));
    assertEquals("-5", FormUtil.getInteger(s.indexOf("/N") + 2, s));
    // Only the first number of "12 0 R" is an integer.
    assertEquals("12", FormUtil.getInteger(0, "12 0 R"));
    // The nested array and the "]" inside the string do not end the array early.
    assertEquals("[1 [2 3] (])]", FormUtil.getArray(s.indexOf("/A") + 2, s));
    assertEquals("", FormUtil.getArray(s.indexOf("/N") + 2, s));
    assertEquals("/Name", FormUtil.getNameObject(s.indexOf("/T") + 2, s));
    assertEquals("", FormUtil.getNameObject(s.indexOf("/N") + 2, s));
    // The ">>" inside the string does not end the dictionary.
    assertEquals("<< /X (>>) >>", FormUtil.getDictionary(s.indexOf("/D") + 2, s));
    // a reference where a dictionary may be is given as the reference
    assertEquals("12 0 R", FormUtil.getDictionary(s.indexOf("/W") + 2, s));
  }

  @Test
  public void dictionaryTablesKeepReferencesAndNestedValuesWhole()
  {
    // Values come back as their source text with delimiters, and /S/Name splits correctly with no
    // space between.
    Hashtable d = PDFObjectUtil.parseDictionary(" << /Kids [4 0 R 5 0 R] /Parent 2 0 R /T (a\\)b) /H <0a0b>"
                                                + " /D << /E 1 >> /B true /S/Name>> ");
    assertEquals("[4 0 R 5 0 R]", d.get("/Kids"));
    assertEquals("2 0 R", d.get("/Parent"));
    assertEquals("(a\\)b)", d.get("/T"));
    assertEquals("<0a0b>", d.get("/H"));
    assertEquals("<< /E 1 >>", d.get("/D"));
    assertEquals("true", d.get("/B"));
    assertEquals("/Name", d.get("/S"));
    assertEquals(7, d.size());
    // Text that is not a dictionary gives null.
    assertNull(PDFObjectUtil.parseDictionary("[1 2]"));
    // Rebuilding the text with makeDictionary and parsing it again gives an equal table.
    assertEquals(d, PDFObjectUtil.parseDictionary(PDFObjectUtil.makeDictionary(d)));
  }

  @Test
  public void pageKeysFollowNestedPageTreesInOrder()
  {
    Hashtable st = storage("<< /Type /Catalog /Pages 2 0 R >>",
                           "<< /Type /Pages /Kids [3 0 R 6 0 R] /Count 3 >>",
                           "<< /Type /Pages /Parent 2 0 R /Kids [5 0 R 4 0 R] /Count 2 >>",
                           "<< /Type /Page /Parent 3 0 R >>",
                           "<< /Type /Page /Parent 3 0 R >>",
                           "<< /Type /Page /Parent 2 0 R >>");
    // The walk is depth first in /Kids order, not by object number: node 3 lists 5 before 4, and
    // page 6 comes after node 3's pages.
    assertEquals(Arrays.asList(5, 4, 6), FormUtil.getPageKeys(new Integer(1), st));
  }

  @Test
  public void resourcesAreFoundInheritedOrMovedIntoTheirOwnObject()
  {
    // Page 3 has no /Resources and takes 5 0 R from its parent 2. Page 4's inline dictionary has
    // to become an object of its own.
    Hashtable st = storage("<< /Type /Catalog /Pages 2 0 R >>",
                           "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /Resources 5 0 R >>",
                           "<< /Type /Page /Parent 2 0 R >>",
                           "<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 6 0 R >> >> >>",
                           "<< /Font << >> >>",
                           "<< /Type /Font >>");
    // The cross-reference vectors have entry 0 as the free head, with generation 65535 and flag f.
    Vector nums = new Vector(Arrays.asList(0, 1, 2, 3, 4, 5, 6));
    Vector gens = new Vector(Arrays.asList(65535, 0, 0, 0, 0, 0, 0));
    Vector flags = new Vector(Arrays.asList("f", "n", "n", "n", "n", "n", "n"));
    PDFObjectDictionary dict = new PDFObjectDictionary(st, nums, gens, flags);

    assertEquals(new Integer(5), FormUtil.getResourceKey(new Integer(3), dict));
    Integer moved = FormUtil.getResourceKey(new Integer(4), dict);
    // The new object takes the next number after the highest, 6 + 1 = 7. The page is rewritten to
    // reference it, and the vectors grow by one in-use entry.
    assertEquals(new Integer(7), moved);
    assertTrue((String)st.get(new Integer(4)), ((String)st.get(new Integer(4))).matches("(?s).*/Resources\\s+7 0 R.*"));
    assertTrue((String)st.get(moved), ((String)st.get(moved)).startsWith("7 0 obj"));
    assertTrue((String)st.get(moved), ((String)st.get(moved)).contains("/F1 6 0 R"));
    assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), nums);
    assertEquals("n", flags.lastElement());
  }

  @Test
  public void rectanglesOfTurnedPagesMapToThePageSpace()
  {
    // The arguments are rect, shown width, shown height, angle.
    String[] r = { "10", "20", "30", "40" };
    // shown size 792 x 612 for a 612 x 792 page turned by 90 or 270
    assertArrayEquals(new String[] { "10.0", "20.0", "30.0", "40.0" }, FormUtil.rotateRect(r, 612, 792, 0));
    // At -90 with 792 × 612, a point (x, y) maps to (612 - y, x), giving 612 - 20 = 592 and 612 -
    // 40 = 572. The corners are not re-sorted, so llx ends up greater than urx.
    assertArrayEquals(new String[] { "592.0", "10.0", "572.0", "30.0" }, FormUtil.rotateRect(r, 792, 612, -90));
    assertArrayEquals(new String[] { "602.0", "772.0", "582.0", "752.0" }, FormUtil.rotateRect(r, 612, 792, -180));
    // At -270, (x, y) maps to (y, 792 - x), so 10 becomes 782 and 30 becomes 762.
    assertArrayEquals(new String[] { "20.0", "782.0", "40.0", "762.0" }, FormUtil.rotateRect(r, 792, 612, -270));
  }

  /** A field's /Kids may be a reference to an array object. */
  @Test
  public void widgetPagesAreFoundThroughAnIndirectKidsArray()
  {
    // Field 4's /Kids is a reference to object 6, which is the array [5 0 R]; widget 5 names page
    // 3 with /P.
    Hashtable st = storage("<< /Type /Catalog /Pages 2 0 R >>",
                           "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                           "<< /Type /Page /Parent 2 0 R /Annots [5 0 R] >>",
                           "<< /T (f) /Kids 6 0 R >>",
                           "<< /Parent 4 0 R /Subtype /Widget /P 3 0 R >>",
                           "[5 0 R]");
    assertEquals(Arrays.asList(3), FormUtil.getSubPageKeys(new Integer(4), st));
    assertEquals(new Integer(3), FormUtil.getPageKey(new Integer(4), st));
  }
}
