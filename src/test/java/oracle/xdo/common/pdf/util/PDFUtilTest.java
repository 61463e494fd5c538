/*
 * Builds a small object table by hand and asks PDFUtil.removePages to drop two pages. It then
 * checks which object texts are blanked and marked free, and how the kids arrays and counts of the
 * page trees are rewritten. A second test checks point transformation, rectangle bounds from two
 * corners and two-digit rounding.
 */
package oracle.xdo.common.pdf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.template.pdf.util.PDFObjectDictionary;

import org.junit.Test;

/**
 *  Removing pages from object texts: the page tree counts and which objects are freed.
 */
public class PDFUtilTest
{
  @Test
  public void removedPagesFreeOnlyWhatNothingElseUses()
  {
    // Object n sits at index n-1: catalog 1, root page tree 2, pages 3, 5 and 9, a nested page
    // tree 11 holding 5 and 9, content streams 4 and 7, shared font 6, annotation 8, and outline
    // objects 10 and 12. The text "8 0 R" inside stream 4 is expected not to keep 8 alive.
    String[] objs = {
      "<< /Type /Catalog /Pages 2 0 R /Outlines 10 0 R >>",
      "<< /Type /Pages /Kids [3 0 R 11 0 R] /Count 3 >>",
      "<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << /Font << /F1 6 0 R >> >> >>",
      "<< /Length 5 >>\r\nstream\r\n8 0 R\r\nendstream",
      "<< /Type /Page /Parent 11 0 R /Contents 7 0 R /Resources << /Font << /F1 6 0 R >> >> /Annots [8 0 R] >>",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
      "<< /Length 0 >>\r\nstream\r\n\r\nendstream",
      "<< /Type /Annot /P 5 0 R /A << /D 9 0 R >> >>",
      "<< /Type /Page /Parent 11 0 R >>",
      "<< /First 12 0 R >>",
      "<< /Type /Pages /Parent 2 0 R /Kids [5 0 R 9 0 R] /Count 2 >>",
      "<< /Dest [9 0 R /Fit] >>" };
    Hashtable st = new Hashtable();
    Vector nums = new Vector(), gens = new Vector(), flags = new Vector();
    // Entry 0 is the free head of a cross-reference table, so each vector index equals the object
    // number.
    nums.add(0); gens.add(65535); flags.add("f");
    for (int i = 0; i < objs.length; i++)
    {
      // Each body is stored in full "n 0 obj ... endobj" form, keyed by its Integer object number.
      st.put(i + 1, (i + 1) + " 0 obj\r\n" + objs[i] + "\r\nendobj\r\n");
      nums.add(i + 1); gens.add(0); flags.add("n");
    }
    PDFUtil.removePages(new Vector(Arrays.asList(5, 9)), new PDFObjectDictionary(st, nums, gens, flags));

    // the pages and what only they used are gone, even page 9 that an outline points at; the
    // font stays for page 3
    for (int gone: new int[] { 5, 7, 8, 9 })
    {
      assertEquals(String.valueOf(gone), "", st.get(gone));
      assertEquals("f", flags.get(gone));
    }
    for (int kept: new int[] { 1, 2, 3, 4, 6, 10, 11, 12 })
      assertNotEquals(String.valueOf(kept), "", st.get(kept));
    // Both kids of tree 11 were removed, so its kids array is empty and its count falls from 2 to
    // 0.
    assertTrue((String)st.get(11), ((String)st.get(11)).matches("(?s).*/Kids \\[\\s*\\].*/Count 0.*"));
    // The root's count falls from 3 to 1, while its kids array still lists 11.
    assertTrue((String)st.get(2), ((String)st.get(2)).contains("/Count 1"));
    assertTrue((String)st.get(2), ((String)st.get(2)).contains("[3 0 R 11 0 R]"));
  }

  @Test
  public void geometryHelpers()
  {
    // With matrix [a b c d e f] = [0 1 -1 0 100 5], (x, y) maps to (a·x + c·y + e, b·x + d·y + f)
    // = (0·10 − 1·20 + 100, 1·10 + 0·20 + 5) = (80, 15).
    float[] p = PDFUtil.transformPoint(new float[] { 10, 20 }, new float[] { 0, 1, -1, 0, 100, 5 });
    assertEquals(80, p[0], 0.001);
    assertEquals(15, p[1], 0.001);
    // The corners come in reversed order and come back as min x, min y, max x, max y.
    double[] r = PDFUtil.getRectBoundsForCorners(new float[] { 5, 40 }, new float[] { 1, 2 });
    assertEquals(Arrays.toString(new double[] { 1, 2, 5, 40 }), Arrays.toString(r));
    assertEquals("1.23", PDFUtil.roundValueToTwoDigits(1.2349f));
    // Trailing zeros are dropped, and -0.001 rounds to "0" with no minus sign.
    assertEquals("-2", PDFUtil.roundValueToTwoDigits(-2.001f));
    assertEquals("0", PDFUtil.roundValueToTwoDigits(-0.001f));
  }
}
