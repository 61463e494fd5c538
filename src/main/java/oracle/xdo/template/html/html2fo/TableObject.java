/*
 * Base for table parts that hold cell-level properties in mCellAttrs and pass them down toward the
 * cells. setCellAttribute expands a shorthand into longhand properties before storing them.
 * toString(Hashtable) folds a parent's properties in, then renders through the subclass's
 * toString.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;
import java.util.Iterator;

/** HTML2FO - TableObject class
 *
 * abstract
 */
public abstract class TableObject extends FormattingObject
{
    protected Hashtable mCellAttrs = new Hashtable();

    public TableObject(String name, Hashtable attrs, StyleSheetManager ssm) {
        super(name, attrs, ssm);
    }

    /**
     * Inherited keys only fill gaps, so a value set on this object beats its parent's. mCellAttrs
     * is updated in place, so merged keys stay for later calls.
     */
    protected String toString(Hashtable cellAttrs) {
        Iterator iter = cellAttrs.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (!mCellAttrs.containsKey(key))
                mCellAttrs.put(key, cellAttrs.get(key));
        }
        return toString();
    }

    public abstract String toString();

    protected void setCellAttribute(String name, String value) {
        setCellAttribute(name, value, true);
    }

    protected void setCellAttribute(String name, String value, boolean override) {
        // Null or empty names and values are ignored.
        if (name == null || name.length() == 0 || value == null || value.length() == 0)
            return;
        Hashtable expanded = StyleSheetManager.expandShorthandProperties(name, value);
        if (expanded != null && expanded.size() > 0) {
            Iterator iter = expanded.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if (!mCellAttrs.containsKey(key) || override)
                    mCellAttrs.put(key, expanded.get(key));
            }
        }
    }

    protected String getCellAttribute(String name) {
        Object value = mCellAttrs.get(name);
        if (value instanceof String)
            return (String) value;
        return null;
    }
}
