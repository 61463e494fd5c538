/*
 * Loads an Excel workbook from an OLE compound file, lets callers edit its defined names and
 * sheets, and writes it back out. The constructor reads the workbook stream through OleReader,
 * parses the global block, then parses each sheet, and then clears the global block's shared
 * string table. Name edits go to the GlobalBlock. Sheet edits change both the BOUNDSHEET block and
 * the local sheet list, which are kept in the same order. Saving copies each OLE element through
 * unchanged except the workbook stream, which is rebuilt in a temporary file. Saving reads the
 * other elements from mOleReader, so it must come before close.
 */
package oracle.xdo.excel.user.bimpl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.excel.common.ExcelProps;
import oracle.xdo.excel.common.FileCopy;
import oracle.xdo.excel.ole.Element;
import oracle.xdo.excel.ole.OleReader;
import oracle.xdo.excel.ole.OleWriter;
import oracle.xdo.excel.user.CellRange;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.biff.BIFFWriter;
import oracle.xdo.excel.user.biff.BOUNDSHEET;
import oracle.xdo.excel.user.biff.GlobalBlock;
import oracle.xdo.excel.user.common.WorkbookImpl;

public class BWorkbookImpl implements WorkbookImpl
{
  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/excel/user/bimpl/BWorkbookImpl.java /st_bipublisher_dv5/1 2018/03/08 15:18:10 jdoe Exp $";

  private OleReader  mOleReader = new OleReader();
  private ExcelProps mProps     = new ExcelProps();
  byte[]           mData;
  GlobalBlock      mGlobal;
  /**
   * Parsed BSheet objects in workbook order. Creation methods insert at the position the
   * BOUNDSHEET block reports, so index i here matches BOUNDSHEET record i.
   */
  Vector           mSheets = new Vector();

  /* -------------------------------------------------------------------
     BWorkbookImpl

     Constructor

     Create instance and parse the given file

     ------------------------------------------------------------------- */
  public BWorkbookImpl(File exelFile,
                       ExcelProps props) throws IOException
  {
    mProps = props;
    // The fallback to the JVM's java.io.tmpdir is written into the caller's own ExcelProps object.
    // Both save paths later create their temporary files in this directory.
    if(mProps.mSystemTempDir == null) {
      Logger.log("system-temp-dir is not specified.", Logger.ERROR);
      mProps.mSystemTempDir = System.getProperty("java.io.tmpdir");
    }

    mOleReader.open(exelFile.getAbsolutePath());

    mData = mOleReader.getWorkbook();
    parse(mData);
  }

  /**
   * The global records must be parsed first because the sheet list comes from the global block.
   * The shared string table is released only after every sheet has been parsed.
   */
  private void parse(byte[] data)
  {
    mGlobal = new GlobalBlock(data, mProps);
    mGlobal.parse();
    parseSheets();
    mGlobal.clearSST();
  }

  private void parseSheets()
  {
    // Replaces the initial empty list with the one the global block built; every element is cast
    // to BSheet.
    mSheets = mGlobal.getSheets();
    for(int i=0; i<mSheets.size(); i++)
    {
      ((BSheet)mSheets.elementAt(i)).parse();
    }
  }
  public int getClosestColor(int rgb)
  {
    return mGlobal.getClosestColor(rgb);
  }

  public int      getNameCount()
  {
    return mGlobal.getNameCount();
  }
  /**
   * The new name starts as a single-cell range at column 0, row 0 of sheet 0, so the workbook
   * needs at least one sheet.
   */
  public Name     createName(String name)
  {
    CellRange range = new CellRange(mGlobal.getSheet(0), 0,0,0,0);
    BName n = new BName(0, 0, name, range, mGlobal);
    mGlobal.addName(n);
    return n;
  }
  public Name     getName(int index)
  {
    return mGlobal.getName(index);
  }
  /**
   * Linear search that returns the first exact, case-sensitive match, or null if no name matches.
   */
  public Name     getName(String name)
  {
    for(int i=0; i<mGlobal.getNameCount(); i++)
    {
      BName n = mGlobal.getName(i);
      if(n.getName().equals(name))
      {
        return n;
      }
    }
    return null;
  }
  public Vector   getNames()
  {
    return mGlobal.getNames();
  }
  public void     deleteName(int index)
  {
    mGlobal.deleteName(index);
  }
  /**
   * Compares each name by exact string equality and removes a match by its current index through
   * deleteName(int).
   */
  public void     deleteName(String name)
  {
    for(int i=0; i<mGlobal.getNameCount(); i++)
    {
      BName n = mGlobal.getName(i);
      if(n.getName().equals(name))
      {
        deleteName(i);
      }
    }
  }
  public void     deleteNames()
  {
    mGlobal.deleteNames();
  }


  /**
   * The count comes from the local list, which includes sheets created since parsing.
   */
  public int getNumberOfSheets()
  {
    return mSheets.size();
  }

