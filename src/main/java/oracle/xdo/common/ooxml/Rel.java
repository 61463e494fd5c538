package oracle.xdo.common.ooxml;

/**
 * One Relationship element of a _rels part.
 */
public class Rel {
  /**
   * Set only by the constructor. Each field is the attribute value and is null when the attribute
   * is missing. mTarget is relative to the source part.
   */
  public String mId;
  public String mType;
  public String mTarget;
  // "External" for a target outside the package, null otherwise
  public String mTargetMode;

  public Rel(String id, String type, String target, String targetMode) {
    mId = id;
    mType = type;
    mTarget = target;
    mTargetMode = targetMode;
  }
}
