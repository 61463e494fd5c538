package oracle.xdo.common.log;

/**
 * This interface defines interface methods for logging messages.
 * logging is achieved by implementing this method and passing an object
 * of this type during Logging Initialization.
 */
public interface XDOLog extends XDOLogConstants
{
    /**
     * Levels passed to these methods come from XDOLogConstants, where higher means more severe.
     * Logger passes a null pObject for messages that have no owner.
     */
    public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/common/log/XDOLog.java /main/6 2009/08/06 09:22:31 jdoe Exp $";

    /**
     * Used to set the log level for the task
     */
    public void setLevel(int pLevel);


    /**
     * Used to get the log level for the task
     */
    public int getCurrentLevel();

    /**
     * Sets the log modules for the task (Classenames/Groupnames)
     */
    public void setModule(String pModules);

    /**
     * Writes the log messages with the following parameters
     *
     */
    public void write(Object pObject, String pMessage, int pLogLevel);

    /**
     * Writes the log messages with the following parameters
     */
    public void write(String pMessage, int pLogLevel);

    /**
     * Writes the log messages in the specified language with the following parameters
     *
     */
    public void write(String pMsgID, int pLogLevel, Object[] params);

    /**
     * Returns true if the logging level is enabled.
     */
    public boolean isEnabled(int pLogLevel);
}
