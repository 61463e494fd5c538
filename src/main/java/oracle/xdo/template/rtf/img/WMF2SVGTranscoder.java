/*
 * Converts a Windows Metafile byte stream into SVG text. parseWMF drives the run: parseHeader
 * reads the optional placeable header and the standard header to size the page and the object
 * table, writeSVGHeader opens the svg element, and transcodeRecords reads each record's words into
 * a shared buffer, copies them into a Record and hands it to transcodeRecord, which either updates
 * the current WMFContext or appends SVG markup. Drawing markup goes to a body buffer and pattern
 * images to a defs buffer, so parseWMF can emit defs, clip paths and body in that order once all
 * records are read. Saved contexts live on a stack for SAVEDC and RESTOREDC, and created pens,
 * brushes, fonts, palettes and regions live in an object table that SELECTOBJECT indexes.
 */
package oracle.xdo.template.rtf.img;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.FontMetrics;
import oracle.xdo.common.image.BMPImageDecoder;
import oracle.xdo.common.image.ImageFilter;
import oracle.xdo.common.image.PNGImageEncoder;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.PDFPropertyProvider;
import oracle.xdo.template.rtf.basic.RTFText;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;
import oracle.xdo.template.rtf.img.wmf2svg.WMFFont;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Concrete wmf to svg transcode implementation.
 */
public class WMF2SVGTranscoder {

  //
  // Constants for pen style.
  //
  private static final int PS_SOLID = 0;
  private static final int PS_DASH = 1;
  private static final int PS_DOT = 2;
  private static final int PS_DASHDOT = 3;
  private static final int PS_DASHDOTDOT = 4;
  private static final int PS_NULL = 5;

  //
  // Constants for color styles.
  //
  private static final int BS_SOLID = 0;
  private static final int BS_HOLLOW = 1;
  private static final int BS_HATCHED = 2;
  private static final int BS_PATTERN = 3;
  private static final int BS_INDEXED = 4;
  private static final int BS_DIBPATTERN = 5;

  //
  // Constants for polyfill style.
  //
  private static final int ALTERNATE = 1;
  private static final int WINDING = 2;

  //
  // Constants for absolute or relative.
  //
  private static final int ABSOLUTE = 1;
  private static final int RELATIVE = 2;

  //
  // Constants for blackness
  //
  private static final int R2_BLACK = 1;
  private static final int R2_NOTMERGEPEN = 2;
  private static final int R2_MASKNOTPEN = 3;
  private static final int R2_NOTCOPYPEN = 4;
  private static final int R2_MASKPENNOT = 5;
  private static final int R2_NOT = 6;
  private static final int R2_XORPEN = 7;
  private static final int R2_NOTMASKPEN = 8;
  private static final int R2_MASKPEN = 9;
  private static final int R2_NOTXORPEN = 10;
  private static final int R2_NOP = 11;
  private static final int R2_MERGENOTPEN = 12;
  private static final int R2_COPYPEN = 13;
  private static final int R2_MERGEPENNOT = 14;
  private static final int R2_MERGEPEN = 15;
  private static final int R2_WHITE = 16;

  //
  // Constants for map mode
  //
  private static final int MM_TEXT = 1;
  private static final int MM_LOMETRIC = 2;
  private static final int MM_HIMETRIC = 3;
  private static final int MM_LOENGLISH = 4;
  private static final int MM_HIENGLISH = 5;
  private static final int MM_TWIPS = 6;
  private static final int MM_ISOTROPIC = 7;
  private static final int MM_ANISOTROPIC = 8;

  //
  // Constants for text align.
  //
  private static final int TA_BASELINE = 24;
  private static final int TA_BOTTOM = 8;
  /**
   * TA_CENTER shares the TA_RIGHT bit, so the text code masks the align value with TA_RIGHT,
   * TA_CENTER and TA_UPDATECP and matches whole values: 2 means right, 6 means center, and any odd
   * result, where the update flag is set, matches neither.
   */
  private static final int TA_CENTER = 6;
  private static final int TA_RIGHT = 2;
  private static final int TA_UPDATECP = 1;
  /**
   * TA_TOP is zero and adds nothing to a mask; top alignment is recognised in the text code by the
   * TA_BASELINE and TA_BOTTOM bits both being clear.
   */
  private static final int TA_TOP = 0;

  //
  // Constants for background modes.
  //
  private static final int OPAQUE = 2;
  private static final int TRANSPARENT = 1;

  //
  // Constants for text flags.
  //
  private static final int ETO_GRAYED = 0x0001;
  private static final int ETO_OPAQUE = 0x0002;
  private static final int ETO_CLIPPED = 0x0004;

  //
  // Constants for stretch mode.
  //
  private static final int BLACKONWHITE = 1;
  private static final int WHITEONBLACK = 2;
  private static final int COLORONCOLOR = 3;
  private static final int HALFTONE = 4;
  /**
   * The STRETCH_ names are aliases holding the same values as the four mode names above, so either
   * spelling compares equal to a stretch mode read from a record.
   */
  private static final int STRETCH_ANDSCANS = BLACKONWHITE;
  private static final int STRETCH_ORSCANS = WHITEONBLACK;
  private static final int STRETCH_DELETESCANS = COLORONCOLOR;
  private static final int STRETCH_HALFTONE = HALFTONE;


  //
  // METARECORD function values.
  // (MWMF.H values.)
  //
  private static final int MT_SETBKCOLOR = 0x0201;
  private static final int MT_SETBKMODE = 0x0102;
  private static final int MT_SETMAPMODE = 0x0103;
  private static final int MT_SETROP2 = 0x0104;
  private static final int MT_SETRELABS = 0x0105;
  private static final int MT_SETPOLYFILLMODE = 0x0106;
  private static final int MT_SETSTRETCHBLTMODE = 0x0107;
  private static final int MT_SETTEXTCHAREXTRA = 0x0108;
  private static final int MT_SETTEXTCOLOR = 0x0209;
  private static final int MT_SETTEXTJUSTIFICATION = 0x020A;
  private static final int MT_SETWINDOWORG = 0x020B;
  private static final int MT_SETWINDOWEXT = 0x020C;
  private static final int MT_SETVIEWPORTORG = 0x020D;
  private static final int MT_SETVIEWPORTEXT = 0x020E;
  private static final int MT_OFFSETWINDOWORG = 0x020F;
  private static final int MT_SCALEWINDOWEXT = 0x0410;
  private static final int MT_OFFSETVIEWPORTORG = 0x0211;
  private static final int MT_SCALEVIEWPORTEXT = 0x0412;
  private static final int MT_LINETO = 0x0213;
  private static final int MT_MOVETO = 0x0214;
  private static final int MT_EXCLUDECLIPRECT = 0x0415;
  private static final int MT_INTERSECTCLIPRECT = 0x0416;
  private static final int MT_ARC = 0x0817;
  private static final int MT_ELLIPSE = 0x0418;
  private static final int MT_FLOODFILL = 0x0419;
  private static final int MT_PIE = 0x081A;
  private static final int MT_RECTANGLE = 0x041B;
  private static final int MT_ROUNDRECT = 0x061C;
  private static final int MT_PATBLT = 0x061D;
  private static final int MT_SAVEDC = 0x001E;
  private static final int MT_SETPIXEL = 0x041F;
  private static final int MT_OFFSETCLIPRGN = 0x0220;

  private static final int MT_TEXTOUT = 0x0521;
  private static final int MT_BITBLT = 0x0922;
  private static final int MT_STRETCHBLT = 0x0B23;
  private static final int MT_POLYGON = 0x0324;
  private static final int MT_POLYLINE = 0x0325;
  private static final int MT_ESCAPE = 0x0626;
  private static final int MT_RESTOREDC = 0x0127;
  private static final int MT_FILLREGION = 0x0228;
  private static final int MT_FRAMEREGION = 0x0429;
  private static final int MT_INVERTREGION = 0x012A;
  private static final int MT_PAINTREGION = 0x012B;
  private static final int MT_SELECTCLIPREGION = 0x012C;
  private static final int MT_SELECTOBJECT = 0x012D;
  private static final int MT_SETTEXTALIGN = 0x012E;
  private static final int MT_DRAWTEXT = 0x062F;
  private static final int MT_CHORD = 0x0830;
  private static final int MT_SETMAPPERFLAGS = 0x0231;
  private static final int MT_EXTTEXTOUT = 0x0A32;
  private static final int MT_SETDIBTODEV = 0x0D33;
  private static final int MT_SELECTPALETTE = 0x0234;
  private static final int MT_REALIZEPALETTE = 0x0035;
  private static final int MT_ANIMATEPALETTE = 0x0436;
  private static final int MT_SETPALENTRIES = 0x0037;
  private static final int MT_POLYPOLYGON = 0x0538;
  private static final int MT_RESIZEPALETTE = 0x0139;
  private static final int MT_DIBBITBLT = 0x0940;
  private static final int MT_DIBSTRETCHBLT = 0x0B41;
  private static final int MT_DIBCREATEPATTERNBRUSH = 0x0142;
  private static final int MT_STRETCHDIB = 0x0F43;
  private static final int MT_EXTFLOODFILL = 0x0548;
  private static final int MT_RESETDC = 0x014C;
  private static final int MT_STARTDOC = 0x014D;
  private static final int MT_STARTPAGE = 0x004F;
  private static final int MT_ENDPAGE = 0x0050;
  private static final int MT_ABORTDOC = 0x0052;
  private static final int MT_ENDDOC = 0x005E;

  private static final int MT_DELETEOBJECT = 0x01F0;

  private static final int MT_CREATEPALETTE = 0x00F7;
  private static final int MT_CREATEBRUSH = 0x00F8;
  private static final int MT_CREATEPATTERNBRUSH = 0x01F9;
  private static final int MT_CREATEPENINDIRECT = 0x02FA;
  private static final int MT_CREATEFONTINDIRECT = 0x02FB;
  private static final int MT_CREATEBRUSHINDIRECT = 0x02FC;
  private static final int MT_CREATEBITMAPINDIRECT = 0x02FD;
  private static final int MT_CREATEBITMAP = 0x06FE;
  private static final int MT_CREATEREGION = 0x06FF;

