/*
 * Loads an existing XLSX package into in-memory part objects and writes a new package from them.
 * The constructor opens the source package, and initDocument builds the shared strings, styles,
 * workbook and app parts and registers them with the content types. It then parses shared strings,
 * styles and finally the workbook, which creates each sheet and defined name. saveAs copies the
 * source's media, drawing and chart entries, then writes each part and writes the content types
 * last. close calls discard on each sheet if no save happened, and always closes the source
 * package.
 */
package oracle.xdo.excel.user.ximpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.xdo.common.io.FileUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.ooxml.OOXML;
import oracle.xdo.common.ooxml.Part;
import oracle.xdo.common.ooxml.StAXUtil;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.excel.common.ExcelProps;
import oracle.xdo.excel.common.FileCopy;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.common.WorkbookImpl;
import oracle.xdo.excel.xlsx.ContentTypesXml;
import oracle.xdo.excel.xlsx.XLSXWriterProps;
import oracle.xdo.excel.xlsx.parts.AppXml;
import oracle.xdo.excel.xlsx.parts.CoreXml;
import oracle.xdo.excel.xlsx.parts.Rels;
import oracle.xdo.excel.xlsx.parts.SharedStringsXml;
import oracle.xdo.excel.xlsx.parts.SharedStringsXmlImpl;
import oracle.xdo.excel.xlsx.parts.SheetXml;
import oracle.xdo.excel.xlsx.parts.StaticPart;
import oracle.xdo.excel.xlsx.parts.StylesXml;
import oracle.xdo.excel.xlsx.parts.Theme1Xml;
import oracle.xdo.excel.xlsx.parts.WorkbookXml;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * Implements WorkbookImpl over the xlsx part classes; sheets and names are held by mWorkbookXml,
 * and the wrapper objects handed out are built fresh on each call.
 */
public class XWorkbookImpl implements WorkbookImpl{
  /**
   * Registry of every part and extension default; filled during initDocument, copyDrawings and
   * saveAs, and written after all of them.
   */
  private ContentTypesXml        mContentTypes;
  private WorkbookXml            mWorkbookXml;
  private SharedStringsXml       mSharedStrings;
  private StylesXml              mStylesXml;
  private AppXml                 mApp;
  /**
   * Source package; read during construction and again by copyDrawings when saving, so it has to
   * stay open until close.
   */
  private OOXML                  mOOXML;
  /**
   * Filled by parseStyles and passed to every sheet parse.
   */
  private Styles                 mStyles;
  private ExcelProps             mProps;
  /**
   * Set by both saveAs methods; close reads it to decide whether sheets are discarded.
   */
  private boolean                mIsSaved = false;
  
  public XWorkbookImpl(File excelFile,
                       ExcelProps props) throws IOException{
    mProps = props;
    try {
      mOOXML = new OOXML(excelFile.getAbsolutePath(), new Properties());
    } catch (XMLStreamException e){
      Logger.log(e);
    }
    initDocument();
  }
  
  private void initDocument() throws IOException{
    // Writes the JVM temp directory back into the shared mProps, so saveAs(OutputStream) later
    // creates its temp file in the same place.
    if(mProps.mSystemTempDir == null){
      mProps.mSystemTempDir = System.getProperty("java.io.tmpdir");
    }
    XLSXWriterProps props = new XLSXWriterProps();
    props.mSystemTempDir = mProps.mSystemTempDir;    
    mContentTypes = new ContentTypesXml();
    mSharedStrings = new SharedStringsXmlImpl();
    // Parts are registered as they are built so the content types written at save time list them.
    mContentTypes.addPart(mSharedStrings);
    mStylesXml = new StylesXml();
    mContentTypes.addPart(mStylesXml);    
    mWorkbookXml = new WorkbookXml(mSharedStrings, 
                                   mStylesXml,
                                   mContentTypes,
                                   props);
    mContentTypes.addPart(mWorkbookXml);
    mApp = new AppXml();
    mStyles = new Styles();
    // Sets the workbook's full-calc-on-load flag, so formulas are recalculated when the saved file
    // is opened.
    mWorkbookXml.setFullCalcOnLoad(true);

    // Strings and styles are parsed before the workbook because parseWorkbook parses each sheet
    // against the already filled mStyles.
    parseSharedStrings(mSharedStrings);
    parseStyles();
    parseWorkbook();
  }
  
