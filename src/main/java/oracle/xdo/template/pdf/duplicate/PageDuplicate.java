package oracle.xdo.template.pdf.duplicate;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.template.pdf.PDFParser;
import oracle.xdo.template.pdf.font.FontController;
import oracle.xdo.template.pdf.object.FPAnnot;
import oracle.xdo.template.pdf.object.FPFormField;
import oracle.xdo.template.pdf.scalable.PDFObject;
import oracle.xdo.template.pdf.util.FormUtil;
import oracle.xdo.template.pdf.util.PDFObjectDictionary;

/**
 *  Copies of a page of a parsed PDF, put right after it in the page tree. A copy shares the
 *  page's contents and resources; its annotations are copied, and each widget copy becomes one
 *  more widget (kid) of the same field, so a field shows its value on every copy.
 */
public class PageDuplicate
{
  /**
   * Matches an indirect reference "n g R". Group 1 is the object number, and the generation is
   * ignored.
   */
  private static final Pattern REF = Pattern.compile("(\\d+)\\s+(\\d+)\\s+R");

  private Hashtable mStorage;
  private PDFObjectDictionary mObjDictionary;

  /**
   *  fontCtr: the fonts of the text drawn on the pages; the copies share the page's resources,
   *  fonts included, so they need nothing more of it.
   */
  public PageDuplicate(PDFParser parser, FontController fontCtr)
  {
    // Pages are added to the parser's own object table and number dictionary, not to a copy of
    // them.
    mStorage = parser.getObjectStorage();
    mObjDictionary = parser.getPDFObjectDictionary();
  }

  /**
   *  Put copies of the page right after it.
   */
  public void cloneNewPage(Integer pageKey, int copies)
  {
    // Merged field widgets are split once, before any copying. Each copy can then become another
    // kid of the same field instead of a second field of the same name.
    Vector annots = splitFieldWidgets(pageKey);
    Integer previous = pageKey;
    // With copies of 0 or less no page is added, but the split above has still taken place.
    for (int i = 0; i < copies; i++)
    {
      String text = FormUtil.addNewObject((String)mStorage.get(pageKey), mObjDictionary);
      Integer newKey = new Integer(FormUtil.getInteger(0, text));
      // A page without annotations is copied with its text unchanged.
      if (annots != null)
      {
        PDFObject page = new PDFObject(text);
        page.getDictionary().put("/Annots", copyAnnots(annots, newKey));
        mStorage.put(newKey, page.toString());
      }
      // Each copy goes after the previous one, so the order is page, copy 1, copy 2 and so on.
      insertAfter(previous, newKey);
      previous = newKey;
    }
  }

  // ---------------------------------------------------------------------------

  /**
   *  The annotation keys of the page; a field that is its own widget is split first into the
   *  field and a widget of it, which takes its place in /Annots. Null when the page has none.
   */
  private Vector splitFieldWidgets(Integer pageKey)
  {
    Integer annotsKey = FormUtil.getAnnotsKey(pageKey, mObjDictionary);
    if (annotsKey == null)
      return null;
    String annotsText = (String)mStorage.get(annotsKey);
    Vector keys = new Vector();
    for (Matcher m = REF.matcher(annotsText.substring(annotsText.indexOf("obj") + 3)); m.find(); )
    {
      Integer key = new Integer(m.group(1));
      String text = (String)mStorage.get(key);
      // A missing or empty object is kept in the list as it is.
      Hashtable dict = text == null || text.length() == 0 ? null : new PDFObject(text).getDictionary();
      // A field with no /Kids that carries /T or /FT is field and widget in one object.
      if (dict != null && dict.get("/Kids") == null && (dict.get("/T") != null || dict.get("/FT") != null))
      {
        FPFormField field = new FPFormField(text);
        String widget = FormUtil.addNewObject(new FPAnnot(text).toString(), mObjDictionary);
        Integer widgetKey = new Integer(FormUtil.getInteger(0, widget));
        field.addKid(widgetKey + " 0 R");
        mStorage.put(key, field.toString());
        // The annotation array is read again because an earlier pass may have rewritten it. The
        // matcher still runs over the text read at the start.
        annotsText = mStorage.get(annotsKey).toString();
        // The first '[' and the last ']' delimit the array, and only the reference inside it is
        // swapped.
        int s = annotsText.indexOf('[');
        int e = annotsText.lastIndexOf(']') + 1;
        mStorage.put(annotsKey, annotsText.substring(0, s)
                     + FormUtil.replaceRefEntryInArray(annotsText.substring(s, e), key.toString(), widgetKey.toString())
                     + annotsText.substring(e));
        key = widgetKey;
      }
      keys.addElement(key);
    }
    return keys;
  }

