package oracle.xdo.template.eft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.util.ThreadContext;
import oracle.xdo.common.xml.XSLTWrapper;
import oracle.xdo.template.rtf.XSLTFunctions;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs a compiled eText stylesheet (text output) over XML data and writes the EFT file. The run
 * gets its own context handle ($_XDOCTX): the sequence numbers and context parameters set here
 * are its variables when it starts, and the sequence values it leaves are read back afterwards,
 * so getSequenceNumber gives the last number used. Context parameters are also passed as
 * stylesheet parameters of the same name. The output character set is the one of the
 * stylesheet's xsl:output. An output holding one of the stylesheet's invalid characters is not
 * written: the run fails.
 * <p>
 * The expression builders of the eText compiler write XPath 1.0 expressions (a string given to
 * format-number, a text added to a number, the first of several nodes taken as the value) in a
 * stylesheet marked version 2.0; the stylesheet is run as version 1.0, which gives those
 * expressions their XPath 1.0 meaning and keeps the 2.0 instructions (for-each-group).
 */
public class EFTGenerator
{
  /**
   * The root attribute of the stylesheet holding the characters the output must not contain
   * (setting INVALID CHARACTERS): a run whose output holds one fails.
   */
  public static final String ATTR_INVALID_CHARACTERS = EFTTextTokenTypes.EFT_NAMESPACE + ":invalid-characters";

  private static int sRunIndex = 0;

  private byte[]    mXML;
  private byte[]    mXSL;
  private Hashtable mSequences = new Hashtable();
  private Hashtable mParams = new Hashtable();

  public EFTGenerator()
  {
  }

  public void loadXML(InputStream in) throws IOException
  {
    mXML = in.readAllBytes();
  }

  public void loadXML(Reader in) throws IOException
  {
    mXML = readAll(in);
  }

  public void loadXSL(InputStream in) throws IOException
  {
    mXSL = in.readAllBytes();
  }

  public void loadXSL(Reader in) throws IOException
  {
    mXSL = readAll(in);
  }

  public void setSequenceNumber(String name, String number)
  {
    // Hashtable rejects null, so a null name or number throws NullPointerException.
    mSequences.put(name, number);
  }

  public String getSequenceNumber(String name)
  {
    return (String) mSequences.get(name);
  }

  public void setContextParam(String name, String value)
  {
    // A null name or value throws NullPointerException.
    mParams.put(name, value);
  }

  public String getContextParam(String name)
  {
    return (String) mParams.get(name);
  }

