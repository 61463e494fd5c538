/*
 * Element carrying string attributes, which it gets and sets by name, with separate maps for plain
 * and CSS attributes.
 */
package oracle.xdo.template.online.dms.common.internal;

import java.util.Map;

public interface Item {

    // helper methods
    public String getAttribute(String name);

    public void setAttribute(String name, String value);

    public Map<String, String> getAttributes();

    public Map<String, String> getCSSAttributes();

    public boolean hasAttribute();
}
