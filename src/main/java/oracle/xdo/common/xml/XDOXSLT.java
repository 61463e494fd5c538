/*
 * Declares an XSLT wrapper: it takes an underlying processor object, configuration Properties, an
 * error stream, a secure flag and an entity resolver, and runs transforms that write to an
 * OutputStream.
 */
package oracle.xdo.common.xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Properties;

import org.xml.sax.EntityResolver;

public interface XDOXSLT
{
    /**
     * Set XSLT processor type
     * @param xslProcessor the XSLT processor object
     */
    public void setXSLProcessor(Object xslProcessor);
    public Hashtable getContextHash();
    public String getReleaseVersion();
    public void setConfig(Properties config);
    public void setErrorStream(OutputStream errorLog) throws Exception;
    public void setSecure(boolean isSecure);
    public void setEntityResolver(EntityResolver er);
    /**
     * The four transform overloads differ only in whether the XML and the stylesheet arrive as
     * InputStream or Reader.
     */
    public void transform(InputStream xmlIn, InputStream xslIn,
                          OutputStream out)  throws Exception;
    public void transform(Reader xmlIn, Reader xslIn,
                          OutputStream out)  throws Exception;
    public void transform(InputStream xmlIn, Reader xslIn,
                          OutputStream out)  throws Exception;
    public void transform(Reader xmlIn, InputStream xslIn,
                          OutputStream out)  throws Exception;
    public String getXSLString();
}
