package oracle.xdo.template.excel.render;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.xliff.TransUnit;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.CellRange;
import oracle.xdo.excel.user.CellStyle;
import oracle.xdo.excel.user.ConditionalFormat;
import oracle.xdo.excel.user.Font;
import oracle.xdo.excel.user.Formula;
import oracle.xdo.excel.user.Hyperlink;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.template.excel.ExcelConstants;
import oracle.xdo.template.excel.render.crosstab.CrosstabData;
import oracle.xdo.template.excel.render.crosstab.CrosstabDataWriter;
import oracle.xdo.template.excel.render.crosstab.CrosstabRowData;
import oracle.xdo.template.excel.render.crosstab.Field;
import oracle.xdo.template.excel.render.crosstab.FieldSection;
import oracle.xdo.template.excel.util.ExcelUtil;
import oracle.xdo.template.excel.util.StyleUtil;

public class BookDataWriter {
    private String mOutputMarkup;
    private boolean mNewsheet;
  
    private Workbook mTemplate_workbook;
    private Workbook mOutput_workbook;
    private Sheet mTemplate_sheet =  null;
    private Sheet mOutput_sheet = null;
    private GroupData mCurGroup = null;

    private int mCurRowIndex = -1;
    private int mCurColIndex = 0; //mainly for crosstab column right now
    private Row mTemplate_row = null;
    private Row mOutput_row = null;
    private String mCTName = null;  // crosstab name
    
    private boolean mIsNewRow = false;
    private boolean mIsNewGroup = false;
    private int mFirstRowInGroup = -1;

    private Vector<String> mXDONameObjInCurrGrp;
    private Hashtable mUnits;
    
    //fields below are used for reshaping XDO objects
    // all XDO Name Objects, keyed by name.
    private Hashtable<String, Name> mAllXDONames;
    
    // keep the current index of a range object. 
    private Hashtable<String, RangeIndex> mRangeIndexObjTable;
    
    // RangeValue objects of reshaped group ranges, keyed by name
    private Hashtable mRangeObjHashtable;
    
    // keep table for Formula cells that are currently written
    private Vector mGrpFormulaCells;
    
    // the hash keeps the map between row mark and its rowIndex in current
    // sheet.
    private Hashtable mSheetRowMarkHashtable;

    // the hash keeps the map between row mark and its lastRowIndex rightly 
    // before calling finishGroup
    private Hashtable<String, String> mRowMarkLastRowTable;
    
    // maps a source sheet to the last target sheet written from it
    private Hashtable mBurstingHashtable;
    
    // true, if the writer writes the source sheet for the first time
    private boolean mbIsFirstInBurstingGrp = false;
    private Vector<String> mFirstBurstingSheets;
    
    // maps new XDO name object names to their original names in the current sheet
    private Hashtable<String, String> mSheetXDONameHashtable;
    
    private boolean mbResetRow= false;
    private boolean mbSkipRow = false;
    private int mFirstColPos = -1;

    private int mUniqueSheetnameNumber = 0;

    // used for supporting crosstab in writer
    private CrosstabDataWriter mCrosstabWriter = null;

    // private util
    private ExcelUtil mExcelUtil;
    private StyleUtil mStyleUtil;
    // Variables used for overflow data to new page
    private String mCurSrcSheet = null;
    private String mCurTargetSheet = null;
    private int mOverflowSheetNumber = 1;

    // the row number and column number the current version of Excel allow
    private int mSheetRowNumLimit;
    private int mSheetColNumLimit;
    private boolean mBIsXls;

  // The following three variables are used for supporting scalability
    private boolean mScalable = false;
    private int mFlushCellSize;
    private int mFlushRowSize;

    public BookDataWriter(Workbook template_workbook, String outputMarkup,
                          boolean newSheet, Hashtable units, boolean bIsXls) {
        mOutputMarkup = outputMarkup;
        mNewsheet = newSheet;
        mSheetRowMarkHashtable = new Hashtable(20);
        mRowMarkLastRowTable = new Hashtable();
        mAllXDONames = new Hashtable(100);
        mRangeObjHashtable = new Hashtable(100);
        mRangeIndexObjTable = new Hashtable(100);
        mSheetXDONameHashtable = new Hashtable(30);
        mGrpFormulaCells =new Vector(20);
        mBurstingHashtable = new Hashtable(5);
        mFirstBurstingSheets = new Vector(5);
        mBIsXls = bIsXls;
        if (mBIsXls) {
            mSheetRowNumLimit = ExcelConstants.SHEET_ROW_LIMIT_XLS;
            mSheetColNumLimit = ExcelConstants.SHEET_COL_LIMIT_XLS;
        } else {
            mSheetRowNumLimit = ExcelConstants.SHEET_ROW_LIMIT_XLSX;
            mSheetColNumLimit = ExcelConstants.SHEET_COL_LIMIT_XLSX;
        }
   
        mUnits = units;
        mExcelUtil = new ExcelUtil();
        mStyleUtil = new StyleUtil();
        mTemplate_workbook = template_workbook;
        mOutput_workbook = (Workbook)mTemplate_workbook.clone();
    }

    private void cleanupWorksheet(Sheet sheet) {
        int firstDataRow = sheet.getFirstRowNo();
        int lastDataRow = sheet.getLastRowNo();
        // Deleting rows while walking by index relies on deleteRow leaving the indexes of later
        // rows unchanged. Hidden rows are kept.
        for (int j = firstDataRow; j <= lastDataRow; j++) {
            Row curRow = sheet.getRow(j);
            if ((curRow != null) && (!curRow.isHidden())) {
                sheet.deleteRow(j);
            }
        }
    }

