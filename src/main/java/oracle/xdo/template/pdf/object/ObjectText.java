package oracle.xdo.template.pdf.object;

import java.util.Hashtable;

import oracle.xdo.template.pdf.scalable.PDFObjectUtil;

/**
 *  An object text "n g obj\r\n<< ... >>\r\nendobj\r\n" whose dictionary entries can be read and
 *  changed; toString() gives the text back.
 */
class ObjectText
{
  protected String mHeader;
  protected Hashtable mDict;

  ObjectText(String objText)
  {
    int obj = objText.indexOf("obj");
    int d = objText.indexOf("<<", obj);
    if (obj < 0 || d < 0)
      throw new IllegalArgumentException("not a dictionary object: " + objText);
    mHeader = objText.substring(0, obj + 3).trim();
    mDict = PDFObjectUtil.parseDictionary(objText.substring(d));
  }

  public String get(String key)
  {
    String v = (String)mDict.get(key);
    return v == null ? null : v.trim();
  }

  public void put(String key, String value)
  {
    mDict.put(key, value);
  }

  public String toString()
  {
    return mHeader + "\r\n" + PDFObjectUtil.makeDictionary(mDict) + "\r\nendobj\r\n";
  }
}
