/*
 * Holds static lookup tables for an HTML parser and answers questions against them. The tables map
 * entity names to characters and back, named colors to hex strings, and element names to
 * categories such as inline, block, empty or end tag optional, and they record which element names
 * may appear inside which parent. The static block calls init once when the class loads, and init
 * fills the tables in a fixed order: several sets are unions copied from sets built earlier, and
 * the parent-to-children table is built last from those unions. After init no shown method changes
 * a table. The isXxx methods test set membership, isChildElement looks up a parent's allowed set,
 * getCharacter and escape convert between entity names and characters, and getColorValue resolves
 * a color name.
 */
package oracle.xdo.template.html.parser;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Utility for HTML parser
 */
public class HTMLUtil implements HTMLConstants {

    /**
     * Runs once during class initialization, before any static method of the class can be called,
     * so every table is filled before its first use. The block sits above the field declarations,
     * and it works because those fields have no initializers. An initializer such as "= null"
     * added to any of them would run after this block and discard what init stored.
     */
    static
    {
        // init is private and is called only here, so the tables are built once per loading of the
        // class.
        init();
    }
	
    /**
     * Hashtable mapping HTML entity names to their characters.
     */
    private static Hashtable<String, Character> mHtmlEntities;
    /**
     * Hashtable mapping characters to their HTML entity names.
     */
    private static Hashtable<Character, String> mHtmlCharacters;
    /**
     * Hash set of inline elements.
     */
    private static HashSet<String> mInlineElements;
    /**
     * Hash set of empty elements.
     */
    private static HashSet<String> mEmptyElements;
    /**
     * Hash set of font style elements.
     */
    private static HashSet<String> mFontstyleElements;
    /**
     * Hash set of phrase elements.
     */
    private static HashSet<String> mPhraseElements;
    /**
     * Hash set of special elements.
     */
    private static HashSet<String> mSpecialElements;
    /**
     * Hash set of form control elements.
     */
    private static HashSet<String> mFormctrlElements;
    /**
     * Hash set of elements whose start tag can be omitted.
     */
    private static HashSet<String> mStartTagOptional;
    /**
     * Hash set of elements whose end tag can be omitted.
     */
    private static HashSet<String> mEndTagOptional;
    /**
     * Hash set of elements whose end tag is forbidden.
     */
    private static HashSet<String> mEndTagForbidden;
    /**
     * Hash set of heading elements.
     */
    private static HashSet<String> mHeadingElements;
    /**
     * Hash set of list elements.
     */
    private static HashSet<String> mListElements;
    /**
     * Hash set of preformatted elements.
     */
    private static HashSet<String> mPreformattedElements;
    /**
     * Hash set of block elements.
     */
    private static HashSet<String> mBlockElements;
    /**
     * Hash set of flow elements.
     */
    private static HashSet<String> mFlowElements;
    /**
     * Hash set of the inline elements which should 
     * be excluded from a <code>PRE</code> subtree.
     */
    private static HashSet<String> mPreExclusionElements;
    /**
     * Hash set of the input type elements.
     */
    private static HashSet<String> mInputTypeElements;
    /**
     * Hash set of the content elements which can occur 
     * in the <code>HEAD</code> section.
     */
    private static HashSet<String> mHeadContentElements;
    /**
     * Hash set of the misc elements which can occur 
     * in the <code>HEAD</code> section.
     */
    private static HashSet<String> mHeadMiscElements;
    /**
     * Hash set of the <code>SCRIPT</code> and <code>STYLE</code> elements.
     */
    private static HashSet<String> mStyleOrScript;
    /**
     * Hashtable mapping an element to the elements it can contain.
     */
    private static Hashtable<String, HashSet<String>> mChildElements;
    /**
     * Maps lowercase color names to strings made of "#" and six lowercase hex digits. Some names
     * share a value, for example aqua and cyan, gray and grey, fuchsia and magenta. Only
     * getColorValue reads it, and it trims and lowercases its argument before the lookup.
     */
    private static Hashtable<String, String> mHtmlColors;

