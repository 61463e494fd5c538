/*
 * Keeps a sheet's conditional-format records in an indexed list and removes duplicates by content.
 * getCFNo looks a CONDFMT up by its toString key, which is built from the bytes of its CF rules.
 * It returns the existing index or adds the format, so formats with identical rules share one
 * index. Cells are then attached to an index with addCellPosition. writeTo emits every CONDFMT in
 * index order, and clearRanges empties their cell lists before the next round of positions.
 */
package oracle.xdo.excel.user.bimpl;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.user.biff.BIFFBlock;
import oracle.xdo.excel.user.biff.BIFFWriter;

/*--------------------------------------------------------------
 *
 * CFBlock is block for Conditional Format 
 *
 *-------------------------------------------------------------*/
public class CFBlock extends BIFFBlock
{
  public final static String RCS_ID = "$Header: xdo/src/oracle/xdo/excel/user/bimpl/CFBlock.java /st_bipublisher_dv5/1 2018/03/08 15:18:10 jdoe Exp $";

  private Vector   mCONDFMTs = new Vector(); // Vector of CONDFMT
  /**
   * Maps a CONDFMT's toString key to its index in mCONDFMTs.
   */
  private Hashtable mHash = new Hashtable();
  private CONDFMT  mCurCONDFMT = null;


  public Object clone()
  {
    Logger.log("CFBlock.clone() not implemented.", Logger.STATEMENT);
    return null;
  }

  /*-------------------------------------------------------------------
   * getCONDFMTs
   *
   * returns Vector of CONDFMTs 
   *
   *-----------------------------------------------------------------*/
  public Vector getCONDFMTs()
  {
    return mCONDFMTs;
  }

  /*-------------------------------------------------------------------
   * addCONDFMT
   *
   *-----------------------------------------------------------------*/
  public int addCONDFMT(CONDFMT cf)
  {
    // The new index is the list size before the append; for example, the third format added gets
    // index 2.
    int cfNo = mCONDFMTs.size();
    // CF Block maintains the CF as well as cell ranges.
    mCONDFMTs.addElement(cf);
    mHash.put(cf.toString(), new Integer(cfNo));
    return cfNo;
  }

  /*-------------------------------------------------------------------
   * getCONDFMT
   *
   *-----------------------------------------------------------------*/
  public CONDFMT getCONDFMT(int cfNo)
  {
    // -1 is the "no format" value that getCFNo returns for a null format.
    if(cfNo==-1)
    {
      return null;
    }
    return (CONDFMT)mCONDFMTs.elementAt(cfNo);
  }
  
  /*-------------------------------------------------------------------
   * getCFNo
   *
   *-----------------------------------------------------------------*/
  public int getCFNo(CONDFMT cf)
  {
    // A format whose key is not yet known is added, so equal-rule formats resolve to the first one
    // registered.
    if(cf==null)
    {
      return -1;
    }
    Integer cfNo = (Integer)mHash.get(cf.toString());
    if(cfNo==null)
    {
      return addCONDFMT(cf);
    }
    else
    {
      return cfNo.intValue();
    }
  }
  
  /*-------------------------------------------------------------------
   * writeTo
   *
   *-----------------------------------------------------------------*/
  public void writeTo(BIFFWriter out) throws IOException
  {
    // A CONDFMT with no cell positions writes nothing, because its own writeTo returns early.
    for(int i=0; i<mCONDFMTs.size(); i++)
    {
      CONDFMT fmt = (CONDFMT)mCONDFMTs.elementAt(i);
      fmt.writeTo(out);
    }
  }

  /*-------------------------------------------------------------------
   * clearRanges
   *
   * cleanup ranges for next write
   *-----------------------------------------------------------------*/
  public void clearRanges()
  {
    for(int i=0; i<mCONDFMTs.size(); i++)
    {
      CONDFMT fmt = (CONDFMT)mCONDFMTs.elementAt(i);
      fmt.clearRanges();
    }
  }

  /**
   * cfNo must be an index obtained from getCFNo or addCONDFMT; -1 is not accepted here.
   */
  public void addCellPosition(int cfNo, int colNo, int rowNo)
  {
    CONDFMT cf = (CONDFMT)mCONDFMTs.elementAt(cfNo);
    cf.addCellPosition(colNo, rowNo);
  }
}
