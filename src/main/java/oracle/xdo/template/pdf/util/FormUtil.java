package oracle.xdo.template.pdf.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.common.pdf.PDFString;
import oracle.xdo.common.pdf.filter.InflateFilter;
import oracle.xdo.common.pdf.util.PDFUtil;
import oracle.xdo.pdf2x.pdf2pdf.util.PDF2PDFUtils;
import oracle.xdo.template.pdf.font.FontController;
import oracle.xdo.template.pdf.object.Page;
import oracle.xdo.template.pdf.scalable.PDFObjectUtil;

/**
 *  Helpers over PDF object texts ("n g obj\r\n...\r\nendobj\r\n") kept in an object storage.
 */
public class FormUtil
{
  /**
   * Group 1 is the object number and group 2 the generation.
   */
  private static final Pattern OBJ_HEADER = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+obj\\b");

  /**
   *  One more than the highest object number in use.
   */
  public static Integer getNextObjectNo(Vector objectNumbers)
  {
    // Starting from 0 makes an empty list give 1; e.g. [1, 5, 3] gives 6. Free numbers are not
    // reused here.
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
    // A text with a header gets the new number and generation 0, e.g. "0 0 obj\r\n<< >>..."
    // becomes "7 0 obj\r\n<< >>...". A text without one is wrapped as a whole object.
    String newText = m.find() ? objNo + " 0 obj" + text.substring(m.end())
      : objNo + " 0 obj\r\n" + text + "\r\nendobj\r\n";
    objDictionary.getObjectStorage().put(objNo, newText);
    // The numbers, reuse numbers and alloc flags are parallel vectors and must stay the same
    // length: the new object has generation 0 and flag "n".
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
    // A sign is kept ("-12"), a sign alone gives "", and "3.5" gives "3".
    return i > d ? text.substring(s, i) : "";
  }

  /**
   *  The value at startIdx when it is a reference ("n g R"), else the dictionary "<< ... >>"
   *  starting at the first "<<" from startIdx ("" when there is none).
   */
  public static String getDictionary(int startIdx, String text)
  {
    // A reference is tried first, so that a "<<" further on is not taken in its place.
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
    // The start index is clamped to the text, and lookingAt anchors the reference there.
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
    // visited stops a cycle in the page tree from recursing for ever.
    if (visited.contains(key))
      return;
    visited.addElement(key);
    String text = (String)objectStorage.get(key);
    if (text == null || text.length() == 0)
      return;
    Hashtable dict = dictionary(text);
    String type = dict == null ? null : (String)dict.get("/Type");
    String kids = dict == null ? null : (String)dict.get("/Kids");
    // A node is a page when it is typed /Page or has no /Kids.
    if (kids == null || (type != null && type.trim().equals("/Page")))
    {
      pageKeys.addElement(key);
      return;
    }
    Matcher m = REF.matcher(kids);
    // Kids are visited in order, depth first, which gives page order.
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
      // The match must end where the name ends, so "/P" is not found inside "/Parent".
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
    // The lookbehind keeps "12" from matching inside "112 0 R", and the \s+ after it keeps it from
    // matching inside "123 0 R". Only the first match is replaced.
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
    // The search starts at index 1, so the first entry is never reused.
    while (free < nums.size() && !"f".equals(objDictionary.getAllocFlags().elementAt(free)))
      free++;
    Integer newKey;
    String ref;
    if (free < nums.size())
    {
      newKey = (Integer)nums.elementAt(free);
      Object gen = objDictionary.getReuseNumbers().elementAt(free);
      // A reused number keeps its stored generation, and the reference uses it.
      storage.put(newKey, newKey + " " + gen + " obj\r\n" + value.trim() + "\r\nendobj\r\n");
      objDictionary.getAllocFlags().setElementAt("n", free);
      ref = newKey + " " + gen + " R";
    }
    else
    {
      newKey = new Integer(getInteger(0, addNewObject(value.trim(), objDictionary)));
      ref = newKey + " 0 R";
    }
    // The inline value is found verbatim after the entry name and replaced by the reference. This
    // relies on parseDictionary keeping the source text of each value.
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
    // q goes first and Q last.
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
    String[] out = new String[4];
    for (int i = 0; i < 4; i += 2)
    {
      float[] p = rotate(VersionUtil.parseFloat(rect[i]), VersionUtil.parseFloat(rect[i + 1]), pw, ph,
                         angle);
      out[i] = Float.toString(p[0]);
      out[i + 1] = Float.toString(p[1]);
    }
    return out;
  }