    // Fill the hashtables and hash sets.
    private static synchronized void init()
    {
        // Keys are the entity names without the "&" and ";" delimiters, and they are case
        // sensitive, so "Aacute" and "aacute" are separate entries with different characters. Each
        // value is a single Character, so each entity here fits in one UTF-16 unit. getCharacter
        // reads this table directly, and escape uses the reverse table built from it further down.
        mHtmlEntities = new Hashtable<String, Character>();
	mHtmlEntities.put( "Aacute", new Character( (char) 0xC1 ) );
	mHtmlEntities.put( "aacute", new Character( (char) 0xE1 ) );
	mHtmlEntities.put( "acirc", new Character( (char) 0xE2 ) );
	mHtmlEntities.put( "Acirc", new Character( (char) 0xC2 ) );
	mHtmlEntities.put( "acute", new Character( (char) 0xB4 ) );
	mHtmlEntities.put( "aelig", new Character( (char) 0xE6 ) );
	mHtmlEntities.put( "AElig", new Character( (char) 0xC6 ) );
	mHtmlEntities.put( "Agrave", new Character( (char) 0xC0 ) );
	mHtmlEntities.put( "agrave", new Character( (char) 0xE0 ) );
	mHtmlEntities.put( "alefsym", new Character( (char) 0x2135 ) );
	mHtmlEntities.put( "Alpha", new Character( (char) 0x391 ) );
	mHtmlEntities.put( "alpha", new Character( (char) 0x3B1 ) );
	// Together with the lt, gt and quot entries, this entry is what makes escape write '&', '<',
	// '>' and '"' as named references. Without one of them, that character would pass through
	// escape unchanged.
	mHtmlEntities.put( "amp", new Character( (char) 0x26 ) );
	mHtmlEntities.put( "and", new Character( (char) 0x2227 ) );
	mHtmlEntities.put( "ang", new Character( (char) 0x2220 ) );
	mHtmlEntities.put( "aring", new Character( (char) 0xE5 ) );
	mHtmlEntities.put( "Aring", new Character( (char) 0xC5 ) );
	mHtmlEntities.put( "asymp", new Character( (char) 0x2248 ) );
	mHtmlEntities.put( "Atilde", new Character( (char) 0xC3 ) );
	mHtmlEntities.put( "atilde", new Character( (char) 0xE3 ) );
	mHtmlEntities.put( "Auml", new Character( (char) 0xC4 ) );
	mHtmlEntities.put( "auml", new Character( (char) 0xE4 ) );
	mHtmlEntities.put( "bdquo", new Character( (char) 0x201E ) );
	mHtmlEntities.put( "Beta", new Character( (char) 0x392 ) );
	mHtmlEntities.put( "beta", new Character( (char) 0x3B2 ) );
	mHtmlEntities.put( "brvbar", new Character( (char) 0xA6 ) );
	mHtmlEntities.put( "bull", new Character( (char) 0x2022 ) );
	mHtmlEntities.put( "cap", new Character( (char) 0x2229 ) );
	mHtmlEntities.put( "Ccedil", new Character( (char) 0xC7 ) );
	mHtmlEntities.put( "ccedil", new Character( (char) 0xE7 ) );
	mHtmlEntities.put( "cedil", new Character( (char) 0xB8 ) );
	mHtmlEntities.put( "cent", new Character( (char) 0xA2 ) );
	mHtmlEntities.put( "chi", new Character( (char) 0x3C7 ) );
	mHtmlEntities.put( "Chi", new Character( (char) 0x3A7 ) );
	mHtmlEntities.put( "circ", new Character( (char) 0x2C6 ) );
	mHtmlEntities.put( "clubs", new Character( (char) 0x2663 ) );
	mHtmlEntities.put( "cong", new Character( (char) 0x2245 ) );
	mHtmlEntities.put( "copy", new Character( (char) 0xA9 ) );
	mHtmlEntities.put( "crarr", new Character( (char) 0x21B5 ) );
	mHtmlEntities.put( "cup", new Character( (char) 0x222A ) );
	mHtmlEntities.put( "curren", new Character( (char) 0xA4 ) );
	mHtmlEntities.put( "dagger", new Character( (char) 0x2020 ) );
	mHtmlEntities.put( "Dagger", new Character( (char) 0x2021 ) );
	mHtmlEntities.put( "dArr", new Character( (char) 0x21D3 ) );
	mHtmlEntities.put( "darr", new Character( (char) 0x2193 ) );
	mHtmlEntities.put( "deg", new Character( (char) 0xB0 ) );
	mHtmlEntities.put( "Delta", new Character( (char) 0x394 ) );
	mHtmlEntities.put( "delta", new Character( (char) 0x3B4 ) );
	mHtmlEntities.put( "diams", new Character( (char) 0x2666 ) );
	mHtmlEntities.put( "divide", new Character( (char) 0xF7 ) );
	mHtmlEntities.put( "eacute", new Character( (char) 0xE9 ) );
	mHtmlEntities.put( "Eacute", new Character( (char) 0xC9 ) );
	mHtmlEntities.put( "Ecirc", new Character( (char) 0xCA ) );
	mHtmlEntities.put( "ecirc", new Character( (char) 0xEA ) );
	mHtmlEntities.put( "egrave", new Character( (char) 0xE8 ) );
	mHtmlEntities.put( "Egrave", new Character( (char) 0xC8 ) );
	mHtmlEntities.put( "empty", new Character( (char) 0x2205 ) );
	mHtmlEntities.put( "emsp", new Character( (char) 0x2003 ) );
	mHtmlEntities.put( "ensp", new Character( (char) 0x2002 ) );
	mHtmlEntities.put( "epsilon", new Character( (char) 0x3B5 ) );
	mHtmlEntities.put( "Epsilon", new Character( (char) 0x395 ) );
	mHtmlEntities.put( "equiv", new Character( (char) 0x2261 ) );
	mHtmlEntities.put( "Eta", new Character( (char) 0x397 ) );
	mHtmlEntities.put( "eta", new Character( (char) 0x3B7 ) );
	mHtmlEntities.put( "eth", new Character( (char) 0xF0 ) );
	mHtmlEntities.put( "ETH", new Character( (char) 0xD0 ) );
	mHtmlEntities.put( "euml", new Character( (char) 0xEB ) );
	mHtmlEntities.put( "Euml", new Character( (char) 0xCB ) );
	mHtmlEntities.put( "euro", new Character( (char) 0x20AC ) );
	mHtmlEntities.put( "exist", new Character( (char) 0x2203 ) );
	mHtmlEntities.put( "fnof", new Character( (char) 0x192 ) );
	mHtmlEntities.put( "forall", new Character( (char) 0x2200 ) );
	mHtmlEntities.put( "frac12", new Character( (char) 0xBD ) );
	mHtmlEntities.put( "frac14", new Character( (char) 0xBC ) );
	mHtmlEntities.put( "frac34", new Character( (char) 0xBE ) );
	mHtmlEntities.put( "frasl", new Character( (char) 0x2044 ) );
	mHtmlEntities.put( "Gamma", new Character( (char) 0x393 ) );
	mHtmlEntities.put( "gamma", new Character( (char) 0x3B3 ) );
	mHtmlEntities.put( "ge", new Character( (char) 0x2265 ) );
	mHtmlEntities.put( "gt", new Character( (char) 0x3E ) );
	mHtmlEntities.put( "hArr", new Character( (char) 0x21D4 ) );
	mHtmlEntities.put( "harr", new Character( (char) 0x2194 ) );
	mHtmlEntities.put( "hearts", new Character( (char) 0x2665 ) );
	mHtmlEntities.put( "hellip", new Character( (char) 0x2026 ) );
	mHtmlEntities.put( "iacute", new Character( (char) 0xED ) );
	mHtmlEntities.put( "Iacute", new Character( (char) 0xCD ) );
	mHtmlEntities.put( "icirc", new Character( (char) 0xEE ) );
	mHtmlEntities.put( "Icirc", new Character( (char) 0xCE ) );
	mHtmlEntities.put( "iexcl", new Character( (char) 0xA1 ) );
	mHtmlEntities.put( "Igrave", new Character( (char) 0xCC ) );
	mHtmlEntities.put( "igrave", new Character( (char) 0xEC ) );
	mHtmlEntities.put( "image", new Character( (char) 0x2111 ) );
	mHtmlEntities.put( "infin", new Character( (char) 0x221E ) );
	mHtmlEntities.put( "int", new Character( (char) 0x222B ) );
	mHtmlEntities.put( "Iota", new Character( (char) 0x399 ) );
	mHtmlEntities.put( "iota", new Character( (char) 0x3B9 ) );
	mHtmlEntities.put( "iquest", new Character( (char) 0xBF ) );
	mHtmlEntities.put( "isin", new Character( (char) 0x2208 ) );
	mHtmlEntities.put( "Iuml", new Character( (char) 0xCF ) );
	mHtmlEntities.put( "iuml", new Character( (char) 0xEF ) );
	mHtmlEntities.put( "Kappa", new Character( (char) 0x39A ) );
	mHtmlEntities.put( "kappa", new Character( (char) 0x3BA ) );
	mHtmlEntities.put( "lambda", new Character( (char) 0x3BB ) );
	mHtmlEntities.put( "Lambda", new Character( (char) 0x39B ) );
	mHtmlEntities.put( "lang", new Character( (char) 0x2329 ) );
	mHtmlEntities.put( "laquo", new Character( (char) 0xAB ) );
	mHtmlEntities.put( "larr", new Character( (char) 0x2190 ) );
	mHtmlEntities.put( "lArr", new Character( (char) 0x21D0 ) );
	mHtmlEntities.put( "lceil", new Character( (char) 0x2308 ) );
	mHtmlEntities.put( "ldquo", new Character( (char) 0x201C ) );
	mHtmlEntities.put( "le", new Character( (char) 0x2264 ) );
	mHtmlEntities.put( "lfloor", new Character( (char) 0x230A ) );
	mHtmlEntities.put( "lowast", new Character( (char) 0x2217 ) );
	mHtmlEntities.put( "loz", new Character( (char) 0x25CA ) );
	mHtmlEntities.put( "lrm", new Character( (char) 0x200E ) );
	mHtmlEntities.put( "lsaquo", new Character( (char) 0x2039 ) );
	mHtmlEntities.put( "lsquo", new Character( (char) 0x2018 ) );
	mHtmlEntities.put( "lt", new Character( (char) 0x3C ) );
	mHtmlEntities.put( "macr", new Character( (char) 0xAF ) );
	mHtmlEntities.put( "mdash", new Character( (char) 0x2014 ) );
	mHtmlEntities.put( "micro", new Character( (char) 0xB5 ) );
	mHtmlEntities.put( "middot", new Character( (char) 0xB7 ) );
	mHtmlEntities.put( "minus", new Character( (char) 0x2212 ) );
	mHtmlEntities.put( "Mu", new Character( (char) 0x39C ) );
	mHtmlEntities.put( "mu", new Character( (char) 0x3BC ) );
	mHtmlEntities.put( "nabla", new Character( (char) 0x2207 ) );
	// escape writes every character that has an entry in this table, so a no-break space in the
	// text comes out as "&nbsp;" and not as the raw character.
	mHtmlEntities.put( "nbsp", new Character( (char) 0xA0 ) );
	mHtmlEntities.put( "ndash", new Character( (char) 0x2013 ) );
	mHtmlEntities.put( "ne", new Character( (char) 0x2260 ) );
	mHtmlEntities.put( "ni", new Character( (char) 0x220B ) );
	mHtmlEntities.put( "not", new Character( (char) 0xAC ) );
	mHtmlEntities.put( "notin", new Character( (char) 0x2209 ) );
	mHtmlEntities.put( "nsub", new Character( (char) 0x2284 ) );
	mHtmlEntities.put( "ntilde", new Character( (char) 0xF1 ) );
	mHtmlEntities.put( "Ntilde", new Character( (char) 0xD1 ) );
	mHtmlEntities.put( "Nu", new Character( (char) 0x39D ) );
	mHtmlEntities.put( "nu", new Character( (char) 0x3BD ) );
	mHtmlEntities.put( "oacute", new Character( (char) 0xF3 ) );
	mHtmlEntities.put( "Oacute", new Character( (char) 0xD3 ) );
	mHtmlEntities.put( "Ocirc", new Character( (char) 0xD4 ) );
	mHtmlEntities.put( "ocirc", new Character( (char) 0xF4 ) );
	mHtmlEntities.put( "OElig", new Character( (char) 0x152 ) );
	mHtmlEntities.put( "oelig", new Character( (char) 0x153 ) );
	mHtmlEntities.put( "ograve", new Character( (char) 0xF2 ) );
	mHtmlEntities.put( "Ograve", new Character( (char) 0xD2 ) );
	mHtmlEntities.put( "oline", new Character( (char) 0x203E ) );
	mHtmlEntities.put( "omega", new Character( (char) 0x3C9 ) );
	mHtmlEntities.put( "Omega", new Character( (char) 0x3A9 ) );
	mHtmlEntities.put( "Omicron", new Character( (char) 0x39F ) );
	mHtmlEntities.put( "omicron", new Character( (char) 0x3BF ) );
	mHtmlEntities.put( "oplus", new Character( (char) 0x2295 ) );
	mHtmlEntities.put( "or", new Character( (char) 0x2228 ) );
	mHtmlEntities.put( "ordf", new Character( (char) 0xAA ) );
	mHtmlEntities.put( "ordm", new Character( (char) 0xBA ) );
	mHtmlEntities.put( "Oslash", new Character( (char) 0xD8 ) );
	mHtmlEntities.put( "oslash", new Character( (char) 0xF8 ) );
	mHtmlEntities.put( "Otilde", new Character( (char) 0xD5 ) );
	mHtmlEntities.put( "otilde", new Character( (char) 0xF5 ) );
	mHtmlEntities.put( "otimes", new Character( (char) 0x2297 ) );
	mHtmlEntities.put( "Ouml", new Character( (char) 0xD6 ) );
	mHtmlEntities.put( "ouml", new Character( (char) 0xF6 ) );
	mHtmlEntities.put( "para", new Character( (char) 0xB6 ) );
	mHtmlEntities.put( "part", new Character( (char) 0x2202 ) );
	mHtmlEntities.put( "permil", new Character( (char) 0x2030 ) );
	mHtmlEntities.put( "perp", new Character( (char) 0x22A5 ) );
	mHtmlEntities.put( "phi", new Character( (char) 0x3C6 ) );
	mHtmlEntities.put( "Phi", new Character( (char) 0x3A6 ) );
	mHtmlEntities.put( "Pi", new Character( (char) 0x3A0 ) );
	mHtmlEntities.put( "pi", new Character( (char) 0x3C0 ) );
	mHtmlEntities.put( "piv", new Character( (char) 0x3D6 ) );
	mHtmlEntities.put( "plusmn", new Character( (char) 0xB1 ) );
	mHtmlEntities.put( "pound", new Character( (char) 0xA3 ) );
	mHtmlEntities.put( "Prime", new Character( (char) 0x2033 ) );
	mHtmlEntities.put( "prime", new Character( (char) 0x2032 ) );
	mHtmlEntities.put( "prod", new Character( (char) 0x220F ) );
	mHtmlEntities.put( "prop", new Character( (char) 0x221D ) );
	mHtmlEntities.put( "psi", new Character( (char) 0x3C8 ) );
	mHtmlEntities.put( "Psi", new Character( (char) 0x3A8 ) );
	mHtmlEntities.put( "quot", new Character( (char) 0x22 ) );
	mHtmlEntities.put( "radic", new Character( (char) 0x221A ) );
	mHtmlEntities.put( "rang", new Character( (char) 0x232A ) );
	mHtmlEntities.put( "raquo", new Character( (char) 0xBB ) );
	mHtmlEntities.put( "rArr", new Character( (char) 0x21D2 ) );
	mHtmlEntities.put( "rarr", new Character( (char) 0x2192 ) );
	mHtmlEntities.put( "rceil", new Character( (char) 0x2309 ) );
	mHtmlEntities.put( "rdquo", new Character( (char) 0x201D ) );
	mHtmlEntities.put( "real", new Character( (char) 0x211C ) );
	mHtmlEntities.put( "reg", new Character( (char) 0xAE ) );
	mHtmlEntities.put( "rfloor", new Character( (char) 0x230B ) );
	mHtmlEntities.put( "Rho", new Character( (char) 0x3A1 ) );
	mHtmlEntities.put( "rho", new Character( (char) 0x3C1 ) );
	mHtmlEntities.put( "rlm", new Character( (char) 0x200F ) );
	mHtmlEntities.put( "rsaquo", new Character( (char) 0x203A ) );
	mHtmlEntities.put( "rsquo", new Character( (char) 0x2019 ) );
	mHtmlEntities.put( "sbquo", new Character( (char) 0x201A ) );
	mHtmlEntities.put( "Scaron", new Character( (char) 0x160 ) );
	mHtmlEntities.put( "scaron", new Character( (char) 0x161 ) );
	mHtmlEntities.put( "sdot", new Character( (char) 0x22C5 ) );
	mHtmlEntities.put( "sect", new Character( (char) 0xA7 ) );
	mHtmlEntities.put( "shy", new Character( (char) 0xAD ) );
	mHtmlEntities.put( "Sigma", new Character( (char) 0x3A3 ) );
	mHtmlEntities.put( "sigma", new Character( (char) 0x3C3 ) );
	mHtmlEntities.put( "sigmaf", new Character( (char) 0x3C2 ) );
	mHtmlEntities.put( "sim", new Character( (char) 0x223C ) );
	mHtmlEntities.put( "spades", new Character( (char) 0x2660 ) );
	mHtmlEntities.put( "sub", new Character( (char) 0x2282 ) );
	mHtmlEntities.put( "sube", new Character( (char) 0x2286 ) );
	mHtmlEntities.put( "sum", new Character( (char) 0x2211 ) );
	mHtmlEntities.put( "sup", new Character( (char) 0x2283 ) );
	mHtmlEntities.put( "sup1", new Character( (char) 0xB9 ) );
	mHtmlEntities.put( "sup2", new Character( (char) 0xB2 ) );
	mHtmlEntities.put( "sup3", new Character( (char) 0xB3 ) );
	mHtmlEntities.put( "supe", new Character( (char) 0x2287 ) );
	mHtmlEntities.put( "szlig", new Character( (char) 0xDF ) );
	mHtmlEntities.put( "Tau", new Character( (char) 0x3A4 ) );
	mHtmlEntities.put( "tau", new Character( (char) 0x3C4 ) );
	mHtmlEntities.put( "there4", new Character( (char) 0x2234 ) );
	mHtmlEntities.put( "Theta", new Character( (char) 0x398 ) );
	mHtmlEntities.put( "theta", new Character( (char) 0x3B8 ) );
	mHtmlEntities.put( "thetasym", new Character( (char) 0x3D1 ) );
	mHtmlEntities.put( "thinsp", new Character( (char) 0x2009 ) );
	mHtmlEntities.put( "THORN", new Character( (char) 0xDE ) );
	mHtmlEntities.put( "thorn", new Character( (char) 0xFE ) );
	mHtmlEntities.put( "tilde", new Character( (char) 0x2DC ) );
	mHtmlEntities.put( "times", new Character( (char) 0xD7 ) );
	mHtmlEntities.put( "trade", new Character( (char) 0x2122 ) );
	mHtmlEntities.put( "uacute", new Character( (char) 0xFA ) );
	mHtmlEntities.put( "Uacute", new Character( (char) 0xDA ) );
	mHtmlEntities.put( "uArr", new Character( (char) 0x21D1 ) );
	mHtmlEntities.put( "uarr", new Character( (char) 0x2191 ) );
	mHtmlEntities.put( "ucirc", new Character( (char) 0xFB ) );
	mHtmlEntities.put( "Ucirc", new Character( (char) 0xDB ) );
	mHtmlEntities.put( "Ugrave", new Character( (char) 0xD9 ) );
	mHtmlEntities.put( "ugrave", new Character( (char) 0xF9 ) );
	mHtmlEntities.put( "uml", new Character( (char) 0xA8 ) );
	mHtmlEntities.put( "upsih", new Character( (char) 0x3D2 ) );
	mHtmlEntities.put( "upsilon", new Character( (char) 0x3C5 ) );
	mHtmlEntities.put( "Upsilon", new Character( (char) 0x3A5 ) );
	mHtmlEntities.put( "uuml", new Character( (char) 0xFC ) );
	mHtmlEntities.put( "Uuml", new Character( (char) 0xDC ) );
	mHtmlEntities.put( "weierp", new Character( (char) 0x2118 ) );
	mHtmlEntities.put( "xi", new Character( (char) 0x3BE ) );
	mHtmlEntities.put( "Xi", new Character( (char) 0x39E ) );
	mHtmlEntities.put( "yacute", new Character( (char) 0xFD ) );
	mHtmlEntities.put( "Yacute", new Character( (char) 0xDD ) );
	mHtmlEntities.put( "yen", new Character( (char) 0xA5 ) );
	mHtmlEntities.put( "yuml", new Character( (char) 0xFF ) );
	// Case tells entries apart: "yuml" and "Yuml" map to different characters, and a lookup of
	// "YUML" finds neither, so getCharacter returns null for it.
	mHtmlEntities.put( "Yuml", new Character( (char) 0x178 ) );
	mHtmlEntities.put( "Zeta", new Character( (char) 0x396 ) );
	mHtmlEntities.put( "zeta", new Character( (char) 0x3B6 ) );
	// Invisible formatting characters listed here, such as the zero-width joiner and non-joiner
	// and the lrm and rlm marks, also get named references from escape, so they show up visibly in
	// escaped output.
	mHtmlEntities.put( "zwj", new Character( (char) 0x200D ) );
	mHtmlEntities.put( "zwnj", new Character( (char) 0x200C ) );
	
        // Initialize the reverse hashtable.
        mHtmlCharacters = new Hashtable<Character, String>();
        // Builds mHtmlCharacters as the inverse of mHtmlEntities, for escape. It has to run after
        // the entity table is complete, because entries added later would get no reverse mapping.
        Iterator<String> iter = mHtmlEntities.keySet().iterator();
        while ( iter.hasNext() )
        {
            String name = iter.next();
            Character character = mHtmlEntities.get( name );
            // put replaces any earlier name for the same character. If two names ever mapped to
            // one character, the name escape writes would depend on the unspecified Hashtable
            // iteration order.
            mHtmlCharacters.put( character, name );
        }

        // Initialize the hash set of empty elements.
        mEmptyElements = new HashSet<String>();
        // Holds the same thirteen names as mEndTagForbidden below. isEmptyElement and
        // isEndTagForbidden each read their own set, so editing one list does not change the other
        // method's answers.
        mEmptyElements.add( "basefont" );
        mEmptyElements.add( "br" );
        mEmptyElements.add( "area" );
        mEmptyElements.add( "link" );
        mEmptyElements.add( "img" );
        mEmptyElements.add( "param" );
        mEmptyElements.add( "hr" );
        mEmptyElements.add( "input" );
        mEmptyElements.add( "frame" );
        mEmptyElements.add( "isindex" );
        mEmptyElements.add( "base" );
        mEmptyElements.add( "meta" );
        mEmptyElements.add( "col" );

        // Initialize the hash set of the elements which
        // have optional start tag.
        mStartTagOptional = new HashSet<String>();
        // Only body and head are listed. html is not in this set, although it is in
        // mEndTagOptional.
        mStartTagOptional.add( "body" );
        mStartTagOptional.add( "head" );

        // Initialize the hash set of the elements which have forbidden end tag.
        mEndTagForbidden = new HashSet<String>();
        mEndTagForbidden.add( "area" );
        mEndTagForbidden.add( "base" );
        mEndTagForbidden.add( "basefont" );
        mEndTagForbidden.add( "br" );
        mEndTagForbidden.add( "col" );
        mEndTagForbidden.add( "frame" );
        mEndTagForbidden.add( "hr" );
        mEndTagForbidden.add( "img" );
        mEndTagForbidden.add( "input" );
        mEndTagForbidden.add( "isindex" );
        mEndTagForbidden.add( "link" );
        mEndTagForbidden.add( "meta" );
        mEndTagForbidden.add( "param" );

        // Initialize the hash set of the elements which
        // have optional end tag.
        mEndTagOptional = new HashSet<String>();
        // Fifteen names, including the table sections and cells tbody, thead, tfoot, tr, td and
        // th, and the list parts li, dt and dd.
        mEndTagOptional.add( "body" );
        mEndTagOptional.add( "colgroup" );
        mEndTagOptional.add( "dd" );
        mEndTagOptional.add( "dt" );
        mEndTagOptional.add( "head" );
        mEndTagOptional.add( "html" );
        mEndTagOptional.add( "li" );
        mEndTagOptional.add( "option" );
        mEndTagOptional.add( "p" );
        mEndTagOptional.add( "tbody" );
        mEndTagOptional.add( "td" );
        mEndTagOptional.add( "tfoot" );
        mEndTagOptional.add( "th" );
        mEndTagOptional.add( "thead" );
        mEndTagOptional.add( "tr" );

        // Initialize the hash set of Fontstyle elements.
        mFontstyleElements = new HashSet<String>();
        // This set and the phrase, special and form control sets below are the parts of
        // mInlineElements. They must be complete before that union is built further down, because
        // addAll copies their contents at that moment.
        mFontstyleElements.add( "tt" );
        mFontstyleElements.add( "i" );
        mFontstyleElements.add( "b" );
        mFontstyleElements.add( "u" );
        mFontstyleElements.add( "s" );
        mFontstyleElements.add( "strike" );
        mFontstyleElements.add( "big" );
        mFontstyleElements.add( "small" );

        // Initialize the hash set of Phrase elements.
        mPhraseElements = new HashSet<String>();
        // Phrase names also become keys of mChildElements later, each mapped to the inline set.
        mPhraseElements.add( "em" );
        mPhraseElements.add( "strong" );
        mPhraseElements.add( "dfn" );
        mPhraseElements.add( "code" );
        mPhraseElements.add( "samp" );
        mPhraseElements.add( "kbd" );
        mPhraseElements.add( "var" );
        mPhraseElements.add( "cite" );
        mPhraseElements.add( "abbr" );
        mPhraseElements.add( "acronym" );

        // Initialize the hash set of Special elements.
        mSpecialElements = new HashSet<String>();
        // Some names here also belong to other sets. img, br and basefont are in mEmptyElements,
        // and script is in mHeadMiscElements and mStyleOrScript, so one name can pass several
        // isXxx tests.
        mSpecialElements.add( "a" );
        mSpecialElements.add( "img" );
        mSpecialElements.add( "applet" );
        mSpecialElements.add( "object" );
        mSpecialElements.add( "font" );
        mSpecialElements.add( "basefont" );
        mSpecialElements.add( "br" );
        mSpecialElements.add( "script" );
        mSpecialElements.add( "map" );
        mSpecialElements.add( "q" );
        mSpecialElements.add( "sub" );
        mSpecialElements.add( "sup" );
        mSpecialElements.add( "span" );
        mSpecialElements.add( "bdo" );
        mSpecialElements.add( "iframe" );

        // Initialize the hash set of Form control elements.
        mFormctrlElements = new HashSet<String>();
        // input is both a form control and an empty element. label and button also get restricted
        // child sets of their own in mChildElements.
        mFormctrlElements.add( "input" );
        mFormctrlElements.add( "select" );
        mFormctrlElements.add( "textarea" );
        mFormctrlElements.add( "label" );
        mFormctrlElements.add( "button" );

        // Initialize the hash set of Heading elements.
        mHeadingElements = new HashSet<String>();
        // Each heading name later maps to mInlineElements in mChildElements through a loop over
        // this set, so a new heading name added here gets that entry too.
        mHeadingElements.add( "h1" );
        mHeadingElements.add( "h2" );
        mHeadingElements.add( "h3" );
        mHeadingElements.add( "h4" );
        mHeadingElements.add( "h5" );
        mHeadingElements.add( "h6" );

        // Initialize the hash set of List elements.
        mListElements = new HashSet<String>();
        // ol, ul, dir and menu later share one child set made of li plus every flow name.
        mListElements.add( "ul" );
        mListElements.add( "ol" );
        mListElements.add( "dir" );
        mListElements.add( "menu" );

        // Initialize the hash set of Preformatted elements.
        mPreformattedElements = new HashSet<String>();
        // pre is the only preformatted name. It goes into the block union, and it later gets a
        // child set of the inline names minus mPreExclusionElements.
        mPreformattedElements.add( "pre" );

        // Initialize the hash set of PRE-Exclusion elements.
        mPreExclusionElements = new HashSet<String>();
        // Used twice: isExcludedInPre tests it directly, and init subtracts it from the inline
        // names to form the child set of pre. All nine names are inline, so the removeAll there
        // drops all of them.
        mPreExclusionElements.add( "img" );
        mPreExclusionElements.add( "object" );
        mPreExclusionElements.add( "applet" );
        mPreExclusionElements.add( "big" );
        mPreExclusionElements.add( "small" );
        mPreExclusionElements.add( "sub" );
        mPreExclusionElements.add( "sup" );
        mPreExclusionElements.add( "font" );
        mPreExclusionElements.add( "basefont" );

        // HEAD Misc Elements
        mHeadMiscElements = new HashSet<String>();
        // Together with mHeadContentElements, this set makes up the child set of head. object is
        // also in mSpecialElements, so it is inline as well.
        mHeadMiscElements.add( "script" );
        mHeadMiscElements.add( "style" );
        mHeadMiscElements.add( "meta" );
        mHeadMiscElements.add( "link" );
        mHeadMiscElements.add( "object" );

        // HEAD Content Elements
        mHeadContentElements = new HashSet<String>();
        // isindex is also in mBlockElements and mEmptyElements, and base is also in
        // mEmptyElements.
        mHeadContentElements.add( "title" );
        mHeadContentElements.add( "isindex" );
        mHeadContentElements.add( "base" );

        // Initialize the hash set of Inline elements.
        mInlineElements = new HashSet<String>();
        // Inline is the union of the four groups above plus ten extra names. addAll copies the
        // current contents, so a name added to one of those groups after this point would not
        // reach mInlineElements or anything built from it.
        mInlineElements.addAll( mFontstyleElements );
        mInlineElements.addAll( mPhraseElements );
        mInlineElements.addAll( mSpecialElements );
        mInlineElements.addAll( mFormctrlElements );
        mInlineElements.add( "nobr" );
        mInlineElements.add( "wbr" );
        mInlineElements.add( "ins" );
        mInlineElements.add( "del" );
        mInlineElements.add( "ruby" );
        mInlineElements.add( "rb" );
        mInlineElements.add( "rt" );
        mInlineElements.add( "rp" );
        mInlineElements.add( "embed" );
        mInlineElements.add( "noembed" );

        // Initialize the hash set of Block elements.
        mBlockElements = new HashSet<String>();
        // Block is p, the heading, list and preformatted groups, and twelve more names. Like the
        // inline union, it copies its parts, so those parts must be filled first.
        mBlockElements.add( "p" );
        mBlockElements.addAll( mHeadingElements );
        mBlockElements.addAll( mListElements );
        mBlockElements.addAll( mPreformattedElements );
        mBlockElements.add( "dl" );
        mBlockElements.add( "div" );
        mBlockElements.add( "center" );
        mBlockElements.add( "noscript" );
        mBlockElements.add( "noframes" );
        mBlockElements.add( "blockquote" );
        mBlockElements.add( "form" );
        mBlockElements.add( "isindex" );
        mBlockElements.add( "hr" );
        mBlockElements.add( "table" );
        mBlockElements.add( "fieldset" );
        mBlockElements.add( "address" );

        // FLOW elements
        mFlowElements = new HashSet<String>();
        // Flow is block plus inline and must come after both unions are complete. For example, "b"
        // reaches flow through fontstyle and inline, and "table" reaches it through block.
        mFlowElements.addAll( mBlockElements );
        mFlowElements.addAll( mInlineElements );

        // SCRIPT or STYLE element
        mStyleOrScript = new HashSet<String>();
        // Tested by isStyleOrScript. Both names are also in mHeadMiscElements.
        mStyleOrScript.add( "script" );
        mStyleOrScript.add( "style" );

        // Input type elements
        mInputTypeElements = new HashSet<String>();

        // HTML colors
        mHtmlColors = new Hashtable<String, String>();
        // Values are stored as text, not parsed numbers, and getColorValue returns them exactly as
        // written here.
        mHtmlColors.put( "black", "#000000" );
        mHtmlColors.put( "navy", "#000080" );
        mHtmlColors.put( "darkblue", "#00008b" );
        mHtmlColors.put( "mediumblue", "#0000cd" );
        mHtmlColors.put( "blue", "#0000ff" );
        mHtmlColors.put( "darkgreen", "#006400" );
        mHtmlColors.put( "green", "#008000" );
        mHtmlColors.put( "teal", "#008080" );
        mHtmlColors.put( "darkcyan", "#008b8b" );
        mHtmlColors.put( "deepskyblue", "#00bfff" );
        mHtmlColors.put( "darkturquoise", "#00ced1" );
        mHtmlColors.put( "mediumspringgreen", "#00fa9a" );
        mHtmlColors.put( "lime", "#00ff00" );
        mHtmlColors.put( "springgreen", "#00ff7f" );
        mHtmlColors.put( "aqua", "#00ffff" );
        mHtmlColors.put( "cyan", "#00ffff" );
        mHtmlColors.put( "midnightblue", "#191970" );
        mHtmlColors.put( "dodgerblue", "#1e90ff" );
        mHtmlColors.put( "lightseagreen", "#20b2aa" );
        mHtmlColors.put( "forestgreen", "#228b22" );
        mHtmlColors.put( "seagreen", "#2e8b57" );
        mHtmlColors.put( "darkslategray", "#2f4f4f" );
        mHtmlColors.put( "limegreen", "#32cd32" );
        mHtmlColors.put( "mediumseagreen", "#3cb371" );
        mHtmlColors.put( "turquoise", "#40e0d0" );
        mHtmlColors.put( "royalblue", "#4169e1" );
        mHtmlColors.put( "steelblue", "#4682b4" );
        mHtmlColors.put( "darkslateblue", "#483d8b" );
        mHtmlColors.put( "mediumturquoise", "#48d1cc" );
        mHtmlColors.put( "indigo", "#4b0082" );
        mHtmlColors.put( "darkolivegreen", "#556b2f" );
        mHtmlColors.put( "cadetblue", "#5f9ea0" );
        mHtmlColors.put( "cornflowerblue", "#6495ed" );
        mHtmlColors.put( "mediumaquamarine", "#66cdaa" );
        mHtmlColors.put( "dimgray", "#696969" );
        mHtmlColors.put( "slateblue", "#6a5acd" );
        mHtmlColors.put( "olivedrab", "#6b8e23" );
        mHtmlColors.put( "slategray", "#708090" );
        mHtmlColors.put( "lightslategray", "#778899" );
        mHtmlColors.put( "mediumslateblue", "#7b68ee" );
        mHtmlColors.put( "lawngreen", "#7cfc00" );
        mHtmlColors.put( "chartreuse", "#7fff00" );
        mHtmlColors.put( "aquamarine", "#7fffd4" );
        mHtmlColors.put( "maroon", "#800000" );
        mHtmlColors.put( "purple", "#800080" );
        mHtmlColors.put( "olive", "#808000" );
        mHtmlColors.put( "gray", "#808080" );
        mHtmlColors.put( "grey", "#808080" );
        mHtmlColors.put( "lightslateblue", "#8470ff" );
        mHtmlColors.put( "skyblue", "#87ceeb" );
        mHtmlColors.put( "lightskyblue", "#87cefa" );
        mHtmlColors.put( "blueviolet", "#8a2be2" );
        mHtmlColors.put( "darkred", "#8b0000" );
        mHtmlColors.put( "darkmagenta", "#8b008b" );
        mHtmlColors.put( "saddlebrown", "#8b4513" );
        mHtmlColors.put( "darkseagreen", "#8fbc8f" );
        mHtmlColors.put( "lightgreen", "#90ee90" );
        mHtmlColors.put( "mediumpurple", "#9370d8" );
        mHtmlColors.put( "darkviolet", "#9400d3" );
        mHtmlColors.put( "palegreen", "#98fb98" );
        mHtmlColors.put( "darkorchid", "#9932cc" );
        mHtmlColors.put( "yellowgreen", "#9acd32" );
        mHtmlColors.put( "sienna", "#a0522d" );
        mHtmlColors.put( "brown", "#a52a2a" );
        mHtmlColors.put( "darkgray", "#a9a9a9" );
        mHtmlColors.put( "lightblue", "#add8e6" );
        mHtmlColors.put( "greenyellow", "#adff2f" );
        mHtmlColors.put( "paleturquoise", "#afeeee" );
        mHtmlColors.put( "lightsteelblue", "#b0c4de" );
        mHtmlColors.put( "powderblue", "#b0e0e6" );
        mHtmlColors.put( "firebrick", "#b22222" );
        mHtmlColors.put( "darkgoldenrod", "#b8860b" );
        mHtmlColors.put( "mediumorchid", "#ba55d3" );
        mHtmlColors.put( "rosybrown", "#bc8f8f" );
        mHtmlColors.put( "darkkhaki", "#bdb76b" );
        mHtmlColors.put( "silver", "#c0c0c0" );
        mHtmlColors.put( "mediumvioletred", "#c71585" );
        mHtmlColors.put( "indianred", "#cd5c5c" );
        mHtmlColors.put( "peru", "#cd853f" );
        mHtmlColors.put( "violetred", "#d02090" );
        mHtmlColors.put( "chocolate", "#d2691e" );
        mHtmlColors.put( "tan", "#d2b48c" );
        mHtmlColors.put( "lightgrey", "#d3d3d3" );
        mHtmlColors.put( "palevioletred", "#d87093" );
        mHtmlColors.put( "thistle", "#d8bfd8" );
        mHtmlColors.put( "orchid", "#da70d6" );
        mHtmlColors.put( "goldenrod", "#daa520" );
        mHtmlColors.put( "crimson", "#dc143c" );
        mHtmlColors.put( "gainsboro", "#dcdcdc" );
        mHtmlColors.put( "plum", "#dda0dd" );
        mHtmlColors.put( "burlywood", "#deb887" );
        mHtmlColors.put( "lightcyan", "#e0ffff" );
        mHtmlColors.put( "lavender", "#e6e6fa" );
        mHtmlColors.put( "darksalmon", "#e9967a" );
        mHtmlColors.put( "violet", "#ee82ee" );
        mHtmlColors.put( "palegoldenrod", "#eee8aa" );
        mHtmlColors.put( "lightcoral", "#f08080" );
        mHtmlColors.put( "khaki", "#f0e68c" );
        mHtmlColors.put( "aliceblue", "#f0f8ff" );
        mHtmlColors.put( "honeydew", "#f0fff0" );
        mHtmlColors.put( "azure", "#f0ffff" );
        mHtmlColors.put( "sandybrown", "#f4a460" );
        mHtmlColors.put( "wheat", "#f5deb3" );
        mHtmlColors.put( "beige", "#f5f5dc" );
        mHtmlColors.put( "whitesmoke", "#f5f5f5" );
        mHtmlColors.put( "mintcream", "#f5fffa" );
        mHtmlColors.put( "ghostwhite", "#f8f8ff" );
        mHtmlColors.put( "salmon", "#fa8072" );
        mHtmlColors.put( "antiquewhite", "#faebd7" );
        mHtmlColors.put( "linen", "#faf0e6" );
        mHtmlColors.put( "lightgoldenrodyellow", "#fafad2" );
        mHtmlColors.put( "oldlace", "#fdf5e6" );
        mHtmlColors.put( "red", "#ff0000" );
        mHtmlColors.put( "fuchsia", "#ff00ff" );
        mHtmlColors.put( "magenta", "#ff00ff" );
        mHtmlColors.put( "deeppink", "#ff1493" );
        mHtmlColors.put( "orangered", "#ff4500" );
        mHtmlColors.put( "tomato", "#ff6347" );
        mHtmlColors.put( "hotpink", "#ff69b4" );
        mHtmlColors.put( "coral", "#ff7f50" );
        mHtmlColors.put( "darkorange", "#ff8c00" );
        mHtmlColors.put( "lightsalmon", "#ffa07a" );
        mHtmlColors.put( "orange", "#ffa500" );
        mHtmlColors.put( "lightpink", "#ffb6c1" );
        mHtmlColors.put( "pink", "#ffc0cb" );
        mHtmlColors.put( "gold", "#ffd700" );
        mHtmlColors.put( "peachpuff", "#ffdab9" );
        mHtmlColors.put( "navajowhite", "#ffdead" );
        mHtmlColors.put( "moccasin", "#ffe4b5" );
        mHtmlColors.put( "bisque", "#ffe4c4" );
        mHtmlColors.put( "mistyrose", "#ffe4e1" );
        mHtmlColors.put( "blanchedalmond", "#ffebcd" );
        mHtmlColors.put( "papayawhip", "#ffefd5" );
        mHtmlColors.put( "lavenderblush", "#fff0f5" );
        mHtmlColors.put( "seashell", "#fff5ee" );
        mHtmlColors.put( "cornsilk", "#fff8dc" );
        mHtmlColors.put( "lemonchiffon", "#fffacd" );
        mHtmlColors.put( "floralwhite", "#fffaf0" );
        mHtmlColors.put( "snow", "#fffafa" );
        mHtmlColors.put( "yellow", "#ffff00" );
        mHtmlColors.put( "lightyellow", "#ffffe0" );
        mHtmlColors.put( "ivory", "#fffff0" );
        mHtmlColors.put( "white", "#ffffff" );

        // Child elements
        mChildElements = new Hashtable<String, HashSet<String>>();
        // Parent-to-children table, built last because it reads every set above. Many keys share
        // the same set object: every fontstyle, phrase and heading name, p, and several more all
        // point at mInlineElements itself. A value set must therefore not be changed after it is
        // stored, or the answer changes for every key that shares it.
        Iterator<String> iter1 = mFontstyleElements.iterator();
        while ( iter1.hasNext() )
        {
            mChildElements.put( iter1.next(), mInlineElements );
        }
        // Same as the loop above, for the phrase names.
        Iterator<String> iter2 = mPhraseElements.iterator();
        while ( iter2.hasNext() )
        {
            mChildElements.put( iter2.next(), mInlineElements );
        }
        // sub, sup, span, bdo and font take inline content, and other special names get their own
        // entries further down. img, br, basefont and script have no entry at all, so
        // isChildElement returns false for any child of them.
        mChildElements.put( "sub", mInlineElements );
        mChildElements.put( "sup", mInlineElements );
        mChildElements.put( "span", mInlineElements );
        mChildElements.put( "bdo", mInlineElements );
        mChildElements.put( "font", mInlineElements );

        // A fresh HashSet is used here and not mFlowElements itself, because adding ins and del to
        // the shared flow set would change every key that points at it.
        HashSet<String> childSet = new HashSet<String>();
        childSet.addAll( mFlowElements );
        childSet.add( "ins" );
        childSet.add( "del" );
        mChildElements.put( "body", childSet );

        // From here on, childSet is given a new HashSet before each group. Reusing the previous
        // object would change the set already stored under body and any earlier key.
        childSet = new HashSet<String>();
        childSet.addAll( mInlineElements );
        childSet.add( "p" );
        // For example, isChildElement("address", "p") is true, while ("address", "div") is false
        // because div is block and not inline.
        mChildElements.put( "address", childSet );

        // div and center point at the shared flow set itself and accept any block or inline name.
        mChildElements.put( "div", mFlowElements );
        mChildElements.put( "center", mFlowElements );

        // An a cannot hold another a: isChildElement("a", "a") is false, while ("a", "b") is true.
        childSet = new HashSet<String>();
        childSet.addAll( mInlineElements );
        childSet.remove( "a" );
        mChildElements.put( "a", childSet );

        // map accepts block names and area but no inline names, so ("map", "span") is false.
        childSet = new HashSet<String>();
        childSet.addAll( mBlockElements );
        childSet.add( "area" );
        mChildElements.put( "map", childSet );

        // object and applet share this one set of param plus all flow names.
        childSet = new HashSet<String>();
        childSet.add( "param" );
        childSet.addAll( mFlowElements );
        mChildElements.put( "object", childSet );
        mChildElements.put( "applet", childSet );

        // p takes only inline names, so isChildElement("p", "div") and ("p", "p") are both false.
        mChildElements.put( "p", mInlineElements );

        Iterator<String> iter3 = mHeadingElements.iterator();
        while ( iter3.hasNext() )
        {
            mChildElements.put( iter3.next(), mInlineElements );
        }

        // The child set of pre is the inline names minus the nine exclusion names. For example,
        // ("pre", "b") is true, while ("pre", "img") and ("pre", "big") are false.
        childSet = new HashSet<String>();
        childSet.addAll( mInlineElements );
        childSet.removeAll( mPreExclusionElements );
        mChildElements.put( "pre", childSet );
        mChildElements.put( "q", mInlineElements );

        // blockquote, ins and del all point at the shared flow set.
        mChildElements.put( "blockquote", mFlowElements );
        mChildElements.put( "ins", mFlowElements );
        mChildElements.put( "del", mFlowElements );

        // dl accepts only dt and dd. dt then holds inline names and dd holds flow names.
        childSet = new HashSet<String>();
        childSet.add( "dt" );
        childSet.add( "dd" );
        mChildElements.put( "dl", childSet );
        mChildElements.put( "dt", mInlineElements );
        mChildElements.put( "dd", mFlowElements );

        // One set object shared by four list keys, holding li plus all flow names, so ("ul", "li")
        // and ("ul", "p") are both true.
        childSet = new HashSet<String>();
        childSet.add( "li" );
        childSet.addAll( mFlowElements );
        mChildElements.put( "ol", childSet );
        mChildElements.put( "ul", childSet );
        mChildElements.put( "dir", childSet );
        mChildElements.put( "menu", childSet );

        // li has no entry in mEndTagOptional's opposite sense here; it simply accepts any flow
        // name, including another ul.
        mChildElements.put( "li", mFlowElements );

        // A form cannot hold another form: ("form", "form") is false, while ("form", "table") is
        // true.
        childSet = new HashSet<String>();
        childSet.addAll( mFlowElements );
        childSet.remove( "form" );
        mChildElements.put( "form", childSet );

        // A label cannot hold another label, but it can hold any other inline name, including
        // input.
        childSet = new HashSet<String>();
        childSet.addAll( mInlineElements );
        childSet.remove( "label" );
        mChildElements.put( "label", childSet );
        // select accepts only optgroup and option, and optgroup accepts only option. option has no
        // entry of its own, so isChildElement returns false for anything inside it.
        childSet = new HashSet<String>();
        childSet.add( "optgroup" );
        childSet.add( "option" );
        mChildElements.put( "select", childSet );

        childSet = new HashSet<String>();
        childSet.add( "option" );
        mChildElements.put( "optgroup", childSet );

        // fieldset accepts legend plus all flow names, and legend in turn takes only inline names.
        childSet = new HashSet<String>();
        childSet.add( "legend" );
        childSet.addAll( mFlowElements );
        mChildElements.put( "fieldset", childSet );

        mChildElements.put( "legend", mInlineElements );

        // The child set of button is the flow names minus a, the five form controls, form,
        // isindex, fieldset and iframe. For example, ("button", "span") is true and ("button",
        // "input") is false.
        childSet = new HashSet<String>();
        childSet.addAll( mFlowElements );
        childSet.remove( "a" );
        childSet.removeAll( mFormctrlElements );
        childSet.remove( "form" );
        childSet.remove( "isindex" );
        childSet.remove( "fieldset" );
        childSet.remove( "iframe" );
        mChildElements.put( "button", childSet );

        // table accepts the seven table parts and also every flow name, so ("table", "div") is
        // true.
        childSet = new HashSet<String>();
        childSet.add( "caption" );
        childSet.add( "col" );
        childSet.add( "colgroup" );
        childSet.add( "thead" );
        childSet.add( "tbody" );
        childSet.add( "tfoot" );
        childSet.add( "tr" );
        childSet.addAll( mFlowElements );
        mChildElements.put( "table", childSet );

        mChildElements.put( "caption", mInlineElements );

        // thead, tfoot and tbody share one set of tr plus all flow names.
        childSet = new HashSet<String>();
        childSet.add( "tr" );
        childSet.addAll( mFlowElements );
        mChildElements.put( "thead", childSet );
        mChildElements.put( "tfoot", childSet );
        mChildElements.put( "tbody", childSet );

        // colgroup accepts only col, and col has no entry, so it accepts nothing.
        childSet = new HashSet<String>();
        childSet.add( "col" );
        mChildElements.put( "colgroup", childSet );

        // tr accepts th, td and all flow names, and th and td then accept flow names.
        childSet = new HashSet<String>();
        childSet.add( "th" );
        childSet.add( "td" );
        childSet.addAll( mFlowElements );
        mChildElements.put( "tr", childSet );

        mChildElements.put( "th", mFlowElements );
        mChildElements.put( "td", mFlowElements );

        // frameset accepts frameset, frame and noframes. frame has no entry of its own.
        childSet = new HashSet<String>();
        childSet.add( "frameset" );
        childSet.add( "frame" );
        childSet.add( "noframes" );
        mChildElements.put( "frameset", childSet );

        // iframe and noframes point at the shared flow set.
        mChildElements.put( "iframe", mFlowElements );
        mChildElements.put( "noframes", mFlowElements );

        // The child set of head is title, isindex, base, script, style, meta, link and object,
        // plus the name head.
        childSet = new HashSet<String>();
        childSet.addAll( mHeadContentElements );
        childSet.addAll( mHeadMiscElements );
        childSet.add( "head" );
        mChildElements.put( "head", childSet );
        mChildElements.put( "noscript", mFlowElements );

        // html accepts only head, body and frameset, so ("html", "div") is false.
        childSet = new HashSet<String>();
        childSet.add( "head" );
        childSet.add( "body" );
        childSet.add( "frameset" );
        mChildElements.put( "html", childSet );

        // ruby accepts only rb, rt and rp. None of those three has an entry, so each accepts
        // nothing.
        childSet = new HashSet<String>();
        childSet.add( "rb" );
        childSet.add( "rt" );
        childSet.add( "rp" );
        mChildElements.put( "ruby", childSet );
    }

