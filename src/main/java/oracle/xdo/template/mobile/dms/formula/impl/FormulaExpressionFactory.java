/*
 * Builds Expression trees from formula XML: function elements become function or operator nodes,
 * and field and literal elements become typed terminal nodes. createExpressionNode recurses over
 * parameter elements, then uses the token type to choose between createFunctionExpression, which
 * picks a concrete class from the function's category and result type, and
 * createOperatorExpression, which checks operand types before it builds the operator node.
 * Building also records state in the shared EvaluationContext (field references, analytic
 * functions and aggregates over a field), which later evaluation reads. instance() hands out a
 * single factory object.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Function;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.function.BaseFunction;
import oracle.xdo.template.mobile.dms.formula.function.FunctionLibrary;
import oracle.xdo.template.mobile.dms.formula.function.InformationFunction;
import oracle.xdo.template.mobile.dms.formula.function.LogicalFunction;
import oracle.xdo.template.mobile.dms.formula.util.InvalidArgumentException;
import oracle.xdo.template.mobile.dms.formula.util.InvalidOperandException;
import oracle.xdo.template.mobile.dms.formula.util.MessageUtil;
import oracle.xdo.template.mobile.dms.formula.util.ResourcesKeys;
import org.w3c.dom.Element;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates the various concrete expressions based on the data type returned by the
 * expression. The data types are those defined in ExpressionContext.
 */
public class FormulaExpressionFactory implements ResourcesKeys {

  /**
   * Created on the first call to instance() and reused after that; the class holds no other state.
   */
  private static FormulaExpressionFactory sFunctionFactory = null;

  private FormulaExpressionFactory() {
  }

  public static FormulaExpressionFactory instance() {
    if (sFunctionFactory == null)
      sFunctionFactory = new FormulaExpressionFactory();
    return sFunctionFactory;
  }

  /**
   * Returns the type of the last expression in the list, or null for a null or empty list.
   */
  private ExpressionContext.DATA_TYPE getResultType(List<Expression> expressions) {
    if (expressions != null && expressions.size() > 0)
      return expressions.get(expressions.size()-1).getDataType();
    return null;
  }

  /**
   * Returns the first character of TRIM's first argument when TRIM has exactly two arguments and
   * that argument is a constant two-character terminal starting with B, L or T; in every other
   * case it returns a blank, which means no rewrite.
   */
  private char checkTrimFunction(Token.TYPE tokenType, List<Expression> subExpressions) {
    char c = ' ';
    if (tokenType == Token.TYPE.TRIM && subExpressions != null && subExpressions.size() == 2) {
      Expression expr1 = subExpressions.get(0);
      if (expr1.isConstant() && expr1.isTerminal()) {
        String terminalValue = expr1.getTerminalValue();
        if (terminalValue.length() == 2) {
          char c1 = terminalValue.charAt(0);
          if (c1 == 'B' || c1== 'L' || c1=='T')
            c = c1;
        }
      }
    }
    return c;
  }