    private void cleanupWorkbook(Workbook workbook) {
        Hashtable allSheetsWithXDOName = mExcelUtil.getAllSheetsWithXDOName(workbook);
        int sheetNo = workbook.getNumberOfSheets();
        
        for (int i = 0; i < sheetNo; i++) {
            Sheet sheet = workbook.getSheet(i);
            String sheetName = sheet.getSheetName();
            String status = (String) allSheetsWithXDOName.get(sheetName);
            // When writing into the existing sheets, only visible sheets that are not the metadata
            // sheet and are flagged "1" in the XDO-name table are emptied. The status check assumes
            // every sheet name has an entry in that table.
            if (!mNewsheet && (sheet.getHiddenState() == 0) && (! sheetName.equalsIgnoreCase("XDO_METADATA")) && status.equalsIgnoreCase("1")) {
                cleanupWorksheet(sheet);
            }
        }
        // store all XDO Objects and their location
        Vector names = workbook.getNames();
        int nameCount = names.size();
        for ( int i = 0; i < nameCount; i++) {
            Name nameObj = (Name) names.elementAt(i);
            // all XDO_? , XDO_GROUP_? and XDO_CROSSTAB_?
            // name object should be put into table
            String nameName = nameObj.getName();
            String sheetName = nameObj.getSheet().getSheetName();
            // Only names carrying these XDO prefixes are tracked for reshaping. Other defined
            // names are left as they are.
            if (nameName.startsWith("XDO_?") 
                    || nameName.startsWith("XDO_GROUP_?")
                    || nameName.startsWith("XDO_CROSSTAB_?")) 
            {
                mAllXDONames.put(nameName, nameObj);
                RangeValue rangeObj = new RangeValue(nameName, sheetName);
                int startRow = nameObj.getFirstRowNo();
                int endRow = nameObj.getLastRowNo();
                int startCol = nameObj.getFirstColNo();
                int endCol = nameObj.getLastColNo();
                rangeObj.setPosition( startRow, startCol, endRow, endCol);
            }
            if (nameName.startsWith("XDO_CROSSTAB_?")) {
                // Any crosstab name enables the crosstab writer, and it is built against the
                // template workbook. If there are several crosstab names, the last one creates the
                // writer that is kept.
                mCrosstabWriter = new CrosstabDataWriter(mTemplate_workbook);
            }
        }
    }
    
    public void setWorkbookContent(WorkbookData bookData) {
        if (mOutputMarkup == null) {
            mOutputMarkup = bookData.getMarkup();
        }
        mNewsheet = bookData.getNewsheet();

        // When writing into the existing sheets, their visible data rows must be cleared first so
        // generated rows do not mix with template rows; the XDO names and the crosstab writer are
        // set up in both modes.
        this.cleanupWorkbook(mOutput_workbook);
       
        //mUniqueSheetnameNumber used for creating unique sheet name , 
        // is initialized to 0 before new sheet.
        mUniqueSheetnameNumber = 0;
        
        // get scalable mode setting
        mScalable = bookData.getScalable();
        String msg = "Current workbook scalable mode = ";
        if (mScalable) {
            Logger.log(this, msg + "true", Logger.EVENT);
        } else {
            Logger.log(this, msg + "false", Logger.EVENT);
        }
        if (mScalable) {
            // get flush cell size setting
            mFlushCellSize = bookData.getFlushCellSize();
            // -1 means no flush size was configured. In that case the default budget of 300000
            // cells per flush is used.
            if (mFlushCellSize == -1)
                mFlushCellSize = ExcelConstants.SHEET_REFRESH_CELL_NUMBER;
        }
    }

    
    public void finishWorkbook(Object output) {
        try{
            try {
                if (output instanceof OutputStream) {
                    mOutput_workbook.saveAs((OutputStream)output);
                } else {
                    mOutput_workbook.saveAs((String)output);
                }
            } finally {
                mOutput_workbook.close();    
            }
        } catch (IOException e) {
            Logger.log(this, e);
            throw new XDORuntimeException("Failed to save the workbook: " + e.getMessage());
        }
        
    }
    public void startWorksheet() {
        mCurRowIndex = -1;
        mbSkipRow = false;
        mbResetRow = false;
        mSheetRowMarkHashtable.clear();
    }
    
    public void finishWorksheet() {
        // for every sheet, the grp-name and grp-index always keep no change, 
        // templateStructure of formula is not same as outputTemplate
        // so we must reset formula names and reference.
        if ((mOutputMarkup == null) || mOutputMarkup.equalsIgnoreCase("true")) {
            remapFormulaCells();
        }
        mSheetXDONameHashtable.clear();
        flushMemoryInSheet();
    }
    
    private String getUniqueName(Workbook book, String sheetName) {
        Sheet tSheet = book.getSheet(sheetName);
        if (tSheet == null) {
            sheetName = getRightSheetName(sheetName, 0); // first sheet
        } else {
            StringBuffer buffer = new StringBuffer();
            // The counter is shared across calls within one workbook content, so suffixes keep
            // increasing. The base name is first shortened to leave room for the suffix digits.
            while ( tSheet != null ) {
                String s = String.valueOf(mUniqueSheetnameNumber);
                int n = s.length();
                sheetName = getRightSheetName(sheetName, n);
                buffer.append(sheetName);
                buffer.append(mUniqueSheetnameNumber++);
                sheetName = buffer.toString();
                buffer.setLength(0);
                tSheet = book.getSheet(sheetName);
            }
        }
        return sheetName;
    }
    