    /**
     * Exact, case-sensitive membership test. Every element name stored by init is lowercase, so
     * callers must lowercase first: "BR" gives false where "br" gives true. A null name gives
     * false, since HashSet accepts null in contains. Each isXxx method below except isChildElement
     * delegates here with one set.
     */
    private static boolean isTagInCategory( String elementName, HashSet<String> group )
    {
        if ( group.contains( elementName ) ) return true;
        else return false;
    }

    /**
     * Test if the current tag is an inline element.
     */
    public static boolean isInlineElement( String elementName )
    {
        // True for fontstyle, phrase, special and form control names and for the ten extra inline
        // names. "p" and "div" give false.
        return isTagInCategory( elementName, mInlineElements );
    }

    /**
     * Test if the current tag is an empty element.
     */
    public static boolean isEmptyElement( String elementName )
    {
        // Gives the same answer as isEndTagForbidden for every name, since the two sets hold
        // identical names.
        return isTagInCategory( elementName, mEmptyElements );
    }

    /**
     * Test if the current tag is a font style element.
     */
    public static boolean isFontstyleElement( String elementName )
    {
        // True for the eight names tt, i, b, u, s, strike, big and small.
        return isTagInCategory( elementName, mFontstyleElements );
    }

    /**
     * Test if the current tag is a phrase element.
     */
    public static boolean isPhraseElement( String elementName )
    {
        // True for the ten phrase names, all of which are also inline.
        return isTagInCategory( elementName, mPhraseElements );
    }

