/*
 * Builds small XLIFF 1.0 files and runs UpdateXLIFFTargets on an old translated file and a new
 * source file. One test checks that the output keeps the old target language and carries
 * translations over by matching source text, then by matching id, leaving new units as they are.
 * The other checks that a malformed old file makes transferXLIFFTargets return false, with error
 * messages and no output file.
 */
package oracle.xdo.common.xliff;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateXLIFFTargetsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Wraps the given trans-unit lines in an XLIFF document whose file element carries the given
   * target language.
   */
  private File xliff(String name, String lang, String units) throws Exception {
    File f = tmp.newFile(name);
    Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<xliff version=\"1.0\" xmlns=\"urn:oasis:names:tc:xliff:document:1.1\">\n"
      + " <file source-language=\"en-US\" target-language=\"" + lang + "\" datatype=\"XDO\" original=\"a.xdo\">\n"
      + "  <body>\n" + units + "  </body>\n </file>\n</xliff>\n").getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /**
   * One trans-unit line with id, source and target as given, with no escaping.
   */
  private static String unit(String id, String source, String target) {
    return "   <trans-unit id=\"" + id + "\"><source>" + source + "</source><target>" + target + "</target></trans-unit>\n";
  }

  /** The job: main old new out carries targets by source text, then by id, and the target language. */
  @Test
  public void carriesTranslationsIntoNewXliff() throws Exception {
    // The old file is French. Unit a1 matches new b1 only by source text, and unit a2 matches new
    // a2 only by id, since the new source of a2 differs.
    File old = xliff("old.xlf", "fr-FR", unit("a1", "Invoice  Total", "Total de la facture")
                     + unit("a2", "Due date", "Date d'\u00e9ch\u00e9ance"));
    File neu = xliff("new.xlf", "en-US", unit("b1", "Invoice  Total", "Invoice  Total")
                     + unit("a2", "Due date (new)", "Due date (new)") + unit("b3", "Brand new", "Brand new"));
    File out = new File(tmp.getRoot(), "out.xlf");

    // Arguments are old file, new file and output path, in that order.
    UpdateXLIFFTargets.main(new String[] { old.getPath(), neu.getPath(), out.getPath() });

    String result = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    assertTrue(result, result.contains("target-language=\"fr-FR\""));
    assertTrue(result, result.contains("<source>Invoice  Total</source><target>Total de la facture</target>"));
    // The source of a2 changed, so this French target can only have come through the id match.
    assertTrue(result, result.contains("<source>Due date (new)</source><target>Date d'\u00e9ch\u00e9ance</target>"));
    // b3 has no counterpart in the old file and keeps its own target.
    assertTrue(result, result.contains("<source>Brand new</source><target>Brand new</target>"));
  }

  /** A malformed input is reported and no output is written. */
  @Test
  public void malformedInputIsReported() throws Exception {
    File old = tmp.newFile("bad.xlf");
    Files.write(old.toPath(), "<xliff><file></xliff>".getBytes(StandardCharsets.UTF_8));
    File neu = xliff("new.xlf", "en-US", unit("b1", "x", "x"));
    File out = new File(tmp.getRoot(), "out.xlf");
    UpdateXLIFFTargets u = new UpdateXLIFFTargets();
    // The file element of the old XLIFF is never closed, so parsing fails and false is returned.
    assertFalse(u.transferXLIFFTargets(old, neu, out));
    assertNotNull(u.getErrorMessages());
    assertFalse(out.exists());
  }
}
