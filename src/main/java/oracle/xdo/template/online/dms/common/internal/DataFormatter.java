package oracle.xdo.template.online.dms.common.internal;

import java.util.Locale;
import java.util.logging.Logger;

import oracle.xdo.template.online.dms.common.DMSLoggerManager;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.formula.DataField;

/**
 * Formats the text of a value by a format mask written in a style: "oracle" (database masks, the
 * default) or "ms" (template masks). A mask that names a field (a path starting with "/") is a
 * dynamic mask: each row's mask is read from that field.
 */
public abstract class DataFormatter implements IData
{
  protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.online.dms.common.internal");

  protected TYPE mType;
  protected String mFormatMask;
  protected String mFormatStyle;
  /** the style and the value kind, such as oracle_date or ms_number */
  protected String mFormatStyleType;
  protected Locale mLocale;
  /** the field holding the masks of a dynamic mask */
  protected DataField mDynamicMaskingView = null;

  public DataFormatter(TYPE type, String formatMask, String formatStyle)
  {
    this(type, formatMask, formatStyle, null);
  }

  public DataFormatter(TYPE type, String formatMask, String formatStyle, Locale locale)
  {
    mType = type;
    mFormatMask = formatMask;
    // A null or empty style means "oracle".
    mFormatStyle = (formatStyle == null || formatStyle.length() == 0) ? "oracle" : formatStyle;
    // The value kind has only two forms: DATE gives "_date" and any other type gives "_number", so
    // style "ms" with a DATE gives "ms_date".
    mFormatStyleType = mFormatStyle + (type == TYPE.DATE ? "_date" : "_number");
    // A null locale means the JVM default locale.
    mLocale = locale != null ? locale : Locale.getDefault();
  }

  public abstract String apply(String dataValue);

  public abstract String apply(String dataValue, Locale locale);

  public abstract void updateLocale(Locale locale);

  public abstract String applyDynamicMask(String dataValue, int viewFieldIndex);

  public abstract String applyDynamicMask(String dataValue, Locale locale, int viewFieldIndex);

  public String getFormatMask()
  {
    return mFormatMask;
  }

  public String getFormatStyle()
  {
    return mFormatStyle;
  }

  public boolean isDynamicFormatMask()
  {
    // A null mask is never dynamic.
    return mFormatMask != null && mFormatMask.startsWith("/");
  }

  /** The field (a data field view or an expression field) that holds the dynamic masks. */
  public void setDynamicMaskingView(DataField maskingView)
  {
    mDynamicMaskingView = maskingView;
  }

  /** The mask of one row of the masking field, or null. */
  protected String getDynamicMaskAt(int viewFieldIndex)
  {
    // A row outside the masking field, an empty cell or no masking field gives null, never an
    // exception.
    if (mDynamicMaskingView == null || viewFieldIndex < 0 || viewFieldIndex >= mDynamicMaskingView.size()
        || mDynamicMaskingView.isEmptyOrNull(viewFieldIndex))
      return null;
    return mDynamicMaskingView.getString(viewFieldIndex);
  }
}
