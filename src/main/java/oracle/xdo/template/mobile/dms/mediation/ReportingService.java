/*
 * Builds a report from an XPT layout and a data set. Construction parses the layout into an
 * XPTReport and sets the output format named by the FORMAT_KEY property. loadData from the base
 * class loads the data, and generateReport renders the report to FO in a temporary file. It then
 * either copies that FO out or runs it through FOProcessor in the requested format, using the
 * format byte looked up in the map given at construction. createViewContext builds view contexts
 * over the service's component data.
 */
package oracle.xdo.template.mobile.dms.mediation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.xdo.XDOException;
import oracle.xdo.common.io.Cache;
import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.mobile.dms.api.IDataSetContext;
import oracle.xdo.template.mobile.dms.api.IReportingService;
import oracle.xdo.template.mobile.dms.api.IViewContext;
import oracle.xdo.template.mobile.dms.api.internal.ComponentTemplate;
import oracle.xdo.template.mobile.dms.api.internal.IDataSet;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.service.impl.ViewContext;
import oracle.xdo.template.mobile.dms.service.render.FoRenderer;
import oracle.xdo.template.mobile.dms.service.xpt.XPTReport;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Renders an XPT report with the loaded data set into a requested output format.
 */
public class ReportingService extends DataSetService implements IReportingService {
    /**
     * Hides the base class logger, so methods declared here log under this name while inherited
     * ones keep the mediation logger.
     */
    protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.impl");
    static String sOutputContextPath = "C:/user/My Documents";
    Map<IData.FORMAT, Byte> mOutputFormatMap = null;
    String mPageDisplayUnit = "px";
    Map<String, String> mPageProperties = null;

    Map<Template, FoRenderer> mRendererMap = null;

    /**
     * properties must not be null, as FORMAT_KEY is read from it first; the format it names stays
     * set on the business context until generateReport overrides it.
     */
    protected ReportingService(InputStream reportTemplate, IDataSet dataSet, IDataSetContext dataSetContext, 
                               Map<IData.FORMAT, Byte> outputFormatMap, Properties properties, Map<String, Cache> resourceMap) throws XDODmsException {
        super(dataSet, dataSetContext);
        mProperties = properties;
        IData.FORMAT outputFormat = mBusinessContext.getFormatType(mProperties.getProperty("FORMAT_KEY"));
        mBusinessContext.setOutputFormat(outputFormat);
        mOutputFormatMap = outputFormatMap;    

        XMLDocument xptForReport = DMSXmlUtil.parse(reportTemplate);
        if(xptForReport == null) {
            throw new XDODmsException("Parsing of XPT Document failed!");
        }
        
        // Without a Report element found by this lookup, construction fails rather than leaving
        // mXptReport unset.
        XMLElement elem = DMSXmlUtil.getFirstChildByTagName("Report", xptForReport);
        if (elem == null) {
            throw new XDODmsException("XPT Document contains no Report root element!");
        }
        mXptReport = new XPTReport(elem, mBusinessContext, resourceMap);
    }

    /** Starts the reporting service of an XPT layout over a data set; load its data, then generate. */
    public static IReportingService create(InputStream reportTemplate, IDataSet dataSet, IDataSetContext dataSetContext,
                                           Map<IData.FORMAT, Byte> outputFormatMap, Properties properties,
                                           Map<String, Cache> resourceMap) throws XDODmsException {
        return new ReportingService(reportTemplate, dataSet, dataSetContext, outputFormatMap, properties, resourceMap);
    }
    

