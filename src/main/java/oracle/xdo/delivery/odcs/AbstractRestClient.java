package oracle.xdo.delivery.odcs;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Sends REST calls to the document cloud service with the user's basic credentials, sent with
 * the first request rather than after a challenge.
 */
public abstract class AbstractRestClient
{
  private ODCSConnParams mParams;
  private HttpClient mClient;

  public AbstractRestClient(ODCSConnParams pParams)
  {
    mParams = pParams;
    mClient = new HttpClient();
    // These credentials apply to any host, port and realm.
    mClient.getParams().setAuthenticationPreemptive(true);
    mClient.getState().setCredentials(AuthScope.ANY,
      new UsernamePasswordCredentials(pParams.getUser(), pParams.getPassword()));
    // A timeout of 0 or less keeps the client defaults; a positive value, in milliseconds, bounds
    // both connecting and each socket read.
    if (pParams.getTimeout() > 0)
    {
      mClient.getHttpConnectionManager().getParams().setConnectionTimeout(pParams.getTimeout());
      mClient.getHttpConnectionManager().getParams().setSoTimeout(pParams.getTimeout());
    }
  }

  /**
   * The service URL without a trailing slash; the API paths are appended to it.
   */
  protected String getAPIBaseFqdn()
  {
    String url = mParams.getUrl();
    while (url.endsWith("/"))
    {
      url = url.substring(0, url.length() - 1);
    }
    return url;
  }

  protected int _GET(GetMethod pMethod) throws IOException
  {
    return execute(pMethod);
  }

  protected int _POST(PostMethod pMethod) throws IOException
  {
    return execute(pMethod);
  }

  private int execute(HttpMethod pMethod) throws IOException
  {
    // Returns the HTTP status code; the response body stays on the method for the caller to read.
    pMethod.setDoAuthentication(true);
    return mClient.executeMethod(pMethod);
  }
}
