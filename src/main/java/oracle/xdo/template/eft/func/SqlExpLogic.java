/*
 * Represents a logical or comparison operator in a parsed expression. The constructors pass the
 * operator text to the parent with kind 4000 and then map it to one of the TYPE_ subtype codes,
 * which getSubType returns.
 */
package oracle.xdo.template.eft.func;

/**
 * Logic expression component.
 */ 
public class SqlExpLogic extends SqlExpComponent 
{
	 public static final int TYPE_AND  =4001;
  public static final int TYPE_OR   =4002;
  public static final int TYPE_NOT  =4003;
  public static final int TYPE_GT   =4004;
  public static final int TYPE_LT   =4005;
  public static final int TYPE_GE   =4006;
  public static final int TYPE_LE   =4007;
  public static final int TYPE_EQ   =4008;
  public static final int TYPE_NE   =4009; 
  public static final int TYPE_PD   =4010;
  public static final int TYPE_NULL =4020;
  public static final int TYPE_NNUL =4021;
  public static final int TYPE_IN   =4022;
  public static final int TYPE_BTWN =4023;
  public static final int TYPE_BTAND=4024;
  public static final int TYPE_LIKE =4025;

  /**
   * Stays 0 when the operator text matches none of the forms checked in the constructor.
   */
  protected int _subkind = 0;

  /**
   * Upper-cases the text before delegating, so inputs such as "or" or "is not null" reach the
   * exact-match checks in a form they can match.
   */
  public SqlExpLogic(String op) {
    this(op.toUpperCase(), false);
  }

  public SqlExpLogic(String op, boolean prefix) { super(op, 4000);
		

		// The checks are exact string matches, so the text must already be upper case, except AND,
		// which is matched ignoring case; both != and <> map to TYPE_NE.
		if("AND".equalsIgnoreCase(op)) _subkind = TYPE_AND; 
		else if("OR".equals(op)) _subkind = TYPE_OR;
		else if("NOT".equals(op)) _subkind = TYPE_NOT;
		else if(">".equals(op)) _subkind = TYPE_GT;
    else if("<".equals(op)) _subkind = TYPE_LT;
    else if(">=".equals(op)) _subkind = TYPE_GE;
    else if("<=".equals(op)) _subkind = TYPE_LE;
    else if("=".equals(op)) _subkind = TYPE_EQ;
    else if("!=".equals(op) || "<>".equals(op)) _subkind = TYPE_NE;
		else if("#".equals(op)) _subkind = TYPE_PD;
		else if("IS NULL".equals(op)) _subkind = TYPE_NULL;
    else if("IS NOT NULL".equals(op)) _subkind = TYPE_NNUL;
  }

  public int getSubType() {
    return _subkind;
  }

  public String toString() {
    return "OP("+_kind+","+_subkind+"): "+_component;
  }
}
