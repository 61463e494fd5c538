/*
 * Builds the report-level template from an XPT report element. The constructor reads the Page
 * element's properties to fix the display unit and the margins, then builds child templates from
 * the Page and its Body. createTemplate, the factory this class overrides, turns each element into
 * a typed template, records each non-null result in mUsedTemplates, and keeps any report or page
 * header and footer in fields. The header and footer getters and the first-header and last-footer
 * heights read those fields, so they reflect only the templates created so far. Page header and
 * footer heights and a px "margin" page property both write the top and bottom margins, and
 * whichever runs last wins.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import oracle.xdo.common.io.Cache;
import oracle.xdo.template.online.dms.api.internal.PageFooterTemplate;
import oracle.xdo.template.online.dms.api.internal.PageHeaderTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportFooterTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportHeaderTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.DMSLoggerManager;
import oracle.xdo.template.online.dms.common.internal.DMSFilter;
import oracle.xdo.template.online.dms.util.DMSDataUtil;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;

public class XPTReport extends XPTItem implements ReportTemplate
{
    protected static Logger sLog =
        DMSLoggerManager.getLogger("oracle.xdo.template.online.dms.service.xpt");
    /**
     * Resource caches keyed by name, stored as passed to the constructor and returned as-is by
     * getResourceMap.
     */
    Map<String, Cache> mResourceMap =
        null;
    BusinessContext mBusinessContext = null;
    XPTReportHeader mReportHeader = null;
    XPTReportFooter mReportFooter = null;
    XPTPageHeader mPageHeader = null;
    XPTPageFooter mPageFooter = null;
    List<Template> mBodyChildTemplates = null;
    Map<String, String> mPageProperties = null;
    /**
     * Defaults to "px"; a non-empty displayUnit page property replaces it, and bDisplayInPixel is
     * recomputed from the result only when page properties exist.
     */
    String mDisplayUnit = "px";
    boolean bDisplayInPixel = true;
    /**
     * Margin defaults; mMargin is replaced by the raw "margin" page property whenever page
     * properties exist, so it becomes null if the Page has no margin entry.
     */
    String mMargin = "24px";
    String mMarginTop = "24px";
    String mMarginBottom = "24px";
    Locale mLocale = null;
    TimeZone mTimeZone = null;    
    Map<String, Cache> mImageResourceMap = null;
    /**
     * templates used in the report design, collected as they are created.
     */
    List<Template> mUsedTemplates =
        new ArrayList<Template>();

    public XPTReport(XMLElement xptReportElement,
                     BusinessContext businessContext,
                     Map<String, Cache> resourceMap)
    {
        super(xptReportElement);
        mTemplateType = Template.TYPE.REPORT;
        mBusinessContext = businessContext;
        // Without a business context the locale and time zone stay null.
        if (businessContext != null)
        {
            mLocale = businessContext.getLocale();
            mTimeZone = businessContext.getTimeZone();
        }
        mResourceMap = resourceMap;
        XMLElement page =
            DMSXmlUtil.getFirstChildByTagName("Page", xptReportElement);
        if (page == null)
        {
            // With no Page, page properties stay null, so the display unit stays "px" and the
            // margins keep their defaults.
            sLog.severe("XPT Document contains no Page element!");
        }
        else
        {
            mPageProperties = DMSXmlUtil.getElementProperties(page);
            if (mPageProperties != null)
            {
                // Removed rather than read, so displayUnit is neither handled in
                // initPageProperties nor returned by getPageProperties; an empty value keeps "px".
                String displayUnit = mPageProperties.remove("displayUnit");
                if (displayUnit != null && displayUnit.length() > 0)
                    mDisplayUnit = displayUnit;
                bDisplayInPixel = "px".equals(mDisplayUnit);
            }
        }
        // The report is its own owner, set before any child template is built below.
        mOwner = this;
        if (mPageProperties != null)
            mMargin = mPageProperties.get("margin");
        XMLElement body =
            DMSXmlUtil.getFirstChildByTagName("Body", page);
        // Body children are kept apart in mBodyChildTemplates and also appended after the Page's
        // own children, so mChildTemplates lists page-level templates first, then body templates.
        mBodyChildTemplates = createChildTemplates(body);        
        mChildTemplates = createChildTemplates(page);
        // A null result from createChildTemplates becomes an empty list, so addAll and later
        // callers never see a null child list.
        if (mChildTemplates == null)
        {
            mChildTemplates =
                    new ArrayList<Template>();
        }
        if (mBodyChildTemplates != null)
            mChildTemplates.addAll(mBodyChildTemplates);
        initPageProperties();
    }

    /**
     * Only values containing "px", and only when the display unit is px, are converted with
     * convertCompoundMeasure; of those, only "margin" is kept, and other converted values are
     * discarded. The converted margin is split on single spaces: four parts "a b c d" give top a
     * and bottom c, while one, two or three parts give bottom equal to the first part.
     */
    private void initPageProperties()
    {
        if (mPageProperties != null)
        {
            for (Map.Entry<String, String> ent :
                 mPageProperties.entrySet()) 
            {
                String key = ent.getKey();
                String value = ent.getValue();
                if ("px".equals(mDisplayUnit) &&
                    value.contains("px"))
                {
                    value = DMSDataUtil.convertCompoundMeasure(value);
                    if (key.equals("margin"))
                    {
                        mMargin = value;
                        String[] ms = mMargin.split(" ");
                        mMarginTop = ms[0];
                        if (ms.length == 4)
                            mMarginBottom = ms[2];
                        else
                            mMarginBottom = ms[0];
                        
                    }
                }
            }
        }
    }
    
    public String getPageMargin()
    {
        return mMargin;
    }
    
    public String getPageMarginTop()
    {
        return mMarginTop;
    }
    
    public String getPageMarginBottom()
    {
        return mMarginBottom;
    }
    
    /**
     * Starts from a zero height in the display unit, for example "0mm" when the unit is mm. It
     * takes the report header's height and adds the page header's height with DMSDataUtil.sum only
     * when the page header is shown on the first page. The exact string "0.0px" is returned as
     * "0px".
     */
    public String getFirstHeaderHeight()
    {
        String rh = ((bDisplayInPixel)? "0px" : ("0" + mDisplayUnit));
        String ph = ((bDisplayInPixel)? "0px" : ("0" + mDisplayUnit));		
        if (mReportHeader != null)
        {
            rh = mReportHeader.getHeight();			
        }
        String fhh = rh;
        if (mPageHeader != null)
        {
            ph = mPageHeader.getHeight();
            if (mPageHeader.hasFirstPageHeader())
                fhh = DMSDataUtil.sum(rh, ph);
        }
        return fhh.equals("0.0px") ? "0px" : fhh;
    }
    
    /**
     * Mirrors getFirstHeaderHeight for footers: report footer height, plus the page footer height
     * only when that footer is shown on the last page, with "0.0px" returned as "0px".
     */
    public String getLastFooterHeight()
    {
        String rf = ((bDisplayInPixel)? "0px" : ("0" + mDisplayUnit));
        String pf = ((bDisplayInPixel)? "0px" : ("0" + mDisplayUnit));		
        if (mReportFooter != null)
        {
            rf = mReportFooter.getHeight();			
        }
        String lfh = rf;
        if (mPageFooter != null)
        {
            pf = mPageFooter.getHeight();
            if (mPageFooter.hasLastPageFooter())
                lfh = DMSDataUtil.sum(rf, pf);
        }
        return lfh.equals("0.0px") ? "0px" : lfh;
    }

    public Map<String, String> getPageProperties()
    {
        return mPageProperties;
    }
    
    public boolean hasHeaderOrFooter()
    {
        return mReportHeader != null ||
            mReportFooter != null || mPageHeader != null ||
            mPageFooter != null;
    }
    
    public boolean hasFooter()
    {
        return mReportFooter != null || mPageFooter != null;
    }
    
    public boolean hasHeader()
    {
        return mReportHeader != null || mPageHeader != null;
    }
    
    public List<Template> getBodyChildTemplates()
    {
        return mBodyChildTemplates;
    }
    
    public BusinessContext getBusinessContext()
    {
        return mBusinessContext;
    }

    /**
     * A report has no filter of its own.
     */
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
    
    /**
     * Uses the header or footer's FO "height" property as the top margin for a header or the
     * bottom margin for a footer; a missing or empty height leaves the margin unchanged.
     */
    private void initTopOrBottomHeight(HeaderOrFooter hf, boolean isHeader)
    {
        Map<String, String> props = hf.getFoProperties();
        if (props != null)
        {
            String h = props.get("height");
            if (h != null && h.length() > 0)
            {
                if (isHeader)
                    mMarginTop = h;
                else
                    mMarginBottom = h;
            }
        }
    }
            
    @Override
    public Template createTemplate(XMLElement xptElement)
    {
        Template template = null;

        Template.TYPE componentType = getTemplateType(xptElement);
        switch (componentType)
        {
        // A table with zero columns yields null, so it is neither returned nor recorded as used.
        case TABLE:
            template = new XPTTable(xptElement, this);
            // return null for empty table template, so we don't need to do null check for the table.
            if (((XPTTable)template).getColumnCount() == 0)
                template = null;
            break;
        case CROSSTAB:
            template = new XPTCrosstab(xptElement, this);
            break;
        case CHART:
            template = new XPTChart(xptElement, this, false);
            break;
        // Gauges reuse XPTChart, told apart only by the true flag.
        case GAUGE:
            template = new XPTChart(xptElement, this, true);
            break;
        case IMAGE:
            template = new XPTImage(xptElement, this);
            break;
        case DYNAMIC_IMAGE:
            template =
                    new XPTDynamicImage(xptElement, this);
            break;
        case LIST:
            template = new XPTList(xptElement, this);
            break;
        // Header and footer cases also fill the matching field, so a second element of the same
        // type replaces the earlier one in the field while both stay in mUsedTemplates.
        case REPORT_HEADER:
            mReportHeader = new XPTReportHeader(xptElement, this);
            template = mReportHeader;
            break;
        case REPORT_FOOTER:
            mReportFooter = new XPTReportFooter(xptElement, this);
            template = mReportFooter;
            break;
        case PAGE_HEADER:
            mPageHeader = new XPTPageHeader(xptElement, this);
            // Page header and footer heights override the page's top and bottom margins.
            initTopOrBottomHeight(mPageHeader, true);
            template = mPageHeader;
            break;
        case PAGE_FOOTER:
            mPageFooter = new XPTPageFooter(xptElement, this);
            initTopOrBottomHeight(mPageFooter, false);
            template = mPageFooter;
            break;
        case TEXT_BOX:
            template =
                    new XPTTextBox(xptElement, this);
            break;
        case DATA_FIELD:
            template = new XPTDataField(xptElement, this);
            break;
        case REPEAT_SECTION:
            template =
                    new XPTRepeatSection(xptElement, this);
            break;
        case LAYOUT_GRID:
            template =
                    new XPTLayoutGrid(xptElement, this);
            break;
        case LAYOUT_GRID_CELL:
            template =
                    new XPTLayoutGridCell(xptElement, this);
            break;
        // An unknown type is logged and null is returned, with nothing recorded.
        default:
            sLog.severe("Undefined template name: " +
                        componentType);
            break;
        }
        // add to used template list.
        if (template != null)
            mUsedTemplates.add(template);
        return template;
    }

    public List<Template> getUsedTemplates()
    {
        return mUsedTemplates;
    }

    public String getDisplayUnit()
    {
        return mDisplayUnit;
    }

    public boolean hasFirstPageHeader()
    {
        // Checks for a page header first, so the call on mPageHeader is reached only when it is
        // non-null.
        return hasPageHeader() && mPageHeader.hasFirstPageHeader();
    }

    public boolean hasLastPageFooter()
    {
        return hasPageFooter() && mPageFooter.hasLastPageFooter();
    }

    public boolean hasPageFooter()
    {
        return mPageFooter != null;
    }

    public boolean hasPageHeader()
    {
        return mPageHeader != null;
    }

    public boolean hasReportFooter()
    {
        return mReportFooter != null;
    }

    public boolean hasReportHeader()
    {
        return mReportHeader != null;
    }

    public void addNamedAttributeSets(String attrSetName, Map<String, String> attrs)
    {
        //do nothing, just implements interface
    }

    public Map<String, Map<String, String>> getNamedAttributeSets()
    {
        //do nothing, just implements interface
        return null;
    }

    /**
     * Needs a non-null business context, although the constructor accepts null.
     */
    public String getContextPath()
    {
        return mBusinessContext.getContextPath();
    }

    /**
     * Unlike getFirstHeaderHeight and getLastFooterHeight, these height getters return null, not a
     * zero measure, when the part is absent.
     */
    public String getPageFooterHeight()
    {
        return mPageFooter != null ? mPageFooter.getHeight() : null;
    }

    public String getPageHeaderHeight()
    {
        return mPageHeader != null ? mPageHeader.getHeight() : null;
    }

    public String getReportFooterHeight()
    {
        return mReportFooter != null ? mReportFooter.getHeight() : null;
    }

    public String getReportHeaderHeight()
    {
        return mReportHeader != null ? mReportHeader.getHeight() : null;
    }

    public PageFooterTemplate getPageFooterTemplate()
    {
        return mPageFooter;
    }

    public PageHeaderTemplate getPageHeaderTemplate()
    {
        return mPageHeader;
    }

    public ReportFooterTemplate getReportFooterTemplate()
    {
        return mReportFooter;
    }

    public ReportHeaderTemplate getReportHeaderTemplate()
    {
        return mReportHeader;
    }

    public Map<String, Cache> getResourceMap()
    {
        return mResourceMap;
    }
    
    /**
     * At report level there is no parent context, so this returns null for any element, as does
     * getRepeatingAncestorPath.
     */
    public String getParentContextPath(XMLElement xptElement)
    {
        return null;
    }
    
    public String getRepeatingAncestorPath(XMLElement xptElement)
    {
        return null;
    }
    
    /**
     * Walks from the element itself up through every ancestor to the document root and stops at
     * the first node named "repeatSection". A repeatSection element passed in directly also
     * counts, so it returns true for itself.
     */
    public boolean hasRepeatingAncestor(XMLElement xptElement)
    {
        boolean hasParentCtx = false;
        for (Node parent = xptElement; parent != null; parent = parent.getParentNode())
        {
            if ("repeatSection".equals(parent.getNodeName()))
            {
                hasParentCtx = true;
                break;
            }
        }
        return hasParentCtx;
    }
    
    public Locale getLocale()
    {
        return mLocale;
    }


	@Override
	public TimeZone getTimeZone() {
		return mTimeZone;
	}
}
