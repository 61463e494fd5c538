/*
 * Reads the first data word but, having only a default branch, returns without output for every
 * value.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public class META_ESCAPE extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    int i = mData[0];

    switch (i)
    {
      default:
        return;
    }
  }
}
