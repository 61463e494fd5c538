/*
 * Data field whose context path is an aggregation context worked out once during construction.
 * Both constructors delegate to deriveContextPath, with the two-argument form passing null.
 */
package oracle.xdo.template.online.dms.service.xpt;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

public class XPTAggregateField extends XPTDataField {
    String mAggregationContextPath = null;

    public XPTAggregateField(XMLElement xptElement,
                             BusinessContext businessContext,
                             String contextPath) {
        super(xptElement, businessContext);
        //find the context path first
        deriveContextPath(contextPath);
    }

    public XPTAggregateField(XMLElement xptElement,
                             BusinessContext businessContext) {
        super(xptElement, businessContext);
        deriveContextPath(null);
    }

    /**
     * Precedence: an explicit contextPath wins. Otherwise, with no binding select the business
     * context's path is used. A binding select whose type the business context does not know is
     * used as is. A binding select with a known type gives way to its parent from
     * DMSXmlUtil.parent. The field type is looked up even when contextPath is given.
     */
    private void deriveContextPath(String contextPath) {
        XPTFormulaBinding fb = getFormulaBinding();
        String bndSel = fb.getBindingSelect();
        IData.TYPE type = mBusinessContext.getFieldType(bndSel);
        if (contextPath != null) {
            mAggregationContextPath = contextPath;
        } else {
            if (bndSel == null) {
                mAggregationContextPath = mBusinessContext.getContextPath();
            } else {
                if (type == null) {
                    mAggregationContextPath = bndSel; //value, i.e., measure is bindingselect
                } else {
                    mAggregationContextPath = DMSXmlUtil.parent(bndSel);
                }
            }
        }
    }

    @Override
    public String getContextPath() {
        return mAggregationContextPath;
    }

}
