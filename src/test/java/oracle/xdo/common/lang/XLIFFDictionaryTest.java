package oracle.xdo.common.lang;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XLIFFDictionaryTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void reset() {
    MessageDictionary.setDictionarySource(null);
    MessageDictionary.resetDictionaryCache();
  }

  private void xliff(String name, String units) throws Exception {
    File f = new File(tmp.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), ("<xliff version='1.0'><file source-language='en' target-language='fr'><body>" + units
                             + "</body></file></xliff>").getBytes(StandardCharsets.UTF_8));
  }

  /** The job: messages by key from name_locale.xlf, falling back to the language's file. */
  @Test
  public void messagesFromXliffFiles() throws Exception {
    xliff("app/Msgs_fr.xlf", "<trans-unit id='1' resname='GREETING'><source>Hello {0}</source><target>Bonjour {0}</target></trans-unit>"
          + "<trans-unit id='BYE'><source>Bye</source><target>Au revoir</target></trans-unit>");
    xliff("app/Msgs_fr_CA.xlf", "<trans-unit id='BYE'><source>Bye</source><target>Salut</target></trans-unit>");
    MessageDictionary.setDictionarySource(new XLIFFDictionarySource(tmp.getRoot().getPath()));

    MessageDictionary ca = MessageDictionary.getDictionary("app.Msgs", Locale.CANADA_FRENCH);
    assertEquals("Salut", ca.getString("BYE"));
    assertEquals("Bonjour {0}", ca.getString("GREETING"));
    assertEquals("missing", ca.getString("NONE", "missing"));
  }
}
