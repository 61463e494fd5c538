package oracle.xdo.delivery.odcs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Turns the service's JSON replies into the response beans.
 */
public class ODCSJsonConverter
{
  private Gson mGson;

  /**
   * @param pStrict when false, names the beans do not know are skipped and malformed JSON is read
   *                leniently
   */
  public ODCSJsonConverter(boolean pStrict)
  {
    GsonBuilder builder = new GsonBuilder();
    if (!pStrict)
    {
      // Gson accepts relaxed JSON syntax only in this mode.
      builder.setLenient();
    }
    mGson = builder.create();
  }

  public <T> T converttoObject(String pJson, Class<T> pClass)
  {
    // Returns null when pJson is null; bad JSON raises Gson's unchecked JsonSyntaxException.
    return mGson.fromJson(pJson, pClass);
  }
}