  /**
   * Throws IllegalArgumentException when the argument list is empty for a function that needs
   * arguments.
   */
  public Expression createFunctionExpression(Token.TYPE tokenType, List<Expression> childExpressions,
                                             EvaluationContext ctx) throws InvalidArgumentException {
    FunctionLibrary functionLibrary = ((EvaluationContextImpl)ctx).getFunctionLibrary();
    Expression funcExpr = null;
    Function.CATEGORY type =
      functionLibrary.getFunctionCategory(tokenType.name());
    // Working copy of the arguments, so the TRIM rewrite below can reorder them without changing
    // the caller's list; the new node gets this copy as its sub-expressions.
    List<Expression> subExpressions = new ArrayList<>(childExpressions);

    switch (type) {
    case MATH:
      funcExpr =
          new MathFunctionExpression(ctx, functionLibrary.createMathFunction(tokenType, subExpressions,
                                                                             ctx));
      break;
    case AGGREGATION:
      funcExpr =
          new AggregateFunctionExpression(ctx, functionLibrary.createAggregateFunction(tokenType,
                                                                                       subExpressions,
                                                                                       ctx));
      break;
    case ANALYTIC:
      // Running aggregates are built from an aggregate function but wrapped as
      // RunningAggregateExpression, the type the handler's bindDataGrid binds to a grid.
      if (FunctionLibrary.isRunningAggregate(tokenType)) {
        funcExpr =
            new RunningAggregateExpression(ctx, functionLibrary.createAggregateFunction(tokenType,
                                                                                        subExpressions,
                                                                                        ctx));
      } else if (functionLibrary.isAnalytic(tokenType)) {
        // Both branches build the same AnalyticFunctionExpression, so RANK and PERCENT_RANK are
        // built like any other analytic function.
        if (tokenType == Token.TYPE.RANK || tokenType == Token.TYPE.PERCENT_RANK)
          funcExpr =
              new AnalyticFunctionExpression(ctx, functionLibrary.createAnalyticFunction(tokenType,
                                                                                         subExpressions,
                                                                                         ctx));
        else
        funcExpr =
            new AnalyticFunctionExpression(ctx, functionLibrary.createAnalyticFunction(tokenType,
                                                                                       subExpressions,
                                                                                       ctx));
      }
      break;
    case TEXT:
      // The text function is first built only to read its result type; the chosen branch then
      // builds the function again for the node.
      BaseFunction txtFunction = functionLibrary.createTextFunction(tokenType, subExpressions,
                                                                    ctx);
      ExpressionContext.DATA_TYPE nodeType = txtFunction.getResultType();
      //  Integer and boolean valued text functions get their own expression types
      if(nodeType == ExpressionContext.DATA_TYPE.INTEGER) {
        funcExpr = new IntegerFunctionExpression(ctx, functionLibrary.createTextFunction(tokenType, subExpressions,
                                                                                         ctx));
        break;
      } else if(nodeType == ExpressionContext.DATA_TYPE.BOOLEAN) {
        funcExpr =new BooleanFunctionExpression(ctx, functionLibrary.createTextFunction(tokenType, subExpressions,
                                                                                        ctx));
        break;
      }
      // For a TRIM whose first argument is a two-character mode constant, the two arguments are
      // swapped so the mode goes second, and its first letter picks the function: T gives RTRIM, B
      // gives TRIM, L gives LTRIM.
      char c = checkTrimFunction(tokenType, subExpressions);
      if (c == ' ')
        funcExpr =
            new TextFunctionExpression(ctx, functionLibrary.createTextFunction(tokenType, subExpressions,
                                                                               ctx));
      else {
        Expression expr0 = subExpressions.get(0);
        subExpressions.set(0, subExpressions.get(1));
        subExpressions.set(1, expr0);
        if (c == 'T')
          funcExpr =
              new TextFunctionExpression(ctx, functionLibrary.createTextFunction(Token.TYPE.RTRIM,
                                                                                 subExpressions,
                                                                                 ctx));
        else if (c == 'B')
          funcExpr =
              new TextFunctionExpression(ctx, functionLibrary.createTextFunction(Token.TYPE.TRIM,
                                                                                 subExpressions,
                                                                                 ctx));
        else if (c == 'L')
          funcExpr =
              new TextFunctionExpression(ctx, functionLibrary.createTextFunction(Token.TYPE.LTRIM,
                                                                                 subExpressions,
                                                                                 ctx));
      }
      break;
    case DATE:
      funcExpr =
          new DateFunctionExpression(ctx, functionLibrary.createDateFunction(tokenType, subExpressions, ctx));
      break;
    case LOGICAL:
      LogicalFunction logicFunc = functionLibrary.createLogicalFunction(tokenType, subExpressions, ctx);
      // Computed for every logical function but used only by the conditional branch below.
      ExpressionContext.DATA_TYPE dty = getResultType(subExpressions);
      if (ExpressionContext.LOGICAL_OPERATORS.contains(tokenType))
        //  Return boolean expression only for logical operators
        funcExpr =
            new BooleanFunctionExpression(ctx, logicFunc);
      else if (tokenType == Token.TYPE.IF || tokenType == Token.TYPE.CASE || tokenType == Token.TYPE.IFBLANK) {
        if (ExpressionContext.NUMBER_TYPES.contains(dty))   //  The last argument decides the result type
          funcExpr =
              new NumberConditionalExpression(ctx, logicFunc);
        else if (dty == ExpressionContext.DATA_TYPE.DATE)
          funcExpr =
              new DateConditionalExpression(ctx, logicFunc);
        else
          funcExpr =
              new TextConditionalExpression(ctx, logicFunc);
      }
      break;
    case INFORMATION:
      InformationFunction func = functionLibrary.createInformationFunction(tokenType, subExpressions, ctx);
      // Information functions are typed by their declared result: BOOLEAN and INTEGER get matching
      // node classes, and every other result type gets a text node.
      ExpressionContext.DATA_TYPE resultType = func.getResultType();
      if (resultType == ExpressionContext.DATA_TYPE.BOOLEAN)
        funcExpr =
            new BooleanFunctionExpression(ctx, func);
      else if (resultType == ExpressionContext.DATA_TYPE.INTEGER)
        funcExpr =
            new IntegerFunctionExpression(ctx, func);
      else
        funcExpr =
            new TextFunctionExpression(ctx, func);
      break;
    default:
      break;
    }

    // The argument check runs after the switch, so a function is built before an empty argument
    // list is rejected.
    if ((subExpressions == null || subExpressions.isEmpty()) && !FunctionLibrary.isNoArgumentFunction(tokenType)) {
      String errMsg = "Function " + tokenType.name() + " should have at least one argument.";
      throw new IllegalArgumentException(errMsg);
    }
    // Sub-expressions are set on the node only here, after any TRIM swap.
    funcExpr.setSubExpressions(subExpressions);
    // Analytic nodes are registered with the context so that it can reach them later.
    if (funcExpr instanceof AnalyticFunctionExpression)
      ((EvaluationContextImpl)ctx).registerAnalyticFunction((AnalyticFunctionExpression)funcExpr);
    // Only aggregates whose first argument is a field reference are registered; an aggregate over
    // a constant or over a nested expression is not.
    if (funcExpr.isAggregation()) {
      Expression child = funcExpr.getChildExpressionAt(0);
      if (child.isTerminal() && !child.isConstant())
        ((EvaluationContextImpl)ctx).registerAggregate((AggregateFunctionExpression)funcExpr);
    }
    return funcExpr;
  }

