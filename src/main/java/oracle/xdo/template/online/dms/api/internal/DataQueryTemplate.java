package oracle.xdo.template.online.dms.api.internal;

import java.util.Set;

import oracle.xdo.template.online.dms.common.BusinessContext;

/**
 * A data query as a template: the fields it reads in its business context.
 */
public interface DataQueryTemplate
{
  /**
   * The paths of the fields the query reads. Being a set, each path appears once.
   */
  Set<String> getUsedDataFields();

  BusinessContext getBusinessContext();
}
