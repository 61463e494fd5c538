package oracle.xdo.template.mobile.dms.common;

import oracle.xdo.template.mobile.dms.api.internal.IComponentData;
import oracle.xdo.template.mobile.dms.api.internal.Template;

/**
 * How the FO renderers of a report reach the data of each template.
 */
public interface IViewAccessor
{
  /** The data of a template: the records at its context path, with its filters. */
  IComponentData getComponentData(Template template);
}