    public void setWorksheetContent(WorksheetData sheetData) {

        String srcSheet = sheetData.getSrcSheetName();
        Sheet srcSheetInOutput = mOutput_workbook. getSheet(srcSheet);
        String targetSheet = sheetData.getTargetSheet().getValue();
        mTemplate_sheet = mTemplate_workbook.getSheet(srcSheet);       
 
        // Only when sheets are reused and the target equals the source is the source sheet written
        // in place. Every other case produces a renamed or copied sheet.
        if ((mNewsheet == false) && (targetSheet.equalsIgnoreCase(srcSheet))) {
            mOutput_sheet = srcSheetInOutput;            
        } else     {
            // hasSrc means this source sheet has already produced an output sheet. In that case
            // the next output is copied from the last output and then emptied, instead of being
            // copied from the template again.
            boolean hasSrc = mBurstingHashtable.containsKey(srcSheet);
            targetSheet = getUniqueName(mOutput_workbook, targetSheet);
            if (!hasSrc) {
                if (mNewsheet) {
                    // flush existing toplevel sheet to reduce memory usage.
                    flushMemoryInSheet();
                    
                    mOutput_sheet =
                            mOutput_workbook.copySheet(mTemplate_sheet,
                                                       srcSheet,targetSheet);
                    mExcelUtil.copyColumnWidth(mTemplate_sheet, mOutput_sheet);
                    cleanupWorksheet(mOutput_sheet);
                    // The template's own copy in the output is hidden, so only the generated
                    // copies stay visible.
                    srcSheetInOutput.setHiddenState(1); //1:HIDDEN, 0:VISIBLE
                } else {
                    mOutput_sheet = srcSheetInOutput;
                    mOutput_sheet.setSheetName(targetSheet);
                }                
            } else {
                // flush existing toplevel sheet to reduce memory usage.
                flushMemoryInSheet();
                
                String lastSheet = (String)mBurstingHashtable.get(srcSheet);
                mOutput_sheet = mOutput_workbook.copySheet(mTemplate_sheet, lastSheet, targetSheet);
                mExcelUtil.copyColumnWidth(mTemplate_sheet, mOutput_sheet);
                cleanupWorksheet(mOutput_sheet);
            }
        }
        // Records the last target sheet for this source, which serves as the copy base for the
        // next burst of the same source.
        mBurstingHashtable.put(srcSheet,targetSheet);
        
        // judge whether the source sheet is only once used or not
        boolean bIncluded = mFirstBurstingSheets.contains(srcSheet);
        // The first use of a source sheet reuses its existing XDO names. Later uses create
        // suffixed copies of the names.
        if (!bIncluded) {
            mFirstBurstingSheets.add(srcSheet);
            mbIsFirstInBurstingGrp = true;
        } else {
            mbIsFirstInBurstingGrp = false;
        }

        if (mCrosstabWriter != null) {
            mCrosstabWriter.setWorksheetContent(mTemplate_sheet, mOutput_sheet);
        }

        //Set variables used to record data for supporting overflowing data to new sheet
        mCurSrcSheet = srcSheet;
        mCurTargetSheet = targetSheet;
        mOverflowSheetNumber = 0;
        
        String msg = "Start new sheet with name \"" + mOutput_sheet.getSheetName() + "\".";
        Logger.log(this, msg, Logger.EVENT);
        
        // Calculate the best FlushRowSize if using scalable mode
        if(mScalable == true) {
            mFlushRowSize = calculatedFlushRowSize();
        }
    }
    
    public void startGroup(GroupData group) {
        mIsNewGroup = true;
        mCurGroup = group;
        mGrpFormulaCells.removeAllElements();
        int seq = mCurGroup.getSeq();
        // A sequence of 1 or more tells the next startRow not to advance, so the group starts on
        // the current row.
        if (seq >= 1) {
            mbResetRow = true;
        }
        mCurGroup.resetColRange( mCurGroup.getEndCell());
 
        // manage row mark used within current sheet across groups.
        int rowMark = mCurGroup.getRowMark();
        // A row mark pins groups that share it to one row index within the sheet. The first group
        // records the index, and later groups jump back to it.
        if (rowMark > 0) {
            String rowMarkStr = String.valueOf(rowMark);
            String rowIndexStr = String.valueOf(mCurRowIndex);
            boolean bRowMarkExisted = mSheetRowMarkHashtable.containsKey(rowMarkStr);
            if (!bRowMarkExisted) {
                // a new row mark in this sheet
                mSheetRowMarkHashtable.put(rowMarkStr, rowIndexStr);
            } else {
                // old row mark has appeared before in this sheet
                String newRowIndexStr = (String)mSheetRowMarkHashtable.get(rowMarkStr);
                mCurRowIndex = Integer.parseInt(newRowIndexStr);
            }
            // record last row that row mark takes before finish group
            mRowMarkLastRowTable.put(rowMarkStr,rowIndexStr);
        }
    }

    public void finishGroup(GroupData group) {
        String groupName = group.getName();
        Object parentObj = group.getParent();
        int[] curPos = group.getPosition();
        
        if (parentObj instanceof GroupData) {
            GroupData parentGrp = (GroupData)parentObj;
            int[] parentPos = parentGrp.getPosition();
            mExcelUtil.acumulateArea(parentPos, curPos);            
        }
        this.reshapeXDOGrpObject(groupName, curPos);
    
        // fixup mCurRow according to row mark and group entering order
        int rowMark = group.getRowMark();
        if (rowMark > 0) {
            String rowMarkStr = String.valueOf(rowMark);
            String rowIndexStr = String.valueOf(mCurRowIndex);
            String origLastRowStr = mRowMarkLastRowTable.get(rowMarkStr);
            // A row mark seen here must have been recorded by startGroup. Without that entry, the
            // parse fails.
            int origLastRow = Integer.parseInt(origLastRowStr);
            // After a group with a row mark, writing continues below whichever is further down:
            // this group's end or the last recorded end for the mark. This stops a later, shorter
            // group from moving the cursor upward.
            if (mCurRowIndex > origLastRow) {
                mRowMarkLastRowTable.put(rowMarkStr, rowIndexStr);
            } else {
                mCurRowIndex = origLastRow;
            }
        }
    }
    
