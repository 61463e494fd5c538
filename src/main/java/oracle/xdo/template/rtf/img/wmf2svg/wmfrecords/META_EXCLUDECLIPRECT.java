/*
 * Leaves clipping unchanged and only logs, at ERROR level, a warning naming this record with its
 * type in hex.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public class META_EXCLUDECLIPRECT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    Logger.log("WARNING: Unsupported func: META_EXCLUDECLIPRECT ["+"0x"+Integer.toHexString(mType)+"]", Logger.ERROR);
  }
}
