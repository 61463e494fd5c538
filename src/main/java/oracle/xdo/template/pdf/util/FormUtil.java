package oracle.xdo.template.pdf.util;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.template.pdf.font.FontController;
import oracle.xdo.template.pdf.object.Page;

/**
 *  Helpers over PDF object texts ("n g obj\r\n...\r\nendobj\r\n") kept in an object storage.
 */
public class FormUtil
{
  private static final Pattern OBJ_HEADER = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+obj\\b");

  /**
   *  One more than the highest object number in use.
   */
  public static Integer getNextObjectNo(Vector objectNumbers)
  {
    int max = 0;
    for (int i = 0; i < objectNumbers.size(); i++)
      max = Math.max(max, ((Integer)objectNumbers.elementAt(i)).intValue());
    return new Integer(max + 1);
  }

  /**
   *  Store an object text under the next free object number (the number in its "n g obj"
   *  header is set to it) and return the stored text.
   */
  public static String addNewObject(String text, PDFObjectDictionary objDictionary)
  {
    Integer objNo = getNextObjectNo(objDictionary.getObjectNumbers());
    Matcher m = OBJ_HEADER.matcher(text);
    String newText = m.find() ? objNo + " 0 obj" + text.substring(m.end())
      : objNo + " 0 obj\r\n" + text + "\r\nendobj\r\n";
    objDictionary.getObjectStorage().put(objNo, newText);
    objDictionary.getObjectNumbers().addElement(objNo);
    objDictionary.getReuseNumbers().addElement(new Integer(0));
    objDictionary.getAllocFlags().addElement("n");
    return newText;
  }

  /**
   *  The integer written at startIdx (after white space), "" when something else is there.
   */
  public static String getInteger(int startIdx, String text)
  {
    int s = skipSpace(startIdx, text);
    int i = s;
    if (i < text.length() && (text.charAt(i) == '-' || text.charAt(i) == '+'))
      i++;
    int d = i;
    while (i < text.length() && Character.isDigit(text.charAt(i)))
      i++;
    return i > d ? text.substring(s, i) : "";
  }

  /**
   *  The value at startIdx when it is a reference ("n g R"), else the dictionary "<< ... >>"
   *  starting at the first "<<" from startIdx ("" when there is none).
   */
  public static String getDictionary(int startIdx, String text)
  {
    String ref = getReference(startIdx, text);
    if (ref.length() > 0)
      return ref;
    int s = text.indexOf("<<", startIdx);
    if (s < 0)
      return "";
    return text.substring(s, PDFObjectTokenizer.getObjectEndIdx(s, text.length(), text));
  }

  /**
   *  The reference "n g R" at startIdx (after white space), "" when something else is there.
   */
  public static String getReference(int startIdx, String text)
  {
    Matcher m = REF.matcher(text);
    m.region(Math.min(Math.max(0, startIdx), text.length()), text.length());
    return m.lookingAt() ? m.group().trim() : "";
  }

  /**
   *  The name "/X" at startIdx (after white space), "" when something else is there.
   */
  public static String getNameObject(int startIdx, String text)
  {
    int s = skipSpace(startIdx, text);
    if (s >= text.length() || text.charAt(s) != '/')
      return "";
    return text.substring(s, PDFObjectTokenizer.getNameEndIdx(s, text.length(), text));
  }

  /**
   *  The array "[ ... ]" at startIdx (after white space), "" when something else is there.
   */
  public static String getArray(int startIdx, String text)
  {
    int s = skipSpace(startIdx, text);
    if (s >= text.length() || text.charAt(s) != '[')
      return "";
    return text.substring(s, PDFObjectTokenizer.getArrayEndIdx(s, text.length(), text));
  }

  /**
   *  The object numbers of the pages, in page order.
   */
  public static Vector getPageKeys(Integer rootKey, Hashtable objectStorage)
  {
    Vector pageKeys = new Vector();
    Integer pagesKey = reference((String)objectStorage.get(rootKey), "/Pages");
    if (pagesKey != null)
      getSubPageKeys(pagesKey, objectStorage, pageKeys, new Vector());
    return pageKeys;
  }