    private void remapChildNameObjects(int newLastRow) {
        if (mXDONameObjInCurrGrp == null) return;
        
        for (int i = 0; i < mXDONameObjInCurrGrp.size(); i++) {
            String nameObjName = mXDONameObjInCurrGrp.elementAt(i);
            Name nameObj = mOutput_workbook.getName(nameObjName);
            CellRange oldRange = nameObj.getRange();
            // Child names keep their columns and first row but are stretched down to the group's
            // last row.
            nameObj.setRange(mOutput_sheet,
                             oldRange.getFirstColNo(),
                             oldRange.getFirstRowNo(),
                             oldRange.getLastColNo(),
                             newLastRow);
        }
        mXDONameObjInCurrGrp.clear();
        return;
    }
    
    private void reCreateChildNameObjects(int newLastRow) {
        if (mXDONameObjInCurrGrp == null) return;
        
        for (int i = 0; i < mXDONameObjInCurrGrp.size(); i++) {
            String nameObjName = mXDONameObjInCurrGrp.elementAt(i);
            Name nameObj = mOutput_workbook.getName(nameObjName);
            CellRange oldRange = nameObj.getRange();
 
            // A second or later bursting copy gets a suffixed clone of each child name, and the
            // original name is left unchanged.
            String newNameObjName = getNewNameObjName(nameObjName);
            Name newNameObj = mOutput_workbook.createName(newNameObjName);
            newNameObj.setRange(mOutput_sheet,
                        oldRange.getFirstColNo(),
                        oldRange.getFirstRowNo(),
                        oldRange.getLastColNo(),
                        newLastRow);

            mSheetXDONameHashtable.put(newNameObjName,nameObjName);
            mAllXDONames.put(newNameObjName, newNameObj);
        }
        mXDONameObjInCurrGrp.clear();
        return;
    }
    
    private void remapFormulaCells() {
        int formulaCellSize = mGrpFormulaCells.size();
        Vector<Name> oldNames = new Vector<Name>();
        Vector<Name> newNames = new Vector<Name>();
        
        Enumeration<String> keys = mSheetXDONameHashtable.keys();
        while (keys.hasMoreElements()) {
            String newName = keys.nextElement();
            String oldName = mSheetXDONameHashtable.get(newName);
            Name oldNameObj = mAllXDONames.get(oldName);
            Name newNameObj = mAllXDONames.get(newName);
            

            oldNames.add(oldNameObj);
            newNames.add(newNameObj);
            
            for (int i = 0; i < formulaCellSize; i++) {
                FormulaCell fCell = (FormulaCell)mGrpFormulaCells.elementAt(i);
                Row row = mOutput_sheet.getRow(fCell.getRow());
                Cell cell = row.getCell(fCell.getCol());
                Formula formula = cell.getFormula();
             
                // change the names which are included in the formula
                formula.changeNames(oldNames, newNames);
                // set the changed name formula to the cell
                cell.setFormula(formula);
            }
        }
    }
    
    public int startRow() {
        mFirstColPos = -1;
        // The row after a skipped row reuses the same index, so the skipped row is overwritten.
        if (mbSkipRow) {
            mbSkipRow = false;
            return mCurRowIndex;
        }
        if (!mbResetRow) {
            mCurRowIndex++;
            
            // flush sheet with millions of rows to improve performance
            if (mScalable == true) {
                // A flush happens every mFlushRowSize rows. It flushes through the row before the
                // one about to be written, so the current row stays in memory. Row 0 never
                // triggers a flush.
                if ((mCurRowIndex > 0) && (mCurRowIndex % mFlushRowSize == 0)) {
                    int n = mCurRowIndex - 1;
                    mOutput_sheet.flush(n);
                    String msg = "Flush sheet at Sheet/Row : " + mOutput_sheet.getSheetName() + "/" + n;
                    Logger.log(this, msg, Logger.EVENT);
                }
            }
            // Row indexes are 0-based, so writing stops at index 65531 for .xls and 999995
            // otherwise. This leaves a few rows below the format maximum.
            if (mCurRowIndex >= mSheetRowNumLimit) {
                if (mScalable == true) {
                    // overflowDataToNewSheet resets mCurRowIndex to 0 on a fresh sheet, so the
                    // returned index is the first row there.
                    overflowDataToNewSheet();
                    return mCurRowIndex;
                } else {
                    StringBuffer msgBuf = new StringBuffer();
                    msgBuf.append("Your data is more than " + mSheetRowNumLimit + "  rows in a sheet, that exceeds Microsoft Excel ");
                    if (mBIsXls)
                        msgBuf.append("(.xls)");
                    else
                        msgBuf.append("(.xlsx");
                    
                    msgBuf.append(" limitation. Stop processing.  Suggest to turn on Excel Template Scalable Mode to true from Runtime Properties.\n");
                    throw new XDORuntimeException(msgBuf.toString());
                 }
            }
        } else {
            // A reset consumes the flag: this row reuses the current index without advancing.
            mbResetRow = false;
        }
        mIsNewRow = true;
        return mCurRowIndex;
    }
    
