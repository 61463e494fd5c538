/*
 * Turns a formula string into an expression tree with a two-stack pass: the evaluation context
 * splits the text into tokens, operand tokens wait on a node stack, operators and functions wait
 * on an operator stack, and processCurrentOperator pops one operator, gathers its operands from
 * the node stack and pushes the built expression back as a node. Field and parameter xsd type
 * names are converted once, at construction, into DATA_TYPE maps, and the builder hands itself to
 * the context and the factory as the ExpressionContext for the build. When built from a Document,
 * a PathResolver also turns field label sequences into name paths.
 */
package oracle.xdo.template.mobile.dms.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TimeZone;
import java.util.TreeMap;

import oracle.xdo.template.mobile.dms.formula.function.FunctionLibrary;
import oracle.xdo.template.mobile.dms.formula.impl.EvaluationContextImpl;
import oracle.xdo.template.mobile.dms.formula.impl.FormulaExpressionFactory;
import oracle.xdo.template.mobile.dms.formula.impl.OperatorToken;
import oracle.xdo.template.mobile.dms.formula.util.InvalidOperandException;
import oracle.xdo.template.mobile.dms.formula.util.InvalidVariableException;
import oracle.xdo.template.mobile.dms.formula.util.MessageUtil;

import org.w3c.dom.Document;

public class ExpressionBuilder implements ExpressionContext
{
  /**
   * Field path to DATA_TYPE, sorted by path; stays null when no field type map was given, and
   * getVariableDataTypeMap then returns null.
   */
  SortedMap<String,DATA_TYPE> mDataTypeMap = null;
  /**
   * Lookup behind convertType, filled once by initialize.
   */
  private Map<DATA_TYPE, Token.TYPE> mDataType2TokenType = new HashMap<DATA_TYPE, Token.TYPE>();
  private FunctionLibrary mFunctionLibrary = null;
  /**
   * map from data field path to xsd data type
   */
  private Map<String, String> mFieldXsdTypes = null;
  /**
   * Text of the most recent build(String) call, used only to quote the formula in error messages;
   * build(EvaluationContext) alone does not change it, so its errors quote the previous text.
   */
  String mExpressionText = "";
  /**
   * Set only by the Document constructors and left null by the map constructors, so
   * getNodeNamePathList, getNodeLabelPathList and getResolvedNamePath need a Document-built
   * instance; hasVariableResolver and hasUnresolvableVariables test it for null first.
   */
  PathResolver mPathResolver = null;
  /**
   * Parameter name to DATA_TYPE, converted from xsd type names through DATAFIELD_TYPES the same
   * way as field types.
   */
  private Map<String, DATA_TYPE> mParamTypes = new HashMap<String, DATA_TYPE>();
  private Map<String, Object> mParamValues = new HashMap<String, Object>();

  /**
   * 
   * @param fieldTypes - Map from data field path to xsd data type
   * @param locale
   * @param timezone
   */
  public ExpressionBuilder(Map<String, String> fieldTypes, Locale locale, TimeZone timezone)
  {
    mFieldXsdTypes = fieldTypes;
    initialize(fieldTypes, locale, timezone);
  }

  /**
   * @param fieldTypes - Map from data field path to xsd data type
   * @param paramTypes - Map from parameter name to xsd data type (may be null)
   * @param paramValues - Map from parameter name to its value (may be null)
   */
  public ExpressionBuilder(Map<String, String> fieldTypes, Map<String, String> paramTypes,
                           Map<String, Object> paramValues, Locale locale, TimeZone timezone)
  {
    this(fieldTypes, locale, timezone);
    setParameters(paramTypes, paramValues);
  }
  
  /**
   * Construct a model builder
   * @param businessView - data model defined in an XML document 
   * @param loc - Locale
   * @param tz - TimeZone
   */
  public ExpressionBuilder(Document businessView, Locale loc, TimeZone tz)
  {
    // The resolver reads the data model, and its field type map then goes through the same
    // initialize step as the map constructors.
    mPathResolver = new PathResolver(businessView);
    mFieldXsdTypes = mPathResolver.getFieldXsdTypes();
    initialize(mFieldXsdTypes, loc, tz);
  }

