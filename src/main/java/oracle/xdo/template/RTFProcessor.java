/*
 * Reads the whole template into memory, checks its tables for the eText setting, and either
 * compiles it with the EFT compiler or parses it as RTF into a template that writes XSL-FO as
 * UTF-8 text. Input and output may be streams or paths, and only streams opened here from paths
 * are closed here.
 */
package oracle.xdo.template;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.eft.EFTCompiler;
import oracle.xdo.template.eft.EFTTableReader;
import oracle.xdo.template.eft.func.ParseException;
import oracle.xdo.template.rtf.RTFReader;
import oracle.xdo.template.rtf.RTFTemplateParser;

/**
 * Converts an RTF template into an XSL stylesheet: a layout template into an XSL-FO stylesheet
 * (FOProcessor formats XML data with it), an eText template (its setup table names the
 * TEMPLATE TYPE) into the stylesheet of the EFT generator.
 * <pre>
 *   java oracle.xdo.template.RTFProcessor template.rtf template.xsl
 * </pre>
 */
public class RTFProcessor
{
  private InputStream mIn;
  private String mInPath;
  private OutputStream mOut;
  private String mOutPath;
  private Properties mConfig;

  public RTFProcessor(String path)
  {
    mInPath = path;
  }

  public RTFProcessor(InputStream in)
  {
    mIn = in;
  }

  public void setConfig(Properties config)
  {
    mConfig = config;
  }

  public void setOutput(String path)
  {
    mOutPath = path;
  }

  public void setOutput(OutputStream out)
  {
    mOut = out;
  }

  public void process() throws XDOException, IOException
  {
    byte[] rtf;
    InputStream in = (mIn != null) ? mIn : new FileInputStream(mInPath);
    try
    {
      // Read into memory because the bytes are read twice, once by isETextTemplate and once by the
      // compiler or parser.
      rtf = in.readAllBytes();
    }
    finally
    {
      if (mIn == null)
        in.close();
    }
    OutputStream out = (mOut != null) ? mOut : new FileOutputStream(mOutPath);
    try
    {
      if (isETextTemplate(rtf))
      {
        EFTCompiler.compile(new ByteArrayInputStream(rtf), out);
        // The finally block still runs, so a file output is closed.
        return;
      }
      RTFTemplateParser parser = new RTFTemplateParser(mConfig);
      new RTFReader(new ByteArrayInputStream(rtf)).parse(parser);
      // finish must run before getTemplate so the parsed template is complete.
      parser.finish();
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
      parser.getTemplate().writeFO(pw);
      // Flushed, not closed, so a caller's stream stays open.
      pw.flush();
    }
    catch (ParseException e)
    {
      throw new XDOException(e);
    }
    catch (RuntimeException e)
    {
      Logger.log(this, e);
      throw new XDOException(e);
    }
    finally
    {
      if (mOut == null)
        out.close();
    }
  }

  /**
   * Whether a table row of the template starts with the &lt;TEMPLATE TYPE&gt; setting.
   */
  static boolean isETextTemplate(byte[] rtf) throws IOException
  {
    Vector tables = EFTTableReader.readTables(new ByteArrayInputStream(rtf));
    for (int t = 0; t < tables.size(); t++)
    {
      Vector rows = (Vector) tables.elementAt(t);
      for (int r = 0; r < rows.size(); r++)
      {
        Vector cells = (Vector) rows.elementAt(r);
        // The first cell is trimmed, its whitespace runs reduced to one space and upper-cased, so
        // "<template   type>" matches too.
        if (cells.size() > 0
            && "<TEMPLATE TYPE>".equals(((String) cells.elementAt(0)).trim().replaceAll("\\s+", " ").toUpperCase()))
          return true;
      }
    }
    return false;
  }

  public static void main(String[] args) throws Exception
  {
    // Exactly two arguments are needed: the RTF template and the XSL output path.
    if (args.length != 2)
    {
      System.err.println("Usage: java oracle.xdo.template.RTFProcessor <rtf template> <xsl output>");
      return;
    }
    RTFProcessor p = new RTFProcessor(args[0]);
    p.setOutput(args[1]);
    p.process();
  }
}
