/*
 * Connects a loaded data set to the rendering of XPT templates. The constructor takes the data set
 * and its context, and loadData loads the data and builds the component view. createDataStore
 * hands out data per context path, and createComponentData hands out data per template. Rendering
 * goes through a temporary FO file. Its stream, its XML writer and the parsed report sit in fields
 * that the helper methods share, so createFoTmpFile must run before generateFoDataSource, and the
 * file is read back and deleted afterwards. renderHtmlCrosstab uses this path to turn the first
 * crosstab of an XPT document into HTML, and component data registered per template is kept in a
 * map that ancestor lookups read.
 */
package oracle.xdo.template.mobile.dms.mediation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.template.PropertyManager;
import oracle.xdo.template.mobile.dms.api.IDataSetContext;
import oracle.xdo.template.mobile.dms.api.IDataSetService;
import oracle.xdo.template.mobile.dms.api.IDataStore;
import oracle.xdo.template.mobile.dms.api.internal.IComponentData;
import oracle.xdo.template.mobile.dms.api.internal.IDataSet;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.IViewAccessor;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.data.ComponentData;
import oracle.xdo.template.mobile.dms.data.DataSet;
import oracle.xdo.template.mobile.dms.dataset.View;
import oracle.xdo.template.mobile.dms.service.render.FoDocumentRenderer;
import oracle.xdo.template.mobile.dms.service.render.HtmlCrosstabRenderer;
import oracle.xdo.template.mobile.dms.service.xpt.XPTCrosstab;
import oracle.xdo.template.mobile.dms.service.xpt.XPTDataField;
import oracle.xdo.template.mobile.dms.service.xpt.XPTReport;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public abstract class DataSetService implements IDataSetService {
    protected static Logger sLog =
        DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.mediation");

    protected BusinessContext   mBusinessContext = null;
    protected IDataSetContext   mDataSetContext = null;
    protected IDataSet          mIDataSet = null;
    protected File              mInputFile = null;
    /**
     * Passed to IDataSet.load by loadData; it is true unless setTrimSpace changes it before
     * loading.
     */
    protected boolean           bTrimSpace = true;

    /**
     * Built once in the constructor from the not yet loaded data set, then rebuilt by loadData
     * after loading, so a caller holding the earlier instance keeps the pre-load one.
     */
    IComponentData              mIComponentData = null;
    /**
     * Stays null until loadData succeeds.
     */
    View                        mDataServiceView = null;
    List<String>                mFoRenderedColumnWidths = null;
    IData.FORMAT                mOutPutFormat = null;
    /**
     * Stream of the temporary FO file. createFoTmpFile sets it, the XML writer in
     * generateFoDataSource wraps it, and the finally blocks of the render methods close it.
     */
    OutputStream                mOutputStream = null;
    /**
     * Configuration handed to PropertyManager; createFoTmpFile replaces it with the resulting
     * runtime properties.
     */
    Properties                  mProperties = null;
    /**
     * Writer over mOutputStream, created anew by each generateFoDataSource call and exposed
     * through getXmlStreamWriter.
     */
    XMLStreamWriter             mXmlStreamWriter = null;
    /**
     * Parsed report that generateFoDataSource renders, so it must be set before that call.
     */
    XPTReport                   mXptReport = null;
    
    /**
     * Component data per template, as registered by createComponentData; a template registered
     * twice keeps only its latest entry.
     */
    Map<Template, IComponentData> mTemplate2CompoentData = new HashMap<Template, IComponentData>();
 
    /**
     * The business context is read from the data set, so dataSet is dereferenced here, and the
     * first component data is built before any data is loaded.
     */
    protected DataSetService(IDataSet dataSet,  IDataSetContext dataSetContext) {
        mBusinessContext = dataSet.getBusinessContext();
        mDataSetContext = dataSetContext;
        mIDataSet = dataSet;
        mIComponentData = new ComponentData(mIDataSet, mBusinessContext);        
    }
    
    public IDataStore createDataStore(String contextPath) {
        // Requires the concrete DataSet implementation; any other IDataSet type fails this cast
        // with a ClassCastException.
        View v = ((DataSet)mIDataSet).createView(contextPath);
        return new DataStore(v, mBusinessContext);
    }

    public View getDataServiceView() {
        return mDataServiceView;
    }

    public BusinessContext getBusinessContext() {
        return mBusinessContext;
    }

    public void setTrimSpace(boolean trimSpace) {
        bTrimSpace = trimSpace;
    }

    /**
     * Loads the data set described by the DataSetContext object, using the
     * leading/end white space trimming switch, and builds the component view.
     */

    public void loadData() throws XDODmsException {
        // The input file is recorded before the null check, so it is kept even when loading then
        // fails.
        mInputFile = mDataSetContext.getInputFile();        
        if (mIDataSet != null) {
            mIDataSet.load(mDataSetContext, bTrimSpace);
            // Rebuilt after the load rather than reusing the constructor's instance, so the
            // component view is taken from the loaded data.
            mIComponentData = new ComponentData(mIDataSet, mBusinessContext);
            mDataServiceView = ((ComponentData)mIComponentData).getComponentView();
        }
        else {
            String errMsg = "DataSet is missing!";
            sLog.severe(errMsg);
            throw new XDODmsException(errMsg);
        }
    }

    public IDataSetContext getDataSetContext() {
        return mDataSetContext;
    }

    public File getInputFile() {
        return mInputFile;
    }

    public IDataSet getDataSet() {
        return mIDataSet;
    }

    /**
     * Register the url for DMS URL references
     *
     */
    public void registerServerURL(String urlKey, String urlValue) {
        mBusinessContext.registerServerURL(urlKey, urlValue);
    }
    
    public List<String> getFoRenderedColumnWidths() {
        return mFoRenderedColumnWidths;
    }
    
    public void setFoRenderedColumnWidths(List<String> widths) {
        mFoRenderedColumnWidths = widths;
    }

    public void renderHtmlCrosstab(InputStream inputStreamForXptCrosstab, OutputStream out) throws XDODmsException {
        XMLDocument xptForReport = DMSXmlUtil.parse(inputStreamForXptCrosstab);
        // Only the root element is checked. If that is not a Report element, the first
        // Crosstab is wrapped into a Report/Page/Body document.
        XMLElement root = (XMLElement)xptForReport.getDocumentElement();
        if (!root.getTagName().equals("Report")) {
            xptForReport = createReportDocumentForHtmlCrosstab(xptForReport);            
        }
        // After wrapping, the first Report element is the new root; otherwise it is the original
        // root, since getElementsByTagName lists elements in document order starting at the root.
        NodeList li = xptForReport.getElementsByTagName("Report");
        XMLElement elem = (XMLElement)li.item(0);
        // Replaces any earlier mXptReport and is the report that generateFoDataSource renders
        // below.
        mXptReport = new XPTReport(elem, mBusinessContext, null);
        
        // Also opens mOutputStream; if the temporary file cannot be created this returns null and
        // the method ends without rendering or throwing.
        File tmpFoFile = createFoTmpFile();

        if (tmpFoFile != null) {
            InputStream foDataSource = null;
            InputStream foData = null;

            try {
                // Writes the FO for the whole report into the temporary file, which is then
                // reopened for reading through a 131000-byte buffer.
                generateFoDataSource();
                foData = new FileInputStream(tmpFoFile);
                foDataSource = new BufferedInputStream(foData, 131000);
                
                // Only the first crosstab child template is rendered, and having none is an error.
                List<Template> children = mXptReport.getChildTemplatesByType(Template.TYPE.CROSSTAB);
                if (children == null || children.size() < 1) {
                    throw new XDODmsException("Crosstab template is missing in XPT!" );
                }
                
                XPTCrosstab crosstab = (XPTCrosstab)children.get(0);
                		
                if (crosstab == null) {
                    throw new XDODmsException("The crosstab element doesn't exist!");
                }
                
                HtmlCrosstabRenderer renderer = new HtmlCrosstabRenderer(crosstab, this);
                // Without a caller stream, the HTML is written to a fixed file path.
                if (out == null) {
                    out = new FileOutputStream("C:/WINNT/TEMP/fopout.html");
                }
                renderer.render(foDataSource, out);
            }
            catch(Exception e1) {
                String errLog = "IO Exception was thrown!";
                sLog.severe(errLog);
                throw new XDODmsException(errLog, e1);
            }
            finally {
                // The FO write stream and the read stream are closed, and the temporary file is
                // deleted, whether or not rendering succeeded; a close failure is only logged.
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
    }
    
    /**
     * Wraps the first Crosstab element of the given document into a
     * Report/Page/Body document so it can be used for FO renderer preparation.
     */
    XMLDocument createReportDocumentForHtmlCrosstab(XMLDocument doc) {
        XMLDocument xptForDoc = new XMLDocument();
        XMLElement report = (XMLElement)xptForDoc.createElement("Report");
        xptForDoc.appendChild(report);
        XMLElement page = (XMLElement)xptForDoc.createElement("Page");
        report.appendChild(page);
        XMLElement body = (XMLElement)xptForDoc.createElement("Body");
        page.appendChild(body);

        // Requires at least one Crosstab in the source. importNode with deep set to true copies it
        // with all descendants into the new document, because a node owned by another document
        // cannot be appended directly.
        NodeList li = doc.getElementsByTagName("Crosstab");
        XMLElement elem = (XMLElement)li.item(0);
        elem = (XMLElement)xptForDoc.importNode(elem, true);
        body.appendChild(elem);
        return xptForDoc;        
    }
    
    public IComponentData createComponentData(Template template) {
        IComponentData compData = null;
        
        if (template instanceof XPTDataField) {
            compData = getParentComponentData(template);
            compData = new ComponentData(mIDataSet, template);            
        }
        else {
            compData = new ComponentData(mIDataSet, template);
        }
        
        // This registration lets getParentComponentData find this template as an ancestor later,
        // so a parent needs its data created before its descendants ask for theirs.
        mTemplate2CompoentData.put(template, compData);
        
        return compData;
    }
    
    /**
     * Walks up the ancestors, starting from the grandparent once the parent has no entry, until
     * one has component data. That data is kept only if its context path equals the template's.
     * The walk stops at the first ancestor found, or past the root with none.
     */
    private IComponentData getParentComponentData(Template template) {
        Template parentTemplate = template.getParent();
        // A direct parent's entry is returned at once, without comparing context paths; the
        // comparison applies only to farther ancestors.
        IComponentData parentData = mTemplate2CompoentData.get(parentTemplate);

        // The loop ends either on a hit, which is checked and then broken out of, or once
        // getParent returns null past the root, where HashMap.get(null) yields null unless a null
        // key was registered.
        while (parentData == null && parentTemplate != null) {
            parentTemplate = parentTemplate.getParent();
            parentData = mTemplate2CompoentData.get(parentTemplate);
            if (parentData != null) {
                String parentContext = parentData.getContextPath();
                String currContext = template.getContextPath();
                if (!parentContext.equals(currContext)) {
                    parentData = null;
                }
                break;
            }            
        }
        return parentData;
    }

    public IComponentData getComponentData() {
        return mIComponentData;
    }
    
    public IData.FORMAT getOutputFormat() {
        return mOutPutFormat;
    }
    
    /**
     * Needs createFoTmpFile first, since the writer is built on mOutputStream, and needs
     * mXptReport set. The renderer receives this service and can reach the writer through
     * getXmlStreamWriter.
     */
    void generateFoDataSource() throws XDODmsException {
        mXmlStreamWriter = DMSXmlUtil.createXmlStreamWriter(mOutputStream, false);        
           
        FoDocumentRenderer fdr = new FoDocumentRenderer(mXptReport, this);
        // The renderer map is filled before the view accessor is fetched and rendered.
        fdr.populateRendererMap();
        IViewAccessor vs = fdr.getViewAccessor();
        fdr.render(vs);
        
        // Closing the writer ends the FO output, and a close failure is only printed. Per the StAX
        // contract this close leaves mOutputStream open, so the calling render methods close it
        // themselves.
        if (mXmlStreamWriter != null)
            try {
                mXmlStreamWriter.close();
            } catch (XMLStreamException e) {
                e.printStackTrace();
            }

    }
    
    /**
     * Resolves the runtime properties, creates the temporary .fo file in the directory named by
     * system-temp-dir, and opens mOutputStream on it.
     */
    File createFoTmpFile() {
        PropertyManager propertyManager = new PropertyManager();
        // Without configured properties, PropertyManager's runtime properties are used as they
        // stand; otherwise mProperties is applied as its configuration first. Either way,
        // mProperties is replaced by the result.
        if (mProperties == null) {
            mProperties = propertyManager.getRuntimeProperties();
        }
        else {
            propertyManager.setConfig(mProperties);
            mProperties = propertyManager.getRuntimeProperties();
        }       
        String tmpDir = mProperties.getProperty("system-temp-dir");

        File tmpFoFile = null;
        
        try {
            // On IOException the error is only logged and the file as assigned so far is returned,
            // which is null when creating the temporary file itself failed.
            tmpFoFile = TmpFile.createTmpFile("xdo", ".fo", tmpDir);
            mOutputStream = new FileOutputStream(tmpFoFile);            
        } catch (IOException e) {
            String errLog = "Failed in createTmpFile()";
            sLog.severe(errLog);
        }
        
        return tmpFoFile;
    }
    
    public Properties getProperties() {
        return mProperties;
    }

    public XMLStreamWriter getXmlStreamWriter() {
        return mXmlStreamWriter;
    }    
}
