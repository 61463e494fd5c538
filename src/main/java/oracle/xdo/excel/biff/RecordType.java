package oracle.xdo.excel.biff;

public class RecordType {

  public static final String RCS_ID =
    "$Header: /vob/tmp/xdo/src/oracle/xdo/excel/biff/RecordType.java,v 1.4 2007/08/08 21:45:58 tlee Exp $";

  /**
   * Record type codes found in the header of each BIFF record.
   */
  public static final int BOF =            0x809;
  public static final int EOF =            0x000a;
  public static final int BOUNDSHEET =     0x0085;
  public static final int SUPBOOK =        0x01ae;
  public static final int EXTERNSHEET =    0x0017;
  public static final int UNKNOWN_1C1 =    0x01c1;
  public static final int NAME =           0x0018;

  public static final int SST =            0x00fc;
  public static final int EXTSST =         0x00ff;

  public static final int INDEX =          0x020b;
  public static final int DEFAULTROWHEIGHT
     =   0x0225;
  public static final int DEFCOLWIDTH      = 0x0055;
  public static final int COLINFO          = 0x007d;
  public static final int SORT             = 0x0090;


  /**
   * Dimensions of the top level BIFFSheet. 
   */
  public static final int DIMENSIONS       = 0x200;

  /**
   * RowRecord. A row record contains format properties
   * that apply to every cell in the whole row. 
   */
  public static final int ROW              = 0x208;

  /**
   * BlankCellRecord. A Blank Cell Record describes 
   * an empty cell, i.e., one that has no value. 
   * 
   * Although the record has no cell value, 
   * it might specify cell properties. 
   */
  public static final int BLANK            = 0x201;

  public static final int BOOLERR          = 0x205;
  public static final int LABELSST         = 0x00fd;

  /**
   * MulBlankRecord. 
   */
  public static final int MULBLANK         = 0xbe;

  public static final int MULRK            = 0xbd;
  public static final int NUMBER           = 0x0203;
  public static final int RK               = 0x027e;

  public static final int FORMULA          = 0x0006;
  public static final int ARRAY            = 0x0221;

  public static final int SHRFMLA          = 0x04bc;

  /**
   * Table Operation Record
   */
  public static final int TABLEOP          = 0x236;

  /**
   * StringRecord. 
   */
  public static final int STRING           = 0x207;

  /**
   * Specifies an offset between the current row and
   * the previous row's corresponding cell offsets.
   * 0x00D7
   */
  public static final int DBCELL = 0x00d7;

  /**
   * CONTINUE record.
   */
  public static final int CONTINUE = 0x003c;
}