    public void finishRow() {
        mOutput_row = null;
        mTemplate_row = null;
    }

    public void finishCell(CellData cellData) {
        if (mbSkipRow) return;
        int colIndex = cellData.getIndex();
        if ( colIndex < 0)  return;
        if (mFirstColPos == -1) {
            mFirstColPos = colIndex;
        }
        
        SkipRowData skipRow = cellData.getCurrentSkipRow();
        if (skipRow != null) {
            // A skip value of 1 blanks the cells already written in this row, from its first
            // column up to this one. The remaining cells of the row are then ignored.
            if (skipRow.getValue() == 1) {
                mOutput_row = mExcelUtil.getRowInSheet(mOutput_sheet,mCurRowIndex);
                for (int iCol = mFirstColPos; iCol < colIndex; iCol++) {
                    Cell output_cell = mExcelUtil.getColInRow(mOutput_row, iCol);
                    output_cell.setType(1);
                    output_cell.setStringValue("");            
                }
                mbSkipRow = true;
                return;
            }
        }
        
        String copyStr = cellData.getCopy();
        String idStr = cellData.getId();
        String fieldStr = cellData.getField();
        String styleStr = cellData.getStyle();
        String value = cellData.getValue();
        int rowMark = cellData.getRowMark();
        
        String idText = null;
        if (mUnits != null){
          TransUnit unit = null;
          Enumeration ens = mUnits.keys();
            // Only the last translation unit enumerated survives this loop. The lookup below
            // overrides it when the cell has an id.
            while ( ens.hasMoreElements() ) {
            String id = (String)ens.nextElement();
            unit = (TransUnit)mUnits.get(id);
            idText = unit.getTargetValue();
        }
          
          if (idStr != null) {
            unit = (TransUnit)mUnits.get(idStr);
            idText = unit == null ? null : unit.getTargetValue();
            // An id without a unit or without translated text falls back to plain copying.
            if (idText == null) {
                idStr = null;
            }
        }
      }

        // A row-marked cell is written at the mark's row, and the cursor is restored afterwards so
        // the row flow is unchanged.
        int mPreRowIndex = mCurRowIndex;
        if (rowMark > 0) {
            Object rowMarkStr = String.valueOf(rowMark);
            boolean bRowMarkExisted = mSheetRowMarkHashtable.containsKey(rowMarkStr);
            if (bRowMarkExisted) {
                String newRowIndexStr =
                    (String)mSheetRowMarkHashtable.get(rowMarkStr);
                mCurRowIndex = Integer.parseInt(newRowIndexStr);
            }
        }
        LinkData linkData = cellData.getCurrentLink();
        Hashtable overrideStyles = cellData.getOverrideStyles();
        
        if ( (idStr != null) && (copyStr != null)) {
            if (idText != null) {
                // The last argument selects the action: 0 writes the translated text, 1 copies the
                // template value, and 2 writes the data value.
                copyCell(overrideStyles, linkData, copyStr, idText, colIndex, value, 0); //XLIFF and copy
            } else {
                copyCell(overrideStyles, linkData, copyStr, copyStr, colIndex, value, 1);  //only copy
            }
        } else if ((idStr == null) && (copyStr != null)) {
            copyCell(overrideStyles, linkData, copyStr, copyStr, colIndex, value, 1);  //only copy
        } else if ((fieldStr != null) && (styleStr != null)) {
            copyCell(overrideStyles, linkData, styleStr, fieldStr, colIndex, value, 2);  //copy, then write
            recordCellXDONameObj(fieldStr, mCurRowIndex);
            reshapeXDOObject(fieldStr, cellData, mCurRowIndex, colIndex);
        }
        
        if (rowMark > 0) {
            mCurRowIndex = mPreRowIndex;
        }
    }

