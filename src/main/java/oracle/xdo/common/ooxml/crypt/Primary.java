package oracle.xdo.common.ooxml.crypt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

/**
 * Writes the \006DataSpaces\TransformInfo\StrongEncryptionTransform\\006Primary stream:
 * a TransformInfoHeader (MS-OFFCRYPTO 2.1.8) for the encryption transform, followed by an
 * EncryptionTransformInfo (2.1.9) with no encryption name, as agile encryption writes it.
 */
public class Primary
{
  private static final String TRANSFORM_ID="{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}";
  private static final String TRANSFORM_NAME="Microsoft.Container.EncryptionTransform";

  public Primary(File outFile)
  {
    // The whole file is written here. An IOException is logged and not passed to the caller.
    createPrimary(outFile);
  }

  private void createPrimary(File outFile)
  {
    OutputStream out=null;
    try
    {
      out=new FileOutputStream(outFile);
      // The length of transformID goes into the header length. For example, a 76-byte id gives
      // 4+4+76 = 84.
      byte transformID[]=MSUnicode.getUNICODE_LP_P4(TRANSFORM_ID);
      // TransformInfoHeader: the length counts the bytes up to the transform name, that is the
      // length field itself, the transform type and the transform id.
      writeInt32(4+4+transformID.length, out);
      // The transform type is 1.
      writeInt32(1, out);
      out.write(transformID);
      out.write(MSUnicode.getUNICODE_LP_P4(TRANSFORM_NAME));
      // reader, updater and writer version: major 1, minor 0
      for (int i=0; i<3; i++)
      {
        writeInt16(1, out);
        writeInt16(0, out);
      }
      // EncryptionTransformInfo: empty encryption name, block size 0, cipher mode 0, reserved 4
      out.write(MSUnicode.getUTF_8_LP_P4(""));
      writeInt32(0, out);
      writeInt32(0, out);
      writeInt32(4, out);
    }
    catch (IOException e)
    {
      Logger.log(e);
    }
    finally
    {
      try
      {
        // An error on close is ignored, so a failed close is not logged.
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

  private void writeInt32(int val, OutputStream out) throws IOException
  {
    byte tmp[]=new byte[4];
    LE.writeInt32(val, tmp, 0);
    out.write(tmp);
  }

  /**
   * The file is already closed by the constructor, so this does nothing.
   */
  public void close()
  {
  }
}
