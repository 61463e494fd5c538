package oracle.xdo.excel.xlsx;

/**
 * Defined name utilities
 */
public class NameUtil {
    /**
     * Both cases are accepted, so "%2f" and "%2F" in escapeURL, and lowercase digits after "&#x",
     * count as already escaped.
     */
    private static final String HEX_CHAR = "0123456789ABCDEFabcdef";
    private static final String DIGIT_CHAR = "0123456789";

    /**
     * These are the entities chkAMPEscape treats as already escaped, matched case-sensitively by
     * prefix, so "&amp;" stays as is instead of becoming "&amp;amp;".
     */
    private static final String CHAR_ENTITIES[] = {
        "&quot;", "&amp;", "&apos;", "&lt;", "&gt;", "&nbsp;"
    };

    public NameUtil() {
    }

    /**
     * Escape defined name
     */
    public static String escape(String defName) {
        // A null or "" name maps to "empty_name". If nothing needed escaping, the input instance
        // itself is returned. Example: "1st total" becomes "_1st\x20total".
        if((defName != null) && (defName.length() > 0)) {
            String result = defName;
            //
            StringBuilder sb = new StringBuilder(defName.length() * 2);
            boolean hasEscaped = false;
            char ch;
            // first-letter of defined name:
            // [A-Za-z\_\\]
            ch = defName.charAt(0);
            // Only the first character decides the '_' prefix. The loop below still emits that
            // character, escaped if needed, so "9a" becomes "_9a".
            if(('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ch == '_' || ch == '\\') {
                // OK
            } else {
                // Use '_' prefix
                sb.append('_');
                hasEscaped = true;
            }
            // All letters of the name:
            // [A-Za-z0-9\_\\\.]
            for(int i=0; i<defName.length(); i++) {
                ch = defName.charAt(i);
                if(('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9') || ch == '_' || ch == '\\' || ch == '.') {
                    // OK
                    sb.append(ch);
                } else {
                    // toHexString is lowercase and unpadded, so the escape has no fixed width: tab
                    // becomes "\x09" after padding, 'é' becomes "\xe9", and '€' (0x20AC) becomes
                    // "\x20ac".
                    String s = Integer.toHexString((int)ch);
                    sb.append("\\x");
                    if(s.length() < 2) {
                        sb.append('0');
                    }
                    sb.append(s);
                    hasEscaped = true;
                }
            }
            //
            if(hasEscaped) {
                result = sb.toString();
            }
            //
            return result;
        } else {
            return "empty_name";
        }
    }

    /**
     * Escape sheet name (invalid characters are hex-encoded, length is limited to 31)
     */
    public static String escapeSheetName(String defName) {
        // Unlike escape, a null or "" name returns null. The result never exceeds 31 characters,
        // e.g. "Q1/Q2" becomes "Q1x2fQ2". Every invalid character is ASCII above 0x0F, so its hex
        // is always two digits and "x" plus hex adds exactly 3.
        if((defName != null) && (defName.length() > 0)) {
            final int MAX_SHEET_NAME_LEN = 31;
            final String invalidChars = "/\\*?[]:";
            //
            StringBuilder sb = new StringBuilder();
            int len = 0;
            //
            for(int i=0; i<defName.length(); i++) {
                char ch = defName.charAt(i);
                if(invalidChars.indexOf(ch) < 0) {
                    sb.append(ch);
                    len++;
                } else {
                    // An invalid character is encoded only if len is at most 28, keeping len at
                    // most 31. Otherwise it is dropped and produces no output.
                    if(len <= MAX_SHEET_NAME_LEN-3) {
                        String s = Integer.toHexString((int)ch);
                        sb.append("x");
                        if(s.length() < 2) {
                            sb.append('0');
                        }
                        sb.append(s);
                        len += 3;
                    }
                }
                // The loop stops as soon as 31 characters are emitted, so a 40-character plain
                // name keeps only its first 31.
                if(len >= MAX_SHEET_NAME_LEN) {
                    break;
                }
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Escape URL
     */
    public static String escapeURL(String url) {
        // A null or "" URL returns "". If nothing changed, the input instance is returned.
        // Examples: ' ' becomes "%20", '"' becomes "%22", '\\' becomes '/'.
        if((url != null) && (url.length() > 0)) {
            String result = url;
            //
            StringBuilder sb = new StringBuilder(url.length() * 2);
            boolean hasEscaped = false;
            for(int i=0; i<url.length(); i++) {
                char ch = url.charAt(i);
                // escape characters:
                // 0x20(SPACE), <, >, ", ', [, ], *, %
                switch(ch) {
                case ' ':
                case '<':
                case '>':
                case '[':
                case ']':
                case '*':
                case '"':
                case '\'':
                    {
                        String s = Integer.toHexString((int)ch);
                        sb.append("%");
                        if(s.length() < 2) {
                            sb.append('0');
                        }
                        sb.append(s);
                        hasEscaped = true;
                    }
                    break;
                case '&':
                    {
                        // check if already escaped
                        int pos = chkAMPEscape(url.substring(i)) - 1;
                        // chkAMPEscape returns the reference length, so pos is the offset of its
                        // ';' from i. For "&amp;x", the length is 5 and pos is 4: five chars are
                        // copied and i += 4, so the loop's i++ lands on 'x'. A bare '&' becomes
                        // "&amp;".
                        if(pos < 0) {
                            sb.append("&amp;");
                            hasEscaped = true;
                        } else {
                            sb.append(url, i, i + pos + 1);
                            i += pos;
                        }
                    }
                    break;
                case '%':
                    {
                        // Keep % as is when it is followed by two hex digits
                        // (already escaped)
                        int c1 = (i+1 < url.length()) ? (int)url.charAt(i+1) : (int)' ';
                        int c2 = (i+2 < url.length()) ? (int)url.charAt(i+2) : (int)' ';
                        // Positions past the end read as ' ', which is not hex. So a trailing "%"
                        // or "%A" is encoded as "%25", while "%2F" is kept.
                        if(HEX_CHAR.indexOf(c1) != -1 && HEX_CHAR.indexOf(c2) != -1) {
                            sb.append(ch);
                        } else {
                            String s = Integer.toHexString((int)ch);
                            sb.append("%");
                            if(s.length() < 2) {
                                sb.append('0');
                            }
                            sb.append(s);
                            hasEscaped = true;
                        }
                    }
                    break;
                // Convert '\' to '/'
                case '\\':
                    sb.append('/');
                    hasEscaped = true;
                    break;
                default:
                    sb.append(ch);
                    break;
                }
            }
            //
            if(hasEscaped) {
                result = sb.toString();
            }
            //
            return result;
        } else {
            return "";
        }
    }

    /**
     * Checks if already escaped and returns the length of the escape sequence,
     * or -1 if it is not escaped.
     */
    private static int chkAMPEscape(String src) {
        // "&#1;" is the shortest reference matched here, so fewer than 4 chars cannot match. The
        // length check also keeps charAt(1) and charAt(2) in range.
        if(src.length() < 4 || src.charAt(0) != '&') {
            return -1;
        }

        int pos;
        char ch;

        if(src.charAt(1) == '#') {
            // numchar
            if(src.charAt(2) == 'x') {
                // at most 4 hex digits
                pos = 3;
                // Positions 3 to 7 are scanned, allowing at most 4 hex digits before ';': "&#x41;"
                // returns 6. "&#x;" returns 4, since zero digits are accepted. Running out of
                // input without ';' falls through to -1.
                while(pos < src.length() && pos < 8) {
                    ch = src.charAt(pos);
                    if(ch == ';') {
                        return pos + 1;
                    }
                    if(HEX_CHAR.indexOf( ch ) < 0) {
                        // check error
                        return -1;
                    }
                    pos++;
                }
            } else {
                // at most 10 decimal digits
                pos = 2;
                // Positions 2 to 12 are scanned, allowing at most 10 digits before ';': "&#65;"
                // returns 5.
                while(pos < src.length() && pos < 13) {
                    ch = src.charAt(pos);
                    if(ch == ';') {
                        return pos + 1;
                    }
                    if(DIGIT_CHAR.indexOf( ch ) < 0) {
                        // check error
                        return -1;
                    }
                    pos++;
                }
            }
        } else {
            // char entity
            for(int i=0; i<CHAR_ENTITIES.length; i++) {
                if(src.startsWith(CHAR_ENTITIES[i])) {
                    return CHAR_ENTITIES[i].length();
                }
            }
        }

        return -1;
    }

}
