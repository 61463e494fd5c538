package oracle.xdo.common.lang;

import java.awt.font.NumericShaper;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * Arabic number shaping and contextual shaping into presentation forms. The forms and the
 * lam-alef ligatures are found in the JDK's character data: a presentation form's name tells
 * its form (isolated, final, initial, medial) and its compatibility decomposition the letter.
 */
public class Arabic {
    private static final int ISOLATED = 0;
    private static final int FINAL = 1;
    private static final int INITIAL = 2;
    private static final int MEDIAL = 3;
    /**
     * Indexed by ISOLATED to MEDIAL; the order must match those constants.
     */
    private static final String[] FORM_NAMES = {
        " ISOLATED FORM", " FINAL FORM", " INITIAL FORM", " MEDIAL FORM"
    };

    // joining types
    private static final int NONE = 0;
    private static final int RIGHT = 1;        // joins the preceding letter only
    private static final int DUAL = 2;
    private static final int CAUSING = 3;      // tatweel, zero width joiner
    private static final int TRANSPARENT = 4;  // marks

    private static Map<Character, char[]> sForms;      // letter -> its four forms (0 = none)
    private static Map<Integer, char[]> sLigatures;    // lam << 16 | alef -> isolated, final

    /**
     * Shape European digits into Arabic-Indic digits.
     *
     * @param str    text in logical order, changed in place
     * @param types  resolved bidi classes of str (BidiUnicode constants)
     * @param option 0 digits in Arabic context only (resolved as AN), 2 all digits,
     *               anything else none
     */
    public static void shapeNumbers(XDOChar[] str, byte[] types, int option) {
        // Any other option leaves the text untouched.
        if (option != 0 && option != 2) {
            return;
        }
        NumericShaper shaper = NumericShaper.getShaper(NumericShaper.ARABIC);
        // Shaping one character at a time changes only the digits selected below.
        char[] one = new char[1];
        for (int i = 0; i < str.length; i++) {
            char ch = str[i].ch;
            // types must run parallel to str, at least as long.
            if (ch >= '0' && ch <= '9' && (option == 2 || types[i] == BidiUnicode.AN)) {
                one[0] = ch;
                shaper.shape(one, 0, 1);
                str[i].ch = one[0];
            }
        }
    }

    /**
     * Replace Arabic letters by the presentation forms their neighbours call for.
     *
     * @param str                text in visual order (left to right), changed in place
     * @param lamAlefSpace       put a space beside each lam-alef ligature so the length is kept
     * @param mirrorQuestionMark write '?' as the Arabic question mark
     * @return the shaped text; shorter than str by one for each lam-alef ligature unless
     *         lamAlefSpace
     */
    public static XDOChar[] shapeVisual(XDOChar[] str, boolean lamAlefSpace, boolean mirrorQuestionMark) {
        Map<Character, char[]> forms = forms();
        int n = str.length;
        // Joining types are taken before any shaping, so neighbours are judged on their original
        // letters, not on forms already written.
        int[] join = new int[n];
        for (int i = 0; i < n; i++) {
            join[i] = joining(str[i].ch);
        }

        XDOChar[] out = new XDOChar[n];
        int len = 0;
        for (int i = 0; i < n; i++) {
            XDOChar c = str[i];
            if (mirrorQuestionMark && c.ch == '?') {
                c.ch = '\u061f';
            }
            // Anything that does not join, marks included, passes through unchanged.
            if (join[i] != RIGHT && join[i] != DUAL) {
                out[len++] = c;
                continue;
            }
            // in visual order the logically preceding letter is on the right
            int prev = neighbour(join, i, 1);
            // The logically following letter is on the left.
            int next = neighbour(join, i, -1);
            // A letter joins the one before it only if that letter connects forward: dual-joining,
            // tatweel or joiner.
            boolean joinsPrev = prev >= 0 && (join[prev] == DUAL || join[prev] == CAUSING);

            // lam (on the right) followed by alef: one ligature
            char[] lig = prev == i + 1 ? sLigatures.get(Integer.valueOf(str[prev].ch << 16 | c.ch)) : null;
            if (lig != null) {
                int lamPrev = neighbour(join, prev, 1);
                boolean lamJoins = lamPrev >= 0 && (join[lamPrev] == DUAL || join[lamPrev] == CAUSING);
                if (lamAlefSpace) {
                    // The space stands where the alef was, carrying the alef's attributes.
                    out[len++] = new XDOChar(' ', c.info);
                }
                XDOChar lam = str[prev];
                // Final form when the lam itself joins the letter before it, isolated otherwise.
                lam.ch = lig[lamJoins ? 1 : 0];
                out[len++] = lam;
                // Skips the lam, which the ligature has taken in; the alef's object is dropped.
                i++;
                continue;
            }

            // Only a dual-joining letter connects forward, and only to a neighbour that joins.
            boolean joinsNext = join[i] == DUAL && next >= 0 && join[next] != NONE && join[next] != TRANSPARENT;
            int form = joinsPrev ? (joinsNext ? MEDIAL : FINAL) : (joinsNext ? INITIAL : ISOLATED);
            // Never null here: only letters found in forms get RIGHT or DUAL. A missing form (0)
            // leaves the letter as it is.
            char shaped = forms.get(Character.valueOf(c.ch))[form];
            if (shaped != 0) {
                c.ch = shaped;
            }
            out[len++] = c;
        }
        // Without ligatures, or with lamAlefSpace, out already has the full length.
        if (len == n) {
            return out;
        }
        XDOChar[] shorter = new XDOChar[len];
        System.arraycopy(out, 0, shorter, 0, len);
        return shorter;
    }

