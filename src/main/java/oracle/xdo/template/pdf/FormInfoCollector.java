package oracle.xdo.template.pdf;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.common.pdf.PDFString;
import oracle.xdo.template.pdf.scalable.PDFObjectUtil;
import oracle.xdo.template.pdf.util.FormUtil;
import oracle.xdo.template.pdf.util.PDFObjectDictionary;

/**
 *  The form fields of a document that have widgets on its pages, by full name ("parent.child").
 *  Each entry is a table with
 *  "FieldKey" (object number of the field), "WidgetKeys" (Vector of its widget object numbers),
 *  "PageKey" (page of the first widget), "FieldValue" (/V as text), "FontName" and "FontSize"
 *  (Integer) from the default appearance, "BaseFontName" and "FontKey" (object number) of that
 *  font, "FieldCoordinate" (String[] llx lly urx ury of the first widget as its page is shown),
 *  "FieldLength" and "FieldHeight" (Integer), "FieldPageWidth" and "FieldPageHeight" (Float,
 *  the page's own size), "FieldPageRotate" (Integer) and, when the field has a tooltip (/TU),
 *  "FieldShortDesc": the tooltip's "name=value" settings as a table.
 */
public class FormInfoCollector
{
  private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

  private Hashtable mStorage;
  private Hashtable mFieldInfo = new Hashtable();
  private Hashtable mFormDict;

  public FormInfoCollector(PDFObjectDictionary objDictionary, Integer rootKey)
  {
    mStorage = objDictionary.getObjectStorage();
    Hashtable root = dict(rootKey);
    String form = root == null ? null : resolveText((String)root.get("/AcroForm"));
    mFormDict = form == null ? null : PDFObjectUtil.parseDictionary(form);
    // the fields are found through the widgets on the pages, in page order
    Vector pages = FormUtil.getPageKeys(rootKey, mStorage);
    for (int i = 0; i < pages.size(); i++)
    {
      Hashtable page = dict(pages.elementAt(i));
      String annots = page == null ? null : resolveText((String)page.get("/Annots"));
      // Only references in /Annots are read. A field without a widget on some page is not listed.
      for (Matcher m = REF.matcher(annots == null ? "" : annots); m.find(); )
        widget(new Integer(m.group(1)), (Integer)pages.elementAt(i));
    }
  }

  public Hashtable getFieldInfo()
  {
    return mFieldInfo;
  }

  // ---------------------------------------------------------------------------

  private void widget(Integer key, Integer pageKey)
  {
    Hashtable widget = dict(key);
    // Annotations that are not widgets, links for example, are skipped.
    if (widget == null || !"/Widget".equals(trim(widget.get("/Subtype"))))
      return;
    // the field: the widget itself when it has a name, else its parent
    Integer fieldKey = key;
    Hashtable field = widget;
    // A widget without /T is a kid of its field. One whose /Parent does not resolve is skipped.
    if (widget.get("/T") == null)
    {
      fieldKey = ref((String)widget.get("/Parent"));
      field = dict(fieldKey);
      if (field == null)
        return;
    }
    String name = null;
    String da = null;
    String v = null;
    String tu = null;
    Vector seen = new Vector();
    // Walking up the parents builds the full name root first ("parent.child"). /DA, /V and /TU
    // come from the nearest node that has them. A dictionary met twice ends the walk.
    for (Hashtable d = field; d != null && !seen.contains(d); )
    {
      seen.addElement(d);
      if (d.get("/T") != null)
        name = name == null ? text(trim(d.get("/T"))) : text(trim(d.get("/T"))) + "." + name;
      if (da == null)
        da = (String)d.get("/DA");
      if (v == null)
        v = (String)d.get("/V");
      if (tu == null)
        tu = (String)d.get("/TU");
      d = dict(ref((String)d.get("/Parent")));
    }
    if (name == null)
      return;
    Hashtable info = (Hashtable)mFieldInfo.get(name);
    // Later widgets of a field only add their key; page, coordinates and sizes stay those of the
    // first widget.
    if (info != null)
    {
      ((Vector)info.get("WidgetKeys")).addElement(key);
      return;
    }
    info = new Hashtable();
    Vector widgets = new Vector();
    widgets.addElement(key);
    info.put("FieldKey", fieldKey);
    info.put("WidgetKeys", widgets);
    info.put("PageKey", pageKey);
    // Only string values are kept; a name value such as /Off is not.
    if (v != null && (v.trim().startsWith("(") || v.trim().startsWith("<")))
      info.put("FieldValue", text(v.trim()));
    // Without its own or an inherited /DA, the form's default appearance is used.
    if (da == null && mFormDict != null)
      da = (String)mFormDict.get("/DA");
    if (da != null)
      font(text(da.trim()), info);
    if (widget.get("/Rect") != null)
    {
      String[] coord = FormUtil.getCoords(key, pageKey, mStorage);
      info.put("FieldCoordinate", coord);
      // The sizes are rounded from the corners: {"10", "20", "110.6", "45"} gives length 101 and
      // height 25.
      info.put("FieldLength", new Integer(Math.round(Float.parseFloat(coord[2]) - Float.parseFloat(coord[0]))));
      info.put("FieldHeight", new Integer(Math.round(Float.parseFloat(coord[3]) - Float.parseFloat(coord[1]))));
    }
    float[] size = FormUtil.getPageSize(pageKey, mStorage);
    info.put("FieldPageWidth", new Float(size[0]));
    info.put("FieldPageHeight", new Float(size[1]));
    info.put("FieldPageRotate", new Integer(FormUtil.getPageRotate(pageKey, mStorage)));
    if (tu != null)
    {
      Hashtable desc = new Hashtable();
      // "size=10; align=left" gives {size=10, align=left}. A value may be empty: "a=" maps a to
      // "".
      for (Matcher m = Pattern.compile("([^\\s=;,]+)\\s*=\\s*([^\\s;,]*)").matcher(text(tu.trim())); m.find(); )
        desc.put(m.group(1), m.group(2));
      info.put("FieldShortDesc", desc);
    }
    mFieldInfo.put(name, info);
  }