    /**
     * Renders the report through a temporary FO file and writes the result
     * in the given output format.
     *
     * @param out OutputStream is provided by the client application.
     * @param outputFormat
     * @throws XDODmsException
     */
    public void generateReport(OutputStream out, IData.FORMAT outputFormat) throws XDODmsException {
        // The requested format overrides the one set from FORMAT_KEY at construction, both in this
        // service and in the business context.
        mOutPutFormat = outputFormat;
        mBusinessContext.setOutputFormat(outputFormat);
        File tmpFoFile = null;
        InputStream foDataSource = null;
        InputStream foData = null;

        try {
            // The order matters: creating the temporary file opens mOutputStream, generating the
            // FO writes into it, and only then is the file reopened for reading.
            tmpFoFile = createFoTmpFile();
            generateFoDataSource();
            foData  = new FileInputStream(tmpFoFile);
            foDataSource = new BufferedInputStream(foData, 131000);            

            // The listed formats and every other format except FO go through FOProcessor with the
            // same setup; only FO itself is copied as it stands.
            if (outputFormat == IData.FORMAT.PDF ||
                outputFormat == IData.FORMAT.PDFZ ||
                outputFormat == IData.FORMAT.PDFA ||
                outputFormat == IData.FORMAT.PDFX ||
                outputFormat == IData.FORMAT.PDFUA ||
                outputFormat == IData.FORMAT.RTF ||
                outputFormat == IData.FORMAT.PPTX ||
                outputFormat == IData.FORMAT.XLSX ||
                outputFormat == IData.FORMAT.DOCX) {
                FOProcessor fop = new FOProcessor();
                fop.setData(foDataSource);
                // No XSL template is given, so FOProcessor takes the FO data as the formatted
                // document.
                fop.setTemplate((InputStream) null);
                fop.setOutput(out);
                // A format with no entry in the map is rejected, e.g. with a map holding only PDF,
                // an XLSX request fails here.
                Byte foProcessorFormat = mOutputFormatMap.get(outputFormat);
                if (foProcessorFormat == null) {                    
                    throw new XDODmsException("Unsupported output format: " + outputFormat);
                }
                fop.setOutputFormat(foProcessorFormat);
                fop.setConfig(mProperties);
                // The locale is read through the data set context's business context.
                Locale loc = mDataSetContext.getBusinessContext().getLocale();
                fop.setLocale(loc);
                fop.generate();
            }
            else if (outputFormat == IData.FORMAT.FO) {
                DMSDataUtil.convertInputStreamToOutputStream(foDataSource, out);
            }
            else {
                FOProcessor fop = new FOProcessor();
                fop.setData(foDataSource);
                fop.setTemplate((InputStream) null);
                fop.setOutput(out);
                Byte foProcessorFormat = mOutputFormatMap.get(outputFormat);
                if (foProcessorFormat == null) {
                    throw new XDODmsException("Unsupported output format: " + outputFormat);
                }
                fop.setOutputFormat(foProcessorFormat);
                fop.setConfig(mProperties);
                Locale loc = mDataSetContext.getBusinessContext().getLocale();
                fop.setLocale(loc);
                fop.generate();
            }
        }
        catch(XDOException e) {
            String errLog = "XDOException was thrown in fop.generate()!";
            sLog.severe(errLog);
            throw new XDODmsException(errLog, e);
        }
        catch(Exception e1) {
            String errLog = "IO Exception was thrown!";
            sLog.severe(errLog);
            throw new XDODmsException(errLog, e1);
        }
        finally {
            // The FO streams are closed and the temporary file is deleted on success and failure
            // alike; close errors are only logged.
            try {
                if (mOutputStream != null) {
                    mOutputStream.close();
                }
                if (foData != null) {
                    foData.close();
                }
            }
            catch (IOException e) {
                String errLog = "mOutputStream.close() or foData.close() failed!";
                sLog.severe(errLog);
            }

            if (tmpFoFile != null) {
                tmpFoFile.delete();
            }
        }
    }
    
    /**
     * A null locale or time zone falls back to the business context's own, e.g. a null timeZoneID
     * uses mBusinessContext.getTimeZoneID().
     */
    public IViewContext createViewContext(Template tmp, Locale locale, String timeZoneID) throws XDODmsException {
        Locale loc = locale;
        if (loc == null) {
            loc = mBusinessContext.getLocale();
        }

        String tzID = timeZoneID;
        if (tzID == null) {
            tzID = mBusinessContext.getTimeZoneID();
        }

        // Uses the current component data, which loadData rebuilds, so a context created before
        // loading sees the constructor's instance.
        return new ViewContext(mIComponentData, tmp, loc, tzID, null);
    }
    
    /**
     * No locale or time zone is passed here; the view context gets only the component data and the
     * template.
     */
    public IViewContext createViewContext(ComponentTemplate componentTemplate) {
        return new ViewContext(mIComponentData, componentTemplate, null);
    }
}
