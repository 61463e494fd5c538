/*
 * Holds the ordered conditions read from the condition children of a conditional-formatting
 * element. It finds the first condition that a value satisfies and returns that condition's CSS
 * attributes, either as a map or as a "name:value;" style string. The constructor builds the
 * conditions and records the field IDs they read in mUsedFields, which XPTDataField merges into
 * its own used fields. Every lookup scans in document order and stops at the first match, so
 * earlier conditions take precedence. When there are no condition children, mConditions stays null
 * and every lookup returns null.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.formula.DataField;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class XPTConditionalFormatting
{
  XMLElement mXptElement = null;
  /**
   * Null, not empty, when the element has no condition children, which is why every method checks
   * it for null first.
   */
  List<XPTCondition> mConditions = null;
  /**
   * One entry per condition plus any path-like second operands, in condition order, with
   * duplicates kept.
   */
  List<String> mUsedFields = new ArrayList<String>();
  /**
   * XPTDataField reads this field directly to decide whether to call convertTextIndentToPadding.
   */
  boolean bHasTextIndent = false;
  
  public XPTConditionalFormatting(XMLElement xptElement, BusinessContext businessContext)
  {
    mXptElement = xptElement;
    NodeList conditions = xptElement.getChildrenByTagName("condition");
    if (conditions != null && conditions.getLength()>0) {
      mConditions = new ArrayList<XPTCondition>();
      for (int j=0; j < conditions.getLength(); j++) {
        XMLElement condition = (XMLElement)conditions.item(j);
        mConditions.add(new XPTCondition(condition, businessContext));
      }
    }
    if (mConditions != null) {
      for (XPTCondition cond: mConditions) {
        if (cond.hasTextIndent()) {
          bHasTextIndent = true;
        }
        mUsedFields.add(cond.getFieldID());
        String fld = cond.getSecondFieldID();
        // Only a second operand starting with "/" counts as a field path; any other second operand
        // is not recorded.
        if (fld != null && fld.startsWith("/")) {
          mUsedFields.add(fld);
        }
      }
    }
  }
  
  public List<String> getUsedFields() {
    return mUsedFields;
  }

  /**
   * Returns null rather than an empty list when there are no conditions, and one binding per
   * condition, so a field tested twice yields two bindings.
   */
  public List<BindingInfo> getBindingInfoList()
  {
    List<BindingInfo> bindings = null;
    if (mConditions != null && mConditions.size() > 0) {
      bindings = new ArrayList<BindingInfo>(mConditions.size());
      for (XPTCondition cond: mConditions) {
        String fld = cond.getFieldID();
        bindings.add(new BindingInfo(fld));
      }
    }
    return bindings;
  }
  
  public void convertTextIndentToPadding(String containerPadding)
  {
    if (mConditions!=null) {
      for (XPTCondition cond: mConditions) {
        if (cond.hasTextIndent()) {
          cond.convertTextIndentToPadding(containerPadding);
        }
      }
    }
  }
  
  /**
   * Returns the matching condition's own attribute map, whereas the value-based overloads return a
   * sorted TreeMap built from it.
   */
  public Map<String, String> getConditionalStyling(int index, Map<String, ? extends DataField> idfvs)
  {
    Map<String, String> styling = null;
    if (mConditions != null) {
      for (int i = 0; i < mConditions.size(); i++)
      {
        XPTCondition cond = mConditions.get(i);
        if (cond.evaluate(index, idfvs)) {
          styling = cond.getCSSAttributes();
          break;
        }
      }
    }
    return styling;
  }

  public boolean hasConditions()
  {
    return mConditions != null && mConditions.size()>0;
  }
  
  /**
   * Uses the same first-match scan as getConditionalStyling(int, Map) but returns the condition
   * itself.
   */
  public XPTCondition getSatisfiedCondition(int index, Map<String, ? extends DataField> idfvs)
  {
    if (mConditions != null) {
      for (int i = 0; i < mConditions.size(); i++)
      {
        XPTCondition condition = mConditions.get(i);
        if (condition.evaluate(index, idfvs)) {
          return condition;
        }
      }
    }
    return null;
  }
  
  /**
   * Dispatches on the value's class: a Number goes through the typed comparisons, a Date through
   * the date comparison, and anything else through its toString form.
   */
  public XPTCondition getSatisfiedCondition(Object value)
  {
    if (value==null || mConditions == null) {
      return null;
    }
    if (value instanceof Number) {
      Number val = (Number)value;      
      for (int i=0; i< mConditions.size(); i++) {
        XPTCondition cond = mConditions.get(i);
        IData.TYPE type = cond.getType();
        switch (type)
        {
           // Any type other than INTEGER or LONG is compared as a double; for example, 3.7 is
           // tested as 3.7 here but as 3 under INTEGER, because intValue truncates.
           default:
          case DOUBLE:
          {
            if (cond.evaluate(val.doubleValue())) {
              return cond;
            }
            break;
          }
          case INTEGER:
          {
            if (cond.evaluate(val.intValue())) {
              return cond;
            }
            break;
          }
          case LONG:
          {
            if (cond.evaluate(val.longValue())) {
              return cond;
            }
            break;
          }
        }
      } // for
    } else if (value instanceof Date) {
      Date val = (Date)value;
      for (int i=0; i< mConditions.size(); i++) {
        XPTCondition cond = mConditions.get(i);
        if (cond.evaluate(val)) {
          return cond;
        }
      } //for
    } else {
      String val = value.toString();
      for (int i=0; i< mConditions.size(); i++) {
        XPTCondition cond = mConditions.get(i);
        if (cond.evaluate(val)) {
          return cond;
        }
      } //for
    }
    return null;
  }
  
  public String getStyleValue(XPTCondition condition)
  {
    String style = null;
    if (condition != null) {
      // The TreeMap orders properties by name, so {color=red, background-color=yellow} renders as
      // "background-color:yellow;color:red;".
      Map<String, String> styling = new TreeMap<String, String>(condition.getCSSAttributes());
      style = getStyleValue(styling);
    }
    return style;
  }
  
  public Map<String, String> getConditionalStyling(XPTCondition condition)
  {
    Map<String, String> styling = null;
    if (condition != null) {
      styling = new TreeMap<String, String>(condition.getCSSAttributes());
    }
    return styling;
  }

  public Map<String, String> getConditionalStyling(String val)
  {
    Map<String, String> styling = null;
    if (mConditions != null) {
      for (int i = 0; i < mConditions.size(); i++)
      {
        XPTCondition cond = mConditions.get(i);
        if (cond.evaluate(val)) {
          styling = new TreeMap<String, String>(cond.getCSSAttributes());
          break;
        }
      }
    }
    return styling;
  }
  
  /**
   * val must be non-null because its numeric accessors are called for the first condition; the
   * type dispatch matches getSatisfiedCondition(Object).
   */
  public Map<String, String> getConditionalStyling(Number val)
  {
    Map<String, String> styling = null;
    if (mConditions != null) {
      for (int i = 0; i < mConditions.size(); i++)
      {
        XPTCondition cond = mConditions.get(i);
        IData.TYPE type = cond.getType();
        boolean bOK = false;
        switch (type)
        {
          default:
          case DOUBLE:
          {
            bOK = cond.evaluate(val.doubleValue());
            break;
          }
          case INTEGER:
          {
            bOK = cond.evaluate(val.intValue());
            break;
          }
          case LONG:
          {
            bOK = cond.evaluate(val.longValue());
            break;
          }
        }
        if (bOK) {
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
   * Iterates the condition's map in that map's own order; it is not sorted through a TreeMap
   * first.
   */
  public String getConditionalStyleValue(int index, Map<String, ? extends DataField> idfvs)
  {
    Map<String, String> styling = getConditionalStyling(index, idfvs);
    StringBuffer sbf = null;
    if (styling != null) {
      sbf = new StringBuffer();
      for (Map.Entry<String,String> ent:styling.entrySet()) {
        sbf.append(ent.getKey()+":"+ent.getValue()+";");
      }
    }
    return sbf!=null?sbf.toString():null;
  }
  
  /**
   * A null map gives null, an empty map gives "", and each entry becomes "name:value;" with no
   * spaces.
   */
  public String getStyleValue(Map<String,String> styleMap) {
    StringBuffer sbf = null;
    if (styleMap != null) {
      sbf = new StringBuffer();
      for (Map.Entry<String,String> ent:styleMap.entrySet()) {
        sbf.append(ent.getKey()+":"+ent.getValue()+";");
      }
    }
    return sbf!=null?sbf.toString():null;
  }
  
}