  /**
   * The token must be an OperatorToken, since the cast is unconditional. Number, text, date and
   * boolean tokens each get their own operator class, and only a multivalued number token also
   * receives its value list. Every non-constant terminal is registered as a field variable.
   */
  public Expression createTerminalExpression(Token tk, EvaluationContext ectx) {
    Expression expr = null;
    Token.TYPE type = tk.getTokenType();
    OperatorToken opToken = (OperatorToken)tk;
    boolean isConstant = opToken.isConstant();
    switch (type) {
    case _N:
      expr = new NumberOperator(ectx, opToken.getTerminalValue(), isConstant);
      if (opToken.isMultivalued()) {
        List<String> values = opToken.getValues();
        ((NumberOperator)expr).setMultiValues(values);
      }
      break;
    case _T:
      expr = new TextOperator(ectx, opToken.getTerminalValue(), isConstant);
      break;
    case _D:
      expr = new DateOperator(ectx, opToken.getTerminalValue(), isConstant);
      break;
    case _B:
      expr = new BooleanOperator(ectx, opToken.getTerminalValue(), isConstant);
      break;
    }
    if (!isConstant)
      ectx.addFieldVariable(expr);
    return expr;
  }


  /**
   * Binary operators must have exactly two children; for non-binary operators the expected count
   * equals the child count, so that check always passes and only the first child's type is
   * checked.
   */
  private void validateOperands(Token.TYPE opType, List<Expression> children, ExpressionContext.DATA_TYPE expectedType, boolean isBinary) throws InvalidOperandException {
    //  For an operator, minimum of one child expression is expected.
    Expression lhs = children.get(0);
    String expressionText = lhs.getEvaluationContext().getExpressionText();
    ExpressionContext.DATA_TYPE type = lhs.getDataType();
    String op = Token.TYPE2SYMBOL.get(opType);
    int cnt = children.size(), operandCnt = isBinary?2:cnt;
    if (cnt!=operandCnt)
      throw new InvalidOperandException(MessageUtil.format("INVALID_OPERAND", op,
                                      expressionText, 0, cnt, operandCnt));
    if (isBinary) {
      ExpressionContext.DATA_TYPE rhsType = children.get(1).getDataType();
      // GENERIC marks comparisons: the right operand's type becomes the expected type and only the
      // left operand is tested against it.
      if(expectedType == ExpressionContext.DATA_TYPE.GENERIC) {
        //  Comparison operators - The right operand determines the expected type
        expectedType = rhsType;
        if(!BaseFunction.compatibleTypes(type, expectedType))
          throw new InvalidOperandException(MessageUtil.format("INVALID_OPERAND", op,
                                          expressionText, 1, type, rhsType, expectedType, expectedType));
      }
      //  Both operand types need to match the expected type
      else if (!BaseFunction.compatibleTypes(type, expectedType) ||
          !BaseFunction.compatibleTypes(rhsType, expectedType))
          throw new InvalidOperandException(MessageUtil.format("INVALID_OPERAND", op,
                                          expressionText, 2, type, rhsType, expectedType, expectedType));
      }
    else if (!BaseFunction.compatibleTypes(type, expectedType))
      throw new InvalidOperandException(MessageUtil.format("INVALID_OPERAND", op,
                                      expressionText, 1, type, expectedType));
  }