  /**
   *  The point (u, v) of a page as shown turned by its /Rotate (see rotateRect) in the page's
   *  own space.
   */
  public static float[] rotate(float u, float v, float pw, float ph, int angle)
  {
    // Example: angle -90 (a /Rotate of 90) with pw 612 and ph 792 maps (100, 50) to (742, 100).
    switch (((-angle) % 360 + 360) % 360)
    {
      case 90:  return new float[] { ph - v, u };
      case 180: return new float[] { pw - u, ph - v };
      case 270: return new float[] { v, pw - u };
      default:  return new float[] { u, v };
    }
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

  /**
   *  The object numbers of the pages the widgets of the field are on, one per widget: the
   *  field's /Kids in order, or the field itself when it is its own widget.
   */
  public static Vector getSubPageKeys(Integer fieldKey, Hashtable objectStorage)
  {
    Vector pageKeys = new Vector();
    Hashtable dict = dictionary((String)objectStorage.get(fieldKey));
    String kids = dict == null || dict.get("/Kids") == null ? null
      : resolve((String)dict.get("/Kids"), objectStorage);
    if (kids == null)
      pageKeys.addElement(getPageKey(fieldKey, objectStorage));
    else
      for (Matcher m = REF.matcher(kids); m.find(); )
        pageKeys.addElement(getPageKey(new Integer(m.group(1)), objectStorage));
    return pageKeys;
  }

  /**
   *  The object number of the page a widget (or the first widget of a field) is on: its /P,
   *  else the page listing it in /Annots; null when none does.
   */
  public static Integer getPageKey(Integer key, Hashtable objectStorage)
  {
    String text = (String)objectStorage.get(key);
    Integer page = reference(text, "/P");
    if (page != null || text == null || text.length() == 0)
      return page;
    Hashtable dict = dictionary(text);
    Matcher kid = REF.matcher(dict == null || dict.get("/Kids") == null ? ""
                              : resolve((String)dict.get("/Kids"), objectStorage));
    if (kid.find())
      return getPageKey(new Integer(kid.group(1)), objectStorage);
    // The lookbehind keeps object 12 from matching "112 0 R".
    Pattern ref = Pattern.compile("(?<![0-9])" + key + "\\s+\\d+\\s+R");
    for (Enumeration e = objectStorage.keys(); e.hasMoreElements(); )
    {
      Object pageKey = e.nextElement();
      Object obj = objectStorage.get(pageKey);
      // Only texts that mention /Annots are parsed.
      if (!(obj instanceof String) || ((String)obj).indexOf("/Annots") < 0)
        continue;
      Hashtable pageDict = dictionary((String)obj);
      if (pageDict != null && "/Page".equals(trim(pageDict.get("/Type")))
          && ref.matcher(resolve((String)pageDict.get("/Annots"), objectStorage)).find())
        return (Integer)pageKey;
    }
    return null;
  }

  /**
   *  The rectangle (llx lly urx ury, lower left first) of a widget as its page is shown, i.e.
   *  turned by the page's /Rotate.
   */
  public static String[] getCoords(Integer widgetKey, Hashtable objectStorage)
  {
    return getCoords(widgetKey, getPageKey(widgetKey, objectStorage), objectStorage);
  }

  /**
   *  getCoords of a widget on the page pageKey.
   */
  public static String[] getCoords(Integer widgetKey, Integer pageKey, Hashtable objectStorage)
  {
    String[] rect = normalize(getRectangle(getRectArray(widgetKey, objectStorage)));
    int rotate = pageKey == null ? 0 : getPageRotate(pageKey, objectStorage);
    if (rotate == 0)
      return rect;
    float[] size = getPageSize(pageKey, objectStorage);
    // the page's own space seen turned: the rotation back from the shown page
    return normalize(rotateRect(rect, size[0], size[1], rotate - 360));
  }

  /**
   *  Width and height of the page's /MediaBox (inherited; Letter when there is none).
   */
  public static float[] getPageSize(Integer pageKey, Hashtable objectStorage)
  {
    String box = getInheritedValue(pageKey, "/MediaBox", objectStorage);
    if (box == null)
      return new float[] { 612f, 792f };
    String[] r = getRectangle(resolve(box, objectStorage));
    // abs makes a box written upper right first give the same size.
    return new float[] { Math.abs(VersionUtil.parseFloat(r[2]) - VersionUtil.parseFloat(r[0])),
                         Math.abs(VersionUtil.parseFloat(r[3]) - VersionUtil.parseFloat(r[1])) };
  }

  /**
   *  The page's /Rotate (inherited) as 0, 90, 180 or 270.
   */
  public static int getPageRotate(Integer pageKey, Hashtable objectStorage)
  {
    String rotate = getInheritedValue(pageKey, "/Rotate", objectStorage);
    // Brought into 0..359: -90 gives 270 and 450 gives 90.
    return rotate == null ? 0 : ((Integer.parseInt(resolve(rotate, objectStorage)) % 360) + 360) % 360;
  }

  /**
   *  The value of the entry in the object or, when it has none, in its nearest /Parent that has
   *  one (fields and pages inherit so); null when none has it.
   */
  public static String getInheritedValue(Integer key, String entry, Hashtable objectStorage)
  {
    Vector seen = new Vector();
    // seen stops a /Parent cycle.
    while (key != null && !seen.contains(key))
    {
      seen.addElement(key);
      Object text = objectStorage.get(key);
      Hashtable dict = text instanceof String ? dictionary((String)text) : null;
      if (dict == null)
        return null;
      if (dict.get(entry) != null)
        return ((String)dict.get(entry)).trim();
      key = reference((String)text, "/Parent");
    }
    return null;
  }

  /**
   *  The field's quadding (/Q): 0 left, 1 centred, 2 right.
   */
  public static int getAlignment(Integer fieldKey, Hashtable objectStorage)
  {
    String q = getInheritedValue(fieldKey, "/Q", objectStorage);
    return q == null ? 0 : Integer.parseInt(resolve(q, objectStorage));
  }

  /**
   *  The colour operator of the field's default appearance (/DA), e.g. "0 0 1 rg"; null when it
   *  sets none.
   */
  public static String getTextColor(Integer fieldKey, Hashtable objectStorage)
  {
    String da = getInheritedValue(fieldKey, "/DA", objectStorage);
    if (da == null)
      return null;
    String color = null;
    Vector nums = new Vector();
    StringTokenizer st = new StringTokenizer(stringText(resolve(da, objectStorage)));
    while (st.hasMoreTokens())
    {
      String t = st.nextToken();
      // g takes 1 operand, rg 3 and k 4; the last colour operator wins. E.g. "/Helv 12 Tf 0 0 1
      // rg" gives "0 0 1 rg".
      int n = ("g".equals(t) ? 1 : "rg".equals(t) ? 3 : "k".equals(t) ? 4 : 0);
      if (n > 0 && nums.size() >= n)
      {
        StringBuffer b = new StringBuffer();
        for (int i = nums.size() - n; i < nums.size(); i++)
          b.append(nums.elementAt(i)).append(' ');
        color = b.append(t).toString();
      }
      // Any token that is not a number clears the operands, so "12" of "12 Tf" never feeds a
      // colour.
      if (t.matches("[-+]?[0-9]*\\.?[0-9]+"))
        nums.addElement(t);
      else
        nums.removeAllElements();
    }
    return color;
  }

  /** The font operator "name size Tf" of a field table's "FontName" and "FontSize". */
  public static String getFontRef(Hashtable eachFieldTable)
  {
    return PDF2PDFUtils.getFontRef(eachFieldTable);
  }

  public static String getFontRef(String fontName, String fontSize)
  {
    return PDF2PDFUtils.getFontRef(fontName, fontSize);
  }

  /**
   *  The value formatted as the field's format action (/AA /F) says: AFNumber_Format,
   *  AFPercent_Format or AFDate_FormatEx; other values come back as they are.
   *
   *  @throws Exception when the value does not suit the format
   */
  public static String applyFormat(Integer widgetKey, String value, Hashtable objectStorage,
                                   Locale locale, TimeZone timeZone)
    throws Exception
  {
    String js = getFormatScript(widgetKey, objectStorage);
    Matcher m = js == null ? null
      : Pattern.compile("(AFNumber_Format|AFPercent_Format|AFDate_FormatEx)\\s*\\((.*?)\\)").matcher(js);
    if (m == null || !m.find())
      return value;
    Vector args = new Vector();
    // Arguments are quoted strings (backslash escapes removed) or bare tokens. E.g. (2, 0, 0, 0,
    // "$", true) gives 2, 0, 0, 0, $, true.
    for (Matcher a = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]+)").matcher(m.group(2)); a.find(); )
      args.addElement(a.group(1) != null ? a.group(1).replaceAll("\\\\(.)", "$1") : a.group(2));
    if (m.group(1).equals("AFDate_FormatEx"))
      return formatDate(value, (String)args.elementAt(0), locale, timeZone);
    boolean percent = m.group(1).equals("AFPercent_Format");
    java.math.BigDecimal number = new java.math.BigDecimal(value.trim());
    if (percent)
      number = number.movePointRight(2);
    int sepStyle = Integer.parseInt((String)args.elementAt(1));
    java.text.DecimalFormatSymbols sym = new java.text.DecimalFormatSymbols(Locale.US);
    // Separator style 0 gives "1,234.56", 1 "1234.56", 2 "1.234,56" and 3 "1234,56".
    sym.setGroupingSeparator(sepStyle == 2 ? '.' : ',');
    sym.setDecimalSeparator(sepStyle >= 2 ? ',' : '.');
    int decimals = Integer.parseInt((String)args.elementAt(0));
    StringBuffer pattern = new StringBuffer(sepStyle == 0 || sepStyle == 2 ? "#,##0" : "0");
    if (decimals > 0)
      pattern.append('.');
    for (int i = 0; i < decimals; i++)
      pattern.append('0');
    java.text.DecimalFormat format = new java.text.DecimalFormat(pattern.toString(), sym);
    // Halves round up: 2.345 with 2 decimals gives 2.35.
    format.setRoundingMode(java.math.RoundingMode.HALF_UP);
    // The digits are formatted without a sign; the sign is put back by the negative style below.
    String text = format.format(number.abs());
    if (percent)
      return (number.signum() < 0 ? "-" : "") + text + "%";
    String currency = args.size() > 4 ? (String)args.elementAt(4) : "";
    // The currency goes before the number unless the sixth argument is "false".
    boolean prepend = args.size() <= 5 || !"false".equals(args.elementAt(5));
    text = prepend ? currency + text : text + currency;
    int negStyle = Integer.parseInt((String)args.elementAt(2));
    if (number.signum() >= 0)
      return text;
    // 0 minus sign, 1 red (no sign), 2 parentheses, 3 red parentheses
    return negStyle == 0 ? "-" + text : negStyle == 1 ? text : "(" + text + ")";
  }

