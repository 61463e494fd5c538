package oracle.xdo.common.xliff;

/**
 * One translatable text of an XLIFF file (a trans-unit): its id, the source text, the translated
 * text (null while untranslated), the maximum length in bytes (-1 when unlimited) and the key it
 * is looked up by in message dictionaries (its resname; the id when it has none).
 */
public class TransUnit
{
  private String mId;
  private String mSource;
  private String mTarget;
  private int    mMaxBytes;
  private String mKeyword;

  /**
   * keyword may be null; getKeyword() then returns the id.
   */
  public TransUnit(String id, String source, String target, int maxBytes, String keyword)
  {
    mId = id;
    mSource = source;
    mTarget = target;
    mMaxBytes = maxBytes;
    mKeyword = keyword;
  }

  public String getId()
  {
    return mId;
  }

  public String getSourceValue()
  {
    return mSource;
  }

  public String getTargetValue()
  {
    return mTarget;
  }

  public int getMaxBytes()
  {
    return mMaxBytes;
  }

  /**
   * The id doubles as the lookup key when the unit has no resname.
   */
  public String getKeyword()
  {
    return mKeyword != null ? mKeyword : mId;
  }
}
