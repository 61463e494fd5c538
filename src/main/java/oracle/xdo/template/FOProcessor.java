/*
 * Runs one formatting job: setters collect data, an optional template, the output target, format,
 * configuration and locale, then generate applies the template to the data in memory and feeds the
 * resulting XSL-FO through a SAX parser into an area tree that lays pages out onto the generator
 * chosen by format. Runtime properties are read once per generate call and handed to the
 * transformer, generator, tree and parser. cancelProcess records a time that generate passes to
 * the tree, so a cancel made before the tree exists still reaches it.
 */
package oracle.xdo.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.xml.XDOSAXParser;
import oracle.xdo.common.xml.XSLTWrapper;
import oracle.xdo.flowgenerator.odt.ODTGenerator;
import oracle.xdo.flowgenerator.spreadsheet.SpreadsheetGenerator;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pdf.PDFGenerator;
import oracle.xdo.generator.pdf.pdfa.PDFAGenerator;
import oracle.xdo.generator.pseudo.FlowHTMLGenerator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.FOHandler;
import oracle.xdo.template.fo.area.AreaTree;

/**
 * Formats XML data with an XSL-FO template (an XSLT stylesheet producing XSL-FO; with no template
 * the data is XSL-FO already) into PDF, HTML, XLSX or ODT.
 */
public class FOProcessor implements Cancellable
{
  /**
   * createGenerator handles PDF, PDFZ, PDFX, PDFUA, PDFA, HTML, EXCEL, XLSX and ODT, generate
   * handles FO itself, and the remaining codes reach its default branch and throw.
   */
  public static final byte FORMAT_PDF = 1;
  public static final byte FORMAT_RTF = 2;
  public static final byte FORMAT_HTML = 3;
  public static final byte FORMAT_EXCEL = 4;
  public static final byte FORMAT_XLSX = 5;
  public static final byte FORMAT_DOCX = 6;
  public static final byte FORMAT_PPTX = 7;
  public static final byte FORMAT_PDFZ = 8;
  public static final byte FORMAT_PDFA = 9;
  public static final byte FORMAT_PDFX = 10;
  public static final byte FORMAT_PDFUA = 11;
  public static final byte FORMAT_FO = 12;
  public static final byte FORMAT_ODT = 13;

  private InputStream mData;
  private InputStream mTemplate;
  private OutputStream mOut;
  private String mOutPath;
  private byte mFormat = FORMAT_PDF;
  private PropertyManager mProps = new PropertyManager();
  private AreaTree mTree;
  /**
   * Stays -1 until cancelProcess stores the current time in milliseconds.
   */
  private long mCancelled = -1;

  public FOProcessor()
  {
  }

  public void setData(InputStream data)
  {
    mData = data;
  }

  public void setData(String path) throws IOException
  {
    mData = new FileInputStream(path);
  }

  /** The XSL-FO stylesheet; null means the data is XSL-FO. */
  public void setTemplate(InputStream template)
  {
    mTemplate = template;
  }

  public void setTemplate(String path) throws IOException
  {
    // A null path clears the template, so the data is then read as XSL-FO.
    mTemplate = path == null ? null : new FileInputStream(path);
  }

  public void setOutput(OutputStream out)
  {
    mOut = out;
  }

  public void setOutput(String path)
  {
    // Used only when no output stream is set; generate then opens, closes and, on failure, deletes
    // this file.
    mOutPath = path;
  }

  public void setOutputFormat(byte format)
  {
    mFormat = format;
  }

  public void setConfig(Properties props)
  {
    if (props != null)
      mProps.setConfig(props);
  }

  public void setLocale(Locale locale)
  {
    if (locale != null)
      mProps.setLocale(locale.toString());
  }

  public void setLocale(String locale)
  {
    mProps.setLocale(locale);
  }

  /** Stops the formatting at the next layout step (it ends with a ProcessCancelledException). */
  public void cancelProcess()
  {
    mCancelled = System.currentTimeMillis();
    // The tree exists only once generate has built it; otherwise the stored time is passed on at
    // that point.
    if (mTree != null)
      mTree.setCancelledTime(mCancelled);
  }