  /**
   *  The table of a field whose text has a character its font lacks, made to write with the
   *  default TrueType font (a copy with that font's "BaseFontName", "FontName" and "FontKey");
   *  else the table itself.
   */
  public static Hashtable checkTextAndObtainFontInfo(Hashtable eachFieldTable, Hashtable defaultTTFTable,
                                                     FontController fontCtr, String text)
  {
    String baseFontName = (String)eachFieldTable.get("BaseFontName");
    if (defaultTTFTable == null || text == null || fontCtr.glyphExists(baseFontName, text))
      return eachFieldTable;
    // The copy is shallow, so the caller's field table itself is not changed.
    Hashtable table = (Hashtable)eachFieldTable.clone();
    table.putAll(defaultTTFTable);
    return table;
  }

  /**
   *  The text cut into lines that fit fieldLength in the font: at its line ends, then between
   *  words (within a word where it alone is too long). maxLines > 0 keeps only that many lines.
   *  Lines of centred and right aligned fields (alignment 1, 2) lose their outer spaces.
   */
  public static Vector wrapAndSeparateLines(String text, int fontSize, String baseFontName,
                                            int fieldLength, int maxLines, FontController fontCtr,
                                            int alignment)
  {
    Vector lines = new Vector();
    if (text == null)
      return lines;
    // The limit -1 keeps empty paragraphs, so blank lines stay as empty lines.
    String[] paragraphs = text.split("\r\n|\r|\n", -1);
    for (int p = 0; p < paragraphs.length; p++)
    {
      String rest = paragraphs[p];
      do
      {
        int end = rest.length();
        // end > 1 keeps at least one character per line, so the loop always moves on even when a
        // single character is too wide.
        while (end > 1 && fontCtr.getTextWidth(baseFontName, rest.substring(0, end), fontSize) > fieldLength)
        {
          int space = rest.lastIndexOf(' ', end - 1);
          // within a word only when no space is left before it
          end = space > 0 ? space : end - 1;
        }
        String line = rest.substring(0, end);
        rest = rest.substring(end);
        // The one space at the break is dropped, so the next line does not start with it.
        if (rest.startsWith(" "))
          rest = rest.substring(1);
        lines.addElement(alignment == 1 || alignment == 2 ? line.trim() : line);
      } while (rest.length() > 0);
    }
    if (maxLines > 0)
      lines.setSize(Math.min(maxLines, lines.size()));
    return lines;
  }

