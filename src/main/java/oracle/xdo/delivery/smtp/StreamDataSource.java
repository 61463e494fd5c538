/*
 * Holds bytes in memory as an activation DataSource so they can be attached to a MIME part. Each
 * getInputStream call returns a fresh stream over a copy, so the content can be read any number of
 * times.
 */
package oracle.xdo.delivery.smtp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import oracle.xdo.delivery.DeliveryException;

public class StreamDataSource implements DataSource
{
  private ByteArrayOutputStream mOut;
  private String mContentType;  

  public StreamDataSource(
      byte[] mData, 
      String pContentType)
      throws DeliveryException
  {
    try
    {
      mOut = new ByteArrayOutputStream();
      mOut.write(mData);    
    }
    catch (Exception e)
    {
      // A null array fails inside write and surfaces as a DeliveryException.
      throw new DeliveryException(e);
    }
    mContentType = pContentType;
  }

  public InputStream getInputStream()
      throws IOException
  {
    return new ByteArrayInputStream(mOut.toByteArray());
  }

  public OutputStream getOutputStream()
      throws IOException
  {
    // Replaces the buffer and discards the constructor's bytes; later reads see only what is
    // written to the returned stream.
    mOut = new ByteArrayOutputStream();
    return mOut;
  }

  public String getContentType() 
  {
    return mContentType;
  }

  public String getName()
  {
    return "dummy";
  }
}