  /**
   * The first child is read unconditionally, so at least one child is required; children are added
   * to the new node in their given order.
   */
  public Expression createOperatorExpression(Token.TYPE type, List<Expression> childExpressions, EvaluationContext ectx) throws InvalidOperandException {
    Expression expr = null;
    //  For an operator, minimum of one child expression is expected.
    Expression lhs = childExpressions.get(0);
    Expression rhs = null;
    if (childExpressions.size() > 1)
      rhs = childExpressions.get(1);
    boolean retIntegral = false;
    switch (type) {
    case PLUS:
    case MINUS:
    case MULT:
    case EXPONENT:
      // PLUS, MINUS, MULT and EXPONENT are integral only when both operands are, e.g. 2 + 3 gives
      // an integral node; they then fall through to share DIV's validation, and DIV leaves
      // retIntegral false, so 6 / 3 stays non-integral.
      retIntegral = rhs.isIntegral() && lhs.isIntegral();
      //  falls through
    case DIV:
      validateOperands(type, childExpressions, ExpressionContext.DATA_TYPE.NUMBER, true);
      expr = new NumberOperator(ectx, type);
      if (retIntegral)
        ((NumberOperator)expr).setIntegralType();
      break;
    case _NOT_:
      validateOperands(type, childExpressions, ExpressionContext.DATA_TYPE.BOOLEAN, false);
      expr = new BooleanOperator(ectx, type);
      break;
    case _AND_:
    case _OR_:
      validateOperands(type, childExpressions, ExpressionContext.DATA_TYPE.BOOLEAN, true);
      expr = new BooleanOperator(ectx, type);
      break;
    case _CONCAT_:
      validateOperands(type, childExpressions, ExpressionContext.DATA_TYPE.TEXT, true);
      expr = new TextOperator(ectx, type);
      break;
    case LT:
    case LE:
    case GT:
    case GE:
    case EQ:
    case NE:
      validateOperands(type, childExpressions, ExpressionContext.DATA_TYPE.GENERIC, true);
      expr = new BooleanOperator(ectx, type);
      break;
    case IN:
    case NOT_IN:
      // IN and NOT_IN need a second child, since its type becomes the expected type; they are
      // checked as non-binary, so only the left operand is compared with that type and any number
      // of children is accepted.
      ExpressionContext.DATA_TYPE dataType = rhs.getDataType();
      validateOperands(type, childExpressions, dataType, false);
      expr = new BooleanOperator(ectx, type);
      break;
    default:
      break;
    }
    for (Expression ep : childExpressions)
      expr.add(ep);
    return expr;
  }

