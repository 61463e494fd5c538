/*
 * Collects SAX parse problems. It counts errors, fatal errors and warnings separately and prints
 * each stack trace, but never rethrows, so the parser decides whether parsing goes on. Callers
 * read the counts afterwards.
 */
package oracle.xdo.template.fo.xml2xsd;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SaxErrorHandler implements ErrorHandler{

    public void error( SAXParseException exception ) throws SAXException{
        this.mErrorCount++;
        exception.printStackTrace();
    }

    public void fatalError( SAXParseException exception ) throws SAXException{
        this.mFatalCount++;
        exception.printStackTrace();
    }

    public void warning( SAXParseException exception ) throws SAXException{
        this.mWarningCount++;
        exception.printStackTrace();
    }

    public int getErrorCount(){
        return mErrorCount;
    }

    public int getWarningCount(){
        return this.mWarningCount;
    }

    public int getFatalCount(){
        return this.mFatalCount;
    }

    /**
     * Counters start at zero and only grow; nothing resets them, so one instance totals everything
     * it has seen.
     */
    private int mErrorCount = 0;
    private int mFatalCount = 0;
    private int mWarningCount = 0;
}
