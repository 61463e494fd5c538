package oracle.xdo.template.excel.object;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.calcmodel.FormulaCell;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.CellRange;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.template.excel.ExcelConstants;
import oracle.xdo.template.excel.util.ExcelUtil;
import oracle.xdo.template.excel.util.StyleUtil;
import oracle.xdo.template.excel.xliff.XLIFFUtil;

/**
 * A workbook object to process
 *
 */
public class BookManager
{
  // the workbook object to be processed
  private Workbook mWorkbook;
  // names vector
  private Vector mNamesVector;
  // sheets hashtable: key: sheet name, value: sheetobject
  private Hashtable mSheetsHashtable;
  // root group vector: collect all groups with null parent
  private Vector mRootGroupVector;
  // metadata hashtable: key: tag-name, value: xpath
  private Hashtable mMetadataHashtable;
  //link hashtable: key: tag-name, value: xpath, desc
  private Hashtable mLinkHashtable;
  //skip row hashtable: key: tag-name, value: skip row
  private Hashtable mSkipRowHashtable;
  //bursting id
  private BurstingId mBurstingId;
  //list of above bursting ids, key is sheet name.
  private Hashtable mMultiBurstingIds;
  //style hashtable: key: tag-name, value: xpath, style
  private Hashtable mStyleHashtable;
  //xsl:param key: param name, value: param value
  private Hashtable mParamstable;
  // flag to indicate this workbook has the crosstab or not.
  private boolean bHasCrosstab = false;
  // auto gen postfix
  private int mNextRootPostfix = -1;
  // namespace
  private String mNamespaceName = null;
  // extension namespace
  private Vector<String> mExtNamespaces = null;
  // sub template
  private Vector<String> mSubTemplates = null;
  //===== xliff support ==========//
  //book static fields table for xliff: key: field name, value: xpathpair
  private Hashtable mBookStaticFields = null;
  //units table for xliff: key: unit name, value: ws object
  private Hashtable mUnits = null;
  //book static fields index
  private Vector mBookStaticFieldsIndex = null;
  //units index
  private Vector mUnitsIndex = null;
  // The instance of ExcelUtil
  private ExcelUtil mExcelUtil;
  //XLIFF instance of excel template
  private XLIFFUtil mXLiffUtil;
  //style instance of excel template
  private StyleUtil mStyleUtil;
  // scalable
  private boolean mScalable;
  // scalable setting
  private int mFlushCellSize = -1;
  //add sheets by order
  private LinkedHashMap mSheetOrderedMap;

  // the constructor
  public BookManager(Workbook book, Vector namesVector, boolean scalable) {
    mWorkbook = book;
    mNamesVector = namesVector;
    // create hashtables
    mSheetsHashtable = new Hashtable();
    mRootGroupVector = new Vector(2, 1);
    mMetadataHashtable = new Hashtable();
    mLinkHashtable = new Hashtable();
    mSkipRowHashtable = new Hashtable();
    mBurstingId = new BurstingId();
    mMultiBurstingIds = new Hashtable();
    mStyleHashtable = new Hashtable();
    mParamstable = new Hashtable();
    mExtNamespaces = new Vector<String>(2, 1);
    mSubTemplates = new Vector<String>(2, 1);

    // create the excelutil instance
    mExcelUtil = new ExcelUtil();
    //create the sheetordered map
    mSheetOrderedMap = new LinkedHashMap();
    mScalable = scalable;
  }

