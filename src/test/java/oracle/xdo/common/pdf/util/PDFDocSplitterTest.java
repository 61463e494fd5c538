/*
 * Splits a five-page document with object streams into pieces of at most two pages, once with
 * setUseScalable(true) and once with false. The same expected table serves both runs, so both
 * storage modes must give identical pieces: location, name prefix, page count, page text and
 * number of written objects.
 */
package oracle.xdo.common.pdf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Splitting a document into files of at most maxPages pages, with the in-memory and the
 *  disk-backed object storage.
 */
public class PDFDocSplitterTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void splitsIntoFilesOfAtMostMaxPages() throws Exception
  {
    File in = SamplePDF.file(tmp.newFile(), new String[] { "--object-streams=generate" },
                             "p1", "p2", "p3", "p4", "p5");
    for (boolean scalable: new boolean[] { true, false })
    {
      // A new folder per run keeps the pieces of the two modes apart.
      File dir = tmp.newFolder();
      Properties config = new Properties();
      config.put("system-temp-dir", dir.getPath());
      PDFDocSplitter splitter = new PDFDocSplitter(in.getPath());
      splitter.setConfig(config);
      splitter.setMaxPages(2);
      splitter.setUseScalable(scalable);
      String[] outs = splitter.process();

      // Five pages at two per file give 2, 2 and 1 pages, so three files.
      assertEquals(3, outs.length);
      String[][] expected = { { "p1", "p2" }, { "p3", "p4" }, { "p5" } };
      for (int i = 0; i < outs.length; i++)
      {
        File out = new File(outs[i]);
        assertTrue(out.getName(), out.getName().startsWith("pdfout") && out.getName().endsWith(".pdf"));
        // Canonical paths are compared so that a symbolic link in the temp path does not break the
        // match.
        assertEquals(dir.getCanonicalPath(), out.getParentFile().getCanonicalPath());
        String check = SamplePDF.run("qpdf", "--check", outs[i]);
        assertFalse(check, check.contains("WARNING"));
        assertEquals(String.valueOf(expected[i].length),
                     SamplePDF.run("qpdf", "--show-npages", outs[i]).trim());
        String text = SamplePDF.text(out);
        for (String p: new String[] { "p1", "p2", "p3", "p4", "p5" })
          assertEquals(p + " in " + text, java.util.Arrays.asList(expected[i]).contains(p), text.contains(p));
        // the objects of the pages taken out are not written: catalog, page tree, font, pages
        String raw = new String(java.nio.file.Files.readAllBytes(out.toPath()), "ISO-8859-1");
        // Counts the "n 0 obj" headers: length minus one is the number of matches. The expected
        // value is 3 + 2 × 2 = 7 for a two-page piece and 3 + 2 × 1 = 5 for the last one.
        assertEquals(3 + 2 * expected[i].length, raw.split("\\d+ 0 obj").length - 1);
      }
    }
  }
}
