/*
 * Stand-in for the outside class oracle.stellent.ridc.IdcClient (the content
 * server client), written from its uses in the content server channel:
 * createBinder, sendRequest, getConfig. It speaks the server's HTTP form
 * protocol: every request is a multipart/form-data POST of the binder's local
 * fields and files (with IsJava=1, asking for the reply as HDA text), signed in
 * with HTTP basic authentication; replies in HDA are read back into a binder.
 */
package oracle.stellent.ridc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * Sends service requests to one content server URL.
 */
public class IdcClient
{
  private String mUrl;
  private IdcClientConfig mConfig;

  protected IdcClient(String pUrl, IdcClientConfig pConfig)
  {
    mUrl = pUrl;
    mConfig = pConfig;
  }

  public IdcClient(String pUrl)
  {
    this(pUrl, new IdcClientConfig());
  }

  public IdcClientConfig getConfig()
  {
    return mConfig;
  }

  public DataBinder createBinder()
  {
    return new DataBinder();
  }

  /**
   * Sends the binder as the given user. A reply whose StatusCode is negative is the server's
   * refusal and is thrown; a 401 reply means the sign-in failed.
   */
  public ServiceResponse sendRequest(IdcContext pContext, DataBinder pBinder) throws IdcClientException
  {
    String boundary = "----idc" + Long.toHexString(System.nanoTime());
    try
    {
      HttpURLConnection con = (HttpURLConnection) new URL(mUrl).openConnection();
      con.setDoOutput(true);
      con.setRequestMethod("POST");
      con.setChunkedStreamingMode(8192);
      String timeout = mConfig.getProperty("timeout");
      if (timeout != null)
      {
        con.setConnectTimeout(Integer.parseInt(timeout));
        con.setReadTimeout(Integer.parseInt(timeout));
      }
      con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      if (pContext != null && pContext.getUser() != null)
      {
        String pw = pContext.getPassword() == null ? "" : pContext.getPassword();
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
          (pContext.getUser() + ":" + pw).getBytes(StandardCharsets.UTF_8)));
      }
      OutputStream out = con.getOutputStream();
      writeField(out, boundary, "IsJava", "1");
      for (Map.Entry<String, String> e : pBinder.getLocalData().entrySet())
      {
        writeField(out, boundary, e.getKey(), e.getValue());
      }
      for (Map.Entry<String, TransferFile> e : pBinder.getFiles().entrySet())
      {
        TransferFile file = e.getValue();
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                   + "\"; filename=\"" + file.getFileName() + "\"\r\nContent-Type: "
                   + file.getContentType() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        InputStream in = file.getInputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
        {
          out.write(buf, 0, n);
        }
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
      }
      out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
      out.close();

      int code = con.getResponseCode();
      if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
      {
        throw new IdcClientException("Sign-in to the content server failed for user "
                                     + (pContext == null ? null : pContext.getUser()));
      }
      if (code >= 300)
      {
        throw new IdcClientException("Content server replied HTTP " + code + " " + con.getResponseMessage());
      }
      ServiceResponse response = new ServiceResponse(con);
      if (response.isBinder())
      {
        DataBinder reply = response.getResponseAsBinder();
        String status = reply.getLocal("StatusCode");
        if (status != null && status.startsWith("-"))
        {
          throw new IdcClientException(reply.getLocal("StatusMessage"));
        }
      }
      return response;
    }
    catch (IOException e)
    {
      throw new IdcClientException("Request to " + mUrl + " failed: " + e.getMessage(), e);
    }
  }

  private static void writeField(OutputStream pOut, String pBoundary, String pName, String pValue)
    throws IOException
  {
    if (pValue == null)
    {
      return;
    }
    pOut.write(("--" + pBoundary + "\r\nContent-Disposition: form-data; name=\"" + pName
                + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + pValue + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
  }
}
