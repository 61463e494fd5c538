/*
 * Reads a workbook record stream one record at a time and prints a readable trace of each record
 * to a PrintWriter. dump() drives the loop: it reads each 4-byte header, fetches the body, prints
 * the record's offset, and passes type, size and bytes to dumpRecord, which prints a record label
 * and hands the body to a print method for that type. Most print methods read fields at fixed
 * offsets in the body and print them. Some state is shared across records: the SST handlers fill
 * mStrs for later LABELSST lookups, mPrevType sends CONTINUE records to the string parser, and
 * counters number FONT and XF records in arrival order. Records must be fed in stream order,
 * because string lookups and XF numbering depend on records seen earlier.
 */
package oracle.xdo.excel.util.dump;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.util.Hex;
import oracle.xdo.excel.biff.RK;
import oracle.xdo.excel.ole.OleInputStream;
import oracle.xdo.excel.user.biff.BIFFString;
import oracle.xdo.excel.user.bimpl.FormulaToken;
import oracle.xdo.excel.user.bimpl.FormulaTokenizer;

public class BIFF8Dump
{
    public static final String RCS_ID =
        "$Header: xdo/src/oracle/xdo/excel/util/dump/BIFF8Dump.java /main/8 2012/04/04 17:06:38 devuser Exp $";

  //--------------------------------------------------------------------------
  // Data Members
  //--------------------------------------------------------------------------
  private OleInputStream mIn;
  /**
   * Every print and println goes through this writer. It is static, so all instances share it, and
   * the writer passed to the most recent constructor call receives the output of every instance.
   */
  private static PrintWriter mOut;

  /**
   * Running index of XF records. It is printed before each XF record and incremented after, so the
   * first XF in the stream is labeled 0.
   */
  private int            mXFNo = 0;
  /**
   * Running index printed before each FONT record. dumpRecord skips the value 4, so the labels run
   * 0, 1, 2, 3, 5, 6 and so on.
   */
  private int            mFontNo = 0;
  /**
   * Type of the most recent record that was not a CONTINUE. dumpRecord checks it to decide whether
   * a CONTINUE body holds SST strings.
   */
  int                    mPrevType = 0;

  /**
   * Plain strings collected from SST and its CONTINUE records, in the order they were read.
   * Position i in this vector is the SST index i that printLABELSST looks up, so it only holds
   * useful values once the SST records have been dumped.
   */
  private Vector         mStrs = new Vector();
  /**
   * Chooses the offset printed before each record. When true, it is readSize, counted from the
   * start of this stream. When false, it is the stream's file pointer.
   */
  private boolean        mIsAddressRelative = false;


  
  //--------------------------------------------------------------------------
  // Constructor
  //--------------------------------------------------------------------------
  public BIFF8Dump(OleInputStream in, PrintWriter out)
  {
    // Only stores the stream and the writer. Nothing is read until dump() is called.
    mIn  = in;
    mOut = out;
  }
  
  private void print(String str)
  {
    // Prints without a line break, so a label and its handler's fields can build one output line
    // piece by piece.
    mOut.print(str);
  }

  private void println(String str)
  {
    mOut.println(str);
  }


  /**
   * Takes effect for records printed after the call, so set it before calling dump().
   */
  public void useRelativeAddress(boolean addressRelative)
  {
    mIsAddressRelative = addressRelative;
  }

  
  //--------------------------------------------------------------------------
  // Method: dump
  //--------------------------------------------------------------------------
  public void dump() throws IOException
  {
    // Bytes consumed so far, headers included. It ends the loop and is the offset printed in
    // relative mode.
    int readSize = 0;
    int recordCount = 0;
    // The stream size is cast to int. The loop stops once readSize reaches it, or earlier at a
    // short header or a zero type with zero size.
    int BIFFSize = (int) mIn.getStreamSize();

    println("BIFFSize=" + Hex.hex(BIFFSize));
    
    while(readSize < BIFFSize)
    {
      // Captured before the header is read, so in absolute mode the printed offset is where the
      // record's header starts.
      long absOffset = mIn.getFilePointer();    // Get absolute offset
      
      byte[] data = new byte[4];
      // If fewer than four header bytes are left, a message is printed and the loop stops without
      // counting a record.
      int s = mIn.readFully(data);        // Read header part
      if(s < 4)
      {
        println("Unexpected EOF");
        break;
      }
      
      // The first two header bytes give the record type and the next two give the body length.
      // Both are unsigned 16-bit values, so a body is at most 65535 bytes.
      int type = LE.readUInt16(data, 0);
      int size = LE.readUInt16(data, 2);
      
      // A header with zero type and zero size ends the dump at once. Nothing is printed for it and
      // it is not counted, so trailing zero bytes do not appear as records.
      if((type == 0) && (size == 0))
      {
        break;
      }
      
      if(mIsAddressRelative)
      {
        print(hex(readSize) + ": ");
      }
      else
      {
        print(hex(absOffset) + ": ");   // Print abs offset of record
      }

      // A zero-length record reaches its handler with null data. Only printUNKNOWN, printHEADER,
      // printFOOTER and printINTERFACEHDR test for null; the other handlers index into the array
      // directly.
      if(size != 0)
      {
        data = new byte[size];
        mIn.readFully(data);
      }
      else
      {
        data = null;
      }

      dumpRecord(type, size, data);
      
      // Advances by the header plus the body. For example, an 18-byte body moves readSize forward
      // by 22, and that is the next record's relative offset.
      readSize += (size + 4);
      
      // Flushing after every record means output for all earlier records is already written if a
      // later handler throws on malformed data.
      mOut.flush();
      recordCount++;
    }
    // The summary counts only records that went through dumpRecord. The read size is printed in
    // hex, then in decimal.
    println("Record count=" + recordCount);
    println("Read size=" + Hex.hex(readSize) + "(" + readSize + ")");
  }


  //--------------------------------------------------------------------------
  // Method: hex
  //--------------------------------------------------------------------------
  public static String hex(long val)
  {
    // Prefixes "0x" to the upper-case hex digits. For example, 4096 gives "0x1000", and a negative
    // value prints all 16 two's-complement digits.
    return "0x" + Long.toHexString(val).toUpperCase();
  }

  
  //--------------------------------------------------------------------------
  // Method: hex
  //--------------------------------------------------------------------------
  public static String hex(int val)
  {
    // Same format for int. For example, 10 gives "0xA" and -1 gives "0xFFFFFFFF", because
    // Integer.toHexString treats the value as unsigned.
    return "0x" + Integer.toHexString(val).toUpperCase();
  }