    // nearest non-transparent character from i in direction step, -1 if none
    private static int neighbour(int[] join, int i, int step) {
        for (int j = i + step; j >= 0 && j < join.length; j += step) {
            if (join[j] != TRANSPARENT) {
                return j;
            }
        }
        return -1;
    }

    private static int joining(char ch) {
        // The joiner is a format character, so it must be caught before the transparency rule.
        if (ch == '\u200d') {
            return CAUSING;
        }
        int type = Character.getType(ch);
        if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK
            || (type == Character.FORMAT && ch != '\u200c')) {
            return TRANSPARENT;
        }
        // Characters outside the basic Arabic block never join, including presentation forms
        // already shaped.
        if (Character.UnicodeBlock.of(ch) != Character.UnicodeBlock.ARABIC) {
            return NONE;
        }
        if (type == Character.MODIFIER_LETTER) {
            // Tatweel is a modifier letter: it joins both sides and is left as it is.
            return CAUSING;
        }
        char[] f = forms().get(Character.valueOf(ch));
        if (f == null) {
            return NONE;
        }
        // Any initial or medial form means the letter joins on both sides.
        if (f[INITIAL] != 0 || f[MEDIAL] != 0) {
            return DUAL;
        }
        return f[FINAL] != 0 ? RIGHT : NONE;
    }

    /**
     * Synchronized, and both maps are assigned only once they are full, so no caller sees a
     * partial table.
     */
    private static synchronized Map<Character, char[]> forms() {
        if (sForms == null) {
            Map<Character, char[]> forms = new HashMap<Character, char[]>();
            Map<Integer, char[]> ligatures = new HashMap<Integer, char[]>();
            // Presentation Forms-B first: the basic letters and the lam-alef ligatures
            collect(0xfe70, 0xfeff, forms, ligatures);
            // Forms-A only fills slots Forms-B left empty, and its ligatures are skipped.
            collect(0xfb50, 0xfdff, forms, null);
            sForms = forms;
            sLigatures = ligatures;
        }
        return sForms;
    }

    private static void collect(int from, int to, Map<Character, char[]> forms, Map<Integer, char[]> ligatures) {
        for (int c = from; c <= to; c++) {
            String name = Character.getName(c);
            if (name == null) {
                continue;
            }
            int form = -1;
            for (int f = 0; f < FORM_NAMES.length; f++) {
                if (name.endsWith(FORM_NAMES[f])) {
                    form = f;
                }
            }
            if (form < 0) {
                continue;
            }
            // NFKC turns a presentation form back into its letter: one letter for a plain form,
            // two for a ligature.
            String base = Normalizer.normalize(String.valueOf((char) c), Normalizer.Form.NFKC);
            // Only a single Arabic OTHER_LETTER gets form slots; forms of marks and tatweel fail
            // these checks.
            if (base.length() == 1 && Character.UnicodeBlock.of(base.charAt(0)) == Character.UnicodeBlock.ARABIC
                && Character.getType(base.charAt(0)) == Character.OTHER_LETTER) {
                char[] f = forms.get(Character.valueOf(base.charAt(0)));
                if (f == null) {
                    f = new char[4];
                    forms.put(Character.valueOf(base.charAt(0)), f);
                }
                // The first code point found for a form is kept, so Forms-B wins.
                if (f[form] == 0) {
                    f[form] = (char) c;
                }
            } else if (ligatures != null && base.length() == 2 && form <= FINAL
                       && Character.isLetter(base.charAt(0)) && Character.isLetter(base.charAt(1))) {
                Integer key = Integer.valueOf(base.charAt(0) << 16 | base.charAt(1));
                char[] f = ligatures.get(key);
                if (f == null) {
                    f = new char[2];
                    ligatures.put(key, f);
                }
                f[form] = (char) c;
            }
        }
    }
}
