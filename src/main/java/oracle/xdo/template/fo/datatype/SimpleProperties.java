/*
 * A property table that layers extra Hashtables behind its own entries, read through one view.
 * Lookups check this table first, then each table in mOtherProperties from the most recently added
 * to the oldest. get, containsKey, contains, isEmpty and size all walk that chain, and keys
 * returns an enumeration over this table's keys followed by each added table's keys in the same
 * order. put writes only to this table, and the String-keyed getProperty converts its key with
 * AttrKey.getAttrKey before delegating to the AttrKey form.
 */
package oracle.xdo.template.fo.datatype;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.log.Logger;

public class SimpleProperties extends Hashtable {
  public static final String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/template/fo/datatype/SimpleProperties.java,v 1.4 2007/08/08 21:45:57 devuser Exp $";

  /**
   * Additional property tables looked up after this one, newest first.
   */
  protected Vector mOtherProperties = null;

  public SimpleProperties() {
    this(9);
  }
  public SimpleProperties(int initialSize) {
    super(initialSize);
  }

  /**
   * Drops every added table but keeps this table's own entries, unlike clear, which empties both.
   */
  public void removeOtherProperties() {
    mOtherProperties = null;
  }

  public void addProperties(Hashtable prop) {
    if (mOtherProperties == null) {
      mOtherProperties = new Vector();
    }
    // Inserting at index 0 makes the newest table searched first, so when two added tables hold
    // the same key, get returns the newer one's value; this table's own entry still outranks both.
    mOtherProperties.insertElementAt(prop, 0);
  }

  public Enumeration propertyNames() {
    return keys();
  }

  public Enumeration keys() {
    final Enumeration myKeys = super.keys();
    // Wraps only this table's enumeration; the wrapper moves on to the added tables once it is
    // exhausted.
    return new SimplePropertiesEnum(myKeys);
  } // -- keys() Done

  public void clear() {
    super.clear();
    // Also detaches the added tables, so afterwards isEmpty is true and size is 0.
    mOtherProperties = null;
  }

  public int size() {
    // Sums the sizes without removing overlaps, e.g. 3 own entries plus added tables of 2 and 4
    // gives 9 even if some keys appear in more than one table.
    int size = super.size();
    if (mOtherProperties != null) {
      int othersSize = mOtherProperties.size();
      for (int index=0;index<othersSize;index++) {
        final Hashtable prop = (Hashtable)mOtherProperties.elementAt(index);
        size += prop.size();
      }
    }
    return size;
  } // -- size() Done

  public boolean containsKey(Object key) {
    if (super.containsKey(key)) {
      return true;
    } // else continue
    if (mOtherProperties != null) {
      int othersSize = mOtherProperties.size();
      for (int index=0;index<othersSize;index++) {
        final Hashtable prop = (Hashtable)mOtherProperties.elementAt(index);
        if (prop.containsKey(key)) {
          return true;
        } // -- if
      } // -- for
    } // -- if (mOtherProperties != null)
    return false;
  } // -- containsKey() Done

  public boolean contains(Object key) {
    // Hashtable.contains tests values, so this looks for the argument among the values of this
    // table and then of each added table.
    if (super.contains(key)) {
      return true;
    } // else continue
    if (mOtherProperties != null) {
      int othersSize = mOtherProperties.size();
      for (int index=0;index<othersSize;index++) {
        final Hashtable prop = (Hashtable)mOtherProperties.elementAt(index);
        if (prop.contains(key)) {
          return true;
        } // -- if
      } // -- for
    } // -- if (mOtherProperties != null)
    return false;
  } // -- contains() Done

  public boolean isEmpty() {
    // Reports empty only when this table and every added table are empty.
    if (!super.isEmpty()) {
      return false;
    } // else continue
    if (mOtherProperties != null) {
      int othersSize = mOtherProperties.size();
      for (int index=0;index<othersSize;index++) {
        final Hashtable prop = (Hashtable)mOtherProperties.elementAt(index);
        if (!prop.isEmpty()) {
          return false;
        } // -- if
      } // -- for
    } // -- if (mOtherProperties != null)
    return true;
  } // -- isEmpty() Done

