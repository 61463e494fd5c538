/*
 * Defines what a formula token reports about itself, together with the shared lookup tables the
 * parser works from: symbol to type and back, precedence numbers, fixed arities, the binary
 * operator set, the set of function names, and operator descriptions. The tables are interface
 * constants, built once when Token is first initialized and in the order they are declared, which
 * matters because some constructors read others. ExpressionBuilder relies on operator precedence,
 * FUNCTIONTOKENS and BINARYOPERATORMAP while arranging tokens into a tree.
 */
package oracle.xdo.template.mobile.dms.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@SuppressWarnings("serial")
public interface Token
{
  /**
   * Prefix of the literal symbols " _T", " _N", " _D" and " _B" mapped in Symbol2Type.
   */
  public static final String TERMINAL_OPERATOR = " _";
  public static final OperatorsMap OPERATERS_MAP = new OperatorsMap();
  public static final OperatorsDescription OPERATERS_DESCR = new OperatorsDescription(); 
  public static final BinaryOprators BINARYOPERATORMAP = new BinaryOprators();
  /**
   * Symbol2Type and Type2Symbol are constructed before FUNCTIONTOKENS, which is still null at that
   * point, so each of them builds its own FunctionTokens.
   */
  public static final Type2Symbol TYPE2SYMBOL = new Type2Symbol();
  public static final Symbol2Type SYMBOL2TYPE = new Symbol2Type();
  /**
   * Must stay declared above OP2PRECEDENCE, whose constructor iterates this set.
   */
  public static final Set<TYPE> FUNCTIONTOKENS = new FunctionTokens();
  public static final OperatorPrecedence OP2PRECEDENCE = new OperatorPrecedence();
  public static final TypeArity TYPE2ARITY = new TypeArity();
  public static final LogicRelations SYMBOL2RELATION = new LogicRelations();

  /**
   * Operand count for fixed-arity operators; ExpressionBuilder pops exactly this many nodes when
   * reducing one.
   */
  public int arity();

  public Token.TYPE getTokenType();

  public String getTokenSymbol();

  /**
   * In ExpressionBuilder a smaller value binds tighter, and equal values reduce left to right.
   */
  public int operatorPrecedence();

  public void printToken();

  public boolean isOperator();

  /**
   * Terminal tokens are turned into terminal expressions when ExpressionBuilder takes them as
   * operands.
   */
  public boolean isTerminal();

  /**
   * Function tokens take every node above their recorded stop as arguments instead of a fixed
   * count.
   */
  public boolean isFunctionExpression();

  public static enum OPERATOR{TEXT, NUMBER, LOGICAL};
 
  /**
   * Symbols grouped by the kind of operands they take; + appears under both NUMBER and TEXT.
   */
  public static class OperatorsMap
    extends HashMap<OPERATOR, List<String>>
  {
    private static final long serialVersionUID = 3089237656561018478L;

    public OperatorsMap()
    {
      List<String> numOps = new ArrayList<String>();
      numOps.add("^");
      numOps.add("*");
      numOps.add("/");
      numOps.add("+");
      numOps.add("-");
      put(OPERATOR.NUMBER, numOps);
      List<String> txtOps = new ArrayList<String>();
      txtOps.add("&");
      txtOps.add("+");
      put(OPERATOR.TEXT, txtOps);
      List<String> logicalOps  = new ArrayList<String>();
      logicalOps.add("=");
      logicalOps.add(">");
      logicalOps.add("<");
      logicalOps.add(">=");
      logicalOps.add("<=");
      logicalOps.add("<>");
      logicalOps.add("!=");
      logicalOps.add("&&");
      logicalOps.add("||");
      logicalOps.add("IN");
      logicalOps.add("NOT_IN");
      put(OPERATOR.LOGICAL, logicalOps);
    }
  }

  /**
   * Readable names for operator symbols, keyed by symbol.
   */
  public static class OperatorsDescription extends HashMap<String, String>{

    private static final long serialVersionUID = 1991980676594008529L;

