/*
 * Builds the root report template from an XPT report element: it reads the Page element's
 * properties and display unit, then creates templates for the Page's and Body's children. Each
 * child template is given this report as its owner. createTemplate maps each element's type to an
 * XPT class, keeps the report and page header and footer in fields, and records every non-null
 * result in the used-template list. Page margins start at 24px. The Page's margin property
 * replaces them, a page header or footer height sets the top or bottom margin, and
 * initPageProperties runs last in the constructor.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import oracle.xdo.common.io.Cache;
import oracle.xdo.template.mobile.dms.api.internal.PageFooterTemplate;
import oracle.xdo.template.mobile.dms.api.internal.PageHeaderTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportFooterTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportHeaderTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;

public class XPTReport extends XPTItem implements ReportTemplate{
    /**
     * Receives severe messages for a missing Page element and for template types createTemplate
     * does not handle.
     */
    protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.xpt");
    
    // Map<cacheKey, Cache>
    Map<String, Cache> mResourceMap = null;
    
    /**
     * Supplies the locale, time zone and context path; getContextPath calls it without a null
     * check, so that method needs a non-null context.
     */
    BusinessContext mBusinessContext = null;
    XPTReportHeader mReportHeader = null;
    XPTReportFooter mReportFooter = null;
    XPTPageHeader mPageHeader = null;
    XPTPageFooter mPageFooter = null;
    /**
     * Body templates are kept here and also appended to mChildTemplates, so they appear in both
     * lists.
     */
    List<Template> mBodyChildTemplates = null;
    /**
     * Attributes of the Page element with displayUnit removed; stays null when there is no Page
     * element.
     */
    Map<String,String> mPageProperties = null;
    
    /**
     * Also used to build zero heights in non-pixel units, for example "0pt" when the unit is pt.
     */
    String mDisplayUnit = "px"; // pt, px
    /**
     * True only when the unit is exactly "px", so "pt" or any other value gives false.
     */
    boolean bDisplayInPixel = true;
 
    /**
     * The constructor replaces this with the Page's margin property, which is null when that key
     * is absent.
     */
    String mMargin = "24px";
    /**
     * Set from a page header's height in createTemplate, or from the first token of a px margin in
     * initPageProperties.
     */
    String mMarginTop = "24px";
    String mMarginBottom = "24px";
    
    
    Locale mLocale = null;
    TimeZone mTimeZone = null;
    
    Map<String, Cache> mImageResourceMap = null;
    /**
     * Every non-null template createTemplate returns, in creation order, including headers and
     * footers.
     */
    List<Template> mUsedTemplates = new ArrayList<Template>();
    
    
    public XPTReport(XMLElement xptReportElement, 
                     BusinessContext businessContext,
                     Map<String, Cache> resourceMap){
        super(xptReportElement);
        mTemplateType = Template.TYPE.REPORT;
        
        mBusinessContext = businessContext;
        if (businessContext != null){
            mLocale = businessContext.getLocale();
            mTimeZone = businessContext.getTimeZone();
        }
        
        mResourceMap = resourceMap;
      
        // With no Page element the page properties stay null and every unit and margin default is
        // kept.
        XMLElement page = DMSXmlUtil.getFirstChildByTagName("Page", xptReportElement);
        if (page == null){
            sLog.severe("XPT Document contains no Page element!");
        }
        else{
            mPageProperties = DMSXmlUtil.getElementProperties(page); 
            if (mPageProperties != null){
                // Removing the key keeps displayUnit out of the map that initPageProperties walks
                // and getPageProperties returns.
                String displayUnit = mPageProperties.remove("displayUnit");
                if (displayUnit != null && displayUnit.length() > 0){
                    mDisplayUnit = displayUnit;
                }           
                
                bDisplayInPixel =  "px".equals(mDisplayUnit);
            }            
        }
        
        // The report is the root, so it owns itself.
        mOwner = this;
        
        if (mPageProperties != null){
            mMargin = mPageProperties.get("margin");
        }
                
        XMLElement body = DMSXmlUtil.getFirstChildByTagName("Body", page);
      
        mBodyChildTemplates = createChildTemplates(body);
        // Children of the whole Page come first, and the Body's templates are appended after them.
        mChildTemplates = createChildTemplates(page);
        
        // Guarantees a non-null list so the addAll below and later callers never see null.
        if (mChildTemplates == null){
            mChildTemplates = new ArrayList<Template>();
        }
        
        if (mBodyChildTemplates != null){
            mChildTemplates.addAll(mBodyChildTemplates);
        }
        
        // Runs after the child templates exist, so a px margin property replaces any top or bottom
        // margin a page header or footer set during that step.
        initPageProperties();
    }
    
    /**
     * Only entries whose value contains "px" are converted, and only while the unit is px;
     * converted values are not written back into the map, only into the margin fields.
     */
    private void initPageProperties(){
        if (mPageProperties != null){
            // normalize pixel measures and pick up the page margins
            Iterator<Entry<String, String>> it = mPageProperties.entrySet().iterator();
            while (it.hasNext()){
                Entry<String, String> ent = it.next();
                String key = ent.getKey();
                String value = ent.getValue();
                
                if ("px".equals(mDisplayUnit) && value.contains("px")){
                    value = DMSDataUtil.convertCompoundMeasure(value);
                    
                    if (key.equals("margin")){
                        mMargin = value;
                        // For tokens "10px 20px 30px 40px" the top is 10px and the bottom 30px;
                        // with one, two or three tokens the bottom copies the first, so "10px
                        // 20px" gives 10px for both.
                        String[] ms = mMargin.split(" ");
                        mMarginTop = ms[0];
                        if (ms.length == 4){
                            mMarginBottom = ms[2];
                        }
                        else{
                            mMarginBottom = ms[0];
                        }
                    }
                }
            }      
            
        }
    }
    
    public String getPageMargin(){
        return mMargin;
    }

    public String getPageMarginTop(){
        return mMarginTop;
    }

    public String getPageMarginBottom(){
        return mMarginBottom;
    }
    
   

    
 
    /**
     * Get report header's height plus page header's height if there is a first page header.
     */
    public String getFirstHeaderHeight(){
       // Zero defaults in the current unit cover a missing report or page header.
       String rh = bDisplayInPixel? "0px" : "0" + mDisplayUnit;
       String ph = bDisplayInPixel? "0px" : "0" + mDisplayUnit;
        if (mReportHeader != null){
            rh = mReportHeader.getHeight();
        }
        
        // The page header's height is added only when it has a first page header; otherwise only
        // the report header counts.
        String fhh = rh;
        if (mPageHeader != null){
            ph = mPageHeader.getHeight();
            if (mPageHeader.hasFirstPageHeader()){
                fhh = DMSDataUtil.sum(rh, ph);
            }
        }
        // A sum that comes out as "0.0px" is returned as "0px".
        return fhh.equals("0.0px")? "0px" : fhh;
        
    }
 
    
    /**
     * Get report footer's height plus page footer's height if there is a last page footer.
     */
    public String getLastFooterHeight(){
        // Mirrors getFirstHeaderHeight: the report footer's height alone, plus the page footer's
        // height only when there is a last page footer.
        String rf = bDisplayInPixel? "0px" : "0" + mDisplayUnit;
        String pf = bDisplayInPixel? "0px" : "0" + mDisplayUnit;
        if (mReportFooter != null){
            rf = mReportFooter.getHeight();
        }
        
        String lfh = rf;
        if (mPageFooter != null){
            pf = mPageFooter.getHeight();
            if (mPageFooter.hasLastPageFooter()){
                lfh = DMSDataUtil.sum(rf, pf);
                
            }
        }
        
        return lfh.equals("0.0px")? "0px" : lfh;
        
    }
    
    
    
    @Override
    public Map<String, String> getPageProperties(){
        return mPageProperties;
    }
    

    
    /**
     * These checks depend on fields createTemplate fills, so they stay false until the matching
     * elements have been created.
     */
    public boolean hasHeaderOrFooter(){
        return mReportHeader != null 
            || mReportFooter != null
            || mPageHeader != null
            || mPageFooter != null;
    }
    
    public boolean hasFooter(){
        return mReportFooter != null
            || mPageFooter != null;
    }
    
    public boolean hasHeader(){
        return mReportHeader != null
            || mPageHeader != null;
    }
    
    public List<Template> getBodyChildTemplates(){
        return mBodyChildTemplates;
    }
    
    
    
    public BusinessContext getBusinessContext() {
        return mBusinessContext;
    }

    public DMSFilter getFilter() {
        return null;
    }


    public Set<String> getUsedDataFields() {
        return null;
    }
    
    /**
     * Copies the header or footer's "height" property into the top or bottom margin; a missing or
     * empty height leaves the margin unchanged.
     */
    private void initTopOrBottomHeight(HeaderOrFooter hf, boolean isHeader){
        Map<String,String> props = hf.getFoProperties();
        if (props != null){
            String h = props.get("height");
            if (h != null && h.length() > 0){
                if (isHeader){
                    mMarginTop = h;
                }
                else{
                    mMarginBottom = h;
                }
            }
        }        
    }
    
    public Template createTemplate(XMLElement xptElement){
        Template template = null;
        Template.TYPE componentType = getTemplateType(xptElement);                    
        switch (componentType){    
            case TABLE:
                template = new XPTTable(xptElement, this);                
                // A table with no columns is discarded, so null is returned and nothing is added
                // to the used-template list.
                if(((XPTTable) template).getColumnCount() == 0){
                    template = null;
                }
                break;
            case CROSSTAB:
                template = new XPTCrosstab(xptElement, this);
                break;              
            case CHART:
                template = new XPTChart(xptElement, this, false);                
                break;
            case GAUGE:
                // Gauges share the chart class and differ only by the true flag.
                template = new XPTChart(xptElement, this, true);                
                break;
            case IMAGE:     
                template = new XPTImage(xptElement, this);                
                break;
            case DYNAMIC_IMAGE:
                template = new XPTDynamicImage(xptElement, this);
                break;
            case LIST:
                template = new XPTList(xptElement, this);             
                break;
            // header/footer
            case REPORT_HEADER:
                // If several report headers are created, the field keeps the last one.
                mReportHeader = new XPTReportHeader(xptElement, this);
                template = mReportHeader;
                break;
            case REPORT_FOOTER:
                mReportFooter = new XPTReportFooter(xptElement, this);
                template = mReportFooter;
                break;
            case PAGE_HEADER:
                mPageHeader = new XPTPageHeader(xptElement, this);
                // The page header's height becomes the top margin, as the page footer's becomes
                // the bottom margin below.
                initTopOrBottomHeight(mPageHeader, true);  
                template = mPageHeader;
                break;
            case PAGE_FOOTER:
                mPageFooter = new XPTPageFooter(xptElement, this);
                initTopOrBottomHeight(mPageFooter, false);  
                template = mPageFooter;
                break;    
            
        
            //Text Field
            case TEXT_BOX:
                template = new XPTTextBox(xptElement, this);                
                break;
            case DATA_FIELD:
                template = new XPTDataField(xptElement, this);
                break;
            
                
            
            //repeat stuff
            case REPEAT_SECTION:
                template = new XPTRepeatSection(xptElement, this);                
              
                break;
                
          
        
            case LAYOUT_GRID:
                template = new XPTLayoutGrid(xptElement, this);                
                break;
            case LAYOUT_GRID_CELL:
                template = new XPTLayoutGridCell(xptElement, this);                
                break;
            
            default:
                // Unhandled types are logged and give a null result.
                sLog.severe("Undefined template name: " + componentType);               
                break;
           
        }  
        
        if (template != null){
            mUsedTemplates.add(template);
        }
        
        return template;
    }

    public List<Template> getUsedTemplates(){
        return mUsedTemplates;
    }
    
    public String getDisplayUnit() {
        return mDisplayUnit;
    }
    
    public boolean hasFirstPageHeader(){
        return hasPageHeader() && mPageHeader.hasFirstPageHeader();
    }

    public boolean hasLastPageFooter(){
        return hasPageFooter() && mPageFooter.hasLastPageFooter();
    }
    
    public boolean hasPageFooter(){
        return mPageFooter != null;
    }
    
    public boolean hasPageHeader(){
        return mPageHeader != null;
    }
    
    public boolean hasReportFooter(){
        return mReportFooter != null;
    }
    
    public boolean hasReportHeader(){
        return mReportHeader != null;
    }

    public void addNamedAttributeSets(String attrSetName, Map<String, String> attrs) {
        
    }

    public Map<String, Map<String, String>> getNamedAttributeSets() {
        return null;
    }


    public String getContextPath() {
        return mBusinessContext.getContextPath();
    }

    public String getPageFooterHeight() {
        return mPageFooter != null? mPageFooter.getHeight(): null;
    }

    public String getPageHeaderHeight() {
        return mPageHeader != null? mPageHeader.getHeight(): null;
    }


    public String getReportFooterHeight() {
        return mReportFooter != null? mReportFooter.getHeight(): null;
    }

    public String getReportHeaderHeight() {
        return mReportHeader != null? mReportHeader.getHeight(): null;
    }
    
    public PageFooterTemplate getPageFooterTemplate(){
        return mPageFooter;
    }
    
    public PageHeaderTemplate getPageHeaderTemplate(){
        return mPageHeader;
    }
    
    
    public ReportFooterTemplate getReportFooterTemplate(){
        return mReportFooter;
    }
    
    public ReportHeaderTemplate getReportHeaderTemplate(){
        return mReportHeader;
    }

    public Map<String, Cache> getResourceMap() {
        return mResourceMap;
    }

    public String getParentContextPath(XMLElement xptElement) {
        return null;
    }

    public String getRepeatingAncestorPath(XMLElement xptElement) {
        return null;
    }
    
    /**
     * The walk starts at the element itself, so a repeatSection element counts as its own
     * ancestor, and ends when a node has no parent.
     */
    public boolean hasRepeatingAncestor(XMLElement xptElement){
        Node parent = xptElement;
        boolean hasParentCtx = false;
        while (parent != null){            
            if("repeatSection".equals(parent.getNodeName())){
                hasParentCtx = true;
                break;
            }
            parent = parent.getParentNode();
        }
        
        return hasParentCtx;        
    }

    public Locale getLocale() {       
        return mLocale;
    }
    
    public TimeZone getTimeZone(){
        return mTimeZone;
    }
   
}
