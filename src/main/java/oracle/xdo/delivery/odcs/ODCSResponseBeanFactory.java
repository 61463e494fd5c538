package oracle.xdo.delivery.odcs;

import java.util.List;

/**
 * The beans the service's JSON replies are read into (field names are the JSON names).
 */
public class ODCSResponseBeanFactory
{
  /**
   * One entry of a folder listing: a folder or a file.
   */
  public static class ResourceDetails
  {
    /**
     * Gson fills these fields by name, not through setters, so renaming a field stops that JSON
     * value from being read.
     */
    private String type;
    private String id;
    private String name;

    public String getType()
    {
      return type;
    }

    public String getId()
    {
      return id;
    }

    public String getName()
    {
      return name;
    }
  }

  /**
   * A folder listing.
   */
  public static class ItemList
  {
    /**
     * Null when the reply has no items array.
     */
    private List<ResourceDetails> items;

    public List<ResourceDetails> getItems()
    {
      return items;
    }
  }

  /**
   * The file an upload created.
   */
  public static class FileDetails
  {
    private String type;
    private String id;
    private String name;
    /**
     * The field name must match the JSON name exactly, including the capital ID.
     */
    private String parentID;
    private String version;
    /**
     * Kept as the string the service sends; toString prints it unchanged.
     */
    private String size;

    public String getId()
    {
      return id;
    }

    public String getName()
    {
      return name;
    }

    public String getParentID()
    {
      return parentID;
    }

    public String getVersion()
    {
      return version;
    }

    public String toString()
    {
      // Fields that are null print as "null".
      return type + " " + name + " (id " + id + ", version " + version + ", " + size
        + " bytes) in folder " + parentID;
    }
  }

  /**
   * The result of an upload: the file's details and the HTTP status the service answered with.
   */
  public static class StatusResponse
  {
    private FileDetails mDetails;
    /**
     * Stays 0 until setClientErrorCode is called.
     */
    private int mClientErrorCode;

    public StatusResponse()
    {
    }

    public void setDetails(FileDetails pDetails)
    {
      mDetails = pDetails;
    }

    public FileDetails getDetails()
    {
      return mDetails;
    }

    public void setClientErrorCode(int pCode)
    {
      mClientErrorCode = pCode;
    }

    public int getClientErrorCode()
    {
      return mClientErrorCode;
    }
  }
}
