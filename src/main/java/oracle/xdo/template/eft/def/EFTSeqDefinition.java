package oracle.xdo.template.eft.def;

/**
 * A DEFINE SEQUENCE block: the sequence counts at one level of the data, the level of the first
 * record that references it (the increment level).
 */
public class EFTSeqDefinition extends EFTDefinition
{
  protected String mIncreLevelName;

  public EFTSeqDefinition(String name)
  {
    super(name);
  }

  public String getIncreLevelName()
  {
    return mIncreLevelName;
  }

  public void setIncreLevelName(String levelName)
  {
    // Null until it is set.
    mIncreLevelName = levelName;
  }
}
