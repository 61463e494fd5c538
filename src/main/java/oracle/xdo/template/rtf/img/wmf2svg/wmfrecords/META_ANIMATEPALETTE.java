package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

/**
 * Palette animation does not affect the SVG output, so this record is ignored.
 */
public class META_ANIMATEPALETTE extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output) {;}
}
