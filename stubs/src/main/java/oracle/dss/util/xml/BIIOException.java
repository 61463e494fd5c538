/*
 * Plain stand-in for the outside chart renderer (oracle.dss), written from its callers in
 * template.rtf.img.dvt and template.mobile.dms.dvt. It draws nothing.
 */
package oracle.dss.util.xml;

public class BIIOException extends Exception {
    public BIIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