  //
  //
  // ROP code defines
  // (WINDOWS values.)
  //
  private static final int DIB_SRCCOPY = 0x00CC0020;
  private static final int DIB_SRCPAINT = 0x00EE0086;
  private static final int DIB_SRCAND = 0x008800C6;
  private static final int DIB_SRCINVERT = 0x00660046;
  private static final int DIB_SRCERASE = 0x00440328;
  private static final int DIB_NOTSRCCOPY = 0x00330008;
  private static final int DIB_NOTSRCERASE = 0x001100A6;
  private static final int DIB_MERGECOPY = 0x00C000CA;
  private static final int DIB_MERGEPAINT = 0x00BB0226;
  private static final int DIB_PATCOPY = 0x00F00021;
  private static final int DIB_PATPAINT = 0x00FB0A09;
  private static final int DIB_PATINVERT = 0x005A0049;
  private static final int DIB_DSTINVERT = 0x00550009;
  private static final int DIB_BLACKNESS = 0x00000042;
  private static final int DIB_WHITENESS = 0x00FF0062;

  //
  // From
  // (MWMF.H)
  //
  private static final Hashtable META_KEYWORDS = new Hashtable(100);

  /**
   * Maps the record function keywords to their values.
  */
  static {
    // Keys carry trailing spaces to a fixed width and Record.getKeyword returns them as stored, so
    // names in record dumps come out padded, and a lookup by name must use the padded string.
    META_KEYWORDS.put("MT_SETBKCOLOR              ", new Integer(0x0201));
    META_KEYWORDS.put("MT_SETBKMODE               ", new Integer(0x0102));
    META_KEYWORDS.put("MT_SETMAPMODE              ", new Integer(0x0103));
    META_KEYWORDS.put("MT_SETROP2                 ", new Integer(0x0104));
    META_KEYWORDS.put("MT_SETRELABS               ", new Integer(0x0105));
    META_KEYWORDS.put("MT_SETPOLYFILLMODE         ", new Integer(0x0106));
    META_KEYWORDS.put("MT_SETSTRETCHBLTMODE       ", new Integer(0x0107));
    META_KEYWORDS.put("MT_SETTEXTCHAREXTRA        ", new Integer(0x0108));
    META_KEYWORDS.put("MT_SETTEXTCOLOR            ", new Integer(0x0209));
    META_KEYWORDS.put("MT_SETTEXTJUSTIFICATION    ", new Integer(0x020A));
    META_KEYWORDS.put("MT_SETWINDOWORG            ", new Integer(0x020B));
    META_KEYWORDS.put("MT_SETWINDOWEXT            ", new Integer(0x020C));
    META_KEYWORDS.put("MT_SETVIEWPORTORG          ", new Integer(0x020D));
    META_KEYWORDS.put("MT_SETVIEWPORTEXT          ", new Integer(0x020E));
    META_KEYWORDS.put("MT_OFFSETWINDOWORG         ", new Integer(0x020F));
    META_KEYWORDS.put("MT_SCALEWINDOWEXT          ", new Integer(0x0410));
    META_KEYWORDS.put("MT_OFFSETVIEWPORTORG       ", new Integer(0x0211));
    META_KEYWORDS.put("MT_SCALEVIEWPORTEXT        ", new Integer(0x0412));
    META_KEYWORDS.put("MT_LINETO                  ", new Integer(0x0213));
    META_KEYWORDS.put("MT_MOVETO                  ", new Integer(0x0214));
    META_KEYWORDS.put("MT_EXCLUDECLIPRECT         ", new Integer(0x0415));
    META_KEYWORDS.put("MT_INTERSECTCLIPRECT       ", new Integer(0x0416));
    META_KEYWORDS.put("MT_ARC                     ", new Integer(0x0817));
    META_KEYWORDS.put("MT_ELLIPSE                 ", new Integer(0x0418));
    META_KEYWORDS.put("MT_FLOODFILL               ", new Integer(0x0419));
    META_KEYWORDS.put("MT_PIE                     ", new Integer(0x081A));
    META_KEYWORDS.put("MT_RECTANGLE               ", new Integer(0x041B));
    META_KEYWORDS.put("MT_ROUNDRECT               ", new Integer(0x061C));
    META_KEYWORDS.put("MT_PATBLT                  ", new Integer(0x061D));
    META_KEYWORDS.put("MT_SAVEDC                  ", new Integer(0x001E));
    META_KEYWORDS.put("MT_SETPIXEL                ", new Integer(0x041F));
    META_KEYWORDS.put("MT_OFFSETCLIPRGN           ", new Integer(0x0220));
    META_KEYWORDS.put("MT_TEXTOUT                 ", new Integer(0x0521));
    META_KEYWORDS.put("MT_BITBLT                  ", new Integer(0x0922));
    META_KEYWORDS.put("MT_STRETCHBLT              ", new Integer(0x0B23));
    META_KEYWORDS.put("MT_POLYGON                 ", new Integer(0x0324));
    META_KEYWORDS.put("MT_POLYLINE                ", new Integer(0x0325));
    META_KEYWORDS.put("MT_ESCAPE                  ", new Integer(0x0626));
    META_KEYWORDS.put("MT_RESTOREDC               ", new Integer(0x0127));
    META_KEYWORDS.put("MT_FILLREGION              ", new Integer(0x0228));
    META_KEYWORDS.put("MT_FRAMEREGION             ", new Integer(0x0429));
    META_KEYWORDS.put("MT_INVERTREGION            ", new Integer(0x012A));
    META_KEYWORDS.put("MT_PAINTREGION             ", new Integer(0x012B));
    META_KEYWORDS.put("MT_SELECTCLIPREGION        ", new Integer(0x012C));
    META_KEYWORDS.put("MT_SELECTOBJECT            ", new Integer(0x012D));
    META_KEYWORDS.put("MT_SETTEXTALIGN            ", new Integer(0x012E));
    META_KEYWORDS.put("MT_DRAWTEXT                ", new Integer(0x062F));
    META_KEYWORDS.put("MT_CHORD                   ", new Integer(0x0830));
    META_KEYWORDS.put("MT_SETMAPPERFLAGS          ", new Integer(0x0231));
    META_KEYWORDS.put("MT_EXTTEXTOUT              ", new Integer(0x0A32));
    META_KEYWORDS.put("MT_SETDIBTODEV             ", new Integer(0x0D33));
    META_KEYWORDS.put("MT_SELECTPALETTE           ", new Integer(0x0234));
    META_KEYWORDS.put("MT_REALIZEPALETTE          ", new Integer(0x0035));
    META_KEYWORDS.put("MT_ANIMATEPALETTE          ", new Integer(0x0436));
    META_KEYWORDS.put("MT_SETPALENTRIES           ", new Integer(0x0037));
    META_KEYWORDS.put("MT_POLYPOLYGON             ", new Integer(0x0538));
    META_KEYWORDS.put("MT_RESIZEPALETTE           ", new Integer(0x0139));
    META_KEYWORDS.put("MT_DIBBITBLT               ", new Integer(0x0940));
    META_KEYWORDS.put("MT_DIBSTRETCHBLT           ", new Integer(0x0B41));
    META_KEYWORDS.put("MT_DIBCREATEPATTERNBRUSH   ", new Integer(0x0142));
    META_KEYWORDS.put("MT_STRETCHDIB              ", new Integer(0x0F43));
    META_KEYWORDS.put("MT_EXTFLOODFILL            ", new Integer(0x0548));
    META_KEYWORDS.put("MT_RESETDC                 ", new Integer(0x014C));
    META_KEYWORDS.put("MT_STARTDOC                ", new Integer(0x014D));
    META_KEYWORDS.put("MT_STARTPAGE               ", new Integer(0x004F));
    META_KEYWORDS.put("MT_ENDPAGE                 ", new Integer(0x0050));
    META_KEYWORDS.put("MT_ABORTDOC                ", new Integer(0x0052));
    META_KEYWORDS.put("MT_ENDDOC                  ", new Integer(0x005E));
    META_KEYWORDS.put("MT_DELETEOBJECT            ", new Integer(0x01F0));
    META_KEYWORDS.put("MT_CREATEPALETTE           ", new Integer(0x00F7));
    META_KEYWORDS.put("MT_CREATEBRUSH             ", new Integer(0x00F8));
    META_KEYWORDS.put("MT_CREATEPATTERNBRUSH      ", new Integer(0x01F9));
    META_KEYWORDS.put("MT_CREATEPENINDIRECT       ", new Integer(0x02FA));
    META_KEYWORDS.put("MT_CREATEFONTINDIRECT      ", new Integer(0x02FB));
    META_KEYWORDS.put("MT_CREATEBRUSHINDIRECT     ", new Integer(0x02FC));
    META_KEYWORDS.put("MT_CREATEBITMAPINDIRECT    ", new Integer(0x02FD));
    META_KEYWORDS.put("MT_CREATEBITMAP            ", new Integer(0x06FE));
    META_KEYWORDS.put("MT_CREATEREGION            ", new Integer(0x06FF));
  }

  /**
   * Color value for transparent.
   * No window system dependent.
   */
  private static final int COLOR_TRANSPARENT = -0x2;

  /*
   * ====================================
   * Internal field start.
   * ====================================
  */
  /**
   * Input stream.
   */
  protected DataInputStream mIn;

  /**
   * Output writer.
   */
  protected PrintWriter mOut;

  /**
   * Output writer for buffered body.
   */
  protected StringWriter mBodyout;

  /**
   * Output writer for buffered defs.
   */
  protected StringWriter mDefsout;

  /**
   * The width and height of the WMF.
   */
  protected float mWidth;
  /**
   * Width and height are in points; the constructor sets them and parseHeader replaces them when
   * the input has a placeable header. They become the svg size, the viewBox and the extent of the
   * first WMFContext.
   */
  protected float mHeight;

