package oracle.xdo.template.mobile.dms.api.internal;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A text box: static rich text, kept both as plain text and as a tree of text items (blocks,
 * inline runs, text, line breaks, links and page or date objects) read from its Content element.
 */
public interface TextBoxTemplate extends ComponentTemplate
{
  String getTextContent();

  List<Item> getTextBoxItems();

  String getTextBoxFontSize();

  /**
   * A node of the text: its name, its style properties (from a CSS style attribute) and its
   * children in order; null children for a leaf.
   */
  public static class Item
  {
    protected final String mName;
    /**
     * A TreeMap keeps the properties sorted by name, so they come out in a fixed order.
     */
    protected final Map<String, String> mProperties = new TreeMap<String, String>();
    /**
     * Stays null for a leaf and for an element with no kept children, so callers of getChildItems
     * must check for null.
     */
    protected List<Item> mChildItems = null;
    /**
     * Null for the first child.
     */
    protected Item mPreviousSibling = null;
    /**
     * Counts only kept children: 0 for the first, then 1, 2 and so on.
     */
    protected int mSiblingsRank = 0;

    public Item(String name)
    {
      mName = name;
    }

    /** Reads the style attribute ("key: value; ...") and the children of an element. */
    protected void read(Element elem, TextBoxTemplate textBox)
    {
      String style = elem.getAttribute("style");
      if (style != null)
        for (String decl : style.split(";"))
        {
          // Splits at the first colon, so a value may hold colons: "background: url(a:b)" gives
          // background and url(a:b). A declaration with no colon, or one that starts with a colon,
          // is dropped; a repeated key keeps its last value.
          int colon = decl.indexOf(':');
          if (colon > 0)
            mProperties.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
        }
      NodeList nodes = elem.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
        Item child = createItem(nodes.item(i), textBox);
        if (child == null)
          continue;
        if (mChildItems == null)
          mChildItems = new ArrayList<Item>();
        // Skipped nodes never get a rank or become a previous sibling.
        if (!mChildItems.isEmpty())
          child.mPreviousSibling = mChildItems.get(mChildItems.size() - 1);
        child.mSiblingsRank = mChildItems.size();
        mChildItems.add(child);
      }
    }

    private static Item createItem(Node node, TextBoxTemplate textBox)
    {
      if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
      {
        String text = node.getNodeValue();
        // Whitespace-only text holding a newline is layout between elements and is dropped; a lone
        // space between two runs is kept so the words stay apart.
        return text.trim().length() == 0 && text.indexOf('\n') >= 0 ? null : new Text(text);
      }
      // Comments, processing instructions and other node kinds are dropped.
      if (node.getNodeType() != Node.ELEMENT_NODE)
        return null;
      Element elem = (Element)node;
      // Elements created without namespace support have no local name, so the tag name is used
      // instead.
      String tag = elem.getLocalName() != null ? elem.getLocalName() : elem.getTagName();
      // Lower-casing in English keeps the tag matches independent of the default locale, so "DIV"
      // still matches "div".
      tag = tag.toLowerCase(Locale.ENGLISH);
      Item item;
      // A line break has no style or children, so its attributes and content are not read.
      if (tag.equals("br"))
        return new Br();
      else if (tag.equals("a"))
        item = new Anchor(elem.getAttribute("href"));
      else if (tag.equals("object") || tag.equals("field"))
        item = new Object(elem.getAttribute("type"), textBox);
      else if (tag.equals("div") || tag.equals("p"))
        item = new Div(tag);
      else
      {
        // Any other tag becomes an inline run; b, strong, i, em and u first get the style they
        // imply.
        item = new Span(tag);
        if (tag.equals("b") || tag.equals("strong"))
          item.mProperties.put("font-weight", "bold");
        else if (tag.equals("i") || tag.equals("em"))
          item.mProperties.put("font-style", "italic");
        else if (tag.equals("u"))
          item.mProperties.put("text-decoration", "underline");
      }
      // The style attribute is read after these defaults, so style="font-weight: normal" on a b
      // element wins.
      item.read(elem, textBox);
      return item;
    }

    public String getItemName()
    {
      return mName;
    }

