package oracle.xdo.delivery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.log.XDOLog;

/**
 * Helpers shared by the delivery channels: logging, stream copying and small
 * string conversions.
 */
public class DeliveryUtil
{
  private static final String LOG_INSTANCE = "LOG_INSTANCE:XDOLog";

  private DeliveryUtil()
  {
  }

  /**
   * Writes a log message. When the properties hold a log instance under
   * "LOG_INSTANCE:XDOLog" the message goes there, otherwise to the common Logger.
   */
  public static void log(Object pSource, String pMsg, int pLevel, Hashtable pProps)
  {
    XDOLog log = getLogInstance(pProps);
    if (log != null)
    {
      // With a log instance present, the common Logger is never used, even when the level is
      // disabled there.
      if (pMsg != null && log.isEnabled(pLevel))
      {
        log.write(pSource, pMsg, pLevel);
      }
      return;
    }
    Logger.log(pSource, pMsg, pLevel);
  }

  public static void log(Object pSource, Throwable pError, int pLevel, Hashtable pProps)
  {
    XDOLog log = getLogInstance(pProps);
    if (log != null)
    {
      if (pError != null && log.isEnabled(pLevel))
      {
        log.write(pSource, getStackTrace(pError), pLevel);
      }
      return;
    }
    Logger.log(pSource, pError, pLevel);
  }

  private static XDOLog getLogInstance(Hashtable pProps)
  {
    if (pProps == null)
    {
      return null;
    }
    Object o = pProps.get(LOG_INSTANCE);
    return (o instanceof XDOLog) ? (XDOLog) o : null;
  }

  /**
   * Copies the input to the output until the end of the input and returns the
   * number of bytes copied. Neither stream is closed.
   */
  public static int readWrite(InputStream pIn, OutputStream pOut) throws IOException
  {
    byte[] buf = new byte[8192];
    int total = 0;
    int len;
    while ((len = pIn.read(buf)) != -1)
    {
      pOut.write(buf, 0, len);
      total += len;
    }
    // The output is flushed but neither stream is closed; the caller owns both.
    pOut.flush();
    return total;
  }

  public static String getStackTrace(Throwable pError)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    pError.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  /** True when the string is null or holds only 7-bit characters. */
  public static boolean isAscii(String pStr)
  {
    if (pStr == null)
    {
      return true;
    }
    for (int i = 0; i < pStr.length(); i++)
    {
      // Any char above 0x7F fails, including surrogate halves.
      if (pStr.charAt(i) > 0x7f)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * URL-encodes each segment of a path in the given character encoding and keeps
   * the '/' separators. Returns the path unchanged when the encoding is unknown.
   */
  public static String encodeDirectoryName(String pPath, String pEncoding)
  {
    if (pPath == null || pEncoding == null)
    {
      return pPath;
    }
    StringBuffer buf = new StringBuffer();
    int start = 0;
    try
    {
      // "<=" also handles the empty segment after a trailing '/', so "a/b/" keeps its last slash.
      // Example: "my dir/x" gives "my%20dir/x".
      while (start <= pPath.length())
      {
        int end = pPath.indexOf('/', start);
        if (end == -1)
        {
          end = pPath.length();
        }
        // URLEncoder writes a space as '+'; a path needs %20. A literal '+' was already encoded as
        // %2B, so the replace cannot touch it.
        buf.append(URLEncoder.encode(pPath.substring(start, end), pEncoding).replace("+", "%20"));
        if (end < pPath.length())
        {
          buf.append('/');
        }
        start = end + 1;
      }
    }
    catch (IOException e)
    {
      // An unknown encoding raises UnsupportedEncodingException, an IOException.
      log(DeliveryUtil.class, "encodeDirectoryName(): " + e.getMessage(), 5, null);
      return pPath;
    }
    return buf.toString();
  }

  /**
   * Returns the "host:port" of the proxy the JVM's proxy selector chooses for the
   * URL, or null when the connection goes direct.
   */
  public static String getSystemProxySettings(String pUrl)
  {
    try
    {
      ProxySelector selector = ProxySelector.getDefault();
      if (selector == null)
      {
        return null;
      }
      // A malformed URL throws, is caught below and logged, and gives null.
      List proxies = selector.select(new URI(pUrl));
      for (int i = 0; proxies != null && i < proxies.size(); i++)
      {
        Proxy p = (Proxy) proxies.get(i);
        // The first proxy that is not direct and has a socket address wins. getHostString avoids a
        // reverse name lookup.
        if (p.type() != Proxy.Type.DIRECT && p.address() instanceof InetSocketAddress)
        {
          InetSocketAddress a = (InetSocketAddress) p.address();
          return a.getHostString() + ":" + a.getPort();
        }
      }
    }
    catch (Exception e)
    {
      log(DeliveryUtil.class, "getSystemProxySettings(): " + e.getMessage(), 5, null);
    }
    return null;
  }

  /**
   * Reads a printer orientation property: 3 (portrait) or 4 (landscape).
   * Returns -1 for any other value.
   */
  public static int getPrinterOrientation(DeliveryRequest pRequest, String pKey)
  {
    String s = pRequest.getStringProperty(pKey);
    if (s == null)
    {
      return -1;
    }
    s = s.trim();
    // Only these exact texts after trimming count, so "03" gives -1.
    if (s.equals("3") || s.equals("4"))
    {
      return Integer.parseInt(s);
    }
    return -1;
  }

  /**
   * Lists the children of a folder as one path per line below the parent path.
   */
  public static String generateFolderTree(String pParent, List<String> pChildren)
  {
    StringBuffer buf = new StringBuffer();
    String parent = pParent == null ? "" : pParent;
    buf.append(parent).append('\n');
    if (pChildren != null)
    {
      // A trailing slash is not doubled. A null or empty parent gives the prefix "/". Example:
      // parent "/a" with child "x" gives "/a\n/a/x\n".
      String prefix = parent.endsWith("/") ? parent : parent + "/";
      for (String child : pChildren)
      {
        buf.append(prefix).append(child).append('\n');
      }
    }
    return buf.toString();
  }
}
