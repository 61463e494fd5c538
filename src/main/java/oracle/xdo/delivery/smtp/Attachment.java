package oracle.xdo.delivery.smtp;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * The extra parts of an e-mail, set as the SMTP_ATTACHMENT property. Each part
 * has a file name, a content type and its data.
 */
public class Attachment
{
  /**
   * mNames and mSources are parallel lists: index i of each describes the same part, and add keeps
   * them in step.
   */
  private final Vector mNames = new Vector();
  private final Vector mSources = new Vector();

  public Attachment()
  {
  }

  public void addAttachment(String pName, String pContentType, File pFile)
  {
    // The given type wins; null falls back to the type FileDataSource derives from the file name.
    final String type = pContentType;
    add(pName, new FileDataSource(pFile)
    {
      public String getContentType()
      {
        return type != null ? type : super.getContentType();
      }
    });
  }

  public void addAttachment(String pName, String pContentType, byte[] pData) throws DeliveryException
  {
    add(pName, new StreamDataSource(pData, pContentType));
  }

  /** Reads the stream to its end; the stream is not closed. */
  public void addAttachment(String pName, String pContentType, InputStream pData) throws DeliveryException
  {
    // The whole stream is held in memory before the part is added.
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    try
    {
      DeliveryUtil.readWrite(pData, out);
    }
    catch (java.io.IOException e)
    {
      // On a read error no part is added.
      throw new DeliveryException(e);
    }
    addAttachment(pName, pContentType, out.toByteArray());
  }

  private void add(String pName, DataSource pSource)
  {
    mNames.addElement(pName);
    mSources.addElement(pSource);
  }

  public int size()
  {
    return mNames.size();
  }

  public String getName(int pIndex)
  {
    // pIndex must be below size(), otherwise Vector throws ArrayIndexOutOfBoundsException.
    return (String) mNames.elementAt(pIndex);
  }

  public DataSource getDataSource(int pIndex)
  {
    return (DataSource) mSources.elementAt(pIndex);
  }
}
