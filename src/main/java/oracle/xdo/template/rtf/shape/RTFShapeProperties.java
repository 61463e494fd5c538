/*
 * Holds the drawing properties of one RTF shape and turns them into a bounding box that drawing
 * code can read. Parsed keyword values arrive through the setters, which mostly store raw ints;
 * flag setters map any positive value to true. Keywords with no dedicated setter are kept as keyed
 * entries through parseDefaultKeyword and setProperty. calculateMetrics or setMetrics must run
 * before the box accessors, because they fill left, top, width and height and then derive right,
 * bottom and centre, swapping width and height for some rotated shapes. The accessors then apply
 * the stroke padding from setOffsetAdjust and the relative flip flags, so flip setters and padding
 * should be settled before geometry is read.
 */
package oracle.xdo.template.rtf.shape;

import java.util.Hashtable;

import oracle.xdo.template.rtf.RTFProperty;
import oracle.xdo.template.rtf.RTFTextTokenTypes;
import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class RTFShapeProperties extends RTFProperty {

    /**
     * Shape type codes stored by setShapeType. The values are not contiguous: 37, 39 and 189 to
     * 200 have no constant here. SHP_TEXT_PLAIN_TEXT is the one code adjustMetrics excludes from
     * rotation handling.
     */
    public static final int SHP_FREEFORM_OR_NON_AUTOSHAPE = 0;

    public static final int SHP_RECTANGLE = 1;

    public static final int SHP_ROUND_RECTANGLE = 2;

    public static final int SHP_ELLIPSE = 3;

    public static final int SHP_DIAMOND = 4;

    public static final int SHP_ISOSCELES_TRIANGLE = 5;

    public static final int SHP_RIGHT_TRIANGLE = 6;

    public static final int SHP_PARALLELOGRAM = 7;

    public static final int SHP_TRAPEZOID = 8;

    public static final int SHP_HEXAGON = 9;

    public static final int SHP_OCTAGON = 10;

    public static final int SHP_PLUS_SIGN = 11;

    public static final int SHP_STAR = 12;

    public static final int SHP_ARROW = 13;

    public static final int SHP_THICK_ARROW = 14;

    public static final int SHP_HOME_PLATE = 15;

    public static final int SHP_CUBE = 16;

    public static final int SHP_BALLOON = 17;

    public static final int SHP_SEAL = 18;

    public static final int SHP_ARC = 19;

    public static final int SHP_LINE = 20;

    public static final int SHP_PLAQUE = 21;

    public static final int SHP_CAN = 22;

    public static final int SHP_DONUT = 23;

    public static final int SHP_TEXT_SIMPLE = 24;

    public static final int SHP_TEXT_OCTAGON = 25;

    public static final int SHP_TEXT_HEXAGON = 26;

    public static final int SHP_TEXT_CURVE = 27;

    public static final int SHP_TEXT_WAVE = 28;

    public static final int SHP_TEXT_RING = 29;

    public static final int SHP_TEXT_ON_CURVE = 30;

    public static final int SHP_TEXT_ON_RING = 31;

    public static final int SHP_CONNECTOR_STRAIGHT = 32;

    public static final int SHP_CONNECTOR_RIGHT_ANGLE2 = 33;

    public static final int SHP_CONNECTOR_RIGHT_ANGLE = 34;

    public static final int SHP_CONNECTOR_RIGHT_ANGLE1 = 35;

    public static final int SHP_CONNECTOR_RIGHT_ANGLE3 = 36;

    public static final int SHP_CONNECTOR_CURVED = 38;

    public static final int SHP_CONNECTOR_CURVE_LINE = 40;

    public static final int SHP_CALLOUT_1 = 41;

    public static final int SHP_CALLOUT_2 = 42;

    public static final int SHP_CALLOUT_3 = 43;

    public static final int SHP_ACCENT_CALLOUT_1 = 44;

    public static final int SHP_ACCENT_CALLOUT_2 = 45;

    public static final int SHP_ACCENT_CALLOUT_3 = 46;

    public static final int SHP_BORDER_CALLOUT_1 = 47;

    public static final int SHP_BORDER_CALLOUT_2 = 48;

    public static final int SHP_BORDER_CALLOUT_3 = 49;

    public static final int SHP_ACCENT_BORDER_CALLOUT_1 = 50;

    public static final int SHP_ACCENT_BORDER_CALLOUT_2 = 51;

    public static final int SHP_ACCENT_BORDER_CALLOUT_3 = 52;

    public static final int SHP_RIBBON = 53;

    public static final int SHP_RIBBON2 = 54;

    public static final int SHP_CHEVRON = 55;

    public static final int SHP_PENTAGON = 56;

    public static final int SHP_NO_SMOKING = 57;

    public static final int SHP_SEAL8 = 58;

    public static final int SHP_SEAL16 = 59;

    public static final int SHP_SEAL32 = 60;

    public static final int SHP_WEDGE_RECT_CALLOUT = 61;

    public static final int SHP_WEDGE_RRECT_CALLOUT = 62;

    public static final int SHP_WEDGE_ELLIPSE_CALLOUT = 63;

    public static final int SHP_WAVE = 64;

    public static final int SHP_FOLDED_CORNER = 65;

    public static final int SHP_LEFT_ARROW = 66;

    public static final int SHP_DOWN_ARROW = 67;

    public static final int SHP_UP_ARROW = 68;

    public static final int SHP_LEFT_RIGHT_ARROW = 69;

    public static final int SHP_UP_DOWN_ARROW = 70;

    public static final int SHP_IRREGULARSEAL1 = 71;

    public static final int SHP_IRREGULARSEAL2 = 72;

    public static final int SHP_LIGHTNING_BOLT = 73;

    public static final int SHP_HEART = 74;

    public static final int SHP_PICTURE_FRAME = 75;

    public static final int SHP_QUAD_ARROW = 76;

    public static final int SHP_LEFT_ARROW_CALLOUT = 77;

    public static final int SHP_RIGHT_ARROW_CALLOUT = 78;

    public static final int SHP_UP_ARROW_CALLOUT = 79;

    public static final int SHP_DOWN_ARROW_CALLOUT = 80;

    public static final int SHP_LEFT_RIGHT_ARROW_CALLOUT = 81;

    public static final int SHP_UP_DOWN_ARROW_CALLOUT = 82;

    public static final int SHP_QUAD_ARROW_CALLOUT = 83;

    public static final int SHP_BEVEL = 84;

    public static final int SHP_LEFT_BRACKET = 85;

    public static final int SHP_RIGHT_BRACKET = 86;

    public static final int SHP_LEFT_BRACE = 87;

    public static final int SHP_RIGHT_BRACE = 88;

    public static final int SHP_LEFT_UP_ARROW = 89;

    public static final int SHP_BENT_UP_ARROW = 90;

    public static final int SHP_BENT_ARROW = 91;

    public static final int SHP_SEAL24 = 92;

    public static final int SHP_STRIPED_RIGHT_ARROW = 93;

    public static final int SHP_NOTCHED_RIGHT_ARROW = 94;

    public static final int SHP_BLOCK_ARC = 95;

    public static final int SHP_SMILEY_FACE = 96;

    public static final int SHP_VERTICAL_SCROLL = 97;

    public static final int SHP_HORIZONTAL_SCROLL = 98;

    public static final int SHP_CIRCULAR_ARROW = 99;

    public static final int SHP_NOTCHED_CIRCULAR_ARROW = 100;

    public static final int SHP_UTURN_ARROW = 101;

    public static final int SHP_CURVED_RIGHT_ARROW = 102;

    public static final int SHP_CURVED_LEFT_ARROW = 103;

    public static final int SHP_CURVED_UP_ARROW = 104;

    public static final int SHP_CURVED_DOWN_ARROW = 105;

    public static final int SHP_CLOUD_CALLOUT = 106;

    public static final int SHP_ELLIPSE_RIBBON = 107;

    public static final int SHP_ELLIPSE_RIBBON_2 = 108;

    public static final int SHP_FLOW_CHART_PROCESS = 109;

    public static final int SHP_FLOW_CHART_DECISION = 110;

    public static final int SHP_FLOW_CHART_INPUT_OUTPUT = 111;

    public static final int SHP_FLOW_CHART_PREDEFINED_PROCESS = 112;

    public static final int SHP_FLOW_CHART_INTERNAL_STORAGE = 113;

    public static final int SHP_FLOW_CHART_DOCUMENT = 114;

    public static final int SHP_FLOW_CHART_MULTIDOCUMENT = 115;

    public static final int SHP_FLOW_CHART_TERMINATOR = 116;

    public static final int SHP_FLOW_CHART_PREPARATION = 117;

    public static final int SHP_FLOW_CHART_MANUAL_INPUT = 118;

    public static final int SHP_FLOW_CHART_MANUAL_OPERATION = 119;

    public static final int SHP_FLOW_CHART_CONNECTOR = 120;

    public static final int SHP_FLOW_CHART_PUNCHED_CARD = 121;

    public static final int SHP_FLOW_CHART_PUNCHED_TAPE = 122;

    public static final int SHP_FLOW_CHART_SUMMING_JUNCTION = 123;

    public static final int SHP_FLOW_CHART_OR = 124;

    public static final int SHP_FLOW_CHART_COLLATE = 125;

    public static final int SHP_FLOW_CHART_SORT = 126;

    public static final int SHP_FLOW_CHART_EXTRACT = 127;

    public static final int SHP_FLOW_CHART_MERGE = 128;

    public static final int SHP_FLOW_CHART_OFFLINE_STORAGE = 129;

    public static final int SHP_FLOW_CHART_ONLINE_STORAGE = 130;

    public static final int SHP_FLOW_CHART_MAGNETIC_TAPE = 131;

    public static final int SHP_FLOW_CHART_MAGNETIC_DISK = 132;

    public static final int SHP_FLOW_CHART_MAGNETIC_DRUM = 133;

    public static final int SHP_FLOW_CHART_DISPLAY = 134;

    public static final int SHP_FLOW_CHART_DELAY = 135;

    public static final int SHP_TEXT_PLAIN_TEXT = 136;

    public static final int SHP_TEXT_STOP = 137;

    public static final int SHP_TEXT_TRIANGLE = 138;

    public static final int SHP_TEXT_TRIANGLE_INVERTED = 139;

    public static final int SHP_TEXT_CHEVRON = 140;

    public static final int SHP_TEXT_CHEVRON_INVERTED = 141;

    public static final int SHP_TEXT_RING_INSIDE = 142;

    public static final int SHP_TEXT_RING_OUTSIDE = 143;

    public static final int SHP_TEXT_ARCH_UP_CURVE = 144;

    public static final int SHP_TEXT_ARCH_DOWN_CURVE = 145;

    public static final int SHP_TEXT_CIRCLE_CURVE = 146;

    public static final int SHP_TEXT_BUTTON_CURVE = 147;

    public static final int SHP_TEXT_ARCH_UP_POUR = 148;

    public static final int SHP_TEXT_ARCH_DOWN_POUR = 149;

    public static final int SHP_TEXT_CIRCLE_POUR = 150;

    public static final int SHP_TEXT_BUTTON_POUR = 151;

    public static final int SHP_TEXT_CURVE_UP = 152;

    public static final int SHP_TEXT_CURVE_DOWN = 153;

    public static final int SHP_TEXT_CASCADE_UP = 154;

    public static final int SHP_TEXT_CASCADE_DOWN = 155;

    public static final int SHP_TEXT_WAVE1 = 156;

    public static final int SHP_TEXT_WAVE2 = 157;

    public static final int SHP_TEXT_WAVE3 = 158;

    public static final int SHP_TEXT_WAVE4 = 159;

    public static final int SHP_TEXT_INFLATE = 160;

    public static final int SHP_TEXT_DEFLATE = 161;

    public static final int SHP_TEXT_INFLATE_BOTTOM = 162;

    public static final int SHP_TEXT_DEFLATE_BOTTOM = 163;

    public static final int SHP_TEXT_INFLATE_TOP = 164;

    public static final int SHP_TEXT_DEFLATE_TOP = 165;

    public static final int SHP_TEXT_DEFLATE_INFLATE = 166;

    public static final int SHP_TEXT_DEFLATE_INFLATE_DEFLATE = 167;

    public static final int SHP_TEXT_FADE_RIGHT = 168;

    public static final int SHP_TEXT_FADE_LEFT = 169;

    public static final int SHP_TEXT_FADE_UP = 170;

    public static final int SHP_TEXT_FADE_DOWN = 171;

    public static final int SHP_TEXT_SLANT_UP = 172;

    public static final int SHP_TEXT_SLANT_DOWN = 173;

    public static final int SHP_TEXT_CAN_UP = 174;

    public static final int SHP_TEXT_CAN_DOWN = 175;

    public static final int SHP_FLOW_CHART_ALTERNATE_PROCESS = 176;

    public static final int SHP_FLOW_CHART_OFF_PAGE_CONNECTOR = 177;

    public static final int SHP_CALLOUT_90 = 178;

    public static final int SHP_ACCENT_CALLOUT_90 = 179;

    public static final int SHP_BORDER_CALLOUT_90 = 180;

    public static final int SHP_ACCENT_BORDER_CALLOUT_90 = 181;

    public static final int SHP_LEFT_RIGHT_UP_ARROW = 182;

    public static final int SHP_SUN = 183;

    public static final int SHP_MOON = 184;

    public static final int SHP_BRACKET_PAIR = 185;

    public static final int SHP_BRACE_PAIR = 186;

    public static final int SHP_SEAL4 = 187;

    public static final int SHP_DOUBLE_WAVE = 188;

    public static final int SHP_HOST_CONTROL = 201;

    public static final int SHP_TEXT_BOX = 202;

    /**
     * Arrowhead codes for the values held by mLineStartArrowhead and mLineEndArrowhead.
     */
    public static final int ARROWHEAD_ARROW = 0x01;

    public static final int ARROWHEAD_ARCH_ARROW = 0x02;

    public static final int ARROWHEAD_DIAMOND = 0x03;

    public static final int ARROWHEAD_CIRCLE = 0x04;

    public static final int ARROWHEAD_LINE = 0x05;

    public static final int DRAW_DIRECTION_UP = 0x01;

    public static final int DRAW_DIRECTION_DOWN = 0x02;

    public static final int DRAW_DIRECTION_LEFT = 0x03;

    public static final int DRAW_DIRECTION_RIGHT = 0x04;

    /**
     * Shadow type codes, numbered from 0, for the value kept in mShadowType.
     */
    public static final int SHADOW_OFFSET = 0;

    public static final int SHADOW_DOUBLE_OFFSET = 1;

    public static final int SHADOW_RICH_PERSPECTIVE = 2;

    public static final int SHADOW_RICH_PERSPECTIVE2 = 3;

    public static final int SHADOW_RICH_PERSPECTIVE3 = 4;

    public static final int SHADOW_3D = 5;

    public static final int SHADOW_EMBOSS_OR_ENGRAVE = 6;

    /**
     * Horizontal position codes start at 1. Setting one through setPosh also makes POSRELH_COLUMN
     * the reference if none was set.
     */
    public static final int POSH_LEFT = 1;

    public static final int POSH_CENTER = 2;

    public static final int POSH_RIGHT = 3;

    public static final int POSH_INSIDE = 4;

    public static final int POSH_OUTSIDE = 5;

    /**
     * Vertical position codes start at 1. Setting one through setPosv also makes POSRELV_PARAGRAPH
     * the reference if none was set.
     */
    public static final int POSV_CENTER = 1;

    public static final int POSV_COLUMN = 2;

    public static final int POSV_BOTTOM = 3;

    public static final int POSV_INSIDE = 4;

    public static final int POSV_OUTSIDE = 5;

    public static final int POSRELH_MARGIN = 0;

    public static final int POSRELH_PAGE = 1;

    public static final int POSRELH_COLUMN = 2;

    public static final int POSRELH_CHARACTER = 3;

    public static final int POSRELV_MARGIN = 0;

    public static final int POSRELV_PAGE = 1;

    public static final int POSRELV_PARAGRAPH = 2;

    public static final int POSRELV_LINE = 3;

    /**
     * Fill types 4 through 7 are the shaded fills that isShadingPattern tests for as one inclusive
     * range, so inserting a code inside that range changes its result.
     */
    public static final int FILLTYPE_SOLID = 0;

    public static final int FILLTYPE_BITMAP = 1;

    public static final int FILLTYPE_TEXTURE = 2;

    public static final int FILLTYPE_PICTURE = 3;

    public static final int FILLTYPE_SHADE_S_E = 4;

    public static final int FILLTYPE_SHADE_BR_EP = 5;

    public static final int FILLTYPE_SHADE_OL_ER = 6;

    public static final int FILLTYPE_SHADE_ANGLE = 7;

    /**
     * EMU per point, used to divide EMU values down to points. For example, 25400 EMU / 12700 = 2
     * points.
     */
    public static final float POINT2EMU = 12700f;

    public static final int ENDCAP_ROUND = 0;

    public static final int ENDCAP_SQUARE = 1;

    public static final int ENDCAP_FLAT = 2;

    /**
     * Callout position codes: each bottom code is the negation of the matching top code (TL 1 / BL
     * -1, TR 2 / BR -2), and each left or right "bottom" code is the negation of its "top" code
     * (LT 11 / LB -11, RT 12 / RB -12).
     */
    public static final int CALLOUT_POS_INSIDE = 0x00;

    public static final int CALLOUT_POS_TL = 0x01;

    public static final int CALLOUT_POS_TR = 0x02;

    public static final int CALLOUT_POS_BL = -1;

    public static final int CALLOUT_POS_BR = -2;

    public static final int CALLOUT_POS_LT = 11;

    public static final int CALLOUT_POS_LB = -11;

    public static final int CALLOUT_POS_RT = 12;

    public static final int CALLOUT_POS_RB = -12;
    
    /**
     * Keyword values with no dedicated setter, filled by parseDefaultKeyword with Integers and by
     * setProperty, which appends to an existing String entry rather than replacing it.
     */
    protected Hashtable mUnresolvedProperties = new Hashtable(50);

    /**
     * Text-related values keyed by name; setTextProperty concatenates repeated keys, so every
     * entry stays a String.
     */
    protected Hashtable mTextProperties = new Hashtable(50);


    /**
     * Line style codes; each one is also the row index into LINESTYLE_WIDTH.
     */
    public static final int LINESTYLE_SINGLE_LINE = 0;

    public static final int LINESTYLE_DOUBLE_EQUAL_LINES = 1;

    public static final int LINESTYLE_THICK_THIN_LINES = 2;

    public static final int LINESTYLE_THIN_THICK_LINES = 3;

    public static final int LINESTYLE_THIN_THICK_THIN_LINES = 4;

    /**
     * One row per LINESTYLE_ constant in declaration order (5 rows for codes 0 to 4). Rows hold 2,
     * 4 or 6 numbers, so a reader must size its loop by the row length rather than assume a fixed
     * count.
     */
    public static final float[][] LINESTYLE_WIDTH = {
        {
            0, 1
        },
        {
            0, 1, 0, 1 / 3f
        },
        {
            0, -1, 0.2f, 0.6f, -0.4f, 0.2f
        },
        {
            0, -1, 0.4f, 0.2f, -0.2f, 0.6f
        },
        {
            0, 1, 0, 2 / 3f, 0, 1 / 3f
        },
    };

    /**
     * Degrees-to-radians factor used when adjustMetrics converts the rotation value.
     */
    public static final double D2R = Math.PI / 180.0d;

    public static final float TEXT_OFFSET = 7.2f;

    /**
     * -1 means no shape type has been set; toString only looks up a shape name when this is 0 or
     * more.
     */
    protected int mShapeType = -1;

    protected int mLTxid = -1;

    protected int mHspNext = -1;


    /**
     * -1 means unset. setPosv and setPosh test for a negative reference to decide whether to fill
     * in a default.
     */
    protected int mPosrelv = -1, mPosrelh = -1, mPosv = -1, mPosh = -1;

    /**
     * Raw anchor coordinates; calculateMetrics subtracts left from right and top from bottom to
     * get width and height, so right and bottom are expected to be the larger values.
     */
    protected int mRelTop = 0, mRelBottom = 0, mRelLeft = 0, mRelRight = 0;

    /**
     * Geometry bounds default to the 0 to 21600 space, the same scale adjust values are divided by
     * in getAdjustWidth and getAdjustHeight.
     */
    protected int mGeoLeft = 0, mGeoTop = 0, mGeoRight = 21600, mGeoBottom = 21600;

    protected int mGroupTop = 0, mGroupBottom = 0, mGroupLeft = 0, mGroupRight = 0;

    protected boolean mFBehindDocument = false;

    protected boolean mFBackground = false;

    protected boolean mFLayoutInCell = false;

    protected boolean mFAllowOverlap = false;

    protected boolean mFPseudoInline = false;

    protected boolean mF3DOK = false;

    protected boolean mFNoFillHitTest = false;

    protected boolean mFPreferRelativeReside = false;

    protected boolean mFShadowOK = false;

    /**
     * Kept as an int rather than a flag so -1 can mean "not specified". setLineWidth turns an
     * unspecified line on by setting it to 1.
     */
    protected int mFLine = -1;

    /**
     * -1 means fill not specified; unlike the boolean flags, the raw value is stored unchanged.
     */
    protected int mFFilled = -1;

    protected boolean mFUseShapeAnchor = false;

    protected boolean mFLineOK = false;

    protected boolean mFFillOK = false;

    protected boolean mFLockRotation = false;

    protected boolean mFLockAspectRatio = false;

    protected boolean mFLockPosition = false;

    protected boolean mFLockText = false;

    protected boolean mFLockVerticies = false;

    protected int mTxflTextFlow = 0;

    /**
     * The absolute and relative flip flags are coupled: each flip setter XORs its new value into
     * the partner flag, so the final state depends on the order the two setters are called. The
     * box accessors read only the relative flags.
     */
    protected boolean mFFlipV = false, mFFlipH = false, mFRelFlipV = false, mFRelFlipH = false;

    /**
     * Rotation in 1/65536 degree units; adjustMetrics divides by 0x10000 before converting to
     * radians, so 90 degrees is stored as 0x5A0000.
     */
    protected int mRotation = 0;

    protected int mAspectRatio = -1;

    /**
     * -1 means no width given; getStrokeWidth then substitutes 9525 EMU, which is 0.75 points.
     */
    protected int mLineWidth = -1;

    protected int mLineStyle = LINESTYLE_SINGLE_LINE;

    protected int mLineDashing = -1;

    /**
     * Up to four adjust values in the 0 to 21600 geometry scale, indexed 0 to 3 by the setters and
     * 1 to 4 by getAdjustWidth and getAdjustHeight.
     */
    protected int[] mAdjustValue = {
        -1, -1, -1, -1
    };

    /**
     * Marks which adjust slots were set explicitly, so a stored value is never mistaken for a
     * default; unset slots make the adjust getters use the caller's fraction instead.
     */
    protected boolean[] mAdjusted = {
        false, false, false, false
    };

    protected int mLineColor = -1;

    protected int mFillColor = -1;

    protected int mFillBackColor = -1;

    protected int mFillOpacity = -1;

    protected int mFillShape = -1;

    protected int mFillType = -1;

    protected int mFillAngle = 0;

    protected int mFillFocus = 0;

    protected int mFillToLeft = 0, mFillToRight = 0, mFillToTop = 0, mFillToBottom = 0;

    protected int mFillShapeType = 0;

    protected boolean mFRecolorFillAsPicture = false;

    protected int mCxk = -1;

    protected int mCxstyle = -1;

    protected int mXOffset = 0, mYOffset = 0;

    protected int mLineStartArrowhead = -1;

    protected int mLineEndArrowhead = -1;

    protected boolean mFArrowheadsOK = false;

    protected int mShapePath = -1;

    protected int mShadowType = 0x00;

    protected int mShadowColor = 0x808080;

    protected int mShadowHighlight = 0xcbcbcb;

    protected int mShadowOpacity = 0x10000;

    protected int mShadowOffsetX = 38100;

    protected int mShadowOffsetY = 38100;

    protected int mShadowSecondOffsetX = 25400;

    protected int mShadowSecondOffsetY = 25400;

    protected int mShadowScaleXToX = 0x10000;

    protected int mShadowScaleXToY = 0;

    protected int mShadowScaleYToX = 0;

    protected int mShadowScaleYToY = 0x10000;

    protected int mShadowPerspectiveY = 0;

    protected int mShadowPerspectiveX = 0;

    protected int mShadowOriginX = 0;

    protected int mShadowOriginY = 0;

    protected boolean mFShadow = false;

    protected int mShadowCrMod = -1;

    protected int mPictureDblCrMod = -1;

    protected boolean mF3D = false;

    /**
     * Box in output units: left, top, width and height are filled first, and right, bottom and the
     * centre x and y are derived from them in adjustMetrics.
     */
    protected float mX, mY, mH, mW, mR, mL, mT, mB;

    /**
     * True when adjustMetrics swapped width and height for a rotated shape.
     */
    protected boolean mSwitchedWandH = false;

    protected String mAdditionalTransform = null;

    protected boolean mFCalloutMinusX = false;

    protected boolean mFCalloutMinusY = false;

    protected String mLineJoin = "round";

    protected int mLineEndCapStyle = ENDCAP_FLAT;

    protected Element mCreatedPattern = null;

    protected Element mCreatedRoot = null;

    /**
     * Defaults replaced by the context values each time calculateMetrics runs; they are the
     * divisors used when bEmu is true.
     */
    protected float mRatioX = 16.66667f, mRatioY = 17.14262f;

    /**
     * Normalised text box edges, written only by setTextBox when its right and bottom are
     * non-zero.
     */
    protected float mTextLeft, mTextRight, mTextTop, mTextBottom;

    protected RTFShapeParagraph mInShapeText;

    /**
     * Padding added on every side of the box by the g-accessors (gl, gr, gt, gb, gw, gh); set by
     * setOffsetAdjust, zero by default.
     */
    protected float mOffsetAdjust = 0f;

    protected float mWidthAdjust = 1f;

    protected int mPictureTransparent = 0;

    protected int mPictureContrast = ( int ) ( 1.0d * 65536 );

    protected int mPictureBrightness = 0;

    protected int mPictureGamma = 0;

    protected int mPictureGray = 0;

    protected int mPictureBiLevel = 0;

    /**
     * Text insets; the top and bottom values are also set and read through the setDyTextTop,
     * setDyTextBottom, getDyTextTop and getDyTextBottom methods.
     */
    protected int mDxTextLeft = 91440, mDxTextRight = 91440, mDxTextTop = 45720, mDxTextBottom = 45720;

    public final void setShapeType( int shapeType ) {
        mShapeType = shapeType;
    }

    public final void setLTxid( int ltxid ) {
        mLTxid = ltxid;
    }

    public final void setHspNext( int hspNext ) {
        mHspNext = hspNext;
    }

    public final void setDxTextLeft( int dxTextLeft ) {
        mDxTextLeft = dxTextLeft;
    }

    /**
     * Stores into the top inset field, the same field getDyTextTop returns.
     */
    public final void setDyTextTop( int dyTextTop ) {
        mDxTextTop = dyTextTop;
    }

    public final void setDxTextRight( int dxTextRight ) {
        mDxTextRight = dxTextRight;
    }

    public final void setDyTextBottom( int dyTextBottom ) {
        mDxTextBottom = dyTextBottom;
    }

    public final void setPosrelv( int posrelv ) {
        mPosrelv = posrelv;
    }

    public final void setPosrelh( int posrelh ) {
        mPosrelh = posrelh;
    }

    /**
     * If no vertical reference was set before this call, the paragraph becomes the reference. A
     * reference set later by setPosrelv still overrides it, because that setter assigns
     * unconditionally.
     */
    public final void setPosv( int posv ) {
        mPosv = posv;
        if ( mPosrelv < 0 ) {
            mPosrelv = POSRELV_PARAGRAPH;
        }
    }

    /**
     * If no horizontal reference was set before this call, the column becomes the reference; a
     * later setPosrelh call overrides it.
     */
    public final void setPosh( int posh ) {
        mPosh = posh;
        if ( mPosrelh < 0 ) {
            mPosrelh = POSRELH_COLUMN;
        }
    }

    public final void setRelTop( int relTop ) {
        mRelTop = relTop;
    }

    public final void setRelBottom( int relBottom ) {
        mRelBottom = relBottom;
    }

    public final void setRelLeft( int relLeft ) {
        mRelLeft = relLeft;
    }

    public final void setRelRight( int relRight ) {
        mRelRight = relRight;
    }

    public final void setGeoLeft( int geoLeft ) {
        mGeoLeft = geoLeft;
    }

    public final void setGeoRight( int geoRight ) {
        mGeoRight = geoRight;
    }

    public final void setGeoTop( int geoTop ) {
        mGeoTop = geoTop;
    }

    public final void setGeoBottom( int geoBottom ) {
        mGeoBottom = geoBottom;
    }

    public final void setGroupTop( int groupTop ) {
        mGroupTop = groupTop;
    }

    public final void setGroupBottom( int groupBottom ) {
        mGroupBottom = groupBottom;
    }

    public final void setGroupLeft( int groupLeft ) {
        mGroupLeft = groupLeft;
    }

    public final void setGroupRight( int groupRight ) {
        mGroupRight = groupRight;
    }

    public final int getGroupTop() {
        return mGroupTop;
    }

    public final int getGroupBottom() {
        return mGroupBottom;
    }

    public final int getGroupLeft() {
        return mGroupLeft;
    }

    public final int getGroupRight() {
        return mGroupRight;
    }

    public final int getPosh() {
        return mPosh;
    }

    public final int getPosv() {
        return mPosv;
    }

    public final int getPosrelh() {
        return mPosrelh;
    }

    public final int getPosrelv() {
        return mPosrelv;
    }

    public final int getRelTop() {
        return mRelTop;
    }

    public final int getRelBottom() {
        return mRelBottom;
    }

    public final int getRelLeft() {
        return mRelLeft;
    }

    public final int getRelRight() {
        return mRelRight;
    }

    /**
     * Like the other flag setters, any positive value gives true; zero and negative values give
     * false.
     */
    public final void setFBehindDocument( int fBehindDocument ) {
        mFBehindDocument = fBehindDocument > 0;
    }

    public final void setFBackground( int fBackground ) {
        mFBackground = fBackground > 0;
    }

    public final void setFLayoutInCell( int fLayoutInCell ) {
        mFLayoutInCell = fLayoutInCell > 0;
    }

    public final void setFAllowOverlap( int fAllowOverlap ) {
        mFAllowOverlap = fAllowOverlap > 0;
    }

    public final void setFPseudoInline( int fPseudoInline ) {
        mFPseudoInline = fPseudoInline > 0;
    }

    public final void setF3DOK( int f3DOK ) {
        mF3DOK = f3DOK > 0;
    }

    public final void setFNoFillHitTest( int fNoFillHitTest ) {
        mFNoFillHitTest = fNoFillHitTest > 0;
    }

    public final void setFPreferRelativeReside( int fPreferRelativeReside ) {
        mFPreferRelativeReside = fPreferRelativeReside > 0;
    }

    public final void setFShadowOK( int fShadowOK ) {
        mFShadowOK = fShadowOK > 0;
    }

    /**
     * Stores the raw value, so -1 (unset) stays distinguishable from 0 (explicitly off).
     */
    public final void setFLine( int fLine ) {
        mFLine = fLine;
    }

    public final void setFFilled( int fFilled ) {
        mFFilled = fFilled;
    }

    public final void setFUseShapeAnchor( int fUseShapeAnchor ) {
        mFUseShapeAnchor = fUseShapeAnchor > 0;
    }

    public final void setFLineOK( int fLineOK ) {
        mFLineOK = fLineOK > 0;
    }

    public final void setFFillOK( int fFillOK ) {
        mFFillOK = fFillOK > 0;
    }

    public final void setFLockRotation( int fLockRotation ) {
        mFLockRotation = fLockRotation > 0;
    }

    public final void setFLockAspectRatio( int fLockAspectRatio ) {
        mFLockAspectRatio = fLockAspectRatio > 0;
    }

    public final void setFLockPosition( int fLockPosition ) {
        mFLockPosition = fLockPosition > 0;
    }

    public final void setFLockText( int fLockText ) {
        mFLockText = fLockText > 0;
    }

    public final void setFLockVerticies( int fLockVerticies ) {
        mFLockVerticies = fLockVerticies > 0;
    }

    /**
     * Toggles the relative flip by the new absolute value. Example: with both false, setFFlipV(1)
     * leaves both true; a following setFRelFlipV(1) keeps the relative flag true but XORs the
     * absolute flag back to false.
     */
    public final void setFFlipV( int fFlipV ) {
        mFFlipV = fFlipV > 0;
        mFRelFlipV ^= mFFlipV;
    }

    public final void setFFlipH( int fFlipH ) {
        mFFlipH = fFlipH > 0;
        mFRelFlipH ^= mFFlipH;
    }

    /**
     * Mirror of setFFlipV: sets the relative flag, then toggles the absolute flag by it, so
     * calling both setters with 1 leaves one flag different from the other depending on order.
     */
    public final void setFRelFlipV( int fRelFlipV ) {
        mFRelFlipV = fRelFlipV > 0;
        mFFlipV ^= mFRelFlipV;
    }

    public final void setFRelFlipH( int fRelFlipH ) {
        mFRelFlipH = fRelFlipH > 0;
        mFFlipH ^= mFRelFlipH;
    }

    public final void setRotation( int rotation ) {
        mRotation = rotation;
    }

    public final void setAspectRatio( int aspectRatio ) {
        mAspectRatio = aspectRatio;
    }

    /**
     * Giving a width implies a visible line, but only when the line flag is still unspecified; an
     * explicit 0 from setFLine is kept.
     */
    public final void setLineWidth( int lineWidth ) {
        mLineWidth = lineWidth;
        if ( mFLine < 0 ) {
            mFLine = 1;
        }
    }

    public final void setLineStyle( int lineStyle ) {
        mLineStyle = lineStyle;
    }

    public final void setLineDashing( int lineDashing ) {
        mLineDashing = lineDashing;
    }

    public final void setLineEndCapStyle( int lineEndCapStyle ) {
        mLineEndCapStyle = lineEndCapStyle;
    }

    /**
     * Each adjust setter writes its slot and marks it as explicit; this one is slot 0, read by the
     * adjust getters with index 1.
     */
    public final void setAdjustValue( int adjustValue ) {
        mAdjustValue[0] = adjustValue;
        mAdjusted[0] = true;
    }

    public final void setAdjust2Value( int adjust2Value ) {
        mAdjustValue[1] = adjust2Value;
        mAdjusted[1] = true;
    }

    public final void setAdjust3Value( int adjust3Value ) {
        mAdjustValue[2] = adjust3Value;
        mAdjusted[2] = true;
    }

    public final void setAdjust4Value( int adjust4Value ) {
        mAdjustValue[3] = adjust4Value;
        mAdjusted[3] = true;
    }

    public final boolean getFRelFlipV() {
        return mFRelFlipV;
    }

    public final boolean getFRelFlipH() {
        return mFRelFlipH;
    }

    public final int getRotation() {
        return mRotation;
    }

    public final void setLineColor( int lineColor ) {
        mLineColor = lineColor;
    }

    public final void setFillColor( int fillColor ) {
        mFillColor = fillColor;
    }

    public final void setFillBackColor( int fillBackColor ) {
        mFillBackColor = fillBackColor;
    }

    public final void setFillOpacity( int fillOpacity ) {
        mFillOpacity = fillOpacity;
    }

    public final void setFillShape( int fillShape ) {
        mFillShape = fillShape;
    }

    public final void setFillType( int fillType ) {
        mFillType = fillType;
    }

    public final void setFillAngle( int fillAngle ) {
        mFillAngle = fillAngle;
    }

    public final void setFillFocus( int fillFocus ) {
        mFillFocus = fillFocus;
    }

    public final void setFillToTop( int fillToTop ) {
        mFillToTop = fillToTop;
    }

    public final void setFillToBottom( int fillToBottom ) {
        mFillToBottom = fillToBottom;
    }

    public final void setFillToLeft( int fillToLeft ) {
        mFillToLeft = fillToLeft;
    }

    public final void setFillToRight( int fillToRight ) {
        mFillToRight = fillToRight;
    }

    public final void setFillShapeType( int fillShapeType ) {
        mFillShapeType = fillShapeType;
    }

    public final void setFRecolorFillAsPicture( int fRecolorFillAsPicture ) {
        mFRecolorFillAsPicture = fRecolorFillAsPicture > 0;
    }

    public final void setTxflTextFlow( int txflTextFlow ) {
        mTxflTextFlow = txflTextFlow;
    }

    public final void setLineStartArrowhead( int lineStartArrowhead ) {
        mLineStartArrowhead = lineStartArrowhead;
    }

    public final void setLineEndArrowhead( int lineEndArrowhead ) {
        mLineEndArrowhead = lineEndArrowhead;
    }

    public final void setShapePath( int shapePath ) {
        mShapePath = shapePath;
    }

    public final void setFArrowheadsOK( int fArrowheadsOK ) {
        mFArrowheadsOK = fArrowheadsOK > 0;
    }

    public final void setShadowType( int shadowType ) {
        mShadowType = shadowType;
    }

    public final void setShadowColor( int color ) {
        mShadowColor = color;
    }

    public final void setShadowHighlight( int highlight ) {
        mShadowHighlight = highlight;
    }

    public final void setShadowOpacity( int opacity ) {
        mShadowOpacity = opacity;
    }

    public final void setShadowOffsetX( int offset ) {
        mShadowOffsetX = offset;
    }

    public final void setShadowOffsetY( int offset ) {
        mShadowOffsetY = offset;
    }

    public final void setShadowSecondOffsetX( int offset ) {
        mShadowSecondOffsetX = offset;
    }

    public final void setShadowSecondOffsetY( int offset ) {
        mShadowSecondOffsetY = offset;
    }

    public final void setShadowScaleXToX( int scaleXToX ) {
        mShadowScaleXToX = scaleXToX;
    }

    public final void setShadowScaleXToY( int scaleXToY ) {
        mShadowScaleXToY = scaleXToY;
    }

    public final void setShadowScaleYToX( int scaleYToX ) {
        mShadowScaleYToX = scaleYToX;
    }

    public final void setShadowScaleYToY( int scaleYToY ) {
        mShadowScaleYToY = scaleYToY;
    }

    public final void setShadowOriginX( int originX ) {
        mShadowOriginX = originX;
    }

    public final void setShadowOriginY( int originY ) {
        mShadowOriginY = originY;
    }

    public final void setShadowPerspectiveX( int perspectiveX ) {
        mShadowPerspectiveX = perspectiveX;
    }

    public final void setShadowPerspectiveY( int perspectiveY ) {
        mShadowPerspectiveY = perspectiveY;
    }

    public final void setFShadow( int fShadow ) {
        mFShadow = fShadow > 0;
    }

    public final void setShadowCrMod( int crMod ) {
        mShadowCrMod = crMod;
    }

    public final void setPictureDblCrMod( int crMod ) {
        mPictureDblCrMod = crMod;
    }

    public final void setF3D( int f3D ) {
        mF3D = f3D > 0;
    }

    public final void setCxk( int cxk ) {
        mCxk = cxk;
    }

    public final void setCxstyle( int cxstyle ) {
        mCxstyle = cxstyle;
    }

    public final void setPictureTransparent( int transparent ) {
        mPictureTransparent = transparent;
    }

    public final void setPictureContrast( int contrast ) {
        mPictureContrast = contrast;
    }

    public final void setPictureBrightness( int brightness ) {
        mPictureBrightness = brightness;
    }

    public final void setPictureGamma( int gamma ) {
        mPictureGamma = gamma;
    }

    public final void setPictureGray( int gray ) {
        mPictureGray = gray;
    }

    public final void setPictureBiLevel( int biLevel ) {
        mPictureBiLevel = biLevel;
    }

    public final int getShapeType() {
        return mShapeType;
    }

    public final boolean getFBehindDocument() {
        return mFBehindDocument;
    }

    public final boolean getFBackground() {
        return mFBackground;
    }

    public final int getFillColor() {
        return mFillColor;
    }

    public final int getDxTextLeft() {
        return mDxTextLeft;
    }

    public final int getDyTextTop() {
        return mDxTextTop;
    }

    public final int getDxTextRight() {
        return mDxTextRight;
    }

    public final int getDyTextBottom() {
        return mDxTextBottom;
    }

    public final void setInShapeText( RTFShapeParagraph ptext ) {
        mInShapeText = ptext;
    }

    public final void setFCalloutMinusX( int fCalloutMinusX ) {
        mFCalloutMinusX = fCalloutMinusX > 0;
    }

    public final void setFCalloutMinusY( int fCalloutMinusY ) {
        mFCalloutMinusY = fCalloutMinusY > 0;
    }

    public final Element getCreatedPattern() {
        return mCreatedPattern;
    }

    public final Element getCreatedRoot() {
        return mCreatedRoot;
    }

    public final boolean isSwitchedWandH() {
        return mSwitchedWandH;
    }

    public float getGlobalRatioX() {
        return mRatioX;
    }

    public float getGlobalRatioY() {
        return mRatioY;
    }


    /**
     * When the key already holds a String, the new value is appended to it, so text split across
     * several calls is joined. An existing non-String value, such as an Integer from
     * parseDefaultKeyword, is replaced instead. Because Hashtable rejects null values, a null
     * value throws NullPointerException on the replace path, while on the append path it adds the
     * text "null".
     */
    public void setProperty( String key, Object value ) {
        if ( mUnresolvedProperties.containsKey( key ) ) {
            Object tv = mUnresolvedProperties.get( key );

            if ( tv instanceof String ) {
                mUnresolvedProperties.put( key, ( String ) tv + value );
                return;
            }
        }
        mUnresolvedProperties.put( key, value );
    }

    /**
     * Repeated keys are concatenated, not replaced. As with Java string concatenation, a null
     * value appends "null" to an existing entry but throws NullPointerException from Hashtable
     * when the key is new.
     */
    public void setTextProperty( String key, String value ) {
        if ( mTextProperties.containsKey( key ) ) {
            mTextProperties.put( key, ( String ) mTextProperties.get( key ) +
                                 value );
        }
        else {
            mTextProperties.put( key, value );
        }
    }

    /**
     * Returns whatever was stored: an Integer from parseDefaultKeyword or the accumulated value
     * from setProperty, or null for an unknown key.
     */
    public Object getProperty( String key ) {
        return mUnresolvedProperties.get( key );
    }

    void removeProperty( String key ) {
        if ( mUnresolvedProperties.containsKey( key ) ) {
            mUnresolvedProperties.remove( key );
        }
    }

    public String getTextProperty( String key ) {
        return ( String ) mTextProperties.get( key );
    }

    /**
     * Stores every keyword it is given as an Integer, replacing any existing entry, and always
     * reports the keyword as handled.
     */
    public boolean parseDefaultKeyword( String key, int parameter ) {
        mUnresolvedProperties.put( key, new Integer( parameter ) );
        return true;
    }

    /**
     * Produces "ShapeProperty [n]" for an unset type, or "ShapeProperty [n:name]" with the name
     * looked up from RTFShapeUtil when the type is 0 or more.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer( 50 );

        ret.append( "ShapeProperty [" ).append( mShapeType );
        if(mShapeType >= 0){
            ret.append(":").append(RTFShapeUtil.RTF_SHAPE_TYPE[mShapeType]);
        }
        ret.append("]");
        return ret.toString();
    }

    protected final static String mS( int vint ) {
        return String.valueOf( vint );
    }

    protected final static String mS( double vdb ) {
        return String.valueOf( vdb );
    }

    /**
     * Converts an EMU width to points, using 9525 EMU when the width is negative. Example: -1
     * gives 9525 / 12700 = 0.75, and 25400 gives 2.0.
     */
    protected final float getStrokeWidth( int lw ) {
        return ( lw >= 0 ? lw : 9525f ) / POINT2EMU;
    }

    /**
     * Divides by POINT2EMU, so the argument is treated as EMU and the result is in points.
     */
    protected final float pointToX( double pt ) {
        return ( ( float ) pt ) / POINT2EMU;
    }

    protected final float pointToY( double pt ) {
        return ( ( float ) pt ) / POINT2EMU;
    }
    
    /**
     * Takes a box already in output units; the argument order is left, width, top, height, not
     * left, top, width, height. Right, bottom, centre and any rotation swap are then derived.
     */
    public void setMetrics( float vl, float vw, float vt, float vh ) {
        mL = vl;
        mT = vt;
        mW = vw;
        mH = vh;

        adjustMetrics();
    }

    /**
     * Same as the six-argument form with bEmu set to true, so the result is divided by the global
     * context ratios.
     */
    public void calculateMetrics( XMLDocument doc, float xratio, float yratio,
                                  float xgoffset, float ygoffset ) {
        calculateMetrics( doc, xratio, yratio, xgoffset, ygoffset, true );
    }

    public void calculateMetrics( XMLDocument doc, float xratio, float yratio,
                                  float xgoffset, float ygoffset,
                                  boolean bEmu ) {
        // context ids 61 and 62 hold the global x and y ratios
        mRatioX = ( Float ) ContextPool.getContext( doc, RTFTextTokenTypes.SHAPE_RATIO_X );
        mRatioY = ( Float ) ContextPool.getContext( doc, RTFTextTokenTypes.SHAPE_RATIO_Y );

        // Width and height come from the raw anchor spans scaled by the caller's ratios. Example:
        // left 1000 and right 3000 with xratio 0.5 give a width of 1000.
        mW = ( mRelRight - mRelLeft ) * xratio;
        mH = ( mRelBottom - mRelTop ) * yratio;
        // The group offset is removed before scaling, and mXOffset or mYOffset is added
        // afterwards. Example: left 1000, xgoffset 200 and xratio 0.5 give 400.
        mL = ( mRelLeft - xgoffset ) * xratio + mXOffset;
        mT = ( mRelTop - ygoffset ) * yratio + mYOffset;

        // Divides all four values by the context ratios. Continuing the example with a ratio of
        // 20, the width becomes 50 and the left edge 20; mXOffset is divided too, because it was
        // added before this step.
        if ( bEmu ) {
            mW /= mRatioX;
            mH /= mRatioY;
            mL /= mRatioX;
            mT /= mRatioY;
        }

        // Must run last so right, bottom and centre reflect the scaled values.
        adjustMetrics();

    }

    /**
     * Derives right, bottom and centre from left, top, width and height. For rotated shapes other
     * than plain text, it may swap width and height around the same centre.
     */
    private void adjustMetrics() {
        mR = mL + mW;
        mB = mT + mH;

        // The centre is taken before any swap; the swap moves opposite edges by equal amounts, so
        // this centre stays correct.
        mX = ( mL + mR ) / 2;
        mY = ( mT + mB ) / 2;

        if ( mShapeType != RTFShapeProperties.SHP_TEXT_PLAIN_TEXT && !( mRotation == 0 ) ) {

            // Converts the fixed-point rotation to radians: 0x5A0000 / 0x10000 = 90 degrees, which
            // is about 1.5708 radians.
            double rotate = ( ( double ) mRotation / ( double ) 0x10000 ) * D2R;
            // Starts from "is the box portrait" and flips that answer when the rotated height
            // projection exceeds the width projection. Example at 90 degrees with width 200 and
            // height 100: 0 + 200 > 100 + 0, so a landscape box is swapped. At 45 degrees both
            // sides are equal, so only portrait boxes are swapped.
            mSwitchedWandH = ( mW < mH );

            if ( Math.abs( mH * Math.cos( rotate ) + mW * Math.sin( rotate ) ) >
                Math.abs( mH * Math.sin( rotate ) + mW * Math.cos( rotate ) ) ) {
                mSwitchedWandH = !mSwitchedWandH;
            }



            // After the swap, each edge shifts by half the old difference. Example: left 0, right
            // 200, top 0, bottom 100 becomes width 100 and height 200, with tmp -50 giving left
            // 50, right 150, top -50 and bottom 150; the centre (100, 50) is unchanged.
            if ( mSwitchedWandH ) {
                float tmp = mW;
                mW = mH;
                mH = tmp;

                tmp = ( mW - mH ) / 2;
                mL -= tmp;
                mR += tmp;
                mT += tmp;
                mB -= tmp;
            }

        }
    }

    /**
     * Pads the box by the current stroke width in points times the scale. Example: an unset width
     * (0.75 point) with scale 0.5 pads each side by 0.375, so gw grows by 0.75. Call it after
     * setLineWidth, because the width is read only at this point.
     */
    protected void setOffsetAdjust( float scale ) {
        float offsetAdjust = getStrokeWidth( mLineWidth );
        mOffsetAdjust = offsetAdjust * scale;
    }

    protected void setStrokeWidthAdjust( float scale ) {
        mWidthAdjust = scale;
    }

    public float x() {
        return mX;
    }

    public float y() {
        return mY;
    }

    /**
     * Returns a negative width when the shape is flipped horizontally, so callers that step from
     * l() by w() move toward r().
     */
    public float w() {
        return mFRelFlipH ? -gw() : gw();
    }

    public float h() {
        return mFRelFlipV ? -gh() : gh();
    }

    /**
     * Under a horizontal flip, the left edge reported is the padded right edge, and r() reports
     * the padded left edge; t() and b() do the same for vertical flips.
     */
    public float l() {
        return mFRelFlipH ? gr() : gl();
    }

    public float r() {
        return mFRelFlipH ? gl() : gr();
    }

    public float t() {
        return mFRelFlipV ? gb() : gt();
    }

    public float b() {
        return mFRelFlipV ? gt() : gb();
    }

    /**
     * Includes the stroke padding on both sides.
     */
    public float gw() {
        return mW + mOffsetAdjust * 2;
    }

    public float gh() {
        return mH + mOffsetAdjust * 2;
    }


    /**
     * Compares the box after any rotation swap and ignores flips and padding.
     */
    public boolean landscape() {
        return mH < mW;
    }

    public float gl() {
        return mL - mOffsetAdjust;
    }

    public float gr() {
        return mR + mOffsetAdjust;
    }

    public float gt() {
        return mT - mOffsetAdjust;
    }

    public float gb() {
        return mB + mOffsetAdjust;
    }

    /**
     * The m...Abs accessors undo flips by taking the smaller or larger of each pair of edges, so
     * they always give the geometric extent.
     */
    public float lmAbs() {
        return l() < r() ? l() : r();
    }

    public float rmAbs() {
        return r() > l() ? r() : l();
    }

    public float tmAbs() {
        return t() < b() ? t() : b();
    }

    public float bmAbs() {
        return b() > t() ? b() : t();
    }

    /**
     * Returns the magnitude of the flipped, padded width.
     */
    public float wmAbs() {
        return w() >= 0 ? w() : -w();
    }

    public float hmAbs() {
        return h() >= 0 ? h() : -h();
    }


    /**
     * Ignored when right or bottom is exactly zero, which leaves the previous text box in place.
     * Otherwise the edges are ordered so left is at most right and top is at most bottom,
     * whichever order they were passed in.
     */
    protected void setTextBox( double left, double top, double right,
                               double bottom ) {
        if ( right != 0 && bottom != 0 ) {
            mTextLeft = ( float )
                        ( ( left < right ) ? left - 0 : right - 0 );
            mTextRight = ( float )
                         ( ( left > right ) ? left - 0 : right - 0 );
            mTextTop = ( float )
                       ( ( top < bottom ) ? top - 0 : bottom - 0 );
            mTextBottom = ( float )
                          ( ( top > bottom ) ? top - 0 : bottom - 0 );
        }
    }


    protected final float getAdjustWidth( float p ) {
        return getAdjustWidth( p, 1 );
    }

    protected final float getAdjustHeight( float p ) {
        return getAdjustHeight( p, 1 );
    }

    /**
     * Turns an adjust slot into a distance along the width. An explicit value is scaled from the 0
     * to 21600 range; otherwise the fraction p is used. Example: adjust 5400 with width 100 gives
     * 25. index is 1-based, so only 1 to 4 stay inside the arrays.
     */
    protected final float getAdjustWidth( float p, int index ) {
        float offset = 0;
        // With no stroke padding, w() is used as is, so its sign follows the horizontal flip.
        if ( mOffsetAdjust == 0 ) {
            offset = mAdjusted[index - 1] ? ( mAdjustValue[index - 1] * w() /
                                              21600.0f ) : ( w() * p );
        }
        else {
            // Padding is cleared while w() is read so the fraction applies to the unpadded width.
            // It is then restored, and the result is pushed away from zero by two stroke widths; a
            // zero result stays zero.
            float stroke = mOffsetAdjust;
            mOffsetAdjust = 0;

            offset = mAdjusted[index - 1] ? ( mAdjustValue[index - 1] * w() /
                                              21600.0f ) : ( w() * p );
            mOffsetAdjust = stroke;
            stroke *= 2;
            offset = offset > 0 ? offset + stroke : offset < 0 ? offset -
                stroke : offset;
        }

        return offset;
    }

    /**
     * Height counterpart of getAdjustWidth, with the same 21600 scaling, 1-based index, flip sign
     * and padding handling through h().
     */
    protected final float getAdjustHeight( float p, int index ) {
        float offset = 0;
        if ( mOffsetAdjust == 0 ) {
            offset = mAdjusted[index - 1] ? ( mAdjustValue[index - 1] * h() /
                                              21600.0f ) : ( h() * p );
        }
        else {
            float stroke = mOffsetAdjust;
            mOffsetAdjust = 0;
            offset = mAdjusted[index - 1] ? ( mAdjustValue[index - 1] * h() /
                                              21600.0f ) : ( h() * p );
            mOffsetAdjust = stroke;
            stroke *= 2;
            offset = offset > 0 ? offset + stroke : offset < 0 ? offset -
                stroke : offset;
        }

        return offset;
    }

    /**
     * Returns the direction of (x, y) in degrees from 0 up to 360, increasing clockwise in
     * standard axes, which is counterclockwise on screen with y pointing down. Examples: (1, 1)
     * gives 315, (1, -1) gives 45, (-1, 1) gives 225 and (-1, -1) gives 135. x = 0 with y > 0
     * gives 270, and both zero gives NaN.
     */
    protected final static float calculateAngle( float x, float y ) {
        float val = -( float ) ( Math.atan( ( double ) y / x ) *
                                 ( 180 / Math.PI ) );
        // atan only covers -90 to 90 degrees, so negative x adds 180 to reach the other half; a
        // negative angle for non-negative x and y is moved into range by adding 360.
        if ( x < 0 ) {
            val += 180;
        }
        else if ( y >= 0 ) {
            val += 360;
        }
        return val;
    }

    /**
     * Truncates toward zero to three decimals through an int cast: 1.23456 gives "1.234" and
     * -1.2345 gives "-1.234". Values beyond int range after multiplying by 1000 saturate at the
     * int limits.
     */
    protected static final String f2s( double n ) {
        return Double.toString( ( int ) ( n * 1000 ) / ( double ) 1000 );

    }

    /**
     * True only for fill types 4 to 7 inclusive; an unset fill type (-1) gives false.
     */
    public final boolean isShadingPattern() {
        return mFillType >= FILLTYPE_SHADE_S_E && mFillType <= FILLTYPE_SHADE_ANGLE;
    }
}