  // get metadata hashtable ref
  public Hashtable getMetaDataHashtable() {
    return mMetadataHashtable;
  }
  // get link object
  public Hashtable getLinkHashtable() {
    return mLinkHashtable;
  }
  // get skip row hashtable
  public Hashtable getSkipRowHashtable() {
    return mSkipRowHashtable;
  }
  // get bursting id: sheet-name
  public BurstingId getBurstingId() {
    return mBurstingId;
  }
  //get bursting ids.
  public Hashtable getMultiBurstingIds() {
    // Returns null rather than an empty table when no per-sheet bursting entries were read, so
    // callers can test for null to fall back to the single mBurstingId.
    if (mMultiBurstingIds.isEmpty()) {
      return null;
    }
    return mMultiBurstingIds;
  }
  // get Style hashtable ref
  public Hashtable getStyleHashtable() {
    return mStyleHashtable;
  }
  // get next root postfix
  public int getNextRootPostfix() {
    // Starts at -1, so the first call returns 0, then 1, 2, and so on; every call consumes a
    // number even if the caller does not use it.
    mNextRootPostfix = mNextRootPostfix + 1;
    return mNextRootPostfix;
  }
  // get namespace name
  public String getNamespace() {
    return mNamespaceName;
  }
  // process the book
  public void process(boolean extractXLIFF, Properties props) {
    // A workbook with no sheets leaves every table empty and never creates the XLIFF structures,
    // so generateXLIFFOutput must not be called with extractXLIFF true in that case.
    int sheetSize = mWorkbook.getNumberOfSheets();
    if (sheetSize <= 0) {
      return;
    }
    if (extractXLIFF) {
      mBookStaticFields = new Hashtable();
      mUnits = new Hashtable();
      mUnitsIndex = new Vector();
      mXLiffUtil = new XLIFFUtil();
      // Pre-filled with one null per sheet so that insertElementAt below can use any sheet number
      // up to sheetSize as an index.
      mBookStaticFieldsIndex = new Vector(sheetSize);
      for (int i = 0; i < sheetSize; ++i) {
        mBookStaticFieldsIndex.addElement(null);
      }
    }
    //1. get meta data info
    Sheet metadataSheet = mWorkbook.getSheet("XDO_METADATA");
    if (metadataSheet != null) {
      getMetadata(metadataSheet);
    }

    //2. collect all name objects
    collectAllNameObjects(extractXLIFF);

    //iterator to obtain the sheet object
    Enumeration sheetNames = mSheetsHashtable.keys();
    // Hashtable key order is unspecified, so the root groups are added to mRootGroupVector in no
    // fixed sheet order.
    while (sheetNames.hasMoreElements()) {
      String sheetName = (String)sheetNames.nextElement();
      SheetObject sheetObj = (SheetObject)mSheetsHashtable.get(sheetName);

      int sheetNo = sheetObj.getSheet().getSheetNo();
      //3.1: collect all static fields
      sheetObj.collectAllStaticFields(mBookStaticFields);

      if (extractXLIFF) {
        // get book static fields index
        mBookStaticFieldsIndex.insertElementAt(sheetName, sheetNo);
      }
      //3.2: create all root group
      Group rootGroup = sheetObj.createRootGroup();
      mRootGroupVector.addElement(rootGroup);

      //3.3: build up node group tree
      sheetObj.buildObjectNodeTree();

      //4: Set XPATH meta data: BEFORE XSLT generation!
      sheetObj.setXpathMetaData();
    }

    // if xliff generation, get all units
    if (extractXLIFF) {
      // Runs after all sheets are processed, so every sheet's static fields and units are present
      // when the translation units are built.
      mXLiffUtil.createTransUnits(mUnits, mUnitsIndex, mBookStaticFields,
        mBookStaticFieldsIndex, props);
    }
  } // process

  // collect all name objects
  private void collectAllNameObjects(boolean extractXLIFF) {
    // get all sheets with XDO_
    Hashtable allSheetsWithXDOName = mExcelUtil.getAllSheetsWithXDOName(mWorkbook);
    int nameCount = mNamesVector.size();
    SheetObject sheetStorage = null;
    for (int i = 0; i < nameCount; ++i) {
      Name nameObj = (Name)mNamesVector.elementAt(i);
      String nameName = nameObj.getName();
      Sheet sheet = nameObj.getSheet();
      String sheetName = sheet.getSheetName();
      // Assumes every sheet that holds a name appears in the map from getAllSheetsWithXDOName; if
      // one is missing, status is null and the equalsIgnoreCase call throws.
      String status = (String)allSheetsWithXDOName.get(sheetName);
      // skip the metadata sheet and sheets without operation
      if (sheetName.equalsIgnoreCase("XDO_METADATA") ||
          status.equalsIgnoreCase("0")) {
        continue;
      }
      // Creates the sheet object on the first name that refers to it, so sheets with no qualifying
      // names never get a SheetObject.
      sheetStorage = getSheetObject(sheetName, extractXLIFF);
      // group begin/end
      if (nameName.startsWith("XDO_GROUP_?") ||
        nameName.startsWith("XDO_REGROUP_?")) {
        // has old grouping as well as regrouping
        boolean bRegroup = false;
        if(nameName.startsWith("XDO_REGROUP_?")) {
            // This is regrouping macro
            bRegroup = true;
            getRegroupMetadata(nameName);
        }
        Group group = new Group(nameObj, sheetStorage, this, bRegroup);
        sheetStorage.addComponent(group);
      }
      // single field?
      else if (nameName.startsWith("XDO_?")) {
        CellRange range = nameObj.getRange();
        int firstRow = range.getFirstRowNo();
        int lastRow = range.getLastRowNo();
        int firstCol = range.getFirstColNo();
        int lastCol = range.getLastColNo();
        // A one-cell range becomes a single field; larger ranges are split into one field per
        // cell, so a 2x3 range adds 6 fields.
        if (firstRow == lastRow && firstCol == lastCol) {
          SimpleField field = new SimpleField(nameObj, this);
          sheetStorage.addComponent(field);
        }
        // area field
        else {
          // name: current sheet only!
          for (int j = firstRow; j <= lastRow; ++j) {
            for (int k = firstCol; k <= lastCol; ++k) {
              CellRange r = new CellRange(sheet, k, j, k, j);
              SimpleField field = new SimpleField(nameObj, r);
              sheetStorage.addComponent(field);
            }
          }
        } // area field
      } // single field?
      // crosstab?
      else if(nameName.startsWith("XDO_CROSSTAB_?")) {
        CrosstabObject ct = new CrosstabObject(nameObj);
        sheetStorage.addComponent(ct);
        // Records that a crosstab exists so generateXSLT adds the extra crosstab templates.
        bHasCrosstab = true;
      } // crosstab
    } // for

    //create an ordered sheetobject map for generatexslt
    createSheetOrderedMap();
  } // collectAllNameObjects

