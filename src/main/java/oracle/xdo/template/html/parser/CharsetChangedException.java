package oracle.xdo.template.html.parser;

import java.nio.charset.Charset;

import oracle.xdo.XDOException;

/** XDO - HTML Parser
 *
 * HTML parser uses this exception if it needs to restart the
 * parsing using new character set (XML header, or META http-equiv)
 */
public class CharsetChangedException extends XDOException
{
    private Charset mOrigCS;
    private Charset mNewCS;

    /**
     * Thrown to make the parser start again with the charset that the document itself declares.
     */
    protected CharsetChangedException(Charset origcharset, Charset newcharset)
    {
        super("Characater set changed: " + origcharset + " -> " + newcharset);
        mOrigCS = origcharset;
        mNewCS = newcharset;
    }

    /**
     * The charset in use when the change was detected.
     */
    public Charset getCurrentCharset() {
        return mOrigCS;
    }

    /**
     * The charset the document declares; parsing should restart with it.
     */
    public Charset getDocumentCharset() {
        return mNewCS;
    }
}
