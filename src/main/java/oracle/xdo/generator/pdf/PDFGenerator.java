package oracle.xdo.generator.pdf;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Properties;

import javax.imageio.ImageIO;

import oracle.xdo.common.font.BaseFont;
import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.font.Type1CustomFont;
import oracle.xdo.common.font.Type1Font;
import oracle.xdo.common.font.Type3Font;
import oracle.xdo.common.font.subset.PDFTTFSubset;
import oracle.xdo.common.font.subset.TTFTrueTypeSubset;
import oracle.xdo.common.image.ImageReader;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.PDFStdStructureType;
import oracle.xdo.common.pdf.PDFString;
import oracle.xdo.common.security.PDFStandardSecurity;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.Image;

/**
 * Writes the generator's drawing calls as a PDF document.
 * <p>
 * The page coordinates given to the drawing calls are in points; by default (UPPER_LEFT) the
 * origin is the upper left corner of the page and y grows downwards, as in the layout areas;
 * a rectangle is then given by its upper left corner. With LOWER_LEFT the PDF coordinates are
 * used as they are and a rectangle is given by its lower left corner.
 * <p>
 * Objects are numbered as they are created; content streams are written when their page ends,
 * all other objects when the document is closed, followed by the cross-reference table.
 */
public class PDFGenerator extends Generator
{
  public static final int UPPER_LEFT = COORDINATE_UPPER_LEFT;
  public static final int LOWER_LEFT = COORDINATE_LOWER_LEFT;

  /**
   * Two-byte line ends: every cross-reference entry must be exactly 20 bytes, and byte offsets
   * count both characters.
   */
  protected static final String EOL = "\r\n";

  /**
   * The one-byte text encoding for fonts with a PDF encoding; characters it lacks are written as
   * '?'.
   */
  private static final Charset WIN_ANSI = Charset.forName("windows-1252");
  /**
   * US Letter, 8.5 x 11 inches at 72 points per inch.
   */
  private static final float DEFAULT_WIDTH = 612f;
  private static final float DEFAULT_HEIGHT = 792f;

  protected PDFProperties mProps;
  /** write a CIDSet for embedded TrueType fonts (PDF/A) */
  protected boolean mGenCIDSet = false;
  /** write a CIDToGIDMap for embedded TrueType fonts (the subsets always write /Identity) */
  protected boolean mGenCIDToGIDMap = false;
  /**
   * When false, every graphics state is opaque and PNG images get no soft mask.
   */
  protected boolean mTransparencySupported = true;
  /** glyph index written for characters an embedded font has no glyph for; 0 is .notdef */
  protected int mMissingChar = 0;
  protected PDFInfo mInfo;
  /**
   * Sixteen bytes, written twice in the trailer /ID and handed to the security handler.
   */
  protected byte[] mFileID;
  protected PDFCatalog mRoot;
  /** destination colour space of an output intent; null for device RGB */
  protected ColorSpace mDestCS = null;
  protected OutputStream mOut;
  /**
   * Bytes written to mOut so far. The cross-reference offsets and startxref come from it, so every
   * write to mOut must add its length.
   */
  protected long mCurOffset;
  protected PDFFormXObject mCurrentFormXObject;
  protected PDFPage mCurPage;

  private PDFPages mPages;
  private PDFResources mSharedResources;
  private PDFResources mCurResources;
  private PDFStream mCurContents;
  private PDFStandardSecurity mSecurity;
  private PDFEncrypt mEncrypt;

  /**
   * The highest object number handed out; the cross-reference table has this many entries plus
   * entry 0.
   */
  private int mLastObjNo = 0;
  /**
   * Written at close in registration order, after the page contents that endPage writes on its
   * own.
   */
  private ArrayList<PDFObject> mPending = new ArrayList<PDFObject>();
  /**
   * Object number to byte offset. A number with no entry is listed as free.
   */
  private HashMap<Integer, Long> mOffsets = new HashMap<Integer, Long>();
  /**
   * Only a stream opened from a path is closed by close().
   */
  private boolean mOwnStream = false;

  private int mCoordinateSystem = UPPER_LEFT;
  /**
   * Kept across pages, so newPage() without a size repeats the last one.
   */
  private float mPageWidth = DEFAULT_WIDTH;
  private float mPageHeight = DEFAULT_HEIGHT;

  // fonts: registry family.style -> definition, loaded base fonts, PDF font per base font
  private HashMap<String, String> mFontDefs = new HashMap<String, String>();
  private HashMap<String, BaseFont> mBaseFonts = new HashMap<String, BaseFont>();
  /**
   * Keyed by instance. loadBaseFont keeps one BaseFont per definition, so one definition gets one
   * PDF font.
   */
  private IdentityHashMap<BaseFont, PDFFont> mPDFFonts = new IdentityHashMap<BaseFont, PDFFont>();
  private IdentityHashMap<BaseFont, PDFTTFSubset> mSubsets = new IdentityHashMap<BaseFont, PDFTTFSubset>();
  private String mFallbackFamily;
  private int mFontCount = 0;
  private String mLocale;

  // graphics state as last written to the current content stream
  private Font mFont;
  private float mTextX, mTextY, mLineStartX;
  private float mLineHeight = 12f;
  /**
   * Null means the PDF default. These values are replayed at the top of each new page, because a
   * page starts in the default state.
   */
  private String mColorOps = null;
  private float mLineWidth = 1f;
  private String mDashOps = null;
  /**
   * One entry per "q", so "Q" restores the tracked values together with the stream state.
   */
  private ArrayList<Object[]> mStateStack = new ArrayList<Object[]>();

  // images, links, outlines, form objects
  private HashMap<String, ImageReference> mImages = new HashMap<String, ImageReference>();
  private int mImageCount = 0;
  private HashMap<String, PDFLinkDest> mLinkDests = new HashMap<String, PDFLinkDest>();
  private ArrayList<Object[]> mOutlineCalls = new ArrayList<Object[]>();
  private HashMap<String, PDFExtGState> mGraphStates = new HashMap<String, PDFExtGState>();
  private HashMap<String, PDFFormXObject> mFormXObjects = new HashMap<String, PDFFormXObject>();
  /**
   * The page stream, parked while a form object collects the drawing.
   */
  private PDFStream mSavedContents;

  // tagged output: structure tree, open elements (null for areas without an element), and the
  // marked-content parents of the current page
  private PDFStructTreeRoot mStructRoot;
  private PDFNumberTree mParentTree;
  private PDFStructElem mDocElem;
  private ArrayList<PDFStructElem> mElemStack = new ArrayList<PDFStructElem>();
  private PDFArray mPageParents;
  /**
   * Pages and annotations take keys from this one counter, so parent-tree keys never repeat.
   */
  private int mNextParentKey;

  public PDFGenerator()
  {
    this(new PDFProperties());
  }

  public PDFGenerator(PDFProperties props)
  {
    mProps = props;
    // The standard fonts are registered here, before any locale is set.
    mProps.init();
    initFonts();
  }

  // ------------------------------------------------------------------ properties

  public void initProperties()
  {
    mProps.init();
  }

