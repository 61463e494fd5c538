package oracle.xdo.common.config;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a configuration file (xdo.cfg) into flat properties.
 * <pre>
 * &lt;config&gt;
 *   &lt;properties [locale="ja-JP"]&gt;
 *     &lt;property name="pdf-security"&gt;true&lt;/property&gt;
 *   &lt;/properties&gt;
 *   &lt;fonts [locale="ja-JP"]&gt;
 *     &lt;font family="Helvetica"&gt;&lt;truetype path="/fonts/a.ttc" [ttcno="1"]/&gt;&lt;/font&gt;
 *   &lt;/fonts&gt;
 * &lt;/config&gt;
 * </pre>
 * A property gives "name" = text; a font gives "font-substitute.family" =
 * "type.path" or "type.path(ttcno)". Sections without a locale always apply;
 * a section with a locale applies when its language (and its country, when
 * it names one) matches the locale asked for, and then wins over the
 * general sections. Namespaces are ignored.
 */
public class ConfigReader
{
  /**
   * @param path the configuration file
   * @param locale locale such as "ja-JP" or "ja_JP"; null for the general
   *               sections only
   */
  public static Properties read(String path, String locale)
    throws IOException
  {
    Document doc;
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      // Namespace-aware so that name() can use local names and ignore prefixes.
      f.setNamespaceAware(true);
      f.setExpandEntityReferences(false);
      // A configuration with a DOCTYPE fails to parse and ends in the IOException below.
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder b = f.newDocumentBuilder();
      doc = b.parse(new File(path));
    }
    catch (IOException e)
    {
      // I/O errors pass unchanged; other parser errors are wrapped below with the path.
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException("Cannot read configuration " + path + ": " + e.getMessage(), e);
    }
    Properties general = new Properties();
    Properties localized = new Properties();
    for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof Element))
        continue;
      Element section = (Element) n;
      Properties target;
      String sectionLocale = section.getAttribute("locale");
      // getAttribute gives an empty string for a missing attribute, so no locale means a general
      // section.
      if (sectionLocale.length() == 0)
        target = general;
      else if (matches(sectionLocale, locale))
        target = localized;
      else
        continue;
      String kind = name(section);
      if ("properties".equals(kind))
        readProperties(section, target);
      else if ("fonts".equals(kind))
        readFonts(section, target);
    }
    // Localized values overwrite general ones whatever the order of sections in the file; within
    // one target a later entry wins.
    general.putAll(localized);
    return general;
  }

  private static void readProperties(Element section, Properties target)
  {
    for (Node n = section.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && "property".equals(name(n)))
      {
        Element p = (Element) n;
        String key = p.getAttribute("name");
        // Properties without a name are skipped; the text is trimmed.
        if (key.length() > 0)
          target.setProperty(key, p.getTextContent().trim());
      }
    }
  }

  private static void readFonts(Element section, Properties target)
  {
    for (Node n = section.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof Element) || !"font".equals(name(n)))
        continue;
      String family = ((Element) n).getAttribute("family");
      // Only the first element inside a font is used; its tag name becomes the type, e.g.
      // "truetype./fonts/a.ttc(1)".
      for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      {
        if (!(c instanceof Element))
          continue;
        Element file = (Element) c;
        String value = name(file) + "." + file.getAttribute("path");
        String ttcNo = file.getAttribute("ttcno");
        if (ttcNo.length() > 0)
          value += "(" + ttcNo + ")";
        target.setProperty("font-substitute." + family, value);
        break;
      }
    }
  }

  private static String name(Node n)
  {
    // getLocalName() is null for nodes made without namespace support; the full name is used then.
    return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
  }

  /** "ja" matches "ja-JP"; "ja-JP" matches "ja_JP" but not "ja" or "ja-KR". */
  private static boolean matches(String sectionLocale, String locale)
  {
    // With no locale asked for, only the general sections apply.
    if (locale == null)
      return false;
    // Both sides are lowercased with '_' read as '-', so "ja_JP" and "JA-jp" compare equal.
    String[] want = locale.replace('_', '-').toLowerCase().split("-");
    String[] have = sectionLocale.replace('_', '-').toLowerCase().split("-");
    if (!want[0].equals(have[0]))
      return false;
    // A section naming only a language matches any country; one naming a country needs the same
    // country.
    return have.length < 2 || (want.length >= 2 && want[1].equals(have[1]));
  }
}