    public OperatorsDescription(){
      put("^", "EXPONENTIATION");
      put("*", "MULTIPLICATION");
      put("/", "DIVISION");
      put("+", "ADDITION or CONCATENATION for text");
      put("-", "SUBTRACTION");
      put("&", "CONCATENATION");
      put("=", "EQUAL TO");
      put(">", "GREATER THAN");
      put("<", "LESS THAN");
      put(">=", "GREATER THAN or EQUAL TO");
      put("<=", "LESS THAN or EQUAL TO");
      put("<>", "NOT EQUAL TO");
      put("!=", "NOT EQUAL TO");
      put("&&", "Logical AND");
      put("IN", "In the set of");
      put("NOT_IN", "Not in te set of");
    }
  }  
  
  
  /**
   * Enum constant names double as function names, since Symbol2Type and Type2Symbol map each
   * function token to its own name; _D, _N, _T and _B are pushed straight onto the node stack as
   * operands, and convertType maps date, number and text data to _D, _N and _T.
   */
  public static enum TYPE
  {
    OPEN_GROUP, CLOSE_GROUP, COMMA, QUESTION, COLON, PLUS, MINUS, MULT, DIV, EXPONENT, 
    _CONCAT_, LT, LE, GT, GE, EQ, NE, _AND_, _OR_, _NOT_, IN, NOT_IN,                 
    AND, OR, NOT, CASE, IF, TRUE, FALSE, ISBLANK, IFBLANK, ISNUMBER, ISTEXT, ISLOGICAL, ISDATE, T, N,         
    ABS, POWER, FLOOR, CEILING, ROUND, ROUNDUP, ROUNDDOWN, TRUNCATE, TRUNC, LOG, LOG10, MOD, SQRT, EXP,
    SUM, COUNT, MAX, MIN, AVG, COUNTD, FIRST, LAST, STDEVP, STDEVS, SUMIF, COUNTIF,           
    RSUM, RCOUNT, RMAX, RMIN, MAVG, MSUM, RANK, PERCENT_RANK, TOPN, BOTTOMN, BUCKET, WIDTH_BUCKET, NTILE, ROWID,
    EXEC, EXECB, EXECN, EXECT, EXECD,
    LENGTH, CONCAT, LEFT, RIGHT, MID, UPPER, LOWER, CONTAINS, BEGINS, ENDS, REPLACE, TRIM, RTRIM, LTRIM,
    SUBSTITUTE, SUBSTR, SUBSTRING, INSERT, POSITION, LOCATE, CHAR_LENGTH, REPEAT, REPT, LOCATEN, NOT_CONTAIN, NOT_BLANK,
    DATE, DATEVALUE, CURRENT_DATETIME, CURRENT_DATE, HOUR, MINUTE, DAYOFWEEK, DAYOFMONTH, DAYOFYEAR, WEEK_OF_YEAR, MONTH, YEAR, DATEADD, DAYS,
    DAYNAME, MONTHNAME, DAYNAME_SHORT, MONTHNAME_SHORT, YEARADD, MONTHADD, WEEKADD, HOURADD, MINUTEADD,
    _D, _N, _T, _B;
  }


  /**
   * Every function token; as a TreeSet of enum values it iterates in TYPE declaration order. IN
   * and NOT_IN are not members, so ExpressionBuilder records their stop at their opening
   * parenthesis instead.
   */
  static class FunctionTokens extends  TreeSet<TYPE>{

    private static final long serialVersionUID = -3582026940117585621L;