    /**
     * Test if the current tag is a special element.
     */
    public static boolean isSpecialElement( String elementName )
    {
        // Fifteen names. script is special here and is also tested by isStyleOrScript and
        // isHeadMiscElement.
        return isTagInCategory( elementName, mSpecialElements );
    }

    /**
     * Test if the current tag is a form control element.
     */
    public static boolean isFormctrlElement( String elementName )
    {
        // True for input, select, textarea, label and button.
        return isTagInCategory( elementName, mFormctrlElements );
    }

    /**
     * Test if the current tag has optional start tag.
     */
    public static boolean isStartTagOptional( String elementName )
    {
        // True only for "body" and "head".
        return isTagInCategory( elementName, mStartTagOptional );
    }

    /**
     * Test if the current tag has optional end tag.
     */
    public static boolean isEndTagOptional( String elementName )
    {
        // For example, "li" and "td" give true, while "ul" and "table" give false.
        return isTagInCategory( elementName, mEndTagOptional );
    }

    /**
     * Test if the current tag has forbidden end tag.
     */
    public static boolean isEndTagForbidden( String elementName )
    {
        // True for the thirteen names also held by mEmptyElements.
        return isTagInCategory( elementName, mEndTagForbidden );
    }

    /**
     * Test if the current tag is a heading element.
     */
    public static boolean isHeadingElement( String elementName )
    {
        // True for "h1" through "h6". "h7" and "H1" give false.
        return isTagInCategory( elementName, mHeadingElements );
    }

