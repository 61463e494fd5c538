/*
 * Concatenates four single-page PDFs into one byte stream, runs PDFStreamDivider over it with a
 * size limit that admits one document per part, and checks that each part file it writes matches
 * its source document byte for byte.
 */
package oracle.xdo.common.pdf.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Cutting a stream of concatenated PDFs into files under a size.
 */
public class PDFStreamDividerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void cutsBetweenDocumentsUnderTheSize() throws Exception
  {
    byte[][] docs = new byte[4][];
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (int i = 0; i < docs.length; i++)
    {
      // Every text is padded with 6000 'x' characters and i is a single digit, so all four
      // documents have the same length L, which is over 6000. The limit L + 5500 is then below 2L,
      // so two documents never fit in one part.
      docs[i] = SamplePDF.pages("document " + i + new String(new char[6000]).replace('\0', 'x'));
      all.write(docs[i]);
    }
    // one document and the 5000 bytes the divider keeps free fit, two documents do not
    int max = docs[0].length + 5500;
    PDFStreamDivider divider = new PDFStreamDivider(new ByteArrayInputStream(all.toByteArray()),
                                                    tmp.getRoot().getPath(), max);
    List<byte[]> parts = new ArrayList<byte[]>();
    // getNextPDFDocs returns the path of the next part. Reading it at once keeps the parts in the
    // order they were cut.
    while (divider.hasMorePDFDocs())
      parts.add(Files.readAllBytes(Paths.get(divider.getNextPDFDocs())));

    assertEquals(4, parts.size());
    for (int p = 0; p < 4; p++)
      assertArrayEquals(docs[p], parts.get(p));
  }
}
