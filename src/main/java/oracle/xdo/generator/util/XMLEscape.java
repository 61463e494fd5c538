package oracle.xdo.generator.util;

/**
 * Escapes text for XML content and attribute values.
 */
public class XMLEscape
{
  /**
   * Replaces the characters that XML reserves (&amp;, &lt;, &gt;, &quot; and &apos;) with their
   * entity references; null stays null.
   */
  public static String escape(String str)
  {
    if (str == null) return null;
    StringBuffer buf = null;
    for (int i = 0; i < str.length(); i++)
    {
      char ch = str.charAt(i);
      String ent;
      switch (ch)
      {
        case '&': ent = "&amp;"; break;
        case '<': ent = "&lt;"; break;
        case '>': ent = "&gt;"; break;
        case '"': ent = "&quot;"; break;
        case '\'': ent = "&apos;"; break;
        default: ent = null;
      }
      // The buffer is created only at the first reserved character, and the plain prefix is copied
      // in then. Text with no reserved character comes back as the same String object.
      if (ent != null && buf == null)
      {
        buf = new StringBuffer(str.length() + 16);
        buf.append(str, 0, i);
      }
      if (buf != null)
      {
        if (ent != null) buf.append(ent);
        else buf.append(ch);
      }
    }
    return buf == null ? str : buf.toString();
  }
}
