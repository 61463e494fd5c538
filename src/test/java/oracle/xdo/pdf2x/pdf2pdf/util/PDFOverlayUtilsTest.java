/*
 * Writes a one-page PDF with a crop box, a rotation and three annotations, reads it back with
 * PDFFile, and checks what the overlay helpers return for that page. The page is reached through
 * the root, /Pages and the first kid, and the two filters are then applied in turn to the
 * annotation array.
 */
package oracle.xdo.pdf2x.pdf2pdf.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import oracle.xdo.common.pdf.util.SamplePDF;
import oracle.xdo.pdf2x.pdf.parser.PDFFile;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Overlay helpers on a read page: its visible box, its rotation, and its
 *  annotations without the page-numbering fields and without the links.
 */
public class PDFOverlayUtilsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void pageBoxRotationAndAnnotations() throws Exception
  {
    File f = tmp.newFile();
    // The references imply objects numbered from 1 in argument order: 2 0 R is the page tree, and
    // 4 to 6 are the link, the page-number field and the note.
    Files.write(f.toPath(), SamplePDF.objects(
      "<< /Type /Catalog /Pages 2 0 R >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /CropBox [10 20 600 780] /Rotate 90"
        + " /Annots [4 0 R 5 0 R 6 0 R] >>",
      "<< /Type /Annot /Subtype /Link /Rect [0 0 10 10] /A << /S /URI /URI (http://127.0.0.1/) >> >>",
      "<< /Type /Annot /Subtype /Widget /FT /Tx /T (@pagenum@) /Rect [0 0 10 10] >>",
      "<< /Type /Annot /Subtype /Text /Rect [0 0 10 10] /Contents (note) >>"));
    PDFFile pdf = new PDFFile(f.getPath(), null);
    PDFDictionary pages = (PDFDictionary)pdf.getRoot().get("/Pages", true);
    PDFDictionary page = (PDFDictionary)((PDFArray)pages.get("/Kids", true)).elemetAt(0, true);

    // The crop box is returned rather than the media box.
    assertArrayEquals(new float[] { 10, 20, 600, 780 }, PDFOverlayUtils.getPageBounds(page), 0f);
    assertEquals(90, PDFOverlayUtils.getPageRotation(page));
    PDFArray annots = (PDFArray)page.get("/Annots", true);
    // The widget named @pagenum@ is dropped, which leaves the link and the note.
    PDFArray kept = PDFOverlayUtils.filterPageNumberingAnnotations(annots);
    assertEquals(2, kept.size());
    // This filter returns the links and also removes them from its argument: afterwards kept holds
    // only the note.
    PDFArray links = PDFOverlayUtils.filterOutLinkAnnotations(kept);
    assertEquals(1, links.size());
    assertEquals("/Link", links.elemetAt(0, true).get("/Subtype", true).toString());
    assertEquals(1, kept.size());
    assertEquals("/Text", kept.elemetAt(0, true).get("/Subtype", true).toString());
    pdf.close();
  }
}
