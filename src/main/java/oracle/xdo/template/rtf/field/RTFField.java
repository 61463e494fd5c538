package oracle.xdo.template.rtf.field;

import java.util.Stack;

import oracle.xdo.template.rtf.FOContext;
import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.RTFParagraph;
import oracle.xdo.template.rtf.RTFTextToken;
import oracle.xdo.template.rtf.basic.RTFText;
import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A field (\field) in a paragraph: its instruction (\fldinst), its last result (\fldrslt) and,
 * for a form field (\formfield), the field's name, default text, help and status text
 * (\ffname \ffdeftext \ffhelptext \ffstattext) and state (\fftype \ffres \ffdefres). It is written
 * where it stands in the paragraph, in the formatting the paragraph had there:
 * <ul>
 * <li>FORMTEXT: the template statements (&lt;?...?&gt;) of its help text (or else status
 * text) go to the text filter in place of the field; with none, its result text;</li>
 * <li>FORMCHECKBOX: a checkbox glyph (font and glyphs from the property rtf-checkbox-glyph,
 * "font;unchecked code;checked code"), checked when the condition in its help text holds, or
 * as the form set it;</li>
 * <li>PAGE and NUMPAGES: the page number and the page count (a citation of the page of the
 * block with id RTFTextToken.LAST_PAGE_ID);</li>
 * <li>HYPERLINK "url" (or \l "bookmark"): an fo:basic-link around the result text;</li>
 * <li>any other field: its result text.</li>
 * </ul>
 */
public class RTFField extends RTFParagraph
{
  protected static final int DEST_NONE = 0;
  protected static final int DEST_INST = 1;
  protected static final int DEST_RESULT = 2;
  protected static final int DEST_NAME = 3;
  protected static final int DEST_DEFTEXT = 4;
  protected static final int DEST_HELP = 5;
  protected static final int DEST_STAT = 6;

  /**
   * Ordered by DEST_*. Index 0 is null, so lookups start at 1.
   */
  protected static final String[] DESTINATIONS =
  { null, "fldinst", "fldrslt", "ffname", "ffdeftext", "ffhelptext", "ffstattext" };

  /** Text of each destination, by DEST_* */
  protected StringBuffer[] mTexts = new StringBuffer[DESTINATIONS.length];

  /** Destination of each open group of the field */
  protected Stack mDest = new Stack();
  protected int mCurrent = DEST_NONE;

  protected int mFfType = -1;
  protected int mFfRes = -1;
  protected int mFfDefRes = 0;

  protected RTFParagraph mOwner;

  /** The owner's formatting where the field starts */
  protected RTFParagraph mFormat;

  public RTFField(RTFParagraph owner)
  {
    super();
    mOwner = owner;
    mFormat = (RTFParagraph)owner.clone();
    mFormat.setListStatus(0);
    for (int i = 0; i < mTexts.length; i++)
    {
      mTexts[i] = new StringBuffer();
    }
  }

  public void begingroup()
  {
    super.begingroup();
    // Saves the destination so that endgroup restores it, and text after a nested group goes back
    // to the enclosing destination.
    mDest.push(Integer.valueOf(mCurrent));
  }

  public void endgroup()
  {
    super.endgroup();
    // An unmatched close group leaves the destination as it is instead of failing on an empty
    // stack.
    if (!mDest.isEmpty())
    {
      mCurrent = ((Integer)mDest.pop()).intValue();
    }
  }

  public boolean parseDefaultKeyword(String keyword)
  {
    // A trailing "EX" is dropped before matching, so "fldrsltEX" selects the result as "fldrslt"
    // does.
    String name = keyword.endsWith("EX") ? keyword.substring(0, keyword.length() - 2) : keyword;
    for (int i = 1; i < DESTINATIONS.length; i++)
    {
      if (DESTINATIONS[i].equals(name))
      {
        mCurrent = i;
        return true;
      }
    }
    if (keyword.endsWith("EX"))
    {
      // another destination inside the field (\datafield, \ffformat...) holds no text to write
      mCurrent = DEST_NONE;
    }
    return true;
  }

  public boolean parseDefaultKeyword(String keyword, int parameter)
  {
    // Keywords with a parameter are ignored in a field, except those with their own setters.
    return true;
  }

  public void setFftype(int value)
  {
    mFfType = value;
  }

  public void setFfres(int value)
  {
    mFfRes = value;
  }

  public void setFfdefres(int value)
  {
    mFfDefRes = value;
  }

  public boolean parseText(String text)
  {
    if (mCurrent != DEST_NONE)
    {
      if (mUnicode)
      {
        mTexts[mCurrent].append(text);
        mUnicode = false;
      }
      else
      {
        // \'hh bytes are decoded with character set 0, that is, the document's encoding, whatever
        // the field's font.
        mTexts[mCurrent].append(RTFText.convertString(text, mLang, mDefaultEncoding, 0));
      }
    }
    return true;
  }

  /**
   * The field's instruction, e.g. "PAGE" or "HYPERLINK \"http://...\"".
   */
  public String getInstruction()
  {
    return mTexts[DEST_INST].toString().trim();
  }

  /**
   * The template statements the form field carries: its help text, or else its status text,
   * when that holds a statement; null when neither does.
   */
  public String getStatement()
  {
    String help = mTexts[DEST_HELP].toString().trim();
    if (help.indexOf("<?") >= 0)
    {
      return help;
    }
    String stat = mTexts[DEST_STAT].toString().trim();
    return (stat.indexOf("<?") >= 0) ? stat : null;
  }

