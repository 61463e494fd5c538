/*
 * Checks XPathExtractNodes, which parses XPath expressions and gathers the element paths they
 * reference across calls. Also checks XPTParser, which reads field paths from an XPT layout's zip
 * entry. The tests pin down what counts as a path: variables, function names, literals,
 * attributes, axes and text() add nothing, while predicates and operands contribute their own
 * paths.
 */
package oracle.xdo.common.xml.extractnodes;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class XPathExtractNodesTest {
  /** The element paths of select/test expressions, collected over several parses, first seen first. */
  @Test
  public void collectsElementPaths() throws Exception {
    XPathExtractNodes x = new XPathExtractNodes();
    x.parse("/ROOT/ROW[SAL > 1000]/ENAME");
    x.parse("concat($PO, '-', xdoxslt:get_variable($_XDOCTX, 'x'))");
    x.parse("sum(current-group()/AMOUNT) div count(//ROW)");
    x.parse("./DEPT/../LOC/@code");
    x.parse("for $i in ITEMS/ITEM return $i/PRICE * QTY");
    x.parse("if (A = 'it''s') then descendant::B/C else child::D/text()");
    x.parse("ROW");
    // Trace: the predicate's SAL comes before /ROOT/ROW/ENAME, with the predicate stripped. The
    // concat call adds nothing. current-group()/ and // are dropped, leaving AMOUNT and ROW. DEPT
    // and LOC split at "..". $i/ is dropped from PRICE. The axes are dropped from B/C and D. The
    // final "ROW" is already present and is not added again.
    assertArrayEquals(new String[] { "SAL", "/ROOT/ROW/ENAME", "AMOUNT", "ROW", "DEPT", "LOC", "ITEMS/ITEM", "PRICE",
                                     "QTY", "A", "B/C", "D" }, x.getNodeNames());
  }

  /** Bad syntax throws and adds nothing. */
  @Test
  public void badSyntaxThrows() {
    XPathExtractNodes x = new XPathExtractNodes();
    // Unclosed bracket, parenthesis and string, a dangling operator, two adjacent names and an
    // unfinished for expression must each throw ParseException.
    for (String bad : new String[] { "ROW[", "sum(A", "'abc", "A +", "A B", "for $x in" }) {
      try {
        x.parse(bad);
        fail(bad);
      } catch (ParseException e) {
        // expected
      }
    }
    // Even names read before the error, such as ROW or A, are not kept, so a failed parse leaves
    // the collection unchanged.
    assertEquals(0, x.getNodeNames().length);
  }

  /** The fields of an XPT layout, read from its zip entry, which stays open. */
  @Test
  public void xptLayoutFields() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    ZipOutputStream zos = new ZipOutputStream(zip);
    zos.putNextEntry(new ZipEntry("layout.xml"));
    zos.write(("<layout><grid><DataTable><DataTableColumn><DataTableField>/DATA/ROW/NAME</DataTableField>"
               + "</DataTableColumn></DataTable><text><field>/DATA/TOTAL</field></text>"
               + "<text><field>/DATA/ROW/NAME</field></text></grid></layout>").getBytes(StandardCharsets.UTF_8));
    zos.putNextEntry(new ZipEntry("other.txt"));
    // A second entry follows the layout, so the stream's position after parsing can be checked.
    zos.write(1);
    zos.close();
    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
    zis.getNextEntry();
    // Only the current entry is read; /DATA/ROW/NAME occurs twice but is returned once, first-seen
    // first.
    assertArrayEquals(new String[] { "/DATA/ROW/NAME", "/DATA/TOTAL" }, new XPTParser().parse(zis));
    // The parser left the zip stream open and positioned, so the next entry is still reachable.
    assertEquals("other.txt", zis.getNextEntry().getName());
  }
}