  //--------------------------------------------------------------------------
  // Method: dumpRecord
  //--------------------------------------------------------------------------
  public void dumpRecord(int type, int size, byte[] data)
  {
    // First prints the type in hex and the body size in decimal, for example "0x31(20) " for a
    // 20-byte FONT record, then the label, then the handler's output. The switch chooses both the
    // label and the handler from the type.
    print(hex(type) + "(" + size + ") ");
    
    // Labels printed with print leave the line open for the handler's fields on the same line.
    // Labels printed with println (EOF, CONTINUE, SST, INTERFACEEND, TABID, USESELFS and the
    // unknown group) end the line first. Types not listed here get only a line break after the
    // prefix.
    switch(type)
    {
      case 0x0006:
        print("FORMULA");
        printFORMULA(data);
        break;
      case 0x000A:
        println("EOF -----------------------------------------------");
        break;
      case 0x000C:
        print("CALCCOUNT");
        printCALCCOUNT(data);
        break;
      case 0x000D:
        print("CALCMODE");
        printCALCMODE(data);
        break;
      case 0x000E:
        print("PRECISION");
        printPRECISION(data);
        break;
      case 0x000F:
        print("REFMODE");
        printREFMODE(data);
        break;
      case 0x0010:
        print("DELTA");
        printDELTA(data);
        break;
      case 0x0011:
        print("ITERATION");
        printITERATION(data);
        break;
      case 0x0012:
        print("PROTECT");
        printPROTECT(data);
        break;
      case 0x0013:
        print("PASSWORD");
        printPASSWORD(data);
        break;
      case 0x0014:
        print("HEADER");
        printHEADER(data);
        break;
      case 0x0015:
        print("FOOTER");
        printFOOTER(data);
        break;
      case 0x0017:
        print("EXTERNSHEET");
        printEXTERNSHEET(data);
        break;
      case 0x0018:
        print("NAME");
        printNAME(data);
        break;
      case 0x0019:
        print("WINDOWPROTECT");
        printWINDOWPROTECT(data);
        break;
      case 0x001D:
        print("SELECTION");
        printSELECTION(data);
        break;
      case 0x0022:
        print("1904");
        print1904(data);
        break;
      case 0x002A:
        print("PRINTHEADERS");
        printPRINTHEADERS(data);
        break;
      case 0x002B:
        print("PRINTGRIDLINES");
        printPRINTGRIDLINES(data);
        break;
      case 0x0031:
        // The label shows the counter's value before the increment, so the first FONT record is
        // labeled 0.
        print(mFontNo + ":FONT");
        mFontNo++;
        // Once three labels (0 to 3) have been printed and the counter reaches 4, it is set to 5.
        // The fifth FONT record is therefore labeled 5, and no FONT record is labeled 4.
        if(mFontNo == 4)
        {
          mFontNo = 5;
        }
        printFONT(data);
        break;
      case 0x003C:
        println("CONTINUE");
        // Because mPrevType is never set to the CONTINUE type, every CONTINUE in a run directly
        // after an SST record reaches the string parser. A CONTINUE after any other record prints
        // only its label.
        if(mPrevType == 0x00FC)
        {
          printSST_CONTINUE(data);
        }
        break;
      case 0x003D:
        print("WINDOW1");
        printWINDOW1(data);
        break;
      case 0x0040:
        print("BACKUP");
        printBACKUP(data);
        break;
      case 0x0042:
        print("CODEPAGE");
        printCODEPAGE(data);
        break;
      case 0x004D:
        print("PLS");
        printPLS(data);
        break;
      case 0x0055:
        print("DEFCOLWIDTH");
        printDEFCOLWIDTH(data);
        break;
      case 0x005C:
        print("WRITEACCESS");
        printWRITEACCESS(data);
        break;
      // These record types are not decoded. After the label, their raw bodies are hex dumped.
      case 0x005D:
      case 0x00EC:
      case 0x00ED:
      case 0x01C0:
      case 0x01C1:
      case 0x01C2:
      case 0x0863:
        println("- UNKNOWN -");
        printUNKNOWN(data);
        break;
      case 0x005F:
        print("SAVERECALC");
        printSAVERECALC(data);
        break;
      case 0x0063:
        print("OBJECTPROTECT");
        printOBJECTPROTECT(data);
        break;
      case 0x007D:
        print("COLINFO");
        printCOLINFO(data);
        break;
      case 0x0080:
        print("GUTS");
        printGUTS(data);
        break;
      case 0x0081:
        print("WSBOOL");
        printWSBOOL(data);
        break;
      case 0x0082:
        print("GRIDSET");
        printGRIDSET(data);
        break;
      case 0x0083:
        print("HCENTER");
        printHCENTER(data);
        break;
      case 0x0084:
        print("VCENTER");
        printVCENTER(data);
        break;
      case 0x0085:
        print("BOUNDSHEET");
        printBOUNDSHEET(data);
        break;
      case 0x008C:
        print("COUNTRY");
        printCOUNTRY(data);
        break;
      case 0x008D:
        print("HIDEOBJ");
        printHIDEOBJ(data);
        break;
      case 0x0092:
        print("PALETTE");
        printPALETTE(data);
        break;
      case 0x009C:
        print("FNGROUPCOUNT");
        printFNGROUPCOUNT(data);
        break;
      case 0x00A1:
        print("SETUP");
        printSETUP(data);
        break;
      case 0x00BD:
        print("MULRK");
        printMULRK(data);
        break;
      case 0x00BE:
        print("MULBLANK");
        printMULBLANK(data);
        break;
      case 0x00C1:
        print("MMS");
        printMMS(data);
        break;
      case 0x00D7:
        print("DBCELL");
        printDBCELL(data);
        break;
      case 0x00DA:
        print("BOOKBOOL");
        printBOOKBOOL(data);
        break;
      case 0x00DD:
        print("SCENPROTECT");
        printSCENPROTECT(data);
        break;
      case 0x00E0:
        // Prints the XF index before incrementing. printXF numbers its XF objects separately, from
        // mXFBlock's count.
        print(mXFNo + ":XF");
        mXFNo++;
        printXF(data);
        break;
      case 0x00E1:
        print("INTERFACEHDR");
        printINTERFACEHDR(data);
        break;
      case 0x00E2:
        println("INTERFACEEND");
        break;
      case 0x00E5:
        print("MERGEDCELLS");
        printMERGEDCELLS(data);
        break;
      case 0x00EF:
        print("PHONETIC");
        printPHONETIC(data);
        break;
      case 0x00FC:
        println("SST");
        printSST(data);
        break;
      case 0x00FD:
        print("LABELSST");
        printLABELSST(data);
        break;
      case 0x00FF:
        print("EXTSST");
        printEXTSST(data);
        break;
      case 0x013D:
        println("TABID");
        break;
      case 0x0160:
        println("USESELFS");
        break;
      case 0x0161:
        print("DSF");
        printDSF(data);
        break;
      case 0x01AE:
        print("SUPBOOK");
        printSUPBOOK(data);
        break;
      case 0x01AF:
        print("PROT4REV");
        printPROT4REV(data);
        break;
      case 0x01B0:
        print("CONDFMT");
        printCONDFMT(data);
        break;
      case 0x01B1:
        print("CF");
        printCF(data);
        break;
      case 0x01B7:
        print("REFRESHALL");
        printREFRESHALL(data);
        break;
      case 0x01B8:
        print("HLINK");
        printHLINK(data);
        break;
      case 0x01BC:
        print("PROT4REVPASS");
        printPROT4REVPASS(data);
        break;
      case 0x0200:
        print("DIMENSIONS");
        printDIMENSIONS(data);
        break;
      case 0x0201:
        print("BLANK");
        printBLANK(data);
        break;
      case 0x0203:
        print("NUMBER");
        printNUMBER(data);
        break;
      case 0x0205:
        print("BOOLERR");
        printBOOLERR(data);
        break;
      case 0x0207:
        print("STRING");
        printSTRING(data);
        break;
      case 0x0208:
        print("ROW");
        printROW(data);
        break;
      case 0x020B:
        print("INDEX");
        printINDEX(data);
        break;
      case 0x0225:
        print("DEFAULTROWHEIGHT");
        printDEFAULTROWHEIGHT(data);
        break;
      case 0x023E:
        print("WINDOW2");
        printWINDOW2(data);
        break;
      case 0x027E:
        print("RK");
        printRK(data);
        break;
      case 0x0293:
        print("SYTLE");
        printSTYLE(data);
        break;
      case 0x041E:
        print("FORMAT");
        printFORMAT(data);
        break;
      case 0x04BC:
        print("SHRFMLR");
        printSHRFMLA(data);
        break;
      case 0x0800:
        print("QUICKTIP");
        printQUICKTIP(data);
        break;
      case 0x0809:
        print("BOF - ");
        printBOF(data);
        break;
      case 0x087C:
        print("XFCRC");
        printXFCRC(data);
        break;
      case 0x087D:
        print("XFEXT");
        printXFEXT(data);
        break;
        
      default:
        println("");
    }
    
    // Keeps the type of the last record that was not a CONTINUE, so a chain of CONTINUE records
    // stays tied to the record that began it.
    if(type != 0x003c)    // CONTINUE
    {
      mPrevType = type;
    }
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printCellRange
  //--------------------------------------------------------------------------
  public void printCellRange(byte[] data, int pos, int rangeSize)
  {
    // A 6-byte range has 16-bit first and last rows followed by 8-bit first and last columns. An
    // 8-byte range uses 16 bits for all four. Any other size prints nothing. Output puts the
    // column first, so rows 2 to 5 and columns 1 to 3 print as "(1,2)-(3,5)".
    if(rangeSize == 6)    // BIFF8 format
    {
      int rwFirst = LE.readUInt16(data, pos+0);
      int rwLast  = LE.readUInt16(data, pos+2);
      int colFirst = LE.readUInt8(data, pos+4);
      int colLast  = LE.readUInt8(data, pos+5);

      print("(" + colFirst + "," + rwFirst + ")-");
      println("(" + colLast + "," + rwLast + ")");
    }
    else if(rangeSize == 8)   // BIFF8 format
    {
      int rwFirst = LE.readUInt16(data, pos+0);
      int rwLast  = LE.readUInt16(data, pos+2);
      int colFirst = LE.readUInt16(data, pos+4);
      int colLast  = LE.readUInt16(data, pos+6);

      print("(" + colFirst + "," + rwFirst + ")-");
      println("(" + colLast + "," + rwLast + ")");
    }
  }  


  //--------------------------------------------------------------------------
  // Method: printCellRanges
  //--------------------------------------------------------------------------
  public void printCellRanges(byte[] data, int pos, int rangeSize)
  {
    // A 16-bit count comes first, and the ranges begin two bytes after it, each rangeSize long.
    // Any size other than 6 is read with the 8-byte layout. For example, with size 8, range 1
    // starts at pos+10. A count of zero prints only "numRanges=0".
    int num = LE.readUInt16(data, pos);
    println("numRanges=" + num);
    for(int i = 0; i < num; i++)
    {
      print("" + i + ":");
      // For entry i, the fields sit at 2+6i through 7+6i relative to pos, with the columns as
      // single bytes.
      if(rangeSize == 6)    // BIFF8 format
      {
        int rwFirst = LE.readUInt16(data, pos + 2 + i * 6);
        int rwLast  = LE.readUInt16(data, pos + 4 + i * 6);
        int colFirst = LE.readUInt8(data, pos + 6 + i * 6);
        int colLast  = LE.readUInt8(data, pos + 7 + i * 6);

        print("(" + colFirst + "," + rwFirst + ")-");
        println("(" + colLast + "," + rwLast + ")");
      }
      else    // BIFF8 format
      {
        int rwFirst = LE.readUInt16(data, pos + 2 + i * 8);
        int rwLast  = LE.readUInt16(data, pos + 4 + i * 8);
        int colFirst = LE.readUInt16(data, pos + 6 + i * 8);
        int colLast  = LE.readUInt16(data, pos + 8 + i * 8);

        print("(" + colFirst + "," + rwFirst + ")-");
        println("(" + colLast + "," + rwLast + ")");
      }
    }
  }  


  //--------------------------------------------------------------------------
  // Method: printCellRangeAddressList
  //--------------------------------------------------------------------------
  public void printCellRangeAddressList(byte[] data, int pos)
  {
    // Entries are 8 bytes apart after the 16-bit count. The first and last columns are read as
    // single bytes at entry offsets 6 and 8, and the rows as 16-bit values at offsets 2 and 4.
    int num = LE.readUInt16(data, pos);
    println("numRanges=" + num);
    for(int i = 0; i < num; i++)
    {
      print("" + i + ":");

      int rwFirst = LE.readUInt16(data, pos + 2 + i * 8);    // First row
      int rwLast  = LE.readUInt16(data, pos + 4 + i * 8);    // Last row
      int colFirst = LE.readUInt8(data, pos + 6 + i * 8);    // First col
      int colLast  = LE.readUInt8(data, pos + 8 + i * 8);    // Last col

      print("(" + colFirst + "," + rwFirst + ")-");
      println("(" + colLast + "," + rwLast + ")");
    }
  }  

  
  //--------------------------------------------------------------------------
  // Method: printUNKNOWN
  //--------------------------------------------------------------------------
  public void printUNKNOWN(byte[] data)
  {
    // A zero-length record arrives as null, and then nothing is printed, not even a line break
    // after the label line.
    if(data != null)
    {
      println(Hex.dump(data, 0, data.length));
    }
  }

  
  //--------------------------------------------------------------------------
  // Method: printCONDFMT
  //--------------------------------------------------------------------------
  public void printCONDFMT(byte[] data)
  {
    // The body begins with a 16-bit count and a flag word. An 8-byte enclosing range follows at
    // offset 4, and a counted list of 8-byte ranges starts at offset 12.
    int numCFs = LE.readUInt16(data, 0);
    int flag   = LE.readUInt16(data, 2);

    print(" numCFs=" + numCFs + " flag=" + flag + " enclosing range=");
    
    printCellRange(data, 4, 8);
    printCellRanges(data, 12, 8);
  }

  
  //--------------------------------------------------------------------------
  // Method: printCF
  //--------------------------------------------------------------------------
  public void printCF(byte[] data)
  {
    // The body is not decoded; only a fixed text is printed.
    println(" conditional format");
  }


  //--------------------------------------------------------------------------
  // Method: printMERGEDCELLS
  //--------------------------------------------------------------------------
  public void printMERGEDCELLS(byte[] data)
  {
    // Ends the label line so that the count and each range appear on lines of their own.
    println("");
    printCellRangeAddressList(data, 0);
  }
  

  //--------------------------------------------------------------------------
  // Method: printHLINK
  //--------------------------------------------------------------------------
  public void printHLINK(byte[] data)
  {
    // The first eight bytes give the range as four 16-bit values, and a 32-bit flag word sits at
    // offset 28. Optional fields follow from offset 32 in a fixed order: description, target
    // frame, moniker, text mark. Each field present moves pos past itself, so each field's offset
    // depends on the ones before it, and the checks must stay in this order.
    int firstRow = LE.readUInt16(data, 0);
    int lastRow  = LE.readUInt16(data, 2);
    int firstCol = LE.readUInt16(data, 4);
    int lastCol  = LE.readUInt16(data, 6);

    print(" range=(" + firstCol + "," + firstRow + "," + 
             lastCol + "," + lastRow + ")");

    int flag   = (int) LE.readUInt32(data, 28);
    println(" flag=" + Hex.hex(flag));

    int pos = 32;
    // Each string field starts with a 32-bit character count that includes a terminator. count-1
    // characters are decoded and pos advances by 4 + count*2. For example, a count of 6 gives a
    // 5-character string and moves pos forward 16 bytes.
    if((flag & 0x0014) != 0)    // <- Description
    {
      int count = (int) LE.readUInt32(data, pos);
      String str = LE.UTF16LEToString(data, pos + 4, count - 1);
      print(" desc=[" + str.toString() + "]");
      pos += (4 + count * 2);
    }

    if((flag & 0x0080) != 0)    // <- targetFrame
    {
      int count = (int) LE.readUInt32(data, pos);
      String str = LE.UTF16LEToString(data, pos + 4, count - 1);
      print(" frame=[" + str.toString() + "]");
      pos += (4 + count * 2);
    }
    
    // With bit 0x0100 also set, a counted UNC path string follows. Otherwise a 16-byte identifier
    // follows, and its first four bytes pick the branch.
    if((flag & 0x0001) != 0)    // <- URL Moniker
    {
      if((flag & 0x0100) != 0)    // <- UNC path
      {
        int count = (int) LE.readUInt32(data, pos);
        String str = LE.UTF16LEToString(data, pos + 4, count - 1);
        print(" UNC:[" + str.toString() + "]");
        pos += (4 + count * 2);
      }
      else
      {
        // Only the first four bytes of the 16-byte identifier are compared. Each matching branch
        // then skips all 16 bytes.
        long GUID = LE.readUInt32(data, pos);

        if(GUID == 0x79EAC9E0L)   // URL Moniker
        {
          pos += 16;
          int count = (int) LE.readUInt32(data, pos);
          // Here the count gives bytes, not characters. So count/2 - 1 characters are decoded and
          // pos advances by 4 + count. For example, a count of 20 gives 9 characters and moves pos
          // forward 24 bytes.
          String str = LE.UTF16LEToString(data, pos + 4, count/2 - 1);
          print(" URL:[" + str.toString() + "]");
          pos += (4 + count);
        }
        else if(GUID == 0x00000303L)    // File Moniker
        {
          pos += 16;

          print(" FILE");
          // Returns at once, so any text mark after a file moniker is not printed, and neither is
          // the closing line break.
          return;
        }
        else
        {
          // An unrecognised identifier ends the line and returns. No later field is read, because
          // its position is unknown.
          println(" ***UNKNOWN TYPE*** GUID=" + Hex.hex(GUID));
          return;
        }
      }
    }

    if((flag & 0x0008) != 0)    // <- text mark
    {
      int count = (int) LE.readUInt32(data, pos);
      String str = LE.UTF16LEToString(data, pos + 4, count - 1);
      pos += (4 + count * 2);

      // When neither bit 0 nor bit 1 is set, the text mark is the only target and is printed as
      // ADDRESS. Otherwise it is printed as a text mark that goes with the link.
      if((flag & 0x0003) == 0)    // No link target
      {
        print(" ADDRESS:[" + str.toString() + "]");
      }
      else
      {
        print(" text mark=[" + str.toString() + "]");
      }
    }

    // Ends the line begun by the range and the flag word, after any fields that were printed.
    println("");
  }


  //--------------------------------------------------------------------------
  // Method: printQUICKTIP
  //--------------------------------------------------------------------------
  public void printQUICKTIP(byte[] data)
  {
    // The range's four 16-bit values start at offset 2. The text is decoded with UTF16LEToString
    // starting at offset 10, and no length is passed.
    int firstRow = LE.readUInt16(data, 2);
    int lastRow  = LE.readUInt16(data, 4);
    int firstCol = LE.readUInt16(data, 6);
    int lastCol  = LE.readUInt16(data, 8);

    print(" range=(" + firstCol + "," + firstRow + "," + 
             lastCol + "," + lastRow + ")");

    String str = LE.UTF16LEToString(data, 10);
    println(" text=[" + str.toString() + "]");
  }


  //--------------------------------------------------------------------------
  // Member: mStandardPalette
  //--------------------------------------------------------------------------
  public static int[] mStandardPalette = 
    {0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00,
     0xFF00FF, 0x00FFFF, 0x800000, 0x008000, 0x000080, 0x808000,
     0x800080, 0x008080, 0xC0C0C0, 0x808080, 0x9999FF, 0x993366,
     0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF, 
     0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 
     0x008080, 0x0000FF, 0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 
     0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99, 0x3366FF, 0x33CCCC, 
     0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696, 
     0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366,
     0x333399, 0x333333};


  //--------------------------------------------------------------------------
  // Method: printPALETTE
  //--------------------------------------------------------------------------
  public void printPALETTE(byte[] data)
  {
    // A 16-bit count is followed by 4 bytes per color, of which the first three are red, green and
    // blue. Each color is packed as r<<16 | g<<8 | b and compared with mStandardPalette at the
    // same index, which holds 56 values. Colors that differ are marked modified. For example,
    // bytes FF 00 00 at index 2 give 0xFF0000, which matches the table.
    int numColors = LE.readUInt16(data, 0);

    println(" numColors=" + numColors);
    
    for(int i = 0; i < numColors; i++)
    {
      int r = LE.readUInt8(data, 2 + i * 4);
      int g = LE.readUInt8(data, 2 + i * 4 + 1);
      int b = LE.readUInt8(data, 2 + i * 4 + 2);

      int col = (r << 16) + (g << 8) + b;
      
      if(col != mStandardPalette[i])
      {
        println(i + ":" + Hex.hex(col, 6) + " <modified>");
      }
      else
      {
        println(i + ":" + Hex.hex(col, 6));
      }
    }
  }


  //--------------------------------------------------------------------------
  // Method: printSTRING
  //--------------------------------------------------------------------------
  public void printSTRING(byte[] data)
  {
    // The cached formula result string spans the whole body, from offset 0.
    BIFFString str = new BIFFString(data, 0, 16);
    println(" result=[" + str.toString() + "]");
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printEXTSST
  //--------------------------------------------------------------------------
  public void printEXTSST(byte[] data)
  {
    // After the 2-byte bucket size come 8-byte entries: a 32-bit absolute position, then a 16-bit
    // relative one. For example, a 34-byte body holds 4 entries. Each entry is labeled with the
    // index of the first string in its bucket, so a bucket size of 8 gives labels 0, 8, 16 and 24.
    int numISSTINF = (data.length - 2) / 8;

    int numStrings = LE.readUInt16(data, 0);

    println(" numStringsInEachBucket=" + numStrings);

    for(int i = 0; i < numISSTINF; i++)
    {
      int absolute = LE.readInt32(data, i * 8 + 2);
      int relative = LE.readUInt16(data, i * 8 + 6);

      println(" " + (i * numStrings) + ": absolutePosition=" + Hex.hex(absolute) + " relativePosition=" + Hex.hex(relative));
    }
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printDBCELL
  //--------------------------------------------------------------------------
  public void printDBCELL(byte[] data)
  {
    // The 32-bit value at offset 0 is a backward distance. It is followed by one 16-bit offset per
    // remaining 2-byte pair.
    int firstRowOff = LE.readInt32(data, 0);

    int count = (data.length - 4) / 2;

    // After the read, the file pointer sits past this record, so subtracting data.length + 4 gives
    // the record's start. Subtracting firstRowOff and then adding 20 gives the base that the
    // offsets build on. For example, a record starting at 0x2000 with firstRowOff 0x500 gives base
    // 0x1B14, and offsets 0x10 and 0x20 then print 0x1B24 and 0x1B44.
    long pos = 0;
    println(" firstRowOffset=" + Hex.hex(firstRowOff));
    
    /* First row offset, relative to start of BOF of its substream */
    pos = mIn.getFilePointer() - (data.length + 4) - firstRowOff + 20;

    for(int i = 0; i < count; i++)
    {
      int off = LE.readUInt16(data, 4 + i * 2);
      
      // The offsets add up: each position is measured from the one before it, not from the base.
      pos += off;
      println(i + ": " + Hex.hex(off) + " (" + Hex.hex(pos) + ")");
    }
    println("");
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printROW
  //--------------------------------------------------------------------------
  public void printROW(byte[] data)
  {
    // The row number and the column bounds occupy the first six bytes, and the height is at offset
    // 6. The flags word is at offset 12. The XF index is the low 12 bits of the word at offset 14.
    int rowNo = LE.readUInt16(data, 0);
    int firstCol = LE.readUInt16(data, 2);
    int lastColPlus1 = LE.readUInt16(data, 4);
    int height = LE.readUInt16(data, 6);
    int flags  = LE.readUInt16(data, 12);
    int xf = LE.readUInt16(data, 14) & 0x0FFF;
    
    print(" rowNo=" + rowNo + " firstCol=" + firstCol + " lastColPlus1=" + lastColPlus1);
    // When bit 15 is set, the height is the default and the low bits are ignored.
    if((height & 0x8000) != 0)
    {
      print(" height=(default)");
    }
    else
    {
      // The low 15 bits count twentieths of a point. For example, 300 prints as 15.0pt.
      double h = (double) (height & 0x7FFF) / 20.0;
      print(" height=" + h + "pt.");
    }
    
    print(" xf=" + xf);
    print(" flags=" + Hex.hex(flags));
    
    // The outline level is the low 3 bits, and four single bits are printed as 0 or 1. For
    // example, flags 0x0015 give outLevel 5 and collapsed 1.
    int outLevel  = flags & 0x0007;
    int collapsed = ((flags & 0x0010) == 0x0010)?1:0;
    int dyZero    = ((flags & 0x0020) == 0x0020)?1:0;
    int unsynced  = ((flags & 0x0040) == 0x0040)?1:0;
    int ghostDirty = ((flags & 0x0080) == 0x0080)?1:0;
    
    println("(outLevel=" + outLevel + " collapsed=" + collapsed + 
            " dyZero=" + dyZero + " unsynced=" + unsynced + 
            " ghostDirty=" + ghostDirty + ")"); 
  }

  
  //--------------------------------------------------------------------------
  // Method: printSUPBOOK
  //--------------------------------------------------------------------------
  public void printSUPBOOK(byte[] data)
  {
    // The word at offset 2 sorts the record into three cases. The add-in case does not print the
    // sheet count, and every value other than the two listed is reported as an external reference.
    int numSheets = LE.readUInt16(data, 0);
    int s = LE.readUInt16(data, 2);
    
    switch(s)
    {
      case 0x0401:
        print(" numSheets=" + numSheets);
        println(" internal 3D reference");
        break;
      case 0x3A01:
        println(" add-in functions");
        break;
        
      default:
        print(" numSheets=" + numSheets);
        println(" external reference");
        break;
    }
  }

  //--------------------------------------------------------------------------
  // Method: printEXTERNSHEET
  //--------------------------------------------------------------------------
  public void printEXTERNSHEET(byte[] data)
  {
    // A 16-bit count is followed by 6-byte entries starting at offset 2. The first and last values
    // are read as signed, so a stored 0xFFFF prints as -1.
    int numXTI = LE.readUInt16(data, 0);
    int pos = 2;
    
    println(" numXTI=" + numXTI);
    
    for(int i = 0; i < numXTI; i++)
    {
      int supbook  = LE.readUInt16(data, pos);
      int first    = LE.readInt16(data, pos+2);
      int last     = LE.readInt16(data, pos+4);
      
      println(i + ": supbook=" + supbook + " first=" + first + " last=" + last);
      pos += 6;
    }
  }


  //--------------------------------------------------------------------------
  // Method: printSTYLE
  //--------------------------------------------------------------------------
  public void printSTYLE(byte[] data)
  {
    // The low 12 bits give the XF index and bit 15 marks a built-in style. For example, 0x8010
    // gives xf=16 built-in.
    int flags = LE.readUInt16(data, 0);
    
    int xf = flags & 0x0FFF;
    boolean isBuiltInStyle = (flags & 0x8000) == 0x8000;
    
    print(" xf=" + xf);
    if(isBuiltInStyle)
    {
      // For built-in styles, the style id comes from offset 2. Ids 0 to 9 are named and any other
      // id prints as UNKNOWN with its number.
      int id = LE.readUInt8(data, 2);
      int iLevel = LE.readUInt8(data, 3);

      print(" built-in:[");
      switch(id)
      {
        case 0x00:
          print("Normal");
          break;
        case 0x01:
          print("RowLevel_n");
          break;
        case 0x02:
          print("ColLevel_n");
          break;
        case 0x03:
          print("Comma");
          break;
        case 0x04:
          print("Currency");
          break;
        case 0x05:
          print("Percent");
          break;
        case 0x06:
          print("Comma[0]");
          break;
        case 0x07:
          print("Currency[0]");
          break;
        case 0x08:
          print("Hyperlink");
          break;
        case 0x09:
          print("Followed Hyperlink");
          break;
        default:
          print("UNKNOWN(" + id + ")");
      }
      print("]");
    }
    else
    {
      // A user-defined style has its name stored as a string starting at offset 2.
      BIFFString name = new BIFFString(data, 2, 16);

      print(" user-defined:[" + name + "]");
    }
    println("");
  }

  //--------------------------------------------------------------------------
  // Method: printNAME
  //--------------------------------------------------------------------------
  public void printNAME(byte[] data)
  {
    // The header fields sit at fixed offsets from 0 to 13. The name string begins at offset 14,
    // and the definition follows it. Its start is found as 14 plus the parsed name's size, and
    // nameDefLen bytes are hex dumped there. So the name must be parsed even for built-in names,
    // which are printed from the single byte at offset 15.
    int flags = LE.readUInt16(data, 0);
    int chKey = LE.readUInt8(data, 2);
    int nameLen = LE.readUInt8(data, 3);
    int nameDefLen = LE.readUInt16(data, 4);
    int sheetIndex = LE.readUInt16(data, 8);
    int custMenuLen = LE.readUInt8(data, 10);
    int descLen = LE.readUInt8(data, 11);
    int helpLen = LE.readUInt8(data, 12);
    int statusLen = LE.readUInt8(data, 13);

    print(" flags=" + Hex.hex(flags) + " shortcut=" + Hex.hex(chKey));
    print(" nameLen=" + nameLen + " nameDefLen=" + nameDefLen);
    print(" sheetIndex=" + sheetIndex + " custMenuLen" + custMenuLen);
    println(" descLen=" + descLen + " statusLen=" + statusLen); 
  
    // name
    BIFFString name = new BIFFString(nameLen, data, 14);
    
    // Flag bit 0x0020 marks a built-in name, shown by its code. Otherwise the parsed name string
    // is printed.
    if((flags & 0x0020) == 0x0020)    // <- Built-in name
    {
      print("Built-in Name:[");
      int builtInNameVal = LE.readUInt8(data, 15);
      switch(builtInNameVal)
      {
        case 0x00:
          print("00:Consolidate_Area");
          break;
        case 0x01:
          print("01:Auto_Open");
          break;
        case 0x02:
          print("02:Auto_Close");
          break;
        case 0x03:
          print("03:Extract");
          break;
        case 0x04:
          print("04:Database");
          break;
        case 0x05:
          print("05:Criteria");
          break;
        case 0x06:
          print("06:Print_Area");
          break;
        case 0x07:
          print("07:Print_Titles");
          break;
        case 0x08:
          print("08:Recorder");
          break;
        case 0x09:
          print("09:Data_Form");
          break;
        case 0x0A:
          print("0A:Auto_Activate");
          break;
        case 0x0B:
          print("0B:Auto_Deactivate");
          break;
        case 0x0C:
          print("0C:Sheet_Title");
          break;
        case 0x0D:
          print("0D:_FilterDatabase");
          break;
        default:
          // Codes with no entry print in decimal, followed by UNKNOWN.
          print(LE.readUInt8(data, 15) + ":UNKNOWN");
      }
      println("]");
    }
    else
    {
      println("Name:[" + name + "]");
    }

    // Name Definition              
    println("NameDef:" + Hex.dump(data, 14 + name.size(), nameDefLen));
  }

  
  //--------------------------------------------------------------------------
  // Method: printCOLINFO
  //--------------------------------------------------------------------------
  public void printCOLINFO(byte[] data)
  {
    // Five 16-bit fields. The width is divided by 256, so 2560 prints as 10.0.
    int first = LE.readUInt16(data, 0);
    int last  = LE.readUInt16(data, 2);
    int w     = LE.readUInt16(data, 4);
    int xf    = LE.readUInt16(data, 6);
    int flags = LE.readUInt16(data, 8);
    
    println(" firstCell=" + first + " lastCell=" + last + 
            " width=" + (double)w/256.0 + " xf=" + xf + " flags=" + Hex.hex(flags));
  }

  
  //--------------------------------------------------------------------------
  // Method: printPHONETIC
  //--------------------------------------------------------------------------
  public void printPHONETIC(byte[] data)
  {
    // After the font and flag words, a counted list of 6-byte ranges starts at offset 4.
    int font = LE.readUInt16(data, 0);
    int flag = LE.readUInt16(data, 2);
    println(" font=" + font + " flag=" + Hex.hex(flag));
    printCellRanges(data, 4, 6);
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printSELECTION
  //--------------------------------------------------------------------------
  public void printSELECTION(byte[] data)
  {
    // The pane is one byte, so the 16-bit fields start at odd offsets. The word at offset 7 is
    // printed as cref and is also read as the range count by printCellRanges, whose 6-byte ranges
    // begin at offset 9.
    int pnn = LE.readUInt8(data, 0);
    int rwAct = LE.readUInt16(data, 1);
    int colAct = LE.readUInt16(data, 3);
    int irefAct = LE.readUInt16(data, 5);
    int cref    = LE.readUInt16(data, 7);
    
    print(" pnn=" + pnn + " rwAct=" + rwAct + " colAct=" + colAct);
    println(" irefAct=" + irefAct + " cref=" + cref);
    
    printCellRanges(data, 7, 6);
  }

  
  //--------------------------------------------------------------------------
  // Method: printWINDOW2
  //--------------------------------------------------------------------------
  public void printWINDOW2(byte[] data)
  {
    // Only two bits are decoded: 0x0200 is printed as selected and 0x0400 as active. The rest of
    // the flags appear only in the hex value.
    int flags = LE.readUInt16(data, 0);
    
    print(" flags=" + Hex.hex(flags));
    if((flags & 0x0200) == 0x0200)
    {
      print(" selected=true");
    }
    else
    {
      print(" selected=false");
    }
    if((flags & 0x0400) == 0x0400)
    {
      print(" active=true");
    }
    else
    {
      print(" active=false");
    }
    
    println("");
  }


  //--------------------------------------------------------------------------
  // Method: printDIMENSIONS
  //--------------------------------------------------------------------------
  public void printDIMENSIONS(byte[] data)
  {
    // The rows are 32-bit and the columns 16-bit. Both upper bounds are printed as read, one past
    // the last used row and column.
    int rwMic  = LE.readInt32(data, 0);    // First row
    int rwMac  = LE.readInt32(data, 4);    // Last row + 1
    int colMic = LE.readUInt16(data, 8);    // First col
    int colMac = LE.readUInt16(data, 10);   // Last col + 1

    print(" firstRow=" + rwMic + " (lastRow+1)=" + rwMac);
    println(" firstCol=" + colMic + " (lastCol+1)=" + colMac);
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printDEFCOLWIDTH
  //--------------------------------------------------------------------------
  public void printDEFCOLWIDTH(byte[] data)
  {
    // The 16-bit value is printed as a number of characters, with no scaling.
    int w = LE.readUInt16(data, 0);    // Width

    println(" width=" + w + "chars");
  }
  

  //--------------------------------------------------------------------------
  // Method: printPLS
  //--------------------------------------------------------------------------
  public void printPLS(byte[] data)
  {
    // The body is not decoded; only a fixed text is printed.
    println(" printer or display device information");
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printHEADER
  //--------------------------------------------------------------------------
  public void printHEADER(byte[] data)
  {
    // Null means the record had no body. Otherwise the string is read from offset 0.
    if(data == null)
    {
      println(" no header string");
    }
    else
    {
      BIFFString s = new BIFFString(data, 0, 16);
      println(" header=[" + s + "]");
    }
  }

  
  //--------------------------------------------------------------------------
  // Method: printFOOTER
  //--------------------------------------------------------------------------
  public void printFOOTER(byte[] data)
  {
    // Null means the record had no body. Otherwise the string is read from offset 0.
    if(data == null)
    {
      println(" no footer string");
    }
    else
    {
      BIFFString s = new BIFFString(data, 0, 16);
      println(" footer=[" + s + "]");
    }
  }

  
  //--------------------------------------------------------------------------
  // Method: printSETUP
  //--------------------------------------------------------------------------
  public void printSETUP(byte[] data)
  {
    // The paper size code is at offset 0, and the header and footer margins are doubles at offsets
    // 16 and 24. Only code 1 gets a name beside it.
    int paperSize     = LE.readUInt16(data, 0);
    double headerMargin = LE.readIEEEDouble(data, 16);
    double footerMargin = LE.readIEEEDouble(data, 24);

    if(paperSize == 1)
    {
      println(" paperSize=" + paperSize +"(Letter) headerMargin=" + headerMargin + 
              " footerMargin=" + footerMargin);
    }
    else
    {
      println(" paperSize=" + paperSize + " headerMargin=" + headerMargin + 
              " footerMargin=" + footerMargin);
    }
  }

  
  //--------------------------------------------------------------------------
  // Method: printWSBOOL
  //--------------------------------------------------------------------------
  public void printWSBOOL(byte[] data)
  {
    // The flags are printed only as a hex word, with no bits decoded.
    int flag = LE.readUInt16(data, 0);
    
    println(" flags=" + Hex.hex(flag));
  }


  //--------------------------------------------------------------------------
  // Method: printDELTA
  //--------------------------------------------------------------------------
  public void printDELTA(byte[] data)
  {
    // An 8-byte double read from offset 0.
    double d = LE.readIEEEDouble(data, 0);
    
    println(" iteration max change=" + d);
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printDEFAULTROWHEIGHT
  //--------------------------------------------------------------------------
  public void printDEFAULTROWHEIGHT(byte[] data)
  {
    // The height is the word at offset 2, in twentieths of a point. For example, 255 prints as
    // 12.75pt.
    int h = LE.readUInt16(data, 2);    // height
    
    println(" height=" + ((float) h / 20.0f) + "pt");
  }


  //--------------------------------------------------------------------------
  // Method: printGUTS
  //--------------------------------------------------------------------------
  public void printGUTS(byte[] data)
  {
    // The two 16-bit values are printed as they are stored.
    int dx = LE.readUInt16(data, 0);   // gutter size/level of row
    int dy = LE.readUInt16(data, 2);   // gutter size/level of col

    println(" gutter size: row=" + dx + " col=" + dy);
  }


  //--------------------------------------------------------------------------
  // Method: printGRIDSET
  //--------------------------------------------------------------------------
  public void printGRIDSET(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 means changed. Every other value is reported as not changed.
    if(flag == 1)
    {
      println(" " + flag + "=User has changed the gridlines option");
    }
    else
    {
      println(" " + flag + "=User has not changed the gridlines option");
    }
  }
  

  //--------------------------------------------------------------------------
  // Method: printHCENTER
  //--------------------------------------------------------------------------
  public void printHCENTER(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 means centered. Every other value is reported as not centered.
    if(flag == 1)
    {
      println(" " + flag + "=Sheet is to be centered when printed");
    }
    else
    {
      println(" " + flag + "=Sheet is not to be centered when printed");
    }
  }
  

  //--------------------------------------------------------------------------
  // Method: printVCENTER
  //--------------------------------------------------------------------------
  public void printVCENTER(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // The same test and the same wording as printHCENTER, so the record label is the only thing
    // that tells the two apart in the output.
    if(flag == 1)
    {
      println(" " + flag + "=Sheet is to be centered when printed");
    }
    else
    {
      println(" " + flag + "=Sheet is not to be centered when printed");
    }
  }
  

  //--------------------------------------------------------------------------
  // Method: printITERATION
  //--------------------------------------------------------------------------
  public void printITERATION(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 is on. Every other value prints as off.
    if(flag == 1)
    {
      println(" " + flag + "=Iteration option is on");
    }
    else
    {
      println(" " + flag + "=Iteration option is off");
    }
  }
  

  //--------------------------------------------------------------------------
  // Method: printPRINTHEADERS
  //--------------------------------------------------------------------------
  public void printPRINTHEADERS(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 selects printing of the headings.
    if(flag == 1)
    {
      println(" " + flag + "=Print row and column headings");
    }
    else
    {
      println(" " + flag + "=Do not print row and column headings");
    }
  }
  

  //--------------------------------------------------------------------------
  // Method: printPRINTGRIDLINES
  //--------------------------------------------------------------------------
  public void printPRINTGRIDLINES(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 selects printing of the gridlines.
    if(flag == 1)
    {
      println(" " + flag + "=Print gridlines");
    }
    else
    {
      println(" " + flag + "=Do not print gridlines");
    }
  }
  

  //--------------------------------------------------------------------------
  // Method: printSAVERECALC
  //--------------------------------------------------------------------------
  public void printSAVERECALC(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 is reported as recalculating.
    if(flag == 1)
    {
      println(" " + flag + "=Recalclate before saving");
    }
    else
    {
      println(" " + flag + "=Not Recalclate before saving");
    }
  }
  

  //--------------------------------------------------------------------------
  // Method: printREFMODE
  //--------------------------------------------------------------------------
  public void printREFMODE(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Values other than 0 and 1 print with a question mark.
    if(flag == 0)
    {
      println(" " + flag + "=A1 mode");
    }
    else if(flag == 1)
    {
      println(" " + flag + "=R1C1 mode");
    }
    else
    {
      println(" " + flag + "=?");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printCALCCOUNT
  //--------------------------------------------------------------------------
  public void printCALCCOUNT(byte[] data)
  {
    int count = LE.readUInt16(data, 0);
    
    println(" count=" + count);
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printCALCMODE
  //--------------------------------------------------------------------------
  public void printCALCMODE(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Values other than 0 and 1 all print as the third mode.
    if(flag == 0)
    {
      println(" " + flag + "=manual");
    }
    else if(flag == 1)
    {
      println(" " + flag + "=automatic");
    }
    else
    {
      println(" " + flag + "=automatic except tables");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printINDEX
  //--------------------------------------------------------------------------
  public void printINDEX(byte[] data)
  {
    // Three 32-bit values sit at offsets 4, 8 and 12, and the DBCELL offsets follow from offset
    // 16, four bytes each. For example, a 24-byte body holds two offsets.
    int firstRow  = LE.readInt32(data, 4);
    int nextRow   = LE.readInt32(data, 8);
    int defcol    = LE.readInt32(data, 12);
    
    int numDBCELL = (data.length - 16) / 4;
    
    println(" firstRow=" + firstRow + " nextAvailableRow=" + nextRow +
            " defcolwidth off=" + Hex.hex(defcol) + " numDBCELL=" + numDBCELL);
    
    for(int i = 0; i < numDBCELL; i++)
    {
      int offset = LE.readInt32(data, 16 + i * 4);
      
      println(" DBCELL offset(" + i + ")=" + Hex.hex(offset));
    }
  }


  //--------------------------------------------------------------------------
  // Method: printREFRESHALL
  //--------------------------------------------------------------------------
  public void printREFRESHALL(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    if(flag == 1)
    {
      println(" " + flag + "=Refresh all when loading the workbook");
    }
    else
    {
      println(" " + flag + "=Need not to refresh");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printPRECISION
  //--------------------------------------------------------------------------
  public void printPRECISION(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // The sense is reversed compared with most flag records here: 0 means the option is selected,
    // and any other value means it is not.
    if(flag == 0)
    {
      println(" " + flag + "=Precision as Displayed option is selected");
    }
    else
    {
      println(" " + flag + "=Precision as Displayed option is not selected");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printBOOKBOOL
  //--------------------------------------------------------------------------
  public void printBOOKBOOL(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // 1 is reported as the option being off, and any other value as on.
    if(flag == 1)
    {
      println(" " + flag + "=Save External Link Values option is turned off");
    }
    else
    {
      println(" " + flag + "=Save External Link Values option is turned on");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printHIDEOBJ
  //--------------------------------------------------------------------------
  public void printHIDEOBJ(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // 1 and 2 have their own meanings; every other value, 0 included, prints as show all.
    if(flag == 1)
    {
      println(" " + flag + "=show placeholders");
    }
    else if(flag == 2)
    {
      println(" " + flag + "=hide all");
    }
    else
    {
      println(" " + flag + "=show all");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printBACKUP
  //--------------------------------------------------------------------------
  public void printBACKUP(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 is reported as requiring a backup.
    if(flag == 1)
    {
      println(" " + flag + "=should save a backup");
    }
    else
    {
      println(" " + flag + "=need not to save a backup");
    }
  }


  //--------------------------------------------------------------------------
  // Method: print1904
  //--------------------------------------------------------------------------
  public void print1904(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 selects the 1904 date system.
    if(flag == 1)
    {
      println(" " + flag + "=1904 date sytem is used");
    }
    else
    {
      println(" " + flag + "=1904 date sytem is not used");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printWINDOW1
  //--------------------------------------------------------------------------
  public void printWINDOW1(byte[] data)
  {
    // Each position and size value is divided by 20, so 1200 prints as 60.0. The word at offset 8
    // is skipped, and the three sheet indexes are read from offsets 10, 12 and 14.
    float x = LE.readUInt16(data, 0) / 20.0f;
    float y = LE.readUInt16(data, 2) / 20.0f;
    float w = LE.readUInt16(data, 4) / 20.0f;
    float h = LE.readUInt16(data, 6) / 20.0f;
    
    int cur = LE.readUInt16(data, 10);
    int first = LE.readUInt16(data, 12);
    int sel   = LE.readUInt16(data, 14);
    
    println(" x=" + x + " y=" + y + " w=" + w + " h=" + h + " cur=" + cur +
            " first=" + first + " sel=" + sel);
  }


  //--------------------------------------------------------------------------
  // Method: printPASSWORD
  //--------------------------------------------------------------------------
  public void printPASSWORD(byte[] data)
  {
    // The stored 16-bit word is printed as hex. It is not decoded.
    int password = LE.readUInt16(data, 0);

    println(" encrypted password=" + Hex.hex(password));
  }


  //--------------------------------------------------------------------------
  // Method: printPROT4REVPASS
  //--------------------------------------------------------------------------
  public void printPROT4REVPASS(byte[] data)
  {
    // The stored 16-bit word is printed as hex. It is not decoded.
    int password = LE.readUInt16(data, 0);

    println(" encrypted password=" + Hex.hex(password));
  }


  //--------------------------------------------------------------------------
  // Method: printPROTECT
  //--------------------------------------------------------------------------
  public void printPROTECT(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 counts as protected.
    if(flag == 1)
    {
      println(" " + flag + "=sheet or workbook is protected");
    }
    else
    {
      println(" " + flag + "=sheet or workbook is not protected");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printSCENPROTECT
  //--------------------------------------------------------------------------
  public void printSCENPROTECT(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 counts as protected.
    if(flag == 1)
    {
      println(" " + flag + "=scenarios are protected");
    }
    else
    {
      println(" " + flag + "=scenarios are not protected");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printOBJECTPROTECT
  //--------------------------------------------------------------------------
  public void printOBJECTPROTECT(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 counts as protected.
    if(flag == 1)
    {
      println(" " + flag + "=objects are protected");
    }
    else
    {
      println(" " + flag + "=objects are not protected");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printPROT4REV
  //--------------------------------------------------------------------------
  public void printPROT4REV(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 counts as protected.
    if(flag == 1)
    {
      println(" " + flag + "=shared workbook dialog box is protected");
    }
    else
    {
      println(" " + flag + "=shared workbook dialog box is not protected");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printWINDOWPROTECT
  //--------------------------------------------------------------------------
  public void printWINDOWPROTECT(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 counts as protected.
    if(flag == 1)
    {
      println(" " + flag + "=workbook windows are protected");
    }
    else
    {
      println(" " + flag + "=workbook windows are not protected");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printFNGROUPCOUNT
  //--------------------------------------------------------------------------
  public void printFNGROUPCOUNT(byte[] data)
  {
    int num = LE.readUInt16(data, 0);

    println(" num groups=" + num);
  }


  //--------------------------------------------------------------------------
  // Method: printDSF
  //--------------------------------------------------------------------------
  public void printDSF(byte[] data)
  {
    int flag = LE.readUInt16(data, 0);
    
    // Only the value 1 is reported as a double stream.
    if(flag == 1)
    {
      println(" " + flag + "=double stream");
    }
    else
    {
      println(" " + flag + "=not a double stream");
    }
  }


  //--------------------------------------------------------------------------
  // Method: printMMS
  //--------------------------------------------------------------------------
  public void printMMS(byte[] data)
  {
    // Two single bytes, printed in decimal.
    int addmenu = LE.readUInt8(data, 0);
    int delmenu = LE.readUInt8(data, 1);
    
    println(" addmenu=" + addmenu + " delmenu=" + delmenu);
  }


  //--------------------------------------------------------------------------
  // Method: printCODEPAGE
  //--------------------------------------------------------------------------
  public void printCODEPAGE(byte[] data)
  {
    int codePage = LE.readUInt16(data, 0);
    String comment = "";
    
    // Only code page 1200 gets a note. Every other value prints as a bare number.
    if(codePage == 1200)
    {
      comment = "(UTF-16)";
    }
    
    println(" code page=" + codePage + comment);
  }


  //--------------------------------------------------------------------------
  // Method: printINTERFACEHDR
  //--------------------------------------------------------------------------
  public void printINTERFACEHDR(byte[] data)
  {
    // A header with no body still ends the label line, so the next record starts on a fresh line.
    if(data == null)
    {
      println("");
    }
    else
    {
      int codePage = LE.readUInt16(data, 0);
      String comment = "";

      if(codePage == 1200)
      {
        comment = "(UTF-16)";
      }

      println(" code page=" + codePage + comment);
    }
  }


  //--------------------------------------------------------------------------
  // Method: printCOUNTRY
  //--------------------------------------------------------------------------
  public void printCOUNTRY(byte[] data)
  {
    int user = LE.readUInt16(data, 0);
    int system = LE.readUInt16(data, 2);
    
    println(" user=" + user + " system=" + system);
  }


  //--------------------------------------------------------------------------
  // Method: printBOUNDSHEET
  //--------------------------------------------------------------------------
  public void printBOUNDSHEET(byte[] data)
  {
    // The substream start is 32-bit at offset 0, the two flag bytes are at offsets 4 and 5, and
    // the sheet name begins at offset 6. The name is read with 8 as the final argument, where the
    // other string reads in this class pass 16. The start is printed both as stored and plus 512,
    // so 0x1000 prints as 0x1000(0x1200).
    int start = LE.readInt32(data, 0);
    int flag0 = LE.readUInt8(data, 4);
    int flag1 = LE.readUInt8(data, 5);

    BIFFString s = new BIFFString(data, 6, 8);
    
    print(" [" + s.toString() + "] start=" + Hex.hex(start) + "(" + Hex.hex(start + 512) + ")");

    print(" f0=" + flag0);
    switch(flag0)
    {
      case 0:
        print("(Visible)");
        break;
      case 1:
        print("(Hidden)");
        break;
      case 2:
        print("(Very hidden)");
        break;
      default:
        print("(Unknown)");
    }
    
    print(" f1=" + flag1);
    // Only the values 0, 2 and 6 are named.
    switch(flag1)
    {
      case 0:
        print("(Worksheet)");
        break;
      case 2:
        print("(Chart)");
        break;
      case 6:
        print("(Visual Basic Module)");
        break;
      default:
        print("(Unknown)");
    }
    println("");
  }


  //--------------------------------------------------------------------------
  // Member: mXFBlock
  //--------------------------------------------------------------------------
  private XFBlock mXFBlock = null;    // For style information
  
  
  //--------------------------------------------------------------------------
  // Method: printXF
  //--------------------------------------------------------------------------
  public void printXF(byte[] data)
  {
    // The block is created on the first XF record and kept for all later ones, so each new XF is
    // numbered from the count of XFs already added.
    if(mXFBlock == null)
    {
      mXFBlock = new XFBlock();
    }
    
    // Taken before addXF, so the first XF gets number 0, the second 1, and so on.
    int styleNo = mXFBlock.getXFCount();
    // The full body is passed, with data.length - 1 as the end argument.
    XF xf = new XF(styleNo, data, 0, data.length - 1, mXFBlock);
    
    mXFBlock.addXF(xf);
    
    int font = LE.readUInt16(data, 0);
    int format = LE.readUInt16(data, 2);
    int flag = LE.readUInt16(data, 4);
    // The top six bits of byte 9, shifted down. For example, 0xFC gives 0x3F.
    int usedAttr = (LE.readUInt8(data, 9) & 0xFC) >>> 2;

    if(xf.isCellStyle())
    {
      print(" <cell>:");
      // The parent index is the upper 12 bits of the word at offset 4. For example, 0x0010 gives
      // parent 1.
      int parent = (flag & 0xFFF0) >>> 4;
      println(" parent=" + parent + " font=" + font + " format=" + format + " usedAttr=" + Hex.hex(usedAttr));
    }
    else
    {
      print(" style:");
      println(" font=" + font + " format=" + format + " usedAttr=" + Hex.hex(usedAttr));
    }

    // The decoded attributes are printed under the summary line.
    dumpStyle(xf);
  }


  //--------------------------------------------------------------------------
  // Method: dumpStyle
  //--------------------------------------------------------------------------
  private void dumpStyle(XF xf)
  {
    // The XF's bytes are hex dumped first, then the getter results over six lines.
    byte[] data = xf.getXFData();
    println(Hex.dump(data));

    int styleNo = xf.getXFNo();

    // Dump
    print("    Locked=" + xf.getLocked());
    // Continues the first attribute line, which ends after the vertical alignment.
    print(" Hidden=" + xf.getHidden());
    print(" HorizontalAlignment=" + xf.getHorizontalAlignment());
    print(" WrapText=" + xf.getWrapText());
    println(" VerticalAlignment=" + xf.getVerticalAlignment());

    print("    Rotation=" + xf.getRotation());
    print(" IndentLevel=" + xf.getIndentLevel());
    print(" ShrinkToFit=" + xf.getShrinkToFit());
    print(" MergeCell=" + xf.getMergeCell());
    println(" TextDirection=" + xf.getTextDirection());

    // Border style
    print("    Left   border style=" + xf.getLeftBorderStyle() + " color=" + xf.getLeftBorderColor());
    // The left border stays on the line the left print opened and the right border ends it. The
    // top and bottom borders share the next line in the same way.
    println("    Right  border style=" + xf.getRightBorderStyle() + " color=" + xf.getRightBorderColor());
    print("    Top    border style=" + xf.getTopBorderStyle() + " color=" + xf.getTopBorderColor());
    println("    Bottom border style=" + xf.getBottomBorderStyle() + " color=" + xf.getBottomBorderColor());
    
    println("    Diagonal line down=" + xf.getDiagonalDownLine() +
              " up=" + xf.getDiagonalUpLine() + " style=" + xf.getDiagonalLineStyle() +
              " color=" + xf.getDiagonalLineColor());

    // Fill
    println("    Fill pattern=" + xf.getFillPattern() +
              " fgcolor=" + xf.getForegoundFillColor() +
              " bgcolor=" + xf.getBackgroundFillColor());
  }


  //--------------------------------------------------------------------------
  // Method: printFORMAT
  //--------------------------------------------------------------------------
  public void printFORMAT(byte[] data)
  {
    // A 16-bit format index, then the format string from offset 2.
    int index = LE.readUInt16(data, 0);
    
    BIFFString s = new BIFFString(data, 2, 16);
    
    println(" index=" + index + " [" + s.toString() + "]");
  }


  //--------------------------------------------------------------------------
  // Method: printWRITEACCESS
  //--------------------------------------------------------------------------
  public void printWRITEACCESS(byte[] data)
  {
    // The whole body, from offset 0, is read as the user name string.
    BIFFString s = new BIFFString(data, 0, 16);
    
    println(" username=[" + s.toString() + "]");
  }


  //--------------------------------------------------------------------------
  // Method: printBOF
  //--------------------------------------------------------------------------
  public void printBOF(byte[] data)
  {
    // The substream type is the word at offset 2. An unlisted type prints no name, only the dashed
    // line.
    int type = LE.readUInt16(data, 2);
    
    switch(type)
    {
      case 0x0005:
        print("Workbook globals");
        break;
      case 0x0006:
        print("Visual Basic Module");
        break;
      case 0x0010:
        print("Worksheet");
        break;
      case 0x0020:
        print("Chart");
        break;
      case 0x0040:
        print("BIFF4 macro sheet");
        break;
      case 0x0100:
        print("Workplace file");
        break;
      default:
    }
    
    println(" --------------------------------");
  }


  //--------------------------------------------------------------------------
  // Method: printSST
  //--------------------------------------------------------------------------
  public void printSST(byte[] data)
  {
    // The total and unique counts are at offsets 0 and 4, and the strings start at offset 8. The
    // unique count is kept in mStrCountInSST, which limits parsing across this record and its
    // CONTINUE records.
    int totalNum = LE.readInt32(data, 0);
        mStrCountInSST = LE.readInt32(data, 4);

    println(" totalNum=" + totalNum + " num=" + mStrCountInSST);
    
    if(mStrCountInSST > 0)
    {
      // When the count is zero, no parsing happens and any CONTINUE that follows adds nothing.
      parse(data, 8);
    }
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printSST_CONTINUE
  //--------------------------------------------------------------------------
  public void printSST_CONTINUE(byte[] data)
  {
    // A CONTINUE body holds only string data, so parsing starts at offset 0 and takes up any split
    // string left in mPrevStr.
    parse(data, 0);
  }
  
  
  /**
   * A string whose bytes ran past the end of the previous record. It waits here until the next
   * CONTINUE supplies the rest.
   */
  private BIFFString mPrevStr = null;
  /**
   * The unique string count from the most recent SST record. parse stops once mStrs holds this
   * many strings.
   */
  private int        mStrCountInSST = 0;
  
  /**
   * Reads strings from pos until the data runs out or mStrs reaches the expected count. Each
   * complete string is printed with its index and option flags and then stored. A string that is
   * split across records is printed as far as it goes, kept in mPrevStr, and the method returns.
   */
  public void parse(byte[] data, int pos)
  {
    BIFFString s = null;                     // XL String

    while(pos < data.length &&
          mStrs.size() < mStrCountInSST)
    {
      // A pending string from the previous record is finished first, from the start of this data,
      // before any new string is read.
      if(mPrevStr != null)
      {
        s = mPrevStr;

        // Add CONTINUE data
        s.addCONTINUE(data, pos);

        // Cleared before the continues check, so a string that spans more than two records is
        // stored again below if it is still incomplete.
        mPrevStr = null;
      }
      else
      {
        s = new BIFFString(data, pos, 16);
      }

      // A complete string moves pos past its bytes in this record, so the next string starts right
      // after it.
      if(s.continues() == false)    // String is complete in this record
      {
        println(" " + mStrs.size() + ":[" + s + "] flags=" + Hex.hex(s.getOptionFlags()));
        mStrs.addElement(s.toString());
        pos += s.size();
      }
      else
      {
        println(" " + mStrs.size() + ":[" + s + "] flags=" + Hex.hex(s.getOptionFlags()));
        println("  This string continues to the next record...");
        printStrStatus(s);
        mPrevStr = s;
        // Nothing more in this record is read after a split string, because its remaining bytes
        // begin the next record's data.
        break;    // SST_CONTINUE will come. Exit loop.
      }
    }
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printStrStatus
  //--------------------------------------------------------------------------
  private void printStrStatus(BIFFString s)
  {
    // Each line shows the bytes or characters read so far over the declared total, so "len = 5/12"
    // means 5 of 12 characters have arrived.
    int len = s.getLength();              // Length 
    int actLen = s.getActualLength();     // Actual string length
    int feSize = s.getFarEastSize();      // Far-East info size
    int actFESize = s.getActualFarEastSize();   
    int rtSize = s.getRichTextSize();     // Rich text size
    int actRTSize = s.getActualRichTextSize();   


    println("  len     = " + actLen + "/" + len);
    println("  rt size = " + actRTSize + "/" + rtSize);
    println("  fe size = " + actFESize + "/" + feSize);
  }

  
  //--------------------------------------------------------------------------
  // Method: printBLANK
  //--------------------------------------------------------------------------
  public void printBLANK(byte[] data)
  {
    // The row, the column and the XF index are 16-bit values at offsets 0, 2 and 4. The output
    // prints the column before the row.
    int row = LE.readUInt16(data, 0); 
    int col = LE.readUInt16(data, 2); 
    int xf  = LE.readUInt16(data, 4);
    
    println("(" + col + "," + row + ") xf=" + xf);
  }


  //--------------------------------------------------------------------------
  // Method: printBOOLERR
  //--------------------------------------------------------------------------
  public void printBOOLERR(byte[] data)
  {
    int row = LE.readUInt16(data, 0); 
    int col = LE.readUInt16(data, 2); 
    int xf  = LE.readUInt16(data, 4);
    // Byte 6 holds the value and byte 7 the type. Type 0 is boolean, where any nonzero value
    // prints true. Every other type is treated as an error code.
    int val = LE.readUInt8(data, 6); 
    int type = LE.readUInt8(data, 7); 
    
    if(type == 0)    // Boolean
    {
      if(val == 0)
      {
        println("(" + col + "," + row + ") xf=" + xf + " type=boolean val=" + val + "(false)");
      }
      else
      {
        println("(" + col + "," + row + ") xf=" + xf + " type=boolean val=" + val + "(true)");
      }
    }
    else    // Error
    {
      print("(" + col + "," + row + ") xf=" + xf + " type=error code=" + val);
      // Seven error codes get names, and any other code prints as Unknown.
      switch(val)
      {
        case 0x00:
          println("(#NULL!)");
          break;
        case 0x07:
          println("(#DIV/0!)");
          break;
        case 0x0F:
          println("(#VALUE!)");
          break;
        case 0x17:
          println("(#REF!)");
          break;
        case 0x1D:
          println("(#NAME?)");
          break;
        case 0x24:
          println("(#NUM!)");
          break;
        case 0x2A:
          println("(#N/A!)");
          break;
        default:
          println("(Unknown)");
      }
    }
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printLABELSST
  //--------------------------------------------------------------------------
  public void printLABELSST(byte[] data)
  {
    int row = LE.readUInt16(data, 0); 
    int col = LE.readUInt16(data, 2); 
    int xf  = LE.readUInt16(data, 4);
    // The SST index is 32-bit. It is looked up in mStrs, which only holds strings from SST records
    // already dumped. For example, with 3 strings collected, index 5 prints the error marker.
    int sst = LE.readInt32(data, 6);

    String s;
    if(sst < mStrs.size())
    {
        s = (String) mStrs.elementAt(sst);
    }
    else
    {
        s = "(ERROR!!!)";
    }

    println("(" + col + "," + row + ") xf=" + xf + " sst=" + sst + ":[" + s + "]");
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printNUMBER
  //--------------------------------------------------------------------------
  public void printNUMBER(byte[] data)
  {
    int row = LE.readUInt16(data, 0); 
    int col = LE.readUInt16(data, 2); 
    int xf  = LE.readUInt16(data, 4);
    
    // The value is an 8-byte double read from offset 6.
    double num = LE.readIEEEDouble(data, 6);
  
    println("(" + col + "," + row + ") xf=" + xf + " val=[" + num + "]");
  }


  //--------------------------------------------------------------------------
  // Method: printFORMULA
  //--------------------------------------------------------------------------
  public void printFORMULA(byte[] data)
  {
    // The cell address and the XF index take the first six bytes. The 8-byte result area starts at
    // offset 6, the flags at offset 14, and the parsed expression at offset 20.
    int row = LE.readUInt16(data, 0); 
    int col = LE.readUInt16(data, 2); 
    int xf  = LE.readUInt16(data, 4);
    
    print("(" + col + "," + row + ") xf=" + xf);
    
    // Result
    if(((data[12] & 0xFF) == 0xFF) &&
       ((data[13] & 0xFF) == 0xFF))
    {
      // When bytes 12 and 13 are both 0xFF, the result area holds no double, and byte 6 gives the
      // result kind. A kind value other than 0 to 3 prints no result at all.
      switch(data[6])
      {
        case 0x00:    // String
          print(" result=<string>");
          break;
        case 0x01:
          // Byte 8 is read as a signed byte, and only the value 1 counts as true.
          int val = (int) data[8];
          boolean b = (val == 1);
          print(" result=boolean:[" + b + "]");
          break;
        case 0x02:
          val = (int) data[8];
          print(" result=error:[" + val + "]");
          break;
        case 0x03:
          print(" result=empty");
          break;
      }
    }
    else
    {
      // Otherwise the whole 8-byte area is read as a double.
      double dval = LE.readIEEEDouble(data, 6);
      print(" result=[" + dval + "]");
    }
    
    // Flag
    int flags = LE.readUInt16(data, 14);
    // The flag word is printed in hex only.
    print(" flags=" + Hex.hex(flags));
   
    // Printed parsed expression
    printParsedExpression(data, 20);
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printParsedExpression
  //--------------------------------------------------------------------------
  public void printParsedExpression(byte[] data, int start)
  {
    // A 16-bit length sits at start, and the expression bytes follow it. Bytes after the
    // expression are dumped separately as additional data.
    int flen = LE.readUInt16(data, start);
    
    println(" formulaLen=" + flen);
    
    // Copy parsed expression data
    byte[] fData = new byte[flen];
    // Copying gives the tokenizer just the expression bytes. If flen is larger than what remains
    // in the body, arraycopy throws IndexOutOfBoundsException.
    System.arraycopy(data, start + 2, fData, 0, flen);

    // Parse formula
    FormulaTokenizer ft = new FormulaTokenizer(fData);
    
    // Each token's bytes are hex dumped, with a space after each, so token boundaries show in the
    // output.
    while(ft.hasMoreTokens())
    {
      FormulaToken token = ft.nextToken();
      print(Hex.dump(token.getBytes()) + " ");
    }
   
    println("");
   
    // Print additional data
    if((start + 2 + flen) != data.length)
    {
      // Any bytes beyond the expression are dumped. For example, a 30-byte FORMULA body with flen
      // 6 ends its expression at byte 28, which leaves 2 bytes.
      println("additional data=" + 
        Hex.dump(data, start + 2 + flen, data.length - (start + 2 + flen)));
    }
  }

  
  //--------------------------------------------------------------------------
  // Method: printSHRFMLA
  //--------------------------------------------------------------------------
  public void printSHRFMLA(byte[] data)
  {
    // The row bounds are 16-bit, the column bounds single bytes at offsets 4 and 5, and the
    // formula count is at offset 6. The shared expression starts at offset 8.
    int firstRow   = LE.readUInt16(data, 0); 
    int lastRow    = LE.readUInt16(data, 2);
    int firstCol   = LE.readUInt8(data, 4);
    int lastCol    = LE.readUInt8(data, 5);
    int numFormula = LE.readUInt16(data, 6);

    println(" firstRow=" + firstRow + " lastRow=" + lastRow + 
            " firstCol=" + firstCol + " lastCol=" + lastCol + 
            " numFormula=" + numFormula);
   
    // Printed parsed expression
    printParsedExpression(data, 8);
  }


  //--------------------------------------------------------------------------
  // Method: printMULBLANK
  //--------------------------------------------------------------------------
  public void printMULBLANK(byte[] data)
  {
    // The row is at offset 0 and the first column at offset 2. The last column is the final two
    // bytes. Between them is one 16-bit XF index per cell. For example, a 12-byte body covers 3
    // cells, printed at columns firstCol to firstCol+2.
    int row = LE.readUInt16(data, 0);
    int firstCol = LE.readUInt16(data, 2);
    int lastCol  = LE.readUInt16(data, data.length - 2);
        
    int num = (data.length - 6) / 2;
    
    println(" row=" + row + " firstCol=" + firstCol + " lastCol=" + lastCol);
    
    for(int i = 0; i < num; i++)
    {
      int xf = LE.readUInt16(data, i*2 + 4);
      println("(" + (firstCol + i) + "," + row + ") xf=" + xf);
    }
  }


  //--------------------------------------------------------------------------
  // Method: printMULRK
  //--------------------------------------------------------------------------
  public void printMULRK(byte[] data)
  {
    // Same framing as MULBLANK, but each cell takes 6 bytes: a 16-bit XF index followed by 4 value
    // bytes decoded with RK.decode. For example, an 18-byte body holds 2 cells, with cell i's XF
    // at 4+6i and its value at 6+6i.
    int row = LE.readUInt16(data, 0);
    int firstCol = LE.readUInt16(data, 2);
    int lastCol  = LE.readUInt16(data, data.length - 2);
        
    int num = (data.length - 6) / 6;
    
    println(" row=" + row + " firstCol=" + firstCol + " lastCol=" + lastCol);
    
    for(int i = 0; i < num; i++)
    {
      int xf = LE.readUInt16(data, i*6+4);
      double val = RK.decode(data, i*6+4+2);
      
      println("(" + (firstCol + i) + "," + row + ")=[" + val + "]" + " xf=" + xf);
    }
  }


  //--------------------------------------------------------------------------
  // Method: printRK
  //--------------------------------------------------------------------------
  public void printRK(byte[] data)
  {
    int row = LE.readUInt16(data, 0); 
    int col = LE.readUInt16(data, 2); 
    int xf  = LE.readUInt16(data, 4);
    // Read only for its low two bits, which are printed as rktype. The value itself comes from
    // RK.decode on the same four bytes.
    int rk  = LE.readInt32(data, 6);
    
    print("(" + col + "," + row + ") xf=" + xf);

    int rktype = rk & 0x03;
    print(" rktype=" + rktype);

    double d = RK.decode(data, 6);
    // The four stored bytes are printed next to the decoded value so the two can be compared.
    print(" " + Hex.dump(data, 6, 4));
    println(" val=[" + d + "]");
  }

  
  //--------------------------------------------------------------------------
  // Method: printFONT
  //--------------------------------------------------------------------------
  public void printFONT(byte[] data)
  {
    // The height is in twentieths of a point, so 220 prints as 11.0pt. The name string starts at
    // offset 14, read with 8 as the final argument, like the BOUNDSHEET name.
    float size = (float) LE.readUInt16(data, 0) / 20.0f;
    int attr = LE.readUInt16(data, 2);
    int color = LE.readUInt16(data, 4);
    int boldWeight = LE.readUInt16(data, 6);
    int supersub = LE.readUInt16(data, 8);
    int underline = LE.readUInt8(data, 10);
    int family = LE.readUInt8(data, 11);
    int charset = LE.readUInt8(data, 12);
    BIFFString s= new BIFFString(data, 14, 8);
    String fontName = s.toString();
    
    println(" [" + fontName + "] " + size + "pt" + 
            " attr=" + Hex.hex(attr) + " color=" + Hex.hex(color) + 
            " bold=" + boldWeight + " super=" + supersub + " underline=" + underline +
            " family=" + family + " charset=" + charset
            ); 
  }


  //--------------------------------------------------------------------------
  // Method: printXFCRC
  //--------------------------------------------------------------------------
  public void printXFCRC(byte[] data)
  {
    // Selected 16-bit fields from offsets 0, 2, 12, 14 and 16, printed in decimal apart from rt.
    int rt = LE.readUInt16(data, 0);
    int grbitFrt = LE.readUInt16(data, 2);
    int version = LE.readUInt16(data, 12);
    int cxfs = LE.readUInt16(data, 14);
    int crc = LE.readUInt16(data, 16);
    
    println(" rt=" + Hex.hex(rt) + " grbitFrt=" + grbitFrt + 
            " version=" + version + " cxfs=" + cxfs + " crc=" + crc);
  }
  
  
  //--------------------------------------------------------------------------
  // Method: printXFEXT
  //--------------------------------------------------------------------------
  public void printXFEXT(byte[] data)
  {
    // Header words from offsets 0, 2, 12 and 14, with the extension count at offset 18.
    int rt = LE.readUInt16(data, 0);
    int grbitFrt = LE.readUInt16(data, 2);
    int version = LE.readUInt16(data, 12);
    int ixfe = LE.readUInt16(data, 14);
    int cexts = LE.readUInt16(data, 18);
    
    println(" rt=" + Hex.hex(rt) + " grbitFrt=" + grbitFrt + " version=" + version +
            " ixfe=" + ixfe + " cexts=" + cexts);
    
    // The extensions start at offset 20. Each has a 16-bit type and a 16-bit size cb that includes
    // this 4-byte header, since the payload is read from pos+4. pos therefore advances by cb, so
    // an extension of size 20 at offset 20 is followed by the next one at offset 40.
    int pos = 20;
    
    for(int i = 0; i < cexts; i++)
    {
      int extType = LE.readUInt16(data, pos);
      int cb = LE.readUInt16(data, pos + 2);
      
      print("  " + i + ": extType=" + extType + " cb=" + cb);
      
      switch(extType)
      {
        // The color is a 32-bit value taken from the start of the payload.
        case 0x0000:    // xfextRGBForeColor
        {
          int col = LE.readInt32(data, pos + 4);
          print(" (xfextRGBForeColor) rgb=" + Hex.hex(col, 4));
          break;
        }

        case 0x0001:    // xfextRGBBackColor
        {
          int col = LE.readInt32(data, pos + 4);
          print(" (xfextRGBBackColor) rgb=" + Hex.hex(col, 4));
          break;
        }

        case 0x0002:    // reserved
          print(" (reserved)");
          break;

        case 0x0003:    // reserved
          print(" (reserved)");
          break;
        
        case 0x0004:    // xfextForeColor
          print(" (xfextForeColor)");
          // Color extensions of this kind share one payload layout, which printXFEXTColor decodes
          // from the same pos.
          printXFEXTColor(data, pos);
          break;

        case 0x0005:    // xfextBackColor
          print(" (xfextBackColor)");
          printXFEXTColor(data, pos);
          break;

        case 0x0006:    // xfextGradientTint
          print(" (xfextGradientTint)");
          break;

        case 0x0007:    // xfextBorderColorTop
          print(" (xfextBorderColorTop)");
          printXFEXTColor(data, pos);
          break;

        case 0x0008:    // xfextBorderColorBottom
          print(" (xfextBorderColorBottom)");
          printXFEXTColor(data, pos);
          break;

        case 0x0009:    // xfextBorderColorLeft
          print(" (xfextBorderColorLeft)");
          printXFEXTColor(data, pos);
          break;

        case 0x000A:    // xfextBorderColorRight
          print(" (xfextBorderColorRight)");
          printXFEXTColor(data, pos);
          break;

        case 0x000B:    // xfextBorderColorDiag
          print(" (xfextBorderColorDiag)");
          printXFEXTColor(data, pos);
          break;

        case 0x000C:    // reserved
          print(" (reserved)");
          break;

        case 0x000D:    // xfextTextColor
          print(" (xfextTextColor)");
          printXFEXTColor(data, pos);
          break;

        case 0x000E:    // xfextFontScheme
        {
            print(" (xfextFontScheme)");
            // A signed byte at the start of the payload. Only 1 and 2 are named; any other value
            // leaves just the type label.
            int schema = LE.readInt8(data, pos + 4);
            if((schema != 0x01) &&
               (schema != 0x02))
            {
                break;
            }
            if(schema == 0x01)
            {
                print(" schema=1(Major)");
            }
            else
            {
                print(" schema=2(Minor)");
            }
            break;
        }
        
        case 0x000F:    // xfextIndent
            print(" (xfextIndent)");
            break;

        // An unknown type prints only its number and size, and is still skipped by its cb.
        default:        // Unknown
          break;
      }

      // Each extension ends its own line before pos moves on to the next.
      println("");
      pos += cb;
    }
  }
  
  
  /**
   * Reads the color kind as a 16-bit value at pos+4, a signed 16-bit tint at pos+6 and a 32-bit
   * value at pos+8. Kind 2 prints the value in hex and any other kind prints it in decimal.
   */
  private void printXFEXTColor(byte[] data, int pos)
  {
    int       xclrType = LE.readUInt16(data, pos + 4);
    int       nTintShade = LE.readInt16(data, pos + 6);
    long       xclrValue = LE.readUInt32(data, pos + 8);

    if(xclrType == 0x0002)
    {
      print(" col_type=" + xclrType + " tint=" + nTintShade + " val=" + Hex.hex(xclrValue, 4));
    }
    else
    {
      print(" col_type=" + xclrType + " tint=" + nTintShade + " val=" + xclrValue);
    }
  }
}