  /**
   * The number of objects.
   */
  protected short mNumberOfObjects;

  /**
   * The size for largest record.
   */
  protected int mLargestRecordSize;

  /**
   * Buffer for the record parameters.
   */
  protected short[] mBuffer;

  /**
   * The current context.
   */
  protected WMFContext mCtx;

  /**
   * Indicates whether we're in a <g> tag or not.
   */
  protected boolean mInG = false;

  /**
   * Indicates whether the graphic has been switched from
   * previous settings.
   */
  protected boolean mSwitchedG = true;

  /**
   * Decoded object table.
   */
  protected WMFObject[] mObjTable;

  /**
   * Context stack for SAVEDC, RESTOREDC ops.
   */
  protected Stack mContextStack = new Stack();

  /**
   * Temp used StringBuffer.
   */
  protected StringBuffer mMoveString = new StringBuffer(30);

  /**
   * ClipPath storage.
   */
  protected StringBuffer mClipPaths = new StringBuffer(1024);

  /**
   * PDF font metrics provider.
   */
  protected PDFPropertyProvider mPdfProvider;

  /**
   * A flag indicates whether rendering header svg tags, default is true.
   */
  protected boolean mRenderHeader = true;

  /**
   * Shape offset ratio parameters.
   */
  protected float mShapeOffsetX = 0;
  /**
   * Offset and scale are passed unchanged into the first WMFContext in transcodeRecords, where
   * they take part in coordinate mapping; the defaults of 0 and 1 leave shapes where they are.
   */
  protected float mShapeOffsetY = 0;
  protected float mShapeScaleX = 1;
  protected float mShapeScaleY = 1;

  /**
   * For XOR mode cliping issues.
   */
  protected String mCurrentClipPath = "CP0";
  /**
   * Counter for clip path ids: each createClipPathString or createClipPath call takes the current
   * value and then increments it, giving CP0, CP1 and so on, and stores the result in
   * mCurrentClipPath for the next clipped blit to reference.
   */
  protected int mClipPathId = 0;
  protected String mDefaultClipPath = mCurrentClipPath+mClipPathId;

  /**
   * The pattern for the palette.
   */
  protected int mPatternCount = 0;

  /**
   * Color filters.
   */
  protected ImageFilter[] mColorFilters = null;

  /**
   * mInXOR is set by the first SRCINVERT blit of a word-art stream; while it is set, POLYGON and
   * POLYPOLYGON output is wrapped in a clipPath element, and the next source blit is drawn inside
   * a group clipped to it and clears the flag.
   */
  protected boolean mInXOR = false;
  protected String mTempPath = "";
  protected int mInXOR2 = 0;

  /**
   * A flag of whether the wmf is word art.
   */
  protected boolean mIsWordArt = false;

  private static final String INDENT = "  ";
  private static final String END = "\"/>";
  private static final String ENDE = "\">";
  private static final String OPENSTYLE = "<g style=\"";
  private static final String CLOSESTYLE = "</g>";

  /*
   * ====================================
   * Internal field end.
   * ====================================
  */

  /**
   * Constructor.
   * @param is inputstream for the wmf data.
   * @param out output writer for svg transcoding.
   * @param width width.
   * @param height height.
  */
  public WMF2SVGTranscoder(InputStream is,
                           Writer out,
                           float width,
                           float height) {
    // Delegates with no property provider, header output on, zero shape offset and unit scale;
    // without a provider text width is never measured, so right and centred text is not shifted
    // and underlines get zero width.
    this(is, out, width, height, null, true, 0, 0,
         1, 1);
  }

  /**
   * Constructor.
   * @param is inputstream for the wmf data.
   * @param out output writer for svg transcoding.
   * @param width width.
   * @param height height.
   * @param provider pdf property provider for text related ops.
   * @param renderHeader flag indicates whether rendering svg header.
   * @param offsetX x offset for shape.
   * @param offsetY y offset for shape.
   * @param scaleX x scale for shape.
   * @param scaleY y scale for shape.
  */
  public WMF2SVGTranscoder(InputStream is,
                           Writer out,
                           float width,
                           float height,
                           PDFPropertyProvider provider,
                           boolean renderHeader,
                           float offsetX,
                           float offsetY,
                           float scaleX,
                           float scaleY) {
    // DataInputStream reads big-endian, so every read goes through ri or rs, which swap the bytes
    // into the little-endian order of metafile data. Body and defs are written to in-memory
    // writers so parseWMF can emit them in a fixed order after every record has been read.
    mIn = new DataInputStream(is);
    mOut = new PrintWriter(out);
    mBodyout = new StringWriter();
    mDefsout = new StringWriter();
    mWidth = width;
    mHeight = height;
    mPdfProvider = provider;
    mRenderHeader = renderHeader;
    mShapeOffsetX = offsetX;
    mShapeOffsetY = offsetY;
    mShapeScaleX = scaleX;
    mShapeScaleY = scaleY;
  }

  /**
   * Must be set before parseWMF to have an effect: only with this flag does the first SRCINVERT
   * blit switch into the XOR clipping mode instead of drawing its image.
   */
  public void setWordArt(boolean flag){
    mIsWordArt = flag;
  }
  public boolean isWordArt(){
    return mIsWordArt;
  }

  /**
   * The filters are handed to the first WMFContext when transcodeRecords starts, so they must be
   * set before parseWMF; null leaves them out.
   */
  public void setColorFilters(ImageFilter[] filters) {
    mColorFilters = filters;
  }

  /**
   * Actual parsing function.
   * Catch exceptions and write out defs section and
   * path section in order, then close input/output streams.
  */
  public void parseWMF() {
    // Any exception from parsing or writing is logged and ends the run; the finally block still
    // closes both streams and drops all four stream references, so a second call finds them null
    // and produces nothing.
    try {
      //
      // Parse header section.
      //
      parseHeader();
      writeSVGHeader();
      //
      // Transcode actual records.
      //
      transcodeRecords();

      //
      // Output.
      //
      String e = mDefsout.toString();
      // Defs go out first so the pattern ids referenced by brush fills in the body are defined
      // ahead of their use; the defs element is left out entirely when no pattern was created.
      if (e.length() > 0) {
        mOut.print("<defs>");
        mOut.print(e);
        mOut.print("</defs>");
      }
      // Clip paths collected by createClipPath are written between the defs and the body markup.
      if (mClipPaths.length() > 0) {
        mOut.print(mClipPaths);
      }
      mOut.print(mBodyout.toString());

      // The footer closes the group still open from createG before closing the header's own group
      // and the svg element.
      writeSVGFooter();
      mOut.flush();
      //
      // Close an stream.
      //
      mDefsout.close();
      mBodyout.close();
    } catch (Exception ex) {
      Logger.log(ex, Logger.ERROR);
    } finally {
      try {
        mOut.close();
        mIn.close();
      } catch (Exception exx) {
        // Ignore.
      } finally {
        mOut = null;
        mIn = null;
        mDefsout = null;
        mBodyout = null;
      }
    }
  }

  /**
   * Get the latest Context DX.
   * @return Context DX.
  */
  public float getContextDX() {
    // Before transcodeRecords creates the first context, 1 is returned as a neutral value;
    // afterwards the value comes from whichever context is current, so it changes across SAVEDC
    // and RESTOREDC.
    return (mCtx != null ? mCtx.getDX() : 1);
  }

  /**
   * Get the latest Context DY.
   * @return Context DY.
  */
  public float getContextDY() {
    return (mCtx != null ? mCtx.getDY() : 1);
  }