  /**
   * Transforms the loaded data with the loaded stylesheet into out.
   */
  public void generate(OutputStream out) throws Exception
  {
    if (mXML == null || mXSL == null)
      throw new IllegalStateException("EFT generation needs both the XML data and the XSL template");

    String ctxId = "EFT" + nextRunIndex();
    Hashtable vars = new Hashtable();
    Enumeration e = mSequences.keys();
    while (e.hasMoreElements())
    {
      String name = (String) e.nextElement();
      vars.put(XSLTFunctions.SEQUENCE_PREFIX + name, mSequences.get(name));
    }
    // Added after the sequences, so a parameter whose name equals a prefixed sequence key replaces
    // that sequence.
    vars.putAll(mParams);

    Properties props = new Properties();
    props.setProperty("xslt._XDOCTX", quote(ctxId));
    e = mParams.keys();
    while (e.hasMoreElements())
    {
      String name = (String) e.nextElement();
      // A context parameter named _XDOCTX replaces the context handle set above.
      props.setProperty("xslt." + name, quote((String) mParams.get(name)));
    }

    // One table per thread, created on first use.
    Hashtable contexts = (Hashtable) ThreadContext.contextGet(ThreadContext.XSLT_CONTEXT_HT);
    if (contexts == null)
    {
      contexts = new Hashtable();
      ThreadContext.contextPut(ThreadContext.XSLT_CONTEXT_HT, contexts);
    }
    contexts.put(ctxId, vars);
    try
    {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(mXSL)).getDocumentElement();
      String invalid = root.getAttribute(ATTR_INVALID_CHARACTERS);
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      // Output is buffered only when invalid characters are set, so a failing check writes nothing
      // to out; otherwise it streams straight through.
      new XSLTWrapper(props).transform(new ByteArrayInputStream(mXML), new ByteArrayInputStream(compatible(mXSL)),
                                       invalid.length() > 0 ? text : out);
      if (invalid.length() > 0)
      {
        NodeList output = root.getElementsByTagName("xsl:output");
        String encoding = output.getLength() > 0 ? ((Element) output.item(0)).getAttribute("encoding") : "";
        // Decodes with the xsl:output encoding, UTF-8 when none is named. The factory is not
        // namespace aware, so only an element literally named "xsl:output" is found.
        String s = text.toString(encoding.length() > 0 ? encoding : "UTF-8");
        // Whitespace in the invalid list never fails a run.
        for (int i = 0; i < s.length(); i++)
          if (invalid.indexOf(s.charAt(i)) >= 0 && !Character.isWhitespace(s.charAt(i)))
            throw new XDORuntimeException("Invalid character '" + s.charAt(i) + "' at offset " + i + " of the output");
        text.writeTo(out);
      }
      out.flush();
      // Reached only after a successful run, so a failed run leaves the stored sequence numbers
      // unchanged.
      e = vars.keys();
      while (e.hasMoreElements())
      {
        String key = (String) e.nextElement();
        if (key.startsWith(XSLTFunctions.SEQUENCE_PREFIX))
          mSequences.put(key.substring(XSLTFunctions.SEQUENCE_PREFIX.length()), String.valueOf(vars.get(key)));
      }
    }
    finally
    {
      // Runs even on failure, so the thread's context table does not keep this run's variables.
      contexts.remove(ctxId);
    }
  }

  /**
   * Example: <xsl:stylesheet version="2.0" becomes version="1.0"; only the first match is changed.
   */
  private static final Pattern ROOT_VERSION =
    Pattern.compile("(<(?:\\w+:)?(?:stylesheet|transform)\\b[^>]*?\\sversion\\s*=\\s*[\"'])2\\.0([\"'])");

  /**
   * The stylesheet with its root element's version 2.0 made 1.0.
   */
  private static byte[] compatible(byte[] xsl)
  {
    // ISO-8859-1 maps every byte to one char and back, so bytes outside the match are kept
    // unchanged whatever the real encoding.
    String text = new String(xsl, StandardCharsets.ISO_8859_1);
    Matcher m = ROOT_VERSION.matcher(text);
    if (!m.find())
      return xsl;
    return (text.substring(0, m.start()) + m.group(1) + "1.0" + m.group(2) + text.substring(m.end()))
      .getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * The counter is shared by all instances; synchronized so concurrent runs get distinct handles.
   */
  private static synchronized int nextRunIndex()
  {
    return ++sRunIndex;
  }

  /**
   * The value as an XPath string literal.
   */
  private static String quote(String value)
  {
    // Example: it's becomes 'it''s'.
    return "'" + value.replace("'", "''") + "'";
  }

  private static final Pattern DECLARED_ENCODING =
    Pattern.compile("^(\\s*<\\?xml[^>]*?\\sencoding\\s*=\\s*[\"'])[^\"']*([\"'])");

  /**
   * The text of the reader as UTF-8 bytes; an encoding its XML declaration names is made UTF-8.
   */
  private static byte[] readAll(Reader in) throws IOException
  {
    StringWriter sw = new StringWriter();
    in.transferTo(sw);
    Matcher m = DECLARED_ENCODING.matcher(sw.toString());
    // Example: encoding="ISO-8859-1" becomes encoding="UTF-8", matching the UTF-8 bytes returned
    // below.
    String text = m.find() ? m.replaceFirst("$1UTF-8$2") : sw.toString();
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
