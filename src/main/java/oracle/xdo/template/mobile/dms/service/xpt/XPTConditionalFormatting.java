/*
 * Parses the condition children of a conditionalFormatting element into an ordered list of
 * XPTCondition objects, then picks the first condition that matches a row or a value and returns
 * its CSS attributes, either as a map or as a "name:value;" string. The constructor builds the
 * list and, in the same pass, records the data fields the conditions read and whether any
 * condition carries a text indent. Callers either ask for styling directly (with a row index and
 * field values, a Number or a String), or first fetch the satisfied condition and then turn it
 * into styling with getStyleValue or getConditionalStyling(XPTCondition). When the element has no
 * condition children the list stays null, most lookups return null, and
 * getConditionExpressionHandlers returns an empty list.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xdo.template.mobile.dms.formula.DataField;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.impl.ExpressionHandlerImpl;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class XPTConditionalFormatting
{
  /**
   * Receives the warnings logged when a condition's formula fails in
   * getSatisfiedCondition(Object).
   */
  protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.render");
  
  XMLElement mXptElement = null;
  /**
   * Null, not empty, when there are no condition elements, so every method checks for null before
   * iterating.
   */
  List<XPTCondition> mConditions = null;
  /**
   * Filled once in the constructor; it may hold duplicates, because two conditions on the same
   * field each add that field.
   */
  List<String> mUsedFields = new ArrayList<String>();
  /**
   * Read directly by XPTDataField to decide whether convertTextIndentToPadding has to be called.
   */
  boolean bHasTextIndent = false;

  public XPTConditionalFormatting(XMLElement xptElement, BusinessContext businessContext)
  {
    mXptElement = xptElement;
    NodeList conditions = xptElement.getChildrenByTagName("condition");
    if ( conditions != null && conditions.getLength() > 0 )
    {
      mConditions = new ArrayList<XPTCondition>();
      // Document order is kept because every lookup returns the first matching condition, so an
      // earlier condition wins over a later one that also matches.
      for ( int j = 0; j < conditions.getLength(); ++j )
      {
        XMLElement condition = (XMLElement)conditions.item(j);
        mConditions.add( new XPTCondition(condition, businessContext));
      }
    }
    if ( mConditions != null )
    {
      for ( XPTCondition cond : mConditions )
      {
        if ( cond.hasTextIndent() )
        {
          bHasTextIndent = true;
        }
        // A plain comparison adds its field ID, and adds its second operand only when that operand
        // starts with "/"; an operand such as "100" is skipped. An expression condition reports
        // its own used fields instead.
        if ( ! cond.useExpression() )
        {
          String fld = cond.getFieldID();
          if ( fld != null && !fld.isEmpty() )
            mUsedFields.add(fld);
          fld = cond.getSecondFieldID();
          if ( fld != null && fld.startsWith("/") )
            mUsedFields.add(fld);          
        }
        else
          {
            mUsedFields.addAll(cond.getUsedFields());
          }
      }
    }
  } // end of function XPTConditionalFormatting

  public List<String> getUsedFields()
  {
    return mUsedFields;
  } // end of function getUsedFields

  /**
   * Builds one BindingInfo per condition, in condition order, from the first field ID even for
   * expression conditions; returns null rather than an empty list when there are no conditions.
   */
  public List<BindingInfo> getBindingInfoList()
  {
     List<BindingInfo> bindings = null;
     if ( mConditions != null && mConditions.size() > 0 )
     {
       bindings = new ArrayList<BindingInfo>(mConditions.size());
       for ( XPTCondition cond : mConditions )
       {
         String fld = cond.getFieldID();
         bindings.add(new BindingInfo(fld));
       }
     }
     return bindings;
  } // end of function getBindingInfoList
  
  /**
   * Passes the container's padding only to conditions that have a text indent; the other
   * conditions are left untouched.
   */
  public void convertTextIndentToPadding(String containerPadding)
  {
    if ( mConditions != null )
    {
      for ( XPTCondition cond : mConditions )
      {
        if ( cond.hasTextIndent() )
        {
          cond.convertTextIndentToPadding(containerPadding); 
        }
      }
    }
  }

  /**
   * Evaluates the conditions in order against the row at index, using the supplied field values,
   * and returns the CSS map of the first that holds, or null if none holds. Unlike the other
   * overloads, the map is not wrapped in a TreeMap, so its key order is whatever the condition's
   * map has.
   */
  public Map<String, String> getConditionalStyling(int index, Map<String, ? extends DataField> idfvs)
  {
     Map<String, String> styling = null;
     if ( mConditions != null )
     {
       for ( int i = 0; i < mConditions.size(); ++i )
       {
         XPTCondition cond = mConditions.get(i);
         if ( cond.evaluate(index, idfvs) )
         {
           styling = cond.getCSSAttributes();
           break;          
         }
       }
     }
     return styling;
  }
    
  public boolean hasConditions()
  {
    return (mConditions != null && mConditions.size() > 0);
  }
  
  public XPTCondition getSatisfiedCondition(int index, Map<String, ? extends DataField> idfvs)
  {
    if ( mConditions != null )
    {
      for ( int i = 0; i < mConditions.size(); ++i )
      {
        XPTCondition condition = mConditions.get(i);
        if ( condition.evaluate(index, idfvs) )
        {
          return condition;         
        }
      }
    }
    return null;
  }

  /**
   * Dispatches on the value's Java type. A Number goes through a condition's expression handler
   * when it has one, and otherwise through a typed comparison chosen by the condition's data type.
   * A Date goes to the date evaluate overload, and any other value goes to the string overload
   * through toString. A null value or a missing condition list gives null.
   */
  public XPTCondition getSatisfiedCondition(Object value)
  {
    if ( value != null && mConditions != null )
    {
        if ( value instanceof Number )
        {
          Number val = (Number)value;
          for ( int i = 0; i < mConditions.size(); ++i )
          {
            XPTCondition cond = mConditions.get(i);
            // The handler is cast to the implementation class to reach evaluateWith, which
            // evaluates the expression against this single value. A result other than Boolean
            // true, or a FormulaException (logged as a warning), moves on to the next condition.
            ExpressionHandlerImpl eh = (ExpressionHandlerImpl)cond.getExpressionHandler();
            if ( eh != null )
            {
              try
              {
                Object v = eh.evaluateWith(value);
                if ( v instanceof Boolean && (Boolean)v)
                  return cond;
              }
              catch (FormulaException e)
              {
                sLog.warning(e.getMessage());
              }
            }
            else
            {
              IData.TYPE type = cond.getType();
              // When the condition type is null, the switch is skipped and the condition never
              // matches here, as in the overload that takes a Number.
              if ( type != null )
              switch ( type )
              {
                case DOUBLE:
                   if ( cond.evaluate(val.doubleValue()) )
                   {
                     return cond;                     
                   }
                   break;
                // The value is narrowed before the comparison; for example, 3.7 reaches an INTEGER
                // condition as 3 through intValue().
                case INTEGER:
                   if ( cond.evaluate(val.intValue()) )
                   {
                     return cond;                     
                   }
                   break;
                case LONG:
                   if ( cond.evaluate(val.longValue()) )
                   {
                     return cond;                     
                   }
                   break;
                // Any type other than DOUBLE, INTEGER and LONG compares the value as a double.
                default:
                   if ( cond.evaluate(val.doubleValue()) )
                   {
                     return cond;                     
                   }
                   break;
              }          
            }
          }
        }
        else if ( value instanceof java.util.Date )
        {
          Date val = (Date)value;
          for ( int i = 0; i < mConditions.size(); ++i )
          {
            XPTCondition cond = mConditions.get(i);
            if ( cond.evaluate(val) )
            {
              return cond;
            }
          }
        }
        else
        {
          // Values that are neither Number nor Date, such as a Boolean, are compared by their
          // string form.
          String val = value.toString();
          for ( int i = 0; i < mConditions.size(); ++i )
          {
            XPTCondition cond = mConditions.get(i);
            if ( cond.evaluate(val) )
            {
              return cond;
            }
          }          
        }
    }
    return null;
  }
  
  /**
   * Copying into a TreeMap sorts the properties by key, so "color" comes before "font-weight" in
   * the string; a null condition gives null.
   */
  public String getStyleValue(XPTCondition condition)
  {
    String style = null;
    if ( condition != null )
    {
      Map<String, String> styling = new TreeMap<String, String>(condition.getCSSAttributes());
      style = getStyleValue(styling);
    }
    return style;
  }

  public Map<String, String> getConditionalStyling(XPTCondition condition)
  {
    Map<String, String> styling = null;
    if ( condition != null )
    {
      styling = new TreeMap<String, String>(condition.getCSSAttributes());
    }
    return styling;
  }
  
  /**
   * String counterpart of the numeric lookup: the first matching condition wins, and its
   * attributes come back sorted by key.
   */
  public Map<String, String> getConditionalStyling(String val)
  {
    Map<String, String> styling = null;
    if ( mConditions != null )
    {
      for ( int i = 0; i < mConditions.size(); ++i )
      {
        XPTCondition cond = mConditions.get(i);
        if ( cond.evaluate(val) )
        {
           styling = new TreeMap<String, String>(cond.getCSSAttributes());
           break;
        }
      }
    }    
    return styling;
  }

  /**
   * Same type-driven narrowing as in getSatisfiedCondition(Object), but it never uses expression
   * handlers, and it returns a key-sorted copy of the attributes.
   */
  public Map<String, String> getConditionalStyling(Number val)
  {
    Map<String, String> styling = null;
    if ( mConditions != null )
    {
      for ( int i = 0; i < mConditions.size(); ++i )
      {
        XPTCondition cond = mConditions.get(i);
        IData.TYPE type = cond.getType();
        boolean bOK = false;
        // When the condition type is null, the switch is skipped and the condition never
        // matches here, as in the Object overload above.
        if ( type != null )
        switch ( type )
        {
          case DOUBLE:
             bOK = cond.evaluate(val.doubleValue());
             break;
          case INTEGER:
             bOK = cond.evaluate(val.intValue());
             break;
          case LONG:
             bOK = cond.evaluate(val.longValue());
            break;
          default:
             bOK = cond.evaluate(val.doubleValue());
             break;
        }
        if ( bOK )
        {
          styling = new TreeMap<String, String>(cond.getCSSAttributes());
          break;
        }
      }
    }    
    return styling;
  }


  public String getConditionalStyleValue(String val)
  {
    Map<String, String> styling = getConditionalStyling(val);
    return getStyleValue(styling);
  }
  
  public String getConditionalStyleValue(Number val)
  {
    Map<String, String> styling = getConditionalStyling(val);
    return getStyleValue(styling);
  }
  
  /**
   * Produces the same "key:value;" format as getStyleValue(Map), but over the unsorted map from
   * the row-based lookup, so the property order follows that map.
   */
  public String getConditionalStyleValue( int index,  Map<String, ? extends DataField> idfvs )
  {
    Map<String, String> styling = getConditionalStyling(index, idfvs);
    StringBuffer sbf = null;
    if ( styling != null )
    {
      Iterator<Map.Entry<String, String>> it = styling.entrySet().iterator();
      sbf = new StringBuffer();
      while( it.hasNext() )
      {
        Map.Entry<String,String> ent = it.next();
        sbf.append(ent.getKey() + ":" + ent.getValue() + ";");
      }
    }
    return sbf != null ? sbf.toString() : null;
  }
  
  /**
   * Joins the entries with no spaces, so {color=red, font-weight=bold} gives
   * "color:red;font-weight:bold;". A null map gives null, while an empty map gives an empty
   * string.
   */
  public String getStyleValue(Map<String, String> styleMap)
  {
    StringBuffer sbf = null;
    if ( styleMap != null )
    {
      Iterator<Map.Entry<String, String>> it = styleMap.entrySet().iterator();
      sbf = new StringBuffer();
      while( it.hasNext() )
      {
        Map.Entry<String,String> ent = it.next();
        sbf.append(ent.getKey() + ":" + ent.getValue() + ";");
      }
    }
    return sbf != null ? sbf.toString() : null;
  }
  
  /**
   * Returns the internal list itself, which is null when there are no conditions.
   */
  public List<XPTCondition> getConditionList()
  {
    return mConditions;
  }
  
  /**
   * Collects the handlers of only those conditions that have one; it always returns a list, which
   * is empty when no condition has a handler or there are no conditions.
   */
  public List<ExpressionHandler> getConditionExpressionHandlers()
  {
    List<ExpressionHandler> handlers = new ArrayList<ExpressionHandler>();
    if ( mConditions != null )
    {
      for ( XPTCondition cond : mConditions )
      {
        if ( cond.getExpressionHandler() != null )
        {
          handlers.add(cond.getExpressionHandler());
        }
      }
    }
    return handlers;
  }  
  
} // end of class XPTConditionalFormatting
