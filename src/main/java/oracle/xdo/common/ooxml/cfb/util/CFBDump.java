package oracle.xdo.common.ooxml.cfb.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.util.Hex;

public class CFBDump
{
  private RandomAccessFile mRaf=null;
  private ArrayList<Long> mFATs=new ArrayList<Long>();
  private ArrayList<Long> mMiniFATs=new ArrayList<Long>();
  private long mDirSec;
  private PrintWriter mOut=null;
  
  public static void main(String arg[]) throws IOException
  {
    CFBDump cfb=new CFBDump("c:\\temp\\test\\test_encrypted.xlsx");
    cfb.dump();
  }
  
  public CFBDump(File file) throws IOException
  {
    mRaf=new RandomAccessFile(file,"rw");    
  }

  public CFBDump(String path) throws IOException
  {
    mRaf=new RandomAccessFile(path,"rw");    
  }
  
  public void setOutput(PrintWriter out)
  {
    mOut=out;
  }
  
  private void print(String str)
  {
    if (mOut==null)
      System.out.print(str);
    else
      mOut.print(str);
  }

  private void println(String str)
  {
    if (mOut==null)
      System.out.println(str);
    else
      mOut.println(str);
  }
  
  public void dump() throws IOException
  {
    dumpHeader();
    dumpDirectory();
    mRaf.close();
  }

  private void dumpHeader() throws IOException
  {
    // The version pair starts at byte 24, right after the 8-byte signature and 16-byte class id.
    mRaf.seek(24);
    int minorVer=LE.readInt16(mRaf);
    int majorVer=LE.readInt16(mRaf);
    println("minor ver="+Hex.hex(minorVer,4));
    println("major ver="+Hex.hex(majorVer,4));
    // byte order should be 0xfffe
    int byteOrder=LE.readInt16(mRaf);
    // sector shift
    int sectorShift=LE.readInt16(mRaf);
    // mini sector shift
    int miniSectorShift=LE.readInt16(mRaf);
    println("byte order="+Hex.hex(byteOrder,4));
    println("sector shift="+Hex.hex(sectorShift,4)+
            "(9 means 1sec=512bytes)");
    println("mini sector shift="+Hex.hex(miniSectorShift,4)+
            "(6 means 1sec=64bytes)");
    // offset 44
    mRaf.seek(44);
    // num of FAT sectors
    long numFATSecs=LE.readUInt32(mRaf);
    println("num of FAT sectors="+numFATSecs);
    // dir start sector
    long firstDirSec=LE.readUInt32(mRaf);
    println("first Dir sector="+Hex.hex(firstDirSec)+
            secp(firstDirSec));
    mDirSec=firstDirSec;
    // transaction signature
    long tranSig=LE.readUInt32(mRaf);
    println("transaction signature="+Hex.hex(tranSig,8));
    // mini stream cut off
    long miniCutoff=LE.readUInt32(mRaf);
    println("mini stream cut off="+miniCutoff+"bytes");
    // start sec of the mini FAT
    long firstMiniFATSec=LE.readUInt32(mRaf);
    println("first mini FAT sector="+Hex.hex(firstMiniFATSec)+
            secp(firstMiniFATSec));
    // num of mini FAT sectors
    long numMiniFATSecs=LE.readUInt32(mRaf);
    println("num of mini FAT sectors="+numMiniFATSecs);
    // first sector id of the difat
    long mFirstDIFATSec=LE.readUInt32(mRaf);
    println("first DIFAT sector="+Hex.hex(mFirstDIFATSec)+
            secp(mFirstDIFATSec));
    // num of difat sec
    long mNumDIFATs=LE.readUInt32(mRaf);
    println("num of DIFAT sectors="+mNumDIFATs);
    // load difats
    loadDIFATs(mFirstDIFATSec,mNumDIFATs);
    // load mini fats
    loadMiniFATs(firstMiniFATSec,numMiniFATSecs);
    
    println("");
  }

  /**
   * The first 109 FAT sector ids sit in the header at offset 76; more come from DIFAT sectors of
   * 128 ids, the last of which links to the next DIFAT sector.
   */
  private void loadDIFATs(long firstDIFATSec,
                          long numDIFATSecs) 
                            throws IOException
  {
    // offset 76
    mRaf.seek(76);
    // load 109 FATs loopkup sector
    // loadFATs() may change mRaf file pointer.
    // save current and restore later
    int i;
    for (i=0; i<109; i++)
    {
      long sec=LE.readUInt32(mRaf);
      // 0xFFFFFFFF marks an unused slot and is skipped rather than treated as a sector.
      if (sec!=0xFFFFFFFFL)
        loadFATs(sec);
    }
    // With no DIFAT sectors, the 109 header slots hold the whole FAT.
    if (numDIFATSecs==0) return;
    // read 128 sec id
    // the last one is the chain link
    mRaf.seek(sec2offset(firstDIFATSec));
    print("DIFAT chain->"+Hex.hex(firstDIFATSec)+
          secp(firstDIFATSec));
    for (i=0; i<numDIFATSecs; i++)
    {
      int j;
      for (j=0; j<127; j++)
      {
        long sec=LE.readUInt32(mRaf);
        if (sec!=0xFFFFFFFFL)
          loadFATs(sec);
      }
      long sec=LE.readUInt32(mRaf);
      if (sec==0xFFFFFFFEL) //END OF CHAIN
      {
        print("->0xFFFFFFFE(END OF CHAIN)");
        break;
      }
      print("->"+Hex.hex(sec)+secp(sec));
      mRaf.seek(sec2offset(sec));
    }
  }