  private static void getSubPageKeys(Integer key, Hashtable objectStorage, Vector pageKeys,
                                     Vector visited)
  {
    if (visited.contains(key))
      return;
    visited.addElement(key);
    String text = (String)objectStorage.get(key);
    if (text == null || text.length() == 0)
      return;
    Hashtable dict = dictionary(text);
    String type = dict == null ? null : (String)dict.get("/Type");
    String kids = dict == null ? null : (String)dict.get("/Kids");
    if (kids == null || (type != null && type.trim().equals("/Page")))
    {
      pageKeys.addElement(key);
      return;
    }
    Matcher m = REF.matcher(kids);
    while (m.find())
      getSubPageKeys(new Integer(m.group(1)), objectStorage, pageKeys, visited);
  }

  /**
   *  The object number of the page's resources. Resources written inside the page (or the
   *  nearest parent holding them) are moved into an object of their own first. Null when there
   *  are none.
   */
  public static Integer getResourceKey(Integer pageKey, PDFObjectDictionary objDictionary)
  {
    Hashtable storage = objDictionary.getObjectStorage();
    for (Integer key = pageKey; key != null; )
    {
      String text = (String)storage.get(key);
      Hashtable dict = text == null || text.length() == 0 ? null : dictionary(text);
      if (dict == null)
        return null;
      if (dict.get("/Resources") != null)
        return getEntryKey(key, "/Resources", objDictionary);
      key = reference(text, "/Parent");
    }
    return null;
  }

  /**
   *  The object number of the catalog's /AcroForm dictionary; one written inside the catalog is
   *  moved into an object of its own first. Null when the document has no form.
   */
  public static Integer getAcroFormKey(Integer rootKey, PDFObjectDictionary objDictionary)
  {
    return getEntryKey(rootKey, "/AcroForm", objDictionary);
  }

  /**
   *  The object number of the page's /Annots array (moved into an object of its own when
   *  written inside the page); null when the page has none.
   */
  public static Integer getAnnotsKey(Integer pageKey, PDFObjectDictionary objDictionary)
  {
    return getEntryKey(pageKey, "/Annots", objDictionary);
  }

  /**
   *  Set /Producer in the document information dictionary, if there is one.
   */
  public static void modifyDocSummary(Integer infoKey, Hashtable objectStorage, String producer)
  {
    String text = infoKey == null ? null : (String)objectStorage.get(infoKey);
    Hashtable dict = text == null || text.length() == 0 ? null : dictionary(text);
    if (dict == null)
      return;
    dict.put("/Producer", "(" + oracle.xdo.common.pdf.PDFString.escape(producer) + ")");
    objectStorage.put(infoKey, text.substring(0, text.indexOf("obj") + 3) + "\r\n"
                      + oracle.xdo.template.pdf.scalable.PDFObjectUtil.makeDictionary(dict) + "\r\nendobj\r\n");
  }

  /**
   *  The /Rect array text of the object.
   */
  public static String getRectArray(Integer key, Hashtable objectStorage)
  {
    Hashtable dict = dictionary((String)objectStorage.get(key));
    return dict == null ? null : ((String)dict.get("/Rect")).trim();
  }

  /**
   *  The four numbers of a rectangle array "[llx lly urx ury]".
   */
  public static String[] getRectangle(String rectArray)
  {
    return rectArray.replace('[', ' ').replace(']', ' ').trim().split("\\s+");
  }

  /**
   *  Index of the name key in the text (not as the start of a longer name), -1 if absent.
   */
  public static int getAttrIndex(String key, String text)
  {
    for (int i = text.indexOf(key); i >= 0; i = text.indexOf(key, i + 1))
    {
      int e = i + key.length();
      if (e >= text.length() || PDFObjectTokenizer.getNameEndIdx(i, text.length(), text) == e)
        return i;
    }
    return -1;
  }

  /**
   *  The array text with the reference to object oldObjNo made a reference to newObjNo.
   */
  public static String replaceRefEntryInArray(String array, String oldObjNo, String newObjNo)
  {
    return array.replaceFirst("(?<![0-9])" + oldObjNo + "(\\s+\\d+\\s+R)", newObjNo + "$1");
  }

  /**
   *  The array text without the reference to object objNo.
   */
  public static String removeRefFromArray(String array, String objNo)
  {
    return array.replaceFirst("(?<![0-9])" + objNo + "\\s+\\d+\\s+R\\s*", "");
  }

