/*
 * Builds forms in which the field "name" sits under a parent "customer". It checks that
 * PDFFieldEditor finds the field by its dotted full name, reads its /TU tooltip, writes a changed
 * copy and reads the new value back. The second test keeps /Fields and /Kids in separate array
 * objects, so the lookup must follow references.
 */
package oracle.xdo.common.pdf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Reading and changing the tooltip of a form field found by its full name.
 */
public class PDFFieldEditorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void changesTheTooltipOfANestedField() throws Exception
  {
    File in = tmp.newFile();
    Files.write(in.toPath(), SamplePDF.objects(
      "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Annots [5 0 R] >>",
      "<< /T (customer) /Kids [5 0 R] >>",
      "<< /T (name) /Parent 4 0 R /FT /Tx /Subtype /Widget /Rect [72 700 300 720] /P 3 0 R"
        + " /TU <FEFF004F006C0064> >>"));
    PDFFieldEditor editor = new PDFFieldEditor(in.getPath());
    // The tooltip is stored as a hex string, and the editor must return it as the text "Old".
    assertEquals("Old", editor.getTooltipText("customer.name"));
    // The new text contains parentheses and non-ASCII characters, and both must survive writing
    // and rereading unchanged.
    editor.setTooltipText("customer.name", "Name (\u00fcber \u20ac)");
    File out = tmp.newFile();
    assertTrue(editor.generatePDF(out.getPath()));
    editor.close();

    // The rewritten file must pass qpdf's check without warnings.
    String check = SamplePDF.run("qpdf", "--check", out.getPath());
    assertFalse(check, check.contains("WARNING"));
    PDFFieldEditor reread = new PDFFieldEditor(out.getPath());
    assertEquals("Name (\u00fcber \u20ac)", reread.getTooltipText("customer.name"));
    // The parent has no /TU, so its tooltip reads as null, not as an error.
    assertEquals(null, reread.getTooltipText("customer"));
    try
    {
      // A name that matches no field must throw IOException, unlike a field that merely lacks a
      // tooltip.
      reread.getTooltipText("nobody");
      throw new AssertionError("an unknown field must be refused");
    } catch (java.io.IOException expected)
    {
    }
  }

  /** The form's /Fields and a field's /Kids may be references to array objects. */
  @Test
  public void findsFieldsThroughIndirectArrays() throws Exception
  {
    File in = tmp.newFile();
    Files.write(in.toPath(), SamplePDF.objects(
      "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields 6 0 R >> >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Annots [5 0 R] >>",
      "<< /T (customer) /Kids 7 0 R >>",
      "<< /T (name) /Parent 4 0 R /FT /Tx /Subtype /Widget /Rect [72 700 300 720] /P 3 0 R /TU (Old) >>",
      "[4 0 R]",
      "[5 0 R]"));
    PDFFieldEditor editor = new PDFFieldEditor(in.getPath());
    // Object 6 is the /Fields array and object 7 the parent's /Kids array, and both references
    // must be followed to reach the widget.
    assertEquals("Old", editor.getTooltipText("customer.name"));
    editor.close();
  }
}
