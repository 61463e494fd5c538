/*
 * Report header template: a HeaderOrFooter built from an XPT element, with its type set to
 * REPORT_HEADER.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import oracle.xdo.template.mobile.dms.api.internal.ReportHeaderTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xml.parser.v2.XMLElement;

public class XPTReportHeader extends HeaderOrFooter implements ReportHeaderTemplate{
    public XPTReportHeader(XMLElement xptElement, ReportTemplate report){
        super(xptElement, report);
        // XPTReport.createTemplate stores this object in its report header field, and its height
        // feeds getFirstHeaderHeight.
        mTemplateType = Template.TYPE.REPORT_HEADER;
        
    }
}