  private Generator createGenerator(Properties props) throws XDOException
  {
    switch (mFormat)
    {
      case FORMAT_PDF:
      case FORMAT_PDFZ:
      case FORMAT_PDFX:
        return new PDFGenerator();
      case FORMAT_PDFUA:
        // PDF/UA output is tagged output
        props.setProperty("pdf-tagged-output", "true");
        return new PDFGenerator();
      case FORMAT_PDFA:
        return new PDFAGenerator();
      case FORMAT_HTML:
        return new FlowHTMLGenerator();
      case FORMAT_EXCEL:
      case FORMAT_XLSX:
        return new FlowLayoutGenerator(new SpreadsheetGenerator());
      case FORMAT_ODT:
        return new FlowLayoutGenerator(new ODTGenerator());
      default:
        throw new XDOException("Output format " + mFormat + " is not supported by the FO processor.");
    }
  }

  public void generate() throws XDOException
  {
    if (mData == null)
      throw new XDOException("No data is set.");
    Properties props = mProps.getRuntimeProperties();
    OutputStream out = mOut;
    boolean done = false;
    try
    {
      // An output stream given through setOutput takes precedence over a path.
      if (out == null)
      {
        if (mOutPath == null)
          throw new XDOException("No output is set.");
        out = new FileOutputStream(mOutPath);
      }
      InputStream fo = mData;
      if (mTemplate != null)
      {
        // The whole transformation result is buffered in memory and then read as the XSL-FO input.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new XSLTWrapper(props).transform(mData, mTemplate, buf);
        fo = new ByteArrayInputStream(buf.toByteArray());
      }
      // FO output copies the XSL-FO unformatted; without a template that is the data as given.
      if (mFormat == FORMAT_FO)
      {
        fo.transferTo(out);
        // Marked done so the finally block keeps the file.
        done = true;
        return;
      }
      Generator gen = createGenerator(props);
      gen.setProperties(props);
      if (props.getProperty("xdo-locale") != null)
        gen.setLocale(props.getProperty("xdo-locale"));
      gen.setCoordinateSystem(Generator.COORDINATE_UPPER_LEFT);
      gen.open(out);
      // Kept in the field so cancelProcess can reach the running tree.
      mTree = new AreaTree(gen, props);
      mTree.setCancelledTime(mCancelled);
      FOHandler handler = new FOHandler(mTree);
      XDOSAXParser parser = new XDOSAXParser(props);
      parser.setValidationMode(false);
      parser.setPreserveWhitespace(true);
      parser.setDocumentHandler(handler);
      try
      {
        parser.parse(new InputSource(fo));
      }
      catch (FOHandler.LimitPageException e)
      {
        // Reaching the page limit only stops parsing; the pages laid out so far are still closed
        // and kept.
        Logger.log(e.getMessage(), Logger.STATEMENT);
      }
      gen.close();
      done = true;
    }
    catch (XDOException e)
    {
      // Rethrown unchanged; ProcessCancelledException is unchecked, so without its own catch it
      // would be wrapped by the RuntimeException catch below.
      throw e;
    }
    catch (ProcessCancelledException e)
    {
      throw e;
    }
    catch (SAXException e)
    {
      throw new XDOException(e);
    }
    catch (IOException e)
    {
      throw new XDOException(e);
    }
    catch (RuntimeException e)
    {
      Logger.log(e);
      throw new XDOException(e);
    }
    finally
    {
      // Only a stream opened here from the path is closed; a caller's stream stays open.
      if (mOut == null && out != null)
        try
        {
          out.close();
        }
        catch (IOException e)
        {
          // A close failure is logged, not thrown, so it cannot hide an exception already on its
          // way out.
          Logger.log(e);
        }
      // a failed run leaves no partial file behind
      if (mOut == null && out != null && !done)
        new File(mOutPath).delete();
    }
  }
}
