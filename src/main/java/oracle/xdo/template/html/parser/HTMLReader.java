/*
 * Reads the whole stream into one string with line ends normalised. It then alternates between the
 * text up to the next '<' and the markup at it, passing each to the handler. Markup is tried as a
 * comment, CDATA, declaration or processing instruction, then as a tag. A tag's attributes are
 * parsed, and its meta or XML declaration is checked for a character set. Style and script content
 * is copied raw up to its end tag. mLastTag keeps the latest tag name so that whitespace-only text
 * survives only between two inline elements, and advance is the one place mPos moves, keeping
 * mLine current.
 */
package oracle.xdo.template.html.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;

/** XDO - HTML parser
 *
 * A tolerant HTML reader: it tokenizes the document into tags, text and comments and reports
 * them to an HTMLContentHandler. Tag and attribute names are reported in lower case, entity
 * references are resolved, script and style contents are passed on as they stand, and elements
 * whose end tag is forbidden (br, img, ...) are reported as simple tags.
 *
 * If the document declares a character set (XML declaration or META http-equiv/charset) other
 * than the one used for reading, CharsetChangedException is thrown so that the caller can parse
 * again with the declared one. A byte order mark always decides the character set.
 */
public class HTMLReader implements HTMLConstants
{
    private HTMLContentHandler mHandler;
    private String mDoc;
    /**
     * Index in mDoc of the next unread character.
     */
    private int mPos;
    private int mLine;
    private String mLastTag;
    private Charset mCharset;
    /**
     * True when a byte order mark chose the charset; declarations are then ignored.
     */
    private boolean mCharsetFixed;

    public void setContentHandler(HTMLContentHandler handler)
    {
        mHandler = handler;
    }