  /** The object number an entry refers to; an entry written inline is moved out first. */
  private static Integer getEntryKey(Integer key, String entry, PDFObjectDictionary objDictionary)
  {
    Hashtable storage = objDictionary.getObjectStorage();
    String text = key == null ? null : (String)storage.get(key);
    Hashtable dict = text == null || text.length() == 0 ? null : dictionary(text);
    String value = dict == null ? null : (String)dict.get(entry);
    if (value == null)
      return null;
    Matcher m = REF.matcher(value);
    if (m.lookingAt())
      return new Integer(m.group(1));
    // a free number is taken before a new one, so the count of object numbers stays as it is
    Vector nums = objDictionary.getObjectNumbers();
    int free = 1;
    while (free < nums.size() && !"f".equals(objDictionary.getAllocFlags().elementAt(free)))
      free++;
    Integer newKey;
    String ref;
    if (free < nums.size())
    {
      newKey = (Integer)nums.elementAt(free);
      Object gen = objDictionary.getReuseNumbers().elementAt(free);
      storage.put(newKey, newKey + " " + gen + " obj\r\n" + value.trim() + "\r\nendobj\r\n");
      objDictionary.getAllocFlags().setElementAt("n", free);
      ref = newKey + " " + gen + " R";
    }
    else
    {
      newKey = new Integer(getInteger(0, addNewObject(value.trim(), objDictionary)));
      ref = newKey + " 0 R";
    }
    int at = text.indexOf(value.trim(), text.indexOf(entry));
    storage.put(key, text.substring(0, at) + " " + ref + text.substring(at + value.trim().length()));
    return newKey;
  }

  /**
   *  Enclose the page's own contents in the streams qRef ("q") and QRef ("Q"), so that what is
   *  added after them starts from the page's initial graphics state.
   */
  public static void reInitToPage(Page page, String qRef, String QRef)
  {
    page.addContentToFirst(qRef);
    page.addContent(QRef);
  }

  /**
   *  The corners (x1 y1 x2 y2) of a rectangle on a page as shown turned by its /Rotate (page
   *  size pw x ph as shown, origin bottom left), in the page's own space; angle is minus the
   *  page's /Rotate.
   */
  public static String[] rotateRect(String[] rect, float pw, float ph, int angle)
  {
    int rotate = ((-angle) % 360 + 360) % 360;
    String[] out = new String[4];
    for (int i = 0; i < 4; i += 2)
    {
      float u = VersionUtil.parseFloat(rect[i]);
      float v = VersionUtil.parseFloat(rect[i + 1]);
      float x, y;
      switch (rotate)
      {
        case 90:  x = ph - v; y = u;      break;
        case 180: x = pw - u; y = ph - v; break;
        case 270: x = v;      y = pw - u; break;
        default:  x = u;      y = v;      break;
      }
      out[i] = Float.toString(x);
      out[i + 1] = Float.toString(y);
    }
    return out;
  }

  /**
   *  Offset of the text within a field of fieldLength: 0 left, 1 centre, 2 right aligned.
   */
  public static float getXPosition(String text, float fontSize, String fontName, float fieldLength,
                                   int alignment, FontController fontCtr)
  {
    float width = fontCtr.getTextWidth(fontName, text, fontSize);
    if (alignment == 1)
      return (fieldLength - width) / 2;
    if (alignment == 2)
      return fieldLength - width;
    return 0;
  }

  // ---------------------------------------------------------------------------

  private static final Pattern REF = Pattern.compile("\\s*(\\d+)\\s+(\\d+)\\s+R\\b");

  private static Hashtable dictionary(String objText)
  {
    if (objText.length() == 0)
      return null;
    return oracle.xdo.template.pdf.scalable.PDFObjectUtil.parseDictionary(
      getDictionary(objText.indexOf("obj") + 3, objText));
  }

  private static int skipSpace(int i, String text)
  {
    i = Math.max(0, i);
    while (i < text.length() && text.charAt(i) <= ' ')
      i++;
    return i;
  }

  /** The object number a key of the object's dictionary refers to, null if none. */
  private static Integer reference(String objText, String key)
  {
    if (objText == null)
      return null;
    Hashtable dict = dictionary(objText);
    String value = dict == null ? null : (String)dict.get(key);
    if (value == null)
      return null;
    Matcher m = REF.matcher(value);
    return m.lookingAt() ? new Integer(m.group(1)) : null;
  }
}
