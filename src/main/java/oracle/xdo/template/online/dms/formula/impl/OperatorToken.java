/*
 * Represents a single operator, grouping, IN or terminal token of a formula expression. Two static
 * tables support parsing: one maps symbol text to a Token.TYPE, allowing several spellings per
 * type such as "and" and "&&", and the other is the set of types treated as operators. Each
 * instance records its type, display symbol and arity, which the constructors look up in the
 * TYPE2SYMBOL, SYMBOL2TYPE and TYPE2ARITY tables inherited from Token. Terminal tokens of type _N,
 * _T or _D also carry a value. An IN token becomes multivalued once setMultivalued has created its
 * value list, and addValue then fills that list.
 */
package oracle.xdo.template.online.dms.formula.impl;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.xdo.template.online.dms.formula.Token;

public class OperatorToken implements Token {
  /**
   * A TreeSet over enum values, ordered by ordinal; isOperatorTokenType answers membership
   * questions against it.
   */
  static Set<Token.TYPE> sOperatorTokenTypes = new TreeSet<Token.TYPE>();
  /**
   * Keys are matched exactly and case-sensitively, so "and" and "IN" resolve but "AND" and "in"
   * return null from toType.
   */
  static Map<String, Token.TYPE> sOperatorTokenMap;

  /** Set of Token Types representing Operators.
   *
   *  Initialized only once by a static initializer.
   */

  static {
    sOperatorTokenTypes.add(Token.TYPE.OPEN_GROUP);
    sOperatorTokenTypes.add(Token.TYPE.CLOSE_GROUP);
    sOperatorTokenTypes.add(Token.TYPE.COMMA);
    sOperatorTokenTypes.add(Token.TYPE._NOT_);
    sOperatorTokenTypes.add(Token.TYPE._AND_);
    sOperatorTokenTypes.add(Token.TYPE._OR_);
    sOperatorTokenTypes.add(Token.TYPE.PLUS);
    sOperatorTokenTypes.add(Token.TYPE.MINUS);
    sOperatorTokenTypes.add(Token.TYPE.MULT);
    sOperatorTokenTypes.add(Token.TYPE.DIV);
    sOperatorTokenTypes.add(Token.TYPE.EXPONENT);
    sOperatorTokenTypes.add(Token.TYPE._CONCAT_);
    sOperatorTokenTypes.add(Token.TYPE.IF);
    sOperatorTokenTypes.add(Token.TYPE.LT);
    sOperatorTokenTypes.add(Token.TYPE.LE);
    sOperatorTokenTypes.add(Token.TYPE.GT);
    sOperatorTokenTypes.add(Token.TYPE.GE);
    sOperatorTokenTypes.add(Token.TYPE.EQ);
    sOperatorTokenTypes.add(Token.TYPE.NE);
    sOperatorTokenTypes.add(Token.TYPE._N);
    sOperatorTokenTypes.add(Token.TYPE._T);
    sOperatorTokenTypes.add(Token.TYPE._D);
    sOperatorTokenTypes.add(Token.TYPE.IN);
    sOperatorTokenTypes.add(Token.TYPE.NOT_IN);

    // Several spellings share one type, so "!=" and "<>" both map to NE, and "=" and "==" both map
    // to EQ.
    sOperatorTokenMap = new TreeMap<String, Token.TYPE>();
    sOperatorTokenMap.put("(", Token.TYPE.OPEN_GROUP);
    sOperatorTokenMap.put(")", Token.TYPE.CLOSE_GROUP);
    sOperatorTokenMap.put(",", Token.TYPE.COMMA);
    sOperatorTokenMap.put("!", Token.TYPE._NOT_);
    sOperatorTokenMap.put("not", Token.TYPE._NOT_);
    sOperatorTokenMap.put("and", Token.TYPE._AND_);
    sOperatorTokenMap.put("&&", Token.TYPE._AND_);
    sOperatorTokenMap.put("or", Token.TYPE._OR_);
    sOperatorTokenMap.put("||", Token.TYPE._OR_);
    sOperatorTokenMap.put("+", Token.TYPE.PLUS);
    sOperatorTokenMap.put("-", Token.TYPE.MINUS);
    sOperatorTokenMap.put("&", Token.TYPE._CONCAT_);
    sOperatorTokenMap.put("*", Token.TYPE.MULT);
    sOperatorTokenMap.put("/", Token.TYPE.DIV);
    sOperatorTokenMap.put("div", Token.TYPE.DIV);
    sOperatorTokenMap.put("^", Token.TYPE.EXPONENT);
    sOperatorTokenMap.put("<", Token.TYPE.LT);
    sOperatorTokenMap.put("<=", Token.TYPE.LE);
    sOperatorTokenMap.put(">", Token.TYPE.GT);
    sOperatorTokenMap.put(">=", Token.TYPE.GE);
    sOperatorTokenMap.put("!=", Token.TYPE.NE);
    sOperatorTokenMap.put("<>", Token.TYPE.NE);
    sOperatorTokenMap.put("==", Token.TYPE.EQ);
    sOperatorTokenMap.put("=", Token.TYPE.EQ);
    // These three keys begin with a space, so only symbol text that includes that leading space
    // resolves to _N, _T or _D.
    sOperatorTokenMap.put(" _N", Token.TYPE._N);
    sOperatorTokenMap.put(" _T", Token.TYPE._T);
    sOperatorTokenMap.put(" _D", Token.TYPE._D);
    sOperatorTokenMap.put("IN", Token.TYPE.IN);
    sOperatorTokenMap.put("NOT_IN", Token.TYPE.NOT_IN);
  }