    /**
     * Parses the document read from the stream with the given character set.
     */
    public void parse(InputStream in, String charset) throws IOException, CharsetChangedException
    {
        BOMInputStream bin = new BOMInputStream(in);
        mCharset = bin.getCharset();
        mCharsetFixed = mCharset != null;
        // Without a byte order mark, the caller's charset is used, or UTF-8 when none is given.
        if (mCharset == null)
            mCharset = Charset.forName(charset != null ? charset : "UTF-8");

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = bin.read(b)) > 0)
            buf.write(b, 0, n);
        // CRLF is replaced before lone CR, or each pair would count as two lines; afterwards
        // advance only has to count '\n'.
        mDoc = new String(buf.toByteArray(), mCharset).replace("\r\n", "\n").replace('\r', '\n');
        mPos = 0;
        mLine = 1;
        mLastTag = null;

        mHandler.handleStartDocument();
        int len = mDoc.length();
        while (mPos < len) {
            int lt = mDoc.indexOf('<', mPos);
            if (lt < 0) lt = len;
            if (lt > mPos) {
                // text gets the position of the '<' so it can look at the tag that follows.
                text(mDoc.substring(mPos, lt), lt);
                advance(lt);
            }
            // markup returns false for inputs such as "< b" or "<3". The '<' is then reported as
            // its own text, and scanning resumes one character later.
            if (mPos < len && !markup()) {
                // a '<' that starts no markup is text
                text("<", mPos + 1);
                advance(mPos + 1);
            }
        }
        mHandler.handleEndDocument(mLine);
    }

    /** Reads the markup at mPos; false if it is no markup. */
    private boolean markup() throws CharsetChangedException
    {
        // An unterminated comment takes the rest of the document as its text, reports an error and
        // ends the scan.
        if (mDoc.startsWith("<!--", mPos)) {
            int end = mDoc.indexOf("-->", mPos + 4);
            int stop = end < 0 ? mDoc.length() : end;
            mHandler.handleComment(mDoc.substring(mPos + 4, stop).toCharArray(), mLine);
            if (end < 0) mHandler.handleError("Unterminated comment", mLine);
            advance(end < 0 ? stop : end + 3);
            return true;
        }
        // CDATA content is passed on without collapsing or decoding; an empty section reports
        // nothing.
        if (mDoc.startsWith("<![CDATA[", mPos)) {
            int end = mDoc.indexOf("]]>", mPos);
            int stop = end < 0 ? mDoc.length() : end;
            String data = mDoc.substring(mPos + 9, stop);
            if (data.length() > 0) mHandler.handleText(data.toCharArray(), mLine);
            advance(end < 0 ? stop : end + 3);
            return true;
        }
        // Other "<!" and "<?" constructs run to the first '>' with no quote handling; only "<?xml"
        // is examined, for its encoding.
        if (mDoc.startsWith("<!", mPos) || mDoc.startsWith("<?", mPos)) {
            int end = mDoc.indexOf('>', mPos);
            int stop = end < 0 ? mDoc.length() : end + 1;
            if (mDoc.startsWith("<?xml", mPos)) {
                Hashtable attrs = new Hashtable();
                attributes(mDoc.substring(mPos + 5, end < 0 ? stop : end), attrs);
                checkCharset((String) attrs.get("encoding"));
            }
            advance(stop);
            return true;
        }
        boolean endTag = mDoc.startsWith("</", mPos);
        int start = mPos + (endTag ? 2 : 1);
        int i = start;
        while (i < mDoc.length() && isNameChar(mDoc.charAt(i))) i++;
        // A tag name must start with a letter, so "<>" and "</3" are not markup.
        if (i == start || !Character.isLetter(mDoc.charAt(start))) return false;
        String name = mDoc.substring(start, i).toLowerCase(Locale.ENGLISH);

        int end = tagEnd(i);
        // Without a closing '>', the rest of the document becomes the tag body.
        if (end < 0) {
            mHandler.handleError("Unterminated tag: " + name, mLine);
            end = mDoc.length();
        }
        String body = mDoc.substring(i, Math.min(end, mDoc.length()));
        // The start line is kept before advance counts the newlines inside the tag.
        int line = mLine;
        advance(Math.min(end + 1, mDoc.length()));

        if (endTag) {
            // End tags such as </br> are dropped and do not update mLastTag.
            if (!HTMLUtil.isEndTagForbidden(name)) {
                mLastTag = name;
                mHandler.handleEndTag(name, line);
            }
            return true;
        }

        // A trailing '/' makes "<p/>" report a start and an end tag.
        boolean empty = body.endsWith("/");
        if (empty) body = body.substring(0, body.length() - 1);
        Hashtable attrs = new Hashtable();
        attributes(body, attrs);
        mLastTag = name;
        // A charset change throws here, before the handler sees the meta tag.
        if ("meta".equals(name)) checkMeta(attrs);

        // Elements with a forbidden end tag are reported as simple tags, with or without a
        // trailing '/'.
        if (HTMLUtil.isEndTagForbidden(name)) {
            mHandler.handleSimpleTag(name, attrs, line);
        } else {
            mHandler.handleStartTag(name, attrs, line);
            if (empty) {
                mHandler.handleEndTag(name, line);
            } else if (HTMLUtil.isStyleOrScript(name)) {
                // raw content up to the end tag
                int close = mDoc.indexOf("</", mPos);
                // The content runs to the next "</" followed, in any case, by the element name.
                // mPos is left at that end tag, so the next pass reports it normally; without one,
                // the content runs to the end of the document.
                while (close >= 0 && !mDoc.regionMatches(true, close + 2, name, 0, name.length()))
                    close = mDoc.indexOf("</", close + 1);
                if (close < 0) close = mDoc.length();
                if (close > mPos) mHandler.handleText(mDoc.substring(mPos, close).toCharArray(), mLine);
                advance(close);
            }
        }
        return true;
    }

    /** Position of the '>' that ends the tag, skipping quoted values; -1 if none. */
    private int tagEnd(int i)
    {
        char quote = 0;
        for (; i < mDoc.length(); i++) {
            char c = mDoc.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                // a quote only opens a value after '='
                int j = i - 1;
                while (j >= 0 && Character.isWhitespace(mDoc.charAt(j))) j--;
                // A quote opens a value only after '=', so the apostrophe in "<p it's>" does not
                // hide the '>'.
                if (j >= 0 && mDoc.charAt(j) == '=') quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return -1;
    }

    /** Parses name=value pairs; names in lower case, a value-less attribute gets its name. */
    private static void attributes(String s, Hashtable attrs)
    {
        int i = 0, len = s.length();
        while (i < len) {
            while (i < len && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '/')) i++;
            int start = i;
            while (i < len && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '=' && s.charAt(i) != '/') i++;
            if (i == start) break;
            String name = s.substring(start, i).toLowerCase(Locale.ENGLISH);
            while (i < len && Character.isWhitespace(s.charAt(i))) i++;
            // A bare attribute takes its own name as value: "checked" gives checked=checked.
            String value = name;
            if (i < len && s.charAt(i) == '=') {
                i++;
                while (i < len && Character.isWhitespace(s.charAt(i))) i++;
                if (i < len && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                    int close = s.indexOf(s.charAt(i), i + 1);
                    // An unclosed quote runs the value to the end of the body.
                    if (close < 0) close = len;
                    value = s.substring(i + 1, close);
                    i = Math.min(close + 1, len);
                } else {
                    start = i;
                    while (i < len && !Character.isWhitespace(s.charAt(i))) i++;
                    value = s.substring(start, i);
                }
                // Values are decoded but names are not.
                value = decode(value);
            }
            // For a repeated attribute, the first value wins.
            if (!attrs.containsKey(name)) attrs.put(name, value);
        }
    }

    private void checkMeta(Hashtable attrs) throws CharsetChangedException
    {
        String cs = (String) attrs.get("charset");
        if (cs == null && "content-type".equalsIgnoreCase((String) attrs.get("http-equiv"))) {
            String content = (String) attrs.get("content");
            int idx = content == null ? -1 : content.toLowerCase(Locale.ENGLISH).indexOf("charset=");
            if (idx >= 0) {
                // For content "text/html; charset=ISO-8859-1", this gives "ISO-8859-1"; anything
                // after a further ';' is cut.
                cs = content.substring(idx + 8).trim();
                int semi = cs.indexOf(';');
                if (semi >= 0) cs = cs.substring(0, semi).trim();
            }
        }
        checkCharset(cs);
    }

    private void checkCharset(String name) throws CharsetChangedException
    {
        if (name == null || mCharsetFixed) return;
        Charset cs;
        try {
            // An unknown or illegal name is reported as an error and reading goes on.
            cs = Charset.forName(name.trim());
        } catch (Exception e) {
            mHandler.handleError("Unknown character set: " + name, mLine);
            return;
        }
        // The exception ends the parse part-way, after the handler has already received earlier
        // events.
        if (!cs.equals(mCharset)) throw new CharsetChangedException(mCharset, cs);
    }

    private void text(String raw, int end)
    {
        if (!mHandler.preserveWhitespace()) {
            // Runs of whitespace collapse to one space before decoding, so whitespace from a
            // character reference stays as written.
            String collapsed = raw.replaceAll("\\s+", " ");
            if (collapsed.trim().length() == 0) {
                // whitespace between tags counts only between two inline elements
                if (mLastTag == null || !HTMLUtil.isInlineElement(mLastTag) || !HTMLUtil.isInlineElement(nextTag(end)))
                    return;
            }
            raw = collapsed;
        }
        mHandler.handleText(decode(raw).toCharArray(), mLine);
    }

    /** Name of the tag that starts at pos, or "" if none. */
    private String nextTag(int pos)
    {
        if (pos >= mDoc.length() || mDoc.charAt(pos) != '<') return "";
        int start = pos + (mDoc.startsWith("</", pos) ? 2 : 1);
        int i = start;
        while (i < mDoc.length() && isNameChar(mDoc.charAt(i))) i++;
        return mDoc.substring(start, i).toLowerCase(Locale.ENGLISH);
    }

    /** Resolves character and entity references; unknown ones stay as they are. */
    static String decode(String s)
    {
        int amp = s.indexOf('&');
        if (amp < 0) return s;
        StringBuffer buf = new StringBuffer(s.length());
        int i = 0;
        while (amp >= 0) {
            buf.append(s, i, amp);
            int semi = s.indexOf(';', amp);
            // A reference is tried only if its name is 1 to 10 characters long, since semi - amp
            // at most 11 leaves at most 10 between '&' and ';'.
            String ref = semi > amp + 1 && semi - amp < 12 ? s.substring(amp + 1, semi) : null;
            String value = null;
            if (ref != null && ref.startsWith("#")) {
                try {
                    // "#x41" is read as hex and "#65" as decimal. A bare "#", a bad number or an
                    // invalid code point throws, leaving the text as written.
                    int cp = ref.length() > 1 && (ref.charAt(1) == 'x' || ref.charAt(1) == 'X')
                        ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                    value = new String(Character.toChars(cp));
                } catch (RuntimeException e) {
                    value = null;
                }
            } else if (ref != null) {
                Character ch = HTMLUtil.getCharacter(ref);
                if (ch != null) value = ch.toString();
            }
            if (value == null) {
                // Only the '&' is consumed, so the rest of an unresolved reference is copied as
                // plain text.
                buf.append('&');
                i = amp + 1;
            } else {
                buf.append(value);
                i = semi + 1;
            }
            amp = s.indexOf('&', i);
        }
        buf.append(s.substring(i));
        return buf.toString();
    }

    private static boolean isNameChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ':' || c == '.';
    }

    private void advance(int to)
    {
        // Counting '\n' over the skipped range keeps mLine correct for every move of mPos.
        for (int i = mPos; i < to; i++)
            if (mDoc.charAt(i) == '\n') mLine++;
        mPos = to;
    }
}
