package oracle.xdo.generator.pdf.pdfa;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.FileInputStream;
import java.io.IOException;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.Type3Font;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.PDFString;
import oracle.xdo.generator.pdf.PDFFont;
import oracle.xdo.generator.pdf.PDFGenerator;
import oracle.xdo.generator.pdf.PDFOutputIntent;
import oracle.xdo.generator.pdf.PDFResources;
import oracle.xdo.generator.pdf.PDFStream;

/**
 * PDF/A generator.
 * This class perform the same function as {@link PDFGenerator} class except that the output
 * PDF file is constrained to be a valid PDF/A file and errors are reported if some restrictions
 * will be violated due to a wrong usage.
 */
public class PDFAGenerator extends PDFGenerator
{
  private PDFAMetadata mMetadata;
  private int mVersionNumber = 1;

  /**
   * Starts from PDFAProperties so the PDF/A defaults and checks apply. CIDSet and CIDToGIDMap are
   * always written for embedded CID fonts, and transparency stays off until initDocument finds a
   * version above 1.
   */
  public PDFAGenerator()
  {
    super(new PDFAProperties());
    mGenCIDSet = true;
    mGenCIDToGIDMap = true;
    mTransparencySupported = false;
  }

  @Override
  protected void initDocument()
  {
    mMetadata = null;
    PDFAProperties props = (PDFAProperties)mProps;
    super.initDocument();
    // Read after super.initDocument() so that any properties applied during base initialization
    // are reflected. The same value also drives the header, graph states, form resources and Type3
    // resources.
    mVersionNumber = ((PDFAProperties) mProps).getPDFAVersionNumber();

    if (mVersionNumber != 1) {
      // for PDF/A-2 and 3, we may use transparency. We won't use alpha values
      // in blending mode in this PDF generator but we may use
      // ExtGState dictionary to control transparency such as LW. and CAP.
      mTransparencySupported = true;
      // Versions 2 and 3 also change the missing-character code to 0xffff; version 1 keeps the
      // inherited value.
      mMissingChar = 0xffff;
    }

    //add metadata
    PDFAMetadata metadata = new PDFAMetadata(getNewObjNo(), 0);
    // Must run after super.initDocument(), which sets up mInfo and mFileID, and both are read
    // here.
    metadata.setInfo(mInfo);

    // metadata should have fileID that is identical to that in the trailer.
    // If user specified file identifiers, use them.
    if (props.mFileID != null) {
      // A comma-separated value gives several identifiers, e.g. "a,b" gives two rdf:li entries.
      // Nothing checks that they match the trailer ID.
      metadata.setIdentifier(props.mFileID.split(","));
    } else {
      // if they are not specified, use ones used in the trailer of this document
      metadata.setIdentifier(new String[] {PDFString.dump(mFileID)});
    }

    // optional: additional metadata like document ID, version ID,
    // and rendition class.
    metadata.setDocumentID(props.mDocumentID);
    metadata.setDocumentVersionID(props.mVersionID);
    metadata.setRenditionClass(props.mRenditionClass);

    // set PDFA version to the metadata so that it can be written in conformance
    // part.
    metadata.setPDFAVersionNumber(((PDFAProperties)mProps).getPDFAVersionNumber());
    // Part and conformance, e.g. "PDF/A-2B" gives part 2 and conformance B.
    metadata.setPDFAConformanceLevel(((PDFAProperties)mProps).getPDFAConformanceLevel());

    // Registering gives the stream its object slot. Setting it on the root before this would point
    // at an unregistered object.
    registerObj(metadata);

    //!! must set metadata to mRoot after it is registered !!
    mRoot.setMetadata(metadata);

    ICC_Profile iccProfile = null;
    String iccInfo         = null;

    // A custom profile is tried only when both the data path and the info text are set; otherwise
    // sRGB is used.
    if( props.mICCProfileData != null && props.mICCProfileInfo != null) {
      FileInputStream fin = null;
      try {
        fin = new FileInputStream(props.mICCProfileData);
        iccProfile = ICC_Profile.getInstance(fin);
        // A profile of major version 4 or above is rejected here and replaced by sRGB below.
        if (iccProfile.getMajorVersion() >= 4) {
          Logger.log("A destination profile in an OutputIntent with a version " +
                     "of 4 or newer is prohibited in PDF/A.", Logger.ERROR);

          iccProfile = null;
        } else {
          iccInfo   = props.mICCProfileInfo;
          Logger.log("Using ICC profile " + props.mICCProfileData +
                     "; info=" + iccInfo, Logger.STATEMENT);
        }
      } catch( IOException ioe) {
        // A failed read leaves iccProfile null, so the sRGB fallback below takes over.
        Logger.log("Cannot read ICC profile data " + props.mICCProfileData +
                   ".  Using default sRGB profile. ",
                   Logger.EXCEPTION);
      } finally {
        try { if(fin != null) fin.close(); } catch (IOException e) {}
      }
    }
    // With the sRGB fallback mDestCS is left as it was; only a custom profile replaces the
    // destination color space.
    if (iccProfile == null) {
      iccProfile = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
      // The info text is built from the profile's own version, e.g. 2.1 gives "sRGB IEC61966-2.1".
      iccInfo    = "sRGB IEC61966-" + iccProfile.getMajorVersion() +
                   "." + iccProfile.getMinorVersion();
      Logger.log("Using default sRGB ICC profile; info=" + iccInfo,
                 Logger.STATEMENT);
    } else {    // got valid profile
      mDestCS = new ICC_ColorSpace(iccProfile);
    }
    PDFStream  profile   = new PDFStream(getNewObjNo(), 0, PDFStream.STREAM_MEM);
    // /N is the component count of the profile, e.g. 3 for RGB or 4 for CMYK.
    profile.setAdditionalEntries("/N " + iccProfile.getNumComponents());
    profile.append(iccProfile.getData());
    registerObj(profile);

    // The GTS_PDFA1 subtype is used for every PDF/A part, not only part 1.
    PDFOutputIntent intent = new PDFOutputIntent(getNewObjNo(), 0, "GTS_PDFA1");
    intent.setDestOutputProfile(profile);
    intent.setInfo(iccInfo);
    registerObj(intent);
    mRoot.addOutputIntent(intent);

    // Set last, so it stays null if any earlier step throws.
    mMetadata = metadata;
  }