  private void parseSharedStrings(SharedStringsXml ss) throws IOException{
    // A package without this part leaves the shared string table empty.
    Part sharedStrings = mOOXML.getPart("/xl/sharedStrings.xml");
    if(sharedStrings != null){
      SharedStrings.parse(sharedStrings, ss);
    }
  }
  
  private void parseStyles() throws IOException{
    Part styles = mOOXML.getPart("/xl/styles.xml");
    if(styles != null){
      mStyles.parse(styles, mStylesXml);
    }    
  }
  
  /**
   * Streams workbook.xml; parseSheets and parseNames each consume events up to their own closing
   * element and return, so this loop resumes after them. Any failure is logged and rethrown as
   * IllegalStateException, and the part is closed in every case.
   */
  private void parseWorkbook(){
    Part workbook = mOOXML.getPart("/xl/workbook.xml");
    try{
      final XMLStreamReader reader = workbook.getXMLStreamReader();
      while(reader.hasNext()){
        int eventType = reader.next();
        switch(eventType){
          case XMLStreamConstants.START_ELEMENT:
            String name = reader.getName().getLocalPart();
            if (name.equals("sheets")){
              parseSheets(reader, workbook);
            }else if(name.equals("definedNames")){
              parseNames(reader);
            }          
          break;
        }
      }
    } catch (Exception e){
      Logger.log(e);
      throw new IllegalStateException("Unable to read workbook: " + e.getMessage(), e);
    } finally {
      workbook.close();
    }
  }
  
  /**
   * Sheets are created in document order, so a sheet's index in getSheets matches its position in
   * the sheets element; the r:id attribute is resolved through the workbook's relationships to
   * find the sheet's part.
   */
  private void parseSheets(XMLStreamReader reader, Part workbook) 
    throws XMLStreamException {
    while(reader.hasNext()){
      final int eventType = reader.next();
      switch(eventType) {
        case XMLStreamConstants.START_ELEMENT:
          String name = reader.getName().getLocalPart();
          if (name.equals("sheet")){
            Properties atts = StAXUtil.getAttributes(reader);
            String sheetName = (String)atts.get("name");
            String rId = (String)atts.get("r:id");
            String state = (String)atts.get("state");
            Part sheetPart = workbook.getTarget(rId);
            SheetXml sheetXml = mWorkbookXml.createSheet(sheetName);
            // 1 = hidden, 2 = very hidden
            if(state != null){
              // Any other state value, such as "visible", leaves the sheet's default state.
              if(state.equals("hidden")){
                sheetXml.setHiddenState(SheetXml.STATE_HIDDEN);
              }else if(state.equals("veryHidden")){
                sheetXml.setHiddenState(SheetXml.STATE_VERY_HIDDEN);
              }
            }
            // The SheetXml already belongs to the workbook at this point, so parsing fills a sheet
            // that is already listed.
            XSheetImpl.parse(sheetPart, sheetXml, mStyles);
          }
          
          break;
        case XMLStreamConstants.END_ELEMENT:
          name = reader.getName().getLocalPart();
          if (name.equals("sheets")){
            return;
          }
          break;
      }
    }
  }
  
  private void parseNames(XMLStreamReader reader) 
    throws XMLStreamException {
    while(reader.hasNext()){
      final int eventType = reader.next();
      switch(eventType) {
        case XMLStreamConstants.START_ELEMENT:
          String name = reader.getName().getLocalPart();
          // getElementText reads the formula text and leaves the reader on the definedName end
          // tag, so the END_ELEMENT case below only has to watch for definedNames; for example a
          // definedName named Data holding Sheet1!$A$1:$B$5 becomes defineName("Data",
          // "Sheet1!$A$1:$B$5"). Other attributes are not read.
          if (name.equals("definedName")){
            Properties atts = StAXUtil.getAttributes(reader);
            String definedName = (String)atts.get("name");
            String range = reader.getElementText();
            
            mWorkbookXml.defineName(definedName, range);
          }
          
          break;
        case XMLStreamConstants.END_ELEMENT:
          name = reader.getName().getLocalPart();
          if (name.equals("definedNames")){
            return;
          }
          break;
      }
    }
  }  
  
  /**
   * Wraps the given name without checking whether it is already defined; getName does the same.
   */
  public Name createName(String name){
    return new XNameImpl(name, this, mWorkbookXml);
  }
  