    /**
     * Copies the template cell addressed by styleStr ("R&lt;row&gt;C&lt;col&gt;")
     * into column colIndex of the current output row.
     *
     * @param overrideStyles   styles overriding the template cell style
     * @param link             hyperlink data of the cell, may be null
     * @param styleStr         template cell position as "R&lt;row&gt;C&lt;col&gt;"
     * @param srcStr           translated text (action 0)
     * @param colIndex         output column index
     * @param value            data value (action 2)
     * @param action           0: translate, 1: copy only, 2: write value
     */
    private void copyCell(Hashtable overrideStyles, LinkData link, String styleStr, 
                          String srcStr, int colIndex, String value, int action) {
        
        // copy
        int rIndex = styleStr.indexOf('R');
        int cIndex = styleStr.indexOf('C');
        String rStr = styleStr.substring((rIndex +1), cIndex);
        String cStr = styleStr.substring(cIndex + 1);
        // Template positions are 1-based. For example, "R3C2" addresses row index 2 and column
        // index 1.
        int rowNo = Integer.parseInt(rStr) - 1;
        int colNo = Integer.parseInt(cStr) - 1;
        // The template row is fetched once per output row and reused for the following cells until
        // finishRow clears it.
        if (mTemplate_row == null) {
            mTemplate_row = mExcelUtil.getRowInSheet(mTemplate_sheet, rowNo);
        }
        
        if (mOutput_row == null) {
            mOutput_row = mExcelUtil.getRowInSheet(mOutput_sheet,mCurRowIndex);
            // Row height and row formatting are copied only for the first cell written in a new
            // row.
            if (mIsNewRow) {
                float height = mTemplate_row.getHeight();
                mOutput_row.setHeight(height);
                CellStyle rowStyle = mTemplate_row.getStyle();
                mOutput_row.setStyle(rowStyle);

                boolean customFormat = mTemplate_row.getCustomFormat();
                mOutput_row.setCustomFormat(customFormat);
                boolean customHeight = mTemplate_row.getCustomHeight();
                mOutput_row.setCustomHeight(customHeight);      
                boolean thickBot = mTemplate_row.getThickBot();
                mOutput_row.setThickBot(thickBot);
                boolean thickTop = mTemplate_row.getThickTop();
                mOutput_row.setThickTop(thickTop);
            }
        }
        
        Cell output_cell = mExcelUtil.getColInRow(mOutput_row, colIndex);
        Cell template_cell = mExcelUtil.getColInRow(mTemplate_row, colNo);
    
        int cellType = template_cell.getType();
        output_cell.setType(cellType);
        output_cell.setStyle(template_cell.getStyle());
        String srcText = null;
        if (action == 0) {
            srcText = srcStr;
        } else if (action == 2) {
            srcText = value;
        }
       
        boolean hasData = false;
        switch ( cellType ) {
        case 5:
            hasData = true;
            output_cell.setErrorValue(template_cell.getErrorValue());
            break;
        case 6:
        case 0:
            // Numeric and date template cells take a numeric data value as a number. Otherwise they switch
            // to a string cell. A null value becomes an empty string so the cell still exists.
            if ((action == 0) || (action == 2)) {
                if (srcText != null) {
                    hasData = true;
                    if (ExcelUtil.isNumeric(srcText)) {
                        output_cell.setNumericValue(Double.valueOf(srcText));
                    } else {
                        output_cell.setType(1);
                        output_cell.setStringValue(srcText);
                    }
                } else {
                    //DO NOT miss to follow original templateStructure.
                    hasData = true;
                    output_cell.setStringValue("");
                }
            } else {
                hasData = true;
                output_cell.setNumericValue(template_cell.getNumericValue());
            }
            
            break;
        case 1:
            hasData = true;
            if ((action == 0) || (action == 2)) {
                output_cell.setStringValue(srcText);
            } else {
                output_cell.setStringValue(template_cell.getStringValue());
            }
            break;
        case 2:
        {
            hasData = true;
            // The formula is shifted from the template row to the output row. Its position is
            // recorded so that remapFormulaCells can rename XDO names inside it.
            Formula cellValue = mExcelUtil.copyFormula(template_cell, rowNo, mCurRowIndex);
            output_cell.setFormula(cellValue);
            FormulaCell currentCell = new FormulaCell(mCurRowIndex, colIndex);
            mGrpFormulaCells.addElement(currentCell);
            break;
        }
        case 3:
            // Type 3 cells stay without data when there is no value, so override styles and links
            // are skipped for them.
            if ((action == 0) || (action == 2)) {
                if (srcText != null) {
                    hasData = true;
                    if (ExcelUtil.isNumeric(srcText)) {
                        output_cell.setType(0);
                        output_cell.setNumericValue(Double.valueOf(srcText));
                    } else {
                        output_cell.setType(1);
                        output_cell.setStringValue(srcText);
                    }                    
                }
            }
            break;
        case 4:
            if ((action == 0) || (action == 2)) {
                // A null or non-"true" value gives false.
                output_cell.setBooleanValue(Boolean.parseBoolean(srcText));
            } else {
                output_cell.setBooleanValue(template_cell.getBooleanValue());
            }
            break;
        }

        // Style overrides are applied only when the cell received data, and they take priority
        // over the template style.
        if (hasData && (overrideStyles != null) && (overrideStyles.size() != 0)) {
            CellStyle s = output_cell.getStyle();
            //Top priority are the GS-ADVANCE-CELL-CONTROL-STYLE template style instruction
            Enumeration it = overrideStyles.keys();
            while (it.hasMoreElements()) {
                String styleType = (String)it.nextElement();
                String styleValue = (String)overrideStyles.get(styleType);
                mStyleUtil.setOverrideStyle(s, styleType, styleValue);
            }
            output_cell.setStyle(s);
        }
        
        // Second priority is hyperlink, the one by "GS-LINK-CELL-CONTROL" template instruction
        if (link != null) {
            String linkValue = link.getValue();
            String linkStyle = link.getStyle();
            if (hasData && (linkValue != null)) {
                // add link to the cell
                Hyperlink hl = output_cell.createHyperlink();
                hl.setURL(linkValue);
                CellStyle s = output_cell.getStyle();
                Font f = s.getFont();
                mStyleUtil.setFontStyle(f, StyleUtil.mFontTypes[0], linkStyle);
                s.setFont(f);
                output_cell.setStyle(s);
            }
        }
        
        // finally,  follow original templateStructure of conditional formatting
        ConditionalFormat f = template_cell.getConditionalFormat();
        if (f != null) {
            output_cell.setConditionalFormat(f);    
        }
        
        // follow original templateStructure of column span, row span
        output_cell.setColumnSpan(template_cell.getColumnSpan());
        output_cell.setRowSpan(template_cell.getRowSpan());
        mIsNewRow = false;
    }

    private void recordCellXDONameObj(String name, int startRow) {
        if (mIsNewGroup) {
            // Note the direction: this tests whether the group name is a prefix of "XDOROOT?".
            // Root-level groups therefore do not start child-name tracking.
            if (!"XDOROOT?".startsWith(mCurGroup.getName())) {
                mFirstRowInGroup = startRow;
                if (mXDONameObjInCurrGrp == null) {
                    mXDONameObjInCurrGrp = new Vector<String>();
                }
                mIsNewGroup = false;
            }
        }
        // only name objects on the first row of this group are recorded
        if (startRow == mFirstRowInGroup) {
            mXDONameObjInCurrGrp.add(name);
        }
    }
    
