package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

/**
 * A block transfer with a device-dependent bitmap (old metafiles): not drawn.
 */
public class META_BITBLT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    // Logged for each record and skipped; nothing is written for it.
    Logger.log("WARNING: Unsupported func: META_BITBLT", Logger.ERROR);
  }
}
