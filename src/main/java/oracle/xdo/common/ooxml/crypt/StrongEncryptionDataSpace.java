/*
 * Writes the StrongEncryptionDataSpace definition to a file as little-endian integers from LE: the
 * header length 8, the transform reference count 1, then the single transform name via MSUnicode.
 * All the work happens in the constructor. An IOException is logged rather than thrown, and the
 * stream is closed in finally, so close() has nothing to do.
 */
package oracle.xdo.common.ooxml.crypt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

/**
 * Writes the \006DataSpaces\DataSpaceInfo\StrongEncryptionDataSpace stream (DataSpaceDefinition,
 * MS-OFFCRYPTO 2.1.7): a data space made of the one transform StrongEncryptionTransform.
 */
public class StrongEncryptionDataSpace
{
  public StrongEncryptionDataSpace(File outFile)
  {
    createDataSpaceDefinition(outFile);
  }

  private void createDataSpaceDefinition(File outFile)
  {
    OutputStream out=null;
    try
    {
      out=new FileOutputStream(outFile);
      // header length, then the number of transform references
      writeInt32(8, out);
      // This count must match the number of names written after it.
      writeInt32(1, out);
      out.write(MSUnicode.getUNICODE_LP_P4("StrongEncryptionTransform"));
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

  private void writeInt32(int val, OutputStream out) throws IOException
  {
    byte tmp[]=new byte[4];
    LE.writeInt32(val, tmp, 0);
    out.write(tmp);
  }

  public void close()
  {
  }
}
