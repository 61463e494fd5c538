/*
 * Describes one token of the formula language: an operator or grouping symbol, a typed terminal of
 * type _N, _T, _D or _B, or a keyword such as IF or IN. Static tables list which types count as
 * operators and map source spellings to types. Three constructors build a token from a type plus
 * terminal value, a bare type, or a symbol, taking symbol, arity and precedence from lookup tables
 * on the Token interface. A token can also carry a list of values, which setMultivalued must
 * create before addValue is called.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.xdo.template.mobile.dms.formula.Token;

public class OperatorToken implements Token
{
    /**
     * A TreeSet of enum constants, kept in declaration order; under natural ordering
     * contains(null) throws NullPointerException.
     */
    static Set<TYPE> sOperatorTokenTypes = new TreeSet<TYPE>();
    /**
     * Several spellings map to one type, such as "!" and "not" to _NOT_, or "=" and "==" to EQ.
     * Keys match exactly and case-sensitively, so the typed-terminal keys need their leading
     * space.
     */
    static Map<String, TYPE> sOperatorTokenMap;

    static
    {
        sOperatorTokenTypes.add(TYPE.OPEN_GROUP);
        sOperatorTokenTypes.add(TYPE.CLOSE_GROUP);
        sOperatorTokenTypes.add(TYPE.COMMA);
	    sOperatorTokenTypes.add(TYPE._NOT_);
	    sOperatorTokenTypes.add(TYPE._AND_);
	    sOperatorTokenTypes.add(TYPE._OR_);
        sOperatorTokenTypes.add(TYPE.PLUS);
        sOperatorTokenTypes.add(TYPE.MINUS);
        sOperatorTokenTypes.add(TYPE.MULT);
        sOperatorTokenTypes.add(TYPE.DIV);
        sOperatorTokenTypes.add(TYPE.EXPONENT);
        sOperatorTokenTypes.add(TYPE._CONCAT_);
        sOperatorTokenTypes.add(TYPE.IF);

        sOperatorTokenTypes.add(TYPE.LT);
        sOperatorTokenTypes.add(TYPE.LE);
        sOperatorTokenTypes.add(TYPE.GT);
        sOperatorTokenTypes.add(TYPE.GE);
        sOperatorTokenTypes.add(TYPE.EQ);
        sOperatorTokenTypes.add(TYPE.NE);
        sOperatorTokenTypes.add(TYPE._N);
        sOperatorTokenTypes.add(TYPE._T);
        sOperatorTokenTypes.add(TYPE._D);
        sOperatorTokenTypes.add(TYPE._B);
        sOperatorTokenTypes.add(TYPE.IN);
        sOperatorTokenTypes.add(TYPE.NOT_IN);




        sOperatorTokenMap = new TreeMap<String, Token.TYPE>();
        sOperatorTokenMap.put("(", TYPE.OPEN_GROUP);
        sOperatorTokenMap.put(")", TYPE.CLOSE_GROUP);
        sOperatorTokenMap.put(",", TYPE.COMMA);
        sOperatorTokenMap.put("!", TYPE._NOT_);
        sOperatorTokenMap.put("not", TYPE._NOT_);

        sOperatorTokenMap.put("and", TYPE._AND_);
        sOperatorTokenMap.put("&&", TYPE._AND_);

        sOperatorTokenMap.put("or", TYPE._OR_);
        sOperatorTokenMap.put("||", TYPE._OR_);
        sOperatorTokenMap.put("+", TYPE.PLUS);
        sOperatorTokenMap.put("-", TYPE.MINUS);
        sOperatorTokenMap.put("&", TYPE._CONCAT_);
        sOperatorTokenMap.put("*", TYPE.MULT);
        sOperatorTokenMap.put("/", TYPE.DIV);
        sOperatorTokenMap.put("div", TYPE.DIV);

        sOperatorTokenMap.put("^", TYPE.EXPONENT);
        sOperatorTokenMap.put("<", TYPE.LT);
        sOperatorTokenMap.put("<=", TYPE.LE);
        sOperatorTokenMap.put(">", TYPE.GT);
        sOperatorTokenMap.put(">=", TYPE.GE);
        sOperatorTokenMap.put("!=", TYPE.NE);
        sOperatorTokenMap.put("<>", TYPE.NE);
        sOperatorTokenMap.put("==", TYPE.EQ);
        sOperatorTokenMap.put("=", TYPE.EQ);

        sOperatorTokenMap.put(" _N", TYPE._N);
        sOperatorTokenMap.put(" _T", TYPE._T);
        sOperatorTokenMap.put(" _D", TYPE._D);
        sOperatorTokenMap.put(" _B", TYPE._B);
        sOperatorTokenMap.put("IN", TYPE.IN);
        sOperatorTokenMap.put("NOT_IN", TYPE.NOT_IN);

    }


    String mSymbol = "";
    TYPE mType = null;
    int mArity = 0;
    int mStop = 0;
    String mTerminalValue = "";
    List<String> mValues = null;

    boolean bIsTerminal = false;
    boolean bIsConstant = false;

    /**
     * Replaces any earlier list with an empty one; isMultivalued is true from then on, even before
     * a value is added.
     */
    public void setMultivalued()
    {
        mValues = new LinkedList<String>();
    }

    public boolean isMultivalued()
    {
        return mValues != null;
    }

    public List<String> getValues()
    {
        return mValues;
    }

    public void addValue(String value)
    {
        mValues.add(value);
    }



    /**
     * Arity stays 0 when the type has no arity entry. A non-null value on an _N, _T, _D or _B
     * token makes it terminal, and it is constant unless it starts with "/" or is wrapped in
     * square brackets: "42" is constant, "/a/b" and "[p]" are not. Other types keep the value but
     * stay non-terminal.
     */
    public OperatorToken(TYPE tokenType, String terminalValue)
    {
        mType = tokenType;
        mSymbol = TYPE2SYMBOL.get(mType);
        if(TYPE2ARITY.get(mType) != null)
        {
            mArity = TYPE2ARITY.get(mType);
        }
        if(terminalValue != null)
        {
            mTerminalValue = terminalValue;
            if(mType == TYPE._N || mType == TYPE._T || mType == TYPE._D || mType == TYPE._B)
            {
                bIsConstant = !terminalValue.startsWith("/") && !(terminalValue.startsWith("[") && terminalValue.endsWith("]"));
                bIsTerminal = true;
            }
        }
    }

    public OperatorToken(TYPE tokenType)
    {

        mType = tokenType;
        mSymbol = TYPE2SYMBOL.get(mType);
        if(TYPE2ARITY.get(mType) != null)
        {
            mArity = TYPE2ARITY.get(mType);
        }
    }


    public OperatorToken(String symbol)
    {
        mSymbol = symbol;
        mType = SYMBOL2TYPE.get(mSymbol);
        if(TYPE2ARITY.get(mType) != null)
        {
            mArity = TYPE2ARITY.get(mType);
        }
    }

    public String getTerminalValue()
    {
        return mTerminalValue;
    }


    public static TYPE toType(String tokenSymbol)
    {
        return sOperatorTokenMap.get(tokenSymbol);
    }

    /**
     * An unknown symbol gives a null type, which the TreeSet lookup rejects with
     * NullPointerException, so only symbols present in the map may be passed.
     */
    public static boolean isOperatorTokenType(String tokenSymbol)
    {
        return sOperatorTokenTypes.contains(toType(tokenSymbol));

    }

    public static boolean isOperatorTokenType(Token.TYPE type)
    {
        return sOperatorTokenTypes.contains(type);

    }


    @Override
    public int arity()
    {
        return mArity;
    }

    @Override
    public String getTokenSymbol()
    {
        // A token with a terminal value prints as its symbol followed by the value in parentheses,
        // such as "(42)" after the symbol.
        if(mTerminalValue != null && mTerminalValue.length() > 0)
            return mSymbol + "(" + mTerminalValue + ")";
        return mSymbol;
    }

    @Override
    public TYPE getTokenType()
    {
        return mType;
    }

    /**
     * The stop position is only stored and returned here.
     */
    public void setStop(int stop)
    {
        mStop = stop;
    }

    public int getStop()
    {
        return mStop;
    }


    @Override
    public boolean isFunctionExpression()
    {
        return FUNCTIONTOKENS.contains(mType);
    }

    @Override
    public boolean isOperator()
    {
        return true;
    }

    @Override
    public boolean isTerminal()
    {
        return bIsTerminal;
    }

    public boolean isConstant()
    {
        return bIsConstant;
    }

    @Override
    public int operatorPrecedence()
    {
        // Unboxes the table entry, so a type with no precedence entry throws NullPointerException.
        return OP2PRECEDENCE.get(mType);
    }

    @Override
    public void printToken()
    {
    }


}