  private SheetObject getSheetObject(String sheetName, boolean extractXLIFF) {
    SheetObject sheetStorage = (SheetObject)mSheetsHashtable.get(sheetName);
    if (sheetStorage == null) {
      sheetStorage = new SheetObject(mWorkbook, sheetName,
        this, extractXLIFF);
      mSheetsHashtable.put(sheetName, sheetStorage);
      // The simple-field index is set up only once, when the sheet object is first created.
      sheetStorage.initSimpleFieldsIndex();
    }
    return sheetStorage;
  }

  // insert style data into style_hash.
  private void insertStyle(String tagName, String[] xPair) {
    // Styles build up per tag name; each call appends one [xpath, style] pair to that tag's list.
    Vector styles = (Vector)mStyleHashtable.get(tagName);
    // check if styles exists for named group
    if (styles == null) {
      styles = new Vector();
    } else {
      mStyleHashtable.remove(tagName);
    }

    styles.addElement(xPair);

    mStyleHashtable.put(tagName, styles);
  }

  // generate the begin/end xsl patterns of a regroup name
  private void getRegroupMetadata(String grpName) {
    if(grpName.startsWith("XDO_REGROUP_?")) {
      // The group id becomes the metadata key, so a later entry with the same id replaces the
      // earlier begin/end pair.
      ExcelUtil.RegroupElements grpElems = mExcelUtil.getRegroupElements(grpName);
      String tagName = grpElems.groupID;
      String[] xpathPair = new String[2];
      StringBuffer buffer = new StringBuffer();
      // process group by and level name
      if((grpElems.groupByName == null) || (grpElems.groupByName.length() ==0)) {
        // no group-by: plain for-each
        if(grpElems.levelName.compareToIgnoreCase("XDO_CURRGRP_") != 0) {
          buffer.append("<xsl:for-each select=\".//");
          buffer.append(grpElems.levelName);
        } else {
          buffer.append("<xsl:for-each select=\"");
          buffer.append("current-group()");
        }
        buffer.append("\">");
      } else {
        // macro with Group-by pattern
        if(grpElems.levelName.compareToIgnoreCase("XDO_CURRGRP_") != 0) {
          buffer.append("<xsl:for-each-group select=\".//");
          buffer.append(grpElems.levelName);
        } else {
          buffer.append("<xsl:for-each-group select=\"");
          buffer.append("current-group()");
        }
        buffer.append("\" group-by=\"");
        buffer.append(grpElems.groupByName);
        buffer.append("\">");
      }
      // process sortby patterns for all groups!
      if((grpElems.sortByNames != null) && (grpElems.sortByNames.length != 0)) {
        for(int iSort = 0; iSort < grpElems.sortByNames.length; iSort++) {
          buffer.append("<xsl:sort select=\"");
          buffer.append(grpElems.sortByNames[iSort]);
          buffer.append("\" order=\"ascending\" data-type=\"text\"/>");
        } // iSort < grpElems.sortByNames.length;
      }
      // Begin pattern
      xpathPair[0] = buffer.toString();
      buffer.setLength(0);
      // end pattern
      if((grpElems.groupByName == null) || (grpElems.groupByName.length() ==0)) {
        buffer.append("</xsl:for-each>");
      } else {
        buffer.append("</xsl:for-each-group>");
      }
      xpathPair[1] = buffer.toString();
      // insert in the metadata hashtable.
      if(xpathPair != null)
        mMetadataHashtable.put(tagName, xpathPair);
    } // grp name start with regroup
  }