  /**
   * PDF settings (pdf-* keys of PDFProperties), the document title (pdf-document-title) and
   * font mappings font.FAMILY.STYLE.WEIGHT = truetype.PATH[(n)] | type1.NAME, where STYLE is
   * normal or italic, WEIGHT normal or bold, and * stands for both.
   */
  public void setProperties(Properties props)
  {
    if (props == null)
      return;
    for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      String val = props.getProperty(key);
      // Font keys are registered at once and never reach mProps, for example
      // font.MyFamily.*.bold=type1.Helvetica-Bold.
      if (key.startsWith("font.")) {
        registerFont(key, val);
      } else {
        mProps.setProperty(key, val);
      }
    }
  }

  public Properties getProperties()
  {
    // A fresh copy of the PDF settings, without the font mappings.
    Properties props = new Properties();
    mProps.getProperties(props);
    return props;
  }

  public void setLocale(String locale)
  {
    mLocale = locale;
    // PDF language tags use a hyphen, so "en_US" becomes "en-US". A locale set before open is
    // applied by initDocument.
    if (mRoot != null && locale != null)
      mRoot.setLang(locale.replace('_', '-'));
  }

  // ------------------------------------------------------------------ fonts

  protected void initFonts()
  {
    initFonts(true);
  }

  /**
   * Registers the families of the standard Type 1 fonts (Helvetica, Times, Courier, Symbol,
   * ZapfDingbats and the generic serif, sans-serif and monospace) when useType1 is true; no
   * font needs embedding then. Also chooses the fallback font.
   */
  protected void initFonts(boolean useType1)
  {
    if (useType1) {
      String[][] std = {
        {"Helvetica", "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"},
        {"sans-serif", "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"},
        {"Times", "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"},
        {"Times New Roman", "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"},
        {"serif", "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"},
        {"Courier", "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"},
        {"monospace", "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"},
        {"Symbol", "Symbol", "Symbol", "Symbol", "Symbol"},
        {"ZapfDingbats", "ZapfDingbats", "ZapfDingbats", "ZapfDingbats", "ZapfDingbats"}
      };
      for (int i = 0; i < std.length; i++) {
        // Style 0 picks the plain column and styles 1 to 3 their own column; for example, Times
        // with style 3 gives Times-BoldItalic.
        for (int style = 0; style < 4; style++) {
          // style bits: 1 bold, 2 italic; the name table is plain, bold, italic, bold italic
          registerType1Font(std[i][0], style, std[i][1 + (style == 1 ? 1 : style == 2 ? 2 : style == 3 ? 3 : 0)]);
        }
      }
    }
    // Runs after registration, so the TrueType branch can see the families already registered.
    initFallbackFonts(mLocale, useType1);
  }

  protected void initFallbackFonts(String locale)
  {
    initFallbackFonts(locale, true);
  }

  /**
   * The family used for families nobody registered: Helvetica when Type 1 fonts may be used,
   * else the first registered TrueType family.
   */
  protected void initFallbackFonts(String locale, boolean useType1)
  {
    // Chosen again from scratch on every call.
    mFallbackFamily = null;
    if (useType1) {
      mFallbackFamily = "helvetica";
      return;
    }
    // Takes the alphabetically first TrueType family, so the choice does not depend on HashMap
    // order. For example, the key "arial.1" yields the family "arial".
    for (String key : mFontDefs.keySet()) {
      if (mFontDefs.get(key).startsWith("truetype.")) {
        String family = key.substring(0, key.lastIndexOf('.'));
        if (mFallbackFamily == null || family.compareTo(mFallbackFamily) < 0)
          mFallbackFamily = family;
      }
    }
  }

  public void registerTrueTypeFont(String family, int style, String fontpath, int idx)
  {
    // loadBaseFont parses "truetype.PATH(idx)" back into the path and the index.
    mFontDefs.put(fontKey(family, style), "truetype." + fontpath + "(" + idx + ")");
    // Without any fallback, the first TrueType family registered becomes the fallback.
    if (mFallbackFamily == null)
      mFallbackFamily = family.toLowerCase();
  }

  /**
   * @param fontname a standard Type 1 font name (Helvetica-Bold...), or the path of a .pfb
   *                 font file with its .pfm metrics file beside it (embedded)
   */
  public void registerType1Font(String family, int style, String fontname)
  {
    mFontDefs.put(fontKey(family, style), "type1." + fontname);
  }

  public boolean isRegistered(String family, int style)
  {
    return family != null && mFontDefs.containsKey(fontKey(family, style));
  }

  private static String fontKey(String family, int style)
  {
    // Trims, lowercases and keeps only the bold and italic bits; for example, "Times " with style
    // 5 gives "times.1".
    return family.trim().toLowerCase() + "." + (style & 3);
  }

  // a font.FAMILY.STYLE.WEIGHT entry
  private void registerFont(String key, String val)
  {
    // A family name containing a dot gives more than 4 parts and the entry is rejected.
    String[] parts = key.split("\\.");
    if (parts.length != 4 || val == null) {
      Logger.log("Invalid font property: " + key + "=" + val, Logger.STATEMENT);
      return;
    }
    for (int style = 0; style < 4; style++) {
      boolean italic = (style & 2) != 0, bold = (style & 1) != 0;
      // "*" matches both values. Any other word than "italic" means upright, and any other than
      // "bold" means normal weight.
      if (!parts[2].equals("*") && parts[2].equals("italic") != italic)
        continue;
      if (!parts[3].equals("*") && parts[3].equals("bold") != bold)
        continue;
      if (val.startsWith("truetype.")) {
        String path = val.substring(9);
        int idx = 0;
        // An index is read only from a trailing "(n)" after at least one path character; for
        // example, "x.ttf(2)" gives path x.ttf and index 2.
        int p = path.lastIndexOf('(');
        if (p > 0 && path.endsWith(")")) {
          idx = Integer.parseInt(path.substring(p + 1, path.length() - 1));
          path = path.substring(0, p);
        }
        registerTrueTypeFont(parts[1], style, path, idx);
      } else if (val.startsWith("type1.")) {
        // Values with any other prefix are silently ignored.
        registerType1Font(parts[1], style, val.substring(6));
      }
    }
  }

  public Font getFont(String family, int style, float size)
  {
    // Only the bold and italic bits are kept.
    style &= 3;
    // Tried in order: the family in the style, the family plain, the fallback in the style, then
    // the fallback plain. A null family skips the first two.
    String[] keys = {
      family == null ? null : fontKey(family, style),
      family == null ? null : fontKey(family, 0),
      mFallbackFamily == null ? null : fontKey(mFallbackFamily, style),
      mFallbackFamily == null ? null : fontKey(mFallbackFamily, 0)
    };
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] == null || !mFontDefs.containsKey(keys[i]))
        continue;
      BaseFont bf = loadBaseFont(mFontDefs.get(keys[i]));
      // The returned Font keeps the requested family name even when a fallback supplied it.
      if (bf != null)
        return new Font(family, style, size, bf);
    }
    Logger.log("No font for family " + family + " style " + style, Logger.ERROR);
    return null;
  }

  private BaseFont loadBaseFont(String def)
  {
    // Cached per definition string, so two families mapped to the same file share one BaseFont and
    // one PDF font.
    BaseFont bf = mBaseFonts.get(def);
    if (bf != null)
      return bf;
    try {
      if (def.startsWith("truetype.")) {
        // The path lies between "truetype." (9 characters) and the last "(".
        String path = def.substring(9, def.lastIndexOf('('));
        int idx = Integer.parseInt(def.substring(def.lastIndexOf('(') + 1, def.length() - 1));
        bf = new TrueTypeFont(path, idx);
      } else {
        String name = def.substring(6);
        if (name.toLowerCase().endsWith(".pfb")) {
          // The metrics file sits beside the font file: "a.pfb" uses "a.pfm".
          bf = new Type1CustomFont(name, name.substring(0, name.length() - 4) + ".pfm");
        } else {
          bf = new Type1Font(name);
        }
      }
    } catch (IOException e) {
      Logger.log(e);
      // A failed load is not cached, so the next request tries again.
      return null;
    }
    mBaseFonts.put(def, bf);
    return bf;
  }

  public void setFont(Font font)
  {
    mFont = font;
  }

  // the PDF font of a base font, created and added to the current resources on first use
  PDFFont getPDFFont(BaseFont bf)
  {
    PDFFont font = mPDFFonts.get(bf);
    if (font == null) {
      // Resource names /F1, /F2 and so on, in the order fonts are first used.
      String name = "/F" + (++mFontCount);
      if (bf instanceof TrueTypeFont) {
        int n = getNewObjNo();
        // the subset numbers its objects n..n+5 itself
        mLastObjNo = n + 5;
        PDFTTFSubset subset = new PDFTTFSubset(new TTFTrueTypeSubset((TrueTypeFont) bf), n);
        subset.setSecurity(mSecurity);
        subset.setGenCIDSet(mGenCIDSet);
        // Registration order is writing order: the font, then the descendant font, descriptor,
        // font file, ToUnicode and optional CIDSet.
        font = new PDFFont(n, 0, name, subset);
        registerObj(font);
        registerObj(new PDFFont(n + 1, 0, subset));
        registerObj(new PDFFontDesc(n + 2, 0, subset));
        registerObj(new PDFFontFile2(n + 3, 0, subset));
        registerObj(new PDFToUnicode(n + 4, 0, subset));
        // Without a CIDSet, number n+5 stays unused and appears as a free entry in the
        // cross-reference table.
        if (mGenCIDSet)
          registerObj(new PDFCIDSet(n + 5, 0, subset));
        mSubsets.put(bf, subset);
      } else if (bf instanceof Type1CustomFont) {
        Type1CustomFont t1c = (Type1CustomFont) bf;
        int n = getNewObjNo();
        font = new PDFFont(n, 0, name, t1c);
        registerObj(font);
        registerObj(new PDFFontDesc(getNewObjNo(), 0, t1c));
        registerObj(new PDFFontFile2(getNewObjNo(), 0, t1c.getPFBPath()));
      } else if (bf instanceof Type3Font) {
        font = createType3Font(name, (Type3Font) bf);
      } else if (bf instanceof Type1Font) {
        Type1Font t1 = (Type1Font) bf;
        String enc = t1.getPDFEncoding();
        // A standard font is not embedded. When getPDFEncoding is null, no encoding is named and
        // the font's built-in one applies.
        font = new PDFFont(getNewObjNo(), 0, name, "/" + t1.getLogicalName(),
                           enc == null ? null : "/" + enc);
        registerObj(font);
      } else {
        throw new IllegalArgumentException("Unsupported font: " + bf.getFullName());
      }
      mPDFFonts.put(bf, font);
    }
    // Added on every call, because each page may have its own resources.
    mCurResources.addFont(font);
    return font;
  }

  /**
   * Creates the objects of a Type 3 font: font, ToUnicode CMap, encoding, glyph procedures
   * and one stream per glyph.
   */
  protected PDFFont createType3Font(String fontName, Type3Font baseFont)
  {
    // The numbers are reserved before the objects exist, because the font refers to its encoding
    // and glyph procedures by number.
    int fontNo = getNewObjNo();
    PDFStream toUnicode = new PDFStream(getNewObjNo(), 0, PDFStream.STREAM_MEM);
    int encNo = getNewObjNo();
    int charProcNo = getNewObjNo();
    PDFFont font = new PDFFont(fontNo, 0, encNo, 0, charProcNo, 0, fontName, toUnicode, baseFont);
    registerObj(font);
    // the font writes the CMap into the stream, so the stream comes after it
    registerObj(toUnicode);
    char[] chars = baseFont.getChars();
    registerObj(new PDFFontEncoding(encNo, 0, chars, baseFont.hasMissingGlyph()));
    // One glyph stream per character, numbered after the font's other objects.
    PDFStream[] glyphs = new PDFStream[chars.length];
    for (int i = 0; i < chars.length; i++)
      glyphs[i] = new PDFStream(getNewObjNo(), 0, PDFStream.STREAM_MEM);
    PDFStream missing = baseFont.hasMissingGlyph()
      ? new PDFStream(getNewObjNo(), 0, PDFStream.STREAM_MEM) : null;
    registerObj(new PDFFontCharProc(charProcNo, 0, baseFont.getWidths(), chars, baseFont.getBBox(),
                                    baseFont.getCommands(), baseFont.getFirstChar(), glyphs,
                                    baseFont.getMissingGlyphCommand(), missing));
    // the glyph procedures fill the glyph streams when they are written
    for (int i = 0; i < glyphs.length; i++)
      registerObj(glyphs[i]);
    if (missing != null)
      registerObj(missing);
    return font;
  }

  // ------------------------------------------------------------------ document

  public void open(String filepath) throws IOException
  {
    open(new FileOutputStream(filepath));
    // Set after the call, because open(OutputStream) resets it to false.
    mOwnStream = true;
  }

  public void open(OutputStream out)
  {
    mOut = out;
    mOwnStream = false;
    // Each document numbers its objects and counts its bytes from the start.
    mCurOffset = 0;
    mLastObjNo = 0;
    mPending.clear();
    mOffsets.clear();
    // Comes before the header, because the header's version depends on the encryption chosen here.
    initDocument();
    writePDFHeader();
  }

  /** Creates catalog, page tree, info, file ID and security of a new document. */
  protected void initDocument()
  {
    mFileID = createFileID();
    if (mProps.mDoEncrypt) {
      int level = mProps.mEncryptionLevel;
      // RC4 40-bit uses revision 2 with a 40-bit key, RC4 128-bit uses revision 3, and every other
      // level uses revision 4 with AES and a 128-bit key.
      int revision = level == PDFProperties.ENC_LEVEL_RC4_40 ? 2
        : level == PDFProperties.ENC_LEVEL_RC4_128 ? 3 : 4;
      mSecurity = new PDFStandardSecurity(mProps.mUserPass, mProps.mOwnerPass, mFileID, revision,
        mProps.getPermissions(), revision == 2 ? 40 : 128, true,
        revision == 4 ? PDFStandardSecurity.ALGORITHM_AES : PDFStandardSecurity.ALGORITHM_RC4);
    } else {
      mSecurity = null;
    }
    // In a fresh document the catalog, page tree and info take numbers 1, 2 and 3.
    mRoot = new PDFCatalog(getNewObjNo(), 0);
    mPages = new PDFPages(getNewObjNo(), 0);
    mInfo = new PDFInfo(getNewObjNo(), 0);
    mRoot.addPages(mPages);
    mRoot.setViewerPreferences(mProps);
    mRoot.setPageMode(mProps.mPageMode);
    if (mLocale != null)
      mRoot.setLang(mLocale.replace('_', '-'));
    mInfo.setTitle(mProps.mDocumentTitle);
    if (mProps.mIncludeCreationAndModDate)
      mInfo.setDate(Calendar.getInstance());
    registerObj(mRoot);
    registerObj(mPages);
    registerObj(mInfo);
    if (mSecurity != null) {
      // Added directly, without registerObj, so no security handler is set on the encryption
      // dictionary.
      mEncrypt = new PDFEncrypt(getNewObjNo(), 0, mSecurity, mProps.mEncryptionLevel);
      // the encryption dictionary itself is never encrypted
      mPending.add(mEncrypt);
    } else {
      mEncrypt = null;
    }
    // With mUseOneResources, every page shares this one resources object.
    mSharedResources = mProps.mUseOneResources ? newResources() : null;
    mElemStack.clear();
    mStructRoot = null;
    if (mProps.mTaggedOutput) {
      PDFMarkInfo markInfo = new PDFMarkInfo(getNewObjNo(), 0);
      registerObj(markInfo);
      mRoot.setMarkInfo(markInfo);
      mStructRoot = new PDFStructTreeRoot(getNewObjNo(), 0);
      registerObj(mStructRoot);
      mRoot.setStructTreeRoot(mStructRoot);
      mParentTree = new PDFNumberTree(getNewObjNo(), 0);
      registerObj(mParentTree);
      mStructRoot.setParentTree(mParentTree);
      // Parent-tree keys start at 0 for each document.
      mNextParentKey = 0;
      mDocElem = new PDFStructElem(getNewObjNo(), 0, PDFStdStructureType.Document);
      mDocElem.setParent(mStructRoot);
      registerObj(mDocElem);
      mStructRoot.addElement(mDocElem);
    }
    // These caches hold object numbers of the previous document. Loaded base fonts are kept and
    // reused.
    mPDFFonts.clear();
    mSubsets.clear();
    mImages.clear();
    mLinkDests.clear();
    mOutlineCalls.clear();
    mGraphStates.clear();
    mFormXObjects.clear();
    mCurPage = null;
  }

  private byte[] createFileID()
  {
    try {
      // MD5 over clock time, nano time and the instance's identity hash gives 16 bytes that change
      // from run to run.
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(String.valueOf(System.currentTimeMillis()).getBytes("ISO-8859-1"));
      md.update(String.valueOf(System.nanoTime()).getBytes("ISO-8859-1"));
      md.update(String.valueOf(System.identityHashCode(this)).getBytes("ISO-8859-1"));
      return md.digest();
    } catch (Exception e) {
      Logger.log(e);
      // The fallback array keeps the 16-byte length the trailer ID and security use.
      return new byte[16];
    }
  }

  protected void writePDFHeader()
  {
    float version = mProps.mPDFVersion;
    // With no version given, AES-128 gets 1.6 and everything else 1.4.
    if (version <= 0)
      version = mSecurity != null && mProps.mEncryptionLevel == PDFProperties.ENC_LEVEL_AES_128 ? 1.6f : 1.4f;
    // The second line is a comment of four bytes above 127, so file tools treat the output as
    // binary.
    String header = "%PDF-" + version + EOL + "%" + new String(new char[] {0xe2, 0xe3, 0xcf, 0xd3}) + EOL;
    try {
      // ISO-8859-1 turns each character 0-255 into one byte, so the byte count is the next offset.
      byte[] b = header.getBytes("ISO-8859-1");
      mOut.write(b);
      mCurOffset = b.length;
    } catch (IOException e) {
      Logger.log(e);
    }
  }

  /** A new object number. */
  public int getNewObjNo()
  {
    // Numbers start at 1; entry 0 of the cross-reference table heads the free list.
    return ++mLastObjNo;
  }

  /** Adds an object to be written when the document closes. */
  public void registerObj(PDFObject obj)
  {
    // Encryption and compression are fixed when an object is registered; objects added to mPending
    // directly get neither.
    obj.setSecurity(mSecurity);
    obj.doCompress(mProps.mDoCompress);
    mPending.add(obj);
  }

  // writes one object now and records its offset
  private void writeObj(PDFObject obj) throws IOException
  {
    long len = obj.output(mOut);
    // An object reporting 0 bytes gets no offset and is listed as free.
    if (len > 0) {
      mOffsets.put(obj.getObjNo(), mCurOffset);
      mCurOffset += len;
    }
  }

  public void close()
  {
    // After the first close, further calls do nothing.
    if (mOut == null)
      return;
    try {
      // A document with no drawing still gets one empty page.
      if (mCurPage == null)
        newPage();
      // The last page's content stream is written before the pending objects.
      endPage();
      // Bookmarks are built now, when every destination is known, and take the highest object
      // numbers.
      createOutlines();
      // Written once every key has been handed out.
      if (mStructRoot != null)
        mStructRoot.setParentTreeNextKey(mNextParentKey);
      for (int i = 0; i < mPending.size(); i++)
        writeObj(mPending.get(i));
      mPending.clear();
      writeXRefAndTrailer();
      mOut.flush();
      if (mOwnStream)
        mOut.close();
    } catch (IOException e) {
      Logger.log(e);
    } finally {
      // Cleared even when writing fails, so later calls return at once.
      mOut = null;
    }
  }

  private void writeXRefAndTrailer() throws IOException
  {
    int size = mLastObjNo + 1;
    StringBuffer sb = new StringBuffer(size * 20 + 200);
    sb.append("xref").append(EOL).append("0 ").append(size).append(EOL);
    // free entries form a list starting at entry 0
    int[] nextFree = new int[size];
    // Walking down links each free number to the next higher free number, and the highest links
    // back to 0. For example, with 5 objects and no offset for 3, entry 0 points to 3 and entry 3
    // points to 0.
    int next = 0;
    for (int i = size - 1; i >= 0; i--) {
      if (i == 0 || !mOffsets.containsKey(i)) {
        nextFree[i] = next;
        next = i;
      }
    }
    for (int i = 0; i < size; i++) {
      Long off = mOffsets.get(i);
      // Each entry is exactly 20 bytes: 10 offset digits, a space, 5 generation digits, a space,
      // the keyword and CRLF.
      if (i > 0 && off != null)
        sb.append(pad10(off.longValue())).append(" 00000 n").append(EOL);
      else
        sb.append(pad10(nextFree[i])).append(i == 0 ? " 65535 f" : " 00001 f").append(EOL);
    }
    // Both ID elements are the same, as for a newly created file.
    String id = "<" + PDFString.dump(mFileID) + ">";
    sb.append("trailer").append(EOL).append("<<").append(EOL);
    sb.append("/Size ").append(size).append(EOL);
    sb.append("/Root ").append(mRoot.getIDString()).append("R").append(EOL);
    sb.append("/Info ").append(mInfo.getIDString()).append("R").append(EOL);
    if (mEncrypt != null)
      sb.append("/Encrypt ").append(mEncrypt.getIDString()).append("R").append(EOL);
    sb.append("/ID [").append(id).append(id).append("]").append(EOL);
    // The table starts right after the last object, so the byte count so far is its offset.
    sb.append(">>").append(EOL).append("startxref").append(EOL).append(mCurOffset).append(EOL);
    sb.append("%%EOF").append(EOL);
    mOut.write(sb.toString().getBytes("ISO-8859-1"));
  }

  private static String pad10(long v)
  {
    String s = String.valueOf(v);
    // For example, 1234 becomes "0000001234".
    return "0000000000".substring(s.length()) + s;
  }

  // ------------------------------------------------------------------ pages

  private PDFResources newResources()
  {
    PDFResources res = new PDFResources(getNewObjNo(), 0);
    registerObj(res);
    return res;
  }

  public void newPage()
  {
    newPage(mPageWidth, mPageHeight);
  }

  public void newPage(float width, float height)
  {
    // The previous page is written out first.
    endPage();
    mPageWidth = width;
    mPageHeight = height;
    mCurResources = mSharedResources != null ? mSharedResources : newResources();
    mCurPage = new PDFPage(getNewObjNo(), 0, mPages, mCurResources);
    mCurPage.setPageSize(width, height);
    mPages.addPage(mCurPage);
    registerObj(mCurPage);
    // The content stream is not registered: endPage writes it, so it needs its own security and
    // compression settings.
    mCurContents = new PDFStream(getNewObjNo(), 0, PDFStream.STREAM_MEM);
    mCurContents.setSecurity(mSecurity);
    mCurContents.doCompress(mProps.mDoCompress);
    mCurPage.addContents(mCurContents);
    // A q/Q pair never spans pages.
    mStateStack.clear();
    if (mStructRoot != null) {
      mPageParents = new PDFArray(getNewObjNo(), 0);
      registerObj(mPageParents);
      // This key maps to the page's array of marked-content parents, whose index is the MCID.
      mCurPage.setStructParent(mNextParentKey);
      mParentTree.addToNums(mNextParentKey++, mPageParents.getIDString() + "R");
      mCurPage.setTabs(PDFPage.TABS_STRUCTURE);
    }
    // a page starts in the default graphics state; carry the drawing settings over
    if (mColorOps != null)
      emit(mColorOps);
    // A width of 1 is the PDF default and needs no operator.
    if (mLineWidth != 1f)
      emit(f(mLineWidth) + " w");
    if (mDashOps != null)
      emit(mDashOps);
  }

  // writes the content stream of the page that ends
  private void endPage()
  {
    if (mCurContents == null)
      return;
    // An open form object ends first, so the page stream, not the form object, is written as the
    // page's content.
    if (mCurrentFormXObject != null)
      endDrawObject();
    // Unclosed "q" operators are closed so the page stream is balanced.
    while (!mStateStack.isEmpty())
      restoreState();
    try {
      writeObj(mCurContents);
    } catch (IOException e) {
      Logger.log(e);
    }
    // Null marks that no page is open; the next drawing call opens one.
    mCurContents = null;
  }

  private void checkPage()
  {
    // Drawing before any newPage opens a page at the current size.
    if (mCurContents == null)
      newPage();
  }

  private void emit(String ops)
  {
    checkPage();
    mCurContents.appendL(ops);
  }

  // a drawing setting: written to an open page; a new page starts with the settings made
  private void emitState(String ops)
  {
    // Without an open page the setting is only recorded; newPage replays it instead of opening a
    // page here.
    if (mCurContents != null)
      emit(ops);
  }

  // saves the graphics state, in the stream and in the tracked values
  private void saveState()
  {
    // The tracked values are pushed with "q" so restoreState can bring them back.
    mStateStack.add(new Object[] {mColorOps, Float.valueOf(mLineWidth), mDashOps});
    emit("q");
  }

  private void restoreState()
  {
    // A surplus restore is ignored, so no unbalanced "Q" is written.
    if (mStateStack.isEmpty())
      return;
    Object[] s = mStateStack.remove(mStateStack.size() - 1);
    mColorOps = (String) s[0];
    mLineWidth = ((Float) s[1]).floatValue();
    mDashOps = (String) s[2];
    emit("Q");
  }

  // ------------------------------------------------------------------ coordinates

  public void setCoordinateSystem(int coordinateSystem)
  {
    mCoordinateSystem = coordinateSystem;
  }

  private float py(float y)
  {
    // For example, with a page height of 792, y 100 becomes 692.
    return mCoordinateSystem == UPPER_LEFT ? mPageHeight - y : y;
  }

  // PDF y of the lower edge of a rectangle
  private float rectY(float y, float height)
  {
    // For example, y 100 and height 50 on a 792 page give a lower edge of 642.
    return mCoordinateSystem == UPPER_LEFT ? mPageHeight - y - height : y;
  }

  private static String f(float v)
  {
    // Whole numbers are written without decimals: 12.0 becomes "12".
    if (v == (int) v)
      return String.valueOf((int) v);
    // Rounds to 3 decimals, so 0.12345 becomes "0.123" and 2.9999 becomes "3".
    String s = String.valueOf(Math.round(v * 1000) / 1000.0);
    // PDF numbers have no exponent, so values of 1e7 and more, which toString writes in E form,
    // are written in full.
    if (s.indexOf('E') >= 0)
      s = new java.math.BigDecimal(v).setScale(3, java.math.RoundingMode.HALF_UP).toPlainString();
    return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
  }

  // ------------------------------------------------------------------ text

  public void setTextPosition(float x, float y)
  {
    mTextX = x;
    mTextY = y;
    mLineStartX = x;
  }

  public void setTextLineHeight(float lineheight)
  {
    mLineHeight = lineheight;
  }

  /** Moves the text position to the start of the next line. */
  public void newLine()
  {
    mTextX = mLineStartX;
    // Moves down the page in both systems: y grows with UPPER_LEFT and shrinks with LOWER_LEFT.
    mTextY += mCoordinateSystem == UPPER_LEFT ? mLineHeight : -mLineHeight;
  }

  /**
   * Draws a text at the text position with the current font and colour; the position moves
   * on by the text's width.
   */
  public void drawText(String str)
  {
    if (str == null || str.length() == 0)
      return;
    // Without a font set, Helvetica 12 is used and kept.
    if (mFont == null)
      mFont = getFont("Helvetica", 0, 12f);
    checkPage();
    BaseFont bf = mFont.getBaseFont();
    // Must come before encodeText, which reads the TrueType subset that getPDFFont creates.
    PDFFont font = getPDFFont(bf);
    String text = encodeText(bf, str);
    // Tm sets the position absolutely in each call, so no text state carries over between calls.
    emitMarked("BT " + font.getFontDisplayName() + " " + f(mFont.getSize()) + " Tf 1 0 0 1 "
               + f(mTextX) + " " + f(py(mTextY)) + " Tm " + text + " Tj ET");
    // Only x advances; newLine moves down.
    mTextX += bf.getWidth(str, mFont.getSize());
  }

  /** A text as a PDF string operand for a font: hex glyph codes or a literal string. */
  String encodeText(BaseFont bf, String str)
  {
    if (bf instanceof TrueTypeFont) {
      PDFTTFSubset subset = mSubsets.get(bf);
      StringBuffer sb = new StringBuffer("<");
      // Works by code point, so a surrogate pair is encoded as one character.
      for (int i = 0; i < str.length(); ) {
        int cp = str.codePointAt(i);
        int n = Character.charCount(cp);
        // With a replacement glyph set, characters the font lacks are written as that 4-digit
        // glyph code.
        if (mMissingChar != 0 && !bf.glyphExists(cp))
          sb.append(String.format("%04X", mMissingChar));
        else
          sb.append(subset.addString(str.substring(i, i + n)));
        i += n;
      }
      return sb.append(">").toString();
    } else if (bf instanceof Type3Font) {
      return "<" + ((Type3Font) bf).addString(str) + ">";
    }
    return "(" + encodeSingleByte(bf, str) + ")";
  }

  // a text in the font's one-byte encoding, escaped for a literal string
  private static String encodeSingleByte(BaseFont bf, String str)
  {
    byte[] b;
    if (bf instanceof Type1Font && ((Type1Font) bf).getPDFEncoding() == null) {
      // Symbol and ZapfDingbats use their built-in encodings
      b = new byte[str.length()];
      // Only the low byte of each char is kept.
      for (int i = 0; i < b.length; i++)
        b[i] = (byte) str.charAt(i);
    } else {
      b = str.getBytes(WIN_ANSI);
    }
    try {
      // Escapes the bytes that would end or break a literal string.
      return new String(PDFString.escape(b), "ISO-8859-1");
    } catch (IOException e) {
      Logger.log(e);
      return "";
    }
  }

  // ------------------------------------------------------------------ graphics

  public void setGray(float level)
  {
    // Sets fill (g) and stroke (G) together.
    mColorOps = f(level) + " g " + f(level) + " G";
    emitState(mColorOps);
  }

  /**
   * Sets the stroke and fill colour; with a destination colour space (an output intent's
   * profile) the colour is given in that space: gray, RGB or CMYK.
   */
  public void setColor(float r, float g, float b)
  {
    mColorOps = colorOps(r, g, b, true) + " " + colorOps(r, g, b, false);
    emitState(mColorOps);
  }

  /** The operator setting an RGB colour for filling (or stroking), in the destination space. */
  String colorOps(float r, float g, float b, boolean fill)
  {
    // The number of components the space returns picks the operator: 1 gives "g", 4 gives "k" and
    // 3 gives "rg". For example, red fill in device RGB is "1 0 0 rg".
    float[] c = mDestCS == null ? new float[] {r, g, b} : mDestCS.fromRGB(new float[] {r, g, b});
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < c.length; i++)
      sb.append(f(c[i])).append(' ');
    String op = c.length == 1 ? "g" : c.length == 4 ? "k" : "rg";
    // Upper case sets the stroking colour.
    return sb.append(fill ? op : op.toUpperCase()).toString();
  }

  public void setColor(int r, int g, int b)
  {
    // For example, 128 becomes about 0.502.
    setColor(r / 255f, g / 255f, b / 255f);
  }

  public void setLineWidth(float width)
  {
    mLineWidth = width;
    emitState(f(width) + " w");
  }

  public void setDashPattern(int[] dashpat, int phase)
  {
    StringBuffer sb = new StringBuffer("[");
    for (int i = 0; dashpat != null && i < dashpat.length; i++)
      sb.append(i > 0 ? " " : "").append(dashpat[i]);
    // For example, [3, 2] with phase 0 gives "[3 2] 0 d"; null gives "[] 0 d", a solid line.
    mDashOps = sb.append("] ").append(phase).append(" d").toString();
    emitState(mDashOps);
  }

  public void drawLine(float x0, float y0, float x1, float y1)
  {
    emitArtifact(f(x0) + " " + f(py(y0)) + " m " + f(x1) + " " + f(py(y1)) + " l S");
  }

  public void drawRect(float x, float y, float width, float height)
  {
    // The "re" operator takes the lower-left corner, hence rectY.
    emitArtifact(f(x) + " " + f(rectY(y, height)) + " " + f(width) + " " + f(height) + " re S");
  }

  public void fillRect(float x, float y, float width, float height)
  {
    emitArtifact(f(x) + " " + f(rectY(y, height)) + " " + f(width) + " " + f(height) + " re f");
  }

  private String path(float[] x, float[] y, int numPoints)
  {
    StringBuffer sb = new StringBuffer();
    // The first point starts the path with "m", and every later one adds a line with "l".
    for (int i = 0; i < numPoints; i++)
      sb.append(f(x[i])).append(' ').append(f(py(y[i]))).append(i == 0 ? " m " : " l ");
    return sb.toString();
  }

  public void drawPath(float[] x, float[] y, int numPoints)
  {
    if (numPoints > 0)
      emitArtifact(path(x, y, numPoints) + "S");
  }

  public void fillPath(float[] x, float[] y, int numPoints)
  {
    // "h" closes the path back to its first point before filling.
    if (numPoints > 0)
      emitArtifact(path(x, y, numPoints) + "h f");
  }

  public void fillPathEO(float[] x, float[] y, int numPoints)
  {
    if (numPoints > 0)
      emitArtifact(path(x, y, numPoints) + "h f*");
  }

  /** Clips the following drawing to a rectangle until endClip. */
  public void startClip(float llx, float lly, float width, float height)
  {
    // Saving first lets endClip's "Q" remove the clip.
    saveState();
    // "W n" sets the clip without painting the rectangle.
    emit(f(llx) + " " + f(rectY(lly, height)) + " " + f(width) + " " + f(height) + " re W n");
  }

  public void endClip()
  {
    restoreState();
  }

  /**
   * Rotates the following drawing counterclockwise by angle degrees around the centre point,
   * then moves it by moveX, moveY; until endRotation.
   */
  public void startRotation(float angle, float centerX, float centerY, float moveX, float moveY)
  {
    double a = Math.toRadians(angle);
    float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
    float cx = centerX, cy = py(centerY);
    // With UPPER_LEFT a positive moveY goes down, which is negative in PDF space.
    float mx = moveX, my = mCoordinateSystem == UPPER_LEFT ? -moveY : moveY;
    // e and g keep the centre in place and then add the move. For example, 90 degrees about (100,
    // 700) gives e 800 and g 600, so the centre maps to itself.
    float e = cx + mx - (cos * cx - sin * cy);
    float g = cy + my - (sin * cx + cos * cy);
    saveState();
    emit(f(cos) + " " + f(sin) + " " + f(-sin) + " " + f(cos) + " " + f(e) + " " + f(g) + " cm");
  }

  public void endRotation()
  {
    restoreState();
  }

  /**
   * The name (without slash) of a graphics state with these opacities, created on first use;
   * GS11 is the opaque one.
   */
  public String createGraphState(float strokeOpacity, float fillOpacity)
  {
    if (!mTransparencySupported) {
      // Without transparency, every request yields the opaque state GS11.
      strokeOpacity = 1f;
      fillOpacity = 1f;
    }
    // One object per pair of opacities, for example "0.5/1.0".
    String key = strokeOpacity + "/" + fillOpacity;
    PDFExtGState gs = mGraphStates.get(key);
    if (gs == null) {
      // Other states are numbered from 12 up by the count made so far, so names never repeat.
      String name = strokeOpacity == 1f && fillOpacity == 1f ? "GS11" : "GS" + (mGraphStates.size() + 12);
      gs = new PDFExtGState(getNewObjNo(), 0);
      gs.setName("/" + name);
      gs.setStrokeOpacity(strokeOpacity);
      gs.setFillOpacity(fillOpacity);
      registerObj(gs);
      mGraphStates.put(key, gs);
    }
    // Ensures a page, and so mCurResources, exists.
    checkPage();
    mCurResources.addExtGState(gs);
    return gs.getName().substring(1);
  }

  /**
   * Adds a shading (with its function objects) to the document and the current resources.
   * @return its resource name, with the slash
   */
  String addShading(PDFShading shading, PDFFunction[] functions)
  {
    // Functions are registered before the shading that refers to them.
    for (int i = 0; i < functions.length; i++)
      registerObj(functions[i]);
    registerObj(shading);
    // Named after its object number, which is unique in the document.
    String name = "/Sh" + shading.getObjNo();
    checkPage();
    mCurResources.addShading(shading.getIDString(), name);
    return name;
  }

  /** Whether gradients are drawn in one colour (pdf-dvt-no-opacity-no-gradient-shading). */
  boolean noGradientShading()
  {
    return mProps.mNoOpacityGradientShading;
  }

  // ------------------------------------------------------------------ images

  public Image getImage(String uri)
  {
    ImageReference ref = mImages.get(uri);
    // Images loaded from a URI are cached by URI; byte-array images are not, and each call makes a
    // new image object.
    if (ref != null)
      return ref;
    ImageReader reader = new ImageReader();
    if (!reader.load(uri)) {
      Logger.log("Cannot load image " + uri, Logger.ERROR);
      return null;
    }
    ref = createImage(uri, reader);
    if (ref != null)
      mImages.put(uri, ref);
    return ref;
  }

  public Image getImage(byte[] buffer)
  {
    ImageReader reader = new ImageReader();
    if (buffer == null || !reader.load(buffer)) {
      Logger.log("Cannot read image data", Logger.ERROR);
      return null;
    }
    return createImage(null, reader);
  }

  private ImageReference createImage(String uri, ImageReader reader)
  {
    int w = reader.getWidth(), h = reader.getHeight();
    PDFImage img = new PDFImage(getNewObjNo(), 0, "/Im" + (++mImageCount), w, h, reader.getFormat());
    if (reader.getFormat() == ImageReader.FORMAT_JPEG) {
      // JPEG data is embedded as it is; other formats are decoded to RGB.
      img.setJPEGData(reader.getBytes());
    } else {
      byte[] rgb = reader.getRGBData();
      if (rgb == null)
        return null;
      img.setRGBData(rgb);
      byte[] alpha = alpha(reader);
      // A soft mask is added only when transparency is supported and the PNG has non-opaque
      // pixels.
      if (alpha != null && mTransparencySupported) {
        PDFSoftMaskImage mask = new PDFSoftMaskImage(getNewObjNo(), 0, w, h, alpha);
        img.setSMask(mask);
        registerObj(mask);
      }
    }
    registerObj(img);
    return new ImageReference(uri, reader.getFormat(), w, h, reader.getXResolution(),
                              reader.getYResolution(), img);
  }

  // the alpha channel of a PNG image, null if it is opaque or not a PNG
  private static byte[] alpha(ImageReader reader)
  {
    if (reader.getFormat() != ImageReader.FORMAT_PNG)
      return null;
    try {
      BufferedImage bi = ImageIO.read(new ByteArrayInputStream(reader.getBytes()));
      if (bi == null || !bi.getColorModel().hasAlpha())
        return null;
      int w = bi.getWidth(), h = bi.getHeight();
      byte[] a = new byte[w * h];
      boolean opaque = true;
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          // The top byte of the ARGB value, read unsigned, is the alpha value from 0 to 255.
          int v = bi.getRGB(x, y) >>> 24;
          a[y * w + x] = (byte) v;
          opaque &= v == 255;
        }
      }
      // An image whose pixels are all 255 needs no mask.
      return opaque ? null : a;
    } catch (IOException e) {
      Logger.log(e);
      return null;
    }
  }

  /** Adds an image to the resources of the current page. */
  void addImageResource(ImageReference ref)
  {
    checkPage();
    mCurResources.addXObject(ref.getIDString(), ref.getName());
  }

  public void drawImage(float x, float y, float width, float height, Image image)
  {
    // Images not made by this generator are ignored.
    if (!(image instanceof ImageReference))
      return;
    ImageReference ref = (ImageReference) image;
    addImageResource(ref);
    // "cm" scales the unit image square to the box at its lower-left corner; "q" and "Q" keep the
    // matrix local.
    emitMarked("q " + f(width) + " 0 0 " + f(height) + " " + f(x) + " " + f(rectY(y, height))
               + " cm " + ref.getName() + " Do Q");
  }

  /**
   * Draws an SVG document (its markup, or the URI of a file holding it) scaled into the box.
   */
  public void drawSVG(float x, float y, float width, float height, String svg)
  {
    if (svg == null)
      return;
    try {
      // A string that does not start with "<" after trimming is taken as a URI and read as UTF-8.
      if (!svg.trim().startsWith("<")) {
        java.io.InputStream in = oracle.xdo.common.net.URLFactory.createURL(svg).openStream();
        try {
          svg = new String(in.readAllBytes(), "UTF-8");
        } finally {
          in.close();
        }
      }
      checkPage();
      emitMarked(new PDFSVGRenderer(this).render(svg, x, rectY(y, height), width, height));
    } catch (Exception e) {
      // A failing SVG is logged and nothing is drawn.
      Logger.log(e);
    }
  }

  /**
   * Embeds Flash content as a rich media annotation over the box (Adobe extension level 3),
   * played when the page opens.
   */
  public void drawFlash(float x, float y, float width, float height, byte[] flash)
  {
    if (flash == null)
      return;
    checkPage();
    PDFStream file = new PDFStream(getNewObjNo(), 0, PDFStream.STREAM_MEM);
    // "#2F" is the escaped "/" in a PDF name.
    file.setAdditionalEntries("/Type /EmbeddedFile /Subtype /application#2Fx-shockwave-flash"
                              + " /Params << /Size " + flash.length + " >>");
    file.append(flash);
    registerObj(file);
    // The file name is built from the object number, so each embedded file has its own name.
    addAnnot(new RichMediaAnnot(annotRect(x, y, width, height), file, "flash" + file.getObjNo() + ".swf"));
    mRoot.setExtensions("/ADBE << /BaseVersion /1.7 /ExtensionLevel 3 >>");
  }

  /** A rich media annotation playing an embedded Flash file. */
  private class RichMediaAnnot extends PDFAnnot
  {
    private float[] mRect;
    private PDFStream mFile;
    private String mName;

    RichMediaAnnot(float[] rect, PDFStream file, String name)
    {
      mObjNo = getNewObjNo();
      mGenNo = 0;
      mRect = rect;
      mFile = file;
      mName = name;
    }

    private void printFileSpec()
    {
      print("<< /Type /Filespec /F (");
      printS(mName);
      print(") /EF << /F " + mFile.getIDString() + "R >> >>");
    }

    public long output(OutputStream out) throws IOException
    {
      printL(getIDString() + "obj");
      // The print flag is always added so the annotation also prints.
      printL("<< /Type /Annot /Subtype /RichMedia /F " + (getFlag() | ANNOT_FLAG_PRINT));
      printL("/Rect [" + f(mRect[0]) + " " + f(mRect[1]) + " " + f(mRect[2]) + " " + f(mRect[3]) + "]");
      print("/RichMediaContent << /Assets << /Names [(");
      printS(mName);
      print(") ");
      printFileSpec();
      print("] >> /Configurations [<< /Type /RichMediaConfiguration /Subtype /Flash /Instances [");
      print("<< /Type /RichMediaInstance /Subtype /Flash /Asset ");
      printFileSpec();
      printL(" >>] >>] >>");
      // /PO starts the content when the page opens.
      printL("/RichMediaSettings << /Activation << /Condition /PO >> >>");
      if (mStructParent != -1)
        printL("/StructParent " + mStructParent);
      printL(">>");
      printL("endobj");
      byte[] bytes = getBytes();
      out.write(bytes);
      // The returned length lets writeObj record the annotation's offset.
      return bytes.length;
    }
  }

  // ------------------------------------------------------------------ form objects

  /**
   * Following drawing goes into a form XObject named handle, the size of the current page,
   * until endDrawObject; drawObject paints it. If pageObj has room, its first element gets
   * the form object.
   *
   * @param objNo object number to use for the form object, or 0 for a new one
   */
  public void startDrawObject(String handle, Object[] pageObj, int objNo)
  {
    checkPage();
    // Only one form object is open at a time, so an open one ends first.
    if (mCurrentFormXObject != null)
      endDrawObject();
    // the form object has no resources of its own: the fonts and images it uses are those of
    // the page it is drawn on
    mCurrentFormXObject = new PDFFormXObject(objNo > 0 ? objNo : getNewObjNo(), 0, "/" + handle,
                                             mPageWidth, mPageHeight, null, null);
    if (pageObj != null && pageObj.length > 0)
      pageObj[0] = mCurrentFormXObject;
    // emit now writes into the form object until endDrawObject brings the page stream back.
    mSavedContents = mCurContents;
    mCurContents = mCurrentFormXObject;
  }

  public void endDrawObject()
  {
    if (mCurrentFormXObject == null)
      return;
    // Registered only when finished, so it is written at close with all its content.
    registerObj(mCurrentFormXObject);
    // Stored without the slash, the same as the handle drawObject looks up.
    mFormXObjects.put(mCurrentFormXObject.getName().substring(1), mCurrentFormXObject);
    mCurContents = mSavedContents;
    mCurrentFormXObject = null;
  }

  /** Paints a form object made with startDrawObject, moved by x, y. */
  public void drawObject(String handle, float x, float y)
  {
    PDFFormXObject fxo = mFormXObjects.get(handle);
    // An unknown handle draws nothing.
    if (fxo == null)
      return;
    checkPage();
    mCurResources.addFormXObject(fxo);
    // With UPPER_LEFT a positive y moves the object down.
    emit("q 1 0 0 1 " + f(x) + " " + f(mCoordinateSystem == UPPER_LEFT ? -y : y) + " cm "
         + fxo.getName() + " Do Q");
  }

  // ------------------------------------------------------------------ tagged output

  /** The structure type of an area, or null for areas that only lay out others. */
  private static PDFStdStructureType structType(LayoutArea area)
  {
    switch (area) {
      case BLOCK: return PDFStdStructureType.P;
      case BLOCK_CONTAINER: return PDFStdStructureType.Div;
      case INLINE: case LEADER: case PAGE_NUMBER: return PDFStdStructureType.Span;
      case BASIC_LINK: return PDFStdStructureType.Link;
      case LIST_BLOCK: return PDFStdStructureType.L;
      case LIST_ITEM: return PDFStdStructureType.LI;
      case LIST_ITEM_LABEL: return PDFStdStructureType.Lbl;
      case LIST_ITEM_BODY: return PDFStdStructureType.LBody;
      case TABLE: return PDFStdStructureType.Table;
      case TABLE_HEADER: return PDFStdStructureType.THead;
      case TABLE_BODY: return PDFStdStructureType.TBody;
      case TABLE_FOOTER: return PDFStdStructureType.TFoot;
      case TABLE_ROW: return PDFStdStructureType.TR;
      case TABLE_CELL: return PDFStdStructureType.TD;
      case INSTREAM_FOREIGN_OBJECT: case EXTERNAL_GRAPHIC: return PDFStdStructureType.Figure;
      case FOOTNOTE: return PDFStdStructureType.Note;
      // Areas without a meaning of their own (page, region, line and so on) get no element.
      default: return null;
    }
  }

  /**
   * With pdf-tagged-output, an area that carries meaning opens a structure element inside the
   * one open before; the text and images drawn until endLayoutArea are its content. The ALT
   * attribute gives its alternative text, BBOX (left, top, right, bottom) a figure's box.
   */
  public void beginLayoutArea(LayoutArea area, Properties attrs)
  {
    if (mStructRoot == null)
      return;
    PDFStdStructureType type = structType(area);
    PDFStructElem elem = null;
    if (type != null) {
      PDFStructElem parent = currentElem();
      // Top-level elements hang under the Document element.
      if (parent == null)
        parent = mDocElem;
      elem = new PDFStructElem(getNewObjNo(), 0, type);
      elem.setParent(parent);
      parent.addElement(elem);
      if (attrs != null) {
        Object alt = attrs.get(LayoutAttributes.ALT);
        if (alt != null)
          elem.setAlt(alt.toString());
        Object bbox = attrs.get(LayoutAttributes.BBOX);
        if (bbox instanceof float[] && type == PDFStdStructureType.Figure) {
          float[] b = (float[]) bbox;
          // The y values go through py, so the lower edge comes from b[3] and the upper from b[1].
          elem.setAttributes("<< /O /Layout /BBox [" + f(b[0]) + " " + f(py(b[3])) + " " + f(b[2])
                             + " " + f(py(b[1])) + "] >>");
        }
      }
      registerObj(elem);
    }
    // Null is pushed too, so each endLayoutArea pops exactly the entry its beginLayoutArea pushed.
    mElemStack.add(elem);
  }

  public void endLayoutArea(LayoutArea area)
  {
    if (!mElemStack.isEmpty())
      mElemStack.remove(mElemStack.size() - 1);
  }

  // the innermost open structure element, or null
  private PDFStructElem currentElem()
  {
    for (int i = mElemStack.size() - 1; i >= 0; i--) {
      if (mElemStack.get(i) != null)
        return mElemStack.get(i);
    }
    return null;
  }

  // content of the open structure element (the document when none is open)
  private void emitMarked(String ops)
  {
    checkPage();
    // Inside a form object nothing is marked, because MCIDs belong to a page's content stream.
    if (mStructRoot == null || mCurrentFormXObject != null) {
      emit(ops);
      return;
    }
    PDFStructElem elem = currentElem();
    if (elem == null)
      elem = mDocElem;
    // The MCID equals the element's position in the page's parent array, which is how readers find
    // the element.
    int mcid = mPageParents.size();
    mPageParents.addElement(elem.getIDString() + "R");
    // An element records the first page it has content on. Content on other pages is referenced
    // through an MCR dictionary naming that page.
    if (elem.getPage() == null)
      elem.setPage(mCurPage);
    if (elem.getPage() == mCurPage)
      elem.addElement(Integer.valueOf(mcid));
    else
      elem.addElement("<< /Type /MCR /Pg " + mCurPage.getIDString() + "R /MCID " + mcid + " >>");
    emit("/" + elem.getType().getName() + " << /MCID " + mcid + " >> BDC " + ops + " EMC");
  }

  // graphics that are no content of the structure (rules, borders, backgrounds)
  private void emitArtifact(String ops)
  {
    // Artifacts are skipped by assistive readers.
    if (mStructRoot == null || mCurrentFormXObject != null)
      emit(ops);
    else
      emit("/Artifact BMC " + ops + " EMC");
  }

  // ------------------------------------------------------------------ links and outlines

  /** A link annotation to a destination or a URI. */
  private class LinkAnnot extends PDFAnnot
  {
    private float[] mRect;
    private String mLinkID;
    private String mURI;

    LinkAnnot(float[] rect, String linkID, String uri, int flag)
    {
      mObjNo = getNewObjNo();
      mGenNo = 0;
      mRect = rect;
      mLinkID = linkID;
      mURI = uri;
      setFlag(flag);
    }

    public long output(OutputStream out) throws IOException
    {
      printL(getIDString() + "obj");
      // "/Border [0 0 0]" draws no visible frame.
      printL("<< /Type /Annot /Subtype /Link /Border [0 0 0] /F " + getFlag());
      printL("/Rect [" + f(mRect[0]) + " " + f(mRect[1]) + " " + f(mRect[2]) + " " + f(mRect[3]) + "]");
      if (mURI != null) {
        print("/A << /S /URI /URI (");
        // Encrypted first, then escaped, because the encrypted bytes can contain parentheses and
        // backslashes.
        printB(PDFString.escape(encrypt(mURI.getBytes("ISO-8859-1"))));
        printL(") >>");
      } else {
        PDFLinkDest dest = mLinkDests.get(mLinkID);
        // A missing destination is logged, and the link is written without /Dest.
        if (dest == null)
          Logger.log("Link destination not found: " + mLinkID, Logger.EVENT);
        else if (dest.getUsePDFNameDest())
          printL("/Dest /" + PDFLinkDest.toName(mLinkID));
        else
          printL("/Dest " + dest.getIDString() + "R");
      }
      if (mStructParent != -1)
        printL("/StructParent " + mStructParent);
      printL(">>");
      printL("endobj");
      byte[] bytes = getBytes();
      out.write(bytes);
      return bytes.length;
    }
  }

  private float[] annotRect(float x, float y, float width, float height)
  {
    // For example, y 100 and height 20 on a 792 page give [x 672 x+width 692].
    float lly = rectY(y, height);
    return new float[] {x, lly, x + width, lly + height};
  }

  private void addAnnot(PDFAnnot annot)
  {
    checkPage();
    registerObj(annot);
    mCurPage.addAnnot(annot);
    PDFStructElem elem = currentElem();
    if (elem != null) {
      // the annotation belongs to the open element (a Link) through an object reference
      PDFObjectReference objr = new PDFObjectReference(getNewObjNo(), 0, annot.getIDString());
      // The object reference ties the annotation to the open element, for example a Link.
      objr.setPageID(mCurPage.getIDString());
      registerObj(objr);
      elem.addElement(objr);
      // The annotation's key comes from the same counter as page keys, so keys stay unique.
      annot.setStructParent(mNextParentKey);
      mParentTree.addToNums(mNextParentKey++, elem.getIDString() + "R");
    }
  }

  public void setLinkSrc(String linkID, float x, float y, float width, float height,
                         int usePdfNamedDest)
  {
    setLinkSrc(linkID, x, y, width, height, usePdfNamedDest, 0);
  }

  /** A link area on the current page to the destination linkID (setLinkDest). */
  public void setLinkSrc(String linkID, float x, float y, float width, float height,
                         int usePdfNamedDest, int flag)
  {
    addAnnot(new LinkAnnot(annotRect(x, y, width, height), linkID, null, flag));
  }

  /** A destination on the current page; the first one given for a link ID is kept. */
  public void setLinkDest(String linkID, float x, float y, int usePdfNamedDest)
  {
    // A null ID, or one already given, is ignored.
    if (linkID == null || mLinkDests.containsKey(linkID))
      return;
    checkPage();
    // Only y is converted, so x is kept as given.
    PDFLinkDest dest = new PDFLinkDest(getNewObjNo(), 0, linkID, mCurPage, x, py(y),
                                       usePdfNamedDest != 0);
    registerObj(dest);
    mLinkDests.put(linkID, dest);
    mRoot.addLinkDest(dest);
  }

  public void setLinkURI(float x, float y, float width, float height, String uri)
  {
    setLinkURI(x, y, width, height, uri, 0);
  }

  public void setLinkURI(float x, float y, float width, float height, String uri, int flag)
  {
    addAnnot(new LinkAnnot(annotRect(x, y, width, height), null, uri, flag));
  }

  /**
   * A bookmark. Its parent is the one with parentID, or the top level.
   *
   * @param style   1 bold, 2 italic
   * @param color   0xRRGGBB, or -1 for the default
   * @param internalDest link ID of a destination (setLinkDest), or null
   * @param uriDest URI to open, used when internalDest is null
   * @param open    2 to show the bookmark closed
   */
  public void newOutline(String thisID, String parentID, String text, int style, int color,
                         String internalDest, String uriDest, int open, int usePdfNamedDest)
  {
    // made when the document closes, when all destinations are known
    mOutlineCalls.add(new Object[] {thisID, parentID, text, Integer.valueOf(style),
      Integer.valueOf(color), internalDest, uriDest, Integer.valueOf(open),
      Integer.valueOf(usePdfNamedDest)});
  }

  // the outline objects of the newOutline calls, in their order
  private void createOutlines()
  {
    if (mOutlineCalls.isEmpty())
      return;
    PDFOutline root = new PDFOutline(getNewObjNo(), 0, null, null, null, null);
    registerObj(root);
    mRoot.addOutline(root);
    HashMap<String, PDFOutline> outlines = new HashMap<String, PDFOutline>();
    for (Object[] c : mOutlineCalls) {
      String thisID = (String) c[0], parentID = (String) c[1], internalDest = (String) c[5];
      boolean named = ((Integer) c[8]).intValue() != 0;
      // Parents must come before their children; an unknown or null parent puts the bookmark at
      // the top level.
      PDFOutline parent = parentID == null ? null : outlines.get(parentID);
      if (parent == null)
        parent = root;
      PDFLinkDest dest = internalDest == null ? null : mLinkDests.get(internalDest);
      if (dest == null && internalDest != null) {
        // A named destination with no known target is still written by name, through an object
        // that is never registered.
        if (named)
          dest = new PDFLinkDest(0, 0, internalDest, null, 0, 0, true);
        else
          Logger.log("Bookmark destination not found: " + internalDest, Logger.EVENT);
      }
      String text = (String) c[2];
      // A null title is written as an empty one.
      PDFOutline outline = new PDFOutline(getNewObjNo(), 0, text == null ? "" : text, dest,
                                          (String) c[6], parent);
      outline.setFontStyle(((Integer) c[3]).intValue());
      outline.setTitleColor(((Integer) c[4]).intValue());
      outline.setShowContent(((Integer) c[7]).intValue());
      registerObj(outline);
      // A bookmark without an ID cannot be a parent.
      if (thisID != null)
        outlines.put(thisID, outline);
    }
    // Links between parents, children and siblings are set once every bookmark exists.
    root.resolveRelations();
    mOutlineCalls.clear();
  }
}
