package oracle.xdo.template.mobile.dms.service.impl;

import java.util.Locale;
import java.util.Map;

import oracle.xdo.template.mobile.dms.api.IViewContext;
import oracle.xdo.template.mobile.dms.api.internal.ComponentTemplate;
import oracle.xdo.template.mobile.dms.api.internal.IComponentData;
import oracle.xdo.template.mobile.dms.api.internal.Template;

/**
 * What a view is rendered for: the data, the template, the locale and time zone, and the
 * parameters of the request (none when null).
 */
public class ViewContext implements IViewContext
{
  private final IComponentData mComponentData;
  private final Template mTemplate;
  private final Locale mLocale;
  private final String mTimeZoneID;
  private final Map<String, Object> mParameters;

  /**
   * Keeps every argument as passed, null included. The parameters map is held, not copied, so the
   * caller's later changes show through getParameters.
   */
  public ViewContext(IComponentData componentData, Template template, Locale locale, String timeZoneID,
                     Map<String, Object> parameters)
  {
    mComponentData = componentData;
    mTemplate = template;
    mLocale = locale;
    mTimeZoneID = timeZoneID;
    mParameters = parameters;
  }

  /** The locale and time zone are those of the template's business context. */
  public ViewContext(IComponentData componentData, ComponentTemplate template, Map<String, Object> parameters)
  {
    // The template and its business context must not be null.
    this(componentData, template, template.getBusinessContext().getLocale(),
         template.getBusinessContext().getTimeZoneID(), parameters);
  }

  public IComponentData getComponentData()
  {
    return mComponentData;
  }

  public Template getTemplate()
  {
    return mTemplate;
  }

  public Locale getLocale()
  {
    return mLocale;
  }

  public String getTimeZoneID()
  {
    return mTimeZoneID;
  }

  /**
   * Null when the request has no parameters.
   */
  public Map<String, Object> getParameters()
  {
    return mParameters;
  }
}
