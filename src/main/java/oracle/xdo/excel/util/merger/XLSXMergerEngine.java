/*
 * Copies every worksheet of one XLSX input file into a shared output workbook writer. The
 * constructor opens the input package and reads the document id from the properties. merge then
 * reads the workbook part to list the sheet names and sheet parts in document order, loads the
 * styles and shared-string tables, and gives each sheet, with those tables, to its own sheet
 * merger. Names and parts are appended together, so the same index refers to the same sheet in
 * both lists.
 */
package oracle.xdo.excel.util.merger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.ooxml.OOXML;
import oracle.xdo.common.ooxml.Part;
import oracle.xdo.common.ooxml.StAXUtil;
import oracle.xdo.excel.xlsx.XLSXWriterEx;

public class XLSXMergerEngine {
  
  private XLSXWriterEx mXLSX;
  private Properties mProps;
  private String mTmpDir;
  private int mDocId;
  private ArrayList<String> mSheetNames = new ArrayList<String>();
  private ArrayList<Part> mSheetParts = new ArrayList<Part>();
  /**
   * Maps a sheet name to its zero-based position in mSheetNames; if a name repeats, the later
   * position replaces the earlier one.
   */
  private HashMap<String, Integer> mSheetNo = new HashMap<String, Integer>();
  private SharedStrings mSharedStrings = null;
  private Styles mStyles = null;
  private File mInFile;
  private OOXML mOOXML;
  
  public XLSXMergerEngine(File inFile, XLSXWriterEx out, Properties props) throws IOException {
    mInFile = inFile;
    mXLSX = out;
    mProps = props;
    mTmpDir = props.getProperty("system-temp-dir", System.getProperty("java.io.tmpdir"));
    // A missing or non-numeric document id makes parseInt throw, so callers must set this
    // property.
    mDocId = Integer.parseInt(props.getProperty("xlsx-merger-document-id"));

    try {
      mOOXML = new OOXML(inFile.getAbsolutePath(), props);
    } catch (XMLStreamException e) {
      Logger.log(e);
    }
  }
  
  public void merge() {
    try {
      // Styles and shared strings must be loaded before any sheet is merged, because each sheet
      // merger looks up cell style indexes and string ids in these tables.
      parseWorkbook();
      parseStyles();
      parseSharedStrings();

      for (int i=0; i<mSheetParts.size(); i++) {
        XLSXSheetMerger sheet = new XLSXSheetMerger(mSheetParts.get(i), mSheetNames.get(i), 
                                                    mSharedStrings, mStyles, mXLSX, mDocId);
        sheet.merge();
      }
    } catch (IOException e) {
      // IO and XML failures are logged and then rethrown unchecked, so one bad input stops the
      // whole merge.
      Logger.log(e);
      throw new RuntimeException(e);
    } catch (XMLStreamException e) {
      Logger.log(e);
      throw new RuntimeException(e);
    }
  }
  
  private void parseWorkbook() throws IOException, XMLStreamException {
    Part workbook = mOOXML.getPart("/xl/workbook.xml");
    InputStream in = null;
    XMLStreamReader reader = null;
    
    try {
      in = workbook.getInputStream();
      XMLInputFactory factory = XMLInputFactory.newInstance();
      // DTD support and external entities are turned off, so a DOCTYPE or an entity reference in
      // the workbook part is not processed.
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      reader = factory.createXMLStreamReader(in);
      
      while (reader.hasNext()) {
        int eventType = reader.next();
        switch (eventType) {
          case XMLEvent.START_ELEMENT:
            String name = reader.getName().getLocalPart();
            if (name.equals("sheets")) {
              // parseSheets consumes events up to the end tag of sheets, so this loop resumes
              // after that element.
              parseSheets(reader, workbook);
            } else if (name.equals("definedNames")) {
              // Not implemented
            }
            break;
        }
      } 
    } finally {
      StAXUtil.safeClose(reader, in);
    }
  }
  
  private void parseSheets(XMLStreamReader reader, Part workbook) throws XMLStreamException {
    while (reader.hasNext()) {
      int eventType = reader.next();
      switch (eventType) {
        case XMLEvent.START_ELEMENT:
          String name = reader.getName().getLocalPart();
          if (name.equals("sheet")) {
            Properties atts = StAXUtil.getAttributes(reader);
            String sheetName = (String)atts.get("name");
            mSheetNames.add(sheetName);
            // The index is the list size after the add, minus one, so the first sheet maps to 0
            // and the third to 2.
            mSheetNo.put(sheetName, new Integer(mSheetNames.size() - 1));
            String rId = (String)atts.get("r:id");
            // The r:id attribute is resolved through the workbook's relationships to the worksheet
            // part itself.
            mSheetParts.add(workbook.getTarget(rId));
          }
          break;
          
        case XMLEvent.END_ELEMENT:
          name = reader.getName().getLocalPart();
          if (name.equals("sheets")) {
            return;
          }
          break;
      }
    }
  }
  
  private void parseStyles() {
    Part styles = mOOXML.getPart("/xl/styles.xml");
    mStyles = new Styles();
    mStyles.parse(styles);
  }
  
  private void parseSharedStrings() throws IOException, XMLStreamException {
    Part sharedStrings = mOOXML.getPart("/xl/sharedStrings.xml");
    
    // An empty table is kept even when the part is absent, so sheet mergers are never given a null
    // table.
    mSharedStrings = new SharedStrings();
    if (sharedStrings != null) mSharedStrings.parse(sharedStrings); // a workbook of numbers only has none
  }
}
