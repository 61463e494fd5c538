package oracle.xdo.common.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltTransformer;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.fo.util.Uri;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Runs an XSL transformation (XSLT 1.0 or 2.0) with the properties of the report: "xslt.NAME"
 * values are passed as stylesheet parameters, and "xdk-secure-io-mode" (on unless "false") makes
 * imported stylesheets, document() and entities of the data go through the URL access rules of
 * SecureEntityResolver. Java extension namespaces of the stylesheet (xdoxslt:) are bound to the
 * static methods of the class they name.
 */
public class XSLTWrapper
{
  /**
   * One processor serves all instances, so extension classes bound on it stay bound for every
   * later transformation.
   */
  private static final Processor   sProcessor = new Processor(false);
  /**
   * Holds the classes already bound on sProcessor. It is also the lock for binding, so two threads
   * never bind at once.
   */
  private static final Set<String> sBoundClasses = new HashSet<String>();

  private Properties           mProps;
  private SecureEntityResolver mSecureER;
  private URL                  mBaseURL;

  public XSLTWrapper(Properties props)
  {
    mProps = props != null ? props : new Properties();
    // Only "false", in any case and with surrounding blanks allowed, turns the rules off. A
    // missing or any other value keeps them on.
    boolean isSecure = !"false".equalsIgnoreCase(mProps.getProperty("xdk-secure-io-mode", "true").trim());
    mSecureER = new SecureEntityResolver(isSecure, mProps);
    try
    {
      // If this fails, mBaseURL stays null, the stylesheet gets no system id, and relative
      // references cannot be resolved.
      mBaseURL = Uri.createURL(".");
      mSecureER.setBaseURL(mBaseURL);
    }
    catch (IOException e)
    {
      // relative references then fail when resolved
    }
  }

  /**
   * Transforms the XML with the stylesheet and writes the result, serialized as the stylesheet's
   * xsl:output says, to out. A stylesheet or data error ends with an XDOException that names it.
   */
  public void transform(InputStream xmlIn, InputStream xslIn, OutputStream out)
    throws XDOException, IOException
  {
    // The stylesheet is read fully because its bytes are used twice: first scanned for extension
    // namespaces, then compiled.
    byte[] xsl = xslIn.readAllBytes();
    synchronized (sBoundClasses)
    {
      // ISO-8859-1 maps every byte to one character and never fails, so ASCII namespace
      // declarations are found in any ASCII-compatible encoding.
      JavaExtensionFunction.bindClasses(sProcessor, sBoundClasses,
                                        new String(xsl, StandardCharsets.ISO_8859_1));
    }

    // Errors reported before the exception are gathered here, so the XDOException names all of
    // them.
    final List<String> errors = new ArrayList<String>();
    try
    {
      ErrorReporter reporter = e -> {
        String msg = e.getMessage() + (e.getLocation() != null && e.getLocation().getLineNumber() > 0
                                       ? " (line " + e.getLocation().getLineNumber() + ")" : "");
        if (e.isWarning())
          Logger.log(this, msg, Logger.EVENT);
        else
          errors.add(msg);
      };
      XsltCompiler compiler = sProcessor.newXsltCompiler();
      // The same resolver serves the compiler (xsl:import, xsl:include) and, further down, the
      // transformer (document()).
      compiler.setURIResolver(this::resolve);
      compiler.setErrorReporter(reporter);
      InputSource xslSource = new InputSource(new ByteArrayInputStream(xsl));
      // relative imports are taken from the current directory
      if (mBaseURL != null)
        xslSource.setSystemId(mBaseURL.toExternalForm());
      XsltTransformer transformer = compiler.compile(source(xslSource)).load();
      transformer.setErrorReporter(reporter);
      transformer.setURIResolver(this::resolve);
      transformer.setMessageHandler(m -> Logger.log(this, "xsl:message: " + m.getStringValue(), Logger.EVENT));
      setParameters(transformer);
      transformer.setSource(source(new InputSource(xmlIn)));
      transformer.setDestination(sProcessor.newSerializer(out));
      transformer.transform();
    }
    catch (SaxonApiException e)
    {
      // Two reported errors give "A; B". When none were reported, the exception's own message is
      // used.
      String msg = errors.isEmpty() ? e.getMessage() : String.join("; ", errors);
      Logger.log(this, "XSL transformation failed: " + msg, Logger.ERROR);
      XDOException xe = new XDOException("XSL transformation failed: " + msg);
      xe.initCause(e);
      throw xe;
    }
  }

  private void setParameters(XsltTransformer transformer)
  {
    // propertyNames also lists keys that come from the defaults of the Properties.
    Enumeration<?> names = mProps.propertyNames();
    while (names.hasMoreElements())
    {
      String key = (String) names.nextElement();
      if (!key.startsWith(XSLTClassic.XSLT_PROPERTY_PREFIX))
        continue;
      String expr = mProps.getProperty(key);
      XdmValue value;
      try
      {
        // Each value is evaluated once as XPath with no context item, so 'en-US' becomes a string
        // and 3 becomes an integer. A value that fails to compile or evaluate is passed as its
        // plain text.
        value = sProcessor.newXPathCompiler().evaluate(expr, null);
      }
      catch (SaxonApiException e)
      {
        value = new XdmAtomicValue(expr);
      }
      // The parameter name is the key without its prefix, in no namespace: xslt._XDOLOCALE sets
      // _XDOLOCALE.
      transformer.setParameter(new QName(key.substring(XSLTClassic.XSLT_PROPERTY_PREFIX.length())), value);
    }
  }

  /**
   * Input for the parser with the secure entity resolver.
   */
  private Source source(InputSource in) throws XDOException
  {
    try
    {
      // Each source gets a new reader, so every parse has its own. Namespace awareness is needed
      // to compile XSLT at all.
      SAXParserFactory f = SAXParserFactory.newDefaultInstance();
      f.setNamespaceAware(true);
      XMLReader reader = f.newSAXParser().getXMLReader();
      reader.setEntityResolver(mSecureER);
      return new SAXSource(reader, in);
    }
    catch (Exception e)
    {
      throw new XDOException(e);
    }
  }

  /**
   * xsl:import, xsl:include and document() references, read through the URL access rules.
   */
  private Source resolve(String href, String base) throws javax.xml.transform.TransformerException
  {
    try
    {
      InputSource in = mSecureER.resolveEntity(base, href);
      // A relative href is resolved against base, or against mBaseURL when base is empty. With
      // neither, it fails as a malformed URL.
      URL url = new URL(base != null && base.length() > 0 ? new URL(base) : mBaseURL, href);
      // Setting the system id lets references inside the resolved document resolve relative to
      // that document.
      in.setSystemId(url.toExternalForm());
      return source(in);
    }
    catch (Exception e)
    {
      // Any failure, including a refused URL, is reported for this href as a TransformerException.
      throw new javax.xml.transform.TransformerException("Cannot read '" + href + "': " + e.getMessage(), e);
    }
  }
}