    public FunctionTokens(){
      super.add(TYPE.SUM);
      super.add(TYPE.AVG);
      super.add(TYPE.COUNT);
      super.add(TYPE.MAX);
      super.add(TYPE.MIN);
      super.add(TYPE.COUNTD);
      super.add(TYPE.FIRST);
      super.add(TYPE.LAST);
      super.add(TYPE.RSUM);
      super.add(TYPE.RCOUNT);
      super.add(TYPE.RMIN);
      super.add(TYPE.RMAX);
      super.add(TYPE.MSUM);
      super.add(TYPE.MAVG);
      super.add(TYPE.TOPN);
      super.add(TYPE.BOTTOMN);
      super.add(TYPE.RANK);
      super.add(TYPE.PERCENT_RANK);
      super.add(TYPE.BUCKET);
      super.add(TYPE.WIDTH_BUCKET);
      super.add(TYPE.NTILE);
      super.add(TYPE.ROWID);
      
      super.add(TYPE.ABS);      
      super.add(TYPE.POWER);
      super.add(TYPE.CEILING);
      super.add(TYPE.FLOOR);
      super.add(TYPE.ROUND); super.add(TYPE.ROUNDDOWN);super.add(TYPE.ROUNDUP);super.add(TYPE.TRUNCATE);super.add(TYPE.TRUNC);
      super.add(TYPE.EXP); super.add(TYPE.LOG); super.add(TYPE.LOG10); super.add(TYPE.MOD);super.add(TYPE.SQRT);
      
      super.add(TYPE.LENGTH); super.add(TYPE.CHAR_LENGTH); super.add(TYPE.CONCAT); super.add(TYPE.LEFT); super.add(TYPE.RIGHT);
      super.add(TYPE.MID); super.add(TYPE.SUBSTR); super.add(TYPE.SUBSTRING); 
      super.add(TYPE.UPPER); super.add(TYPE.LOWER); super.add(TYPE.CONTAINS); super.add(TYPE.BEGINS); super.add(TYPE.ENDS);
      super.add(TYPE.REPLACE); super.add(TYPE.INSERT); super.add(TYPE.POSITION); super.add(TYPE.LOCATE);super.add(TYPE.SUBSTITUTE);
      super.add(TYPE.TRIM); super.add(TYPE.LTRIM);super.add(TYPE.RTRIM); super.add(TYPE.REPEAT);super.add(TYPE.REPT);super.add(TYPE.NOT_CONTAIN);
      super.add(TYPE.NOT_BLANK);
      
      super.add(TYPE.DATE);super.add(TYPE.DATEADD);super.add(TYPE.YEARADD);super.add(TYPE.MONTHADD);super.add(TYPE.WEEKADD);super.add(TYPE.HOURADD); super.add(TYPE.MINUTEADD);
      super.add(TYPE.DATEVALUE);
      super.add(TYPE.CURRENT_DATETIME);
      super.add(TYPE.CURRENT_DATE);
      super.add(TYPE.HOUR);super.add(TYPE.MINUTE);
      super.add(TYPE.DAYOFWEEK); super.add(TYPE.DAYOFMONTH); super.add(TYPE.DAYOFYEAR); super.add(TYPE.WEEK_OF_YEAR);
      super.add(TYPE.MONTH); super.add(TYPE.YEAR); super.add(TYPE.DAYS);
      super.add(TYPE.DAYNAME); super.add(TYPE.MONTHNAME); super.add(TYPE.DAYNAME_SHORT); super.add(TYPE.MONTHNAME_SHORT);
      
      super.add(TYPE.AND); super.add(TYPE.OR); super.add(TYPE.NOT);super.add(TYPE.IF); super.add(TYPE.CASE); 
      super.add(TYPE.TRUE); super.add(TYPE.FALSE); super.add(TYPE.ISBLANK); 
      super.add(TYPE.IFBLANK); super.add(TYPE.ISNUMBER); super.add(TYPE.ISTEXT); super.add(TYPE.ISLOGICAL); 
      super.add(TYPE.ISDATE); super.add(TYPE.T); super.add(TYPE.N);
    }
  }

  /**
   * Relational and logical symbols only; unlike Symbol2Type it also accepts == for EQ and has no
   * entry for !.
   */
  public static class LogicRelations extends HashMap<String, TYPE>{

    private static final long serialVersionUID = -3582026940117585622L;

    public LogicRelations(){
      super.put("!=", TYPE.NE);
      super.put("<>", TYPE.NE);
      super.put("=", TYPE.EQ);
      super.put("==", TYPE.EQ);
      super.put("<", TYPE.LT);
      super.put("<=", TYPE.LE);
      super.put(">", TYPE.GT);
      super.put(">=", TYPE.GE);
      super.put("&&", TYPE._AND_);
      super.put("||", TYPE._OR_);
    }
  }



  /**
   * Spelled symbol to type; function names are added under their enum names, so "SUM" maps to SUM,
   * while IN and NOT_IN are put in explicitly because FunctionTokens leaves them out.
   */
  public static class Symbol2Type extends HashMap<String, TYPE> {
    private static final long serialVersionUID = -3582026940117585627L;

