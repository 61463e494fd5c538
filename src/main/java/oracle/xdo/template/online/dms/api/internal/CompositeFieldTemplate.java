package oracle.xdo.template.online.dms.api.internal;

import java.util.List;

/**
 * A field built of several fields (data fields and formula fields) shown together.
 */
public interface CompositeFieldTemplate extends ComponentTemplate
{
  /**
   * The plain data fields. The formula fields are returned separately.
   */
  List<FieldTemplate> getDataFields();

  List<FieldTemplate> getFormulaFields();
}
