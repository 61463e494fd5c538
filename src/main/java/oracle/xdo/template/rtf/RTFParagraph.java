/*
 * Turns the keywords and text of one RTF paragraph into state, and later into XSL-FO blocks and
 * inlines. The parser calls the keyword setters, which change character and paragraph formatting
 * fields. Text arrives through parseText and collects in mLastLine. Line ends, tabs and closing
 * extension groups move that text into mFormerLines, next to tab markers, page markers and
 * finished extension objects. getTransformedFO walks mFormerLines and styles each inline through
 * setBlockInlineProperties. It starts a new block at every line end and keeps a running horizontal
 * layout length in the PDFPropertyProvider, which tab placement reads. The current paragraph, the
 * last finished block and a line count are shared with other code through runtime objects and
 * ContextPool entries keyed by the FO document.
 */
package oracle.xdo.template.rtf;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.basic.RTFBorder;
import oracle.xdo.template.rtf.basic.RTFParagraphBorder;
import oracle.xdo.template.rtf.basic.RTFTab;
import oracle.xdo.template.rtf.basic.RTFTabStop;
import oracle.xdo.template.rtf.basic.RTFText;
import oracle.xdo.template.rtf.field.RTFField;
import oracle.xdo.template.rtf.group.RTFColor;
import oracle.xdo.template.rtf.group.RTFFont;
import oracle.xdo.template.rtf.group.RTFGroupProvider;
import oracle.xdo.template.rtf.group.RTFList;
import oracle.xdo.template.rtf.group.RTFStyleSheet;
import oracle.xdo.template.rtf.group.RTFStyleSheetGroup;
import oracle.xdo.template.rtf.img.RTFImage;
import oracle.xdo.template.rtf.object.RTFObject;
import oracle.xdo.template.rtf.shape.RTFShape;
import oracle.xdo.template.rtf.shape.RTFShapeGroup;
import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xdo.template.rtf.util.DateFormatUtil;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * RTF Paragraph, contains the properties of paragraph, which is translated to
 * a XSL-FO block at last
 * @see RTFProperty RTFText RTFGroup
 */
