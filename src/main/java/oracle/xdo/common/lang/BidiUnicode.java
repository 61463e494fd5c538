package oracle.xdo.common.lang;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unicode bidirectional algorithm (UAX #9) on XDOChar arrays. The bidi classes come from
 * Character.getDirectionality and the levels from java.text.Bidi; a class changed with
 * changeType is passed to java.text.Bidi as a character of that class.
 */
public class BidiUnicode {
    // bidi classes, in the order of the Unicode reference implementation
    public static final byte L = 0;
    /**
     * Each value is an index into JDK_CLASS and sSample, so a class added here needs the same
     * position in JDK_CLASS.
     */
    public static final byte LRE = 1;
    public static final byte LRO = 2;
    public static final byte R = 3;
    public static final byte AL = 4;
    public static final byte RLE = 5;
    public static final byte RLO = 6;
    public static final byte PDF = 7;
    public static final byte EN = 8;
    public static final byte ES = 9;
    public static final byte ET = 10;
    public static final byte AN = 11;
    public static final byte CS = 12;
    public static final byte NSM = 13;
    public static final byte BN = 14;
    public static final byte B = 15;
    public static final byte S = 16;
    public static final byte WS = 17;
    public static final byte ON = 18;
    /**
     * resolveTypes treats every value from LRI on as an isolate code, so LRI, RLI, FSI and PDI
     * must stay the last four classes.
     */
    public static final byte LRI = 19;
    public static final byte RLI = 20;
    public static final byte FSI = 21;
    public static final byte PDI = 22;

    // Character.DIRECTIONALITY_* value for each class above
    private static final byte[] JDK_CLASS = {
        Character.DIRECTIONALITY_LEFT_TO_RIGHT,
        Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING,
        Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE,
        Character.DIRECTIONALITY_RIGHT_TO_LEFT,
        Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
        Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING,
        Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE,
        Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT,
        Character.DIRECTIONALITY_EUROPEAN_NUMBER,
        Character.DIRECTIONALITY_EUROPEAN_NUMBER_SEPARATOR,
        Character.DIRECTIONALITY_EUROPEAN_NUMBER_TERMINATOR,
        Character.DIRECTIONALITY_ARABIC_NUMBER,
        Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR,
        Character.DIRECTIONALITY_NONSPACING_MARK,
        Character.DIRECTIONALITY_BOUNDARY_NEUTRAL,
        Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR,
        Character.DIRECTIONALITY_SEGMENT_SEPARATOR,
        Character.DIRECTIONALITY_WHITESPACE,
        Character.DIRECTIONALITY_OTHER_NEUTRALS,
        Character.DIRECTIONALITY_LEFT_TO_RIGHT_ISOLATE,
        Character.DIRECTIONALITY_RIGHT_TO_LEFT_ISOLATE,
        Character.DIRECTIONALITY_FIRST_STRONG_ISOLATE,
        Character.DIRECTIONALITY_POP_DIRECTIONAL_ISOLATE
    };

    /**
     * Filled once by sample() and indexed by class constant. A class with no non-mirrored
     * character in 0..0xFFFF keeps the character 0.
     */
    private static char[] sSample;        // a character of each class, for changed types
    /**
     * Built once by mirrors(). Keys and values are both at most 0xFFFF.
     */
    private static Map<Character, Character> sMirror;

    private final Map<Character, Byte> mChangedTypes = new HashMap<Character, Byte>();

    private byte[] mLevels;
    private byte[] mTypes;
    private XDOChar[] mString;

    /**
     * Give a character another bidi class (one of the constants above) for this instance.
     */
    public void changeType(int ch, byte type) {
        // The int is cast to char, so a code point above 0xFFFF is stored under its low 16 bits. A
        // second call for the same character replaces the first class.
        mChangedTypes.put(Character.valueOf((char) ch), Byte.valueOf(type));
    }

    /**
     * The bidi class of a character, after changeType.
     */
    public byte getType(char ch) {
        Byte changed = mChangedTypes.get(Character.valueOf(ch));
        if (changed != null) {
            return changed.byteValue();
        }
        // A directionality that no class matches, such as DIRECTIONALITY_UNDEFINED for an
        // unassigned character, falls through to L.
        byte dir = Character.getDirectionality(ch);
        // The index is the class constant because JDK_CLASS lists the classes in constant order.
        for (byte t = 0; t < JDK_CLASS.length; t++) {
            if (JDK_CLASS[t] == dir) {
                return t;
            }
        }
        return L;
    }

    /**
     * Resolve the embedding levels of a paragraph.
     *
     * @param chars text in logical order
     * @param dir   paragraph direction, 0 left to right, 1 right to left
     */
    public void resolve(XDOChar[] chars, int dir) {
        int n = chars.length;
        char[] text = new char[n];
        byte[] types = new byte[n];
        for (int i = 0; i < n; i++) {
            char ch = chars[i].ch;
            types[i] = getType(ch);
            // java.text.Bidi takes its classes from the characters themselves, so a changed
            // character is passed as a sample character of its new class.
            text[i] = mChangedTypes.containsKey(Character.valueOf(ch)) ? sample(types[i]) : ch;
        }

        mLevels = new byte[n];
        // An empty paragraph builds no Bidi and leaves empty level and type arrays.
        if (n > 0) {
            // With no embeddings array, explicit levels come only from codes in the text. Any dir
            // other than 0 is taken as right to left.
            java.text.Bidi bidi = new java.text.Bidi(text, 0, null, 0, n,
                dir == 0 ? java.text.Bidi.DIRECTION_LEFT_TO_RIGHT : java.text.Bidi.DIRECTION_RIGHT_TO_LEFT);
            for (int i = 0; i < n; i++) {
                mLevels[i] = (byte) bidi.getLevelAt(i);
            }
        }
        // This runs after the levels are set because neutrals and explicit codes take their class
        // from their level.
        mTypes = resolveTypes(types, mLevels, dir);

        // These are new XDOChar objects, so mirroring the copy in reorder leaves the caller's
        // chars unchanged.
        mString = new XDOChar[n];
        for (int i = 0; i < n; i++) {
            mString[i] = new XDOChar(chars[i].ch, chars[i].info);
        }
    }

    /**
     * Resolved classes: strong characters L or R, numbers EN or AN (rules W2 and W7: European
     * digits after Arabic letters become AN, after Latin letters L), everything else the
     * direction of its level. A paragraph separator or an explicit code starts a new sequence.
     */
    private static byte[] resolveTypes(byte[] types, byte[] levels, int dir) {
        int n = types.length;
        byte[] res = new byte[n];
        // strong may also hold AL. For example, EN after AL resolves to AN, after L to L, and
        // after R or at the start of a right-to-left paragraph to EN.
        byte strong = dir == 0 ? L : R;
        for (int i = 0; i < n; i++) {
            byte t = types[i];
            // At a paragraph separator, an embedding, an override or an isolate code, the
            // preceding strong character no longer applies. strong restarts from the direction of
            // that character's level.
            if (t == B || t == LRE || t == RLE || t == LRO || t == RLO || t == PDF || t >= LRI) {
                strong = (levels[i] & 1) == 0 ? L : R;
            }
            if (t == L || t == R || t == AL) {
                strong = t;
                res[i] = t == L ? L : R;
            } else if (t == EN) {
                res[i] = strong == AL ? AN : strong == L ? L : EN;
            } else if (t == AN) {
                res[i] = AN;
            } else {
                // Neutrals and weak classes other than EN and AN take the direction of their
                // level, for example level 1 gives R.
                res[i] = (levels[i] & 1) == 0 ? L : R;
            }
        }
        return res;
    }

    /**
     * Null until resolve has run. The held array itself is returned.
     */
    public byte[] getResolvedLevels() {
        return mLevels;
    }

    public byte[] getResolvedTypes() {
        return mTypes;
    }

    /**
     * Copy of the resolved text, still in logical order.
     */
    public XDOChar[] getResolvedString() {
        return mString;
    }

    /**
     * Reorder a line from logical to visual order (rule L2) in place.
     *
     * @param str    the characters
     * @param levels their resolved levels
     * @param mirror replace characters at right-to-left levels by their mirror images (rule L4)
     */
    public void reorder(XDOChar[] str, byte[] levels, boolean mirror) {
        // Mirroring happens before reordering because levels[i] belongs to the logical position i.
        if (mirror) {
            for (int i = 0; i < str.length; i++) {
                if ((levels[i] & 1) != 0 && Character.isMirrored(str[i].ch)) {
                    Character m = mirrors().get(Character.valueOf(str[i].ch));
                    if (m != null) {
                        str[i].ch = m.charValue();
                    }
                }
            }
        }
        // Only the order of the objects in str changes. levels is left as it was.
        java.text.Bidi.reorderVisually(levels, 0, str, 0, str.length);
    }

    /**
     * A character of the given class, taken from the JDK's character data.
     */
    private static synchronized char sample(byte type) {
        // This is shared by all instances and built on first use under the class lock, scanning
        // all 65,536 chars against the 23 classes. A type outside 0..22 throws
        // ArrayIndexOutOfBoundsException.
        if (sSample == null) {
            char[] sample = new char[JDK_CLASS.length];
            boolean[] found = new boolean[JDK_CLASS.length];
            for (int c = 0; c <= 0xffff; c++) {
                byte dir = Character.getDirectionality((char) c);
                for (int t = 0; t < JDK_CLASS.length; t++) {
                    if (!found[t] && JDK_CLASS[t] == dir && !Character.isMirrored((char) c)) {
                        found[t] = true;
                        sample[t] = (char) c;
                    }
                }
            }
            sSample = sample;
        }
        return sSample[type];
    }

    /**
     * The word boundaries swap whole words only. LEFTWARDS does not match, while the LESS in
     * "LESS-THAN" does because '-' is a boundary.
     */
    private static final Pattern MIRROR_WORDS =
        Pattern.compile("\\b(LEFT|RIGHT|LESS|GREATER|SUBSET|SUPERSET|PRECEDES|SUCCEEDS)\\b");
    private static final String[][] MIRROR_SWAP = {
        {"LEFT", "RIGHT"}, {"LESS", "GREATER"}, {"SUBSET", "SUPERSET"}, {"PRECEDES", "SUCCEEDS"}
    };

    /**
     * Mirror pairs (Bidi_Mirroring_Glyph) found from the JDK's character names: a mirrored
     * character pairs with the mirrored character whose name has left/right, less/greater...
     * swapped.
     */
    private static synchronized Map<Character, Character> mirrors() {
        // Built once under the class lock. Character.getName returns null for an unassigned code
        // point, which is skipped.
        if (sMirror == null) {
            Map<Character, Character> map = new HashMap<Character, Character>();
            for (int c = 0; c <= 0xffff; c++) {
                if (!Character.isMirrored(c) || Character.getName(c) == null) {
                    continue;
                }
                Matcher m = MIRROR_WORDS.matcher(Character.getName(c));
                StringBuffer other = new StringBuffer();
                while (m.find()) {
                    for (String[] pair : MIRROR_SWAP) {
                        if (m.group(1).equals(pair[0])) {
                            // The replacement words contain no '$' or '\\', so appendReplacement
                            // inserts them literally.
                            m.appendReplacement(other, pair[1]);
                        } else if (m.group(1).equals(pair[1])) {
                            m.appendReplacement(other, pair[0]);
                        }
                    }
                }
                // For example, "LEFT PARENTHESIS" becomes "RIGHT PARENTHESIS" and "LESS-THAN SIGN"
                // becomes "GREATER-THAN SIGN".
                m.appendTail(other);
                try {
                    // Character.codePointOf throws IllegalArgumentException for an unknown name. A
                    // name with no swapped word gives back c itself, which o != c drops.
                    int o = Character.codePointOf(other.toString());
                    // The partner must fit in a char and be mirrored as well.
                    if (o != c && o <= 0xffff && Character.isMirrored(o)) {
                        map.put(Character.valueOf((char) c), Character.valueOf((char) o));
                    }
                } catch (IllegalArgumentException e) {
                    // no partner under that name
                }
            }
            sMirror = map;
        }
        return sMirror;
    }
}
