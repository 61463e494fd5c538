/*
 * Report footer template: a HeaderOrFooter built from an XPT element, with its type set to
 * REPORT_FOOTER.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import oracle.xdo.template.mobile.dms.api.internal.ReportFooterTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xml.parser.v2.XMLElement;

public class XPTReportFooter extends HeaderOrFooter implements ReportFooterTemplate{
    
    public XPTReportFooter(XMLElement xptElement, ReportTemplate report){
       super(xptElement, report);
       // XPTReport.createTemplate stores this object in its report footer field, and its height
       // feeds getLastFooterHeight.
       mTemplateType = Template.TYPE.REPORT_FOOTER;
    }

}