    /**
     * Test if the current tag is a list element.
     */
    public static boolean isListElement( String elementName )
    {
        // dl is not counted as a list element here, although it is a block element.
        return isTagInCategory( elementName, mListElements );
    }

    /**
     * Test if the current tag is a preformatted element.
     */
    public static boolean isPreformattedElement( String elementName )
    {
        // True only for "pre".
        return isTagInCategory( elementName, mPreformattedElements );
    }

    /**
     * Test if the current tag is a block element.
     */
    public static boolean isBlockElement( String elementName )
    {
        // isindex and hr count as block here. Both are also empty elements, and isindex is also
        // head content.
        return isTagInCategory( elementName, mBlockElements );
    }

    /**
     * Test if the current tag is a flow element.
     */
    public static boolean isFlowElement( String elementName )
    {
        // True for any block or inline name. Names such as "html", "head", "li" and "tr" give
        // false.
        return isTagInCategory( elementName, mFlowElements );
    }

    /**
     * Test if the current tag should be excluded in Preformatted element.
     */
    public static boolean isExcludedInPre( String elementName )
    {
        // True for img, object, applet, big, small, sub, sup, font and basefont.
        return isTagInCategory( elementName, mPreExclusionElements );
    }

    /**
     * Test if the current tag is an input type element.
     */
    public static boolean isInputTypeElement( String elementName )
    {
        return isTagInCategory( elementName, mInputTypeElements );
    }