  /**
   *  Take the page out of the page tree and free it with its contents.
   */
  public static void deleteKidFromPages(Integer pageKey, PDFObjectDictionary objDictionary)
  {
    PDFUtil.removePage(pageKey, objDictionary);
  }

  /**
   *  Add the fonts (resource name -> "n g R") to the /Font resources of the page.
   */
  public static void addFontInfoToResources(Hashtable fontInfoUsed, Integer pageKey,
                                            PDFObjectDictionary objDictionary)
  {
    Hashtable storage = objDictionary.getObjectStorage();
    Integer resKey = getResourceKey(pageKey, objDictionary);
    if (resKey == null)
    {
      // Without resources anywhere up the tree, an empty resources object is made and referred to
      // from the page itself.
      resKey = new Integer(getInteger(0, addNewObject("<< >>", objDictionary)));
      Page page = (Page)Page.createInstance((String)storage.get(pageKey), storage);
      page.getDictionary().put("/Resources", resKey + " 0 R");
      storage.put(pageKey, page.toString());
    }
    Integer fontKey = getEntryKey(resKey, "/Font", objDictionary);
    if (fontKey == null)
    {
      String res = (String)storage.get(resKey);
      int end = res.lastIndexOf(">>");
      // An empty inline /Font is added and then moved into an object of its own by getEntryKey.
      storage.put(resKey, res.substring(0, end) + " /Font << >> " + res.substring(end));
      fontKey = getEntryKey(resKey, "/Font", objDictionary);
    }
    String fonts = (String)storage.get(fontKey);
    Hashtable dict = dictionary(fonts);
    // A resource name already present is replaced by the new reference.
    dict.putAll(fontInfoUsed);
    storage.put(fontKey, fonts.substring(0, fonts.indexOf("obj") + 3) + "\r\n"
                + oracle.xdo.template.pdf.scalable.PDFObjectUtil.makeDictionary(dict) + "\r\nendobj\r\n");
  }

