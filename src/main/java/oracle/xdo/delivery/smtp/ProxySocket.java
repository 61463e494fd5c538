/*
 * Tunnels a socket through an HTTP proxy. With an HTTP proxy set, connect opens TCP to the proxy,
 * sends a CONNECT request for the real endpoint, and returns only after the proxy answers 200.
 * With no proxy, or any other proxy type, connect goes straight to the endpoint.
 */
package oracle.xdo.delivery.smtp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPResponse;

public class ProxySocket extends Socket
{
  protected Proxy mHttpProxy = null;
  
  public ProxySocket(Proxy proxy)
  {
    // A SOCKS or DIRECT proxy leaves mHttpProxy null, so the socket behaves like a plain Socket.
    if (proxy != null && proxy.type().equals(Proxy.Type.HTTP))
    {
      this.mHttpProxy = proxy;
    }  
  }
  
  public void connect(SocketAddress endpoint, int timeout) 
      throws IOException
  {
    if (this.mHttpProxy != null)
    {
      DeliveryUtil.log(this, "Connecting to proxy server : " + mHttpProxy.address(), 
          1, null);
      super.connect(this.mHttpProxy.address(), timeout);
      
      // The endpoint must be an InetSocketAddress; host smtp1 with port 587 gives the request
      // CONNECT smtp1:587 HTTP/1.1.
      InetSocketAddress endpointAddress = (InetSocketAddress)endpoint;
      String endpointHost = endpointAddress.getHostName();
      int endpointPort = endpointAddress.getPort();
      String proxyCommand = "CONNECT " + endpointHost + ":" +endpointPort + " HTTP/1.1\r\n\r\n";
      DeliveryUtil.log(this, "Sending request : " + proxyCommand, 
          1, null);
      this.getOutputStream().write(proxyCommand.getBytes("utf-8"));
      InputStream in = this.getInputStream();
      
      // wait for response till timeout
      try
      {
        // A timeout of 0, which Socket.connect treats as no limit, still caps the wait for the
        // proxy's reply at 10000 ms.
        final long responseTimeout = (timeout > 0 ? timeout : 10000);
        final long timeoutAt = System.currentTimeMillis() + responseTimeout;
        
        // Polls every 10 ms; if nothing arrives by the deadline, the connect fails with a timeout.
        while (System.currentTimeMillis() < timeoutAt && in.available() <= 0)
        {
          Thread.sleep(10);
        }
        if (in.available() <= 0)
        {
          throw new SocketTimeoutException("No response from proxy server");
        }
        
        HTTPResponse res = new HTTPResponse(in, "CONNECT", null);
        DeliveryUtil.log(this, 
            "Response : status code=" + res.getStatusCode() 
                + ", message=" + res.getStatusMessage(), 
            1, null);
        // Any status other than 200 closes the socket; the SocketException is caught below and
        // rethrown wrapped in an IOException, like every other failure in this block.
        if (res.getStatusCode() != HttpURLConnection.HTTP_OK)
        {
          super.close();
          throw new SocketException("Failed to connect socket"
              + " : "
                  + res.getStatusCode()
                    + " " + res.getStatusMessage());
        }
      }
      catch(Exception e)
      {
        super.close();
        throw new IOException(e);
      }
    }
    else
    {
      super.connect(endpoint, timeout);
    }
  }
  
  public void connect(SocketAddress endpoint)
      throws IOException
  {
    // With zero timeout, the proxy connect has no limit, while the reply wait uses the 10-second
    // default.
    this.connect(endpoint, 0);
  }
  
}