  public ExpressionBuilder(Document businessView, Map<String, String> paramTypes,
                           Map<String, Object> paramValues, Locale loc, TimeZone tz)
  {
    this(businessView, loc, tz);
    setParameters(paramTypes, paramValues);
  }

  /**
   * Parameters are referenced in a formula as [name]; their xsd types map like field types.
   */
  private void setParameters(Map<String, String> paramTypes, Map<String, Object> paramValues)
  {
    if (paramTypes != null)
    {
      for (Map.Entry<String, String> ent : paramTypes.entrySet())
      {
        // A parameter that appears only in paramValues gets no entry here, so getParameterType
        // returns null for it.
        mParamTypes.put(ent.getKey(), DATAFIELD_TYPES.get(ent.getValue()));
      }
    }
    if (paramValues != null)
    {
      // The entries are copied into this builder's own map, so later changes to the caller's map
      // are not seen.
      mParamValues.putAll(paramValues);
    }
  }

  public DATA_TYPE getParameterType(String pName)
  {
    return mParamTypes.get(pName);
  }

  public Object getParameterValue(String pName)
  {
    return mParamValues.get(pName);
  }

  private void initialize(Map<String, String> fieldTypes, Locale loc, TimeZone tz)
  {
    // Map data types to token types
    mDataType2TokenType.put(DATA_TYPE.DOUBLE,  Token.TYPE._N);
    // DOUBLE, LONG and NUMBER all collapse to the one numeric token type _N; BOOLEAN gets no
    // entry, so convertType returns null for it.
    mDataType2TokenType.put(DATA_TYPE.LONG, Token.TYPE._N);
    mDataType2TokenType.put(DATA_TYPE.NUMBER, Token.TYPE._N);
    mDataType2TokenType.put(DATA_TYPE.TEXT, Token.TYPE._T);
    mDataType2TokenType.put(DATA_TYPE.DATE, Token.TYPE._D);

    if (fieldTypes != null)
    {
      // A TreeMap keeps the paths in sorted order for callers of getVariableDataTypeMap.
      mDataTypeMap = new TreeMap<String, DATA_TYPE> ();
      
      for (Map.Entry<String, String> ent : fieldTypes.entrySet())
      {
        String fldPath = ent.getKey();
        DATA_TYPE type = DATAFIELD_TYPES.get(ent.getValue());
        
        mDataTypeMap.put(fldPath, type);
      }
    }
    // The function library holds the locale and time zone; getLocale and getTimeZone read them
    // back from it.
    mFunctionLibrary = new FunctionLibrary(loc, tz);
  }
  
  /**
   * Build a formula expression from an expression string.
   * @param originalFormulaExpression
   * @return internal representation of the formula expression
   * @throws oracle.xdo.template.mobile.dms.formula.FormulaException
   */
  public Expression build(String originalFormulaExpression) throws FormulaException
  {
    // Stored before tokenizing so that any error raised during the build can quote the formula.
    mExpressionText = originalFormulaExpression;
    
    EvaluationContext ectx = new EvaluationContextImpl(originalFormulaExpression, this);
    
    return build(ectx);
  }
  
  public Expression build(EvaluationContext evalContext) throws FormulaException
  {
    // Tokenizing is left to the context; the builder only arranges the token list into a tree.
    List<Token> tokens = evalContext.getTokens();
    
    return buildExpressionTree(tokens, evalContext);
  }