  @Override
  protected void writePDFHeader()
  {
    String header = null;
    int versionNumber = ((PDFAProperties) mProps).getPDFAVersionNumber();
    if (versionNumber == 1) {
      // This also overwrites mProps.mPDFVersion, so the header and the rest of the output agree
      // even if "pdf-version" was set differently.
      header = "%PDF-1.4" + EOL;
      // PDF/A-1 sould have version number of 1.4 in the header
      mProps.mPDFVersion = 1.4f;
    } else {
      header = "%PDF-1.7" + EOL;
      // PDF/A-2 and 3 should have version number of 1.7 in the header
      mProps.mPDFVersion = 1.7f;
    }
    // write header and 2nd line which shows binary information
    header += "%" + new String(new char[] { 0xe2, 0xe3, 0xcf, 0xd3}) + EOL;

    try {
      mOut.write(header.getBytes("ISO-8859-1"));
      // This counts chars, which equals bytes only because ISO-8859-1 encodes every char as one
      // byte. Cross-reference offsets depend on it.
      mCurOffset = header.length();
    } catch(IOException e) {
      Logger.log(e);
    }
  }

  /**
   * Uses the false flag of the overloads; the same choice is applied to fallback fonts below.
   */
  protected void initFonts() { initFonts(false); }

  protected void initFallbackFonts(String locale) {
    initFallbackFonts(locale, false);
  }

