/*
 * Detects text containing characters from a fixed set of complex South, Southeast and Central
 * Asian script blocks. It maps each character to its Unicode block and checks that block against
 * the set.
 */
package oracle.xdo.common.lang;

/**
 * Script related utilities
 */
public class ScriptUtil
{
    private static final Character.UnicodeBlock[] COMPLEX_SCRIPTS = new Character.UnicodeBlock[] {
        Character.UnicodeBlock.DEVANAGARI,
        Character.UnicodeBlock.BENGALI,
        Character.UnicodeBlock.GURMUKHI,
        Character.UnicodeBlock.GUJARATI,
        Character.UnicodeBlock.ORIYA,
        Character.UnicodeBlock.TAMIL,
        Character.UnicodeBlock.TELUGU,
        Character.UnicodeBlock.KANNADA,
        Character.UnicodeBlock.MALAYALAM,
        Character.UnicodeBlock.SINHALA,
        Character.UnicodeBlock.TIBETAN,
        Character.UnicodeBlock.LIMBU,
        Character.UnicodeBlock.THAI,
        Character.UnicodeBlock.LAO,
        Character.UnicodeBlock.MYANMAR,
        Character.UnicodeBlock.KHMER,
        Character.UnicodeBlock.KHMER_SYMBOLS,
        Character.UnicodeBlock.TAI_LE,
        Character.UnicodeBlock.TAGALOG,
        Character.UnicodeBlock.MONGOLIAN
    };

    /**
     * A reference comparison is enough because each UnicodeBlock is a single shared constant; a
     * null block never matches.
     */
    public static boolean isComplex(Character.UnicodeBlock block) {
        for (Character.UnicodeBlock script: COMPLEX_SCRIPTS) {
            if (block == script) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasComplexBlock(String str) {
        for (int i = 0; i < str.length(); i++) {
            // Each UTF-16 unit is looked up on its own, so a supplementary character maps to a
            // surrogate block, which is not in the set.
            Character.UnicodeBlock block =  Character.UnicodeBlock.of(str.charAt(i));
            if (isComplex(block)) {
                return true;
            }
        }
        return false;
    }
}
