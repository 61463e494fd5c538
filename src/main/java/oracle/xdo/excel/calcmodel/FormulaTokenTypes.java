package oracle.xdo.excel.calcmodel;

/**
 * Token types of a parsed formula, in the order FormulaCell evaluates them (reverse Polish).
 */
public interface FormulaTokenTypes
{
  // operands
  public static final int TOKEN_NUMBER = 1;
  /**
   * Operand codes stay below 20, and each group keeps its own range (binary 20 to 31, unary 40 to
   * 42, calls 50). A new code belongs inside its group's range and must not reuse a value.
   */
  public static final int TOKEN_STRING = 2;
  public static final int TOKEN_BOOLEAN = 3;
  public static final int TOKEN_ERROR = 4;
  public static final int TOKEN_MISSING = 5;
  public static final int TOKEN_REF = 6;
  public static final int TOKEN_AREA = 7;
  public static final int TOKEN_NAME = 8;
  public static final int TOKEN_ARRAY = 9;

  // binary operators
  public static final int TOKEN_ADD = 20;
  public static final int TOKEN_SUB = 21;
  public static final int TOKEN_MUL = 22;
  public static final int TOKEN_DIV = 23;
  public static final int TOKEN_POWER = 24;
  public static final int TOKEN_CONCAT = 25;
  /**
   * The six comparisons take the consecutive codes 26 to 31, in the order LT, LE, EQ, GE, GT, NE.
   */
  public static final int TOKEN_LT = 26;
  public static final int TOKEN_LE = 27;
  public static final int TOKEN_EQ = 28;
  public static final int TOKEN_GE = 29;
  public static final int TOKEN_GT = 30;
  public static final int TOKEN_NE = 31;

  // unary operators
  public static final int TOKEN_UPLUS = 40;
  public static final int TOKEN_UMINUS = 41;
  public static final int TOKEN_PERCENT = 42;

  // function call: the function index and the argument count go with the token
  public static final int TOKEN_FUNC = 50;

  /** Function index of a call to a function the engine does not know (the call by name). */
  public static final int FUNC_EXTERNAL = 255;
}
