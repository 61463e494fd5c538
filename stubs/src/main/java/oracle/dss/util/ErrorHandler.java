/*
 * Plain stand-in for the outside chart renderer (oracle.dss), written from its callers in
 * template.rtf.img.dvt and template.mobile.dms.dvt. It draws nothing.
 */
package oracle.dss.util;

public interface ErrorHandler {
    void error(Throwable ex, String handler, String message);

    void log(String message, String data, String handler);

    void trace(String traceString, String obj2, String obj3);
}