  /**
   * Write the svg header section.
  */
  protected void writeSVGHeader() {
    // With mRenderHeader false only the body markup is produced, so a caller can place the result
    // inside its own svg element; writeSVGFooter checks the same flag.
    if (mRenderHeader) {
      StringBuffer sb = new StringBuffer(100);
      sb.append("<svg ");
      if (Logger.isDebugMode()) {
        sb.append("xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" ");
      }
      sb.append("width=\"")
      .append(mWidth).append("pt\" height=\"")
      .append(mHeight).append("pt\" ");

      // The viewBox equals the width and height, so one user unit is one point. The clip path
      // covers exactly that rectangle and the group opened here clips all later output to it; for
      // width 72 and height 36 the path is M 0 0 L 72 0 L 72 36 L 0 36 z. writeSVGFooter closes
      // this group.
      sb.append("viewBox=\"0 0 ").append(mWidth).append(' ').append(mHeight).append("\">");
      // Clipping
      sb.append("<clipPath id=\"GobalClip\">\n")
        .append("  <path d=\"M 0 0 L " + mWidth + " 0 L "
                + mWidth + " " + mHeight + "  L 0 " + mHeight + " z\" " +
                "clip-rule=\"evenodd\" />\n</clipPath>\n")
        .append("<g clip-path=\"url(#GobalClip)\">\n");
      mOut.print(sb.toString());
    }
  }

  /**
   * Write the close tag
  */
  protected void writeSVGFooter() {
    // mInG stays true after the first createG call, so one closing tag is written here for the
    // group createG opened.
    if (mInG) {
      mOut.print("</g>");
    }
    if (mRenderHeader) {
      mOut.println("</g>");
      mOut.println("</svg>");
    }
  }

  /**
   * Parse out the header section.
   * Set variable widths, heights and number of objects.
   * @throws IOException if I/O erros happen.
  */
  protected void parseHeader() throws IOException {
    int key, handle;
    short unitsPerInch, top, left, bottom, right;
    //
    // Check if placeable or not.
    //
    if ((key = ri()) == 0x9ac6cdd7) {
      handle = rs();
      left = rs();
      top = rs();
      right = rs();
      bottom = rs();
      unitsPerInch = rs();
      // Size in points is the box extent times 72 over units per inch: left 0, right 1440 at 1440
      // units per inch gives 1440 * (72 / 1440) = 72 points. The conditional takes the absolute
      // difference, so corner order does not matter.
      mWidth = (right>left?right-left:left-right)*(72f/(float)unitsPerInch);
      mHeight = (bottom>top?bottom-top:top-bottom)*(72f/(float)unitsPerInch);
      // These reads skip the reserved int and checksum word, then the first two words of the
      // standard header, so this branch leaves the stream at the same position as the other
      // branch, where the key int already held those two words.
      ri();
      rs();
      rs();
      rs();
    } else {
      // Without a placeable header, the int just read is the standard header's first two words,
      // low word first.
      short diskormemory = (short)(key & 0x0000FFFF);
      short length = (short)((key>>16) & 0x0000FFFF);
    }

    // Header starts from here.
    rs();
    ri();
    mNumberOfObjects = rs();

    mObjTable = new WMFObject[mNumberOfObjects];
    // The largest-record size is only compared against in transcodeRecords; the parameter buffer
    // starts empty and grows with each record's real size, so a wrong header value cannot leave it
    // too small. The final read skips the parameter-count word.
    mLargestRecordSize = ri();
    // The buffer grows with the parameters actually read.
    mBuffer = new short[0];
    rs();
  }

  /**
   * Transcode svg records.
   * @throws IOException if I / O erros happen.
  */
  protected void transcodeRecords() throws IOException {
    int size;
    int idx = 0;
    // The first context spans the page from the origin with the header size, shape offset, scale
    // and color filters; it stays at the bottom of mContextStack, and RESTOREDC with a relative or
    // positive level never pops below it.
    mCtx = new WMFContext(0f, 0f, mWidth, mHeight,
                       mShapeOffsetX, mShapeOffsetY,
                       mShapeScaleX, mShapeScaleY,
                       mColorFilters);
    mContextStack.push(mCtx);
    while (true) {
      try {
        // Each record starts with its size in 16-bit words, counting the size int and the function
        // word; the loop ends when ri throws at the end of the stream or when the function word is
        // zero.
        size = ri();
      } catch (IOException ex) {
        break;
      }

      //
      // When record size is larger than largest record size.
      // It might happen that miss calculated largest record size.
      // Then resize the record size according to the instant value.
      //
      if (size > mLargestRecordSize) {
        // Only logs and raises the stored value; the buffer below grows by the record's actual
        // size either way.
        Logger.log("WARNING: incorrect LARGEST RECORD SIZE in the header: "
                      +mLargestRecordSize + "/" + size, Logger.ERROR);
        mLargestRecordSize = size;
      }
      short id = rs();
      if (id == 0) {
        break;
      }
      // size-3 parameter words follow the size and function words. The buffer doubles from at
      // least 16 but never past the current record's need: size 10 makes it min(7, 16) = 7; a
      // later size 40 grows it at index 7 to min(37, 16) = 16, at 16 to 32, at 32 to 37.
      for (int i=0; i<size-3; i++) {  // For MetaRecord
        if (i >= mBuffer.length) {
          short[] newbuffer = new short[Math.min(size-3,
                                                 Math.max(16, mBuffer.length*2))];
          System.arraycopy(mBuffer, 0, newbuffer, 0, mBuffer.length);
          mBuffer = newbuffer;
          newbuffer = null;
        }
        mBuffer[i] = rs();
      }
      // Record copies the first size-3 words because mBuffer is reused and overwritten by the next
      // record; idx numbers records in read order from 0.
      Record rec = new Record(size, id, mBuffer, idx ++);
      transcodeRecord(rec);
    }
  }

  protected String createG(boolean forText,
                           boolean needFill) {
    // The group markup comes from the context using the current group state; afterwards mInG is
    // true and mSwitchedG false, so the context is told nothing has changed until a selection,
    // restore or clip record sets mSwitchedG again.
    String result = mCtx.createG(forText,
                                 needFill,
                                 mInG,
                                 mSwitchedG);
    mInG = true;
    mSwitchedG = false;
    return result;
  }

  /**
   * Transcode one record.
   * @param rec a record.
  */
  protected void transcodeRecord(Record rec) {
    if (rec == null) {
      return;
    }
    // params holds only this record's parameter words and each case indexes it by the record
    // layout; a record shorter than its case expects throws ArrayIndexOutOfBoundsException, which
    // ends the whole run through parseWMF's catch.
    final short[] params = rec.getParams();
    WMFObject obj;
    // Markup for this record collects here and is written to the body buffer with a newline only
    // when nonempty, so records that only change state add nothing.
    StringBuffer sb = new StringBuffer( 4 * 1024 );

    final int id = rec.getId();

    switch (id) {
    case MT_CREATEPALETTE:
      // The palette holds only an object slot, so slot numbering for later SELECTPALETTE,
      // SELECTOBJECT and DELETEOBJECT records stays aligned with the metafile's own numbering.
      addObject(new WMFObject(0, WMFObject.M_PALETTE));
      break;
    case MT_SETBKMODE:
      mCtx.setBackMode(params[0]);
      break;
    case MT_SETMAPMODE:
      mCtx.setMapMode(params[0]);
      break;
    case MT_SETROP2: {
      //
      // Set binary ROP mode.
      //
      final int i = params[0];
      switch (i) {
      case R2_COPYPEN: //Pixel is the pen color.
        // Plain copy is stored as -1, a value no R2 constant uses since they start at 1.
        mCtx.setOp2(-1);
        break;
      case R2_NOP: //Pixel remains unchanged.
        // These modes are emulated by changing the color of the object getPenDecObj returns, in
        // place: NOP makes it transparent, NOTCOPYPEN flips every bit of its color, WHITE and
        // BLACK set fixed colors.
        mCtx.getPenDecObj().setColor(COLOR_TRANSPARENT);
        break;
      case R2_NOTCOPYPEN: //Pixel is the inverse of the pen color.
        mCtx.getPenDecObj().setColor(~(mCtx.getPenDecObj().getColor()));
        break;
      case R2_WHITE: //Pixel is white (0xFFFFFFFF).
        mCtx.getPenDecObj().setColor(0x00ffffff);
        break;
      case R2_BLACK: //Pixel is black (0x00000000).
        mCtx.getPenDecObj().setColor(0);
        break;
      case R2_XORPEN: //Pixel is a combination of the colors in pen and in the screen, but not in both.
      case R2_NOTXORPEN: //Pixel is the inverse of the R2_XORPEN color(see above).
      case R2_MASKPEN: //Pixel is a combination of the colors that are common to both the pen and the screen. )
      case R2_NOTMASKPEN: //Pixel is the inverse of the R2_MASKPEN color(see above).
      case R2_MASKPENNOT: //Pixel is a combination of the colors that are common to both the pen and the inverse of the screen.
      case R2_NOT: //Pixel is the inverse of the screen color.
      case R2_MERGEPEN: //Pixel is a combination of the pen color and the screen color.
      case R2_NOTMERGEPEN: //Pixel is the inverse of the R2_MERGEPEN color (see above).
      case R2_MERGEPENNOT: //Pixel is a combination of the pen color and the inverse of the screen color.
      case R2_MASKNOTPEN: //Pixel is a combination of the colors common to both the screen and the inverse of the pen. )
      case R2_MERGENOTPEN:
        mCtx.setOp2(i);
        // The operation is only recorded, so it is still reported.
      default:
        Logger.log("Unsupported SETROP2 operation: "+i, Logger.ERROR);
      }
      break;
    }
    case MT_SETRELABS:
      mCtx.setRelAbs(params[0]);
      break;
    case MT_SETPOLYFILLMODE:
      mCtx.setPolyFillMode(params[0]);
      break;
    case MT_SETSTRETCHBLTMODE:
      mCtx.setStretchBltMode(params[0]);
      break;
    case MT_RESTOREDC: {
      // The level word is signed. -1 pops one saved context. Any other negative value is relative,
      // so at level 3 a value of -2 gives target 1; a positive value is an absolute level.
      // Contexts are popped while the level exceeds the target and more than one remains, and
      // mSwitchedG makes the next drawing open a new group.
      final int level = params[0];
      if (level == -1) {
        mContextStack.pop();
        mCtx = (WMFContext)mContextStack.peek();
      } else {
        final int target = level < 0 ? mCtx.getLevel() + level : level;
        while (mCtx.getLevel() > target && mContextStack.size() > 1) {
          mContextStack.pop();
          mCtx = (WMFContext)mContextStack.peek();
        }
      }
      mSwitchedG = true;
      break;
    }
    case MT_SETTEXTALIGN:
      mCtx.setTextAlign(params[0]);
      break;
    case MT_DELETEOBJECT:
      // Only clears the slot so addObject can hand it out again; out-of-range indexes are ignored.
      if (params[0] >= 0 && params[0] < mObjTable.length) {
        mObjTable[params[0]] = null;
      }
      break;
    case MT_DIBCREATEPATTERNBRUSH: {
      // The brush bitmap becomes a pattern definition in the defs buffer, and the brush object
      // keeps only its pattern id.
      final String patid = getNextPatternID();
      createPatternByParam(params, patid);
      obj = new WMFObject(patid, WMFObject.M_BRUSH);
      addObject(obj);
      break;
    }
    case MT_CREATEBRUSHINDIRECT:
      // Word 0 is the brush style, words 1 and 2 the color as low and high word, word 3 the hatch.
      // For a hatched brush the object builds its tile from hatch, color and the current
      // background color, and that tile becomes a pattern definition under a fresh id.
      switch (params[0]) {
      case 0:
        addObject(new WMFObject(toInt(params[1], params[2]),
                             WMFObject.M_BRUSH));
        break;
      case 1:
        //
        // 1: Hollow.
        //
        addObject(new WMFObject(COLOR_TRANSPARENT,
                             WMFObject.M_BRUSH));
        break;
      case 2: { //
        // 2: Pattern.
        //
        final String patid = getNextPatternID();
        WMFObject decobj = new WMFObject(params[3],
                                   toInt(params[1],params[2]),
                                   mCtx.getBackColor(),
                                   WMFObject.M_BRUSH,
                                   patid);
        addObject(decobj);
        createPatternByIntArray(decobj.getBrush(), patid);
        break;
      }
      case 3:
      case 4:
      case 5:
        //
        // 3: Indexed.
        // 4: DIB Pattern.
        // 5: Patten style.
        //
        addObject(new WMFObject(8421504, WMFObject.M_BRUSH));
        break;
      default:
        Logger.log("Unsupported CREATEBRUSHINDIRECT found: 0x"+Integer.toHexString(params[0]), Logger.ERROR);
        break;
      }
      break;
    case MT_MOVETO:
      // Coordinates arrive as y then x. The move string is the start that createPathString puts in
      // front of the next path, so a MOVETO by itself writes no markup.
      mMoveString.setLength(0);
      mMoveString.append('M').append(mCtx.xyToString(params[1], params[0]));
      break;
    case MT_EXCLUDECLIPRECT:
      Logger.log("WARNING: Unsupported func: META_EXCLUDECLIPRECT [0x"+Integer.toHexString(id) + ']', Logger.ERROR);
      break;
    case MT_INTERSECTCLIPRECT: {
      // Only marks the style as changed, so the next drawing record opens a new group.
      mSwitchedG = true;
      float[] rect = new float[4];
      rect[0] = params[0];
      rect[1] = params[1];
      rect[2] = params[2];
      rect[3] = params[3];
      break;
    }
    case MT_SAVEDC:
      // The clone becomes the current context on top of the stack with its level raised by one, so
      // later state changes affect only the copy and RESTOREDC can return to the saved one.
      mCtx = (WMFContext)mContextStack.push(mCtx.clone());
      mCtx.increaseLevel();
      break;
    case MT_SELECTCLIPREGION:
      // Forces a new group; a found region object produces no output, and only a missing slot is
      // logged.
      mSwitchedG = true;
      obj = getObject(params[0]);
      if (obj != null) {
        if (obj.isClip()) {
          // Clip regions are not rendered.
        }
      } else {
        Logger.log("Select clip region is not supported"
                   + " since this is not a renderer: " + obj,
                   Logger.ERROR);
      }
      break;
    case MT_SETTEXTCOLOR:
      // Colors are two words, low word first, combined by toInt.
      mCtx.setTextColor(toInt(params[0], params[1]));
      break;
    case MT_SETBKCOLOR:
      mCtx.setBackColor(toInt(params[0], params[1]));
      break;
    case MT_SETWINDOWORG:
      // Point records store y before x, so word 0 goes to the Y setter; the window extent,
      // viewport origin and viewport extent records follow the same order. These values feed the
      // context mapping used by x, y, w and h.
      mCtx.setWindowOrgY(params[0]);
      mCtx.setWindowOrgX(params[1]);
      break;
    case MT_SETWINDOWEXT:
      mCtx.setWindowExtY(params[0]);
      mCtx.setWindowExtX(params[1]);
      break;
    case MT_SETVIEWPORTORG:
      mCtx.setViewportOrgY(params[0]);
      mCtx.setViewportOrgX(params[1]);
      break;
    case MT_SETVIEWPORTEXT:
      mCtx.setViewportExtY(params[0]);
      mCtx.setViewportExtX(params[1]);
      break;
    case MT_LINETO: {
      String s1;
      // Draws from the stored point to the new one, then makes the end the stored point, so a run
      // of LINETO records yields a connected line of separate path segments.
      sb.append(createG(false, false));
      s1 = mCtx.xyToString(params[1], params[0]);
      sb.append(createPathString("L", s1));
      mMoveString.setLength(0);
      mMoveString.append('M').append(s1);
      break;
    }
    case MT_POLYGON: {
      sb.append(createG(false, true));
      // Word 0 is the point count and x,y pairs follow from word 1. For 3 points the start is
      // words 1 and 2, the loop adds words 3 to 6, and the last L returns to the start, closing
      // the outline. createG is asked for fill so the brush applies.
      final int n = params[0];
      String startpoint = mCtx.xyToString(params[1], params[2]);
      // In XOR mode the polygon is emitted inside a new clipPath element instead of being drawn,
      // and its id becomes mCurrentClipPath for the next source blit.
      if (mInXOR) {
        sb.append(createClipPathString());
      }
      sb.append(createPathString("M",
                                 startpoint,
                                 false));
      for (int i=0,k=3; i<n-1; i++) {
        sb.append(" L").append(mCtx.xyToString(params[k], params[k+1]));
        k += 2;
      }
      sb.append(" L").append(startpoint);
      sb.append('\"');
      sb.append("/>");
      if (mInXOR) {
        sb.append("</clipPath>");
      }
      break;
    }
    case MT_POLYLINE: {
      sb.append(createG(false, false));
      // Same layout as POLYGON, but unfilled and without returning to the start point.
      final int n = params[0];
      sb.append(createPathString("M",
                                 mCtx.xyToString(params[1], params[2]),
                                 false));
      for (int i=0,k=3; i<n-1; i++) {
        sb.append(" L").append(mCtx.xyToString(params[k], params[k+1]));
        k += 2;
      }
      sb.append('\"');
      sb.append("/>");
      break;
    }
    case MT_POLYPOLYGON: {
      sb.append(createG(false, true));
      // Word 0 is the polygon count, the next n words each polygon's point count, and all points
      // follow in one run; with counts 4 and 3 the points start at word 3. Each ring is closed
      // with Z, and the evenodd rule makes inner rings cut holes.
      final int n = params[0];
      int k = 1;
      int ncount[] = new int[n];
      int i;
      for (i=0; i<n; i++) {
        ncount[i] = params[k++];
      }
      if (mInXOR) {
        sb.append(createClipPathString());
      }

      sb.append("<path fill-rule=\"evenodd\" d=\"");
      for (i=0; i<n; i++) {
        sb.append(" M").append(mCtx.xyToString(params[k], params[k+1]));
        k += 2;
        for (int j=0; j<ncount[i]-1; j++) {
          sb.append(" L").append(mCtx.xyToString(params[k], params[k+1]));
          k += 2;
        }
        sb.append(" Z");
      }
      sb.append('\"');

      sb.append("/>");
      if (mInXOR) {
        sb.append("</clipPath>");
      }
      break;
    }
    case MT_CREATEPENINDIRECT: {
      // Word 1 is the pen width and words 3 and 4 the color; the height word plays no part. A null
      // pen is stored transparent with zero width.
      final int style = params[0];
      float width;
      int color;
      if (style == PS_NULL) {
        color = COLOR_TRANSPARENT;
        width = 0;
      } else {
        width = params[1];
        float height = params[2];
        color = toInt(params[3], params[4]);
      }
      obj = new WMFObject(style, color, WMFObject.M_PEN);
      obj.setWidth(width);
      addObject(obj);
      break;
    }
    case MT_CHORD:
    case MT_PIE:
    case MT_ARC: {
      //
      // Calculate start, end and bounding points.
      //
      float xStart = mCtx.x(params[3]);
      float yStart = mCtx.y(params[2]);
      float xEnd= mCtx.x(params[1]);
      float yEnd= mCtx.y(params[0]);

      float xLeft = mCtx.x(params[7]);
      float yLeft = mCtx.y(params[6]);
      float xRight = mCtx.x(params[5]);
      float yRight = mCtx.y(params[4]);

      float rx = (xRight - xLeft)/2;
      float ry = (yRight - yLeft)/2;
      float cx = xLeft + rx;
      float cy = yLeft + ry;

      // A pie runs end point, center, start point and then arcs back to the end; a chord skips the
      // center so a straight segment joins end and start; an arc only moves to the start and is
      // drawn unfilled.
      if (id == MT_PIE || id == MT_CHORD) {
        sb.append(createG(false, true));
        sb.append(createPathString("M", "", false));
        sb.append(xEnd).append(' ').append(yEnd).append(" L ");
        if (id == MT_PIE) {
          sb.append(cx).append(' ').append(cy).append(" L ");
        }
        sb.append(xStart).append(' ').append(yStart).append(' ');
      } else {
        sb.append(createG(false, false));
        sb.append(createPathString("M", "", false));
        sb.append(xStart).append(' ').append(yStart).append(' ');
      }

      // Angles come from calculateAngle around the center; the sweep from start to end is wrapped
      // into 0 to 360, and more than 180 sets the large-arc flag, so a start at 45 and end at 315
      // give a sweep of 270 and flag 1. The sweep flag is always 0.
      float a = calculateAngle(xStart - cx, yStart - cy);
      float b = calculateAngle(xEnd - cx, yEnd - cy);
      a = a < 0 ? 360+a : a;
      float ang = b - a;
      ang = ang < 0 ? 360+ang : ang;
      sb.append("A").append(rx).append(',').append(ry).append(" 0 ").append(ang > 180 ? 1 : 0).append(",0 ").append(xEnd).append(',').append(yEnd);
      sb.append('\"');
      sb.append("/>");
      break;
    }
    case MT_ELLIPSE: {
      //
      // Write out inner ellipse.
      //
      sb.append(createG(false, true));
      // Width and height are absolute differences, so either corner order gives positive radii;
      // the center is the word 3 and word 2 corner plus half the size on each axis, and every
      // value is converted by the context when written.
      float yUp = params[0];
      float xLeft = params[1];
      float yDown = params[2];
      float xRight = params[3];
      float w = (xLeft>xRight?xLeft-xRight:xRight-xLeft);
      float h = (yUp>yDown?yUp-yDown:yDown-yUp);

      //
      // Center tuples of ellipse.
      //
      float ry = h/2;
      float rx = w/2;
      float cx = xRight + 0.5f*w;
      float cy = yDown + 0.5f*h;
      sb.append("<ellipse cx=\"").append(mCtx.xToString(cx))
        .append("\" cy=\"").append(mCtx.yToString(cy))
        .append("\" rx=\"").append(mCtx.w(rx))
        .append("\" ry=\"").append(mCtx.h(ry)).append("\"/>");
      break;
    }
    case MT_ROUNDRECT: {
      // Words 0 and 1 are the corner ellipse height and width, halved into ry and rx; the box from
      // words 5 to 2 is mapped before its size is taken, so the written values are already in
      // output units.
      float ry = mCtx.h(params[0])/2;
      float rx = mCtx.w(params[1])/2;
      float xDown = mCtx.x(params[5]);
      float yLeft = mCtx.y(params[4]);
      float xUp = mCtx.x(params[3]);
      float yRight = mCtx.y(params[2]);

      float w = (xUp>xDown?xUp-xDown:xDown-xUp);
      float h = (yLeft>yRight?yLeft-yRight:yRight-yLeft);

      sb.append(createG(false, true));
      sb.append("<rect x=\"").append(xDown).append("\" y=\"").append(yLeft)
        .append("\" width=\"").append(w).append("\" height=\"").append(h)
        .append("\" rx=\"").append(rx).append("\" ry=\"").append(ry)
        .append("\"/>");
      break;
    }
    case MT_RECTANGLE: {
      sb.append(createG(false, true));
      // The rectangle is placed at the word 3 and word 2 corner with absolute width and height,
      // each converted by the context's string helpers.
      float yUp = params[0];
      float xLeft = params[1];
      float yDown = params[2];
      float xRight = params[3];
      float w = (xLeft>xRight?xLeft-xRight:xRight-xLeft);
      float h = (yUp>yDown?yUp-yDown:yDown-yUp);
      sb.append("<rect x=\"").append(mCtx.xToString(xRight))
        .append("\" y=\"").append(mCtx.yToString(yDown))
        .append("\" width=\"").append(mCtx.wToString(w))
        .append("\" height=\"").append(mCtx.hToString(h))
        .append("\"/>");
      break;
    }
    case MT_SETPIXEL:
      // A pixel is drawn as a path from the stored move point to the pixel, stroked in the color
      // from words 0 and 1; the stroke attribute is appended after the open d attribute is closed.
      sb.append(createG(false, false));
      sb.append(createPathString("L",
                                 mCtx.xyToString(params[3],
                                                 params[2]), false));
      sb.append("\" stroke=\"")
        .append(mCtx.getColorAsString(toInt(params[0], params[1]))).append("\"/>");
      break;
    case MT_EXTTEXTOUT:
    case MT_TEXTOUT: {
      float w = 0, h = 0;
      String s1;
      float y, x;
      byte[] buffer;

      // Handle for MT_EXTTEXTOUT.
      if (id==MT_EXTTEXTOUT) {
        // EXTTEXTOUT layout: words 0 and 1 are y and x, word 2 the byte count, word 3 the option
        // flags. When the options word is positive, four rectangle words follow and the string
        // begins at word 8 instead of word 4.
        int offset = 4;
        y = mCtx.y(params[0]);
        x = mCtx.x(params[1]);
        final int i1 = params[2];
        final int n1 = params[3];
        if (n1 > 0) {
          // The rectangle is read but not applied.
          float x2 = mCtx.x(params[4]);
          float y2 = mCtx.y(params[5]);
          w = mCtx.w(params[6]-params[4]);
          h = mCtx.h(params[7]-params[5]);
          offset = 8;
        }
        // The string is packed two bytes per word, low byte first; the check after each byte keeps
        // an odd-length string from reading the padding byte, so 3 bytes come from two words.
        buffer = new byte[i1];
        for (int k=0, j=offset; k<buffer.length; j++) {
          buffer[k++] = (byte)(params[j]&0x00ff);
          if (k>=i1) {
            break;
          }
          buffer[k++] = (byte)((params[j]>>8)&0x00ff);
          if (k>=i1) {
            break;
          }
        }
      } else {
        // TEXTOUT layout: word 0 is the byte count, the string fills (count+1)/2 words from word
        // 1, then y and x follow; for count 5 the string uses words 1 to 3, y is word 4 and x word
        // 5.
        final int i1 = params[0];
        y = mCtx.y(params[(i1+1)/2+1]);
        x = mCtx.x(params[(i1+1)/2+2]);
        buffer = new byte[i1];
        for (int k=0, j=0; k<buffer.length; j++) {
          buffer[k++] = (byte)(params[1+j]&0x00ff);
          if (k>=i1) {
            break;
          }
          buffer[k++] = (byte)((params[1+j]>>8)&0x00ff);
          if (k>=i1) {
            break;
          }
        }
      }
      // s1 serves only for measuring with the font metrics; the emitted text is built from the
      // same bytes by encodeString.
      s1 = new String(buffer);
      final WMFObject obj1 = mCtx.getFontDecObj();
      final WMFFont f = obj1.getFont();
      // Orientation is held in tenths of a degree, so 900 becomes a 90 degree rotation.
      float orient = ((float)obj1.getOrient())/10;
      h = mCtx.h(f.getHeight());
      float tl = 0, th = 0, uo, ut;
      // With a provider, the measured width tl drives alignment and underline width, and the
      // underline offset and thickness come from the metrics. Without one, tl stays 0 and the
      // underline sits h/10 below the baseline, h/25 thick: for h = 20 that is 2 and 0.8.
      if (mPdfProvider != null) {
        Font pdffont = mPdfProvider.getPDFFont(new RTFText("",
                                                           f.getName(),
                                                           h,
                                                           f.getStyle()));
        FontMetrics metrics = pdffont.getMetrics(s1);
        tl = metrics.mWidth;
        th = metrics.mHeight;
        uo = metrics.mUnderlineOffset;
        ut = metrics.mUnderlineThickness;

        // When neither the baseline nor bottom bits are set, which is top alignment since TA_TOP
        // is 0, y moves down by ascent plus descent because an SVG text y marks its baseline.
        if ((mCtx.getTextAlign()&(TA_BASELINE|TA_BOTTOM|TA_TOP)) == 0) {
          y += metrics.mAscent + metrics.mDescent;
        }
      } else {
        uo = h/10;
        ut = h/25;
      }

      // Right alignment moves x left by the full measured width, center by half: width 40 at x 100
      // gives 60 or 80.
      switch ((mCtx.getTextAlign()&(TA_RIGHT|TA_CENTER|TA_UPDATECP))) {
      case TA_RIGHT:
        x -= tl;
        break;
      case TA_CENTER:
        x -= tl/2;
        break;
      }

      if (!mInG) {
        sb.append("<g>");
      }

      // The string createG returns for text is followed directly by x and y attributes and later
      // by a text end tag, so it ends inside an open text start tag. Rotation pivots on the text
      // position.
      sb.append(createG(true, false)).append(" x=\"").append(x)
        .append("\" y=\"").append(y);
      if (orient != 0) {
        sb.append("\" transform=\"rotate(")
          .append(orient).append(' ').append(x).append(' ').append(y).append(")");
      }
      sb.append("\">");
      sb.append(encodeString(buffer));
      sb.append("</text>");
        //
        // Draw underline.
        //
        if (obj1.getUnderline()) {
          // The underline is a filled rectangle at y plus the underline offset, as wide as the
          // measured text, in the font object's color, and rotated about the same point as the
          // text.
          sb.append(createG(false, true)).append("<rect fill=\"").append(mCtx.getColorAsString(obj1.getColor())).append("\"");
          sb.append(" x=\"").append(x).append("\" y=\"").append(y+uo)
            .append("\" width=\"").append(tl).append("\" height=\"").append(ut);
          if (orient != 0) {
            sb.append("\" transform=\"rotate(")
              .append(orient).append(' ').append(x).append(' ').append(y).append(")");
          }
          sb.append("\"/>");
        }
      break;
    }
    case MT_CREATEREGION: {
      // Only words 7 to 10 are used, as the region's bounding box mapped to output units, and the
      // object is stored as a clip object.
      addObject(new WMFObject(mCtx.x(params[7]),
                           mCtx.y(params[8]),
                           mCtx.x(params[9]),
                           mCtx.y(params[10]),
                           WMFObject.M_CLIP));
      break;
    }
    case MT_SELECTPALETTE: {
      // Handled the same way as SELECTOBJECT: the palette object goes to the context and the next
      // drawing opens a new group.
      int idx = params[0];
      obj = getObject(idx);
      if (obj != null) {
        mCtx.setObject(obj);
      } else {
        Logger.log("Internal error, missing DecObj", Logger.ERROR);
      }
      mSwitchedG = true;
      break;
    }
    case MT_SELECTOBJECT: {
      // The object in the slot is given to the current context; an empty or out-of-range slot is
      // logged and the context keeps its earlier selection. mSwitchedG makes the next drawing open
      // a group reflecting the new selection.
      int idx = params[0];
      obj = getObject(idx);
      if (obj != null) {
        mCtx.setObject(obj);
      } else {
        Logger.log("Internal error, missing DecObj", Logger.ERROR);
      }
      mSwitchedG = true;
      break;
    }
    case MT_CREATEFONTINDIRECT: {
      // The height is kept as its absolute value, so -12 and 12 give the same font size.
      int fh = params[0] < 0 ? -params[0] : params[0];
      float fw = params[1];
      int ec = params[2];
      int or = params[3];
      int wt = params[4];
      // Word 4 is the weight and above 500 counts as bold; word 5 carries italic in its low byte
      // and underline in its high byte.
      int it = params[5];
      int st = params[6];
      int pr = params[7];
      int ql = params[8];

      //
      // Currently supporting are weight, height, italic, underline and font name.
      //
      byte[] ba = new byte[80];
      int totalLength = 0;
      for (int i=0; i<params.length-9; i++) {
        ba[2*i] = (byte)(params[i+9]&0xff);
        if (ba[2*i]==0) {
          break;
        }
        ++ totalLength;
        ba[2*i+1] = (byte)((params[i+9]>>8)&0xff);
        if (ba[2*i+1] == 0) {
          break;
        }
        ++ totalLength;
      }
      final String s2 = new String(ba, 0, totalLength);
      // The orientation passed on is the escapement word when nonzero, else the orientation word.
      addObject(new WMFObject(new WMFFont(s2,
                                       (wt > 500 ? WMFFont.STYLE_BOLD : 0)
                                       | ((it&0x00ff)>0 ?
                                           WMFFont.STYLE_ITALIC : 0),
                                       fh),
                           ((it>>8)&0x00ff),
                           (ec != 0) ? ec : or));
      ba = null;
      break;
    }
    case MT_DIBBITBLT:
    case MT_DIBSTRETCHBLT:
    case MT_STRETCHDIB: {
      // The three blit records differ in how many words sit between the raster operation and the
      // destination fields: 1, 2 or 3. For DIBBITBLT, y is word 7, x word 8, height word 5, width
      // word 6, and the bitmap starts at word 9.
      int idxadd = 0;
      switch (id) {
      case MT_STRETCHDIB:
        idxadd = 3;
        break;
      case MT_DIBSTRETCHBLT:
        idxadd = 2;
        break;
      case MT_DIBBITBLT:
        idxadd = 1;
        break;
      }

      // 16 bits for higher order
      // 16 bits for lower order
      int iRop = params[1] << 16 | params[0];
      float yDest = mCtx.y(params[6+idxadd]);
      float xDest = mCtx.x(params[7+idxadd]);
      float desthgt = mCtx.h(params[4+idxadd]);
      float destwid = mCtx.w(params[5+idxadd]);

      switch (iRop) {
      // Blackness and whiteness fill the destination with a solid rectangle and use no bitmap.
      case DIB_BLACKNESS:
        sb.append("<rect stroke=\"none\" fill=\"#000000\" x=\"")
          .append(xDest).append("\" y=\"").append(yDest).append("\" width=\"").append(destwid).append("\" height=\"").append(desthgt).append("\"/>");
        break;
      case DIB_WHITENESS:
        sb.append("<rect stroke=\"none\" fill=\"#FFFFFF\" x=\"")
          .append(xDest).append("\" y=\"").append(yDest).append("\" width=\"").append(destwid).append("\" height=\"").append(desthgt).append("\"/>");
        break;
      // All four source modes embed the bitmap the same way; only SRCINVERT in word art takes the
      // XOR path.
      case DIB_SRCAND:
      case DIB_SRCCOPY:
      case DIB_SRCINVERT:
      case DIB_SRCPAINT: {
        //
        // Sometimes the operation of XOR is used as the clip of word art,
        // like in ppt.
        //
        if (iRop==DIB_SRCINVERT && mIsWordArt && !mInXOR) {
          // On the first SRCINVERT of a word-art stream nothing is drawn; the flag routes the
          // following polygon records into a clip path.
          mInXOR = true;
          break;
        } else {

          // In XOR mode the image is placed in a group clipped to the most recent clip path, and
          // the flag is cleared afterwards, so the next SRCINVERT starts a new cycle.
          if (mInXOR) {
            sb.append("<g clip-path=\"url(#"
                      + mCurrentClipPath + ")\">");
          }
          try {
            // The remaining words are unpacked low byte first into DIB bytes; dib2png returns the
            // same array when conversion fails, so the identity check picks the content type and
            // the raw bytes are embedded as image/dib in that case.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(params.length*2);
            for (int i=8+idxadd;i<params.length;i++) {
              baos.write(params[i]&0x00ff);
              baos.write((params[i]>>8)&0xff);
            }
            byte[] dib = baos.toByteArray();
            byte[] png = dib2png(dib);
            String ct;
            if (png == dib) {
              ct = "image/dib";
            } else {
              ct = "image/png";
              dib = png;
            }

            sb.append("<image ");
            sb.append("x=\"").append(xDest).append("\" y=\"").append(yDest)
              .append("\" width=\"").append(destwid).append("\" height=\"").append(desthgt)
              .append("\" xlink:href=\"data:").append(ct).append(";base64,");

            sb.append(Base64Util.encode(dib));
            sb.append("\"/>");
          } catch (Exception e) {
            // The image is skipped when it cannot be encoded.
          }

          if (mInXOR) {
            sb.append("</g>");
            mInXOR = false;
          }
          break;
        }
      }
      case DIB_PATCOPY:
        // Fills the destination with the current brush through a filled group.
        sb.append(createG(false, true));
        sb.append("<rect x=\"").append(xDest).append("\" y=\"")
          .append(yDest).append("\" width=\"").append(destwid)
          .append("\" height=\"").append(desthgt).append("\"/>");
        break;
      default:
        Logger.log("Unsupported DIBBITBLT param: "
                      +Integer.toHexString(iRop), Logger.ERROR);
        break;
      }
      break;
    }
    case MT_PATBLT: {
      // PATBLT words: raster operation in 0 and 1, height 2, width 3, y 4, x 5; only pattern copy
      // is drawn.
      float h = mCtx.h(params[2]);
      float w = mCtx.w(params[3]);
      float x = mCtx.x(params[5]);
      float y = mCtx.y(params[4]);
      // Consider it as a rectangle.
      int rop = params[1] << 16 | params[0];
      switch (rop) {
      case DIB_PATCOPY:
      {
        sb.append(createG(false, true));
        sb.append("<rect x=\"").append(x).append("\" y=\"")
          .append(y).append("\" width=\"").append(w)
            .append("\" height=\"").append(h).append("\"/>");
        break;
      }
      default: {
        Logger.log("Unsupported PATBLT Operation: ("+x+','+y+")(" + w+"x"+h
                   + "): " + Integer.toHexString(rop), Logger.ERROR);
        break;
      }
      }
      break;
    }
    case MT_ESCAPE: {
      // Escape records are consumed without output or log entry.
      int escape = params[0];
      switch (escape) {
      default:
        break;
      }
      break;
    }
    default:
      Logger.log("WARNING: Unsupported func: [0x"+Integer.toHexString(id) + ']', Logger.ERROR);
      break;
    }
    if (sb.length() > 0) {
      mBodyout.write(sb.toString());
      mBodyout.write('\n');
    }
  }

  /**
   * Create pattern string according to the record parameters.
   * @param param the record parameters holding the dib bitmap.
   * @param patId pattern id.
  */
  protected void createPatternByParam(short[] param,
                                      String patId) {
    //
    // Firstly, convert dit bitmap to image and decode header.
    //
    byte[] bitmap = new byte[2*(param.length-2)];
    for (int i=2,j=0; i<param.length; i++) {
      bitmap[j++]=(byte)(param[i]&0x00ff);
      bitmap[j++]=(byte)((param[i]>>8)&0x00ff);
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(bitmap);
    BMPImageDecoder reader = new BMPImageDecoder(bais,
                                                 bitmap.length);
    try {
      reader.decodeHeader();
      bais.close();
      bais = null;
    } catch (Exception ex) {
      Logger.log(ex, Logger.ERROR);
    } finally {
      bais = null;
    }
    float x = reader.getWidth();
    float y = reader.getHeight();
    appendPatternDef(x, y, patId, bitmap);
  }

  /**
   * Create clip path string.
   * @param rect the clip rectangle.
  */
  protected void createClipPath(float[] rect) {
    // Takes the next clip id, makes it current, and appends the clipPath definition to mClipPaths,
    // which parseWMF writes between defs and body.
    mCurrentClipPath = "CP" + (mClipPathId ++);
    mClipPaths.append("<clipPath id=\"").append(mCurrentClipPath)
              .append("\">");
    float x = rect[0];
    float y = rect[1];
    float x1 = rect[2];
    float y1 = rect[3];
    mClipPaths.append("<path d=\"M").append(mCtx.xyToString(x, y))
              .append(" L").append(mCtx.xyToString(x1, y))
              .append(" L").append(mCtx.xyToString(x1, y1))
              .append(" Z").append("\"/>");
    mClipPaths.append("</clipPath>\n");
  }

  /**
   * Create pattern string according to int array..
   * @param dib specific dib bitmap content.
   * @param patId pattern id.
  */
  protected void createPatternByIntArray(int[] dib, String patId) {
    //
    // Firstly, convert dit bitmap to image and decode header.
    //
    byte[] bitmap = new byte[dib.length*4];
    int j = 0;
    int i = 0;
    for (i=0; i<dib.length; i++) {
      bitmap[j++] = (byte)(dib[i]&0x00ff);
      bitmap[j++] = (byte)((dib[i]>>8)&0x00ff);
      bitmap[j++] = (byte)((dib[i]>>16)&0x00ff);
      bitmap[j++] = (byte)((dib[i]>>24)&0x00ff);
    }
    float x = 8;
    float y = 8;
    appendPatternDef(x, y, patId, bitmap);
  }

  /**
   * Append pattern definiton.
   * @param x width.
   * @param y height.
   * @param patId pattern id.
   * @param bitmap bitmap bytes.
  */
  protected void appendPatternDef(float x,
                                  float y,
                                  String patId,
                                  byte[] bitmap) {
    // dib2png falls back to the input array itself, so the identity comparison decides between the
    // PNG and raw DIB content types.
    final byte[] png = dib2png(bitmap);
    String ct;
    if (png == bitmap) {
      ct = "image/dib";
    } else {
      ct = "image/png";
    }
    //
    // Modified due to pt svg.
    //
    StringBuffer sb = new StringBuffer(png.length + 100);
    // The pattern tile is 0.75 times the image size while the image keeps its full size, so an
    // 8-pixel image gives a tile repeating every 6 units.
    sb.append("<pattern x=\"0\" y=\"0\" width=\"").append(x * 0.75f).append("\" height=\"")
      .append(y * 0.75f).append("\" id=\"")
      .append(patId).append("\"><image width=\"").append(x)
      .append("\" height=\"").append(y).append("\" xlink:href=\"data:").append(ct).append(";base64,");
    sb.append(Base64Util.encode(png)).append("\"/>");
    sb.append("</pattern>");
    // Goes to the defs buffer, which parseWMF writes ahead of all body markup.
    mDefsout.write(sb.toString());
  }

  /**
   * Covert dib bitmap to png format.
   * If failure, return just the same content as dib bitmap.
  */
  protected static final byte[] dib2png(byte[] dib) {
    // Decodes the DIB pixels and re-encodes them as PNG with the decoder's width and height. Only
    // IOException is caught; then the error is logged and the input array itself is returned,
    // which callers detect by identity.
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(dib);
      BMPImageDecoder decoder = new BMPImageDecoder(bais, dib.length);
      int[] pixel = decoder.decodeData();
      ByteArrayOutputStream baos = new ByteArrayOutputStream(dib.length*2);
      PNGImageEncoder enc = new PNGImageEncoder(baos);
      enc.encode(pixel,
                 decoder.getWidth(),
                 decoder.getHeight());
      baos.close();
      return baos.toByteArray();
    } catch (IOException ex) {
      Logger.log(ex, Logger.ERROR);
    }
    return dib;
  }

  /**
   * Get next pattern id.
   * @return the next pattern id.
  */
  protected String getNextPatternID() {
    // Ids run WP0, WP1 and so on, distinct within one transcoder since the counter only grows.
    return "WP" + (mPatternCount ++);
  }

  /**
   * Numerate two short to int.
   * @param l the lower word.
   * @param h the higher word.
   * @return an int number.
  */
  protected static final int toInt(short l, short h) {
    // Both words are masked to 16 bits before combining so a negative low word does not fill the
    // high half: l = -1 (0xFFFF) with h = 1 gives 0x0001FFFF rather than -1.
    return (l&0x0000ffff)|((h&0x0000ffff)<<16);
  }

  /**
   * Create path string.
   * @param act action string, i.e. for user space, M L etc
   * @param cord coordinate string.
   * return the path string.
  */
  protected String createPathString(String act, String cord) {
    // Closed variant, used for single LINETO segments.
    return createPathString(act,
                            cord,
                            true);
  }

  /**
   * Create path string.
   * @param act action string, i.e. for user space, M L etc
   * @param cord coordinate string.
   * @param close finish string or not.
   * return the path string.
  */
  protected String createPathString(String act,
                                    String cord,
                                    boolean close) {
    StringBuffer sb = new StringBuffer(100);
    // Every path begins with the current move string, so its first point is the last MOVETO or
    // LINETO end point, or nothing if none came yet, followed by the given command and
    // coordinates. With close false the d attribute stays open for the caller to extend and close.
    sb.append("<path d=\"").append(mMoveString.toString())
      .append(' ').append(act).append(" ").append(cord);
    if (close) {
      sb.append("\"/>");
    }
    return sb.toString();
  }

  /**
   * Create the clip path string.
   * return the clip path string.
  */
  protected String createClipPathString() {
    // Only the opening tag is returned and the caller closes it after the shape; taking the id
    // here also makes it current for the next clipped blit.
    mCurrentClipPath = "CP" + (mClipPathId ++);
    StringBuffer sb = new StringBuffer(100);
    sb.append("<clipPath id=\"").append(mCurrentClipPath)
      .append("\">");
    return sb.toString();
  }

  /**
   * Little endian conversion.
   * @param i parameter.
   * @return the result.
  */
  protected static final int toLEndianInt(int i) {
    // Reverses the byte order, turning a big-endian read into the little-endian value: 0x01020304
    // becomes 0x04030201. The top byte is masked after shifting so the sign bit does not spread.
    return ((i >> 24) & 0xFF) + ((i & 0xFF0000) >> 8) +
           ((i & 0xFF00) << 8) + ((i & 0xFF) << 24);
  }

  /**
   * Little endian conversion.
   * @param s parameter.
   * @return the result.
  */
  protected static final short toLEndianShort(short s) {
    // Swaps the two bytes, so 0x0102 becomes 0x0201.
    return (short)(((s >> 8) & 0xFF) + ((s & 0xFF) << 8));
  }

  /**
   * Short aliases that ri and rs call.
   */
  protected static final int lei(int i) { return toLEndianInt(i); }
  protected static final short les(short s) { return toLEndianShort(s); }


  /**
   * Dump parameter values as String.
   * @param params params.
   * @return a dump text.
  */
  private static final String dumpParamAsString(short[] params) {
    // Writes each word as unsigned hex in brackets, so -1 becomes [ffff].
    StringBuffer sb = new StringBuffer(100);
    for (int i=0; i<params.length; i++) {
      sb.append('[').append(Integer.toHexString(params[i]&0xffff))
        .append(']');
    }
    return sb.toString();
  }

  /**
   * Calculate angle of A B in a coordinate system.
   * @param a a float of x-coordinate.
   * @param b a float of y-coordinate.
   * @return a float number.
  */
  protected static final float calculateAngle(float a, float b) {
    // Returns the direction of (a, b) in degrees, between 0 and 360, with the y axis flipped by
    // the negated atan: (1, 1) gives -45 + 360 = 315, (-1, 1) gives 45 + 180 = 225, (1, -1) gives
    // 45. When a is 0 the division gives an infinity, so (0, 1) yields -90 + 360 = 270.
    float val = -((float)(Math.atan((double)b / a) * (180 / Math.PI)));
    if (a < 0) {
      val += 180f;
    } else if (b >= 0) {
      val += 360f;
    }
    return val;
  }

  /**
   * Read int.
   * @return an int value.
   * @throws IOException if I/O errors happen.
  */
  protected int ri() throws IOException {
    // Both read helpers throw EOFException at the end of input, which transcodeRecords takes as
    // the end of its loop.
    return lei(mIn.readInt());
  }

  /**
   * Read short.
   * @return an short value.
   * @throws IOException if I/O errors happen.
  */
  protected short rs() throws IOException {
    return les(mIn.readShort());
  }

  /**
   * Escape "&", "<" and ">" for safe use in the svg text.
   * @param b bytes.
   * @return the encoded string.
  */
  protected String encodeString(byte[] b) {
    String s;
    try {
      // ISO-8859-1 maps each byte to exactly one char from 0 to 255, so there is one character per
      // input byte before escaping; only &, < and > are escaped.
      s = new String(b, "iso8859-1");
    } catch (Exception ex) {
      s = new String(b);
    }
    final int l = s.length();
    StringBuffer sb = new StringBuffer(l * 2);
    for (int i = 0; i < l; i++) {
      final char c = s.charAt(i);
      switch (c) {
      case '&':
        sb.append("&amp;");
        break;
      case '<':
        sb.append("&lt;");
        break;
      case '>':
        sb.append("&gt;");
        break;
      default:
        sb.append(c);
        break;
      }
    }
    return sb.toString();
  }

  /**
   * Add the object into the table.
   * @param obj a object to be added.
   * @return the index.
  */
  protected int addObject(WMFObject obj) {
    // Takes the lowest free slot, so after a DELETEOBJECT the next created object reuses that
    // index and later SELECTOBJECT indexes keep matching the metafile's numbering. When every slot
    // is taken the object is not stored and -1 is returned.
    for (int i = 0; i < mObjTable.length; i++) {
      if (mObjTable[i] == null) {
        mObjTable[i] = obj;
        return i;
      }
    }
    return -1;
  }

  /**
   * Get the object at the index of the table.
   * @param idx the index.
   * @return the object, or null if there is none at the index.
  */
  private WMFObject getObject(int idx) {
    // Out-of-range indexes and empty slots both yield null, which the selecting cases log.
    return (idx >= 0 && idx < mObjTable.length) ? mObjTable[idx] : null;
  }


  /**
   * One record object.
  */
  protected static class Record {

    protected short mId;
    protected short[] mParams;
    protected int mIdx;

    public Record(int size,
                  short id,
                  short[] params,
                  int idx) {
      // mParams is a private copy of the first size-3 words, since the caller's buffer is reused
      // for the next record.
      mId = id;
      mParams = new short[size-3];
      System.arraycopy(params, 0, mParams, 0, size-3);
      mIdx = idx;
    }

    public int getId() { return mId; }

    public short[] getParams() { return mParams; }

    public int getIdx() { return mIdx; }

    /**
     * Two records are equal when read at the same position; this overloads rather than overrides
     * Object.equals, so collections still compare by identity.
     */
    public boolean equals(Record rec) {
      return mIdx == rec.getIdx();
    }

    public String toString() {
      final StringBuffer sb = new StringBuffer(1024);
      // Lists every parameter word as two bytes, low byte first, each with a running byte index.
      sb.append("KEY:" + getKeyword(mId) + ", IDX:" + mIdx);
      for (int i=0,j=0; i<mParams.length; i++) {
        sb.append(", " + (j ++) + ",0x" + Integer.toHexString(mParams[i]&0x00ff));
        sb.append(", " + (j ++) + ",0x" + Integer.toHexString((mParams[i]>>8)&0x00ff));
      }
      return sb.toString();
    }

    /**
     * Get the keyword according to the key value.
     * @param id a key value.
     * @return the keyword.
    */
    public static final String getKeyword(int id) {
      // Linear search over all entries; the first key whose value matches is returned with its
      // padding, and ids not in the table give Unknown.
      final Enumeration enu = META_KEYWORDS.keys();
      String k;
      while (enu.hasMoreElements()) {
        k = (String)enu.nextElement();
        if (((Integer)META_KEYWORDS.get(k)).intValue() == id) {
          return k;
        }
      }
      return "Unknown";
    }
  }


  /**
   * Converts the file named by the first argument into the file named by the second, or
   * output.svg, starting from a 360 by 360 point size that a placeable header replaces.
   */
  public static final void main(String[] args) throws IOException {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(args[0]);
      WMF2SVGTranscoder transcoder = new WMF2SVGTranscoder(fis, new FileWriter(args.length > 1 ? args[1] : "output.svg"), (float)360, (float)360);
      transcoder.parseWMF();
    } catch (IOException e1) {
      // A failure to open the input is rethrown wrapped in a new IOException after the finally
      // block closes the stream.
      throw new IOException(e1);
    } finally {
      try {
        if (fis != null) {
          fis.close();
        }
        fis = null;
      } catch (Exception e2) {
        fis = null;
      } finally {
        fis = null;
      }
    }
  }
}