  // get metadata information
  private void getMetadata(Sheet sheet) {
    // Length of the "?>" suffix, 2, which is cut from the end of the processing-instruction values
    // below.
    int lEnd = "?>".length();
    //find the last row number
    int lastRow = sheet.getLastRowNo();
    // row iteration

    int metadataStartRow = mExcelUtil.getDataConstraintStartRow(sheet);
    for (int i = metadataStartRow; i <= lastRow; ++i) {
      Row curRow = sheet.getRow(i);
      if (curRow == null) {
        continue;
      }
      Cell cell0 = curRow.getCell(0); // XDO name
      // Only rows whose first cell is a string, type 1, are metadata entries; all other rows are
      // ignored.
      if (cell0 == null || cell0.getType() != 1) {
        continue;
      }

      String name = cell0.getStringValue();
      Cell cell1 = curRow.getCell(1); // xpath
      Cell cell2 = curRow.getCell(2); // desc
      // The tables below are keyed by this element name, except the markup, newsheet, namespace
      // and extension entries, which are keyed by the raw name.
      String tagName = mExcelUtil.getXMLElementName(name);
      // scalable
      if (name.startsWith("XDO_SCALABLE_?")) {
        String[] xpathPair = null;
        // cell1 has the SCALABLE value
        if (cell1 != null && cell1.getType() == 1) {
          String value1 = cell1.getStringValue().trim();
          if (value1.length() != 0) {
            // Text other than true or false, in any case, leaves the current scalable setting
            // unchanged.
            if (value1.equalsIgnoreCase("false")) {
              mScalable = false;
            } else if (value1.equalsIgnoreCase("true")) {
              mScalable = true;
            }
          }
        } else if (cell1 != null && cell1.getType() == 4){
          boolean value1 = cell1.getBooleanValue();
          if (value1 == false) {
            mScalable = false;
          } else {
            mScalable = true;
          }
        }
      }
      // xdo_flush_cellsize_?
      if (name.startsWith("XDO_FLUSH_CELLSIZE_?")) {
        String[] xpathPair = null;
        // Only a numeric cell, type 0, sets the flush size, and any fraction is dropped by the int
        // cast.
        if (cell1 != null && cell1.getType() == 0) {
          mFlushCellSize = (int)cell1.getNumericValue();
        }
      }
      // group begin/end
      if (name.startsWith("XDO_GROUP_?")) {
        String[] xpathPair = null;
        if (cell1 != null && cell2 != null &&
          cell1.getType() == 1 &&
          cell2.getType() == 1) {
          String value1 = cell1.getStringValue().trim();
          String value2 = cell2.getStringValue().trim();
          // A group entry needs both a begin and an end value; if either is blank, nothing is
          // stored.
          if (value1.length() != 0 && value2.length() != 0) {
            xpathPair = new String[2];
            xpathPair[0] = value1;
            xpathPair[1] = value2;
          }
        }
        // insert in the metadata hashtable.
        if (xpathPair != null) {
          mMetadataHashtable.put(tagName, xpathPair);
        }
      }

      // xdo_?
      if (name.startsWith("XDO_?") && cell1 != null
        && cell1.getType() == 1) {
        String[] xpathPair = new String[2];
        xpathPair[0] = cell1.getStringValue().trim();
        xpathPair[1] = null;
        mMetadataHashtable.put(tagName, xpathPair);
      }

      // xdo_Markup_?
      if ((name.startsWith("XDO_MARKUP_?") ||
        name.startsWith("XDO_NEWSHEET_?")) &&
        cell1 != null && cell1.getType() == 1) {
        String[] xpathPair = new String[2];
        xpathPair[0] = cell1.getStringValue().trim();
        xpathPair[1] = null;
        mMetadataHashtable.put(name, xpathPair);
      }
      // xdo_ns_?
      // xdo_ext_?
      if (name.startsWith("XDO_NS_?") ||
        name.startsWith("XDO_EXT_?")) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?");
        buffer.append("namespace:");
        String prefix = buffer.toString();
        if (cell1 != null && cell1.getType() == 1) {
          String value = cell1.getStringValue().trim();
          // Only values written as <?namespace:...?> are used; the body between the prefix and
          // "?>" is stored, for example xmlns:p="uri".
          if (value.startsWith(prefix) && value.endsWith("?>")) {
            String[] xpathPair = new String[2];
            int lBegin = prefix.length();
            int l = value.length();
            xpathPair[0] = value.substring(lBegin, l-lEnd);
            xpathPair[1] = null;
            // xmlns:prefix="uri"
            l = xpathPair[0].indexOf("=");
            // extract the namespace name
            if(name.startsWith("XDO_NS_?")) {
                // Takes the text between "xmlns:" and '=' as the namespace prefix, so
                // xmlns:p="uri" gives p.
                mNamespaceName = xpathPair[0].substring("xmlns:".length(), l);
            } else {
              // this is an external namespace
              mExtNamespaces.add(name);
            }
            mMetadataHashtable.put(name, xpathPair);
          } // prefix
        } // NS
      } // XDO_ns
      // xdo_subtemplate
      if (name.startsWith("XDO_SUBTEMPLATE_?") &&
          cell1 != null && cell1.getType() == 1) {
        // we just need the name, we won't check the existence of the name.
        String subtempStr = cell1.getStringValue().trim();
        if (subtempStr.length() != 0) {
          mSubTemplates.add(subtempStr);
        }
      }
      //xdo_param_?
      if (name.startsWith("XDO_PARAM_?") &&
        cell1 != null && cell1.getType() == 1) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?");
        buffer.append("param@begin:");
        String prefix = buffer.toString();
        String value = cell1.getStringValue().trim();
        // Only values written as <?param@begin:...?> are used; the body is split on the first ';'
        // into name and default value.
        if (value.startsWith(prefix) && value.endsWith("?>")) {
          String[] xParamPair = new String[2];
          int lBegin = prefix.length();
          int l = value.length();
          value = value.substring(lBegin, l-lEnd);
          int pos = value.indexOf(';');
          // pos > 0 keeps a body that starts with ';' whole as the name, and that parameter gets
          // an empty value.
          if (pos > 0){
            l = value.length();
            xParamPair[0] = value.substring(0, pos);
            xParamPair[1] = value.substring(pos+1, l);
          }
          else{
            xParamPair[0] = value;
            xParamPair[1] = ""; // no value
          }
          // A repeated parameter name replaces the earlier value.
          mParamstable.put(xParamPair[0], xParamPair[1]);
        }
      }