  private Integer ref(String value)
  {
    // Only a reference at the start of the value counts.
    Matcher m = value == null ? null : Pattern.compile("^\\s*(\\d+)\\s+\\d+\\s+R").matcher(value);
    return m != null && m.find() ? new Integer(m.group(1)) : null;
  }

  private static String trim(Object value)
  {
    return value == null ? null : ((String)value).trim();
  }

  /** Font resource name, size and base font of a default appearance "/F1 12 Tf ...". */
  private void font(String da, Hashtable info)
  {
    Matcher m = Pattern.compile("(/[^\\s/]+)\\s+([0-9.]+)\\s+Tf").matcher(da);
    if (!m.find())
      return;
    info.put("FontName", m.group(1));
    // The size is cut to an integer: "9.5" gives 9.
    info.put("FontSize", new Integer((int)Float.parseFloat(m.group(2))));
    String dr = mFormDict == null ? null : resolveText((String)mFormDict.get("/DR"));
    Hashtable res = dr == null ? null : PDFObjectUtil.parseDictionary(dr);
    String fonts = res == null ? null : resolveText((String)res.get("/Font"));
    Hashtable fontTable = fonts == null ? null : PDFObjectUtil.parseDictionary(fonts);
    String fontRef = fontTable == null ? null : (String)fontTable.get(m.group(1));
    // FontKey is set only when the font entry is a reference; an inline font still gives
    // BaseFontName.
    if (ref(fontRef) != null)
      info.put("FontKey", ref(fontRef));
    String font = resolveText(fontRef);
    Hashtable fontDict = font == null ? null : PDFObjectUtil.parseDictionary(font);
    String base = fontDict == null ? null : (String)fontDict.get("/BaseFont");
    // The leading slash of the name is dropped: "/Helvetica" gives "Helvetica".
    if (base != null)
      info.put("BaseFontName", base.trim().substring(1));
  }

  private Hashtable dict(Object key)
  {
    Object text = key == null ? null : mStorage.get(key);
    if (!(text instanceof String) || ((String)text).length() == 0)
      return null;
    return PDFObjectUtil.parseDictionary(body((String)text));
  }

  /** The value itself, or the body of the object it refers to. */
  private String resolveText(String value)
  {
    if (value == null)
      return null;
    Matcher m = Pattern.compile("^\\s*(\\d+)\\s+\\d+\\s+R").matcher(value);
    if (!m.find())
      return value.trim();
    Object text = mStorage.get(new Integer(m.group(1)));
    return text instanceof String && ((String)text).length() > 0 ? body((String)text) : null;
  }

  private static String body(String objText)
  {
    int s = objText.indexOf("obj") + 3;
    int e = objText.lastIndexOf("endobj");
    // With no "endobj" after the header, the body runs to the end. For a stream, only its
    // dictionary before "stream" is kept.
    String b = objText.substring(s, e < s ? objText.length() : e);
    int st = b.indexOf("stream");
    return (st >= 0 && b.trim().startsWith("<<") ? b.substring(0, st) : b).trim();
  }

  /** The text of a literal or hex string (PDFDocEncoding or UTF-16BE). */
  static String text(String s)
  {
    try
    {
      byte[] b;
      if (s.startsWith("<"))
      {
        String hex = s.substring(1, s.length() - 1).replaceAll("\\s", "");
        // An odd last hex digit counts as followed by 0, so "<414>" gives the bytes 41 40.
        if (hex.length() % 2 == 1)
          hex += "0";
        b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
          b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      else if (s.startsWith("("))
        b = PDFString.unescape(s.substring(1, s.length() - 1).getBytes("ISO-8859-1"));
      else
        return s;
      // A leading FE FF marks UTF-16BE; any other bytes are taken one per character as ISO-8859-1.
      // Text that is neither literal nor hex comes back as given.
      if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff)
        return new String(b, 2, b.length - 2, "UTF-16BE");
      return new String(b, "ISO-8859-1");
    } catch (java.io.IOException e)
    {
      // Both encoding names are standard in every Java runtime; any IOException is rethrown
      // unchecked.
      throw new IllegalStateException(e);
    }
  }
}
