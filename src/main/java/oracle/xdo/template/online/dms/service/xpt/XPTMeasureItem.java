/*
 * Reads a measure item's label texts and label styles from its element attributes once the
 * aggregate field superclass constructor has run, so getAttributes and getFieldID are available.
 * Each attribute with a label prefix goes either to the matching text field or to the matching
 * style map. The constructor then supplies a right text alignment and a label text where these are
 * missing, and package-private getters expose the results.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

/**
 * This class models the XPT structure entity for DMS measure item.
 * 
 * Label texts and label style attributes are read from the element
 * attributes prefixed with "measure-label-", "subtotal-measure-label-"
 * and "total-measure-label-"; the "text" suffix holds the label text.
 * If no measure label text is given, the name of the bound field is used.
 */
public class XPTMeasureItem extends XPTAggregateField 
{
    String mMeasureLabelText = "";
    /**
     * Style attributes keyed by the name left after the prefix and kept sorted by the TreeMap; the
     * "text" entry never lands here.
     */
    Map<String, String> mMeasureLabelAttributes = new TreeMap<String, String>();
    
    String mSubtotalMeasureLabelText = "";
    Map<String, String> mSubtotalMeasureLabelAttributes = new TreeMap<String, String>();
    
    String mTotalMeasureLabelText = "";
    Map<String, String> mTotalMeasureLabelAttributes = new TreeMap<String, String>();
    
    public XPTMeasureItem (XMLElement xptElement,
                          BusinessContext businessContext)
    {
        super (xptElement, businessContext);
        
        for (Map.Entry<String, String> ent : getAttributes().entrySet())
        {
            String k = ent.getKey();
            
            // The length check skips a bare prefix, so no empty key reaches the maps;
            // "measure-label-font-size" is stored as "font-size", and the continue stops the later
            // prefix tests.
            if ( k.startsWith ("measure-label-") &&
                 k.length() > 14 )
            {
                String subKey = k.substring(14);
                String value = ent.getValue();
                
                if (subKey.equals ("text"))
                {
                    mMeasureLabelText = value;
                }
                else
                {
                    mMeasureLabelAttributes.put(subKey, value);
                }
                continue;
            }
            
            // The order of the prefix tests does not matter, since a key beginning "subtotal-"
            // never starts with "measure-label-" or "total-measure-label-".
            if ( k.startsWith ("subtotal-measure-label-") &&
                 k.length() > 23)
            {
                String subKey = k.substring(23);
                String value = ent.getValue();
                
                if (subKey.equals("text"))
                {
                    mSubtotalMeasureLabelText = value;
                }
                else
                {
                    mSubtotalMeasureLabelAttributes.put (subKey, value);
                }
                continue;
            }
            
            if ( k.startsWith("total-measure-label-") &&
                 k.length() > 20)
            {
                String subKey = k.substring (20);
                String value = ent.getValue();
                if (subKey.equals("text"))
                {
                    mTotalMeasureLabelText = value;
                }
                else
                {
                    mTotalMeasureLabelAttributes.put (subKey, value);
                }
            }
        }
        
        // Right alignment is filled in whenever the CSS attributes give no text-align or an empty
        // one; an explicit value is kept.
        Map<String,String> attrs = getCSSAttributes();
        String textAlign = attrs.get("text-align");
        if (textAlign == null || textAlign.length() == 0)
        {
            attrs.put ("text-align", "right");
        }
        
        // Runs after the loop, so a label text from the attributes always takes precedence over
        // the fallback derived from the field path with DMSXmlUtil.element.
        if (mMeasureLabelText == null || mMeasureLabelText.length() == 0)
        {
            String fldPath = getFieldID();
            mMeasureLabelText = DMSXmlUtil.element(fldPath);
        }
    }
    
    Map<String, String> getMeasureLabelAttributes()
    {
        return mMeasureLabelAttributes;
    }
    
    String getMeasureLabelText()
    {
        return mMeasureLabelText;
    }
    
    Map<String, String> getTotalMeasureLabelAttributes()
    {
        return mTotalMeasureLabelAttributes;
    }
    
    String getTotalMeasureLabelText()
    {
        return mTotalMeasureLabelText;
    }
    
    Map<String, String> getSubtotalMeasureLabelAttributes()
    {
        return mSubtotalMeasureLabelAttributes;
    }
    
    String getSubtotalMeasureLabelText()
    {
        return mSubtotalMeasureLabelText;
    }
}
