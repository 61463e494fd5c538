/*
 * Sorts the element's non-CSS attributes by prefix into three style maps: measure labels, subtotal
 * measure labels and total measure labels. Each map is keyed by the text after its prefix, and
 * every other attribute goes into an unclassified map. The constructor does this once, and the
 * getters return the live maps. Business context, context path, filter and used-field queries all
 * return null for this item.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xml.parser.v2.XMLElement;

public class XPTMeasureHeader
  extends XPTItem
{
  /**
   * TreeMaps keep the stripped keys in sorted order.
   */
  Map<String, String> mTotalMeasureLabelAttrs = new TreeMap<>();
  Map<String, String> mSubtotalMeasureLabelAttrs = new TreeMap<>();
  Map<String, String> mMeasureLabelAttrs = new TreeMap<>();
  Map<String, String> mUnclassifiedAttributes = new TreeMap<>();
  
  private boolean bDebugMode = false;
  
  public XPTMeasureHeader(XMLElement xptElement)
  {
    super(xptElement);
    init(this.bDebugMode);
  }
  
  public Map<String, String> getMeasureLabelAttributes()
  {
    return this.mMeasureLabelAttrs;
  }
  
  public Map<String, String> getTotalMeasureLabelAttributes()
  {
    return this.mTotalMeasureLabelAttrs;
  }
  
  public Map<String, String> getSubtotalMeasureLabelAttributes()
  {
    return this.mSubtotalMeasureLabelAttrs;
  }
  
  private void init(boolean debugPrint)
  {
    Map<String, String> attrs = getNonCSSAttributes();
    for (Map.Entry<String, String> ent : attrs.entrySet())
    {
      String key = ent.getKey();
      String val = ent.getValue();
      
      boolean bClassified = false;
      // The prefixes cannot shadow each other, since neither "subtotal-measure-label-" nor
      // "total-measure-label-" starts with "measure-label-", so the order of the tests does not
      // matter. For example, "total-measure-label-color" lands in the total map under "color".
      if (key.startsWith("measure-label-"))
      {
        this.mMeasureLabelAttrs.put(key.substring("measure-label-".length()), val);
        bClassified = true;
      }
      else if (key.startsWith("subtotal-measure-label-"))
      {
        this.mSubtotalMeasureLabelAttrs.put(key.substring("subtotal-measure-label-".length()), val);
        
        bClassified = true;
      }
      else if (key.startsWith("total-measure-label-"))
      {
        this.mTotalMeasureLabelAttrs.put(key.substring("total-measure-label-".length()), val);
        
        bClassified = true;
      }
      // A key that matches no prefix is kept whole.
      if (!bClassified) {
        this.mUnclassifiedAttributes.put(key, val);
      }
    }
    // Printing to standard output happens only in debug mode; bDebugMode starts false and is never
    // changed here, so the constructor passes false.
    if ((debugPrint) && 
      (debugPrint))
    {
      System.out.println("CSS ATTRS: \n" + getCSSAttributes());
      System.out.println("NON CSS ATTRS: \n" + getCSSAttributes());
      
      System.out.println("MEASURE LABEL: \n" + this.mMeasureLabelAttrs);
      System.out.println("SUBTOTAL MEASURE LABEL: \n" + this.mSubtotalMeasureLabelAttrs);
      
      System.out.println("TOTAL MEASURE LABEL\n" + this.mTotalMeasureLabelAttrs);
      
      System.out.println("UNCLASSIED: \n" + this.mUnclassifiedAttributes);
    }
  }
  
  @Override
  public BusinessContext getBusinessContext()
  {
    return null;
  }
  
  @Override
  public String getContextPath()
  {
    return null;
  }
  
  @Override
  public DMSFilter getFilter()
  {
    return null;
  }
  
  @Override
  public Set<String> getUsedDataFields()
  {
    return null;
  }
}