    public Map<String, String> getItemProperties()
    {
      return mProperties;
    }

    public List<Item> getChildItems()
    {
      return mChildItems;
    }

    public Item getPreviousSibling()
    {
      return mPreviousSibling;
    }

    /** The item's position among its siblings, from 0. */
    public int getSiblingsRank()
    {
      return mSiblingsRank;
    }

    /** The text of the item and all its descendants. */
    public String getTextContent()
    {
      // Line breaks add nothing; date and time objects add their current value.
      StringBuilder sb = new StringBuilder();
      if (mChildItems != null)
        for (Item child : mChildItems)
          sb.append(child.getTextContent());
      return sb.toString();
    }
  }

  /** The whole content of a text box. */
  public static class Content extends Item
  {
    public Content(String name, Element content, TextBoxTemplate textBox)
    {
      super(name);
      // The whole element is read during construction.
      read(content, textBox);
    }
  }

  /** A block (div or p). */
  public static class Div extends Item
  {
    public Div(String name)
    {
      super(name);
    }
  }

  /** An inline run (span, b, i, u, font, ...). */
  public static class Span extends Item
  {
    public Span(String name)
    {
      super(name);
    }
  }

  public static class Text extends Item
  {
    private final String mText;

    public Text(String text)
    {
      super("#text");
      mText = text;
    }

    /**
     * The text exactly as read, spaces and all.
     */
    public String getTextContent()
    {
      return mText;
    }
  }

  public static class Br extends Item
  {
    public Br()
    {
      super("br");
    }
  }

  /** A link; its text decoration comes from its style. */
  public static class Anchor extends Item
  {
    private final String mHRef;

    public Anchor(String href)
    {
      super("a");
      mHRef = href;
    }

    public String getHRef()
    {
      return mHRef;
    }

    public String getTextDecoration()
    {
      return mProperties.get("text-decoration");
    }
  }

  /**
   * A generated value: the page number (FO page-number), or the date or time of the run, shown
   * in the text box's locale and time zone.
   */
  public static class Object extends Item
  {
    private final String mType;
    private final Locale mLocale;
    private final TimeZone mTimeZone;

    public Object(String type, TextBoxTemplate textBox)
    {
      super("object");
      // A missing type becomes "", so the type comparisons never meet null.
      mType = type == null ? "" : type.toLowerCase(Locale.ENGLISH);
      Locale loc = null;
      TimeZone tz = null;
      try
      {
        loc = textBox != null ? textBox.getLocale() : null;
        tz = textBox != null ? textBox.getTimeZone() : null;
      }
      catch (RuntimeException e)
      {
        // a text box outside a report has no locale
      }
      // Falls back to the JVM's default locale and time zone when the text box gives none.
      mLocale = loc != null ? loc : Locale.getDefault();
      mTimeZone = tz != null ? tz : TimeZone.getDefault();
    }

    public String getType()
    {
      return mType;
    }

    public String getFoTagName()
    {
      // Both spellings give the FO page-number element.
      if (mType.equals("page-number") || mType.equals("pagenumber"))
        return "page-number";
      // Null for any other type, which has no FO element here.
      return isDateTimeObject() ? "inline" : null;
    }

    public Map<String, String> getFoProperties()
    {
      return mProperties;
    }

    public boolean isDateTimeObject()
    {
      return mType.equals("date") || mType.equals("time") || mType.equals("datetime");
    }

    /**
     * A date uses the medium style, a time the short style, and anything else both; the moment of
     * the call is formatted, so two calls can differ.
     */
    public String getDatetimeValue()
    {
      DateFormat df;
      if (mType.equals("date"))
        df = DateFormat.getDateInstance(DateFormat.MEDIUM, mLocale);
      else if (mType.equals("time"))
        df = DateFormat.getTimeInstance(DateFormat.SHORT, mLocale);
      else
        df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, mLocale);
      // Shows the time in the text box's time zone instead of the JVM's.
      df.setTimeZone(mTimeZone);
      return df.format(new Date());
    }

    public String getTextContent()
    {
      // A page number has no text here; its FO page-number element fills it in.
      return isDateTimeObject() ? getDatetimeValue() : "";
    }
  }
}
