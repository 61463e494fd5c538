package oracle.xdo.template.pdf.util;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.template.pdf.PDFParser;

/**
 *  The object storage of a parsed PDF with its parallel vectors of object numbers, generation
 *  numbers and allocation flags; changes go to the parser's own tables.
 */
public class PDFObjectDictionary
{
  private Hashtable mObjectStorage;
  private Vector mObjectNumbers;
  private Vector mReuseNumbers;
  private Vector mAllocFlags;

  /**
   * Uses the parser's own storage and vectors rather than new ones, so edits made here are seen by
   * the parser.
   */
  public PDFObjectDictionary(PDFParser parser)
  {
    this(parser.getObjectStorage(), parser.getObjectNumbers(), parser.getReuseNumbers(),
         parser.getAllocFlags());
  }

  public PDFObjectDictionary(Hashtable objectStorage, Vector objectNumbers, Vector reuseNumbers,
                             Vector allocFlags)
  {
    // The four references are kept as given and never copied, so changes through the getters reach
    // the caller's tables.
    mObjectStorage = objectStorage;
    mObjectNumbers = objectNumbers;
    mReuseNumbers = reuseNumbers;
    mAllocFlags = allocFlags;
  }

  public Hashtable getObjectStorage()
  {
    return mObjectStorage;
  }

  public Vector getObjectNumbers()
  {
    return mObjectNumbers;
  }

  public Vector getReuseNumbers()
  {
    return mReuseNumbers;
  }

  public Vector getAllocFlags()
  {
    return mAllocFlags;
  }
}
