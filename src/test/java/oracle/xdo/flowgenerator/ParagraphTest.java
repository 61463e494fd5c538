/*
 * Writes a Paragraph with five kinds of chunk through writeData into an in-memory stream and reads
 * it back with readData into a new Paragraph. It then compares the alignment, margin, background,
 * chunk order and each chunk's fields; the second argument is null on both sides.
 */
package oracle.xdo.flowgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import oracle.xdo.flowgenerator.chunks.Image;
import oracle.xdo.flowgenerator.chunks.LinkURI;
import oracle.xdo.flowgenerator.chunks.PageNumber;
import oracle.xdo.flowgenerator.chunks.Tab;
import oracle.xdo.flowgenerator.chunks.Text;

import org.junit.Test;

public class ParagraphTest {

  /**
   * A paragraph saved to a spreadsheet's disk tree comes back with its settings and every chunk
   * in order, each chunk with its own fields and font.
   */
  @Test
  public void paragraphReadsBackWhatWasWritten() throws Exception {
    // This font combines two style flags with a fractional size. It is given to both the Text and
    // the Tab chunks, and the fonts read back are compared to it with assertEquals.
    Font bold = new Font("Arial", Font.BOLD | Font.UNDERLINE, 12.5f, 0xff0000);
    Paragraph p = new Paragraph();
    p.setAlignment(Paragraph.ALIGN_CENTER);
    p.setStartMargin(18f);
    p.setBackgroundColor(0x00ff00);
    p.addChunk(new Text("Total: ", bold));
    // A chunk with no font must read back with a null font.
    p.addChunk(new PageNumber(null));
    p.addChunk(new Tab(bold));
    // The "?", "=" and "&" characters in the URI must come back unchanged.
    p.addChunk(new LinkURI("http://127.0.0.1/x?a=1&b=2", LinkURI.START));
    // Only the data length (3) and the alt text of the image are checked.
    p.addChunk(new Image(new byte[] { 1, 2, 3 }, 20f, 10f, "alt", null, new FlowGenBorder()));

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    p.writeData(new DataOutputStream(bytes), null);
    Paragraph r = new Paragraph();
    // Reading into a fresh Paragraph means every value checked below comes from the bytes and not
    // from p.
    r.readData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);

    assertEquals(Paragraph.ALIGN_CENTER, r.getAlignment());
    assertEquals(18f, r.getStartMargin(), 0);
    assertEquals(0x00ff00, r.getBackgroundColor());
    Vector c = r.getContents();
    assertEquals(5, c.size());
    assertEquals("Total: ", ((Text) c.get(0)).getText());
    assertEquals(bold, ((Text) c.get(0)).getFont());
    assertNull(((PageNumber) c.get(1)).getFont());
    assertEquals(bold, ((Tab) c.get(2)).getFont());
    assertEquals("http://127.0.0.1/x?a=1&b=2", ((LinkURI) c.get(3)).getURI());
    assertEquals(3, ((Image) c.get(4)).getData().length);
    assertEquals("alt", ((Image) c.get(4)).getAlt());
  }
}
