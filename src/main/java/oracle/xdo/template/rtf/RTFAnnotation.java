package oracle.xdo.template.rtf;

import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An annotation (a comment) of the template. Its parts come as separate destinations, each
 * read by one RTFAnnotation made by RTFObjectFactory:
 * <ul>
 * <li>\atrfstart opens the annotation: until \atrfend the paragraph hands the text it covers
 * (the reference text) to it (parseRefText), and keeps a copy of its own formatting of that
 * moment (context 5);</li>
 * <li>\atrfend closes the reference and keeps the annotation as the one whose comment comes
 * next;</li>
 * <li>\annotation holds the comment text (without the text of its \atnref...);</li>
 * <li>the other parts (\atnid, \atnauthor, \atndate...) are read and dropped.</li>
 * </ul>
 * The annotation is written in place of its reference once its comment is known: the reference
 * text in the formatting it had; when the comment holds template statements (&lt;?...?&gt;), the
 * comment instead, so a comment can carry the code for the sample text it covers.
 */
public class RTFAnnotation extends RTFParagraph
{
  protected static final int ROLE_OTHER = 0;
  protected static final int ROLE_START = 1;
  protected static final int ROLE_END = 2;
  protected static final int ROLE_COMMENT = 3;

  /** Runtime object: the annotation whose comment comes next */
  protected static final String PENDING = "annotation";

  /**
   * Stays -1 until the first keyword of the group, which fixes the role.
   */
  protected int mRole = -1;
  protected StringBuffer mRefText = new StringBuffer();
  protected StringBuffer mComment = new StringBuffer();
  protected RTFParagraph mStartFormat;
  protected RTFParagraph mFormat;
  protected boolean mWritten = false;
  /** level of the destination (\atnref...) inside the comment whose text is dropped */
  protected int mDestLevel = Integer.MAX_VALUE;

  public boolean parseDefaultKeyword(String keyword)
  {
    if (mRole < 0)
    {
      // Works with and without the EX suffix added after \*.
      String name = keyword.endsWith("EX") ? keyword.substring(0, keyword.length() - 2) : keyword;
      XMLDocument doc = mTextFilter.getDocument();
      if ("atrfstart".equals(name))
      {
        mRole = ROLE_START;
        // From here on, the paragraph passes the covered text to this object.
        ContextPool.addContext(doc, RTFTextTokenTypes.CURRENT_ANNOTATION, this);
      }
      else if ("atrfend".equals(name))
      {
        mRole = ROLE_END;
        RTFAnnotation at =
          (RTFAnnotation)ContextPool.getContext(doc, RTFTextTokenTypes.CURRENT_ANNOTATION);
        if (at != null)
        {
          // Keeps the paragraph formatting saved for the reference, then clears both entries so
          // text after \atrfend is no longer reference text.
          at.mStartFormat =
            (RTFParagraph)ContextPool.getContext(doc, RTFTextTokenTypes.ANNOTATION_PARAGRAPH);
          ContextPool.removeContext(doc, RTFTextTokenTypes.CURRENT_ANNOTATION);
          ContextPool.removeContext(doc, RTFTextTokenTypes.ANNOTATION_PARAGRAPH);
          // Only an \atrfend that finds an open start makes a pending annotation.
          setRuntimeObj(doc, PENDING, at);
        }
      }
      else if ("annotation".equals(name))
      {
        mRole = ROLE_COMMENT;
      }
      else
      {
        mRole = ROLE_OTHER;
      }
    }
    else if (keyword.endsWith("EX"))
    {
      // The outermost nested destination counts; its text is dropped until its group closes.
      mDestLevel = Math.min(mDestLevel, mLevel);
    }
    return true;
  }

  public void endgroup()
  {
    super.endgroup();
    // Back at the comment's own level, text is taken again.
    if (mLevel < mDestLevel)
    {
      mDestLevel = Integer.MAX_VALUE;
    }
  }

  public boolean parseDefaultKeyword(String keyword, int parameter)
  {
    return true;
  }

  /**
   * Text of the annotation's own group: the comment text goes to the annotation it belongs
   * to; the rest (ids, author, date) is dropped.
   */
  public boolean parseText(String text)
  {
    // Comment text that arrives with no pending annotation is dropped.
    if (mRole == ROLE_COMMENT && mLevel < mDestLevel)
    {
      RTFAnnotation at = (RTFAnnotation)getRuntimeObj(mTextFilter.getDocument(), PENDING);
      if (at != null)
      {
        at.mComment.append(convert(text));
      }
    }
    return true;
  }

  /**
   * Text of the paragraph that the annotation covers.
   */
  public void parseRefText(String text)
  {
    mRefText.append(convert(text));
  }

  protected String convert(String text)
  {
    return oracle.xdo.template.rtf.basic.RTFText.convertString(text, mLang, mDefaultEncoding, 0);
  }

  /**
   * Called by the paragraph that writes the annotation: the annotation is written with the
   * formatting its reference had, or the paragraph's when none was kept; as an inline of the
   * paragraph's block, not as a list label.
   */
  public void overrideProperties(RTFParagraph paragraph)
  {
    // A clone, so resetting the list status does not touch the saved paragraph or the calling one.
    mFormat = (RTFParagraph)((mStartFormat != null) ? mStartFormat : paragraph).clone();
    mFormat.mListStatus = 0;
    mFormat.mTextFilter = paragraph.mTextFilter;
    mFormat.mGroupProvider = paragraph.mGroupProvider;
    mFormat.mPdfPropertyProvider = paragraph.mPdfPropertyProvider;
  }

  public Node getTransformedFO(XMLDocument document, Node startNode, Node currentNode)
  {
    // written once its text is known: by its start when all its parts come in one paragraph,
    // else by its comment (a paragraph per group writes the start before the text arrives)
    RTFAnnotation at = (mRole == ROLE_COMMENT) ? (RTFAnnotation)getRuntimeObj(document, PENDING) : this;
    // mWritten keeps the start and the comment from writing the same annotation twice.
    if (at == null || at.mRole != ROLE_START || at.mWritten)
    {
      return currentNode;
    }
    String comment = at.mComment.toString().trim();
    // Template code in the comment replaces the sample text it covers.
    String text = (comment.indexOf("<?") >= 0) ? comment : at.mRefText.toString();
    if (text.length() == 0)
    {
      return currentNode;
    }
    at.mWritten = true;
    at.overrideProperties((mFormat != null) ? mFormat : this);
    Element cn = FOContext.findFOBlock((Element)currentNode);
    Element inline = FOTemplate.createFOElement(document, "inline");
    // The block made here is never appended; only the inline keeps its properties.
    at.mFormat.setBlockInlineProperties(document, FOTemplate.createFOElement(document, "block"),
                                        inline);
    cn.appendChild(inline);
    FOContext foc = new FOContext(startNode, cn, inline);
    foc.mOwner = at.mFormat;
    at.mFormat.mTextFilter.handleText(foc, stripCR(text), false, false, false);
    // Returns the parent rather than currentNode, since handleText may have moved it to another
    // block.
    return foc.getParentNode();
  }

  public String toString()
  {
    return "annotation[" + mRole + "](" + mRefText + ")(" + mComment + ")";
  }
}
