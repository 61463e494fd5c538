/*
 * Creates sockets for a mail transport, optionally routed through an HTTP proxy. Once setHttpProxy
 * has stored a proxy, each new socket is a ProxySocket; otherwise it is a plain Socket. The
 * overloads that take addresses first bind the local address, if given, then connect, and skip
 * either step when its arguments are missing.
 */
package oracle.xdo.delivery.smtp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import oracle.xdo.delivery.DeliveryUtil;

public class ProxySocketFactory extends SocketFactory
{  
  protected Proxy mHttpProxy = null;
  
  protected ProxySocketFactory()
  {
    
  }
  
  public void setHttpProxy(String proxyHost, int proxyPort)
  {
    // A null or empty host or a negative port is only logged, and any proxy set earlier stays in
    // place; port 0 is accepted.
    if (proxyHost != null && proxyHost.length() > 0
        && proxyPort >= 0)
    {
      this.mHttpProxy = new Proxy(Proxy.Type.HTTP, 
          new InetSocketAddress(proxyHost, proxyPort));
    }
    else
    {
      DeliveryUtil.log(this, 
          "invalid parameter: proxyHost=" + proxyHost
            + ", proxyPort=" + proxyPort, 
           5, null);
    }
  }
  
  @Override
  public Socket createSocket()
      throws IOException
  {
    if (this.mHttpProxy != null)
    {
      // The ProxySocket is returned unconnected; it runs its CONNECT handshake when connect is
      // later called.
      return new ProxySocket(this.mHttpProxy);
    }
    else
    {
      return new Socket();
    }
  }
  
  @Override
  public Socket createSocket(String host, int port)
      throws IOException, UnknownHostException
  {
    Socket socket = this.createSocket();    
    // Without a usable host and port, the socket is returned unconnected.
    if (host != null && host.length() > 0
        && port >= 0)
    {
      socket.connect(new InetSocketAddress(host, port));
    }
    return socket;
  }
  
  @Override
  public Socket createSocket(InetAddress address, int port)
      throws IOException
  {
    Socket socket = this.createSocket();    
    if (address != null
        && port >= 0)
    {
      socket.connect(new InetSocketAddress(address, port));
    }
    return socket;
  }
  
  @Override
  public Socket createSocket(String host, int port,
      InetAddress localAddress, int localPort)
      throws IOException,
          UnknownHostException
  {
    // Binding comes before connect, because a socket cannot be bound once it is connected.
    Socket socket = this.createSocket();
    if (localAddress != null
        && localPort >= 0)
    {
      socket.bind(new InetSocketAddress(localAddress, localPort));
    }
    if (host != null
        && port >= 0)
    {
      socket.connect(new InetSocketAddress(host, port));
    }
    return socket;
  }
  
  @Override
  public Socket createSocket(InetAddress address, int port,
      InetAddress localAddress, int localPort)
      throws IOException
  {
    Socket socket = this.createSocket();
    if (localAddress != null
        && localPort >= 0)
    {
      socket.bind(new InetSocketAddress(localAddress, localPort));
    }
    if (address != null
        && port >= 0)
    {
      socket.connect(new InetSocketAddress(address, port));
    }
    return socket;
  }
  
  public static SocketFactory getDefault()
  {
    // Each call returns a new factory with no proxy, so the proxy must be set on the same instance
    // that creates the sockets.
    return new ProxySocketFactory();
  }
}
