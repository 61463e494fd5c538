package oracle.xdo.delivery;

import java.util.Hashtable;

/**
 * Access to the typed properties of a delivery component. A property key carries its
 * type after a colon, e.g. "HOST:String" or "PORT:Integer".
 */
public interface PropertyHandler
{
  Hashtable getProperties();

  Object getProperty(String pName);

  /** Returns the value as a string, or null when it is not set. */
  String getStringProperty(String pName);

  /** Returns true only when the value is Boolean.TRUE or the string "true". */
  boolean getBooleanProperty(String pName);

  /**
   * pDefault is returned when the value is unset or reads as neither true nor false.
   */
  Boolean getBooleanProperty(String pName, boolean pDefault);

  /** Returns the value as an Integer, or -1 when it is not set. */
  Integer getIntegerProperty(String pName);

  /**
   * pDefault is returned when the value is unset or unreadable as an integer.
   */
  Integer getIntegerProperty(String pName, int pDefault);

  /**
   * In DeliveryComponent a null name or value is ignored.
   */
  void addProperty(String pName, Object pValue);
}
