/*
 * Carries a layout result code together with the areas it concerns, so a layout method can report
 * both what happened and what it produced. The code is one of the ST_ byte constants, with ST_OK
 * for success. The shown methods clear and refill mAreaList in place rather than assigning a new
 * Vector. setArea and setAreaList clear the list before adding, the append methods add to what is
 * there, and change sets the code and replaces the areas so one instance can be reused.
 */
package oracle.xdo.template.fo.datatype;

import java.util.Vector;

import oracle.xdo.template.fo.area.AreaObject;

/**
 * This class defines status and error codes returned from 
 * different methods.  It also stores information required
 * for rendering when a status returns an error.
 */
public final class Status {
  public static final byte ST_OK = 0;
  
  /**
   * Error codes, that help us to identify the problem and 
   * take action accordingly. 
   */
  public static final byte ST_AREAEXAUSTED              = 1;
  public static final byte ST_LINEEXAUSTED              = 2;
  public static final byte ST_DIFFERENTTYPELINEBREAK    = 3;
  public static final byte ST_BREAK_PAGE_BEFORE         = 4;
  public static final byte ST_BREAK_PAGE_AFTER          = 5;
  public static final byte ST_BREAK_EVENPAGE_BEFORE     = 6;
  public static final byte ST_BREAK_EVENPAGE_AFTER      = 7;
  public static final byte ST_BREAK_ODDPAGE_BEFORE      = 8;
  public static final byte ST_BREAK_ODDPAGE_AFTER       = 9;
  public static final byte ST_BREAK_COLUMN_BEFORE       = 10;
  public static final byte ST_BREAK_COLUMN_AFTER        = 11;
  public static final byte ST_CHUNK_END                 = 12;
  public static final byte ST_RERENDER_PAGE             = 13;
  
  public byte mStatus;
  /**
   * Public, so callers read and edit it directly; FOBidiOverride, for one, inserts glyph areas at
   * both ends.
   */
  public Vector mAreaList = new Vector(5);
  
  public Status() {
    // A new default status reports ST_OK with an empty area list.
    setStatus(ST_OK);
  }

  public Status(byte stat, Vector areaList) {
    setStatus(stat);    
    setAreaList(areaList);
  }
  
  public Status(byte stat, AreaObject area) {
    setStatus(stat);    
    setArea(area);
  }


  public byte getStatus()    { return mStatus;}

  public void setArea(AreaObject area) {
    // The list is cleared first, so a null area leaves the status with no areas.
    mAreaList.removeAllElements();
    if (area == null) {
      return;
    }
    appendArea(area);
  }
  
  public void appendArea(AreaObject area) {
    if (area != null) {
      mAreaList.addElement(area);
    } // -- if (area != null)
  }
  
  public void appendAreaList(Vector areaList)  {
    if (areaList == null) {
      return;
    } // -- if (areaList == null)
    int len = areaList.size();
    for (int i = 0; i < len; i++) {
      // Copies the element references one by one, so later changes to the argument Vector do not
      // alter this list.
      mAreaList.addElement(areaList.elementAt(i));
    } // -- for(int i=0;i<len;i++)
  }
    
  public void setAreaList(Vector areaList)  {
    mAreaList.removeAllElements();
    if (areaList == null) {
      return;
    } // -- if (areaList == null)
    appendAreaList(areaList);
  }
  
  public void setStatus(byte status) {
    mStatus = status;
  }

  /**
   * Replaces both the code and the area list in one call, so the status can be reused instead of
   * being reallocated.
   */
  public void change(byte status, Vector aList) {
    setStatus(status);    
    setAreaList(aList);
  }

  public void change(byte status, AreaObject area) {
    setStatus(status);    
    setArea(area);
  }

}
