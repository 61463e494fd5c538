package oracle.xdo.template.rtf.group;

/**
 *
 * Custom class to support RTF Groups.
 * Specifications determine RTF Group as pieces of the
 *bit information.
 * This information you may want to omit
 * or using as you want.
 */
public
abstract
class RTFGroup
{
  /**
   * Group name
   */
  protected String mGroupName;

  protected int mBeginLevel=0;

  /**
   * Depth relative to the group itself: 0 at the group, 1 inside one nested group.
   */
  protected int mLevel;

  /**
   * Create the empty Group.
   */
  public RTFGroup()
  {
    this("");
  }

  /**
   * Create the empty Group with the group name.
   * @param name group name
   */
  public RTFGroup(String name)
  {
    setGroupName(name);
  }

  // warnings are discarded
  protected static final void warning(String s)
  {
  }

  /**
   * Set the group name
   * @param name group name
   */
  public final void setGroupName(String name)
  {
    mGroupName=name;
  }

  /**
   * Get the group name
   * @return group name
   */
  public String getGroupName()
  {
    return mGroupName;
  }

  /**
   * Records the absolute depth where the group opened and restarts the relative depth at 0.
   */
  public void setBeginLevel(int level)
  {
    mBeginLevel=level;
    mLevel=0;
  }

  /**
   * Override to process the text
   * inside the group.
   * @param text text inside the group
   */
  public abstract void handleText( String text );

  /**
   *
   * @param keyword
   */
  public abstract boolean handleKeyword( String keyword );

 /**
  *
  * @param keyword
  * @param parameter
  */
  public abstract boolean handleKeyword( String keyword, int parameter );

  /**
   * Override to perform some actions.
   * When we occure in the group again.
   */
  public abstract void begingroup();

  /**
   * Override to perform some actions.
   * When we close the group
   */
  public abstract void endgroup();
}
