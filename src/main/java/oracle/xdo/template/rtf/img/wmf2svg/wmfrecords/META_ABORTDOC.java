package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

/**
 * Abort document record; nothing to emit.
 */
public class META_ABORTDOC extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output) {;}
}