    public Symbol2Type() {
      super.put("(", TYPE.OPEN_GROUP);
      super.put(")", TYPE.CLOSE_GROUP);
      super.put(",", TYPE.COMMA);
      super.put("+", TYPE.PLUS);
      super.put("-", TYPE.MINUS);
      super.put("*", TYPE.MULT);
      super.put("/", TYPE.DIV);
      super.put("&", TYPE._CONCAT_);
      super.put("^", TYPE.EXPONENT);
      super.put("?", TYPE.QUESTION);
      super.put("!=", TYPE.NE);
      super.put("<>", TYPE.NE);
      super.put("=", TYPE.EQ);
      super.put("<", TYPE.LT);
      super.put("<=", TYPE.LE);
      super.put(">", TYPE.GT);
      super.put(">=", TYPE.GE);
      super.put("||", TYPE._OR_);
      super.put("&&", TYPE._AND_);
      super.put("!", TYPE._NOT_);
      super.put(" _T", TYPE._T);
      super.put(" _N", TYPE._N);
      super.put(" _D", TYPE._D);
      super.put(" _B", TYPE._B);
      super.put("IN", TYPE.IN);
      super.put("NOT_IN", TYPE.NOT_IN);
      Set<TYPE> sFUNCTIONTOKENS = new FunctionTokens();
      for (TYPE ty : sFUNCTIONTOKENS) {
        super.put(ty.toString(), ty);
      }
    }
  }

  /**
   * Reverse direction of Symbol2Type, from type to its written symbol.
   */
  public static class Type2Symbol extends HashMap<TYPE, String> {
    private static final long serialVersionUID = -3582026940117585625L;

    public Type2Symbol() {
      super.put(TYPE.OPEN_GROUP, "(");
      super.put(TYPE.CLOSE_GROUP, ")");
      super.put(TYPE.COMMA, ",");
      super.put(TYPE.DIV, "/");
      super.put(TYPE.PLUS, "+");
      super.put(TYPE.MINUS, "-");
      super.put(TYPE.MULT, "*");
      super.put(TYPE.EXPONENT, "^");
      super.put(TYPE.COLON, ":");
      super.put(TYPE.QUESTION, "?");
      super.put(TYPE._CONCAT_, "&");
      super.put(TYPE._OR_, "||");
      super.put(TYPE._AND_, "&&");
      super.put(TYPE._NOT_, "!");
      super.put(TYPE.NE, "!=");
      // Replaces the entry just made for !=, so NE is written back as <>.
      super.put(TYPE.NE, "<>");
      super.put(TYPE.EQ, "=");
      super.put(TYPE.LT, "<");
      super.put(TYPE.LE, "<=");
      super.put(TYPE.GT, ">");
      super.put(TYPE.GE, ">=");
      super.put(TYPE._T, " _T");
      super.put(TYPE._N, " _N");
      super.put(TYPE._D, " _D");
      super.put(TYPE._B, " _B");
      super.put(TYPE.IN, "IN");
      super.put(TYPE.NOT_IN, "NOT_IN");
      Set<TYPE> sFUNCTIONTOKENS = new FunctionTokens();
      for (TYPE ty : sFUNCTIONTOKENS) {
        super.put(ty, ty.toString());
      }
    }
  }

  
  /**
   * Smaller numbers rank tighter: EXPONENT 25, then MULT and DIV 30, then + - & at 40, comparisons
   * 60, equality 70, && 80 and || 90, with grouping at 10 and COMMA highest at 140.
   */
  public static class OperatorPrecedence extends HashMap<TYPE, Integer> {
    private static final long serialVersionUID = -3582026940117585626L;

