package oracle.xdo.common.formula2;

/**
 * A named value a formula reads. Its value is set by the caller before computing.
 */
public class FPVariable
{
  /**
   * The name is fixed at construction; only the value changes between computations.
   */
  private final String mName;
  private FPData mValue;

  public FPVariable(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  public void setValue(FPData value)
  {
    mValue = value;
  }

  /** null while no value was set. */
  public FPData getValue()
  {
    return mValue;
  }
}