  /**
   * Appends 128 four-byte entries, one 512-byte sector, so mFATs is indexed by sector number; the
   * pointer is restored because the caller is still reading ids in sequence.
   */
  private void loadFATs(long sec) throws IOException
  {
    // save current pointer
    long cur=mRaf.getFilePointer();
    mRaf.seek(sec2offset(sec));
    for (int i=0; i<128; i++)
    {
      long next=LE.readUInt32(mRaf);
      mFATs.add(next);
    }
    // restore pointer
    mRaf.seek(cur);
  }
  
  /**
   * Mini FAT sectors are chained through the regular FAT, so the FAT must be loaded first.
   */
  private void loadMiniFATs(long firstMiniFATSec,
                            long numMiniFATSecs) throws IOException
  {
    long sec=firstMiniFATSec;
    for (int i=0; i<numMiniFATSecs; i++)
    {
      long pos=sec2offset(sec);
      mRaf.seek(pos);
      for (int j=0; j<128; j++)
      {
        long next=LE.readUInt32(mRaf);
        mMiniFATs.add(next);
      }
      // follow to next
      sec=mFATs.get((int)sec);
    }
  }
  
  private void dumpDirectory() throws IOException
  {
    byte entry[]=new byte[128];
    long sec=mDirSec;
    int count=0;
    println("=== Directory ===");
    printSectorChain(sec);
    println("");
    // Runs at least once, so the first directory sector is read even if its FAT entry already ends
    // the chain.
    do
    {
      long pos=sec2offset(sec);
      mRaf.seek(pos);
      // dir entry is 128byte
      // each sector can contain 4 entories
      for (int i=0; i<4; i++)
      {
        mRaf.readFully(entry,0,entry.length);
        dumpEntry(count,entry);
        count++;
      }
      // follow to next
      sec=mFATs.get((int)sec);
    }
    while (sec<0xFFFFFFFAL);
  }

  private void printSectorChain(long firstSec)
  {
    // The cap keeps a looping or corrupt chain from printing forever.
    final int maxSecs=100; // max sector chain to print
    long sec=firstSec;
    int i=0;
    print(""+Hex.hex(sec)+secp(sec));
    while ((sec=mFATs.get((int)sec))<0xFFFFFFFAL)
    {
      print("->"+Hex.hex(sec)+secp(sec));
      i++;
      if (i==maxSecs) 
      {
        print("->...");
        break;
      }
    }
  }

  private void printMiniSectorChain(long firstSec)
  {
    long sec=firstSec;
    print(""+Hex.hex(sec)+secmp(sec));
    // Has no length cap, unlike printSectorChain, so a cyclic mini chain never ends.
    while ((sec=mMiniFATs.get((int)sec))<0xFFFFFFFAL)
    {
      print("->"+Hex.hex(sec)+secmp(sec));
    }
  }

  private void dumpEntry(int n,byte entry[])
  {
    int nameLen=LE.readInt16(entry,64);
    // A zero name length marks an unused entry slot.
    if (nameLen==0) return;
    // name len also includes a null terminator
    // Avoid null
    String name="";
    try
    {
      // The length counts bytes including the 2-byte UTF-16 terminator, so 2 is dropped; e.g. 10
      // gives 4 characters.
      name=new String(entry,0,nameLen-2,"UTF-16LE");
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    // dump entry
    println(n+":["+name+"]");
    // offset 66
    int type=LE.readInt8(entry,66);
    // color
    int color=LE.readInt8(entry,67);
    print("  type="+type+"("+typeStr(type)+"), color="+color);
    // child left
    int left=LE.readInt32(entry,68);
    // child right
    int right=LE.readInt32(entry,72);
    // storage child
    int child=LE.readInt32(entry,76);
    print(", left="+left+", right="+right+
          ", child="+child);
    // offset 116
    long sec=LE.readInt32(entry,116) & 0xFFFFFFFFL;
    // offset 120
    long size=LE.readInt64(entry,120);
    println(", stream size="+size);
    if (type==5) // root
    {
      println("  mini stream start sec="+Hex.hex(sec)+secp(sec));
    }
    if (type!=2) return; // not stream
    if (sec>=0xFFFFFFFAL) return; // no sectors (e.g. empty stream)
    // Streams below 4096 bytes, the usual mini stream cutoff, live in the mini stream and follow
    // the mini FAT.
    if (size<4096) // use Mini FAT
    {
      print("  <mini stream>");
      printMiniSectorChain(sec);
    }
    else
    {
      print("  ");
      printSectorChain(sec);
    }
    println("");
  }
  
  private String typeStr(int type)
  {
    switch (type)
    {
    case 0:
      return "unknown";
    case 1:
      return "storage";
    case 2:
      return "stream";
    case 5:
      return "root";
    default:
      return "error";
    }
  }
  
  /**
   * Sector n begins after the 512-byte header, so it is at 512*(n+1); e.g. sector 0 is 0x200.
   */
  private String secp(long secno)
  {
    return "("+Hex.hex(512*(secno+1))+")";
  }

  /**
   * Offset inside the mini stream itself, not in the file; e.g. mini sector 3 is 0xC0.
   */
  private String secmp(long secno)
  {
    return "("+Hex.hex(64*(secno))+")";
  }

  private long sec2offset(long secno)
  {
    return 512*(secno+1);
  }
}