public class RTFParagraph extends RTFProperty
        implements Cloneable, FOTransformable, RTF2FOTextFilter,
            RTFExtensionHandler {

    /** Prefix for heading style **/
    private final static String HEADING = "heading ";

    /** Package name for RTFObjectFactory **/
    public final static String PACKAGE = "oracle.xdo.template.rtf";

    /** Horizontal alignment: left */
    public final static int H_ALIGN_LEFT = 0;

    /** Horizontal alignment: center */
    public final static int H_ALIGN_CENTER = 1;

    /** Horizontal alignment: right */
    public final static int H_ALIGN_RIGHT = 2;

    /** Horizontal alignment: justified */
    public final static int H_ALIGN_JUSTIFIED = 3;

    /** Horizontal alignment: distributed */
    public final static int H_ALIGN_DISTRIBUTED = 4;


    /** Baseline: normal */
    public final static int BASELINE_NORMAL = 0;

    /** Baseline: superscript */
    public final static int BASELINE_SUPERSCRIPT = 1;

    /** Baseline: subscript */
    public final static int BASELINE_SUBSCRIPT = 2;

    /** Revision method: none */
    public final static int REVISION_NONE = 0;

    /** Revision method: deleted */
    public final static int REVISION_DELETE = 1;

    /** Revision method: inserted */
    public final static int REVISION_INSERT = 2;

    /** Bidi: left to right **/
    public final static int BIDI_LTR = 0;

    /** Bidi: right to left **/
    public final static int BIDI_RTL = 1;

    /** Height mark of a block whose return is ignored **/
    public final static String IGNORE_RETURN_MARK = "0pt";

    /** Used for hint attribute of FO **/
    public final static String HINT_SET = "0pt";

    /** Used for default height of a block **/
    public final static String SET_HEIGHT_MARK = "0.0pt";

    /**
     * Written as padding-top, padding-bottom or text-indent when a length is deliberately forced
     * to zero; setBlockTopPadding compares the previous block's padding-bottom against it before
     * resetting that block.
     */
    public final static String SET_LENGTH_MARK = "0.0pt";

    /** Data types of text in paragraph **/
    public final static int TEXTTYPE_PURETEXT = 0;

    /** Data types of text in paragraph **/
    public final static int TEXTTYPE_XMLTEXT = 1;

    /**
     * The paragraph carries a DOM element set by setXMLElement; getTransformedFO appends that
     * element to the inline instead of passing text to the text filter.
     */
    public final static int TEXTTYPE_XMLELEMENT = 2;

    /** horizontal reference area **/
    public final static int HORIZONTAL_REF_MARGIN = 0;

    /** horizontal reference area **/
    public final static int HORIZONTAL_REF_PAGE = 1;

    /** horizontal reference area **/
    public final static int HORIZONTAL_REF_COLUMN = 2;

    public final static int IGNORABLE_STRING_VALUE = 5;

    /** F */
    protected int mF;

    /** hAlign */
    protected int mHAlign;

    /** li  Left indent, twips */
    protected int mLi;

    /** ri */
    protected int mRi;

    /** lin */
    protected int mLin;

    /** rin */
    protected int mRin;

    /** sb pargraph space before, twips */
    protected int mSb;

    /** sa pargraph space after, twips */
    protected int mSa;

    /** sbauto **/
    protected int mSbauto;

    /** saauto **/
    protected int mSaauto;

    /** sl */
    protected int mSl;

    /** slmult */
    protected int mSlmult;

    /** fi  */
    protected int mFi;

    /** fs font size */
    protected int mFs;

    /** fs set */
    protected boolean mFsSet;

    /** lang */
    protected int mLang;

    /** langfe */
    protected int mLangfe;

    /** cf */
    protected int mCf;

    /** highlight */
    protected int mHighlight;

    /** cbpat */
    protected int mCbpat;

    /** special color */
    protected int mChcfpat;

    /** special color */
    protected int mChcbpat;

    /** itap */
    protected int mItap = 0;

    /** ilvl */
    protected int mIlvl;

    /** ls */
    protected int mLs;

    /** Outline */
    protected boolean mOutl;

    /** Shadow */
    protected boolean mShad;

    /** b Bold */
    protected boolean mB;

    /** i Italic */
    protected boolean mI;

    /**
     * Hidden-text flag set by setV; when true the inline gets visibility="collapse".
     */
    protected boolean mV;

    /** Underline */
    protected boolean mUl;

    /** Underline Color **/
    protected int mUlc;

    /** Strike through **/
    protected boolean mStrike;

    /** Bidi */
    protected int mBidi;

    /**
     * Paragraph direction (BIDI_LTR or BIDI_RTL), set by setLtrpar and setRtlpar, each of which
     * first applies the default stylesheet.
     */
    protected int mBidiParagraph;

    /**
     * -1 until phmrg, phpg or phcol is seen; setXPosition only turns a position keyword into an
     * alignment while this is HORIZONTAL_REF_MARGIN.
     */
    protected int mHorizontalRef = -1;

    /**
     * Guards applyDefaultStylesheet so that s0 is applied at most once, and not at all after an
     * explicit setS.
     */
    protected boolean mAppliedStylesheet = false;

    /** Expand */
    protected int mExpndtw;

    /** Raise font */
    protected int mUp;

    /** Lower font */
    protected int mDn;

    /** Animated text */
    protected int mAnimtext = -1;

    protected int mUnicodeValue = 0;

    /** Next text is a unicode character */
    protected boolean mUnicode = false;

    /** In table? */
    protected boolean mIntbl;

    /** Ignore? */
    protected boolean mIgnore;

    /** In table row definition? */
    protected boolean mTrowd;

    /** Superscript or subscript? */
    protected int mBaseline;

    /** All capitals? */
    protected boolean mCaps;

    /** Real text */
    protected Vector mFormerLines;

    /** Real text last line */
    protected StringBuffer mLastLine;

    /** Level of extension object */
    protected int mExtLevel = 1000;

    /** tabstops */
    protected Vector mTabStops = new Vector(6);

    /** tabstops of lists */
    protected Vector mListStops = new Vector(2);

    /** Current tab stop */
    protected int mCurrentTabStopType = 0;

    /**
     * Leader style for the next tab stop; setTx consumes it and resets it to "space", so each tl*
     * keyword affects only the stop that follows it.
     */
    protected String mCurrentTabStopStyle = "space";

    /**
     * Font string used to build RTFText for measuring; taken from the inline's font-family in
     * setBlockInlineProperties, or filled lazily by getRTFText from font mF.
     */
    protected String mCurrentFont = null;

    /**
     * Text runs recorded before the first tab of the paragraph; setTab measures them all at once
     * and clears the buffer, and a block split in getTransformedFO also clears it.
     */
    protected Vector mRtfTextBuffer = new Vector(6);

    /**
     * Becomes true at the first tab; from then on addLayoutLength(String) measures text right away
     * instead of buffering it in mRtfTextBuffer.
     */
    protected boolean mMeetTab;

    /**
     * Toggled by setJclisttab; while true, setTx also records each new tab stop in mListStops.
     */
    protected boolean mJclisttab = false;

    /**
     * Text after "heading " in the applied style name, for example "2" for "heading 2"; written as
     * xdofo:header-level on the block.
     */
    protected String mHeadingInfo;

    /** Provider of the RTF groups */
    protected RTFGroupProvider mGroupProvider;

    /**
     * Receives text in getTransformedFO and supplies the FO document; this paragraph itself when
     * it is constructed without a filter.
     */
    protected RTF2FOTextFilter mTextFilter;

    /**
     * Measures text and holds the running layout length that tab placement relies on; the layout
     * length steps are skipped when it is null.
     */
    protected PDFPropertyProvider mPdfPropertyProvider;

    /** Widow and orphan control **/
    protected boolean mWidctlpar;

    /** Whether this paragraph need keep with in a page? */
    protected boolean mKeep;

    /** Whether this paragraph need keep with in a page of its next paragraph? */
    protected boolean mKeepn;

    /** Whether page break before? */
    protected boolean mPagebb;

    /**
     * Set by setFootnote; becomes xdofo:footnote="true" on the inline.
     */
    protected boolean mFootnote;

    /** list status */
    protected int mListStatus;

    /**
     * Set by markFinal and reset by getTransformedFO once it is used; it makes the text filter
     * clean up the last run and decides the height of empty blocks.
     */
    protected transient boolean mFinalize = false;

    /**
     * One of the REVISION_* values; any value except REVISION_NONE adds revision attributes and
     * revision styling to the inline.
     */
    protected int mRevisionMethod;

    /**
     * Time of the revision, converted from an RTF dttm value; it is written only when
     * mRevisionMethod is not REVISION_NONE.
     */
    protected Date mRevisionDate;

    /**
     * Borders collected by parseDefaultKeyword; a new RTFParagraphBorder is added for each
     * border-start keyword, and all of them are written to the block in setBlockInlineProperties.
     */
    protected Vector mBorders = new Vector(4);

    /**
     * Border that receives the following brdr* keywords; null until the first border keyword is
     * seen.
     */
    protected RTFParagraphBorder mCurrentBorder;

    /**
     * Decides how getTransformedFO emits text: plain text through the filter, XML text through the
     * filter with its last flag true, or the stored element.
     */
    protected int mXmlType = TEXTTYPE_PURETEXT;

    /**
     * Element emitted for TEXTTYPE_XMLELEMENT; a non-null value also makes hasText return true.
     */
    protected Element mXmlElement;

    /**
     * Code page passed to RTFText.convertString; the constructor replaces it with the rtf:ansicpg
     * global setting when one is present.
     */
    protected String mDefaultEncoding = "ISO-8859-1";

    /**
     * Name returned by the stylesheet group when a style is applied; "Unknown" until
     * applyStylesheet runs with a group provider.
     */
    protected String mSsname = "Unknown";

    /**
     * "s" plus the number of the last \s keyword; written as style-id on inlines that are not
     * inside a table.
     */
    protected String mStyleSheetIndex = "s0";

    /**
     * Display name of the applied style, written as style-name on every text inline.
     */
    protected String mStyleName = null;

    /**
     * Without a source, all providers are null and the paragraph acts as its own text filter.
     */
    public RTFParagraph() {
        this(null);
    }

    /**
     * The single source must implement RTFGroupProvider, RTF2FOTextFilter and PDFPropertyProvider,
     * or the casts throw ClassCastException; a null source passes all three casts.
     */
    public RTFParagraph(Object source) {
        this((RTFGroupProvider)source, (RTF2FOTextFilter)source,
             (PDFPropertyProvider)source);
    }

    /**
     * Paragraph defaults are left-aligned, zero indents and spacing, and single-line multiplier 1,
     * with character defaults from setPlain.
     */
    public RTFParagraph(RTFGroupProvider provider, RTF2FOTextFilter filter,
                        PDFPropertyProvider pdfProvider) {
        super();
        mHAlign = H_ALIGN_LEFT;
        mLi = 0;
        mRi = 0;
        mFi = 0;
        mLin = 0;
        mRin = 0;
        mSb = 0;
        mSa = 0;
        mSbauto = 0;
        mSaauto = 0;
        mSl = 0;
        mSlmult = 1;
        mBidi = BIDI_LTR;
        mBidiParagraph = BIDI_LTR;
        mRevisionMethod = REVISION_NONE;
        mIntbl = false;
        mIgnore = false;
        mWidctlpar = false;
        mKeep = false;
        mKeepn = false;
        mMeetTab = false;
        mCaps = false;
        mOutl = false;
        mShad = false;
        mLastLine = new StringBuffer(64);
        mFormerLines = new Vector(2);
        mListStatus = 0;
        mIlvl = 0;
        mLs = 0;
        setPlain();
        mGroupProvider = provider;
        mPdfPropertyProvider = pdfProvider;
        mTextFilter = filter;
        // With a real filter, the global settings table stored in the ContextPool for the filter's
        // document must exist, because containsKey is called on it directly.
        if (null != filter) {
            mTextFilter = filter;
            Hashtable gs =
                (Hashtable)ContextPool.getContext(mTextFilter.getDocument(), RTFTextTokenTypes.GLOBAL_SETTINGS);
            if (gs.containsKey("rtf:ansicpg")) {
                mDefaultEncoding = (String)gs.get("rtf:ansicpg");
            }

        } else {
            // Without a filter, text is handed to this class's own handleText, which appends plain
            // text nodes.
            mTextFilter = this;
        }
        mCurrentBorder = (RTFParagraphBorder)null;
        mStyleName = "Normal";
    }

    /**
     * Resets character formatting: -1 marks a font, colour or language as unset, and 24
     * half-points is a 12pt font. The first-line indent is also reset here, so a plain keyword
     * clears any earlier fi.
     */
    public final void setPlain() {
        mFs = 24;
        mLang = -1;
        mLangfe = -1;
        mB = false;
        mI = false;
        mV = false;
        mUl = false;
        mUlc = -1;
        mStrike = false;
        mBaseline = 0;
        mCf = -1;
        mF = -1;
        mHighlight = -1;
        mCbpat = -1;
        mChcfpat = -1;
        mChcbpat = -1;
        mFi = 0;
        mExpndtw = 0;
        mUp = 0;
        mDn = 0;
    }

    /**
     * Moving the left indent also restarts the running layout length at that indent, so later tab
     * positions are measured from it.
     */
    public void setLi(int value) {
        mLi = value;
        resetLayoutLength(mLi);
    }

    public final void setRi(int value) {
        mRi = value;
    }

    /**
     * Reset the line spacing and the space before and after to 0.
     */
    protected final void resetLineSpace() {
        // Reset all three values together, so a caller cannot leave one spacing value behind from
        // an earlier style.
        mSl = mSa = mSb = 0;
    }

    /**
     * lin also overwrites li, so whichever of setLi or setLin runs last sets the left indent;
     * unlike setLi this one does not reset the layout length.
     */
    public final void setLin(int value) {
        mLin = value;
        mLi = mLin;
    }

    public final void setRin(int value) {
        mRin = value;
        mRi = mRin;
    }

    public final void setSb(int value) {
        mSb = value;
    }

    public final void setSa(int value) {
        mSa = value;
    }

    public final void setSbauto(int value) {
        mSbauto = value;
    }

    public final void setSaauto(int value) {
        mSaauto = value;
    }

    public final void setSl(int value) {
        mSl = value;
    }

    public final void setSlmult(int value) {
        mSlmult = value;
    }

    public final void setItap(int value) {
        mItap = value;
    }

    public final void setFi(int value) {
        mFi = value;
    }

    /**
     * mFsSet records that the size was given explicitly, because setPlain alone also sets mFs to
     * 24.
     */
    public final void setFs(int value) {
        mFs = value;
        mFsSet = true;
    }

    /** Keyword without parameter */
    public final void setOutl() {
        mOutl = true;
    }

    /** Keyword without parameter */
    public final void setShad() {
        mShad = true;
    }

    public final void setLang(int value) {
        mLang = value;
    }

    public final void setLangfe(int value) {
        mLangfe = value;
    }

    /** Keyword without parameter */
    public final void setB() {
        mB = true;
    }

    /** Keyword without parameter */
    public final void setI() {
        mI = true;
    }

    /** Keyword without parameter */
    public final void setCaps() {
        mCaps = true;
    }

    /**
     * A parameter of 0 (for example b0) turns the flag off; any positive value turns it on.
     */
    public final void setB(int value) {
        mB = (0 < value);
    }

    public final void setI(int value) {
        mI = (0 < value);
    }

    public final void setV(int value) {
        mV = (0 < value);
    }

    public final void setCaps(int value) {
        mCaps = (0 < value);
    }

    public final void setV() {
        mV = true;
    }

    /**
     * The next text is either appended without code-page conversion or, inside an extension,
     * preceded by a "u" keyword to that extension.
     */
    public final void setU() {
        /* The next text is a unicode character */
        mUnicode = true;
    }

    /**
     * expnd is given in quarter points and each quarter point is 5 twips, so expnd4 gives 20
     * twips, which is written later as 1pt of letter-spacing.
     */
    public final void setExpnd(int value) {
        mExpndtw = value * 5;
    }

    public final void setExpndtw(int value) {
        mExpndtw = value;
    }

    /**
     * The default raise of 6 half-points becomes a 3pt baseline-shift in setBlockInlineProperties.
     */
    public final void setUp() {
        setUp(6);
    }

    public final void setDn() {
        setDn(6);
    }

    public final void setUp(int value) {
        mUp = value;
    }

    public final void setDn(int value) {
        mDn = value;
    }

    /** Keyword without parameter */
    public final void setUl() {
        mUl = true;
    }

    /** Set the color of the underline */
    public final void setUlc(int value) {
        mUlc = value;
    }

    /** Keyword without parameter */
    public final void setStrike() {
        mStrike = true;
    }

    /**
     * The default stylesheet is applied before the alignment is set, so s0 cannot overwrite an
     * alignment given in the paragraph itself.
     */
    public final void setQl() {
        applyDefaultStylesheet();
        mHAlign = H_ALIGN_LEFT;
    }

    public final void setQr() {
        applyDefaultStylesheet();
        mHAlign = H_ALIGN_RIGHT;
    }

    public final void setQc() {
        applyDefaultStylesheet();
        mHAlign = H_ALIGN_CENTER;
    }

    public final void setQj() {
        applyDefaultStylesheet();
        mHAlign = H_ALIGN_JUSTIFIED;
    }

    public final void setQd() {
        applyDefaultStylesheet();
        mHAlign = H_ALIGN_DISTRIBUTED;
    }

    /**
     * Sets the alignment directly, without applying the default stylesheet.
     */
    public final void setHAlign(int value) {
        mHAlign = value;
    }

    public final void setCf(int value) {
        mCf = value;
    }

    public final void setCbpat(int value) {
        mCbpat = value;
    }

    public final void setChcfpat(int value) {
        mChcfpat = value;
    }

    public final void setChcbpat(int value) {
        mChcbpat = value;
    }

    public final void setHighlight(int value) {
        mHighlight = value;
    }

    public final void setF(int value) {
        mF = value;
    }

    /**
     * Being in a table implies a nesting depth of at least 1; a deeper itap already set is kept.
     */
    public final void setIntbl() {
        mIntbl = true;
        if (mItap < 1) {
            setItap(1);
        }
    }

    /**
     * From here on parseText, newLine and setTab drop their content, so this paragraph stores no
     * text.
     */
    public final void setNonesttables() {
        mIgnore = true;
    }

    public final void setTrowd() {
        mTrowd = true;
    }

    public final void unsetTrowd() {
        mTrowd = false;
    }

    public final void setListStatus(int value) {
        mListStatus = value;
    }

    public final void setIlvl(int value) {
        mIlvl = value;
    }

    public final void setLs(int value) {
        mLs = value;
    }

    public final void setLtrch() {
        mBidi = BIDI_LTR;
    }

    public final void setRtlch() {
        mBidi = BIDI_RTL;
    }

    public final void setLtrpar() {
        applyDefaultStylesheet();
        mBidiParagraph = BIDI_LTR;
    }

    public final void setRtlpar() {
        applyDefaultStylesheet();
        mBidiParagraph = BIDI_RTL;
    }

    /**
     * Zero-width joiners go through parseText, so caps and extension routing apply to them as to
     * normal text.
     */
    public final void setZwnj() {
        parseText("\u200C");
    }

    public final void setZwj() {
        parseText("\u200D");
    }

    /**
     * Superscript and subscript take effect in setBlockInlineProperties as a 2/3 font size with
     * baseline-shift.
     */
    public final void setSuper() {
        mBaseline = BASELINE_SUPERSCRIPT;
    }

    public final void setSub() {
        mBaseline = BASELINE_SUBSCRIPT;
    }


    public final void setPhmrg() {
        mHorizontalRef = HORIZONTAL_REF_MARGIN;
    }

    public final void setPhpg() {
        mHorizontalRef = HORIZONTAL_REF_PAGE;
    }

    public final void setPhcol() {
        mHorizontalRef = HORIZONTAL_REF_COLUMN;
    }

    /** Marks this paragraph to be finalized */
    public final void markFinal() {
        mFinalize = true;
    }

    public final void setAnimtext(int value) {
        mAnimtext = value;
    }

    /**
     * These map position keywords to alignments through setXPosition: posxl to left, posxc to
     * center and posxr to right.
     */
    public final void setPosxl() {
        setXPosition(HORIZONTAL_REF_MARGIN);
    }

    public final void setPosxr() {
        setXPosition(HORIZONTAL_REF_COLUMN);
    }

    public final void setPosxc() {
        setXPosition(HORIZONTAL_REF_PAGE);
    }

    public final void setFootnote() {
        mFootnote = true;
    }

    /**
     * Only acts when the horizontal reference is the margin. For example, phmrg followed by posxc
     * gives setQc and a centered block; after phpg the same posxc changes nothing.
     */
    public final void setXPosition(int pos) {
        if (mHorizontalRef == HORIZONTAL_REF_MARGIN) {
            switch (pos) {
            case HORIZONTAL_REF_MARGIN:
                setQl();
                break;
            case HORIZONTAL_REF_PAGE:
                setQc();
                break;
            case HORIZONTAL_REF_COLUMN:
                setQr();
                break;
            }
        }
    }

    /**
     * Revision dates are stored for both insertion and deletion; whichever keyword comes last
     * wins.
     */
    public final void setRevdttm(int dttm) {
        mRevisionDate = DateFormatUtil.dttmToDate(dttm);
    }

    public final void setRevdttmdel(int dttm) {
        mRevisionDate = DateFormatUtil.dttmToDate(dttm);
    }

    public final void setDeleted() {
        mRevisionMethod = REVISION_DELETE;
    }

    public final void setRevised() {
        mRevisionMethod = REVISION_INSERT;
    }

    /**
     * Typographic quotes and dashes go through parseText like any typed character, so caps and
     * code-page handling also apply to them.
     */
    public final void setRquote() {
        parseText('\u2019');
    }

    public final void setLquote() {
        parseText('\u2018');
    }

    public final void setRdblquote() {
        parseText('\u201D');
    }

    public final void setLdblquote() {
        parseText('\u201C');
    }

    public final void setEndash() {
        parseText('\u2013');
    }

    public final void setEmdash() {
        parseText('\u2014');
    }

    /**
     * The bullet character goes through parseText as a one-character string, so it is converted
     * with the current font's charset like any text.
     */
    public final void setBullet() {
        parseText(new StringBuffer(1).append('\u0095').toString());
    }

    /**
     * This method is provided for outside paragraph to set the tab stops of inner paragraphs (first level)
     * @param stops Vector of tab stops
     */
    public final void setTabStops(Vector stops) {
        // Stores the given vector itself rather than a copy, so later setTx or list handling on
        // this paragraph changes the caller's vector too.
        mTabStops = stops;
    }

    public final void setPagebb() {
        mPagebb = true;
    }

    public final void setWidctlpar() {
        mWidctlpar = true;
    }

    public final void setKeep() {
        mKeep = true;
    }

    public final void setKeepn() {
        mKeepn = true;
    }

    /** page number */
    public final void setChpgn() {
        // Inserts a token string for an FO page-number element, which the text filter is expected
        // to expand when the text is handled.
        if (null != mTextFilter) {
            /*need specify page-number field here*/
            parseText(RTFTextToken.createFOTokenString(mTextFilter.getDocument(),
                    "page-number"));
        }
    }

    public final void setRTFGroupProvider(RTFGroupProvider provider) {
        mGroupProvider = provider;
    }

    public final void setRTF2FOTextFilter(RTF2FOTextFilter filter) {
        mTextFilter = filter;
    }

    public final void setPDFPropertyProvider(PDFPropertyProvider provider) {
        mPdfPropertyProvider = provider;
    }

    /**
     * Lets other code mark or clear that a tab was met, which changes how addLayoutLength(String)
     * treats text.
     */
    public final void setMeetTab(boolean meet) {
        mMeetTab = meet;
    }

    /**
     * NOTE there may be multiple values set by setTab, read them from Vector
     * mFormerLines
     */
    public void setTab() {
        // Tabs are ignored while list status is 1. At the first tab, the first-line indent
        // (outside lists) and all buffered text widths are added to the layout length, then text
        // is measured directly. Any pending text is closed as a line, and an RTFTab marker follows
        // it in mFormerLines.
        if (mListStatus == 1) {
            return;
        }
        if (!mMeetTab) {
            mMeetTab = true;
            if (null != mPdfPropertyProvider) {
                if (mListStatus == 0) {
                    addLayoutLength(mFi);
                }
                for (int i = 0; i < mRtfTextBuffer.size(); i++) {
                    addLayoutLength(mPdfPropertyProvider.
                                    getLayoutStrlen((RTFText)mRtfTextBuffer.
                            elementAt(i)));
                }
                mRtfTextBuffer.removeAllElements();
            }
        }
        // With nesttable content ignored, the tab marker and pending text are dropped, although
        // the layout length may already have been updated above.
        if (!mIgnore) {
            if (mLastLine.length() > 0) {
                addLine( mFormerLines, mLastLine );
            }
            mFormerLines.addElement(new RTFTab());
        }
    }

    /**
     * A paragraph end adds "\n", which getTransformedFO turns into a new block that keeps its
     * space-before and space-after; each call also counts one line.
     */
    public final void setPar() {
        newLine("\n");
        addLineCount();
    }

    /**
     * A line break adds "\r", which getTransformedFO turns into a new block with zero padding and
     * text-indent between the two parts.
     */
    public final void setLine() {
        newLine("\r");
        addLineCount();
    }

    /**
     * Inside an open extension the sign is passed to the extension and the line is not split here;
     * the extension's text later stays in one place in mFormerLines.
     */
    protected final void newLine(String sign) {
        if (!mIgnore) {
            parseText(sign);
            if (!inExtension()) {
                addLine( mFormerLines, mLastLine );
            }
        }
    }

    /**
     * Tab stop types: 0 left, 1 right, 2 center, 3 decimal, matching the switch in createTabStops;
     * setTx sets the type back to 0 after each stop.
     */
    public final void setTqc() {
        mCurrentTabStopType = 2;
    }

    public final void setTqr() {
        mCurrentTabStopType = 1;
    }

    public final void setTqdec() {
        mCurrentTabStopType = 3;
    }

    /**
     * A position at or before the last stop starts a new set of stops. For example, stops at 720
     * and 1440 followed by tx720 clear the list, leaving only the new stop at 720.
     */
    public final void setTx(int value) {
        if (mTabStops.size() > 0 &&
            value <= ((RTFTabStop)mTabStops.lastElement()).getTx()) {
            mTabStops.removeAllElements();
        }
        RTFTabStop stop = new RTFTabStop(mCurrentTabStopType, value,
                                         mCurrentTabStopStyle);
        mTabStops.addElement(stop);
        mCurrentTabStopType = 0;
        mCurrentTabStopStyle = "space";
        if (mJclisttab) {
            mListStops.addElement(stop);
        }
    }

    /** Tab style                   */
    public final void setTldot() {
        mCurrentTabStopStyle = "dots";
    }

    public final void setTlmdot() {
        mCurrentTabStopStyle = "middle-dots";
    }

    public final void setTlhyph() {
        mCurrentTabStopStyle = "hyphen";
    }

    public final void setTlul() {
        mCurrentTabStopStyle = "rule";
    }

    /** Tab style                   */
    public final void setCurrentTabStopStyle(String style) {
        mCurrentTabStopStyle = style;
    }

    /** Toggles the list tab; when switched on, the current tab stops become list tab stops */
    public final void setJclisttab() {
        // When switched on, the existing tab stops are copied into the list stops; if there are
        // none, one stop at the left indent stands in for them.
        mJclisttab = !mJclisttab;
        if (mJclisttab) {
            if (mTabStops.size() > 0) {
                for (int i = 0; i < mTabStops.size(); i++) {
                    mListStops.addElement(mTabStops.elementAt(i));
                }
            } else {
                mListStops.addElement(new RTFTabStop(mCurrentTabStopType, mLi));
            }
        }
    }

    /**
     * The page marker comes after the paragraph's closing line, so getTransformedFO sets
     * break-before="page" on the block that is current when it reaches "\f".
     */
    public final void setPage() {
        setPar();
        mFormerLines.addElement("\f");
    }

    /**
     * Requires a group provider and a stylesheet entry named "s"+value; the style is applied
     * first, then its name is read for the style-name attribute.
     */
    public final void setS(int value) {
        mAppliedStylesheet = true;
        applyStylesheet("s" + String.valueOf(value));
        String name = "s" + String.valueOf(value);
        mStyleSheetIndex = name;
        RTFStyleSheet ss =
            (RTFStyleSheet)mGroupProvider.getStyleSheetGroup().getStyleSheets().get(name);
        mStyleName = ss.getStyleSheetName();
        setStyleName(mStyleName);
    }

    /**
     * Marks the stylesheet as applied before applying it, so later alignment or direction keywords
     * do not apply s0 again.
     */
    protected final void applyDefaultStylesheet() {
        if (!mAppliedStylesheet) {
            mAppliedStylesheet = true;
            applyStylesheet("s0");
        }
    }

    /**
     * Does nothing without a group provider. The stylesheet group copies the style's properties
     * onto this paragraph, and afterwards itap, fi and the tab stops are restored to their values
     * from before the call.
     */
    public final void applyStylesheet(String name) {
        if (null != mGroupProvider) {
            RTFStyleSheetGroup ssg = mGroupProvider.getStyleSheetGroup();
            int oldItap = mItap;
            int oldFi = mFi;
            Vector oldTabStops = (Vector)mTabStops.clone();
            mSsname = ssg.applyStyleSheet(name, this);
            // substring(8) drops the 8 characters of "heading ", so "heading 3" leaves "3".
            if (mSsname.startsWith(HEADING)) {
                mHeadingInfo = mSsname.substring(8, mSsname.length());
            }
            // A level from 1 to 6 is kept; text that is not a number is logged and gives -1, which
            // sends the code to look at the base style.
            int headerLevel = -1;
            if (null != mHeadingInfo) {
                try {
                    headerLevel = Integer.parseInt(mHeadingInfo);
                } catch (NumberFormatException e) {
                    Logger.log(this,
                               "Style " + name + " contains invalid heading level.",
                               Logger.EXCEPTION);
                }
            }
            // Without a valid heading level, take it from the base style.
            if (headerLevel < 1 || headerLevel > 6) {
                // 222 is the value used when the named style is missing; when that value or 0 is
                // the base, no base style is looked up. Otherwise a heading name on the base style
                // "s"+sbasedon gives the heading level.
                RTFStyleSheet currStyle =
                    (RTFStyleSheet)ssg.getStyleSheets().get(name);
                int sbasedon = 222;
                if (null != currStyle) {
                    sbasedon = currStyle.getSbasedon();
                }
                if (sbasedon != 222 &&
                    sbasedon != 0) {
                    RTFStyleSheet baseStyle =
                        (RTFStyleSheet)ssg.getStyleSheets().get("s" + sbasedon);
                    if (null != baseStyle) {
                        String sName = baseStyle.getStyleSheetName();
                        if (null != sName && sName.startsWith(HEADING)) {
                            mHeadingInfo = sName.substring(8, sName.length());
                        }
                    }
                }
            }
            // Restoring these keeps the table depth, first-line indent and tab stops from the
            // paragraph rather than the style; the tab vector was cloned beforehand, so the style
            // could not change the saved copy.
            setItap(oldItap);
            setFi(oldFi);
            setTabStops(oldTabStops);
        }
    }

    public final int getLi() {
        return mLi;
    }

    public final int getRi() {
        return mRi;
    }

    public final int getFi() {
        return mFi;
    }

    public final int getRin() {
        return mRin;
    }

    public final int getLin() {
        return mLin;
    }

    public final int getSb() {
        return mSb;
    }

    public final int getSa() {
        return mSa;
    }

    public final int getSbauto() {
        return mSbauto;
    }

    public final int getSaauto() {
        return mSaauto;
    }

    public final int getSl() {
        return mSl;
    }

    public final int getSlmult() {
        return mSlmult;
    }

    public final int getItap() {
        return mItap;
    }

    public final int getFs() {
        return mFs;
    }

    public final boolean getOutl() {
        return mOutl;
    }

    public final boolean getCaps() {
        return mCaps;
    }

    public final int getLang() {
        return mLang;
    }

    public final int getLangfe() {
        return mLangfe;
    }

    public final boolean getB() {
        return mB;
    }

    public final boolean getI() {
        return mI;
    }

    public final boolean getUl() {
        return mUl;
    }

    public final boolean getStrike() {
        return mStrike;
    }

    public final int getHAlign() {
        return mHAlign;
    }

    public final int getCf() {
        return mCf;
    }

    public final int getCbpat() {
        return mCbpat;
    }

    public final int getHighlight() {
        return mHighlight;
    }

    public final int getF() {
        return mF;
    }

    public final boolean getIntbl() {
        return mIntbl;
    }

    public final boolean getTrowd() {
        return mTrowd;
    }

    public final boolean getWidctlpar() {
        return mWidctlpar;
    }

    public final boolean getKeep() {
        return mKeep;
    }

    public final boolean getPagebb() {
        return mPagebb;
    }

    public final Vector getTabStops() {
        return mTabStops;
    }

    public final int getIlvl() {
        return mIlvl;
    }

    public final int getLs() {
        return mLs;
    }

    public final int getListStatus() {
        return mListStatus;
    }

    public final boolean getMeetTab() {
        return mMeetTab;
    }

    public final int getBaseline() {
        return mBaseline;
    }

    public final boolean getV() {
        return mV;
    }

    public final boolean getU() {
        return mUnicode;
    }

    public final boolean getFootnote() {
        return mFootnote;
    }

    public final String getStyleName() {
        return mStyleName;
    }

    public void setStyleName(String stylename) {
        mStyleName = stylename;
    }

    /**
     * With pure set, only String lines are collected, so tabs, nested paragraphs and other objects
     * are skipped. Otherwise nested paragraphs add their own text recursively and other objects
     * add their String.valueOf. The open last line is always appended at the end.
     */
    protected String getText(boolean pure) {
        StringBuffer sb = new StringBuffer(512);
        Object o = null;
        for (int i = 0; i < mFormerLines.size(); i++) {
            o = mFormerLines.elementAt(i);
            if (pure && (o instanceof String)) {
                sb.append(String.valueOf(o));
            } else if (!pure) {
                if (o instanceof RTFParagraph) {
                    sb.append(((RTFParagraph)o).getText(pure));
                } else {
                    sb.append(String.valueOf(o));
                }
            }
        }

        sb.append(mLastLine.toString());
        return sb.toString();
    }

    /**
     * Get the text of this RTFParagraph object, ignore all the control properies
     * such as bold, underline, etc.
     * @return Text of this paragraph
     */
    public String getText() {
        // Includes non-text lines such as tab markers and extension objects through their string
        // form.
        return getText(false);
    }

    /**
     * An open extension receives every keyword. Otherwise border-start keywords create a new
     * border, brdr* keywords go to the current border, and keywords ending in "EX", field, shp,
     * shpgrp, pict, nonshppict or object open a new extension. Unknown keywords are still reported
     * as handled.
     */
    public boolean parseDefaultKeyword(String keyword) {
        if (mExt != null) {
            return mExt.parseKeyword(keyword);
        } else {
            //handle border
            if (RTFParagraphBorder.isBorderStart(keyword)) {
                // Each border-start keyword begins a separate border entry, and the following
                // brdr* keywords refine it.
                mCurrentBorder = new RTFParagraphBorder();
                mBorders.addElement(mCurrentBorder);
                return mCurrentBorder.parseKeyword(keyword);
            }
            if (keyword.startsWith("brdr") &&
                null != mCurrentBorder) {
                return mCurrentBorder.parseKeyword(keyword);
            }

            // Keywords ending in "EX" name a class created by RTFObjectFactory in this package,
            // and the keyword is passed on to it once the callbacks are set.
            if (keyword.endsWith("EX")) {
                mExt = RTFObjectFactory.getInstance(PACKAGE, keyword);
                setCallBack();
                mExt.parseKeyword(keyword);
            } else if (keyword.equals("field")) {
                mExt = new RTFField(this);
                setCallBack();
            } else if (keyword.equals("shp")) {
                // Shapes can read this paragraph back from the runtime object "paragraph" while
                // they are parsed.
                setRuntimeObj(mTextFilter.getDocument(),
                              "paragraph",
                              this);
                mExt = new RTFShape();
                ((RTFShape)mExt).setIntbl(mIntbl);
                setCallBack();
            } else if (keyword.equals("shpgrp")) {
                setRuntimeObj(mTextFilter.getDocument(),
                              "paragraph",
                              this);
                mExt = new RTFShapeGroup();
                ((RTFShape)mExt).setIntbl(mIntbl);
                setCallBack();
            } else if (keyword.equals("nonshppict") || keyword.equals("pict")) {
                mExt = new RTFImage();
                mExt.parseKeyword(keyword);
                setCallBack();
            } else if (keyword.equals("object")) {
                mExt = new RTFObject();
                mExt.parseKeyword(keyword);
                setCallBack();
            }
        }
        return true;
    }

    /**
     * Keywords with a parameter go to the open extension first. Otherwise "EX" keywords open one,
     * and any keyword starting with "br" goes to the current border, which is created when it is
     * missing. Everything else returns false.
     */
    public boolean parseDefaultKeyword(String keyword, int parameter) {
        if (mExt != null) {
            return mExt.parseKeyword(keyword, parameter);
        } else if (keyword.endsWith("EX")) {
            mExt = RTFObjectFactory.getInstance(PACKAGE, keyword);
            setCallBack();
            return mExt.parseKeyword(keyword, parameter);
        } else if (keyword.startsWith("br")) {
            if (null == mCurrentBorder) {
                mCurrentBorder = new RTFParagraphBorder();
                mBorders.addElement(mCurrentBorder);
            }
            return mCurrentBorder.parseKeyword(keyword, parameter);
        }
        return false;
    }

    /**
     * Hands the providers on to the new extension according to its type, then records the group
     * depth at which it opened, so endgroup can tell when it closes.
     */
    protected void setCallBack() {
        if (null != mExt) {
            if (mExt instanceof RTFParagraph) {
                ((RTFParagraph)mExt).setRTFGroupProvider(mGroupProvider);
                ((RTFParagraph)mExt).setRTF2FOTextFilter(mTextFilter);
                ((RTFParagraph)mExt).setPDFPropertyProvider(mPdfPropertyProvider);
            } else if (mExt instanceof RTFShape) {
                ((RTFShape)mExt).setProvider(mGroupProvider);
            } else if (mExt instanceof RTFImage) {
                ((RTFImage)mExt).setProvider(mGroupProvider);
            } else if (mExt instanceof RTFObject) {
                ((RTFObject)mExt).setProvider(mGroupProvider);
            }
            // mLevel is the current group depth kept by RTFProperty; endgroup treats the extension
            // as finished once the depth falls below this value.
            mExtLevel = mLevel;
        }
        // While an annotation is open, the first extension or text stores a snapshot of this
        // paragraph as the annotation's paragraph; later calls see the entry and do not replace
        // it.
        XMLDocument doc = mTextFilter.getDocument();
        if (null != ContextPool.getContext(doc, RTFTextTokenTypes.CURRENT_ANNOTATION) &&
            null == ContextPool.getContext(doc, RTFTextTokenTypes.ANNOTATION_PARAGRAPH)) {
            ContextPool.addContext(doc, RTFTextTokenTypes.ANNOTATION_PARAGRAPH,
                                   this.clone());
        }
    }

    /**
     * The form without a label length computes the label or plain indent.
     */
    protected final int calculateLeftIndent(boolean care) {
        return calculateLeftIndent(care, -1.0f);
    }

    /**
     * Outside a list the result is mLi plus 108 twips, except in a table when care is set; for
     * example li720 outside a table gives 828. In a list, the list level's own li and fi are
     * combined with this paragraph's values through overrideIndent.
     */
    protected final int calculateLeftIndent(boolean care, float labelLength) {
        if (mListStatus == 0) {
            return mLi +
                   (mIntbl && care ? 0 : 108);
        } else {
            int oli = -1;
            int li = mLi;
            int ofi = -1;
            int fi = mFi;
            // The list is looked up by override id mLs, with 1 used when mLs is 0 or negative, and
            // by level mIlvl.
            RTFList list =
                mGroupProvider.getListOverrideGroup().getListByOverrideId(mGroupProvider.getListGroup(),
                    mGroupProvider.getStyleSheetGroup(), (mLs>0)?mLs:1, mIlvl);
            if (list != null) {
                // For a body indent (labelLength >= 0) on a list with old-style levels, the level
                // spacing is returned as is, with no table adjustment.
                if (!(labelLength < 0) && list.getLevelold()) {
                    return list.getLevelspace();
                }           
                li  = (mListStops.size()>0 && !(labelLength < 0))?
                         getActualBodyIndent(mListStops, labelLength) : mLi;
                oli = list.getLi();
                ofi = list.getFi();
            } else {
                Logger.log(this,
                           "Unsupported list group detected: " + mLs + "," +
                           mIlvl, Logger.ERROR);
            }
            // Without a list entry, the label indent is li plus fi and the body indent is li
            // alone; a negative labelLength means the label is being computed.
            return ((oli == -1) ?
                    li + (labelLength < 0 ? fi : 0) :
                    overrideIndent(oli, li, ofi, fi, labelLength < 0)) +
                   (mIntbl && care ? 0 : 108);
        }
    }

    /**
     * In the case that body indent position is bound to a tab stop and label 
     * length exceeds the space, get the actual body indent position.
     */ 
    protected final int getActualBodyIndent(Vector tabstops, float len) {
        // Finds the first stop at or beyond the end of the label. For example, li720, fi-360 and a
        // label 200 twips long give 560, so a stop at 720 is picked over one at 360. A negative
        // left indent is returned as is, and -1 means that no stop fits.
        int result = -1;
        float cl = mLi + mFi + len;
        for (int i = 0; i < tabstops.size(); i++) {
            float j = ((RTFTabStop)tabstops.elementAt(i)).getTx();
            if (j >= cl) {
                result = (int)j;
                break;
            }
        }
        // The negative left indent replaces any stop that was found.
        if (mLi < 0) {
            result = mLi;
        }
        return result;
    }

    /**
     * Same 108-twip rule as the left indent: in a table with care set, no padding is added.
     */
    protected final int calculateRightIndent(boolean care) {
        return mRi +
               (mIntbl && care ? 0 : 108);
    }

    /**
     * Fallback used when the paragraph is its own filter; it appends the text as a plain text node
     * and ignores the flags.
     */
    public void handleText(FOContext foc, String text, boolean hidden,
                           boolean cleanup, boolean inform) {
        foc.getContextNode().appendChild(foc.getContextNode().getOwnerDocument().createTextNode(text));
    }

    /**
     * The paragraph has no FO document of its own; callers read the document from mTextFilter
     * instead.
     */
    public final XMLDocument getDocument() {
        return null;
    }

    protected boolean parseText(char ch) {
        return parseText(new StringBuffer(1).append(ch).toString());
    }

    /**
     * With an open extension, the text goes to the extension. Otherwise it is uppercased when caps
     * is on, then sent to an open annotation, or appended to the last line unless ignored.
     */
    public boolean parseText(String text) {
        if (null != mExt) {
            if (mUnicode) {
                mExt.parseKeyword("u");
                mUnicode = false;
            }
            mExt.parseText(text);
        } else {
            // toUpperCase here uses the default locale of the JVM.
            String convertedText;
            if (mCaps) {
                convertedText = text.toUpperCase();
            } else {
                convertedText = text;
            }
            XMLDocument doc = mTextFilter.getDocument();
            // Text inside an annotation goes into the annotation's reference text and never
            // reaches mLastLine; the first such text stores a snapshot of this paragraph under
            // context key 5.
            RTFAnnotation at =
                (RTFAnnotation)ContextPool.getContext(doc, RTFTextTokenTypes.CURRENT_ANNOTATION);
            if (null != at) {
                if (null ==
                    ContextPool.getContext(doc, RTFTextTokenTypes.ANNOTATION_PARAGRAPH)) {
                    ContextPool.addContext(doc,
                                           5,
                                           this.clone());
                }
                at.parseRefText(convertedText);
            } else if (!mIgnore) {
                if (!mUnicode) {
                    mLastLine.append(RTFText.convertString(convertedText, mLang,
                            mDefaultEncoding,
                            getCharset(mGroupProvider, mF)));
                } else {
                    mLastLine.append(convertedText);
                    mUnicode = false;
                }
            }
        }
        return true;
    }

    /**
     * The font table is keyed by the font number as a string; a missing font gives charset 0.
     */
    protected final static int getCharset(RTFGroupProvider provider, int fid) {
        RTFFont font =
            (RTFFont)provider.getFontGroup().getFonts().get(String.valueOf(fid));
        if (null != font) {
            return font.getFcharset();
        }
        return 0;
    }

    /**
     * Nested groups are also passed to the open extension so its own depth follows the parser.
     */
    public void begingroup() {
        super.begingroup();
        if (null != mExt) {
            mExt.begingroup();
        }
    }

    /**
     * Once the depth falls below the level at which the extension opened, its group has closed:
     * pending text becomes a line, and the extension object is stored after it in mFormerLines.
     * Deeper group ends are passed to the extension instead.
     */
    public void endgroup() {
        super.endgroup();
        if (null != mExt) {
            if (mLevel < mExtLevel) {
                if (mExt instanceof RTFImage) {
                }

                if (mLastLine.length() > 0) {
                    addLine( mFormerLines, mLastLine );
                }
                mFormerLines.addElement(mExt);
                mExt = null;
            } else {
                mExt.endgroup();
            }
        }
    }

    /**
     * The XML element counts as text even when no text was parsed; setXMLElement also adds a
     * placeholder character to mLastLine.
     */
    public final boolean hasText() {
        return ((mLastLine.length() > 0) || (mFormerLines.size() > 0)) ||
                (null!=mXmlElement);
    }

    /** Counts the lines in the runtime context of the document */
    private final void addLineCount() {
        // The count lives in the runtime object "line" of the filter's document, starting at 1 on
        // the first line end; nothing is counted without a filter.
        if (null != mTextFilter) {
            Integer cnt =
                (Integer)getRuntimeObj(mTextFilter.getDocument(), "line");
            if (null == cnt) {
                cnt = new Integer(1);
            } else {
                cnt = new Integer(cnt.intValue() + 1);
            }
            setRuntimeObj(mTextFilter.getDocument(), "line", cnt);
        }
    }

    /**
     * Create a leader with the first line indent as length, so the line
     * begins from start indent.
     */
    protected final static void createFirstLineIndent(XMLDocument doc,
            Element cn, int fi) {
        // Skipped when text-indent is already "0pt" or fi is 0. Otherwise a space leader fi twips
        // long (for example 360 twips, or 18pt) is placed before the first child, and text-indent
        // is forced to zero so the indent is not applied twice.
        if (!"0pt".equals(cn.getAttribute("text-indent")) &&
            fi != 0) {
            Element fiLeader =
                FOTemplate.createFOElement(doc, "leader");
            fiLeader.setAttribute("leader-pattern",
                                  "space");
            fiLeader.setAttribute("leader-length",
                                  twipToPointString(fi));
            cn.insertBefore(fiLeader, cn.getFirstChild());
            // reset text-indent to be 0 then the line will begin at
            // start indent.
            cn.setAttribute("text-indent", SET_LENGTH_MARK);
        }
    }

    /**
     * With no line spacing, any old xdofo:line-spacing attribute is removed, so a reused block
     * does not keep it.
     */
    protected final void createLineSpacing(Element cn) {
        if (0 == mSl) {
            String oldValue =
                cn.getAttribute("xdofo:line-spacing");
            if ((null != oldValue) && !oldValue.equals("")) {
                cn.removeAttribute("xdofo:line-spacing");
            }
        } else {
            StringBuffer lineSpacingStr = new StringBuffer();
            // slmult 0 with negative sl means exact spacing (sl-240 gives "exactly:" 12pt) and
            // with positive sl means a minimum; otherwise the value is sl times slmult, with 360
            // twips giving "multiple:" 18pt.
            if (0 == mSlmult) {
                if (mSl < 0) {
                    lineSpacingStr.append("exactly:");
                    lineSpacingStr.append(twipToPointString(-mSl));
                } else {
                    lineSpacingStr.append("at-least:");
                    lineSpacingStr.append(twipToPointString(mSl));
                }
            } else {
                lineSpacingStr.append("multiple:");
                lineSpacingStr.append(twipToPointString(mSl * mSlmult));
            }
            cn.setAttribute("xdofo:line-spacing",
                            lineSpacingStr.toString());
        }
    }

    /**
     * Writes every stop as type:position:leader, separated by spaces, for example "left:36pt:space
     * right:72pt:dots"; unknown types become left. Without stops, any old attribute is removed.
     */
    protected final void createTabStops(Element cn) {
        if (mTabStops.size() > 0) {
            StringBuffer tabStopsStr = new StringBuffer();
            int tabStopCount = mTabStops.size();
            RTFTabStop tabStop;
            int tabType;
            int tabLength;
            String tabStyle;
            for (int index = 0; index < tabStopCount; index++) {
                tabStop = (RTFTabStop)mTabStops.elementAt(index);
                tabType = tabStop.getType();
                tabLength = tabStop.getTx();
                tabStyle = tabStop.getStyle();
                switch (tabType) {
                case 0:
                    tabStopsStr.append("left");
                    break;
                case 1:
                    tabStopsStr.append("right");
                    break;
                case 2:
                    tabStopsStr.append("center");
                    break;
                case 3:
                    tabStopsStr.append("decimal");
                    break;
                default:
                    tabStopsStr.append("left");
                    break;
                }
                tabStopsStr.append(":").append(twipToPointString(tabLength));
                tabStopsStr.append(":").append(tabStyle);
                if (index < (tabStopCount - 1)) {
                    tabStopsStr.append(" ");
                }
            }
            cn.setAttribute("xdofo:tab-stops", tabStopsStr.toString());
        } else {
            String oldValue = cn.getAttribute("xdofo:tab-stops");
            if ((null != oldValue) && (!oldValue.equals(""))) {
                cn.removeAttribute("xdofo:tab-stops");
            }
        }
    }

    public final void setBlockInlineProperties(XMLDocument document,
                                               Element cn, Element inline) {
        setBlockInlineProperties(document, cn, inline, false);
    }

    /**
     * @param merge true if current paragraph merges with its previous one, cn and 
     * inline are the new block inline pair.
     */
    public final void setBlockInlineProperties(XMLDocument document,
                                               Element cn, Element inline,
                                               boolean merge) {
        // Whitespace and linefeeds are kept as given, because line breaks are already split into
        // separate blocks by getTransformedFO.
        inline.setAttribute("white-space-collapse",
                            "false");
        cn.setAttribute("linefeed-treatment",
                        "preserve");
        // A heading level carried over from a stylesheet marks the block; without one, any
        // inherited marker is removed.
        if (null != mHeadingInfo) {
            cn.setAttribute("xdofo:header-level", mHeadingInfo);
        } else {
            FOContext.removeAttribute(cn, "xdofo:header-level");
        }
        if (!"Unknown".equals(mSsname)) {
        }
        String align = null;
        // Distributed text is treated as start-aligned, and an unknown alignment leaves align
        // null.
        switch (mHAlign) {
        case H_ALIGN_CENTER:
            align = "center";
            break;
        case H_ALIGN_LEFT:
        case H_ALIGN_DISTRIBUTED:
            align = "start";
            break;
        case H_ALIGN_RIGHT:
            align = "right";
            break;
        case H_ALIGN_JUSTIFIED:
            align = "justify";
            break;
        default:
            break;
        }
        Hashtable fonts = mGroupProvider.getFontGroup().getFonts();
        RTFFont font = null;
        // A font number that is not in the table leaves the font attributes unset. -2 selects the
        // checkbox glyph font, and an unset font (-1) falls back to Times New Roman.
        if (mF >= 0) {
            font = (RTFFont)fonts.get(String.valueOf(mF));
            if (null != font) {
                inline.setAttribute("font-family",
                                    font.toFontString());
                inline.setAttribute("font-family-generic",
                                    font.getFontFamily());
            }
        } else if (mF == -2) {
            // -2 is the font value that selects the checkbox glyph font named in the document
            // properties.
            inline.setAttribute("font-family",
                                getCustomFontName(document));
        } else {
            inline.setAttribute("font-family",
                                "Times New Roman");
            inline.setAttribute("font-family-generic",
                                "Roman");
        }
        // Caches whatever font-family the inline now has, so later text measuring uses the same
        // font.
        mCurrentFont = inline.getAttribute("font-family");
        // Blocks of the table of contents keep their text alignment.
        Hashtable tocmap = (Hashtable)ContextPool.getContext(document, RTFTextTokenTypes.TOC_MAP);
        // The TOC map must exist in the context; blocks listed in it keep their text alignment.
        if (!tocmap.containsKey(cn)) {
            cn.setAttribute("text-align", align);
        }
        // mFs is in half-points, so 24 gives 12pt; superscript or subscript uses 2/3 of it, so 24
        // becomes 16 half-points, or 8pt.
        if (0 == mBaseline) {
            inline.setAttribute("font-size",
                                doublePointToPointString(mFs));
            if (mUp != 0 || mDn != 0) {
                // Raise wins over lower when both are set, and each is halved to points; for
                // example dn6 gives "-3.0pt".
                if (mUp > 0) {
                    inline.setAttribute("baseline-shift",
                                        String.valueOf(mUp / 2f) + "pt");
                } else if (mDn > 0) { 
                    inline.setAttribute("baseline-shift",
                                        String.valueOf (-mDn / 2f) + "pt");
                }  else {
                    FOContext.removeAttribute(inline,
                                              "baseline-shift");
                }
            }
        } else {
            inline.setAttribute("font-size",
                                doublePointToPointString(mFs * 2.0f / 3.0f));
            inline.setAttribute("baseline-shift",
                                (BASELINE_SUPERSCRIPT == mBaseline) ? "super" :
                                "sub");
        }
        // Without line spacing the inline height is the computed line height; with spacing it is
        // forced to the mark unless the line height equals HINT_SET.
        if (0 == mSl) {
            inline.setAttribute("height", getLineHeight());
        } else {
            String lineHeight = getLineHeight();
            if (!lineHeight.equals(HINT_SET)) {
                inline.setAttribute("height", SET_HEIGHT_MARK);
            }
        }
        // Right-to-left characters use rl-tb writing mode; otherwise the attribute is removed so a
        // cloned inline does not keep it.
        if (BIDI_RTL == mBidi) {
            /* Right to left text */
            inline.setAttribute("writing-mode",
                                "rl-tb");
        } else {
            FOContext.removeAttribute(inline, "writing-mode");

        }
        // List status 1 skips all indent and padding handling. Status 2 inside a list item body
        // sets the label and body indents; any other case sets the block's own indents.
        if (mListStatus != 1) {
            if ((mListStatus == 2) && "fo:list-item-body".equals(((Element)
                            cn.getParentNode()).getTagName())) {
                RTFList list = 
                    mGroupProvider.getListOverrideGroup().getListByOverrideId(mGroupProvider.getListGroup(), 
                                                                              mGroupProvider.getStyleSheetGroup(), 
                                                                              (mLs > 0) ? mLs : 1, mIlvl);
                Element body = (Element)cn.getParentNode();
                Element label = (Element)body.getPreviousSibling();
                Element labelcn = (Element)label.getFirstChild();
                Element item = (Element)body.getParentNode();           
                // lil is the label's start indent; lib is the body's indent once the measured
                // label length is known, which can move the body to the next list tab stop.
                float ll = mPdfPropertyProvider.getLabelLayoutLength();
                int lil = calculateLeftIndent(true, -1.0f);
                int lib = calculateLeftIndent(true, ll);
                int tx = -1;
                item.setAttribute("xdofo:list-level", String.valueOf(mIlvl));
                item.setAttribute("xdofo:list-style", String.valueOf(mLs));           
                /* this is for update few props in stylesheet for list. need an extra apply because
                 * property inherit not work here. */
                if (list.isStylesheetSet() && null != mGroupProvider) {
                    // The list's stylesheet is applied to the list object itself, but its own
                    // first-line indent and any font it already set are restored afterwards.
                    String styleSheetName = "s" + list.getS();
                    RTFStyleSheetGroup ssg = mGroupProvider.getStyleSheetGroup();
                    int oldFi = list.getFi();
                    int oldF = list.getF();
                    ssg.applyStyleSheet(styleSheetName, list);
                    /* Dont take the font/fontindent from stylesheet when list is set */
                    list.setFi(oldFi);
                    if (oldF != -1) {
                        list.setF(oldF);
                    }
                }           
                /* Label and body indents are set only once for a list item. */
                if (label.getAttribute("end-indent").length() == 0) {
                    label.setAttribute("start-indent", 
                                       twipToPointString(lil));                                                                  
                    // Old-style levels use FO's body-start() and label-end() with a provisional
                    // label separation; otherwise fixed start indents are written, with
                    // body-start() when lib is -1 or less.
                    if (list.getLevelold()) {
                        body.setAttribute("start-indent", 
                                          "body-start()");
                        ((Element)body.getParentNode().getParentNode()).
                            setAttribute("provisional-label-separation", 
                                         twipToPointString(lib));
                        label.setAttribute("end-indent", 
                                           "label-end()");
                    } else {
                        if (lib >= 0) {
                            body.setAttribute("start-indent", twipToPointString(lib));
                        } else {
                            body.setAttribute("start-indent", 
                                              "body-start()");
                        }
                        label.setAttribute("end-indent", "0pt");
                    }            
                    body.setAttribute("end-indent", 
                                      twipToPointString(calculateRightIndent(true)));              
                    resetLayoutLength(mLi);              
                    // A first tab stop exactly at the left indent marks the body position and is
                    // consumed here, so it is not also written as a tab stop; its position is
                    // copied to the list.
                    if (mTabStops.size() > 0) {
                        tx = ((RTFTabStop)mTabStops.elementAt(0)).getTx();
                        if (tx == mLi) {
                            mTabStops.removeElementAt(0);
                        } else {
                            tx = -1;
                        }
                    }               
                    // For a real list override, this paragraph's non-zero indents and the consumed
                    // tab position update the shared list entry, so later items of the same list
                    // follow them.
                    if (mLs > 0) {                    
                        if (mLi != 0) {
                            list.setLi(mLi);
                        }                    
                        if (mFi != 0) {
                            list.setFi(mFi);
                        }
                        if (tx != -1) {
                            list.setTx(tx);
                        }
                    }    
                }           
                // Top padding is merged with the previous block's bottom padding and copied to the
                // label block, so label and body line up; space-after goes onto both unless it is
                // auto or padding-bottom is already "0pt".
                setBlockTopPadding(document, cn, labelcn);
                if (!"0pt".equals(cn.getAttribute("padding-bottom")) &&
                    0 == mSaauto) {
                    cn.setAttribute("padding-bottom",
                                    twipToPointString(mSa));
                    labelcn.setAttribute("padding-bottom", 
                                         twipToPointString(mSa));
                }           
            } else {
                // A block that is not a list body gets both indents from the plain paragraph
                // formulas, with care set, so blocks in tables get no 108-twip padding.
                cn.setAttribute("start-indent",
                                twipToPointString(calculateLeftIndent(true)));
                cn.setAttribute("end-indent",
                                twipToPointString(calculateRightIndent(true)));
                setBlockTopPadding(document, cn, null);
                if (!"0pt".equals(cn.getAttribute("padding-bottom")) &&
                    0 == mSaauto) {
                    cn.setAttribute("padding-bottom",
                                    twipToPointString(mSa));
                }
            }
        }

        // widctlpar gives two lines of widow and orphan control.
        if (mWidctlpar) {
            cn.setAttribute("widows",
                            "2");
            cn.setAttribute("orphans",
                            "2");
        }
        if (mKeep) {
            cn.setAttribute("keep-together",
                            "always");
        } else {
            FOContext.removeAttribute(cn,
                                      "keep-together");
        }
        if (mKeepn) {
            cn.setAttribute("keep-with-next.within-page",
                            "always");
        } else {
            FOContext.removeAttribute(cn,
                                      "keep-with-next.within-page");
        }
        if (mPagebb) {
            cn.setAttribute("break-before",
                            "page");
        }
        if (mB) {
            inline.setAttribute("font-weight",
                                "bold");
        }
        if (mI) {
            inline.setAttribute("font-style",
                                "italic");
        }
        Vector colors = mGroupProvider.getColorGroup().getColors();
        // Underline and strike-through are joined into one text-decoration value, and trim removes
        // the leading space when only strike-through is set.
        StringBuffer deco = new StringBuffer(100);
        if (mUl) {
            deco.append("underline");
        }
        if (mStrike) {
            deco.append(" ").
            append("line-through");
        }
        // Colour indexes are 1-based into the colour table, so ulc3 reads element 2; out-of-range
        // values are skipped.
        if (mUlc > 0 && mUlc <= colors.size()) {
            RTFColor color = (RTFColor)colors.elementAt(mUlc - 1);
            if (null != color) {
                deco.append(" underline-color:").
                    append(color.toHexString());
            }
        }
        if (deco.length() > 0) {
            inline.setAttribute("text-decoration", deco.toString().trim());
        }
        if (mV) {
            inline.setAttribute("visibility",
                                "collapse");
        }

        if (null != mGroupProvider) {
            RTFColor color = null;
            /* General color */
            if (mCf > 0 && mCf <= colors.size()) {
                // The foreground colour goes on the inline; a checkbox foreground colour, when
                // set, replaces it.
                color = (RTFColor)colors.elementAt(mCf - 1);
                if (null != color) {
                    inline.setAttribute("color",
                                        color.toHexString());
                } else {
                    warning("Missing color value: " + mCf);
                }
            }
            //special color for checkbox
            if (mChcfpat > 0 && mChcfpat <= colors.size()) {
                color = (RTFColor)colors.elementAt(mChcfpat - 1);
                if (null != color) {
                    inline.setAttribute("color",
                                        color.toHexString());
                } else {
                    warning("Missing color value: " + mChcfpat);
                }
            }

            // The paragraph background goes on the block; when no foreground colour was given, a
            // text colour derived from the background colour is set as well.
            if (mCbpat > 0) {
                color = (RTFColor)colors.elementAt(mCbpat - 1);
                if (null != color) {
                    cn.setAttribute("background-color",
                                    color.toHexString());
                    if (mCf < 0) {// color is unspecified
                        cn.setAttribute("color", RTFColor.getMSHexColorString(color.intDefaultValue()));
                    }
                } else {
                    warning("Losing color value: " + mCbpat);
                }
            } else if (!merge) {
                FOContext.removeAttribute(cn,
                                          "background-color");
                if (mCf < 0 && mChcfpat < 0) {
                    FOContext.removeAttribute(inline, "color");
                }
            }
            //special color for checkbox
            if (mChcbpat > 0) {
                // The checkbox background goes on the inline, with a derived text colour unless a
                // foreground colour is set.
                color = (RTFColor)colors.elementAt(mChcbpat - 1);
                if (null != color) {
                    inline.setAttribute("background-color",
                                        color.toHexString());
                    if (mChcfpat <= 0 && mCf <= 0) {// color is unspecified
                        inline.setAttribute("color", RTFColor.getMSHexColorString(color.intDefaultValue()));
                    }
                } else {
                    warning("Losing color value: " + mCbpat);
                }
            } else if (!merge) {
                FOContext.removeAttribute(inline,
                                          "background-color");
                if (mCf < 0 && mChcfpat < 0) {
                    FOContext.removeAttribute(inline, "color");
                }
            }
            // Highlight is written after the character background, so it replaces that inline
            // background-color.
            if (mHighlight > 0) {
                color = (RTFColor)colors.elementAt(mHighlight - 1);
                if (null != color) {
                    inline.setAttribute("background-color",
                                        color.toHexString());
                } else {
                    warning("Losing color value: " +
                            mHighlight);
                }
            }
            if (mShad) {
                inline.setAttribute("text-shadow", "#C0C0C0");
            } else {
                FOContext.removeAttribute(inline, "text-shadow");
            }
        }

        // Letter spacing is written from twips only when expansion is non-zero; otherwise it is
        // removed.
        if (mExpndtw != 0) {
            inline.setAttribute("letter-spacing",
                                twipToPointString(mExpndtw));
        } else {
            FOContext.removeAttribute(inline, "letter-spacing");
        }

        // Inserted text gets a pale background and deleted text gets red colour with line-through;
        // both carry the method and the XSD date for later processing.
        if (mRevisionMethod != REVISION_NONE) {
            inline.setAttribute("xdofo:revision-method",
                                (mRevisionMethod ==
                                 REVISION_INSERT) ?
                                "insert" :
                                "delete");
            inline.setAttribute("xdofo:revision-date",
                                DateFormatUtil.dateToXSDString(mRevisionDate));
            if (mRevisionMethod == REVISION_INSERT) {
                inline.setAttribute("background-color",
                                    "#ffffcc");
            } else {
                inline.setAttribute("color",
                                    "#ff0000");
                inline.setAttribute("text-decoration",
                                    "line-through");
            }
        }

        if (mFootnote) {
            inline.setAttribute("xdofo:footnote",
                                "true");
        } else {
            FOContext.removeAttribute(inline, "xdofo:footnote");
        }

        // Borders are written to the block and then pruned by RTFBorder.removeUndupBorders.
        RTFBorder.setBorderAttributes(cn, mBorders, colors);
        RTFBorder.removeUndupBorders(mBorders);
        createTabStops(cn);
        createLineSpacing(cn);
        // The nesting depth is stored on the block; setBlockTopPadding compares it with the last
        // block's value so that padding is merged only between blocks at the same depth.
        cn.setAttribute("xdofo:in-table",
                        String.valueOf(mItap));
    }

    /** Sets the top padding of the block, merged with the bottom padding of the last block. */
    protected final void setBlockTopPadding(XMLDocument doc, Element cn,
                                            Element labelcn) {
        // The attribute holds the previous block's space-after in twips, copied onto a new block
        // when getTransformedFO splits it.
        String tps =
            cn.getAttribute("xdofo:last-padding-bottom");
        // -1 means no merge; it stays -1 when the attribute is empty or the last block is at
        // another table depth.
        int lbpl = -1;
        Element e = (Element)getRuntimeObj(doc, "lastblock");
        // e can be NULL
        if (tps.length() > 0 &&
            String.valueOf(mItap).equals(e.getAttribute("xdofo:in-table"))) {
            lbpl = Integer.parseInt(tps);
        }
        // A padding-top already forced to "0pt" is left alone, for example after a line break.
        if (!"0pt".equals
            (cn.getAttribute("padding-top"))) {
            if (0 == mSbauto) {
                // Space between blocks is the larger of the two values, not their sum. Previous sa
                // 240 and sb 120 give top 0 and the previous bottom set to 240 twips; previous sa
                // 100 and sb 240 set the previous bottom to zero and the top to 240 twips.
                if (lbpl >= mSb) {
                    cn.setAttribute("padding-top",
                                    SET_LENGTH_MARK);
                    if (labelcn != null) {
                        labelcn.setAttribute("padding-top", SET_LENGTH_MARK);
                    }
                    if ( null != e  && (-1 != lbpl)) {
                        e.setAttribute("padding-bottom",
                                       twipToPointString(lbpl));
                    }
                } else {
                    if ( null != e  && (-1 != lbpl)
                        && !SET_LENGTH_MARK.equals(e.getAttribute("padding-bottom"))) {
                        e.setAttribute("padding-bottom",
                                       SET_LENGTH_MARK);
                    }
                    cn.setAttribute("padding-top",
                                    twipToPointString(mSb));
                    if (labelcn != null) {
                        labelcn.setAttribute("padding-top", twipToPointString(mSb));
                    }
                }
            } else {
                // With automatic space-before, the top padding is removed and the previous block
                // keeps its full bottom padding.
                FOContext.
                    removeAttribute(cn, "padding-top");
                if (labelcn != null) {
                    FOContext.removeAttribute(labelcn, "padding-top");
                }
                if ( null != e  && (-1 != lbpl)) {
                    e.setAttribute("padding-bottom",
                                   twipToPointString(lbpl));
                }
            }

        }
    }

    /**
     * Return the line height for paragraph
     *
     * @return New line height
     */
    protected final String getLineHeight() {
        // sl between 1 and 999 twips is multiplied by slmult (sl240, slmult1 gives 12pt), and a
        // negative sl is used as an exact size. Otherwise the height comes from the font: half the
        // font size in tables, or the height measured for "|".
        if (mSl > 0 && mSl < 1000) {
            return twipToPointString(mSl * mSlmult);
        } else if (mSl < 0) {
            return twipToPointString( -mSl);
        } else {
            return String.valueOf(roundPixel(mIntbl ? mFs / 2.0f :
                    mPdfPropertyProvider.getLineHeight(getRTFText("|")))) +
                   "pt";
        }
    }

    /**
     * Returns the value unchanged; it serves only as the rounding point for measured line heights.
     */
    private final static float roundPixel(float value) {
        return value;
    }

    public Node getTransformedFO(XMLDocument document, Node startNode,
                                 Node currentNode) {
        // Publishes this paragraph as the runtime object "paragraph" for extensions and filters
        // that run during the transform.
        setRuntimeObj(document, "paragraph", this);
        boolean ignoreReturn = false;
        // A block whose height is IGNORE_RETURN_MARK comes from a list item whose return was
        // ignored; that state is carried on.
        ignoreReturn =
                IGNORE_RETURN_MARK.equals(((Element)currentNode).getAttribute("height")); // for list
        /*hasText may be judged by runProperty set but not paragraph*/
        boolean savedFinalize = mFinalize;
        // The finalize flag is saved because handling text resets mFinalize, while the height
        // decision at the end needs the original value.
        if (hasText()) {
            XMLElement inline =
                (XMLElement)FOTemplate.createFOElement(document, "inline");
            XMLElement cn =
                (XMLElement)FOContext.findFOBlock((Element)currentNode);
            setBlockInlineProperties(document, cn, inline);
            FOContext foc = new FOContext(startNode, currentNode, null);
            foc.mOwner = this;
            int newline;
            /** The last non empty text line*/
            String lastText = "";
            // The open last line is added as one more String entry, so the loop handles it like a
            // finished line without a line end.
            mFormerLines.addElement(mLastLine.toString());
            for (int i = 0; i < mFormerLines.size(); i++) {
                // The block is looked up again on each entry, because line ends, tabs and
                // extensions may have moved the parent node.
                cn =
                        (XMLElement)FOContext.findFOBlock(foc.getParentNode());
                Object line = mFormerLines.elementAt(i);
                newline = 0;
                if (line instanceof String) {
                    // A page marker only sets break-before on the current parent block; no inline
                    // is created for it.
                    if ("\f".equals(line)) {
                        // break page, set pagebreak;
                        foc.getParentNode().setAttribute("break-before",
                                "page");
                    } else {
                        XMLElement inline1 = (XMLElement)inline.cloneNode(false);
                        String text = (String)line;
                        // 1 marks a line break ("\r") and 2 a paragraph end ("\n"); only the last
                        // character is checked.
                        newline =
                                text.endsWith("\r") ? 1 :
                                text.endsWith("\n") ? 2 : 0;
                        foc.setContextNode(inline1);
                        foc.joinContextToParent();
                        String text2 = text;
                        // Each text entry gets a shallow copy of the styled inline, attached to
                        // the current block before the text is written.
                        Element grand_parent =
                                (Element)inline1.getParentNode().getParentNode();
                        inline1.setAttribute("style-name", mStyleName);

                        if (grand_parent != null) {
                            // Content of tables gets no style id.
                            if ( grand_parent.getTagName().indexOf("table") < 0){
                                // The style id is only written when the inline's grandparent tag
                                // name does not contain "table".
                                inline1.setAttribute("style-id",
                                                     mStyleSheetIndex);
                            }

                            inline1.setAttribute("style-name", mStyleName);
                            Logger.log(this, "stylename=" + mStyleName,
                                       Logger.STATEMENT);
                        }
                        // The switch flag reports whether the filter moved the context itself; it
                        // is cleared before each text so the check below reads this text only.
                        foc.resetSwitch();
                        if (text2.length() > 0) {
                            lastText = text2;
                            ignoreReturn = false;
                            foc.setIgnoreReturn(ignoreReturn);
                            // The line-end character is stripped before the text is handed on; the
                            // new block is made below instead.
                            text2 = (newline > 0) ? stripCR(text2) : text2;
                            switch (mXmlType) {
                            case TEXTTYPE_PURETEXT:
                                mTextFilter.handleText(foc, text2, false, newline > 0 || mFinalize, false);
                                break;
                            case TEXTTYPE_XMLTEXT:
                                mTextFilter.handleText(foc, text2, false, newline > 0 || mFinalize, true);
                                break;
                            case TEXTTYPE_XMLELEMENT:
                                inline1.appendChild(getXMLElement());
                                break;
                            }

                            // Finalization only applies to the first text handled, and the filter
                            // may report an ignored return through the context.
                            mFinalize = false;
                            ignoreReturn = foc.getIgnoreReturn(); /*need to get the value from foc*/
                            addLayoutLength(text2);
                            // When the filter already moved the context for this text, the block
                            // split below is skipped and only the layout length is restarted at
                            // the left indent.
                            if (foc.isSwitched()) { // newline processed by xsl context.
                                if ( newline > 0) {
                                    resetLayoutLength(mLi);
                                }
                                continue;
                            }
                        }
                        if (newline > 0) {
                            // switch context node between fo:inline and fo:block
                            if (!ignoreReturn) {
                                // A line end closes the current block: it becomes the runtime
                                // "lastblock", and an empty shallow copy without the
                                // non-inheritable properties continues the paragraph.
                                XMLElement newBlock =
                                    (XMLElement)cn.cloneNode(false); // no deep
                                setRuntimeObj(document, "lastblock",
                                              cn);
                                // After a tab, the last leader is adjusted to the measured length
                                // before the block is closed.
                                if (mMeetTab) {
                                    addLayoutLength(RTFTab.
                                            adjustLastLeader(cn,
                                            mPdfPropertyProvider.
                                            getLayoutLength()));
                                }
                                // Closed blocks get the set-height mark unless they already carry
                                // the hint value.
                                if (!HINT_SET.equals(cn.
                                        getAttribute("height"))) {
                                    cn.setAttribute("height",
                                            SET_HEIGHT_MARK);
                                }
                                FOContext.
                                        removeProperties(newBlock);
                                FOContext.
                                        removeUndupProperties(
                                        newBlock);
                                // A line break joins the two blocks with no gap and no first-line
                                // indent; a paragraph end stores the space-after on the new block
                                // and merges paddings through setBlockTopPadding.
                                if (newline == 1) { // CR
                                    cn.setAttribute("padding-bottom", "0pt");
                                    newBlock.setAttribute("padding-top",
                                            "0pt");
                                    newBlock.setAttribute("text-indent",
                                            "0pt");
                                } else {
                                    newBlock.setAttribute("xdofo:last-padding-bottom",
                                            String.valueOf(mSa)); // Store the sa
                                    setBlockTopPadding(document,
                                            newBlock,
                                            null);
                                }
                                // Later content goes into the new block. The closed block gets the
                                // first-line leader, and measuring restarts at the left indent
                                // with the pre-tab buffer cleared.
                                foc.setParentNode( newBlock );
                                foc.joinParentToRoot();
                                // to recalculate from here.
                                resetLayoutLength(mLi);
                                createFirstLineIndent(document, cn, mFi);
                                mRtfTextBuffer.removeAllElements();
                            } else { // ignore return by text in xsl stmt, and also ignore the tailing CR.
                                // A return removed by an XSL statement leaves the current block
                                // open.
                                Logger.log(this,
                                           "Meet xsl statement, a [new line] ignored",
                                           Logger.STATEMENT);
                            }
                            ignoreReturn = false;
                        }
                    } //obj is a String.
                } else if (line instanceof RTFTab && mListStatus != 1
                           && mPdfPropertyProvider != null
                           && mGroupProvider != null) {
                    // Tabs are laid out only outside list status 1 and only with both providers.
                    // The previous leader is closed first, then the tab gets the stops, current
                    // length, body width and indents.
                    addLayoutLength(RTFTab.adjustLastLeader(cn,
                            mPdfPropertyProvider.
                            getLayoutLength()));

                    RTFTab tab = (RTFTab)line;
                    tab.setTabStops(mTabStops);
                    tab.setLayoutLength(mPdfPropertyProvider.
                                        getLayoutLength());
                    tab.setPageWidth(mGroupProvider.getMargin().
                                    getBodyWidth());
                    tab.setLeftIndent(calculateLeftIndent(true));
                    tab.setRightIndent(calculateRightIndent(true));
                    Node newblock =
                            tab.getTransformedFO(document, inline, cn);
                    // A tab may start a new block, for example when the stops are exceeded; the
                    // old block then gets its first-line leader.
                    if (newblock != cn) {
                        createFirstLineIndent(document, cn, mFi);
                        foc.setParentNode( newblock );
                    }
                    tab.getStopType();
                    // Measuring continues from the stop the tab moved to.
                    float stop = tab.getNextStop();
                    resetLayoutLength(stop);
                } // tab
                else if ((line instanceof RTFImage)) {
                    // An image is placed with the colour table; when shown, its width in twips
                    // times its x scale in percent is added, so picwgoal 1440 at scale 50 adds
                    // 720.
                    RTFImage image = (RTFImage)line;
                    image.setColors(mGroupProvider.getColorGroup().getColors());
                    image.getTransformedFO(document, startNode,
                                           foc.getParentNode());
                    if (image.shown()) {
                        addLayoutLength(image.getPicwgoal() *
                                        image.getPicscalex() / 100.0f);
                    }
                } else if ((line instanceof
                            FOTransformable)) {
                    // Annotations copy properties from this paragraph, and shapes get half the
                    // font size as line height, before they are transformed.
                    if (line instanceof RTFAnnotation) {
                        ((RTFAnnotation)line).overrideProperties(this);
                    }
                    if (line instanceof RTFShape) {
                        /*I still use mFs, not the real height of the image*/
                        ((RTFShape)line).setLineHeight(mFs / 2.0f);
                    }
                    XMLElement newcn =
                            (XMLElement)((FOTransformable)
                                         line).getTransformedFO(document,
                            startNode, foc.getParentNode());
                    // When the object returns a different node, it becomes the current block and
                    // its parent becomes the root.
                    if (foc.getParentNode() != newcn) {
                        cn = newcn;
                        foc.setParentNode( newcn );
                        foc.setRootNode(newcn.getParentNode());
                    }
                }
            } //for each former lines.

            // An ignored return marks the final block so the list item takes no height from it; an
            // empty paragraph ending with a line end on a finalized paragraph gets the set-height
            // mark.
            if (ignoreReturn) {
                FOContext.findFOBlock( foc.getParentNode() ).
                        setAttribute("height", IGNORE_RETURN_MARK);
            } else if ((lastText.endsWith("\n") ||
                        lastText.endsWith("\r")) && savedFinalize) { //empty paragraph
                cn.setAttribute("height", SET_HEIGHT_MARK);
            }
            // release the text held by this paragraph
            cleanText();
            // Text is released after it is written, so a second call on this paragraph finds no
            // text unless more is parsed.
            return foc.getParentNode();
        } else { // has no text.
            // Without text, only block heights are adjusted. A finalized block with no children
            // and no previous sibling gets the line height, and a block whose last child is empty
            // gets the minimum mark when no height is set.
            if (ignoreReturn) { // for list item,only adjust height by last one
                FOContext.findFOBlock( (Element)currentNode ).
                        setAttribute("height", IGNORE_RETURN_MARK);
            } else if (mFinalize) {
                if (null == currentNode.getFirstChild() &&
                    currentNode.getPreviousSibling() == null) {
                    ((Element)currentNode).setAttribute("height",
                            getLineHeight());
                } else if (null != currentNode.getFirstChild() &&
                           (currentNode.getLastChild().getFirstChild() == null
                            && "".equals( ( (Element)currentNode).
                                         getAttribute("height")))) {
                    /*set minimum height for empty block in table*/
                    ( (Element)currentNode).setAttribute("height",
                            SET_HEIGHT_MARK);
                }
                mFinalize = false;
            }
            return currentNode;
        }
    }

    public final void addLayoutLength(String text) {
        addLayoutLength(text, 1.0f);
    }

    /**
     * Before the first tab, runs are only buffered, because the tab's start position is not known
     * yet; after it, the width is scaled by times and added.
     */
    public final void addLayoutLength(String text, float times) {
        RTFText rtft = getRTFText(text);
        // This path measures only when a PDF property provider exists; otherwise nothing is
        // recorded.
        if (mMeetTab) {
            if (null != mPdfPropertyProvider) {
                addLayoutLength(mPdfPropertyProvider.getLayoutStrlen(rtft) *
                                times);
            }
        } else {
            mRtfTextBuffer.addElement(rtft);
        }

    }

    /**
     * An unset or special font (mF below 0) gives 0 instead of measuring.
     */
    public final float getLayoutLength(String text) {
        if (mF >= 0) {
            RTFText rtft = getRTFText(text);
            return mPdfPropertyProvider.getLayoutStrlen(rtft);
        } else {
            return 0f;
        }
    }

    protected final RTFText getRTFText(String s) {
        int format = 0;
        // Format bits: bold adds 1 and italic adds 2, so bold italic gives 3.
        if (mB || mI) {
            // 1 for bold, 2 for italic
            format += (mB ? 1 : 0) +
                      (mI ? 2 : 0);
        }
        // When no font string is cached, font mF must exist in the font table.
        if (null == mCurrentFont) {
            RTFFont font =
                (RTFFont)mGroupProvider.getFontGroup().getFonts().
                get(String.valueOf(mF));
            mCurrentFont = font.toFontString();
        }
        return new RTFText(s, mCurrentFont, mFs / 2.0f, format);
    }

    /**
     * Add layoutLength
     *
     * @param len
     */
    protected final void addLayoutLength(float len) {
        // Both length helpers do nothing without a provider, so a paragraph built without a source
        // skips layout tracking.
        if (null != mPdfPropertyProvider) {
            mPdfPropertyProvider.addLayoutLength(len);
        }
    }

    /**
     * Reset layoutLength
     *
     * @param length New layoutLength
     */
    protected final void resetLayoutLength(float length) {
        if (null != mPdfPropertyProvider) {
            mPdfPropertyProvider.setLayoutLength(length);
        }
    }

    /**
     * Copies the buffer into a new String and empties it, so the same StringBuffer goes on
     * collecting the next line.
     */
    protected final static void addLine(Vector lines, StringBuffer sb) {
        lines.addElement(sb.toString());
        sb.setLength(0);
    }

    /**
     * Removes a single trailing line end: "abc\n" becomes "abc".
     */
    protected final static String stripCR(String line) {
        if (line.endsWith("\n") ||
            line.endsWith("\r")) {
            return line.substring(0, line.length() - 1);
        } else {
            return line;
        }
    }

    protected final static String getCustomFontName(XMLDocument doc) {
        // Uses the text before the first ";" of the rtf-checkbox-glyph property, trimmed; for
        // example "My Glyphs ; x" gives "My Glyphs". An empty property falls back to the built-in
        // name.
        String prop = ContextPool.getProperty(doc, "rtf-checkbox-glyph");
        if (prop.length() > 0) {
            int i = prop.indexOf(";");
            if (i<0) {
                i = prop.length();
            }
            return prop.substring(0, i).trim();
        } else {
            return "Albany WT J"; /*default checkbox glyph font name*/
        }
    }

    /**
     * If the base value is -1, -109 is returned to place the label.
     */
    protected final int overrideIndent(int overrideValue, int baseValue,
                                       int ofi, int fi, boolean label) {
        // The list's value wins when this paragraph's value is 0 or there is no list override, for
        // example oli360 with base 0 gives 360 (plus ofi for a label). Base -1 gives -109, and any
        // other base keeps the paragraph's own value.
        if (baseValue == 0 || mLs <= 0) {
            return overrideValue + (label ? ofi : 0);
        } else if (baseValue == -1) {
            return -109;
        }
        return baseValue + (label ? fi : 0);
    }

    /**
     * The copy starts with no text and no open extension, and gets its own tab stop vector so its
     * setTx calls do not change this paragraph's stops. It returns null if cloning is refused.
     */
    public synchronized Object clone() {
        try {
            RTFParagraph rtfp = (RTFParagraph)super.clone();
            rtfp.cleanText();
            rtfp.mTabStops = (Vector)mTabStops.clone();
            return rtfp;
        } catch (CloneNotSupportedException e) {
            Logger.log(e, Logger.ERROR);
            return null;
        }
    }

    /**
     * Sets the extension from outside; text and keywords then go to it until endgroup closes it.
     */
    public void setExtension(RTFProperty ext) {
        mExt = ext;
    }

    /**
     * Also drops an open extension. mXmlElement and mXmlType are kept.
     */
    public void cleanText() {
        mFormerLines = new Vector(2);
        mLastLine = new StringBuffer(64);
        mExt = null;
    }

    /**
     * Produces a debug string in RTF-like keyword form, followed by each stored line tagged with
     * its class name.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(100);
        sb.append("(").append((mBidi == BIDI_LTR) ? "\\ltrch" : "\\rtlch").
                append("\\li").append(mLi).append("\\ri").
                append(mRi);
        if (mSl > 0) {
            sb.append("\\sl").append(mSl).append("\\slmult").
                    append(mSlmult);
        }
        sb.append("\\fi").append(mFi).append("\\sb").
                append(mSb).append("\\sa").append(mSa);
        // An itap of 1 is left out; any other depth, 0 included, is printed.
        if (1 != mItap) {
            sb.append("\\itap").append(mItap);
        }
        if (mCf >= 0) {
            sb.append("\\cf").append(mCf);
        }
        if (mF >= 0) {
            sb.append("\\f").append(mF);
        }
        if (mCbpat >= 0) {
            sb.append("\\cbpat").append(mCbpat);
        }
        if (mHighlight >= 0) {
            sb.append("\\highlight").append(mHighlight);
        }
        sb.append("\\fs").append(mFs).
                append("\\lang").append(mLang).append("\\langfe").
                append(mLangfe).append(mB ? "\\b" : "").
                append(mI ? "\\i" : "").append(mUl ? "\\ul" : "").
                append(mStrike ? "\\strike" : "").
                append(mIntbl ? "\\intbl" : "").append(mTrowd ?
                "\\trowd" : "");

        switch (mHAlign) {
        case RTFParagraph.H_ALIGN_LEFT:
            sb.append("\\ql");
            break;
        case RTFParagraph.H_ALIGN_RIGHT:
            sb.append("\\qr");
            break;
        case RTFParagraph.H_ALIGN_CENTER:
            sb.append("\\qc");
            break;
        case RTFParagraph.H_ALIGN_JUSTIFIED:
            sb.append("\\qj");
            break;
        default:
            break;
        }
        sb.append(" ");

        // Strings ending in "\n" or "\r" are followed by \par or \line markers, matching how
        // setPar and setLine ended them.
        for (int i = 0; i < mFormerLines.size(); i++) {
            Object line = mFormerLines.elementAt(i);
            sb.append("([" + line.getClass().getName() + "]");
            if (line instanceof String) {
                sb.append(line);
                if (((String)line).
                    endsWith("\n")) {
                    sb.append("\\par ");
                } else if (((String)line).
                           endsWith("\r")) {
                    sb.append("\\line ");
                }
            } else {
                sb.append(String.valueOf(line));
            }
            sb.append(")");
        }
        sb.append(mLastLine.toString() ).append( "}" );
        return sb.toString();
    }

    public final int getXMLType() {
        return mXmlType;
    }

    public final Element getXMLElement() {
        return mXmlElement;
    }

    /**
     * Switches between plain and XML text handling; it does not undo an element set by
     * setXMLElement unless called afterwards.
     */
    public final void setXMLText(boolean isxml) {
        mXmlType = isxml?TEXTTYPE_XMLTEXT:TEXTTYPE_PURETEXT;
    }

    /**
     * Any parsed text is discarded in favour of the element.
     */
    public final void setXMLElement(Element e) {
        cleanText();
        mXmlElement = e;
        mXmlType = TEXTTYPE_XMLELEMENT;
        // The placeholder "x" gives getTransformedFO one non-empty line, which triggers the
        // element append; the character itself is never written.
        mLastLine.append("x");

    }
}