  /**
   * Reduces the top of ops: collects its operands from nodes into subExpressions in left-to-right
   * order, because each popped operand is inserted at index 0, wraps terminal tokens into terminal
   * expressions on the way, builds the expression through the factory and pushes it back onto
   * nodes.
   */
  private void  processCurrentOperator(Stack<Token> ops, Stack<Token> nodes, List<Expression> subExpressions, EvaluationContext ectx) throws FormulaException
  {
    Token topOp0 = ops.pop();
    Expression topOp = null;  

    // Ends as the type of the leftmost non-BOOLEAN operand, because operands are popped right to
    // left and each one overwrites it; it stays NUMBER when every operand is BOOLEAN or there are
    // none.
    DATA_TYPE operandType = DATA_TYPE.NUMBER;
    
    if (topOp0.isFunctionExpression())
    {
      if (nodes != null && nodes.size() > 0)
      {
        // The stop is the node count when the function token was read, so every node above it is
        // an argument; for SUM(a,b) read with an empty node stack the stop is 0, and b then a are
        // popped to give [a, b].
        int initOperands = ((OperatorToken)topOp0).getStop();
        while (nodes.size() > initOperands)
        {
          Token tk = nodes.pop();
          Expression expr = null;
  
          if (tk.isTerminal())
          {
            expr = FormulaExpressionFactory.instance().createTerminalExpression(tk, ectx);
          }
          else
          {
            expr = (Expression)tk;
          }
          if (expr.getDataType() != DATA_TYPE.BOOLEAN)
          {
            operandType = expr.getDataType();
          }
          subExpressions.add(0, expr);
        }//while
      }//if
    }
    else // operator expression
    {
      int arity = topOp0.arity();

      // IN and NOT_IN get their stop when their opening parenthesis arrives, after the left
      // operand is already on the stack, so the >= test also takes that operand; for x IN (1,2,3)
      // the stop is 1, and nodes [x,1,2,3] are popped as 3, 2, 1, x, leaving [x,1,2,3] in
      // subExpressions.
      if (topOp0.getTokenType() == Token.TYPE.IN || topOp0.getTokenType() == Token.TYPE.NOT_IN)
      {
        int initOperands = ((OperatorToken)topOp0).getStop();
        while (nodes.size() >= initOperands)
        {
          Token tk = nodes.pop();
          Expression expr = null;

          if (tk.isTerminal())
          {
            expr = FormulaExpressionFactory.instance().createTerminalExpression(tk, ectx);
          }
          else
          {
            expr = (Expression)tk;
          }
          if (expr.getDataType() != DATA_TYPE.BOOLEAN)
          {
            operandType = expr.getDataType();
          }
          subExpressions.add(0, expr);
        }//while
      }//if
      
      // Fixed-arity operands come off the top of nodes; too few of them, as in 1 + with nothing
      // after it, raise INVALID_OPERAND.
      for (int k = 0; k < arity; k++)
      {
        Expression expr =  null;
        if (nodes.isEmpty())
        {
          throw new InvalidOperandException(MessageUtil.format("INVALID_OPERAND", topOp0.getTokenSymbol(), mExpressionText, 0, arity -1, arity));
        }
        Token tk = nodes.pop();

        if (tk.isTerminal())
        {          
          expr = FormulaExpressionFactory.instance().createTerminalExpression(tk, ectx);
        }
        else
        {
          expr = (Expression)tk;              
        }
        if (expr.getDataType() != DATA_TYPE.BOOLEAN)
        {
          operandType = expr.getDataType();
        }
        subExpressions.add(0, expr);
      }//for
    }     
    if (topOp0.isOperator())
    {
      //use token type to find operator class
      Token.TYPE currOpType = topOp0.getTokenType();
      
      // A text operand turns + into concatenation, judged by the leftmost non-BOOLEAN operand: "a"
      // + 1 becomes _CONCAT_, while 1 + "a" stays PLUS.
      if (operandType == DATA_TYPE.TEXT)
      {
        if (currOpType == Token.TYPE.PLUS)
        {
          currOpType = Token.TYPE._CONCAT_; 
        }
      }
      if (topOp0.isFunctionExpression())
      {
        topOp = FormulaExpressionFactory.instance().createFunctionExpression(currOpType, subExpressions, ectx);
      }
      else
      {
        topOp = FormulaExpressionFactory.instance().createOperatorExpression(currOpType, subExpressions, ectx);
      }
    }
    else // token is an internal expression
    {
      topOp = (Expression)topOp0;
    }
    
    if (subExpressions != null)
    {
      // The same list is reused for every reduction in this build, so it is emptied here before
      // the next operator collects its operands.
      subExpressions.clear();
    }
    
    // The built expression goes back on the node stack as an operand for whichever operator is
    // reduced next.
    nodes.push(topOp);    
  }
  
