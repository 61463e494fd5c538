package oracle.xdo.common.log;

/**
 * This interface defines various constants used in the implementation classes for
 * logging messages. It also defines constants for various logging levels that users
 * can set when performing logging.
 * Also defines Constants for kind of log messages. possible values are:
 * <ul>
 * <li> ERROR - logging error messages.</li>
 * <li> EXCEPTION - logging exception messages.</li>
 * <li> PROCEDURE - logging procedure start/end messages.</li>
 * <li> STATEMENT - logging statements.</li>
 * <li> EVENT - logging important events.</li>
 * <li> OFF - To turn Logging OFF.</li>
 * </ul>
 */

public interface XDOLogConstants
{
    /**
     * Higher values are more severe. Filters compare with >=, so a threshold of EVENT (3) admits
     * EVENT, EXCEPTION, ERROR and UNEXPECTED. A threshold of OFF (0) disables output.
     */
    public static final String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/common/log/XDOLogConstants.java,v 1.4 2007/08/08 21:45:58 rroe Exp $";

    /**
     * Constant for unexpected error level
     */
    public static final int UNEXPECTED = 6;

    /**
     * Constant for error level
     */
    public static final int ERROR = 5;

    /**
     * Constant for exception log level
     */
    public static final int EXCEPTION = 4;

    /**
     * Constant for log level EVENT
     */
    public static final int EVENT = 3;

    /**
     * Constant for log level PROCEDURE
     */
    public static final int PROCEDURE = 2;

    /**
     * Constant for log level STATEMENT
     */
    public static final int STATEMENT = 1;

    /**
     * Constant for log level OFF
     */
    public static final int OFF = 0;
}
