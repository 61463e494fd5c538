package oracle.xdo.template.html;

import java.util.Hashtable;
import java.util.Iterator;

/**
  * This utility class is used to obtain a reference to characters for a
  * specified XML entity (or <em>character reference</em>).
  *<p>
  * Entities defined by XML 1.0 are supported, i.e.:</p>
  *
  * <pre><code>Mnemonic Decimal Reference Unicode Description
  * quot     34       &amp;#x0022; " quotation mark
  * amp      38       &amp;#x0026; &amp; ampersand
  * apos     39       &amp;#x0027; ' apostrophe
  * lt       60       &amp;#x003C; &lt; less-than sign
  * gt       62       &amp;#x003E; &gt; greater-than sign</code></pre>
  *
  * (See W3C page titled <em>Character entity references in XML</em>.)
  *
  *@see Character
  */ 
public class XMLUtil
{
  static private Hashtable<String, Character> mXmlEntities
    = new Hashtable<String, Character>();

  static private Hashtable<Character, String> mXmlCharacters;

  static
  {
    // Only the five predefined XML entities are known; no HTML entities are included.
    mXmlEntities.put("apos", '\'');
    mXmlEntities.put("amp",  '&' );
    mXmlEntities.put("gt",   '>' );
    mXmlEntities.put("lt",   '<' );
    mXmlEntities.put("quot", '\"'); 

    // The reverse map lets escape() look up an entity name for each character; it relies on each
    // entity mapping to a distinct character.
    mXmlCharacters = new Hashtable<Character, String>();
    Iterator<String> iter = mXmlEntities.keySet().iterator();
    while (iter.hasNext()) 
    { 
      String    name      = iter.next();
      Character character =  mXmlEntities.get(name);

      mXmlCharacters.put(character,name);
    }
  }

  /**
    * Obtain the character associated with the character entity.
    *
    * @param name - entity name, optionally enclosed in '&amp;' and ';'
    * @return Character associated with entity or null
    */
  static public Character getCharacter(String name)
  {
    // The surrounding '&' and ';' are each optional, so "amp", "&amp" and "&amp;" all return '&'.
    // An empty string throws StringIndexOutOfBoundsException.
    if (name.charAt(0) == '&')
      name = name.substring(1);
    if (name.charAt(name.length() - 1) == ';')
      name = name.substring(0, name.length() - 1);

    return mXmlEntities.get(name);
  }

  /**
   * Replace each occurrence of <i>special</i> characters with the corresponding
   * character reference.
   *
   * @param str of characters to be searched
   * @return the result of the search and replace
   */
  static public String escape(String str)
  {
    StringBuffer buf = new StringBuffer();

    int i = 0;
    // A null input yields an empty string rather than null.
    while(str != null && i < str.length())
    {
      char ch = str.charAt(i);
      String name = mXmlCharacters.get(new Character(ch));
      // For example, "a<b" becomes "a&lt;b"; characters outside the five entities are copied
      // unchanged.
      if (name != null) buf.append("&" + name + ";");
      else buf.append(ch);
      i++;
    } 

    return buf.toString();
  }
}