  public String getSheetName(int sheetNo)
  {
    return mGlobal.getSheetName(sheetNo);
  }
  public int    getSheetNo(String sheetName) 
  {
    return mGlobal.getSheetNo(sheetName);
  }

  /**
   * Returns the first sheet whose name equals the argument exactly, or null.
   */
  public Sheet getSheet(String sheetName)
  {
    for(int i=0; i<mSheets.size(); i++)
    {
      Sheet s = (BSheet)mSheets.elementAt(i);
      if(s.getSheetName().equals(sheetName))
      {
        return s;
      }
    }
    return null;
  }

  public Sheet getSheet(int sheetNo)
  {
    // An index outside the list makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
    return (Sheet)mSheets.elementAt(sheetNo);
  }

  public Sheet createSheet(String newSheetName)
  {
    // The new record has zeroed numeric fields. It is appended to the BOUNDSHEET block and to
    // mSheets so the two stay aligned.
    BOUNDSHEET bs = new BOUNDSHEET(0,0,0,newSheetName);
    mGlobal.getBOUNDSHEETBlock().addBOUNDSHEET(bs);

    Sheet s = new BSheet(bs, mGlobal);
    
    mSheets.addElement(s);
    
    return s;
  } 
    
  public Sheet createSheetAfter(String sheetName, String newSheetName)
  {
    BOUNDSHEET bs = new BOUNDSHEET(0,0,0,newSheetName);
    // addBOUNDSHEETAfter returns the insertion index, and the same index places the BSheet in
    // mSheets.
    int pos = mGlobal.getBOUNDSHEETBlock().addBOUNDSHEETAfter(sheetName, bs);

    Sheet s = new BSheet(bs, mGlobal);
    
    mSheets.insertElementAt(s,pos);
    
    return s;
  } 
    
  public Sheet copySheet(Sheet src, String dest, String newSheetName)
  {
    BOUNDSHEET bs = new BOUNDSHEET(0,0,0,newSheetName);
    int pos = mGlobal.getBOUNDSHEETBlock().addBOUNDSHEETAfter(dest, bs);

    // The copy is built from the source BSheet's contents, but it is bound to the new BOUNDSHEET
    // record and placed after the sheet named dest.
    Sheet s = new BSheet((BSheet)src, bs, mGlobal);
    s.setSheetName(newSheetName);
     
    mSheets.insertElementAt(s,pos);
    
    return s;
  } 
    
  public void saveAs(OutputStream out) throws IOException 
  {
    // Builds the complete file in a temporary file, streams its bytes to out, then deletes it. The
    // stream itself is left open.
    File tmp = TmpFile.createTmpFile("xdo", ".tmp", mProps.mSystemTempDir);
    saveAs(tmp.getAbsolutePath());
    FileCopy.copy(tmp, out);
    tmp.delete();
  }

  public void saveAs(String path) throws IOException 
  {
    OleWriter out = new OleWriter();
    out.open(path);

    // get all elements in the ole file
    Vector elements = mOleReader.getElements();
    
    for(int i=0; i<elements.size(); i++)
    {
      Element e = (Element)elements.elementAt(i);

      if(e.isWorkbook())
      {
        // refresh Workbook
        writeWorkbook(e, out);
      }
      else
      {
        // copy other elements
        out.addElement(e, mOleReader);
      }
    }
    out.close();
  }

  /* -------------------------------------------------------------------
     close

     Close the workbook

     ------------------------------------------------------------------- */
  public void close()  throws IOException
  {
    mOleReader.close();
  }

  private void writeWorkbook(Element e, OleWriter out) throws IOException
  {
    // The BIFF stream is written to a temporary file first so it can be added as the contents of
    // element e.
    File tmp = TmpFile.createTmpFile("xdo", ".tmp", mProps.mSystemTempDir);
    
    writeTo(tmp);
    
    out.addElement(e, tmp);
    tmp.delete();
  }
  
  protected void writeTo(File outFile) throws IOException
  {
    BIFFWriter out = null;
    try{
      out = new BIFFWriter(outFile);
      int i=0;
      // prepare every sheet before the global block is written
      for(i=0; i<mSheets.size(); i++)
      {
        BSheet s = (BSheet)mSheets.elementAt(i);
        s.prepareToWrite();
      }
      
      mGlobal.writeTo(out);
      
      // Sheet substreams follow the global block in mSheets order.
      for(i=0; i<mSheets.size(); i++)
      {
        BSheet s = (BSheet)mSheets.elementAt(i);
        s.writeTo(out);
      }
      // pad the stream to at least 4096 bytes
      long pos = out.getFilePointer();
      // For example, a stream ending at byte 1000 gets 3096 zero bytes.
      if(pos<4096)
      {
        for(i=0; i<4096-pos; i++)
        {
          out.write(0);
        }
      }
    }finally{
      // The finally block closes the writer even when a write fails.
      if(out!=null)
      {
        out.close();
      }
    }
  }
}