  /**
   * Returns the last element child: the loop keeps overwriting the result. Returns null when the
   * element has no element children.
   */
  private Element getLastChildElement(Element elem) {
    Element child = null;
    NodeList nodes = elem.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element)
        child = (Element)node;
    }
    return child;
  }

  /**
   * Collects matching direct children only, unlike Element.getElementsByTagName, which also
   * returns deeper descendants; the returned list gives null for an out-of-range index.
   */
  private static NodeList childElementsByTagName(final Element elem, final String name) {
    final List<Node> found = new ArrayList<Node>();
    for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && name.equals(n.getNodeName()))
        found.add(n);
    return new NodeList() {
      public Node item(int index) { return index < found.size() ? found.get(index) : null; }
      public int getLength() { return found.size(); }
    };
  }

  /**
   * Recursive: the parameters of each function element are built before the function itself, so
   * the tree is assembled bottom-up.
   */
  public Expression createExpressionNode(EvaluationContext ectx, Element xptElem) throws FormulaException {
    Expression expr = null;
    String nodeName = xptElem.getNodeName();
    if (nodeName.equals("function")) {
      //  handle function expression
      String funcName = xptElem.getAttribute("name");
      NodeList params = childElementsByTagName(xptElem, "parameter");
      List<Expression> args = null;
      if (params != null) {
        args = new ArrayList<Expression>();
        for(int j=0; j < params.getLength(); j++) {
          // Only the last element child of each parameter is parsed, and any others are ignored.
          Element child = getLastChildElement((Element)params.item(j));
          Expression childExpr = createExpressionNode(ectx, child);
          args.add(childExpr);
        }
      }
      Token.TYPE ty = ectx.functorToTokenType(funcName);
      // An _AND_ or _OR_ with more than two parameters becomes the AND or OR function token, so
      // three parameters go through createFunctionExpression instead of the binary operator path.
      if ((ty == Token.TYPE._AND_ || ty == Token.TYPE._OR_) && params.getLength() > 2)
        ty = (ty == Token.TYPE._AND_)? Token.TYPE.AND : Token.TYPE.OR;
      // Tokens in FUNCTIONTOKENS go to createFunctionExpression and all others to
      // createOperatorExpression.
      if (Token.FUNCTIONTOKENS.contains(ty)) {
          expr = createFunctionExpression(ty, args, ectx);
      }
      else
        expr = createOperatorExpression(ty, args, ectx);
    }
    // handle terminal values like <field> or <literal>
    else {
      String terminalValue = xptElem.getTextContent();
      if ("field".equals(nodeName)) {
        // A field's node class follows the data type the context reports for that name: number
        // types give a number node, DATE a date node, and any other type a text node.
        ExpressionContext.DATA_TYPE dty = ectx.getVariableDataType(terminalValue);
        if (ExpressionContext.NUMBER_TYPES.contains(dty))
          expr = new NumberOperator(ectx, terminalValue, false);
        else if (dty == ExpressionContext.DATA_TYPE.DATE)
          expr = new DateOperator(ectx, terminalValue, false);
        else
          expr = new TextOperator(ectx, terminalValue, false);
        ectx.addFieldVariable(expr);  // used to track unique field references
      } else if ("literal".equals(nodeName)) {
        // The literal type must be text, number or date, and any other value leaves expr null;
        // literals are constants, so none is registered as a field.
        String tt = xptElem.getAttribute("type");
        if ("text".equals(tt))
          expr = new TextOperator(ectx, terminalValue, true);
        else if ("number".equals(tt))
          expr = new NumberOperator(ectx, terminalValue, true);
        else if ("date".equals(tt))
          expr = new DateOperator(ectx, terminalValue, true);
      }
    }
    return expr;
  }
}
