/*
 * A data field whose context path marks where its aggregation applies. An explicit path given to
 * the constructor is used as is. Otherwise the path is derived from the formula binding's select
 * and the business context.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

public class XPTAggregateField extends XPTDataField {
    String mAggregationContextPath  = null;

    public XPTAggregateField (XMLElement xptElement, BusinessContext businessContext, String contextPath)
    {
        super (xptElement, businessContext);
        if (contextPath == null)
            deriveContextPath (contextPath);
        else
            mAggregationContextPath = contextPath;
    }

    public XPTAggregateField (XMLElement xptElement, BusinessContext businessContext)
    {
        super (xptElement, businessContext);
        deriveContextPath (null);
    }

    /**
     * With no explicit path, the choice depends on the binding select. A null select uses the
     * business context's own path. A select with no field type, so not a known field, is used as
     * the path itself. A typed field aggregates over the parent of its select.
     */
    private void deriveContextPath (String contextPath)
    {
        XPTFormulaBinding fb = getFormulaBinding ();
        String bndSel = fb.getBindingSelect ();
        IData.TYPE type = mBusinessContext.getFieldType (bndSel);
        if (contextPath != null)
        {
            mAggregationContextPath = contextPath;
        }
        else if (bndSel == null)
        {
            mAggregationContextPath = mBusinessContext.getContextPath ();
        }
        else if (type == null)
        {
            mAggregationContextPath =  bndSel;
        }
        else
        {
            mAggregationContextPath = DMSXmlUtil.parent (bndSel);
        }
    }

    @Override
    public String getContextPath ()
    {
        return mAggregationContextPath;
    }
}
