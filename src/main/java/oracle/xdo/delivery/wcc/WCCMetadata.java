/*
 * Collects custom check-in metadata as name/value pairs that the WCC handler logs and copies into
 * its binder.
 */
package oracle.xdo.delivery.wcc;

import java.util.Hashtable;

/**
 * 
 * WCC metadata 
 * 
 *
 */
public class WCCMetadata
{
    private Hashtable WCCProperties = new Hashtable();


    public WCCMetadata(){

    }    
    
    public void setDocumentProperties(String name, String value)
    {
        // Hashtable rejects a null name or value with a NullPointerException; setting an existing
        // name replaces its value.
        this.WCCProperties.put(name, value);
    }
    
    public Hashtable getDocuemntProperties()
    {
        return WCCProperties;
    }
}
