/*
 * Parses a measure field's attributes into label text and label style maps for three levels: the
 * plain measure label, the subtotal label and the total label. The constructor also gives the CSS
 * attributes a right text alignment when none is set. If no measure label text was supplied, it
 * derives one from the field ID.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

public class XPTMeasureItem
  extends XPTAggregateField
{
  String mMeasureLabelText = "";
  Map<String, String> mMeasureLabelAttributes = new TreeMap<>();
  
  String mSubtotalMeasureLabelText = "";
  Map<String, String> mSubtotalMeasureLabelAttributes = new TreeMap<>();
  
  String mTotalMeasureLabelText = "";
  Map<String, String> mTotalMeasureLabelAttributes = new TreeMap<>();
  
  public XPTMeasureItem(XMLElement xptElement, BusinessContext businessContext)
  {
    super(xptElement, businessContext);
    
    Map<String, String> attrs = getAttributes();
    for (Map.Entry<String, String> ent : attrs.entrySet())
    {
      String k = ent.getKey();
      // The length check skips a bare prefix with nothing after it. The suffix "text" sets the
      // label text and any other suffix becomes a style entry. For example,
      // "measure-label-text"="Sales" sets the text, and "measure-label-color"="red" stores color
      // mapped to red.
      if ((k.startsWith("measure-label-")) && (k.length() > "measure-label-".length()))
      {
        String subKey = k.substring("measure-label-".length());
        String value = ent.getValue();
        if (subKey.equals("text")) {
          this.mMeasureLabelText = value;
        } else {
          this.mMeasureLabelAttributes.put(subKey, value);
        }
      }
      else if ((k.startsWith("subtotal-measure-label-")) && (k.length() > "subtotal-measure-label-".length()))
      {
        String subKey = k.substring("subtotal-measure-label-".length());
        String value = ent.getValue();
        if (subKey.equals("text")) {
          this.mSubtotalMeasureLabelText = value;
        } else {
          this.mSubtotalMeasureLabelAttributes.put(subKey, value);
        }
      }
      else if ((k.startsWith("total-measure-label-")) && (k.length() > "total-measure-label-".length()))
      {
        String subKey = k.substring("total-measure-label-".length());
        String value = ent.getValue();
        if (subKey.equals("text")) {
          this.mTotalMeasureLabelText = value;
        } else {
          this.mTotalMeasureLabelAttributes.put(subKey, value);
        }
      }
    }
    attrs = getCSSAttributes();
    String textAlign = attrs.get("text-align");
    // A missing or empty text-align is set to right in the map returned by getCSSAttributes.
    if ((textAlign == null) || (textAlign.length() == 0)) {
      attrs.put("text-align", "right");
    }
    // Falls back to DMSXmlUtil.element applied to the field ID when no non-empty measure label
    // text was given.
    if ((this.mMeasureLabelText == null) || (this.mMeasureLabelText.length() == 0))
    {
      String fldPath = getFieldID();
      this.mMeasureLabelText = DMSXmlUtil.element(fldPath);
    }
  }
  
  Map<String, String> getMeasureLabelAttributes()
  {
    return this.mMeasureLabelAttributes;
  }
  
  String getMeasureLabelText()
  {
    return this.mMeasureLabelText;
  }
  
  Map<String, String> getTotalMeasureLabelAttributes()
  {
    return this.mTotalMeasureLabelAttributes;
  }
  
  String getTotalMeasureLabelText()
  {
    return this.mTotalMeasureLabelText;
  }
  
  Map<String, String> getSubtotalMeasureLabelAttributes()
  {
    return this.mSubtotalMeasureLabelAttributes;
  }
  
  String getSubtotalMeasureLabelText()
  {
    return this.mSubtotalMeasureLabelText;
  }
}
