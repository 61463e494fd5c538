package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.SimpleProperties;

/**
 * fo:region-body, -before, -after, -start and -end of a simple page master.
 */
public class FORegion extends FOObject
{
  public String mType;

  public FORegion(String type)
  {
    mType = type;
  }

  public void init(FOObject parentObj, SimpleProperties prop)
  {
    super.init(parentObj, prop);
  }

  /** The region-name static content is bound to (default xsl-region-body etc.). */
  public String getRegionName()
  {
    // With no region-name, a region-before binds to flow-name "xsl-region-before".
    return mProperties.getProperty(AttrKey.FO_REGION_NAME, "xsl-" + mType);
  }
}
