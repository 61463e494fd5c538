package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

/**
 * Device dependent bitmap transfers are not converted.
 */
public class META_BITBLT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output) {;}
}
