package oracle.xdo.template.online.dms.common.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.XDODmsException;
import oracle.xdo.template.online.dms.formula.DataField;

/**
 * The link of a template item. The URL text may hold field bindings {/path/FIELD} (or {FIELD},
 * relative to the item's context path), filled in per row with the URL-encoded value, and server
 * references ${key}, filled in with the server URL registered under that key.
 */
public class UrlProperty
{
  private final String mUrl;
  private final String mContextPath;
  private final BusinessContext mBusinessContext;
  /** the URL as literal text and binding parts: bindings are the field paths */
  private final List<String> mParts = new ArrayList<String>();
  private final List<Boolean> mIsBinding = new ArrayList<Boolean>();
  private final Set<String> mBindingFields = new LinkedHashSet<String>();
  private final Map<String, DataField> mDataFields = new HashMap<String, DataField>();
  private String mTextDecorationStyle = null;

  public UrlProperty(String url, String contextPath, BusinessContext businessContext) throws XDODmsException
  {
    mUrl = url;
    mContextPath = contextPath;
    mBusinessContext = businessContext;
    int i = 0;
    StringBuilder text = new StringBuilder();
    while (i < url.length())
    {
      char c = url.charAt(i);
      // A "$" not followed by "{" is literal text.
      boolean server = c == '$' && i + 1 < url.length() && url.charAt(i + 1) == '{';
      if (c == '{' || server)
      {
        int start = server ? i + 2 : i + 1;
        // There is no nesting: the first "}" after the opening ends the name, and a missing one
        // fails the whole URL.
        int end = url.indexOf('}', start);
        if (end < 0)
          throw new XDODmsException("Unclosed binding in URL: " + url);
        String name = url.substring(start, end).trim();
        if (server)
        {
          String serverUrl = businessContext.getServerURL(name);
          if (serverUrl == null)
            throw new XDODmsException("No server URL registered for " + name + " in URL: " + url);
          // Server URLs are filled in once, here, and join the surrounding literal text; they are
          // not encoded per row.
          text.append(serverUrl);
        }
        else
        {
          addPart(text.toString(), false);
          text.setLength(0);
          // A name without a leading "/" is joined to the context path: context "/DATA/ROW" with
          // {ID} gives "/DATA/ROW/ID". With no context path, the name stays as written.
          String path = name.startsWith("/") || contextPath == null ? name : contextPath + "/" + name;
          addPart(path, true);
          mBindingFields.add(path);
        }
        i = end + 1;
        continue;
      }
      text.append(c);
      i++;
    }
    addPart(text.toString(), false);
  }

  private void addPart(String part, boolean binding)
  {
    // Empty literal text is dropped, while every binding gets a part, so mParts and mIsBinding
    // stay the same length and in step.
    if (!binding && part.isEmpty())
      return;
    mParts.add(part);
    mIsBinding.add(binding);
  }

  public String getUrl()
  {
    return mUrl;
  }

  public String getContextPath()
  {
    return mContextPath;
  }

  public Set<String> getBindingFields()
  {
    return mBindingFields;
  }

  /** The URL has bindings and the data model knows every bound field. */
  public boolean isBindingsValid()
  {
    // A URL with no bindings is reported as not valid.
    if (mBindingFields.isEmpty())
      return false;
    for (String f : mBindingFields)
      if (mBusinessContext.getFieldType(f) == null)
        return false;
    return true;
  }

  /** Binds the data of one bound field; it is found by its field ID. */
  public void bindDataField(DataField dataField)
  {
    // The field ID must equal the bound path as joined in the constructor, or getUrlReferenceAt
    // leaves that binding empty.
    mDataFields.put(dataField.getFieldID(), dataField);
  }

  /** The URL of one row, its bindings filled in with that row's values. */
  public String getUrlReferenceAt(int rowIndex)
  {
    StringBuilder sb = new StringBuilder();
    for (int k = 0; k < mParts.size(); k++)
    {
      if (!mIsBinding.get(k))
      {
        sb.append(mParts.get(k));
        continue;
      }
      DataField df = mDataFields.get(mParts.get(k));
      String v = (df == null || df.isEmptyOrNull(rowIndex)) ? "" : df.getString(rowIndex);
      try
      {
        // Only bound values are URL-encoded, so a value "A B" becomes "A+B".
        sb.append(URLEncoder.encode(v, "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
        sb.append(v);
      }
    }
    return sb.toString();
  }

  public void setTextDecorationStyle(String style)
  {
    mTextDecorationStyle = style;
  }

  public String getTextDecorationStyle()
  {
    return mTextDecorationStyle;
  }
}