    /**
     * Test if the current tag is an HEAD content element.
     */
    public static boolean isHeadContentElement( String elementName )
    {
        // True for title, isindex and base.
        return isTagInCategory( elementName, mHeadContentElements );
    }

    /**
     * Test if the current tag is an HEAD misc element.
     */
    public static boolean isHeadMiscElement( String elementName )
    {
        // True for script, style, meta, link and object.
        return isTagInCategory( elementName, mHeadMiscElements );
    }

    /**
     * Test if the current tag is a SCRIPT or STYLE element.
     */
    public static boolean isStyleOrScript( String elementName )
    {
        // Exact lowercase match against script and style only.
        return isTagInCategory( elementName, mStyleOrScript );
    }

    /**
     * Test if an element can contain the given child element.
     */
    public static boolean isChildElement( String parent, String child )
    {
        // parent and child are matched case-sensitively against lowercase names. Hashtable.get
        // throws NullPointerException for a null parent.
        HashSet<String> childSet = mChildElements.get( parent );
        // A parent without an entry, such as br, img, option or col, accepts no child at all.
        if ( childSet == null ) return false;
        // For example, ("tr", "td") is true, and ("td", "tr") is false, since tr is not a flow
        // name.
        if ( childSet.contains( child ) ) return true;
        else return false;
    }