  public void deleteName(String name) {
    
  }
  
  public void deleteNames() {
    mWorkbookXml.deleteNames();
  }
  
  /**
   * Entries come in Hashtable key order, not in the order the names appear in the file.
   */
  public Vector getNames(){
    Vector nameVector = new Vector();
    Hashtable names = mWorkbookXml.getNames();
    Enumeration e = names.keys();
    while(e.hasMoreElements()){
      String name = (String)e.nextElement();
      XNameImpl n = new XNameImpl(name, this, mWorkbookXml);
      nameVector.addElement(n);
    }
    return nameVector;
  }
  
  public Name getName(String name){
    return new XNameImpl(name, this, mWorkbookXml);
  }
  
  public int getNumberOfSheets(){
    Vector sheets = mWorkbookXml.getSheets();

    return sheets.size();
  }
  
  public String getSheetName(int sheetNo){
    SheetXml sheet = mWorkbookXml.getSheet(sheetNo);
    if(sheet != null){
      return sheet.getSheetName();
    }
    return null;
  }
  
  /**
   * Linear search with case-sensitive equals; the index returned matches getSheet(int), and -1
   * means no sheet has that name.
   */
  public int getSheetNo(String sheetName){
    Vector sheets = mWorkbookXml.getSheets();
    for(int i = 0; i < sheets.size(); i++){
      SheetXml sheet = (SheetXml)sheets.elementAt(i);
      if(sheet.getSheetName().equals(sheetName)){
        return i;
      }
    }
    return -1;
  }
  
  public Sheet getSheet(String sheetName){
    SheetXml sheet = mWorkbookXml.getSheet(sheetName);
    if(sheet != null){
      XSheetImpl s = new XSheetImpl(sheet);
      return (Sheet)s;
    }
    return null;  
  }
  
  public Sheet getSheet(int sheetNo){
    SheetXml sheet = mWorkbookXml.getSheet(sheetNo);
    if(sheet != null){
      XSheetImpl s = new XSheetImpl(sheet);
      return (Sheet)s;
    }
    return null;    
  }
  
  public Sheet createSheet(String newSheetName){
    SheetXml sheet = mWorkbookXml.createSheet(newSheetName);
    XSheetImpl s = new XSheetImpl(sheet);
    return (Sheet)s;
  }
  
  public Sheet createSheetAfter(String sheetName, 
                                String newSheetName){
    SheetXml sheet = mWorkbookXml.createSheetAfter(sheetName, newSheetName);
    XSheetImpl s = new XSheetImpl(sheet);
    return (Sheet)s;    
  }
  
  /**
   * The new sheet is inserted right after the sheet named sheetName and filled from that same
   * named sheet through copyFrom.
   */
  public Sheet copySheet(Sheet src, 
                         String sheetName, 
                         String newSheetName){
    SheetXml newSheet = mWorkbookXml.createSheetAfter(sheetName, newSheetName);
    SheetXml orgSheet = mWorkbookXml.getSheet(sheetName);
    newSheet.copyFrom(orgSheet);
    XSheetImpl s = new XSheetImpl(newSheet);
    return (Sheet)s;
  }
  
  /**
   * Writes the package to a temp file in mSystemTempDir through saveAs(String), streams that file
   * to out, then deletes it.
   */
  public void saveAs(OutputStream out) throws IOException{
    File tmp = TmpFile.createTmpFile("xdo", ".tmp", mProps.mSystemTempDir);
    saveAs(tmp.getAbsolutePath());
    FileCopy.copy(tmp, out);
    tmp.delete();
    mIsSaved = true;
  }
  
