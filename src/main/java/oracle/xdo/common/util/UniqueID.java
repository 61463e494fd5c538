/*
 * Hands out a stable string id per object, starting from its identity hash code; lookup is by
 * equals, so equal objects share an id.
 */
package oracle.xdo.common.util;

import java.util.HashMap;

public final class UniqueID {
    private HashMap<Object, String> mMap = new HashMap<Object, String>();
    private HashMap<String, Object> mIDMap = new HashMap<String, Object>();

    public String getID(Object obj) {
        String id = mMap.get( obj );
        if ( id == null ) {
            int code = System.identityHashCode(obj);
            // If we do not have the id, make it
            do {
                // On a clash the number rises by one until unused: if "100" is taken, "101" is
                // tried.
                id = String.valueOf(code++);
            } while ( mIDMap.get(id) != null );
            mMap.put( obj, id );
            mIDMap.put( id, obj );
        }
        return id;
    }
}