  public String getProperty(AttrKey key, String def) {
    // A null from the lookup means no table holds the key, so the caller's default is returned.
    final String ret = getProperty(key);
    if (ret == null) {
      return def;
    }
    return ret;
  }

  public String getProperty(AttrKey key) {
    // The stored value is cast to String, so a non-String value under this key throws
    // ClassCastException.
    return (String)get(key);
  }

  public String getProperty(String key, String def) {
    final String ret = getProperty(key);
    if (ret == null) {
      return def;
    }
    return ret;
  }

  public String getProperty(String key) {
    // Logged at statement level on every call before the key is turned into an AttrKey.
    Logger.log(this, "WARNING: SIMPLE PROPS GET PROPERTY CALLED WITH STRING AS KEY!!!!", Logger.STATEMENT);
    return getProperty(AttrKey.getAttrKey(key));
  }

  public Object put(Object key, Object value) {
    // Stores only in this table; an entry here hides any value an added table has for the same
    // key.
    return super.put(key, value);
  }

  public Object get(Object key) {
    Object value = super.get(key);
    // Hashtable holds no null values, so null here means the key is absent locally; the search
    // then returns the first non-null hit among the added tables, newest first, or null if none
    // has it.
    if (value == null) {
      if (mOtherProperties != null) {
        int othersSize = mOtherProperties.size();
        for (int index=0;index<othersSize;index++) {
          final Hashtable prop = (Hashtable)mOtherProperties.elementAt(index);
          value = prop.get(key);
          if (value != null) {
            return value;
          } // -- if
        } // -- for
      } // -- if (mOtherProperties != null)
    } // -- if (value == null)
    return value;
  }

  public Enumeration elements() {
    // Probably This method is not supported
    Logger.log(this, "elements() not supported SimpleProperties", Logger.ERROR);
    return super.elements();
  }

  public synchronized Object clone() {
    // Probably This method is not supported
    Logger.log(this, "Clone() not supported SimpleProperties", Logger.ERROR);
    return super.clone();
  }


  class SimplePropertiesEnum implements Enumeration {

    /**
     * -1 means the enumeration is still on this table's own keys; a value i means it is on the
     * keys of added table i.
     */
    protected int mCurrentIndex = -1;
    protected Enumeration mCurrentEnum;

    public SimplePropertiesEnum(Enumeration currentEnum) {
      mCurrentEnum = currentEnum;
    }

    public boolean hasMoreElements() {
      boolean hasMoreElements = mCurrentEnum.hasMoreElements();
      // Loops so that empty added tables are skipped until one with keys is found or the list runs
      // out.
      while (!hasMoreElements
          && mOtherProperties != null
          && mCurrentIndex+1 < mOtherProperties.size()) {
        mCurrentIndex++;
        mCurrentEnum
            = ((Hashtable)mOtherProperties.elementAt(mCurrentIndex)).keys();
        hasMoreElements = mCurrentEnum.hasMoreElements();
      } // else continue
      return hasMoreElements;
    }

    public Object nextElement() {
      // As of now we are not checking hasMoreElement
      if (mCurrentEnum != null) {
        Object nextElement = mCurrentEnum.nextElement();
        // Advances eagerly once the current table's last key is taken, so the next table's keys
        // are ready for the following call.
        if (!mCurrentEnum.hasMoreElements()
            && mOtherProperties != null
            && mCurrentIndex+1 < mOtherProperties.size()) {
          mCurrentIndex++;
          mCurrentEnum 
              = ((Hashtable)mOtherProperties.elementAt(mCurrentIndex)).keys();
        } // -- if (!mCurrentEnum.hasMoreElements() ...
        return nextElement;
      } // -- if (mCurrentEnum != null)
      return null;
    } // nextElement() done

  } // -- End of SimplePropertiesEnum class

}