  /**
   *  Copies of the annotations for the page newKey, as an array text. Widgets join their
   *  field's kids; /Parent and /Popup links between the page's annotations go to the copies.
   */
  private String copyAnnots(Vector annots, Integer newPageKey)
  {
    Hashtable newKeys = new Hashtable();
    // The copies' numbers are reserved ahead as next, next+1 and so on, in list order, so links
    // can point at copies not yet written. This holds only while each addNewObject below takes the
    // next free number.
    Integer next = FormUtil.getNextObjectNo(mObjDictionary.getObjectNumbers());
    for (int i = 0; i < annots.size(); i++)
      newKeys.put(annots.elementAt(i), new Integer(next.intValue() + i));
    StringBuffer array = new StringBuffer("[");
    for (int i = 0; i < annots.size(); i++)
    {
      String text = (String)mStorage.get(annots.elementAt(i));
      PDFObject annot = new PDFObject(text);
      Hashtable dict = annot.getDictionary();
      // The copy belongs to the new page.
      if (dict.get("/P") != null)
        dict.put("/P", " " + newPageKey + " 0 R");
      boolean widget = "/Widget".equals(trim(dict.get("/Subtype")));
      for (String link: new String[] { "/Parent", "/Popup" })
      {
        Integer target = ref(dict.get(link));
        // A widget copy keeps its original /Parent, so it stays under the same field. Other links
        // move to a copy only when their target is one of this page's annotations.
        if (target != null && newKeys.get(target) != null && !(widget && link.equals("/Parent")))
          dict.put(link, " " + newKeys.get(target) + " 0 R");
      }
      String copy = FormUtil.addNewObject(annot.toString(), mObjDictionary);
      String copyRef = FormUtil.getInteger(0, copy) + " 0 R";
      Integer parent = ref(dict.get("/Parent"));
      // The field gets a new kid only when its object text is present.
      if (widget && parent != null && mStorage.get(parent) instanceof String)
      {
        FPFormField field = new FPFormField((String)mStorage.get(parent));
        field.addKid(copyRef);
        mStorage.put(parent, field.toString());
      }
      array.append(copyRef).append(' ');
    }
    return array.toString().trim() + "]";
  }

  /** Put the page newKey into the page tree right after the page previous. */
  private void insertAfter(Integer previous, Integer newKey)
  {
    Integer parent = ref(new PDFObject((String)mStorage.get(previous)).getDictionary().get("/Parent"));
    String text = (String)mStorage.get(parent);
    int kids = FormUtil.getAttrIndex("/Kids", text);
    int s = text.indexOf('[', kids);
    int e = text.indexOf(']', s);
    // The lookbehind stops "12 0 R" from matching inside "112 0 R". $0 keeps the old reference,
    // and the new one follows it.
    String list = text.substring(s, e).replaceFirst("(?<![0-9])" + previous + "\\s+\\d+\\s+R",
                                                    "$0 " + newKey + " 0 R");
    text = text.substring(0, s) + list + text.substring(e);
    // Every node from the parent up to the root gains one page in /Count.
    for (Integer key = parent; key != null; )
    {
      Matcher c = Pattern.compile("/Count\\s+(\\d+)").matcher(text);
      if (c.find())
        text = text.substring(0, c.start(1)) + (Integer.parseInt(c.group(1)) + 1) + text.substring(c.end(1));
      mStorage.put(key, text);
      key = ref(new PDFObject(text).getDictionary().get("/Parent"));
      text = key == null ? null : (String)mStorage.get(key);
    }
  }

  private static Integer ref(Object value)
  {
    // Only a lone reference gives a number. A direct array or dictionary, or null, gives null.
    Matcher m = value == null ? null : REF.matcher(((String)value).trim());
    return m != null && m.matches() ? new Integer(m.group(1)) : null;
  }

  private static String trim(Object value)
  {
    return value == null ? null : ((String)value).trim();
  }
}