  /**
   * Without an embeddable font for the family (nor a TrueType fallback) no text can be written.
   */
  public Font getFont(String family, int style, float size)
  {
    Font font = super.getFont(family, style, size);
    if (font == null)
      throw new XDORuntimeException("PDF/A output needs an embeddable (TrueType) font for font family "
                                    + family + ": map one with font." + family + ".normal.normal=truetype.<file>");
    return font;
  }

  /**
   * Non-embedded Type1 fonts are not registered at all, so they are never used in output.
   */
  public void registerType1Font(String family, int style, String fontname)
  {
    Logger.log("Non-embedded Type1 font " + fontname + " cannot not be used " +
               "for PDF/A output", Logger.STATEMENT);
  }

  /**
   * Flash content is dropped; only a log entry is written.
   */
  public void drawFlash(float x, float y, float width, float height, byte[] swf)
  {
    Logger.log("Flash embedding not allowed for PDF/A output.", Logger.EXCEPTION);
  }

  /**
   * Create PDFGraphState if necessary. If PDFGraphState has not been created
   * for the given blending mode and stroke/fill alpha, create PDFGraphState
   * object and register it to the mGraphStates. If it has been created, just
   * returns its ID. This will return GS11 for blending mode "Normal" and
   * both alpha values are 1.0.
   * For PDF/A-1 however, it always returns GS11 regardless of blend mode
   * and alpha values for transparency.
   */
  public String createGraphState(float strokeOpacity, float fillOpacity)
  {
    int versionNumber = ((PDFAProperties) mProps).getPDFAVersionNumber();
    // for PDFA-1 this will always return GS11
    if (versionNumber == 1) {
      // PDF/A-1 forbids transparency, so the opacities are forced to 1.0 and every caller gets the
      // opaque state.
      return super.createGraphState(1.0f, 1.0f);
    }
    return super.createGraphState(strokeOpacity, fillOpacity);
  }

  /**
   * set link attributes to the hyperlink area to 
   * start another sub-document, or jumping to a position or page in another PDF document.
   * The link object specifies name of the link target document
   * as well as the target object.

   * In this method, the anchor name is used as handle to specify the target in the
   * linked document. In case the target document is a PDF document generated with
   * <code>PDFGenerator</code>, you have to register the target using
   * <code>PDFGenerator.drawBookmark</code>. 
   */
  @Override
  public void setLinkSrc(String linkID, float x, float y, float width, float height,
                         int usePdfNamedDest)
  {
    int flag = 0;
    // Flag 4 is passed to every internal link. The same value is used for URI links below.
    flag |= 4;
    setLinkSrc(linkID, x, y, width, height, usePdfNamedDest, flag);
  }

  /**
   * create a link to external website (URI)
   * @param x link area location X
   * @param y link area locaion Y
   * @param width link are width
   * @param height link area height
   * @param uri target URI.
   */
  @Override
  public void setLinkURI(float x, float y, float width, float height, String uri)
  {
    int flag = 0;
    flag |= 4;
    setLinkURI(x, y, width, height, uri, flag);
  }

  @Override
  public void startDrawObject(String handle, Object[] pageObj, int objNo)
  {
    super.startDrawObject(handle, pageObj, objNo);
    if (mVersionNumber > 1) {
      // For versions above 1, a form XObject shares the current page's resources object instead of
      // having none of its own.
      mCurrentFormXObject.setResourcesID(mCurPage.getResourcesID());
    }
  }

  @Override
  protected PDFFont createType3Font(String fontName, Type3Font baseFont)
  {
    PDFFont type3 = super.createType3Font(fontName, baseFont);
    if (mVersionNumber > 1) {
      // For versions above 1, each Type3 font gets its own writable resources object, registered
      // before it is attached.
      PDFResources resource = new PDFResources(getNewObjNo(), 0);
      registerObj(resource);
      type3.setResources(resource);
      resource.setWritable(true);
    }
    return type3;
  }

}
