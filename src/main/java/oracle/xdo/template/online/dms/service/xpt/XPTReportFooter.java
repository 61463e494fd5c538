/*
 * Report footer template: a HeaderOrFooter built from an XPT element for its report, differing
 * from its base only by setting its template type to REPORT_FOOTER.
 */
package oracle.xdo.template.online.dms.service.xpt;

import oracle.xdo.template.online.dms.api.internal.ReportFooterTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xml.parser.v2.XMLElement;

public class XPTReportFooter extends HeaderOrFooter implements ReportFooterTemplate
{
    public XPTReportFooter(XMLElement xptElement, ReportTemplate report)
    {
        super(xptElement, report);
        mTemplateType = Template.TYPE.REPORT_FOOTER;
    }
}