    private void reshapeXDOObject(String name, 
                                  CellData cellData,
                                  int startRow, 
                                  int startCol) {

        String curGrpName = cellData.getCurGroup().getName();
        
        // when the top level group has repeat and foreach group inside,
        // output markup is turned off.
        if (curGrpName.startsWith("XDO_REGROUP_?")) {
            mOutputMarkup = "false";
        }
        
        // Single-cell names are only reshaped for cells at root level. Cells inside groups are
        // covered by their group's name range.
        if ( ((mOutputMarkup == null) || (mOutputMarkup.equalsIgnoreCase("true")))
             && ("XDOROOT?".startsWith(curGrpName)) ) {

            Name nameObj;
            if (mbIsFirstInBurstingGrp) {
                nameObj = mOutput_workbook.getName(name);
            } else {
                String newNameObjName = getNewNameObjName(name);
                nameObj = mOutput_workbook.createName(newNameObjName);

                mSheetXDONameHashtable.put(newNameObjName, name);
                mAllXDONames.put(newNameObjName, nameObj);
            }
            // setRange takes the column before the row, while curPos is ordered as first row,
            // first column, last row, last column.
            nameObj.setRange(mOutput_sheet,
                             startCol,
                             startRow,
                             startCol,
                             startRow);
        }
        return;
    }
    
    private void reshapeXDOGrpObject(String groupName, int[] curPos) {
        if ( ( (mOutputMarkup == null) || (mOutputMarkup.equalsIgnoreCase("true")) )
             && !("XDOROOT?".startsWith(groupName)) ) {
            String groupNameObjName;
            if (groupName.startsWith("XDO_REGROUP_?")) {
                groupNameObjName = groupName;
            } else {
                groupNameObjName = "XDO_GROUP_?" + groupName + "?";
            }
            
            Name nameObj;
            if (mbIsFirstInBurstingGrp) {
                nameObj = mOutput_workbook.getName(groupNameObjName);
                remapChildNameObjects(curPos[2]);
            } else {
                String newNameObjName = getNewNameObjName(groupNameObjName);
                // just accumulate the range values that will be updated.
                RangeValue rangeObj = getRangeValueObj(newNameObjName);
                // The position is kept in the range table under the suffixed name.
                rangeObj.setPosition(curPos[0], curPos[1], curPos[2], curPos[3]);
                nameObj = mOutput_workbook.createName(newNameObjName);                
                mSheetXDONameHashtable.put(newNameObjName,groupNameObjName);
                mAllXDONames.put(newNameObjName, nameObj);
                reCreateChildNameObjects(curPos[2]);
            }
            nameObj.setRange(mOutput_sheet,
                             curPos[1],
                             curPos[0],   
                             curPos[3],
                             curPos[2]);
            return;
        }
        return;
    }

    private String getNewNameObjName(String name) {
        RangeIndex rangeIndexObj = getRangeIndexObj(name, mRangeIndexObjTable);
        int seq = rangeIndexObj.getRangeIndex();
        rangeIndexObj.increaseRangeIndex();
        StringBuffer buffer = new StringBuffer();
        buffer.append(name);
        // The first request for a name returns it unchanged. Later requests append the sequence
        // number and "?". For example, X, then X1?, then X2?.
        if (seq > 0) {
            buffer.append(seq);
            buffer.append("?");
        }
        return buffer.toString();
    }

    //method used to get RangeIndex Obj by the specified name from table (hash)
    private RangeIndex getRangeIndexObj(String rangeObjName,
                                        Hashtable<String, RangeIndex> rangeIdxTable) {
        RangeIndex rangeIndex = rangeIdxTable.get(rangeObjName);
               
        if (rangeIndex == null) {
            rangeIndex = new RangeIndex(rangeObjName);
            rangeIdxTable.put(rangeObjName, rangeIndex);
        }
        return rangeIndex;
    }

    //method used to get RangeValue Obj by the specified name from table (hash)
    private RangeValue getRangeValueObj(String rangeObjName) {
        RangeValue rangeVal = (RangeValue)mRangeObjHashtable.get(rangeObjName);
              
        if (rangeVal == null) {
            rangeVal = new RangeValue(rangeObjName, mOutput_sheet.getSheetName());
            mRangeObjHashtable.put(rangeObjName, rangeVal);
        }
        return rangeVal;
    }
    
    /**
     * @param ctData
     */
    public void startCrosstabData(CrosstabData ctData) {
        mCTName = mCrosstabWriter.startCrosstabData(ctData, mCurRowIndex, mCurColIndex);
    }    
    
    public void finishCrosstabData() {
        // The crosstab's recorded range moves the cursor to its last row and column, so writing
        // continues after the crosstab.
        Hashtable ctNameHashtable = mCrosstabWriter.finishCrosstabData();
        RangeValue ctRange = (RangeValue)ctNameHashtable.get(mCTName);
        int[] pos = ctRange.getPosition();
        mCurRowIndex = pos[2];    // crosstab last row position
        // mCurColIndex for crosstab was set all the time 
        mCurColIndex = pos[3];    // keep section's last column position for measure normal GS-COPY 
    }

    /**
     * @param fldSection
     */
    public void startFieldSection(FieldSection fldSection) {
        mCrosstabWriter.startFieldSection(fldSection);
    }

    /**
     * @param axis
     * @param field
     */
    public void finishField(String axis, Field field) {
        mCrosstabWriter.finishField(axis, field);
    }
    
    
    public void startDataRow() {
        mIsNewRow = true;
        mCrosstabWriter.startDataRow(mIsNewRow);
    } 

