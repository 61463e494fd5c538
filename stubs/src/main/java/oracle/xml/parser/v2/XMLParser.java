// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): the settings and the
// input handling DOMParser and SAXParser share; parsing itself is the JDK's SAX parser.
package oracle.xml.parser.v2;

import java.io.BufferedInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public abstract class XMLParser {
  /** Attribute: whether entity references are expanded (the JDK parser always expands them). */
  public static final String EXPAND_ENTITYREF = "oracle.xml.parser.XMLParser.ExpandEntityRef";
  /** XML property: replace characters not allowed in XML by '?' instead of failing. */
  public static final String REPLACE_ILLEGAL_CHARS = "oracle.xml.parser.replaceIllegalChars";

  private static final String[] PREFIXES = { "oracle.xml.", "oracle.xdo11g." };
  private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._\\-]+)[\"']");

  protected boolean mPreserveWhitespace = false;
  protected boolean mValidating = false;
  protected boolean mShowWarnings = false;
  protected URL mBaseURL;
  protected EntityResolver mEntityResolver;
  protected ErrorHandler mErrorHandler;
  private final Map<String, Object> mSettings = new HashMap<String, Object>();

  /** Setting names are kept without their package prefix, so both parser packages' names are accepted. */
  private static String key(String name) {
    if (name == null)
      return "";
    for (String p : PREFIXES)
      if (name.startsWith(p))
        return name.substring(p.length());
    return name;
  }

  /**
   * Any name and value are stored without a check here; the library's parser throws
   * IllegalArgumentException for an attribute or value it does not know.
   */
  public void setAttribute(String name, Object value) {
    mSettings.put(key(name), value);
  }

  public Object getAttribute(String name) {
    return mSettings.get(key(name));
  }

  public void setXMLProperty(String name, Object value) {
    mSettings.put(key(name), value);
  }

  public Object getXMLProperty(String name) {
    return mSettings.get(key(name));
  }

  protected boolean isReplaceIllegalChars() {
    Object v = mSettings.get(key(REPLACE_ILLEGAL_CHARS));
    return Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(String.valueOf(v));
  }

  public void setPreserveWhitespace(boolean preserve) {
    mPreserveWhitespace = preserve;
  }

  public void setValidationMode(boolean validate) {
    mValidating = validate;
  }

  public void showWarnings(boolean show) {
    mShowWarnings = show;
  }

  public void setBaseURL(URL url) {
    mBaseURL = url;
  }

  public void setEntityResolver(EntityResolver resolver) {
    mEntityResolver = resolver;
  }

  public void setErrorHandler(ErrorHandler handler) {
    mErrorHandler = handler;
  }

  // ---- input ----

  protected InputSource source(InputStream in) throws IOException {
    InputSource src;
    if (isReplaceIllegalChars()) {
      BufferedInputStream bin = new BufferedInputStream(in, 8192);
      src = new InputSource(new IllegalCharFilter(new InputStreamReader(bin, sniffEncoding(bin))));
    } else {
      src = new InputSource(in);
    }
    if (mBaseURL != null)
      src.setSystemId(mBaseURL.toString());
    return src;
  }

  protected InputSource source(Reader in) {
    InputSource src = new InputSource(isReplaceIllegalChars() ? new IllegalCharFilter(in) : in);
    if (mBaseURL != null)
      src.setSystemId(mBaseURL.toString());
    return src;
  }

  protected InputSource source(InputSource in) throws IOException {
    if (!isReplaceIllegalChars())
      return in;
    InputSource src;
    if (in.getCharacterStream() != null)
      src = source(in.getCharacterStream());
    else if (in.getByteStream() != null)
      src = source(in.getByteStream());
    else
      src = source(new URL(in.getSystemId()).openStream());
    if (in.getSystemId() != null)
      src.setSystemId(in.getSystemId());
    src.setPublicId(in.getPublicId());
    return src;
  }

  /** The encoding named by a byte-order mark or the XML declaration; UTF-8 when there is none. */
  private static String sniffEncoding(BufferedInputStream in) throws IOException {
    in.mark(1024);
    byte[] head = new byte[1024];
    int n = 0, r;
    while (n < head.length && (r = in.read(head, n, head.length - n)) > 0)
      n += r;
    in.reset();
    if (n >= 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF) {
      in.skip(3);
      return "UTF-8";
    }
    if (n >= 2 && (head[0] & 0xff) == 0xFE && (head[1] & 0xff) == 0xFF)
      return "UTF-16";
    if (n >= 2 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xFE)
      return "UTF-16";
    if (n >= 2 && head[0] == 0 && head[1] == '<')
      return "UTF-16BE";
    if (n >= 2 && head[0] == '<' && head[1] == 0)
      return "UTF-16LE";
    Matcher m = ENCODING.matcher(new String(head, 0, n, StandardCharsets.ISO_8859_1));
    return m.find() ? m.group(1) : "UTF-8";
  }

  /** Replaces the characters XML 1.0 does not allow by '?'. */
  private static class IllegalCharFilter extends FilterReader {
    IllegalCharFilter(Reader in) {
      super(in);
    }

    public int read() throws IOException {
      int c = super.read();
      return c < 0 ? c : legal((char) c);
    }

    public int read(char[] buf, int off, int len) throws IOException {
      int n = super.read(buf, off, len);
      for (int i = off; i < off + n; i++)
        buf[i] = legal(buf[i]);
      return n;
    }

    private static char legal(char c) {
      if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
        return '?';
      if (c == 0xFFFE || c == 0xFFFF)
        return '?';
      return c;
    }
  }

  // ---- parsing ----

  protected XMLReader newReader() throws SAXException {
    SAXParserFactory f = SAXParserFactory.newDefaultInstance();
    f.setNamespaceAware(true);
    f.setValidating(mValidating);
    try {
      XMLReader reader = f.newSAXParser().getXMLReader();
      if (mEntityResolver != null)
        reader.setEntityResolver(mEntityResolver);
      reader.setErrorHandler(new Errors());
      return reader;
    } catch (javax.xml.parsers.ParserConfigurationException e) {
      throw new SAXException(e);
    }
  }

  /**
   * Passes errors to the caller's handler; a document that is not well-formed (or, when validating with
   * no handler set, not valid) ends the parse with XMLParseException.
   */
  private class Errors implements ErrorHandler {
    public void warning(SAXParseException e) throws SAXException {
      if (mErrorHandler != null)
        mErrorHandler.warning(e);
      else if (mShowWarnings)
        System.err.println("Warning: " + e.getMessage());
    }

    public void error(SAXParseException e) throws SAXException {
      if (mErrorHandler != null)
        mErrorHandler.error(e);
      else if (mValidating)
        throw new XMLParseException(e);
    }

    public void fatalError(SAXParseException e) throws SAXException {
      if (mErrorHandler != null)
        mErrorHandler.fatalError(e);
      throw new XMLParseException(e);
    }
  }
}
