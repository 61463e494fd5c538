/*
 * Stand-in for the outside class oracle.stellent.ridc.protocol.ServiceResponse
 * (a content server reply), written from its uses in the content server
 * channel: getResponseAsBinder, getResponseStream, getHeader, close.
 */
package oracle.stellent.ridc.protocol;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;

/**
 * The reply to one request: a binder in HDA form, or the bytes of a file (GET_FILE).
 */
public class ServiceResponse
{
  private HttpURLConnection mCon;
  private BufferedInputStream mIn;
  private DataBinder mBinder;

  public ServiceResponse(HttpURLConnection pCon) throws IOException
  {
    mCon = pCon;
    mIn = new BufferedInputStream(pCon.getInputStream());
  }

  /**
   * Whether the reply is a binder in HDA form (it starts with "&lt;?hda").
   */
  public boolean isBinder() throws IOException
  {
    if (mBinder != null)
    {
      return true;
    }
    mIn.mark(8);
    byte[] head = new byte[5];
    int n = mIn.readNBytes(head, 0, 5);
    mIn.reset();
    return n == 5 && "<?hda".equals(new String(head, StandardCharsets.US_ASCII));
  }

  public DataBinder getResponseAsBinder() throws IdcClientException
  {
    if (mBinder == null)
    {
      try
      {
        if (!isBinder())
        {
          throw new IdcClientException("The content server reply is not a data binder");
        }
        // A reply with a negative StatusCode comes back as a binder here. RIDC throws an
        // IdcClientException for it instead.
        mBinder = DataBinder.read(new InputStreamReader(mIn, StandardCharsets.UTF_8));
      }
      catch (IOException e)
      {
        throw new IdcClientException("Cannot read the content server reply: " + e.getMessage(), e);
      }
    }
    return mBinder;
  }

  public InputStream getResponseStream()
  {
    return mIn;
  }

  public String getHeader(String pName)
  {
    return mCon.getHeaderField(pName);
  }

  /**
   * Releases the reply's stream and its connection.
   */
  public void close()
  {
    try
    {
      mIn.close();
    }
    catch (IOException e)
    {
      // already closed
    }
    mCon.disconnect();
  }
}