  /**
   * Reads tokens left to right: literals go to nodes, operators wait on ops until an incoming
   * operator with an equal or larger precedence number forces them out, and commas and closing
   * parentheses flush ops down to the matching opening parenthesis; an empty token list returns
   * null.
   */
  private Expression buildExpressionTree(List<Token> tokens, EvaluationContext ectx) throws FormulaException
  {
    Expression result = null;
    
    int tkCnt = tokens.size();
    Token tk;
    
    Stack<Token> nodes = new Stack<Token>();
    Stack<Token> ops = new Stack<Token>();
      
    List<Expression> subExpressions = new ArrayList<Expression> ();

    for (int i = 0; i < tkCnt; i++)
    {
      tk = tokens.get(i);
      
      Token.TYPE ty = tk.getTokenType();
      
      switch (ty)
      {
        case _D:
        case _T:
        case _N:
        case _B:
          nodes.push(tk);
          break;
          
        case COMMA:
          // A comma reduces pending operators back to the enclosing parenthesis and leaves that
          // parenthesis in place, so each argument ends as a single node; with no opening
          // parenthesis on ops, Stack.peek throws EmptyStackException.
          while (ops.peek().getTokenType() != Token.TYPE.OPEN_GROUP)
          {
            processCurrentOperator(ops, nodes, subExpressions, ectx);
          }
          break;
          
        case CLOSE_GROUP:
          while (ops.peek().getTokenType() != Token.TYPE.OPEN_GROUP)
          {
            processCurrentOperator(ops, nodes, subExpressions, ectx);
          }
          // Drops the matching opening parenthesis; a function name below it stays on ops until a
          // later reduction.
          ops.pop();
          break;
          
        default:
          
          // An operator with nothing pending, or directly after an opening parenthesis, has
          // nothing to be compared with and simply waits.
          if (ops.isEmpty() || ops.peek().getTokenType() == Token.TYPE.OPEN_GROUP)
          {
            ops.push(tk);
          }
          else
          {     
            // A smaller precedence number binds tighter, and equal numbers reduce first, which
            // gives left association: in a*b+c the + (40) finds * (30) on top and reduces a*b,
            // while in a+b*c the * (30) does not force out + (40) and waits above it.
            while ( !ops.isEmpty() && 
                    ops.peek().getTokenType() != Token.TYPE.OPEN_GROUP && 
                    ops.peek().operatorPrecedence() <= tk.operatorPrecedence())
            {
              processCurrentOperator(ops, nodes, subExpressions, ectx);
            }

            // Once the reductions have emptied ops, a finished operand may only be followed by a
            // binary operator; anything else would leave two operands with nothing joining them.
            if (!nodes.isEmpty() && ops.isEmpty() && !Token.BINARYOPERATORMAP.contains(tk.getTokenType()))
            {
              throw new InvalidOperandException(MessageUtil.format("INVALID_OPERAND", "is missing to join two operands", mExpressionText, 3));
            }
            
            // An opening parenthesis right after IN or NOT_IN marks the node count at which its
            // value list begins, for use when the operator is reduced.
            if (tk.getTokenType() == Token.TYPE.OPEN_GROUP)
            {
              Token top = ops.peek();
              
              if (top.getTokenType() == Token.TYPE.IN || top.getTokenType() == Token.TYPE.NOT_IN)
              {
                ((OperatorToken)top).setStop(nodes.size());
              }
            }
            ops.push(tk);
          }  
          
          // Functions record the node count at their name, whichever branch pushed them, so
          // processCurrentOperator can tell where their arguments start.
          if (Token.FUNCTIONTOKENS.contains(tk.getTokenType()))
          {
            ((OperatorToken)tk).setStop(nodes.size());
          }
      }//switch      
    }
    
    // With no operators the formula is a single operand, such as one literal, and it is returned
    // as its terminal expression.
    if (ops.isEmpty())
    {
      if (!nodes.isEmpty())
      {
        tk = nodes.pop();
        
        if (tk.isTerminal())
        {
          result = FormulaExpressionFactory.instance().createTerminalExpression(tk, ectx);
        }
        else
        {
          result = (Expression) tk;   
        }
      }    
    }
    else
    {
      // The remaining operators are reduced top first until one tree is left on nodes.
      do
      {
        processCurrentOperator(ops, nodes, subExpressions, ectx);       
      }
      while (!ops.isEmpty());

      result = (Expression)nodes.pop();   
    }
    if (!ops.isEmpty())
    {
      throw new InvalidOperandException(MessageUtil.format("INVALID_OPERAND", ops.peek().getTokenSymbol(), mExpressionText, 0, 0, 2));
    }
    // Any node still left is an operand that nothing joined: tokens 1 and 2 with no operator pop 2
    // as the result and leave 1, which raises INVALID_OPERAND.
    if (!nodes.isEmpty())
    {
      throw new InvalidOperandException(MessageUtil.format("INVALID_OPERAND", "is missing to join two operands", mExpressionText, 3));
    }
   
    return result;
  }

