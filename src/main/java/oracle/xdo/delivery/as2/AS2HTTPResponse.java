/*
 * Gives AS2 responses read from an HTTP stream their own type without adding behavior, leaving any
 * handling of the stream to the AS2Response constructor.
 */
package oracle.xdo.delivery.as2;

import java.io.InputStream;
import java.util.Hashtable;

import oracle.xdo.XDOException;

public class AS2HTTPResponse extends AS2Response {
  /**
   * Constructor
   *
   * @param is         : Input stream
   * @param properties : Properties
   */
    public AS2HTTPResponse(InputStream is, String pRequestMethod,
                           Hashtable properties) 
        throws XDOException {
        // Passes all three arguments through unchanged, so any XDOException thrown here comes from
        // the superclass constructor.
        super(is, pRequestMethod, properties);
    }
}
