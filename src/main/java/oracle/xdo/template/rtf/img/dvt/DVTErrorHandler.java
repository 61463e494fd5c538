/*
 * Routes DVT library errors, messages and traces into the application Logger, each prefixed with
 * "[dvt]". Errors are logged at ERROR level together with the throwable; the other two go at
 * STATEMENT level.
 */
package oracle.xdo.template.rtf.img.dvt;

import oracle.dss.util.ErrorHandler;
import oracle.xdo.common.log.Logger;

public class DVTErrorHandler implements ErrorHandler {

    public void error(Throwable ex, String handler, String message) {
        Logger.log("[dvt]"+ex+" "+handler+" "+message,Logger.ERROR);     
        Logger.log(ex, Logger.ERROR);
    }

    public void log(String message, String data, String handler) {
        Logger.log("[dvt]"+message+" "+data+" "+handler,Logger.STATEMENT);
    }

    public void trace(String traceString, String obj2, String obj3) {
        Logger.log("[dvt]"+traceString+" "+obj2+" "+obj3,Logger.STATEMENT);
    }

}