  public Token.TYPE convertType(DATA_TYPE dataType)
  {
    return mDataType2TokenType.get(dataType);
  }
  
  public SortedMap<String, DATA_TYPE> getVariableDataTypeMap()
  {
    return mDataTypeMap;
  }
  
  public Locale getLocale()
  {
    return mFunctionLibrary.getLocale();
  }
  
  public TimeZone getTimeZone()
  {
    return mFunctionLibrary.getTimeZone();
  }
  
  public FunctionLibrary getFunctionLibrary()
  {
    return mFunctionLibrary;
  }
  
  public Set<PathResolver.Path> getNodeNamePathList()
  {
    return mPathResolver.getNodeNamePathList();
  }
  
  public Set<PathResolver.Path> getNodeLabelPathList()
  {
    return mPathResolver.getNodeLabelPathList();
  }
  
  public Map<String, String> getFieldXsdTypes()
  {
    return mFieldXsdTypes;
  }
  
  public boolean hasVariableResolver()
  {
    // True only for a Document-built instance whose resolver has a label-to-path map.
    return mPathResolver == null? false: mPathResolver.getFieldLabelToPathsMap() != null;
  }
  
  public boolean hasUnresolvableVariables()
  {
    return mPathResolver == null? false: mPathResolver.hasUnresolvableVariable();
  }
  
  /**
   * Resolves a field label sequence to its name path: PathResolver.makeKeyForPathSearch gives a
   * lower and an upper key, and every resolvable variable key in the half-open range from keys[0]
   * up to keys[1] is a candidate. No candidate raises INVALID_VAR listing every known key and
   * path, and otherwise the path stored under the first key of the range is returned. The
   * resolver's map must be a SortedMap for the cast below.
   */
  public String getResolvedNamePath(String fieldLabelSequence) throws FormulaException
  {
    // map to binding names
    String[] keys = PathResolver.makeKeyForPathSearch(fieldLabelSequence);
    
    Map<String, String> resolvableVariablesMap = mPathResolver.getResolvableVariablesMap();
    
    SortedMap<String, String> subMap = ((SortedMap<String, String>)resolvableVariablesMap).subMap(keys[0], keys[1]);
    
    if (subMap == null || subMap.isEmpty())
    {
      String err = "\nConverted key is "+keys[0]+"\nNo matched variables exist for \""+fieldLabelSequence+"\" from the following paths: \n";
      
      for (Map.Entry<String, String> ent : resolvableVariablesMap.entrySet())
      {
        err += ent.getKey() + " : " + ent.getValue() + "\n";
      }
      throw new InvalidVariableException(MessageUtil.format("INVALID_VAR", 
                                                            fieldLabelSequence,
                                                            mExpressionText,
                                                            err));
    }
    // With several candidates, counts the entries whose key equals the first one; more than one
    // raises INVALID_VAR listing each matched path.
    if (subMap.size() > 1)
    {
      String firstKey = subMap.firstKey();
      int dupCnt = 0;
      
      for (Map.Entry<String, String> ent : subMap.entrySet())
      {
        if (firstKey.equals(ent.getKey()))
        {
          dupCnt++;
        }               
      }
      if (dupCnt > 1)
      {
        String err = "\nConverted key is "+firstKey+"\nThe label \""+fieldLabelSequence+"\" has "+dupCnt+" paths matched: \n";
        
        for (Map.Entry<String, String> ent : subMap.entrySet())
        {
          err += ent.getValue() + "\n";
        }  
        throw new InvalidVariableException(MessageUtil.format("INVALID_VAR", 
                                                              fieldLabelSequence,
                                                              mExpressionText,
                                                              err));
      }
    } 
    return subMap.get(subMap.firstKey());
  }
  
}
