package oracle.xdo.delivery.external;

/**
 * Runtime.exec splits the command at whitespace, so {file} should stand as its own argument; only
 * its first occurrence is replaced.
 */
public interface ExternalDeliveryPropertyDefinitions {

    /**
     * The name of a property containing a System command to execute.  When the command is
     * executed through the Runtime class and the property should contain the string
     * {file} at the place that is substituted with the absolute path to the temporary
     * file stored in the current file system of the machine.
     *
     * The user should provide the full command with the pathname of the executable and
     * all the necessary arguments except the name of the file, which is substituted at run-time.
     * The command will be run with the default working directory and environment variables
     * from its (parent) java process.
     */
    public static final String EXTERNAL_DELIVERY_COMMAND = "EXTERNAL_DELIVERY_COMMAND:String";

}
