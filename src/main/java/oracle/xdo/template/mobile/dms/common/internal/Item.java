/*
 * Contract for an object with named string attributes, readable one by one or as a map, plus a
 * separate CSS attribute map.
 */
package oracle.xdo.template.mobile.dms.common.internal;

import java.util.Map;

public interface Item
{
        public String getAttribute( String name);
        public void setAttribute( String name, String value);
        public Map<String, String> getAttributes();
        public Map<String, String> getCSSAttributes();
        public boolean hasAttribute();          
}