    /**
     * @param dataRow
     */
    public void finishDataRow(CrosstabRowData dataRow) {
        mCrosstabWriter.finishDataRow(dataRow);
    }
    
    private String getUniqueOverflowName(Workbook book, String sheetName) {
        Sheet tSheet = book.getSheet(sheetName);
        StringBuffer buffer = new StringBuffer();
        while ( tSheet != null ) {
            String s = String.valueOf(mOverflowSheetNumber);
            int n = s.length();
            sheetName = getRightSheetName(sheetName, n);
            buffer.append(sheetName);
            buffer.append(mOverflowSheetNumber++);
            sheetName = buffer.toString();
            tSheet = book.getSheet(sheetName);
        }
        return sheetName;
    }
    
    /*******************************************************
     * Overflow data to a new sheet if the row count reaches the sheet row limit
     *   - Release memory for the exist sheet
     *   - Create a new sheet with a unique name based on the target sheet name
     *   - Copy the column width as template sheet
     *   - Put the sheet into the Hashtable
     *   - Start the worksheet to initialize mCurRowIndex
     *******************************************************/
    private void overflowDataToNewSheet() {
        // With the non-short-circuit &, both operands are evaluated. The exception is thrown only
        // when neither a source nor a target sheet has been set.
        if ((mCurSrcSheet == null) & (mCurTargetSheet == null)) {
            throw new XDORuntimeException("Cannot overflow the > " + mSheetRowNumLimit + " rows of data into a new sheet. Stop processing.");
        }
        
        // flush existing toplevel sheet to reduce memory usage.
        flushMemoryInSheet();
        
        // Overflow sheets are named from the current target name plus a counter.
        // setWorksheetContent resets that counter to 0 for each new sheet.
        String targetSheet = getUniqueOverflowName(mOutput_workbook, mCurTargetSheet);
        mOutput_sheet = mOutput_workbook.createSheet(targetSheet);
        mExcelUtil.copyColumnWidth(mTemplate_sheet, mOutput_sheet);
        // The source sheet maps to the base target name, not the overflow sheet's name. A later
        // bursting copy of this source therefore copies from the base target sheet.
        mBurstingHashtable.put(mCurSrcSheet, mCurTargetSheet);    
        startWorksheet(); //set mCurRowIndex = -1, re-initiate it.
        // startWorksheet sets the index to -1. Incrementing it here makes the overflowed row land
        // on row 0 of the new sheet, because startRow returns without incrementing again.
        mCurRowIndex ++;        
    }

   /**
    * get the right sheet name
    * Characters / \ * ? [ ] : are replaced with '_'.
    * For xlsx, names longer than 32 characters are truncated.
    * 
    * @param sheetName
    * @param n the length of the number to be appended
    */
    private String getRightSheetName(String sheetName, int n) {
        final int SHEET_NAME_LENGTH = 32;
        String invalidChars = "/\\*?[]:";

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < sheetName.length(); i++) {
            char ch = sheetName.charAt(i);
            if (invalidChars.indexOf(ch) < 0) {
                buf.append(ch);
            } else {
                buf.append('_');
            }
        }
        sheetName = buf.toString();
        buf.setLength(0);

        if (mBIsXls) {
            return sheetName;
        } else {
            int l = sheetName.length();

            if ( l > SHEET_NAME_LENGTH) {
                // The name is cut to 31 characters, one fewer than the constant, and only for
                // non-.xls output.
                sheetName = sheetName.substring(0, SHEET_NAME_LENGTH-1);
            }
            return sheetName;
        }
    }
    
    private void flushMemoryInSheet() {
        if ((mScalable == true) && (mOutput_sheet != null)) {
            // In scalable mode the sheet is flushed through the current row and then closed, so it
            // must not be written to afterwards.
            mOutput_sheet.flush(mCurRowIndex);
            mOutput_sheet.close(); // Close the sheet and release the memory
        }
        
        // check the current memory usage
        ExcelUtil.checkMemoryUsage();
    }
    
    /*******************************************************
     * Calculate the flush row size that make the cell nums flushed is 
     * close to the mFlushCellSize.(Only for Scalable mode)
     *******************************************************/
    private int calculatedFlushRowSize(){
        int firstRow = mTemplate_sheet.getFirstRowNo();
        int lastRow = mTemplate_sheet.getLastRowNo();
        // Start the scan at the widest possible column and narrow it, so the first column found is
        // the smallest non-negative first column of any template row. For example, rows spanning
        // columns 2..5 and 1..3 give 1..5, which is five columns.
        int firstCol = mSheetColNumLimit - 1;
        int lastCol = 0;
        for (int i = firstRow; i <= lastRow; i++){
            Row r = mTemplate_sheet.getRow(i);
            if (r != null) {
                int fc = r.getFirstColumnNo();
                int lc = r.getLastColumnNo();
                if ((firstCol > fc) && (fc >= 0)){
                    firstCol = fc;
                }
                if (lastCol < lc){
                    lastCol = lc;
                }
            }
        }
        int colCount = lastCol - firstCol + 1;
        // The row interval is the cell budget divided by the column span. With the default budget
        // of 300000 and 5 columns, the sheet is flushed every 60000 rows. A budget smaller than
        // the column count still flushes every row.
        int rowCount = Math.max(mFlushCellSize / colCount, 1);
        
        Logger.log(this ,"Current sheet flush row size = "+ rowCount, Logger.EVENT);
        
        return rowCount;
    }
}