  public Node getTransformedFO(XMLDocument document, Node startNode, Node currentNode)
  {
    String inst = getInstruction();
    // The first word, upper-cased, so "hyperlink" matches. An empty instruction gives "", which
    // writes the result text.
    String type = inst.split("\\s+")[0].toUpperCase();
    String result = stripCR(mTexts[DEST_RESULT].toString());
    if ("FORMCHECKBOX".equals(type))
    {
      mFormat.setF(-2);
    }
    // The field's content goes into the FO block that encloses the current node.
    Element cn = FOContext.findFOBlock((Element)currentNode);
    Element inline = FOTemplate.createFOElement(document, "inline");
    mFormat.setBlockInlineProperties(document, FOTemplate.createFOElement(document, "block"),
                                     inline);
    // For a hyperlink, the content goes inside the link; otherwise it goes into the inline.
    Element target = inline;
    if ("HYPERLINK".equals(type))
    {
      target = createLink(document, inst);
      inline.appendChild(target);
    }
    cn.appendChild(inline);
    FOContext foc = new FOContext(startNode, cn, target);
    foc.mOwner = mFormat;
    if ("FORMTEXT".equals(type))
    {
      String stmt = getStatement();
      write(foc, (stmt != null) ? stmt : result);
    }
    else if ("FORMCHECKBOX".equals(type))
    {
      writeCheckbox(document, target);
    }
    else if ("PAGE".equals(type))
    {
      target.appendChild(FOTemplate.createFOElement(document, "page-number"));
    }
    else if ("NUMPAGES".equals(type))
    {
      Element e = FOTemplate.createFOElement(document, "page-number-citation");
      e.setAttribute("ref-id", RTFTextToken.LAST_PAGE_ID);
      target.appendChild(e);
    }
    else
    {
      write(foc, result);
    }
    return foc.getParentNode();
  }

  /**
   * Hands the text to the paragraph's text filter, which compiles its statements.
   */
  protected void write(FOContext foc, String text)
  {
    if (text.length() > 0)
    {
      mTextFilter.handleText(foc, text, false, false, false);
    }
  }

  /**
   * fo:basic-link of a HYPERLINK instruction: external to its URL, or internal to the
   * bookmark given with \l.
   */
  protected static Element createLink(XMLDocument document, String inst)
  {
    Element link = FOTemplate.createFOElement(document, "basic-link");
    String rest = inst.substring("HYPERLINK".length()).trim();
    boolean local = false;
    String target = null;
    // After splitting on quotes, even parts lie outside quotes and odd parts inside. Example: \l
    // "bm1" gives local, target "bm1". With several quoted strings, the first is the target.
    String[] parts = rest.split("\"");
    for (int i = 0; i < parts.length; i++)
    {
      String p = parts[i].trim();
      if (i % 2 == 0)
      {
        if (p.indexOf("\\l") >= 0)
        {
          local = true;
        }
      }
      else if (target == null)
      {
        target = p;
      }
    }
    if (target == null)
    {
      // Unquoted, the first word is the target. An empty rest gives "".
      target = rest.split("\\s+")[0];
    }
    if (local)
    {
      link.setAttribute("internal-destination", target);
    }
    else
    {
      link.setAttribute("external-destination", "url(" + target + ")");
    }
    return link;
  }

  /**
   * The checkbox glyph: with a condition in the help text, an xsl:choose between the checked
   * and unchecked glyph; without one, the glyph of the state the form set.
   */
  protected void writeCheckbox(XMLDocument document, Element target)
  {
    String unchecked = "\u2610";
    String checked = "\u2612";
    // Codes are decimal code points; the font part is not read here. With fewer than three parts
    // the defaults stay.
    String[] prop = ContextPool.getProperty(document, "rtf-checkbox-glyph").split(";");
    try
    {
      if (prop.length >= 3)
      {
        unchecked = String.valueOf(Character.toChars(Integer.parseInt(prop[1].trim())));
        checked = String.valueOf(Character.toChars(Integer.parseInt(prop[2].trim())));
      }
    }
    catch (NumberFormatException e)
    {
      // If only the checked code fails to parse, the unchecked glyph has already taken the new
      // value.
      warning("Invalid rtf-checkbox-glyph: " + prop[1] + ";" + prop[2]);
    }
    String stmt = getStatement();
    if (stmt != null)
    {
      // Only the first statement is used. The text between <? and ?> is the test, or the rest of
      // the text when ?> is missing.
      int start = stmt.indexOf("<?");
      int end = stmt.indexOf("?>", start);
      String test = stmt.substring(start + 2, (end < 0) ? stmt.length() : end).trim();
      Element choose = FOTemplate.createXSLElement(document, "choose");
      Element when = FOTemplate.createXSLWhenElement(document, test);
      when.appendChild(document.createTextNode(checked));
      Element otherwise = FOTemplate.createXSLElement(document, "otherwise");
      otherwise.appendChild(document.createTextNode(unchecked));
      choose.appendChild(when);
      choose.appendChild(otherwise);
      target.appendChild(choose);
    }
    else
    {
      // \ffres 25 means the result is undefined: the default state shows
      int state = (mFfRes < 0 || mFfRes == 25) ? mFfDefRes : mFfRes;
      // Only state 1 is checked. An unset \ffres (-1) falls back to \ffdefres, which is 0 unless
      // given.
      target.appendChild(document.createTextNode(state == 1 ? checked : unchecked));
    }
  }

  public String toString()
  {
    return "field(" + getInstruction() + ")(" + mTexts[DEST_RESULT] + ")";
  }
}