  /**
   * Special handling for IN predicates with multiple values
   */
  List<String> mValues = null;

  /**
   * Initialize the values container for an IN predicate.
   */
  public void setMultivalued() {
    // A second call replaces the list, which discards any values already added.
    mValues = new LinkedList<String>();
  }

  /**
   * Flag that specifies whether this is an IN predicate
   * @return
   */
  public boolean isMultivalued() {
    // Multivalued state is derived only from whether the value list exists.
    return (mValues != null);
  }

  /**
   * Returns the collection of IN predicate's values
   * @return
   */
  public List<String> getValues() {
    return mValues;
  }

  /**
   * Adds a value to an IN predicate's collection.
   * @param value
   */
  public void addValue(String value) {
    // setMultivalued must be called first, because until then mValues is null and the add throws
    // NullPointerException.
    mValues.add(value);
  }

  String mSymbol = "";
  Token.TYPE mType = null;
  int mArity = 0;
  int mStop = 0;
  String mTerminalValue = "";
  boolean bIsTerminal = false;
  boolean bIsConstant = false;

  public OperatorToken(Token.TYPE tokenType, String terminalValue) {
    mType = tokenType;
    // If TYPE2SYMBOL has no entry for the type, mSymbol becomes null.
    mSymbol = TYPE2SYMBOL.get(mType);
    // The null check prevents unboxing a missing entry, so a type without an arity entry keeps
    // arity 0.
    if (TYPE2ARITY.get(mType) != null)
      mArity = TYPE2ARITY.get(mType);
    if (terminalValue != null) {
      mTerminalValue = terminalValue;
      // Only _N, _T and _D values make the token a terminal; any other type keeps the value for
      // getTokenSymbol but stays non-terminal and non-constant.
      if (mType == Token.TYPE._N || mType == Token.TYPE._T ||
          mType == Token.TYPE._D) {
        // A terminal value starting with '/' is not a constant.
        bIsConstant = !(terminalValue.startsWith("/"));
        bIsTerminal = true;
      }
    }
  }

  public OperatorToken(Token.TYPE tokenType) {
    mType = tokenType;
    mSymbol = TYPE2SYMBOL.get(mType);
    if (TYPE2ARITY.get(mType) != null)
      mArity = TYPE2ARITY.get(mType);
  }

  public OperatorToken(String symbol) {
    mSymbol = symbol;
    mType = SYMBOL2TYPE.get(mSymbol);
    if (TYPE2ARITY.get(mType) != null)
      mArity = TYPE2ARITY.get(mType);
  }

  public String getTerminalValue() {
    return mTerminalValue;
  }

  public static Token.TYPE toType(String tokenSymbol) {
    // Returns null for text that is not a key in the symbol map, for example "AND".
    return sOperatorTokenMap.get(tokenSymbol);
  }

  public static boolean isOperatorTokenType(String tokenSymbol){
    // Combines the symbol lookup with the operator set, so "<>" resolves to NE and returns true.
    return (sOperatorTokenTypes.contains(toType(tokenSymbol)));
  }

  public static boolean isOperatorTokenType(Token.TYPE type){
    return (sOperatorTokenTypes.contains(type));
  }

  public int arity() {
    return mArity;
  }

  /**
   *  Returns the input token symbol
   */
  public String getTokenSymbol() {
    // A token of type _N holding the value "/a/b" prints as its symbol followed by "(/a/b)";
    // tokens without a value keep the default "" and print the bare symbol.
    if (mTerminalValue != null && mTerminalValue.length() > 0)
      return mSymbol + "(" + mTerminalValue + ")";
    return mSymbol;
  }

  /**
   *  Returns the type of the token
   */
  public Token.TYPE getTokenType() {
    return mType;
  }

  public void setStop(int stop) {
    mStop = stop;
  }

  public int getStop() {
    return mStop;
  }

  /**
   *  Returns true for function tokens, false otherwise
   */
  public boolean isFunctionExpression() {
    return Token.FUNCTIONTOKENS.contains(mType);
  }

  public boolean isOperator() {
    // All OperatorTypes are Operators
    return true;
  }

  public boolean isTerminal() {
    return bIsTerminal;
  }

  public boolean isConstant() {
    return bIsConstant;
  }

  /**
   *  Returns the precedence of an operator token to be used during expression parsing.
   */
  public int operatorPrecedence() {
    // The type must have an OP2PRECEDENCE entry, because unboxing a missing entry throws
    // NullPointerException.
    return OP2PRECEDENCE.get(mType);
  }

  public void printToken() {
    return;
  }
}