  /**
   * copyDrawings runs first so its entries and content types are registered before anything else
   * is written; each sheet is written, registered and added to the app sheet list in index order.
   */
  public void saveAs(String outPath) throws IOException{
    ZIPWriter out = new ZIPWriter(outPath);
    XLSXWriterProps writerProps = new XLSXWriterProps();

    copyDrawings(out);
    
    Vector sheets = mWorkbookXml.getSheets();
    for(int i = 0; i < sheets.size(); i++){
      SheetXml sheetXml = (SheetXml)sheets.elementAt(i);
      sheetXml.outputTo(out);
      mContentTypes.addPart(sheetXml);
      mApp.addSheet(sheetXml.getSheetName());
    }
    // Package-level relationships pointing to the workbook, core properties and extended
    // properties parts.
    Rels rels = new Rels("_rels/.rels");
    rels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument",
             "xl/workbook.xml");
    rels.add("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties",
             "docProps/core.xml");
    rels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties",
             "docProps/app.xml");
    rels.outputTo(out);
    mApp.outputTo(out);
    mContentTypes.addPart(mApp);
    CoreXml core = new CoreXml(writerProps);
    core.outputTo(out);
    mContentTypes.addPart(core);
    Theme1Xml theme = new Theme1Xml();
    theme.outputTo(out);
    mContentTypes.addPart(theme);
    mSharedStrings.outputTo(out);
    mStylesXml.outputTo(out);
    mWorkbookXml.outputTo(out);
    Logger.log("Number of parts=" + mContentTypes.getNumberOfParts(), Logger.STATEMENT);
    // Written after every addPart and addExtension call so it lists every part placed in the zip.
    mContentTypes.outputTo(out);
    // finish completes the zip before the writer is closed.
    out.finish();
    out.close();
    mIsSaved = true;
  }
  
  
  /**
   * Copies each entry under xl/media, xl/drawings and xl/charts byte for byte from the source zip.
   * Media files register their extension's default content type; other entries register an
   * override with the source's content type, except .rels entries, which are copied with no
   * content-type entry.
   */
  private void copyDrawings(ZIPWriter out){
    ZipFile zip = mOOXML.getZipIn();
    Hashtable defaults = mOOXML.getContextTypes().getDefaults();
    Hashtable overrides = mOOXML.getContextTypes().getOverrides();
    Enumeration<? extends ZipEntry> entries = zip.entries();
    while(entries.hasMoreElements()){
      ZipEntry entry = entries.nextElement();
      String entryName = entry.getName();
      if(entryName.startsWith("xl/media")){
        addExtension(entryName, defaults);
        copyEntry(zip, entry, out);
      }else if(entryName.startsWith("xl/drawings")){
        if(!entryName.endsWith(".rels")){
          addPart(entryName, overrides);
        }
        copyEntry(zip, entry, out);
      }else if(entryName.startsWith("xl/charts")){
        if(!entryName.endsWith(".rels")){
          addPart(entryName, overrides);
        }        
        copyEntry(zip, entry, out);
      }
    }
  }
  
  private void addExtension(String entryName, Hashtable defaults){
    // Takes the text after the last dot, so xl/media/image1.png gives png; a name without a dot
    // gives the whole name, since lastIndexOf returns -1.
    String ext = entryName.substring(entryName.lastIndexOf(".") + 1);
    String contentType = (String)defaults.get(ext);
    if(contentType != null){
      mContentTypes.addExtension(ext, contentType);
    }else{
      Logger.log("Unknown extension:" + ext, Logger.ERROR);
    }
  }
  
  private void addPart(String entryName, Hashtable overrides){
    // Content-type overrides use absolute part names, so xl/charts/chart1.xml is looked up as
    // /xl/charts/chart1.xml.
    String partName = '/' + entryName;
    String contentType = (String)overrides.get(partName);
    if(contentType != null){
      StaticPart part = new StaticPart(partName, contentType);
      mContentTypes.addPart(part); 
    }else{
      Logger.log("Unknown part:" + partName, Logger.ERROR);
    }
  }
  
  /**
   * An IOException is logged rather than thrown, so one failing entry does not stop the rest of
   * the save; the input stream is closed in every case.
   */
  private void copyEntry(ZipFile zip, ZipEntry entry, ZIPWriter out){
    InputStream in = null;
    try{
      in = zip.getInputStream(entry);
      out.putNextEntry(new ZipEntry(entry.getName()));
      FileUtil.copy(in, out);
      out.closeEntry();
    } catch (IOException e){
      Logger.log(e);
    }finally{
      if(in != null){
        try{
          in.close();
        }catch(Exception e){
          Logger.log(e);
        }
      }
    }
  }
  
  /**
   * Sheets are discarded only when neither saveAs succeeded; the source package is closed either
   * way.
   */
  public void close() throws IOException{
    if(!mIsSaved){
      Vector sheets = mWorkbookXml.getSheets();
      for(int i = 0; i < sheets.size(); i++){
        SheetXml sheetXml = (SheetXml)sheets.elementAt(i);
        sheetXml.discard();
      }
    }
    mOOXML.close();
  }
  
}