  // ---------------------------------------------------------------------------

  private static final Pattern REF = Pattern.compile("\\s*(\\d+)\\s+(\\d+)\\s+R\\b");

  private static Hashtable dictionary(String objText)
  {
    // An empty text stands for a freed object, which has no dictionary.
    if (objText.length() == 0)
      return null;
    return oracle.xdo.template.pdf.scalable.PDFObjectUtil.parseDictionary(
      getDictionary(objText.indexOf("obj") + 3, objText));
  }

  /** The rectangle with its lower left corner first. */
  private static String[] normalize(String[] r)
  {
    float x1 = VersionUtil.parseFloat(r[0]), y1 = VersionUtil.parseFloat(r[1]);
    float x2 = VersionUtil.parseFloat(r[2]), y2 = VersionUtil.parseFloat(r[3]);
    return new String[] { Float.toString(Math.min(x1, x2)), Float.toString(Math.min(y1, y2)),
                          Float.toString(Math.max(x1, x2)), Float.toString(Math.max(y1, y2)) };
  }

  private static String trim(Object value)
  {
    return value == null ? null : ((String)value).trim();
  }

  /** The value itself, or the body of the object it refers to ("" for a free one). */
  public static String resolve(String value, Hashtable objectStorage)
  {
    Matcher m = REF.matcher(value.trim());
    if (!m.matches())
      return value.trim();
    Object text = objectStorage.get(new Integer(m.group(1)));
    // A missing or freed object resolves to "".
    if (!(text instanceof String) || ((String)text).length() == 0)
      return "";
    String t = (String)text;
    int e = t.lastIndexOf("endobj");
    return t.substring(t.indexOf("obj") + 3, e < 0 ? t.length() : e).trim();
  }

