package oracle.xdo.template.mobile.dms.api;

import java.io.OutputStream;

import oracle.xdo.template.mobile.dms.common.XDODmsException;

/**
 * Renders a view of a template.
 */
public interface IRenderer
{
  /**
   * What a renderer produces: a list, a chart, or a table in FO.
   */
  public static enum OUTPUT_TYPE
  {
    IR_LIST, IR_CHART, FO_TABLE
  };

  /**
   * @param outputStream where the output goes
   * @param viewContext the viewer's settings
   */
  void render(OutputStream outputStream, IViewContext viewContext) throws XDODmsException;

  /**
   * Which of these kinds of output this renderer writes.
   */
  OUTPUT_TYPE getOutputType();
}
