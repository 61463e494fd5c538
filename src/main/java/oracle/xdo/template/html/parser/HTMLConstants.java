/*
 * Names the delimiter strings, separator characters and element names of HTML as plain constants,
 * so code implementing the interface can compare scanned text against them. Delimiters appear as
 * strings, separator characters as char codes, and element names in lowercase.
 */
package oracle.xdo.template.html.parser;

/** XDO - HTML parser
 *
 * Contains basic constants that defines HTML standard
 * as defined by sgml.dtd and loosedtd.
 *
 * Includes some of the elements defined
 * in the loose dtd differently from strict dtd
 */
public interface HTMLConstants
{
    // BASIC DTD ENTITY DEFINITION

    static final char[] SPECIAL = { 39, 40, 41, 95, 44, 45, 46, 47, 58, 61, 63 };

    /**
     * LCNMCHAR and UCNMCHAR hold the same two codes, so code using either one accepts the same
     * characters.
     */
    static final char[] LCNMCHAR = { 46, 45 };

    static final char[] UCNMCHAR = { 46, 45 };

    // BASIC EQUIVALENT DELIMITERS

    static final char RE = 10;

    static final char RS = 13;

    static final char SEPCHAR = 9;

    static final char SPACE = 32;

    /**
     * Delimiters are Strings, so matching them against input needs equals or startsWith, while the
     * char constants above can be compared with ==.
     */
    static final String COM = "--";

    /**
     * CRO begins with ERO, so a test for ERO alone also matches the start of CRO; the longer one
     * has to be checked first to tell them apart.
     */
    static final String CRO = "&#";

    static final String DSC = "]";

    static final String DSO = "[";

    static final String ERO = "&";

    /**
     * ETAGO begins with STAGO, and MDO and PIO also begin with it, so a match on STAGO alone does
     * not tell these apart.
     */
    static final String ETAGO = "</";

    static final String LIT = "\"";

    static final String LITA = "'";

    /**
     * MDC, PIC and TAGC all equal the same one-character string, so one closing test serves all
     * three.
     */
    static final String MDC = ">";

    static final String MDO = "<!";

    /**
     * MSC is DSC twice, so text ending in MSC also ends in DSC.
     */
    static final String MSC = "]]";

    /**
     * NET is the second character of ETAGO.
     */
    static final String NET = "/";

    static final String PERO = "%";

    static final String PIC = ">";

    static final String PIO = "<?";

    static final String REFC = ";";

    static final String STAGO = "<";

    static final String TAGC = ">";

    // SPECIAL HTML ELEMENTS (strict DTD)

    static final String A = "a";

    /**
     * Every element name is lowercase, and String.equals is case-sensitive, so a tag name read in
     * uppercase matches none of them until it is lowercased.
     */
    static final String ABBR = "abbr";

    static final String ACRONYM = "acronym";

    static final String ADDRESS = "address";

    static final String APPLET = "applet";

    static final String AREA = "area";

    static final String B = "b";

    static final String BASE = "base";

    static final String BASEFONT = "basefont";

    static final String BDO = "bdo";

    static final String BIG = "big";

    static final String BLOCKQUOTE = "blockquote";

    static final String BODY = "body";

    static final String BR = "br";

    static final String BUTTON = "button";

    static final String CAPTION = "caption";

    static final String CENTER = "center";

    static final String CITE = "cite";

    static final String CODE = "code";

    static final String COL = "col";

    static final String COLGROUP = "colgroup";

    static final String DD = "dd";

    static final String DEL = "del";

    static final String DFN = "dfn";

    static final String DIR = "dir";

    static final String DIV = "div";

    static final String DL = "dl";

    static final String DT = "dt";

    static final String EM = "em";

    static final String FIELDSET = "fieldset";

    static final String FONT = "font";

    static final String FORM = "form";

    static final String FRAME = "frame";

    static final String FRAMESET = "frameset";

    /**
     * The six heading names differ only in the trailing digit, 1 to 6.
     */
    static final String H1 = "h1";

    static final String H2 = "h2";

    static final String H3 = "h3";

    static final String H4 = "h4";

    static final String H5 = "h5";

    static final String H6 = "h6";

    static final String HEAD = "head";

    static final String HR = "hr";

    static final String HTML = "html";

    static final String I = "i";

    static final String IFRAME = "iframe";

    static final String IMG = "img";

    static final String INPUT = "input";

    static final String INS = "ins";

    static final String ISINDEX = "isindex";

    static final String KBD = "kbd";

    static final String LABEL = "label";

    static final String LEGEND = "legend";

    static final String LI = "li";

    static final String LINK = "link";

    static final String MAP = "map";

    static final String MENU = "menu";

    static final String META = "meta";

    //loose dtd
    static final String NOFRAMES = "noframes";

    //loose dtd
    static final String NOSCRIPT = "noscript";

    static final String OBJECT = "object";

    static final String OL = "ol";

    static final String OPTGROUP = "optgroup";

    static final String OPTION = "option";

    static final String P = "p";

    static final String PARAM = "param";

    static final String PRE = "pre";

    static final String Q = "q";

    static final String S = "s";

    static final String SAMP = "samp";

    static final String SCRIPT = "script";

    static final String SELECT = "select";

    static final String SMALL = "small";

    static final String SPAN = "span";

    static final String STRIKE = "strike";

    static final String STRONG = "strong";

    static final String STYLE = "style";

    static final String SUB = "sub";

    static final String SUP = "sup";

    static final String TABLE = "table";

    static final String TBODY = "tbody";

    static final String TD = "td";

    static final String TEXTAREA = "textarea";

    static final String TFOOT = "tfoot";

    static final String TH = "th";

    static final String THEAD = "thead";

    static final String TITLE = "title";

    static final String TR = "tr";

    static final String TT = "tt";

    static final String U = "u";

    static final String UL = "ul";

    static final String VAR = "var";

    // these are proprietary, but commonly used
    static final String NOBR = "nobr";

    static final String WBR = "wbr";

    // additional proprietary tags to support non-latin sets
    static final String RUBY = "ruby";

    /**
     * RB, RT and RP are the parts that go inside a RUBY element.
     */
    static final String RB = "rb";

    static final String RT = "rt";

    static final String RP = "rp";

    /**
     * EMBED pairs with NOEMBED the way SCRIPT pairs with NOSCRIPT.
     */
    static final String EMBED = "embed";

    static final String NOEMBED = "noembed";

}
