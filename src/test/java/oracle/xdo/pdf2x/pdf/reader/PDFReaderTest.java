/*
 * Writes a three-page PDF with SamplePDF under three qpdf option sets: object streams, linearized,
 * and AES encrypted with an empty user password. It then feeds the file through PDFReader with a
 * handler that records each delivered object. The tests check the order (catalog, page tree, then
 * the three pages) and that no object number comes twice. They also check the total of nine, and
 * that the fifth object is the third page.
 */
package oracle.xdo.pdf2x.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import oracle.xdo.common.pdf.util.SamplePDF;
import oracle.xdo.pdf2x.pdf.parser.PDFFile;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Traverses files that qpdf wrote: catalog first, the page tree in page order before the rest,
 *  every object once.
 */
public class PDFReaderTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void visitsCatalogThenPagesInOrderThenTheRest() throws Exception
  {
    String[][] variants = {
      { "--object-streams=generate" },
      { "--linearize" },
      { "--encrypt", "", "owner", "128", "--use-aes=y", "--" } };
    for (String[] options: variants)
    {
      File f = SamplePDF.file(tmp.newFile(), options, "one", "two", "three");
      PDFFile file = new PDFFile(f.getPath(), null);
      final List<PDFObject> seen = new ArrayList<PDFObject>();
      PDFReader reader = new PDFReader(file);
      reader.setDocumentHandler(new PDFObjectHandler() {
        public void object(PDFObject obj, PDFObject parent, String key) {
          seen.add(obj);
        }
      });
      reader.process();

      String[] types = new String[seen.size()];
      HashSet<Integer> numbers = new HashSet<Integer>();
      for (int i = 0; i < seen.size(); i++)
      {
        PDFObject t = seen.get(i).get("/Type", true);
        types[i] = t == null ? "" : t.toString();
        // HashSet.add returns false for a number already present, so a repeated object fails here.
        assertTrue("object delivered twice", numbers.add(seen.get(i).getObjectNo()));
      }
      assertEquals("/Catalog", types[0]);
      assertEquals("/Pages", types[1]);
      assertEquals("/Page", types[2]);
      assertEquals("/Page", types[3]);
      assertEquals("/Page", types[4]);
      // catalog, pages, 3 pages, 3 contents, 1 font
      assertEquals(9, seen.size());
      // Index 4 is the third /Page. Its content showing "(three)" confirms that pages arrive in
      // page order.
      String content = new String(((oracle.xdo.pdf2x.pdf.parser.objects.PDFStream)seen.get(4)
          .get("/Contents", true)).getDecodedData(), "iso8859-1");
      assertTrue(content, content.contains("(three)"));
      file.close();
    }
  }
}
