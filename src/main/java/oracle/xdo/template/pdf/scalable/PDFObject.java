package oracle.xdo.template.pdf.scalable;

import java.util.Hashtable;

/**
 *  A dictionary object text "n g obj\r\n<< ... >>\r\nendobj\r\n" as a table of its entries;
 *  changes to the table show in toString().
 */
public class PDFObject
{
  protected String mHeader;
  protected Hashtable mDict;

  public PDFObject(String objText)
  {
    int obj = objText == null ? -1 : objText.indexOf("obj");
    int d = obj < 0 ? -1 : objText.indexOf("<<", obj);
    // The dictionary runs from the first "<<" after "obj" to the last ">>" of the text, so nested
    // dictionaries stay inside it; a text with neither throws.
    mDict = d < 0 ? null : PDFObjectUtil.parseDictionary(objText.substring(d, objText.lastIndexOf(">>") + 2));
    if (mDict == null)
      throw new IllegalArgumentException("not a dictionary object: " + objText);
    // The header is the text up to and including "obj", trimmed, e.g. "12 0 obj"; toString writes
    // it back as it is.
    mHeader = objText.substring(0, obj + 3).trim();
  }

  public Hashtable getDictionary()
  {
    return mDict;
  }

  protected String get(String key)
  {
    String v = (String)mDict.get(key);
    return v == null ? null : v.trim();
  }

  protected void put(String key, String value)
  {
    mDict.put(key, value);
  }

  /** "n g R" of this object. */
  protected String getRef()
  {
    // E.g. the header "12 0 obj" gives "12 0 R".
    return mHeader.substring(0, mHeader.lastIndexOf("obj")).trim() + " R";
  }

  public String toString()
  {
    return mHeader + "\r\n" + PDFObjectUtil.makeDictionary(mDict) + "\r\nendobj\r\n";
  }
}
