package oracle.xdo.template.online.dms.service.render;

import oracle.xdo.template.online.dms.api.IRenderer;
import oracle.xdo.template.online.dms.api.IViewContext;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.XDODmsException;

/**
 * Base of the renderers of a component: the business context and context path it renders in,
 * and the file it writes to when no output stream is given.
 */
public abstract class Renderer implements IRenderer
{
  protected BusinessContext mBusinessContext;
  protected String mContextPath;
  protected String mOutputFilePath;

  protected Renderer(BusinessContext businessContext)
  {
    mBusinessContext = businessContext;
    // A null business context leaves the context path null.
    mContextPath = businessContext == null ? null : businessContext.getContextPath();
  }

  /**
   * The three steps are package-private, so only renderers in this package can implement them.
   */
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
    // Either separator counts, so a dot in a directory name is not taken for an extension:
    // "out.d/report" and "list" give "out.d/report_list".
    int slash = Math.max(outputFilePath.lastIndexOf('/'), outputFilePath.lastIndexOf('\\'));
    int dot = outputFilePath.lastIndexOf('.');
    String base = dot > slash ? outputFilePath.substring(0, dot) : outputFilePath;
    return base + "_" + kind;
  }
}