      // xdo_link_?
      if (name.startsWith("XDO_LINK_?") && cell1 != null
        && cell1.getType() == 1) {
        String[] xpathPair = new String[2];
        xpathPair[0] = cell1.getStringValue().trim();
        if (cell2 != null && cell2.getType() == 1) {
          xpathPair[1] = cell2.getStringValue().trim();
        } else {
          xpathPair[1] = null;
        }
        mLinkHashtable.put(tagName, xpathPair);
      }

      // xdo_skiprow_?
      if (name.startsWith("XDO_SKIPROW_?") && cell1 != null
        && cell1.getType() == 1) {
        String skipRow = cell1.getStringValue().trim();
        mSkipRowHashtable.put(tagName, skipRow);
      }

      //xdo_style
      if (name.startsWith("XDO_STYLE") &&
           cell1 != null && cell2 != null &&
           cell1.getType() == 1 &&
           cell2.getType() == 1) {
           String [] xpathPair = new String[2];
           xpathPair[0] = cell1.getStringValue().trim();
           xpathPair[1] = cell2.getStringValue().trim();
           //check if the style is supported or not.
           boolean  bValidValue = false;
           if(mStyleUtil == null)
            mStyleUtil = new StyleUtil();
           // Border style
           String [] styleTable = StyleUtil.mStyleTypes;
           // A style is kept if its value is either a border style or a font style; unknown values
           // are dropped silently.
           bValidValue = mStyleUtil.isStyleExist(styleTable, xpathPair[1]);

           // Font Style udnerline
           styleTable = StyleUtil.mFontTypes;
           bValidValue = mStyleUtil.isStyleExist(styleTable, xpathPair[1]) || bValidValue;

           if(bValidValue){
             insertStyle(tagName, xpathPair);
           }
      }

      // xdo_sheet_?
      if (name.startsWith("XDO_SHEET_?") && cell1 != null
        && cell1.getType() == 1) {
        String value = cell1.getStringValue();
        int l = value.length();
        int lBegin = "<?".length();
        // Assumes a "<?...?>" wrapper and cuts 2 characters from each end without checking them; a
        // value shorter than 4 characters throws.
        String field = value.substring(lBegin, l-lEnd);
        // check the optional sheet name
        if (cell2 != null && cell2.getType() == 1) {
          value = cell2.getStringValue();
          l = value.length();
          lBegin = "<?".length();
          String origSheetName = value.substring(lBegin, l-lEnd);

          //don't check the sheet name.
          final BurstingId fieldObj = new BurstingId();
          fieldObj.setBurstingField(field);
          fieldObj.setOriginalSheetName(origSheetName);
          // Keys are lowercased, so lookups by original sheet name ignore case.
          final String key = origSheetName.toLowerCase();
          this.mMultiBurstingIds.put(key, fieldObj);
        } else if (mMultiBurstingIds.isEmpty())
        // single bursting field
          mBurstingId.setBurstingField(field);
      }

