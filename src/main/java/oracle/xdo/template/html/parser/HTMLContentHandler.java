package oracle.xdo.template.html.parser;

import java.util.Hashtable;

/** XDO - HTML parser
 *
 * Handler interface for the callbacks from HTML - parser
 */
public interface HTMLContentHandler
{
    /**
     * Callbacks arrive in document order, between handleStartDocument and handleEndDocument.
     */
    public void handleStartDocument();

    public void handleStartTag(String tag, Hashtable attrs, int lineNo);

    public void handleEndTag(String tag, int lineno);

    /**
     * Used for empty elements that have no end tag, such as br or img.
     */
    public void handleSimpleTag(String tag, Hashtable attrs, int lineno);

    /**
     * Each lineno gives the source line so that handlers can report positions.
     */
    public void handleText(char[] txt, int lineno);

    public void handleEndDocument(int lineno);

    public void handleError(String msg, int lineno);

    // adding comment callback
    public void handleComment(char[] txt, int lineno);

    // this method will be used to indicate that the stream
    // may contain elements for which whitespace is meaningfull
    public boolean preserveWhitespace();
}
