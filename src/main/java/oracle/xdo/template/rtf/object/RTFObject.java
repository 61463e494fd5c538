package oracle.xdo.template.rtf.object;

import oracle.xdo.template.rtf.FOTransformable;
import oracle.xdo.template.rtf.RTFProperty;
import oracle.xdo.template.rtf.group.RTFGroupProvider;
import oracle.xdo.template.rtf.img.RTFImage;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Node;

/**
 * An embedded object (\object): its class and data (\objclass, \objdata) are not read; it is
 * shown as the picture of its last result (\result {\pict ...}), the way the writing program
 * drew it. A fallback picture for older readers (\nonshppict) is skipped.
 */
public class RTFObject extends RTFProperty implements FOTransformable
{
  protected RTFGroupProvider mProvider;
  protected RTFImage mImage;

  /** Group depth of a skipped destination, or -1 */
  protected int mSkipLevel = -1;
  protected boolean mInResult = false;

  public void setProvider(RTFGroupProvider provider)
  {
    mProvider = provider;
  }

  public void setResult()
  {
    mInResult = true;
  }

  public boolean parseDefaultKeyword(String keyword)
  {
    // Inside a skipped destination every keyword is dropped until its group closes.
    if (mSkipLevel >= 0)
    {
      return true;
    }
    // Once a picture has started, every keyword goes to it.
    if (mImage != null)
    {
      return mImage.parseKeyword(keyword);
    }
    // \pict starts a picture only after setResult. A \pict elsewhere in the object is ignored.
    if (mInResult && "pict".equals(keyword))
    {
      mImage = new RTFImage();
      mImage.setProvider(mProvider);
      return mImage.parseKeyword(keyword);
    }
    if ("nonshppict".equals(keyword) || "objdataEX".equals(keyword) ||
        "objclassEX".equals(keyword))
    {
      // Skips from the current depth; endgroup ends the skip when the depth falls below it.
      mSkipLevel = mLevel;
    }
    return true;
  }

  public boolean parseDefaultKeyword(String keyword, int parameter)
  {
    // Keywords with parameters and text that come before the picture are dropped.
    if (mSkipLevel < 0 && mImage != null)
    {
      return mImage.parseKeyword(keyword, parameter);
    }
    return true;
  }

  public boolean parseText(String text)
  {
    if (mSkipLevel < 0 && mImage != null)
    {
      return mImage.parseText(text);
    }
    return true;
  }

  public void begingroup()
  {
    super.begingroup();
    if (mSkipLevel < 0 && mImage != null)
    {
      mImage.begingroup();
    }
  }

  public void endgroup()
  {
    super.endgroup();
    if (mSkipLevel >= 0)
    {
      // The skip ends only when the group holding the skipped keyword closes, not at any inner
      // group.
      if (mLevel < mSkipLevel)
      {
        mSkipLevel = -1;
      }
    }
    else if (mImage != null)
    {
      mImage.endgroup();
    }
  }

  public Node getTransformedFO(XMLDocument document, Node startNode, Node currentNode)
  {
    if (mImage != null)
    {
      if (mProvider != null)
      {
        // The document's color table is set just before writing, so color indexes in the picture
        // resolve. currentNode is returned unchanged.
        mImage.setColors(mProvider.getColorGroup().getColors());
      }
      mImage.getTransformedFO(document, startNode, currentNode);
    }
    return currentNode;
  }
}