    public OperatorPrecedence() {
        super.put(TYPE.OPEN_GROUP, 10);
        super.put(TYPE.CLOSE_GROUP, 10);
        super.put(TYPE.IF, 20);
        super.put(TYPE.IN, 20);
        super.put(TYPE.NOT_IN, 20);
        super.put(TYPE.EXPONENT, 25);
        super.put(TYPE.DIV, 30);
        super.put(TYPE.MULT, 30);        
        super.put(TYPE._CONCAT_, 40);
        super.put(TYPE.PLUS, 40);
        super.put(TYPE.MINUS, 40);
        super.put(TYPE.LT, 60);
        super.put(TYPE.LE, 60);
        super.put(TYPE.GT, 60);
        super.put(TYPE.GE, 60);
        super.put(TYPE.NE, 70);
        super.put(TYPE.EQ, 70);
        // _NOT_ at 22 sits between the functions at 20 and exponentiation at 25.
        super.put(TYPE._NOT_, 22);
        super.put(TYPE._AND_, 80);
        super.put(TYPE._OR_, 90);
       
        super.put(TYPE.COLON, 130);
        super.put(TYPE.QUESTION, 130);
        super.put(TYPE.COMMA, 140);
        // Every function gets 20, the same as IN, NOT_IN and IF; FUNCTIONTOKENS is already built
        // here because it is declared before OP2PRECEDENCE.
        for (TYPE ty : FUNCTIONTOKENS) {
          super.put(ty, 20);
        }
    }
}

  /**
   * Fixed operand counts, with 0 for grouping and separator tokens; a type with no entry gives
   * null from get.
   */
  public static class TypeArity extends HashMap<Token.TYPE, Integer> {
    private static final long serialVersionUID = -3582026940117585628L;

    public TypeArity() {
      super.put(Token.TYPE.OPEN_GROUP, 0);
      super.put(Token.TYPE.CLOSE_GROUP, 0);
      super.put(Token.TYPE.SUM, 1);
      super.put(Token.TYPE.AVG, 1);
      super.put(Token.TYPE.COUNT, 1);
      super.put(Token.TYPE.MAX, 1);
      super.put(Token.TYPE.MIN, 1);      
      super.put(Token.TYPE.COUNTD, 1);
      super.put(Token.TYPE.ABS, 1);
      super.put(Token.TYPE.CEILING, 1);
      super.put(Token.TYPE.FLOOR, 1);
      super.put(Token.TYPE.ROUND, 1);
      super.put(Token.TYPE.LOG, 1);
      super.put(Token.TYPE.LOG10, 1);
      super.put(Token.TYPE.MOD, 2);
      super.put(Token.TYPE.SQRT, 1);
      super.put(Token.TYPE.EXP, 1);
      super.put(Token.TYPE.POWER, 2);
      super.put(Token.TYPE.IF, 3);
      super.put(Token.TYPE._NOT_, 1);
      super.put(Token.TYPE._AND_, 2);
      super.put(Token.TYPE._OR_, 2);
      super.put(Token.TYPE.EXPONENT, 2);
      super.put(Token.TYPE.DIV, 2);
      super.put(Token.TYPE.MULT, 2);
      super.put(Token.TYPE._CONCAT_, 2);
      super.put(Token.TYPE.PLUS, 2);
      super.put(Token.TYPE.MINUS, 2);
      super.put(Token.TYPE.LT, 2);
      super.put(Token.TYPE.LE, 2);
      super.put(Token.TYPE.GT, 2);
      super.put(Token.TYPE.GE, 2);
      super.put(Token.TYPE.NE, 2);
      super.put(Token.TYPE.EQ, 2);
      super.put(Token.TYPE.COLON, 0);
      super.put(Token.TYPE.QUESTION, 0);
      super.put(Token.TYPE.COMMA, 0);
    }
  }
  
  /**
   * Operators that join a left and a right operand; when no operator is pending, ExpressionBuilder
   * lets only these follow a finished operand. IN, NOT_IN and _NOT_ are not members.
   */
  public static class BinaryOprators extends HashSet<Token.TYPE> {
    private static final long serialVersionUID = 7842533804213005876L;

    public BinaryOprators() {
    super.add(Token.TYPE.DIV);
    super.add(Token.TYPE.PLUS);
    super.add(Token.TYPE.MINUS);
    super.add(Token.TYPE.MULT);
    super.add(Token.TYPE.EXPONENT);
    super.add(Token.TYPE._CONCAT_);
    super.add(Token.TYPE._OR_);
    super.add(Token.TYPE._AND_);
    super.add(Token.TYPE.NE);
    super.add(Token.TYPE.EQ);
    super.add(Token.TYPE.LT);
    super.add(Token.TYPE.LE);
    super.add(Token.TYPE.GT);
    super.add(Token.TYPE.GE);
    }
  }  
 
  }
