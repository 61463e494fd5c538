/*
 * Terminating record that emits nothing; its constructor passes (short)0, null and 3 to init.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public class META_EOF extends WMFRecordHandler
{
  public META_EOF() {super.init((short)0, null, 3);}

  @Override
  public void process(SVGWriter output) {;}
}
