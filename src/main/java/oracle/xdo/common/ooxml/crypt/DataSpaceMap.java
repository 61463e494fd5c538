/*
 * Builds a fixed binary record and writes it to the given file as soon as the object is
 * constructed. The record holds two leading integers, a length field, two more integers, and the
 * length-prefixed Unicode strings "EncryptedPackage" and "StrongEncryptionDataSpace". I/O errors
 * are logged, not thrown, and the stream is closed in every case.
 */
package oracle.xdo.common.ooxml.crypt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

public class DataSpaceMap
{
  public DataSpaceMap(File outFile)
  {
    createDataSpaceMap(outFile);
  }

  private void createDataSpaceMap(File outFile)
  {
    OutputStream out=null;
    try
    {
      out=new FileOutputStream(outFile);
      writeInt32(8, out);
      writeInt32(1, out);
      byte referenceComponent[]=MSUnicode.getUNICODE_LP_P4("EncryptedPackage");
      byte dataSpaceName[]=MSUnicode.getUNICODE_LP_P4("StrongEncryptionDataSpace");
      // The length covers the length field itself, the two integers that follow it, and both
      // encoded strings.
      int len=4+4+4+referenceComponent.length+dataSpaceName.length;
      writeInt32(len, out);
      writeInt32(1, out);
      writeInt32(0, out);
      out.write(referenceComponent);
      out.write(dataSpaceName);
    }
    catch (IOException e)
    {
      // A failure part-way through can leave a partly written file behind.
      Logger.log(e);
    }
    finally
    {
      try
      {
        if (out!=null) out.close();
      }
      catch (IOException e1)
      {
      }
    }
  }

  private void writeInt32(int val, OutputStream out) throws IOException
  {
    byte tmp[]=new byte[4];
    // Every call writes exactly four bytes from tmp.
    LE.writeInt16(val, tmp, 0);
    out.write(tmp);
  }

  /**
   * Does nothing, because the file is already closed during construction.
   */
  public void close()
  {
  }
  
  public static void main(String arg[])
  {
    DataSpaceMap dSUM=new DataSpaceMap(new File("c:\\temp\\DataSpaceMap"));
    dSUM.close();
  }

}