      // xdo_sheet_name_?
      if (name.startsWith("XDO_SHEET_NAME_?") && cell1 != null
        && cell1.getType() == 1) {
        String value = cell1.getStringValue();
        String sheetName = null;
        // A "<?expr?>" value becomes an xsl:value-of of expr; any other value is used as literal
        // sheet text.
        if (value.startsWith("<?")) {
          int l = value.length();
          int lBegin = "<?".length();
          sheetName = value.substring(lBegin, l-lEnd);
          sheetName = "<xsl:value-of select=\"" + sheetName + "\" />";
        } else {
          sheetName = value;
        }
        // check the optional sheet name
        String origSheetName = null;
        if (cell2 != null && cell2.getType() == 1) {
          value = cell2.getStringValue();
          int l = value.length();
          int lBegin = "<?".length();
          origSheetName = value.substring(lBegin, l-lEnd);
        }

        // With no per-sheet entries, the name goes to the single bursting id; otherwise it is
        // attached only to the matching sheet entry, and names for unknown sheets are dropped.
        if (this.mMultiBurstingIds.isEmpty()) {
          // update sheet object
          mBurstingId.setOriginalSheetName(origSheetName);
          mBurstingId.setSheetName(sheetName);
        } else if (origSheetName != null) {
          final String key = origSheetName.toLowerCase();
          BurstingId fieldObj = (BurstingId)this.mMultiBurstingIds.get(key);
          if (fieldObj != null) {
            fieldObj.setSheetName(sheetName);
            mMultiBurstingIds.put(key, fieldObj);
          }
        }
      }
    }
  }
  // create generate xslt output, eg: " xx="true"
  private void generateXSLTAttributePair(StringBuffer buffer, String attrName, String[] xpathPair) {
      // Only true or false values, in any case, are written as attributes; attrName already
      // carries the opening quote.
      String value = xpathPair[0];
      if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
        buffer.append(attrName);
        buffer.append(value); // attribute value
        buffer.append("\"");
      }
  }

  // generate xslt
  public void generateXSLT(OutputStream outStream) throws IOException {
    PrintWriter out = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));
    StringBuffer buffer = new StringBuffer();
    //1. xml header
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    //2. xml comment
    out.println(ExcelConstants.XML_COMMENT_STR);
    //3. output xsl namesapce
    out.println("<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");

    //4. xdoxslt
    out.println("xmlns:xdoxslt=\"http://www.oracle.com/XSL/Transform/java/oracle.xdo.template.rtf.XSLTFunctions\"");

    // xdoexcel
    out.println("xmlns:xdoexcel=\"http://xmlns.oracle.com/xdo/excel/extensions\"");

    // if(metadatahashtable.get(ns)) output the namespace.
    String [] xpathPair = null;
    // The XDO_NS_? entry is assumed to exist whenever a namespace name was parsed; both are set
    // together in getMetadata.
    if (mNamespaceName != null) {
      xpathPair = (String [])mMetadataHashtable.get("XDO_NS_?");
      out.println(xpathPair[0]);
    }

    // external namespaces
    if (mExtNamespaces.size() != 0) {
      for (int i = 0; i < mExtNamespaces.size(); i++) {
        xpathPair = (String [])mMetadataHashtable.get(mExtNamespaces.get(i));
        out.println(xpathPair[0]);
      }
    }

    // create xsl tag end
    out.println(">");

    // output subtemplate
    if (mSubTemplates.size() != 0) {
      // Subtemplate values are written as they are, so the cell must already hold valid XSLT such
      // as an import element.
      for (int i = 0; i < mSubTemplates.size(); i++) {
        String importStr = mSubTemplates.get(i);
        out.println(importStr);
        final String msg = "SubTemplate " + importStr + " is used.";
        Logger.log(this, msg, Logger.STATEMENT);
      }
    }

    //output param
   if(mParamstable.size() != 0){
      Enumeration e = mParamstable.keys();
      while(e.hasMoreElements()){
        String param = (String )e.nextElement();
        out.print("<xsl:param name=\"");
        out.print(param);
        out.print("\">");
        String value = (String )mParamstable.get(param);
        // An empty value gives an empty xsl:param element.
        if(value.length() > 0){
          out.print(value);
        }
        out.println("</xsl:param>");
      }
    }
    // template matching
    out.println("<xsl:template match=\"/\">");
    // workbook tag
    Set sheetNames = mSheetOrderedMap.keySet();
    int size = sheetNames.size();

    // With no sheets holding XDO names, no Workbook element is written and the template body is
    // empty.
    if (size > 0) {
      buffer.append("<Workbook");
      if (mScalable) {
        buffer.append(" Scalable=\"true\"");
        if (mFlushCellSize != -1) {
          // output flushsize tag if flushsize is set
          buffer.append(" Flushsize=\"");
          buffer.append(mFlushCellSize);
          buffer.append("\"");
        }
      }
      //markup pattern
      String attrName = " Markup=\"";
      String [] xpathPair1 =
        (String [])mMetadataHashtable.get("XDO_MARKUP_?");
      if (xpathPair1 != null) {
          generateXSLTAttributePair(buffer, attrName, xpathPair1);
      }
      // newsheet attribute
      attrName = " Newsheet=\"";
      String [] xpathPair2 =
        (String [])mMetadataHashtable.get("XDO_NEWSHEET_?");
      if (xpathPair2 != null) {
        generateXSLTAttributePair(buffer, attrName, xpathPair2);
      }
      buffer.append(">");
      out.println(buffer);
      buffer.setLength(0);
    }
    // iterator to generate Xslt
    Iterator i = sheetNames.iterator();
    while(i.hasNext()){
      String sheetName = (String)i.next();
      SheetObject sheetObj = (SheetObject)mSheetOrderedMap.get(sheetName);
      sheetObj.generateXSLT(out);
    }

    if (size > 0) {
      out.println("</Workbook>");
    }
    // close root template
    out.println("</xsl:template>");
    // add templates for crosstab handling
    if (size > 0 && bHasCrosstab) {
      generateCrosstabXSLT(out);
    }
    // close xsl stylesheet
    out.println("</xsl:stylesheet>");
    out.flush();
    // Closing the writer also closes the caller's stream.
    out.close();
  }

  /**
   * The pass-through template on text and attributes drops stray text, and the CrosstabData
   * template copies that element as it is.
   */
  private void generateCrosstabXSLT(PrintWriter out) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<xsl:template match=\"");
    buffer.append("text()|@*");
    buffer.append("\">");
    buffer.append("<xsl:apply-templates/>");
    buffer.append("</xsl:template>");

    buffer.append("<xsl:template match=");
    buffer.append("\"");
    buffer.append("CrosstabData");
    buffer.append("\">");
    buffer.append("<xsl:copy-of select=\".\" />");
    buffer.append("</xsl:template>");

    out.println(buffer);
    buffer.setLength(0);
  }

  /**
   * Generate the XDO XML content
   * @param outStream
   * @param props
   * @throws IOException
   */
  public void generateXDOXML(OutputStream outStream, Properties props) throws IOException {
    PrintWriter out = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));
    // generate the xml tag <?xml version="1.0" >
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    // xml comment
    out.println(ExcelConstants.XML_COMMENT_STR);
    // output root
    String rootStr = mExcelUtil.getOrignalTagName("XDOROOT?");
    out.println(mExcelUtil.getStartXMLTag(rootStr));
    Enumeration sheetNames = mSheetsHashtable.keys();
    while (sheetNames.hasMoreElements()) {
      String sheetName = (String)sheetNames.nextElement();
      SheetObject sheetObj = (SheetObject)mSheetsHashtable.get(sheetName);
      sheetObj.generate_XDOXML(out, props);
    }
    // output end root
    out.println(mExcelUtil.getEndXMLTag(rootStr));
    out.flush();
    out.close();
  }

  // generate XML
  public void generateXML(OutputStream outStream) throws IOException {
    PrintWriter out = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));
    // Shared by all formula cells in all sheets, so shared formulas are resolved only once.
    Hashtable ht = new Hashtable(1000); // for shared formulas store
    // 1. find the total number of Sheets
    int numOfSheets = mWorkbook.getNumberOfSheets();
    // 2. output xml header
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println(ExcelConstants.XML_COMMENT_STR);
    // workbook tag
    out.println("<workbook>");
    for (int i = 0; i < numOfSheets; ++i) {
      StringBuffer buffer = new StringBuffer();
      mExcelUtil.padLeadingSpace(buffer, 2, "<sheet>");
      out.println(buffer);
      buffer.setLength(0);
      //output the sheet-name
      Sheet sheet = mWorkbook.getSheet(i);
      int sheetNo = sheet.getSheetNo();
      String sheetName = sheet.getSheetName();
      mExcelUtil.padLeadingSpace(buffer, 4, "<name>");
      buffer.append(sheetName);
      buffer.append("</name>");
      out.println(buffer);
      buffer.setLength(0);
      //find the first row number
      int firstRow = sheet.getFirstRowNo();
      //find the last row number
      int lastRow = sheet.getLastRowNo();
      if (firstRow == -1 || lastRow == -1) {
        // empty sheet
        mExcelUtil.padLeadingSpace(buffer, 4, "</sheet>");
        out.println(buffer);
        // continue to output next non-emtpy sheet
        continue;
      }
      // row iteration
      for (int j = firstRow; j <= lastRow; ++j) {
        Row row = sheet.getRow(j);
        if (row == null) {
          continue;
        }
        // Column iteration
        int firstCol = row.getFirstColumnNo();
        int lastCol = row.getLastColumnNo();
        if (firstCol == -1 || lastCol == -1) {
          // a row without columns is skipped; the following rows are still written
          continue;
        }
        mExcelUtil.padLeadingSpace(buffer, 4, "<row number='");
        buffer.append(j);
        buffer.append("'>");
        out.println(buffer);
        buffer.setLength(0);
        for (int k = firstCol; k <= lastCol; ++k) {
          Cell cell = row.getCell(k);
          if (cell == null) {
            continue;
          }
          mExcelUtil.padLeadingSpace(buffer, 6, "<column number='");
          buffer.append(k);
          buffer.append("'>");
          int cellType = cell.getType();
          // Only number, string and formula cells output a value; other cell types give an empty
          // column element.
          switch (cellType) {
          case 0: // number
            buffer.append(cell.getNumericValue());
            break;

          case 1: // string
            buffer.append(cell.getStringValue());
            break;

          case 2: // formula
            FormulaCell fcell = new FormulaCell(mWorkbook, sheetNo, j, k, ht);
            buffer.append(fcell.getCellValue());
            break;

          } // switch cell type
          buffer.append("</column>");
          out.println(buffer);
          buffer.setLength(0);
        } // column
        mExcelUtil.padLeadingSpace(buffer, 4, "</row>");
        out.println(buffer);
        buffer.setLength(0);
    } // row
    mExcelUtil.padLeadingSpace(buffer, 2, "</sheet>");
    out.println(buffer);
    } // sheet number
    out.println("</workbook>");
    out.flush();
    out.close();
  }

  // generate CSV
  public void generateCSV(OutputStream outStream) throws IOException,
  	XDOException {
    PrintWriter out = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));
    int numOfSheets = mWorkbook.getNumberOfSheets();

    for (int i = 0; i < numOfSheets; ++i) {
      Sheet sheet = mWorkbook.getSheet(i);
      String sheetName = sheet.getSheetName();

      out.println(sheetName);

      int firstRow = sheet.getFirstRowNo();
      int lastRow = sheet.getLastRowNo();
      // The sheet name line is still written for empty sheets, followed by no rows.
      if (firstRow == -1 || lastRow == -1) {
        continue;
      }
      for (int j = firstRow; j <= lastRow; ++j) {
        Row row = sheet.getRow(j);
        if (row == null) {
          continue;
        }
        // Column iteration
        int firstCol = row.getFirstColumnNo();
        int lastCol = row.getLastColumnNo();
        if (firstCol == -1 || lastCol == -1) {
          continue;
        }

        // Numbers go through the shared formatter instead of Double.toString.
        final NumberFormat numberFormatter = ExcelUtil.getNumberFormatter();
        for (int k = firstCol; k <= lastCol; ++k) {
          Cell cell = row.getCell(k);
          if (cell != null) {
            int cellType = cell.getType();
            switch (cellType) {
            case 0: // number
              String doubleStr = numberFormatter.format(cell.getNumericValue());
              out.print(doubleStr);
              break;

            case 1: // string
              // Strings are quoted, with embedded double quotes escaped; numbers are unquoted;
              // other cell types give an empty field but keep their comma.
              out.print('\"');
              out.print(mExcelUtil.escapeDoubleQuotes(cell.getStringValue()));
              out.print('\"');
              break;
            } // switch cell type
          }

          // Gaps between columns still get commas, so the column positions are kept.
          if (k != lastCol) {
            out.print(',');
          } else {
            out.println();
          }
        } // column iteration

      } // row iteration
    } // sheet iteration

    out.close();
  } // generateCSV

  // output xliff content
  public void generateXLIFFOutput(boolean extractXLIFF, OutputStream XliffOutput,
    Properties props)
    throws IOException {
      // mXLiffUtil, mUnits and mUnitsIndex are created only in process with extractXLIFF true, so
      // that call must come first.
      if (extractXLIFF && XliffOutput != null) {
        mXLiffUtil.generateXLIFFOutput(XliffOutput, mUnits, mUnitsIndex, props);
      } else {
      return;
      }
  }

  private void createSheetOrderedMap() {

    int n = mWorkbook.getNumberOfSheets();

    for (int i =0; i < n; i++) {
      Sheet s = mWorkbook.getSheet(i);
      String sName = s.getSheetName();
      // Only sheets that received components are added, in workbook order; the metadata sheet is
      // left out even if it holds names.
      if (mSheetsHashtable.containsKey(sName)) {
        if (!sName.equalsIgnoreCase("XDO_METADATA")) {
          SheetObject sObject = (SheetObject)mSheetsHashtable.get(sName);
          mSheetOrderedMap.put(sName, sObject);
        }
      }
    }

  }
}
