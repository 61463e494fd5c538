/*
 * Counts SAX warnings, recoverable errors and fatal errors separately and logs each one. None of
 * the callbacks throws, so whether parsing continues after a fatal error is left to the parser.
 */
package oracle.xdo.common.xml.flatten;

import oracle.xdo.common.log.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

//-- SAX Error Handler
public class SaxErrorHandler implements ErrorHandler
{
    @Override
    public void error(SAXParseException exception) 
        throws SAXException
    {
        mErrorCount++;
        Logger.log(this, exception);
    }

    @Override
    public void fatalError(SAXParseException exception)
        throws SAXException
    {
        mFatalCount++;
        Logger.log(this, exception);
    }
    

    @Override
    public void warning(SAXParseException exception)
        throws SAXException
    {
        mWarningCount++;
        Logger.log(this, exception);
    }
        
    public int getErrorCount()
    {
        return mErrorCount;
    }
        
    public int getWarningCount()
    {
        return mWarningCount;
    }

    public int getFatalCount()
    {
        return mFatalCount;
    }
        
    // -- local states
    private int mErrorCount = 0;
    /**
     * Counters only ever grow; one handler instance accumulates counts over every parse it is
     * attached to.
     */
    private int mFatalCount = 0;
    private int mWarningCount = 0;

}
