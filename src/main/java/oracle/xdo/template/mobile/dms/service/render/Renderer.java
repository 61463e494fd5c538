package oracle.xdo.template.mobile.dms.service.render;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.template.mobile.dms.api.IRenderer;
import oracle.xdo.template.mobile.dms.api.IViewContext;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;

/**
 * Base of the renderers of a component: the business context and context path it renders in,
 * the file it writes to when no output stream is given, and the writer it writes with.
 */
public abstract class Renderer implements IRenderer
{
  protected BusinessContext mBusinessContext;
  protected String mContextPath;
  protected String mOutputFilePath;
  /** The writer of the output being rendered. */
  protected XMLStreamWriter mXmlStreamWriter;

  protected Renderer(BusinessContext businessContext)
  {
    mBusinessContext = businessContext;
    // A null context gives a null context path.
    mContextPath = businessContext == null ? null : businessContext.getContextPath();
  }

  /**
   * Renders into the stream (into the output file when the stream is null): prepares, renders
   * and finishes (which ends the document) through one writer.
   */
  public void render(OutputStream outputStream, IViewContext viewContext) throws XDODmsException
  {
    OutputStream os = outputStream;
    try
    {
      // The output file is used only when the caller passes no stream.
      if (os == null)
      {
        if (mOutputFilePath == null)
          throw new XDODmsException("No output stream and no output file");
        os = new FileOutputStream(mOutputFilePath);
      }
      // A new writer is made on each call and replaces the previous one.
      mXmlStreamWriter = DMSXmlUtil.createXmlStreamWriter(os);
      // The order matters: postRender ends the document this writer started.
      preRender(viewContext);
      render(viewContext);
      postRender(viewContext);
    }
    catch (IOException e)
    {
      throw new XDODmsException("Cannot write " + mOutputFilePath, e);
    }
    finally
    {
      // Only a stream opened here is closed; a stream the caller passed in stays open.
      if (outputStream == null && os != null)
        try
        {
          os.close();
        }
        catch (IOException e)
        {
          // closed as far as it goes
        }
    }
  }

  abstract void preRender(IViewContext viewContext) throws XDODmsException;

  abstract void render(IViewContext viewContext) throws XDODmsException;

  abstract void postRender(IViewContext viewContext) throws XDODmsException;

  /** The file to write to when render gets no stream; null when none was set. */
  public String getOutputFilePath()
  {
    return mOutputFilePath;
  }

  public void setOutputFilePath(String outputFilePath)
  {
    mOutputFilePath = outputFilePath;
  }

  /**
   * The output path for one kind of output: the path without its extension, then "_" and the
   * kind, e.g. "out/report.xml" and "list" give "out/report_list".
   */
  protected String convertOutputFilePath(String outputFilePath, String kind)
  {
    // Both separator kinds are checked. A dot counts as the extension only after the last
    // separator, e.g. "out.d/report" gives "out.d/report_list".
    int slash = Math.max(outputFilePath.lastIndexOf('/'), outputFilePath.lastIndexOf('\\'));
    int dot = outputFilePath.lastIndexOf('.');
    String base = dot > slash ? outputFilePath.substring(0, dot) : outputFilePath;
    return base + "_" + kind;
  }
}