    /**
     * Return the Java Character for an HTML Entity.
     */
    public static Character getCharacter( String name )
    {
        // Accepts the name with or without the "&" and ";" delimiters. For example, "&lt;", "lt;"
        // and "lt" all give '<'. An empty string throws StringIndexOutOfBoundsException at
        // charAt(0). A lone "&" becomes "" and then throws at the next charAt.
        if ( name.charAt( 0 ) == '&' ) name = name.substring( 1 );
        // This second check runs on the possibly shortened name, so "lt;" becomes "lt". Only one
        // delimiter is stripped from each end, and case is kept, so "&LT;" finds no entry and the
        // method returns null.
        if ( name.charAt( name.length() - 1 ) == ';' )
            name = name.substring( 0, name.length() - 1 );
        // Returns null for any name missing from the table, for example "apos".
        return mHtmlEntities.get( name );
    }

    /**
     * Escape a string for using as literal string for HTML.
     */
    public static String escape( String str )
    {
        // A null or empty input leaves the loop unrun, so the result is the empty string.
        StringBuffer buf = new StringBuffer();
        for ( int i = 0; str != null && i < str.length(); i++ )
        {
            // Works on UTF-16 units. A supplementary character arrives as two surrogate halves,
            // neither of which has an entry, so both are copied unchanged.
            char ch = str.charAt( i );
            // Every character that has an entry, including '&', '<', '>', '"' and characters such
            // as 0xA0, is written as a named entity. For example, "a<b & c" becomes "a&lt;b &amp;
            // c". Characters without an entry, such as the apostrophe, pass through unchanged.
            String name = mHtmlCharacters.get( new Character( ch ) );
            // For example, "x > 1" becomes "x &gt; 1". Input that is already escaped is escaped
            // again: "&lt;" becomes "&amp;lt;".
            if ( name != null ) buf.append( "&" + name + ";" );
            else buf.append( ch );
        }
        
        return buf.toString();
    }

    /**
     * Resolves a color name to its "#rrggbb" string after trimming and lowercasing, so " Navy "
     * gives "#000080". Any name not in the table, including a value that is already hex such as
     * "#123456", is returned exactly as passed, without the trim or lowercasing. A null name
     * throws NullPointerException at trim.
     */
    public static String getColorValue( String name )
    {
        String hex = mHtmlColors.get( name.trim().toLowerCase() );
        // The hex string comes straight from mHtmlColors, so its digits are always lowercase.
        if ( hex != null ) return hex;
        else return name;
    }
}