  /** The text of a literal or hex string token; other text as it is. */
  private static String stringText(String s)
  {
    try
    {
      if (s.startsWith("("))
        return new String(PDFString.unescape(s.substring(1, s.lastIndexOf(')')).getBytes("ISO-8859-1")),
                          "ISO-8859-1");
      if (s.startsWith("<") && !s.startsWith("<<"))
        return new String(FPUtil.convertToBytes(s.substring(1, s.lastIndexOf('>')).replaceAll("\\s", "")),
                          "ISO-8859-1");
      return s;
    } catch (java.io.UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The JavaScript of the format action (/AA /F) of the widget or of the field above it. */
  private static String getFormatScript(Integer key, Hashtable objectStorage) throws Exception
  {
    Vector seen = new Vector();
    for (; key != null && !seen.contains(key); key = reference((String)objectStorage.get(key), "/Parent"))
    {
      seen.addElement(key);
      Object text = objectStorage.get(key);
      Hashtable dict = text instanceof String ? dictionary((String)text) : null;
      String aa = dict == null ? null : (String)dict.get("/AA");
      Hashtable aaDict = aa == null ? null : PDFObjectUtil.parseDictionary(resolve(aa, objectStorage));
      String f = aaDict == null ? null : (String)aaDict.get("/F");
      Hashtable action = f == null ? null : PDFObjectUtil.parseDictionary(resolve(f, objectStorage));
      String js = action == null ? null : ((String)action.get("/JS")).trim();
      if (js == null)
        continue;
      Matcher m = REF.matcher(js);
      if (!m.matches())
        return stringText(js);
      // a stream, perhaps deflated
      String obj = (String)objectStorage.get(new Integer(m.group(1)));
      // The data starts after "stream" following the first ">>", skipping CRLF or one character.
      int s = obj.indexOf("stream", obj.indexOf(">>")) + 6;
      s += obj.charAt(s) == '\r' && obj.charAt(s + 1) == '\n' ? 2 : 1;
      byte[] data = obj.substring(s, obj.lastIndexOf("endstream")).getBytes("ISO-8859-1");
      // Only /FlateDecode is undone; other filters are returned as they are.
      if (obj.indexOf("/FlateDecode") >= 0)
        data = InflateFilter.inflate(data);
      return new String(data, "ISO-8859-1");
    }
    return null;
  }

  /** A date of the data (xsd:date or xsd:dateTime) in an Acrobat date format ("mm/dd/yyyy"...). */
  private static String formatDate(String value, String afFormat, Locale locale, TimeZone timeZone)
    throws java.text.ParseException
  {
    String[] inputs = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-ddXXX", "yyyy-MM-dd" };
    java.util.Date date = null;
    // The first pattern that is strict and takes the whole value wins; a partial match counts as
    // none.
    for (int i = 0; date == null && i < inputs.length; i++)
    {
      java.text.SimpleDateFormat in = new java.text.SimpleDateFormat(inputs[i]);
      in.setTimeZone(timeZone);
      in.setLenient(false);
      java.text.ParsePosition pos = new java.text.ParsePosition(0);
      date = in.parse(value.trim(), pos);
      if (pos.getIndex() != value.trim().length())
        date = null;
    }
    if (date == null)
      throw new java.text.ParseException(value, 0);
    // Acrobat letters: m month, M minute, d day (ddd/dddd weekday), y year, H/h hour, s second, t am/pm
    StringBuffer pattern = new StringBuffer();
    for (Matcher m = Pattern.compile("([mMdyHhst])\\1*|[A-Za-z]+|[^A-Za-z]+").matcher(afFormat); m.find(); )
    {
      String t = m.group();
      // m and M swap (month and minute), ddd and dddd become weekday names, and a run of t becomes
      // am/pm. Other letter runs are quoted. E.g. "mm/dd/yyyy HH:MM" gives "MM/dd/yyyy HH:mm".
      String p = m.group(1) == null ? null
        : t.startsWith("m") ? t.replace('m', 'M') : t.startsWith("M") ? t.replace('M', 'm')
        : t.equals("ddd") ? "EEE" : t.equals("dddd") ? "EEEE" : t.startsWith("t") ? "a" : t;
      pattern.append(p != null ? p : "'" + t.replace("'", "''") + "'");
    }
    java.text.SimpleDateFormat out = new java.text.SimpleDateFormat(pattern.toString(), locale);
    out.setTimeZone(timeZone);
    return out.format(date);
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
    // Only a reference at the start of the value counts.
    return m.lookingAt() ? new Integer(m.group(1)) : null;
  }
}
