package oracle.xdo.template.fo;

import java.util.Hashtable;

/**
 * Registry of the ids of formatting objects: the page (and its number format) each id was laid
 * out on, and the positions of link destinations, for page-number-citation and internal links.
 */
public class IDManager
{
  /** Where an id was placed. */
  public static class IDInfo
  {
    public int mPage;
    public String mFormat;
    public float mX;
    public float mY;

    IDInfo(int page, String format)
    {
      mPage = page;
      mFormat = format;
    }
  }

  private Hashtable<String, IDInfo> mIds = new Hashtable<String, IDInfo>();

  /** Records the page of id; the first placement wins. */
  public void registerId(String id, int page, String format)
  {
    // A null id is ignored; a second registration keeps the first page and format.
    if (id == null || mIds.containsKey(id))
      return;
    mIds.put(id, new IDInfo(page, format));
  }

  /** Records the page an id was finally put on. */
  public void setPage(String id, int page)
  {
    IDInfo info = getIDInfo(id);
    // An unregistered id is ignored.
    if (info != null)
      info.mPage = page;
  }

  public void unregisterId(String id)
  {
    if (id != null)
      mIds.remove(id);
  }

  public IDInfo getIDInfo(String id)
  {
    // Hashtable rejects null keys, hence the null checks in this class.
    return id == null ? null : mIds.get(id);
  }

  public boolean isRegistered(String id)
  {
    return id != null && mIds.containsKey(id);
  }
}
