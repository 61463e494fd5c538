package oracle.xdo.common.xml;

import java.util.Properties;

/**
 * XSLT Extension Function Handler.<br>
 * Typically, XSLT prcoessors implement a method to handle
 * and XSLT extension and provide the means to communicate
 * with an application-provided external function handler.<br>
 * This interface is implemented by any external function
 * handler and is called by the XSLT processor as per
 * <a href="http://www.w3.org">W3C</a> specs. for
 * the XSLT extension functions registered with the XSLT processor.
 */
public interface XSLTExtHandler
{
    /**
     * Calls an external extension handler.
     * Execute the external XSLT function.
     * @return Object the result of the extension function
     * @param params Param(s) required to evaluate the XSLT Extension Function.
     */
    public Object call(Properties params, Object arg);
}
