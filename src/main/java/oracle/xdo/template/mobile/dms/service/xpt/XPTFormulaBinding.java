/*
 * Works out how one template element's value is bound and computed; the element is a binding, a
 * data table column, a cell, a measure item or a row or column header. The constructor first reads
 * the binding info (select, sort order, sort priority, label), then the element's formula. From
 * the formula it gathers the absolute field paths it reads and a value type. When the business
 * context does not use the new formula, the formula becomes an old-path value expression (a unary
 * or binary functor, a field or a literal). Otherwise it becomes an expression handler. The flags
 * set along the way (functor, field binding, simple aggregation, integer rendering, literal,
 * running total) are read back through the getters.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.impl.AggregateFunctionExpression;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XPTFormulaBinding implements IData
{
  /**
   * A sorted set, so firstBindingField yields the alphabetically smallest path. It holds only
   * "/"-prefixed paths, or the binding select when there is no formula.
   */
  protected Set<String> mFieldPaths      = new TreeSet<String>();
  protected BusinessContext mBusinessContext = null;

  /**
   * Built only on the old formula path; it stays null on the new path and for position functions.
   */
  IValueExpression mValueExpression = null;
  /**
   * Set only on the new formula path.
   */
  Expression mExpression      = null;
  
  /**
   * Set for COUNT and COUNT_DISTINCT, and for SUM, MAX and MIN over INTEGER, LONG or BOOLEAN
   * fields on the old path. On the new path it is set for simple COUNT and COUNTD aggregations.
   */
  boolean bRenderInteger      = false;
  boolean bIsSimpleAggregation = false;
  String    mBindingSelect       = null;
  String    mBindingSortOrder    = null;

  boolean bIsFunctor             = false;

  /**
   * Set only on the old path: the functor's type, or CONSTANT for a literal.
   */
  FUNC_TYPE mFunc_Type         = null;
  
  boolean bIsFieldBinding        = false;

  /**
   * May become null when a field path is missing from the business context's field-type map.
   */
  protected TYPE    mType        = TYPE.STRING;

  XMLElement   mXptFormula   = null;
  
  /**
   * Gets a "_" and a counter suffix in the constructor, or is replaced by "position" for a
   * position function.
   */
  String mFormulaName        = "formulaName";
  
  /**
   * Shared by all instances and bumped once per construction, so each formula name gets a
   * different suffix.
   */
  private static int sFormulaCount = 0;
  
  BindingInfo mBindingInfo      = null;
  
  /**
   * Created only when an element without a binding child gives field elements. It maps each field
   * text to a binding info with no sort order and priority 0.
   */
  Map<String,BindingInfo>    mBindingInfoMap = null;
  
  String mBindingFieldLabel       = null;
  
  boolean bHasRunningTotal = false;
  
  private boolean bIsLiteral = false; 
  
  ExpressionHandler mExpressionHandler = null;
  
  public ExpressionHandler getExpressionHandler()
  {
    return mExpressionHandler;
  }
  
  public boolean isLiteral()
  {
    return bIsLiteral;
  }
  
  /**
   * The container is either a binding itself or holds one as its first binding child. Headers also
   * get an expression handler from their formula; a formula error there is printed and leaves the
   * handler null.
   */
  private void setBindingInfo(XMLElement bindingContainer)
  {
    XMLElement binding = bindingContainer;
    String tag = binding.getTagName();
    if(!tag.equals("binding"))
      binding = DMSXmlUtil.getFirstChildByTagName("binding", bindingContainer);

    Element xptFormula = DMSXmlUtil.getFirstElementByTagName("formula", bindingContainer);
    
    // row and column headers carry their own formula
    if(xptFormula != null &&
      (tag.equals("RowHeader") ||
       tag.equals("ColumnHeader")))
      try
      {
        mExpressionHandler = mBusinessContext.createExpressionHandler((XMLElement)xptFormula);
      }
      catch (FormulaException e)
      {
        e.printStackTrace();
      }
               
    // With no binding, only the three tags below gather field bindings, and only a DataTableColumn
    // gets a binding info. Any other tag leaves mBindingInfo null.
    if(binding == null)
    {
      // for data table columns, cells and measure items the binding can be null,
      // so all formula fields are collected in the binding info map
      if(tag.equals("DataTableColumn") || tag.equals("cell") || tag.equals("MeasureItem"))
      {
        List<XMLElement> formulaFields = DMSXmlUtil.getXMLElementsByTagName("field", bindingContainer);

        updateBindingInfoMap(formulaFields);
        
        if(tag.equals("DataTableColumn"))
        {
          // The first DataTableField child gives the field ID (its text) and the sort attributes.
          XMLElement df = DMSXmlUtil.getChildrenByTagName("DataTableField",bindingContainer).get(0);
          String fldID = df.getText();
          String sortOrder = df.getAttribute("sortOrder");
          String pri = df.getAttribute("sortPriority");
          // The default priority is 1000, and zero or negative values are turned back into 1000.
          // For example, "0" gives 1000, "3" gives 3, and an empty or missing attribute gives
          // 1000. Non-numeric text makes Integer.valueOf throw NumberFormatException.
          int sortPriority = 1000; 
          if(pri != null && pri.length() > 0)
          {
            sortPriority = Integer.valueOf(pri);
            if(sortPriority <= 0)
              sortPriority = 1000;
          }       
          mBindingInfo = new BindingInfo(fldID, sortOrder, sortPriority);
        }

      }
    }
    else
    {
      String bindingSelect = binding.getAttribute("select");
      String bindingSortOrder = binding.getAttribute("sortOrder");
      String bindingSortPriority = binding.getAttribute("sortPriority");
      mBindingFieldLabel = binding.getAttribute("label");
      int sortPriority = 1000; 
      if(bindingSortPriority != null && bindingSortPriority.length() > 0)
      {
        sortPriority = Integer.valueOf(bindingSortPriority);
        if(sortPriority <= 0)
          sortPriority = 1000;
      }       
      mBindingInfo = new BindingInfo(bindingSelect, bindingSortOrder, sortPriority);          
    }

  }  
  
  public boolean hasBindingFieldLabel()
  {
    return mBindingFieldLabel!= null && mBindingFieldLabel.length() > 0;
  }
  
  public String getBindingFieldLabel()
  {
    return mBindingFieldLabel;
  }
  
  /**
   * Empty field text is skipped. A repeated path replaces the earlier entry.
   */
  void updateBindingInfoMap(XMLElement field)
  {
    if(mBindingInfoMap == null)
      mBindingInfoMap = new TreeMap<String,BindingInfo>();
    String fldTxt = field.getText();
    if(fldTxt != null && fldTxt.length() > 0)
    {
      BindingInfo bnd = new BindingInfo(fldTxt, null,0);
      mBindingInfoMap.put(fldTxt, bnd);
    }
  }
    
  
  void updateBindingInfoMap(List<XMLElement> fields)
  {
    if(fields!= null && fields.size() > 0)
    {
      for(XMLElement field : fields)
      {
        updateBindingInfoMap(field);
      }
    }
  }  
  
  /**
   * Prefers the smallest gathered path and falls back to mBindingSelect, which may be null.
   */
  public String firstBindingField()
  {
    return mFieldPaths!= null && mFieldPaths.size() > 0 ? mFieldPaths.iterator().next() : mBindingSelect;
  }
    
  public XPTFormulaBinding(XMLElement xptFormulaBindingContainer, 
                           BusinessContext        businessContext,
                           String                 formulaName)
  {
    // For example, with the counter at 4, the name "total" becomes "total_5"; a null or empty name
    // becomes "formulaName_5".
    if(formulaName != null && formulaName.length() > 0)
      mFormulaName = formulaName;
    // make formula names unique
    mFormulaName += "_"+(++sFormulaCount);

    
    mBusinessContext = businessContext;
    // Must run first, because the type lookup and the no-formula branch below read mBindingInfo.
    setBindingInfo(xptFormulaBindingContainer);
    String tag = xptFormulaBindingContainer.getTagName();
    // businessContext must be non-null here. Its field-type map supplies every type looked up
    // below.
    Map<String,TYPE> fieldTypes = businessContext.getFieldTypes();     
    // In both cases only the first direct formula child is taken.
    if(tag.equals("binding"))
    {
      NodeList formulaList = xptFormulaBindingContainer.getChildrenByTagName("formula");
      if(formulaList != null && formulaList.getLength() > 0)
        mXptFormula = (XMLElement)formulaList.item(0);
    }
    else
    {
      NodeList formulaList = xptFormulaBindingContainer.getChildrenByTagName("formula");
      if(formulaList != null && formulaList.getLength() > 0)
        mXptFormula = (XMLElement)formulaList.item(0);
    }

    if(mXptFormula != null)
    {
      NodeList functionList = mXptFormula.getChildrenByTagName("function");
      // Only a function element directly under the formula makes this a functor.
      bIsFunctor = (functionList != null && functionList.getLength() > 0);
      String runningTotalFlag = mXptFormula.getAttribute("runningTotal");
      if("true".equals(runningTotalFlag)) {
        bHasRunningTotal = true;
      }
      
      // getElementsByTagName searches all descendants, so fields nested inside functions and
      // parameters are gathered too. Relative paths are left out.
      NodeList flds = mXptFormula.getElementsByTagName("field");
      if(flds != null && flds.getLength() > 0)
      {
        for(int j=0;j<flds.getLength();j++)
        {
          String fieldPath = ((XMLElement)flds.item(j)).getText();
          if(fieldPath != null && 
             fieldPath.startsWith("/"))
            mFieldPaths.add(fieldPath);
        }
        // The type comes from the alphabetically first field, else from the binding's select; a
        // path absent from the field-type map yields a null type. With neither, it stays as it was.
        String typeField = firstBindingField();
        if(typeField != null)
          mType = fieldTypes.get(typeField);
      }
      else
      {
        // Without any field element, the type comes from the binding select, or is STRING when
        // there is no binding info.
        if(mBindingInfo != null)
          mType = fieldTypes.get(mBindingInfo.getBindingSelect());
        else
          mType = TYPE.STRING;  
      }
      
      if(!mBusinessContext.useNewFormula())
      {
        if(bIsFunctor)
        {
          // The first function child is the outermost functor. For a position function,
          // createExpression returns null and renames the formula to "position".
          XMLElement functor = (XMLElement)functionList.item(0);
          mFunc_Type = XPTExpression.getFuncType(functor);
          mValueExpression = createFunctorFormula(functor);
          
          // AVG is the only aggregation left out, so an average never gets a binding select here.
          bIsSimpleAggregation = mFunc_Type == FUNC_TYPE.COUNT || mFunc_Type == FUNC_TYPE.COUNT_DISTINCT  
                                 || mFunc_Type == FUNC_TYPE.SUM || mFunc_Type == FUNC_TYPE.MAX || mFunc_Type == FUNC_TYPE.MIN;
            
          if(bIsSimpleAggregation)
            mBindingSelect = firstBindingField();
          
          // For example, SUM over an INTEGER field renders as an integer, while SUM over a DOUBLE
          // field and any AVG do not.
          if(mFunc_Type == FUNC_TYPE.COUNT || mFunc_Type == FUNC_TYPE.COUNT_DISTINCT ||                       
             ((mFunc_Type == FUNC_TYPE.SUM || mFunc_Type == FUNC_TYPE.MAX || 
               mFunc_Type == FUNC_TYPE.MIN) && 
              (mType == TYPE.INTEGER || mType == TYPE.LONG || mType == TYPE.BOOLEAN)))
            bRenderInteger = true;
        }
        else
        {
          // A formula that is only a field makes a field binding. The field's text becomes the
          // select, and its type replaces the one found above; the type is null for a path missing
          // from the map.
          NodeList childflds = mXptFormula.getChildrenByTagName("field");
          if(childflds != null && childflds.getLength() > 0)
          {
            bIsFieldBinding = true;
            XMLElement dataField = (XMLElement)childflds.item(0);
            mBindingSelect = dataField.getText();
            mType = fieldTypes.get(mBindingSelect);
            IData.FUNC_TYPE funcType = FUNC_TYPE.FIELD;
            mValueExpression = new XPTUnaryExpression(funcType,mType,mType,formulaName,
                                                      firstBindingField());
          }
          else
          {
            // A literal gives a constant value holder, whose type comes from the literal's type
            // attribute. A formula with neither a field nor a literal child leaves
            // mValueExpression null.
            NodeList literals =  mXptFormula.getChildrenByTagName("literal");
            if(literals != null && literals.getLength() > 0)
            {
              XMLElement literal = (XMLElement)literals.item(0);
              mValueExpression = createLiteralExpression(literal);  
              mFunc_Type = FUNC_TYPE.CONSTANT;
              bIsLiteral = true;
            }
          }

        }
      }
      else
      {
        // if formula is not a position function call
        if(!isPositionFunction(mXptFormula))
        {
          try
          {
            // Unlike header formulas in setBindingInfo, a formula error here is rethrown as
            // IllegalStateException.
            mExpressionHandler = mBusinessContext.createExpressionHandler(mXptFormula);
            mExpression = mExpressionHandler.getExpression(); 
            bIsLiteral = mExpression.isConstant();
            
            if(!mExpression.isFunctionExpression())
            {
              // A lone non-constant terminal is treated as a named formula, as the comment below
              // says.
              if(mExpression.isTerminal() && !mExpression.isConstant())
              {
                // a named formula; its name is used as the binding select
                bIsFieldBinding = true;
                mBindingSelect = mExpression.getTerminalValue();
              }              
            }
            else // if expression is a function
            {
              if(mExpression.isAggregation())
              {
                // if this is a simple aggregation 
                if(((AggregateFunctionExpression)mExpression).isSimple())
                {
                  bIsSimpleAggregation = true;
                  mBindingSelect = firstBindingField();
                  
                  // Only simple COUNT and COUNTD aggregations render as integers on this path;
                  // other simple aggregations keep their own type.
                  if(mExpression.getTokenType() == Token.TYPE.COUNT ||
                     mExpression.getTokenType() == Token.TYPE.COUNTD)
                    bRenderInteger = true;
                }
              }
            }
            
          }
          catch (FormulaException e)
          {
            throw new IllegalStateException(e);
          }
        } 
        else
        {
          // A position formula gets no expression handler or expression.
          mFormulaName = "position";
        }
      }
    }
    else
    {
      // With no formula the binding select is the whole value; it may still be null, and then it
      // is neither added to the field set nor made into an expression.
      if(mBindingSelect == null && mBindingInfo != null)
        mBindingSelect = mBindingInfo.getBindingSelect();
      
      if(mBindingSelect != null)
        mFieldPaths.add(mBindingSelect);
      // The binding counts as a field binding even when the select is null.
      bIsFieldBinding = true;
      if(mBindingSelect != null && mBusinessContext.useNewFormula())
      {
        try
        {
          // A formula error here is printed, and the handler and expression stay null.
          mExpressionHandler = mBusinessContext.createExpressionHandler(mBindingSelect);
          mExpression = mExpressionHandler.getExpression();
          
        }
        catch (FormulaException e)
        {
          e.printStackTrace();
        }
      }
       
    }
  }
  
  private boolean isPositionFunction(XMLElement formula)
  {
    Element elem = DMSXmlUtil.getFirstElementByTagName("function", formula);
    // DOM getAttribute gives an empty string, not null, for a missing name, so the equals call
    // needs no null check.
    if(elem!= null &&
       elem.getAttribute("name").equals("position"))
      return true;
    return false;
  }
  
  public Expression getExpression()
  {
    return mExpression;
  }
  
  public boolean isSimpleAggregation()
  {
    return bIsSimpleAggregation;
  }
  
  public boolean hasRunningTotal() {
    return bHasRunningTotal;
  }
  
  public BindingInfo getBindingInfo()
  {
    return mBindingInfo;
  }
  
  public IValueExpression getValueExpression()
  {
    return mValueExpression;
  }
  
  public String getFormulaName(){
    return mFormulaName;
  }

  public String getBindingSelect()
  {
    return mBindingSelect;
  }
  
  private IValueExpression createLiteralExpression(XMLElement literal)
  {
    // This changes mType as a side effect. Any expression built after it (such as the right
    // operand of a binary) takes the literal's type as its argument type.
    mType = XSL2TYPE.get(literal.getAttribute("type"));
    return new XPTValueHolder(mType,mType,literal.getText()); 
  }
  
  private IValueExpression createFunctorFormula(XMLElement functor) 
  {
    return createExpression(functor, mFormulaName);
  }
  
  private IValueExpression createBinaryExpression(XMLElement functor, String formulaName)
  {
    // Only the first two parameter children are used, left then right. The result type is always
    // DOUBLE.
    NodeList params = functor.getChildrenByTagName("parameter");
    XMLElement lhsParam = (XMLElement)params.item(0);
    XMLElement rhsParam = (XMLElement)params.item(1);
    IValueExpression lhsExpr = createParameterValueExpression(lhsParam, formulaName);
    IValueExpression rhsExpr = createParameterValueExpression(rhsParam, formulaName);
    
    FUNC_TYPE funcType = XPTExpression.getFuncType(functor);
    return new XPTBinaryExpression(funcType,mType,TYPE.DOUBLE,lhsExpr,rhsExpr,formulaName);
  }
  
  private IValueExpression createParameterValueExpression(XMLElement param, String formulaName)
  {
    IValueExpression valueExpression = null;
    // The operand is the parameter's first element child. A tag other than literal, field or
    // function gives a null operand expression.
    XMLElement operand = getParameterOperand(param);
    if(operand.getTagName().equals("literal"))
    {
      valueExpression = createLiteralExpression(operand);
    }
    else if(operand.getTagName().equals("field"))
    {
      String arg = operand.getText();
      valueExpression = new XPTUnaryExpression(FUNC_TYPE.FIELD,mType,TYPE.DOUBLE,formulaName,arg);
    }
    else if(operand.getTagName().equals("function"))
    {
      valueExpression = createExpression(operand, formulaName);
    }
    return valueExpression;
  }  

  /**
   * Returns the text of the functor's first direct field child.
   */
  String getUnaryFunctorArgument(XMLElement functor)
  {
    XMLElement fieldElem = DMSXmlUtil.getFirstChildByTagName("field", functor);
    return fieldElem.getText();
  }
  
  /**
   * Nested calls overwrite mValueExpression. The outermost call assigns it last, so it ends up
   * holding the whole tree.
   */
  private IValueExpression createExpression(XMLElement functor, String formulaName)
  {
    String functionName = functor.getAttribute("name");
    if("position".equals(functionName)) {
        mFormulaName = functionName;
        return null;
    }
    
    if(XPTExpression.isUnary(functor))
    {
      FUNC_TYPE funcType = XPTExpression.getFuncType(functor.getAttribute("name"));
      // COUNT and COUNT_DISTINCT give INTEGER results; every other unary functor gives DOUBLE.
      TYPE resType = funcType == FUNC_TYPE.COUNT || funcType == FUNC_TYPE.COUNT_DISTINCT ? TYPE.INTEGER : TYPE.DOUBLE;
      String argPath = getUnaryFunctorArgument(functor);     
      mValueExpression = new XPTUnaryExpression(funcType,mType,resType,formulaName,argPath);
    }
    else
    {
      mValueExpression = createBinaryExpression(functor, formulaName);
    }
    return mValueExpression;
  }
  
  private static XMLElement getParameterOperand(XMLElement param)
  {
    // Text and whitespace nodes are skipped. The result is null when the parameter has no element
    // child.
    NodeList li = param.getChildNodes();
    XMLElement operand = null;
    if(li != null)
      for(int i=0;i<li.getLength();i++)
      {
        if(li.item(i) instanceof Element)
        {
          operand = (XMLElement)li.item(i);
          break;
        }
      }
    return operand; 
  }
  
  public IValueExpression evaluate(Map<String,Object> bindingValues)
  {
    // Works only on the old formula path, where mValueExpression was built.
    return mValueExpression.evaluate(bindingValues);
  }

  public Set<String> getUsedDataFields()
  {
    // Returns the set itself, not a copy.
    return mFieldPaths;
  }

  public boolean isFunctor()
  {
    return bIsFunctor;
  }

  public boolean isFieldBinding()
  {
    return bIsFieldBinding;
  }

  public TYPE getType()
  {
    // On the new path the expression's data type decides. NUMBER and DOUBLE map to DOUBLE, and any
    // type not listed maps to STRING.
    if(mBusinessContext.useNewFormula() && mExpressionHandler != null)
    {
      Expression expr = mExpressionHandler.getExpression();
      ExpressionContext.DATA_TYPE ty = expr.getDataType();
    switch(ty)
    {
      case DATE :
         return TYPE.DATE;
      case DOUBLE :
         return TYPE.DOUBLE;
      case NUMBER :
         return TYPE.DOUBLE;
      case LONG :
         return TYPE.LONG;
      case INTEGER :
         return TYPE.INTEGER;
      default :
        return TYPE.STRING;
    }
    }
    
    if (bIsFunctor) {
      // A functor without a value expression (a position function) reports INTEGER.
      return mValueExpression == null ? TYPE.INTEGER : mValueExpression.getResultType();
    }
    else {
      // May be null when the field type was not found.
      return mType;
    } 
  }

  public FUNC_TYPE getFuncType()
  {
    return mFunc_Type;
  }
  
  public void setViewFieldIndex(int viewFieldIndex){
      // Needs a binding info, which exists only when the element had a binding or was a data table
      // column.
      mBindingInfo.setViewFieldIndex(viewFieldIndex);
  }
  
  public int getViewFieldIndex(){
      return (mBindingInfo.getViewFieldIndex());
  }

    public boolean renderInteger() {
        return bRenderInteger;
    }
}
