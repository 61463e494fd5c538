package oracle.xdo.common.ooxml.crypt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

/**
 * Writes the \006DataSpaces\Version stream (DataSpaceVersionInfo, MS-OFFCRYPTO 2.1.5):
 * the feature identifier and the reader, updater and writer versions, each 1.0.
 */
public class Version
{
  public Version(File outFile)
  {
    // The file is written entirely here. An IOException is logged and not thrown.
    createVersion(outFile);
  }

  private void createVersion(File outFile)
  {
    OutputStream out=null;
    try
    {
      out=new FileOutputStream(outFile);
      // This is the feature identifier, followed by three 1.0 versions, or 12 bytes.
      out.write(MSUnicode.getUNICODE_LP_P4("Microsoft.Container.DataSpaces"));
      // reader, updater and writer version: major 1, minor 0
      for (int i=0; i<3; i++)
      {
        writeInt16(1, out);
        writeInt16(0, out);
      }
    }
    catch (IOException e)
    {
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

  private void writeInt16(int val, OutputStream out) throws IOException
  {
    byte tmp[]=new byte[2];
    LE.writeInt16(val, tmp, 0);
    out.write(tmp);
  }

  /**
   * The file is already closed by the constructor.
   */
  public void close()
  {
  }
}
