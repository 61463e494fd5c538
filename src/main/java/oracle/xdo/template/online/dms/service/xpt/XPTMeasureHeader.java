package oracle.xdo.template.online.dms.service.xpt;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.internal.DMSFilter;
import oracle.xml.parser.v2.XMLElement;

/**
 * This class defines the XPT structure element for measure header
 * 
 * It does just keep the CSS style attributes for measure label, and Box.
 * 
 * A very typical structure element will look like this:
 * 
 * <measureHeader border-width="none" 
 *  vertical-align="middle" 
 *  measure-label-border-width="none" 
 *  total-measure-label-background-color="#e6e6e6" 
 *  total-measure-label-background-image="none" 
 *  total-measure-label-background-repeat="repeat" 
 *  total-measure-label-background-position-x="0%" 
 *  total-measure-label-background-position-y="0%" 
 *  total-measure-label-border-top-width="1pt" 
 *  total-measure-label-border-right-width="1pt" 
 *  total-measure-label-border-bottom-width="1pt" 
 *  total-measure-label-border-left-width="1pt" 
 *  total-measure-label-border-color="#c2c2c2" 
 *  total-measure-label-border-style="solid" 
 *  measure-label-background-color="#e6e6e6" 
 *  measure-label-background-image="none" 
 *  measure-label-background-repeat="repeat" 
 *  measure-label-background-position-x="0%" 
 *  measure-label-background-position-y="0%" 
 *  measure-label-border-top-width="1pt" 
 *  measure-label-border-right-width="1pt" 
 *  measure-label-border-bottom-width="1pt" 
 *  measure-label-border-left-width="1pt" 
 *  measure-label-border-color="#c2c2c2" 
 *  visible="true" xdofo:keep-with-previous="false" 
 *  measure-label-border-style="solid" 
 *  measure-label-font-size="10pt" 
 *  measure-label-font-family="Tahoma, sans-serif" 
 *  font-weight="bold" font-style="normal" 
 *  measure-label-font-color="#000000" 
 *  measure-label-text-align="left" 
 *  measure-label-text-text-decoration="none" 
 *  measure-label-text-text-transform="none" 
 *  measure-label-text-display-case=""/>
 * 
 *  
 * @see method getNonCSSAttributes and getCSSAttributes of XPTItem
 *
 */
public class XPTMeasureHeader extends XPTItem 
{
    ///////////////////////
    // member variables
    ///////////////////////
    
    // KEY,VALUE in the measure header tag with key starting with
    // total-measure-label-
    Map<String, String> mTotalMeasureLabelAttrs = new TreeMap<String, String>();  
    
    // KEY,VALUE in the measure header tag with key starting with
    // "subtotal-measure-label-"
    Map<String, String> mSubtotalMeasureLabelAttrs = new TreeMap<String, String>();
        
    // KEY,VALUE in the measure header tag with key starting with
    // "measure-label-"
    Map<String, String> mMeasureLabelAttrs = new TreeMap<String, String>();       
    
    // KEY,VALUE in the measure header tag, with key not matching
    // the above three prefixes
    Map<String, String> mUnclassifiedAttributes = new TreeMap<String, String>();
    
    private boolean bDebugMode = false;
    
    //////////////////////
    // methods
    //////////////////////
    
    public XPTMeasureHeader (XMLElement xptElement)
    {
        super (xptElement);
        init (bDebugMode);
    }
    
    public Map<String, String> getMeasureLabelAttributes()
    {
        return mMeasureLabelAttrs;
    }
    
    public Map<String, String> getTotalMeasureLabelAttributes()
    {
        return mTotalMeasureLabelAttrs;
    }
    
    public Map<String, String> getSubtotalMeasureLabelAttributes()
    {
        return mSubtotalMeasureLabelAttrs;
    }
    
    /**
     * The flag is always false here because bDebugMode is never changed, so nothing is printed.
     */
    private void init (boolean debugPrint)
    {
        Map<String, String> attrs = this.getNonCSSAttributes();
        for (Map.Entry<String, String> ent : attrs.entrySet())
        {
            String key = ent.getKey();
            String val = ent.getValue();
            
            boolean bClassified = false;
            
            // The "measure-label-" test does not match the subtotal or total keys because those
            // begin with a different prefix, so the order of the three tests does not cause
            // misclassification.
            if (key.startsWith ("measure-label-"))
            {
                // 14 is the length of "measure-label-"; a key equal to the bare prefix is stored
                // under an empty key.
                mMeasureLabelAttrs.put (key.substring (14), val);
                bClassified = true;
            }
            else if (key.startsWith ("subtotal-measure-label-"))
            {
                // 23 is the length of "subtotal-measure-label-".
                mSubtotalMeasureLabelAttrs.put (key.substring(23), val);
                bClassified = true;
            }
            else if (key.startsWith ("total-measure-label-"))
            {
                // 20 is the length of "total-measure-label-".
                mTotalMeasureLabelAttrs.put (key.substring (20), val);
                bClassified = true;
            }
            
            if (bClassified == false)
            {
                // Keys matching none of the prefixes are kept here, not discarded.
                mUnclassifiedAttributes.put (key, val);
            }
            
        }
        
        if (debugPrint)
        {
            if (debugPrint)
            {
                System.out.println ("CSS ATTRS: \n"+getCSSAttributes());
                System.out.println ("NON CSS ATTRS: \n"+getCSSAttributes());
                System.out.println ("MEASURE LABEL: \n"+mMeasureLabelAttrs);
                System.out.println ("SUBTOTAL MEASURE LABEL: \n"+mSubtotalMeasureLabelAttrs);
                System.out.println ("TOTAL MEASURE LABEL\n"+mTotalMeasureLabelAttrs);
                System.out.println ("UNCLASSIED: \n"+mUnclassifiedAttributes);
            }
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
