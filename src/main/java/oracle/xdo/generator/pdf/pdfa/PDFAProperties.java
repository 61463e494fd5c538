/*
 * Holds the PDF/A-specific generation settings and screens generic PDF settings that PDF/A
 * forbids. init clears the PDF/A strings and then routes its defaults through setProperty, so the
 * default version string is parsed like any user value and sets the version number and conformance
 * level. setProperty intercepts the PDF/A keys, splits the pdfa-version value into a part number
 * and a conformance letter, and forwards every other key to the superclass. PDFAGenerator reads
 * these fields when it starts a document, to build the metadata, the ICC output intent and the
 * file header.
 */
package oracle.xdo.generator.pdf.pdfa;

import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.generator.pdf.PDFProperties;
import oracle.xdo.generator.pdf.PropsUtil;

/**
 * PDF Generation properties specific for PDF/A.
 */
public class PDFAProperties extends PDFProperties
{
  /**
   * Every version name is this prefix followed by one part digit and one conformance letter;
   * parsePDFAVersionString reads exactly those two characters after the prefix.
   */
  public static final String PDFA_VERSION_PREFIX = "PDF/A-";
  public static final String PDFA_VERSION_A1A = PDFA_VERSION_PREFIX + "1A";
  public static final String PDFA_VERSION_A1B = PDFA_VERSION_PREFIX + "1B";
  public static final String PDFA_VERSION_A2A = PDFA_VERSION_PREFIX + "2A";
  public static final String PDFA_VERSION_A2B = PDFA_VERSION_PREFIX + "2B";
  public static final String PDFA_VERSION_A2U = PDFA_VERSION_PREFIX + "2U";
  public static final String PDFA_VERSION_A3A = PDFA_VERSION_PREFIX + "3A";
  public static final String PDFA_VERSION_A3B = PDFA_VERSION_PREFIX + "3B";
  public static final String PDFA_VERSION_A3U = PDFA_VERSION_PREFIX + "3U";
  public static final String PDFA_VERSION_DEFAULT = PDFA_VERSION_A1B;

  /**
   * The generator loads the ICC profile only when both the data path and the info are set, and
   * splits mFileID on commas into the metadata identifiers.
   */
  public String mICCProfileData;
  public String mICCProfileInfo;
  public String mFileID;
  public String mDocumentID;
  public String mVersionID;
  public String mRenditionClass;
  /**
   * Written only by parsePDFAVersionString; mPDFAVersion keeps the string as given, not
   * uppercased.
   */
  public String mPDFAVersion;
  public int mPDFAVersionNumber;
  public char mPDFAConformanceLevel;
  

  /**
   * Instantiate with default properties. The following
   * properties are specific to PDF/A.
   * <ul>
   * <li>pdfa-icc-profile-data</li>
   * <li>pdfa-icc-profile-info</li>
   * <li>pdfa-file-identifier</li>
   * <li>pdfa-document-id</li>
   * <li>pdfa-version-id</li>
   * <li>pdfa-rendition-class</li>
   * <li>pdf-version</li>
   * <li>pdfa-version</li>
   * <li>pdf-encryption-level</li>
   * <li>pdf-security</li>
   * </ul>
   */
  public void init()
  {
    super.init();
    mICCProfileData  = null;
    mICCProfileInfo  = null;
    mFileID          = null;
    mDocumentID      = null;
    mVersionID       = null;
    mRenditionClass  = null;

    // These calls go through this class's setProperty, so pdf-version is checked as a float,
    // pdf-encryption-level reaches the superclass, the security and embedding values are only
    // checked and logged (neither stored nor forwarded), and pdfa-version is parsed into part 1
    // and level B.
    setProperty("pdf-version", "1.4");
    setProperty("pdf-encryption-level", "0");
    setProperty("pdf-security", "false");
    setProperty("pdf-font-embedding", "true");
    setProperty("pdfa-version", PDFA_VERSION_DEFAULT);
  }

  public void getProperties(Properties props)
  {
    // Exports the six PDF/A strings before the superclass entries; the parsed pdfa-version is not
    // added here.
    PropsUtil.putString(props, "pdfa-icc-profile-data", mICCProfileData);
    PropsUtil.putString(props, "pdfa-icc-profile-info", mICCProfileInfo);
    PropsUtil.putString(props, "pdfa-file-identifier", mFileID);
    PropsUtil.putString(props, "pdfa-document-id", mDocumentID);
    PropsUtil.putString(props, "pdfa-version-id", mVersionID);
    PropsUtil.putString(props, "pdfa-rendition-class", mRenditionClass);

    super.getProperties(props);
  }

  public void setProperty(String key, String val)
  {
    if (key.equals("pdf-version")) {
      // A value that is not a float throws NumberFormatException here, before the superclass
      // stores it.
      Float.parseFloat(val); // just check value validity
      super.setProperty(key, val);
    } else if (key.equals("pdfa-version") ) {
      parsePDFAVersionString(val);
      /** PDF/A-1A, 2A, 3A requires tagged output. So we turn on accessibility
       *  properties if such level is specified.
       */
      if (this.getPDFAConformanceLevel() == 'A') {
        // These recursive calls fall through to the superclass branch, so a version such as
        // PDF/A-2A also turns on tagged, accessible output.
        this.setProperty("pdf-tagged-output", "true");
        this.setProperty("pdf-display-doc-title", "true");
        this.setProperty("pdf-enable-accessibility", "true");
      }
    } else if (key.equals("pdf-security")) {
      // Encryption is not allowed in PDF/A
      if (parseBoolean(val))
        Logger.log("Encryption is not allowed for PDF/A output.", Logger.ERROR);
    } else if (key.equals("pdf-font-embedding")) {
      // All fonts must be embedded. Therefore, font-embedding cannot be
      // turned off
      if (!parseBoolean(val))
        Logger.log("PDF/A requires all fonts embedded in the document. "
                   + "Therefore, font embedding cannot be turned off.",
                   Logger.ERROR);
    } else {
      // PDF/A keys are stored in fields here and do not reach the superclass; any other key is
      // forwarded in the last branch.
      if (key.equals("pdfa-icc-profile-data")) {
        mICCProfileData = val;
      } else if (key.equals("pdfa-icc-profile-info")) {
        mICCProfileInfo = val;
      } else if (key.equals("pdfa-file-identifier")) {
        mFileID = val;
      } else if (key.equals("pdfa-document-id")) {
        mDocumentID = val;
      } else if (key.equals("pdfa-version-id")) {
        mVersionID = val;
      } else if (key.equals("pdfa-rendition-class")) {
        mRenditionClass = val;
      } else {
        super.setProperty(key, val);
      }
    }
  }

  public int getPDFAVersionNumber() {
    return mPDFAVersionNumber;
  }
  public char getPDFAConformanceLevel() {
    return mPDFAConformanceLevel;
  }

  /**
   * analyze the given string and distribute to mPDFAVersionNumber
   * and mPDFAConformanceLevel.
   */
  private void parsePDFAVersionString(String versionStr) {
    // The prefix match ignores case, so pdf/a-2u is accepted; each failure below logs and recurses
    // with PDFA_VERSION_DEFAULT, which parses without error, so the recursion ends after one step.
    if (!versionStr.toUpperCase().startsWith(PDFA_VERSION_PREFIX)) {
      Logger.log("Incorrect PDFAVersion " + versionStr +
                 " spcified. Using default PDFA version " + PDFA_VERSION_DEFAULT,
                 Logger.ERROR);
      parsePDFAVersionString(PDFA_VERSION_DEFAULT);
      return;
    }
    int idx = PDFA_VERSION_PREFIX.length();
    try {
      // A string that ends at the prefix makes substring throw, and the catch turns that into the
      // default.
      String versionNumber = versionStr.substring(idx, idx+1);
      int version = Integer.parseInt(versionNumber);
      // For example, PDF/A-4B is rejected here and the fields become 1 and B.
      if (version < 1 || 3 < version) {
        Logger.log("Incorrect PDFAVersion : " + versionStr +
                   " spcified. Using default PDFA version " + PDFA_VERSION_DEFAULT,
                   Logger.ERROR);
         parsePDFAVersionString(PDFA_VERSION_DEFAULT);
         return;
      }
      mPDFAVersionNumber = version;
    } catch (Exception e) {
       Logger.log("Incorrect PDFAVersion : " + versionStr +
                  " spcified. Using default PDFA version " + PDFA_VERSION_DEFAULT,
                  Logger.ERROR);
       parsePDFAVersionString(PDFA_VERSION_DEFAULT);
       return;
    }
    try {
      // Characters after the level letter are ignored, so PDF/A-2BX is taken as part 2, level B.
      char level = versionStr.substring(idx+1, idx+2).toUpperCase().toCharArray()[0];
      switch (level) {
        case 'A':
        case 'B':
          break;
        // mPDFAVersionNumber was already set above, so PDF/A-1U first stores 1 and is then reset
        // by the default to part 1, level B.
        case 'U':
          // Unicode conformance is only supported by PDF/A-2,3
          if (mPDFAVersionNumber == 1) {
            Logger.log("Incorrect PDFAVersion " + versionStr +
                       " spcified. Using default PDFA version " + PDFA_VERSION_DEFAULT,
                       Logger.ERROR);
           parsePDFAVersionString(PDFA_VERSION_DEFAULT);
           return;
          }
          break;
        default:
          Logger.log("Incorrect PDFAVersion " + versionStr +
                     " spcified. Using default PDFA version " + PDFA_VERSION_DEFAULT,
                     Logger.ERROR);
          parsePDFAVersionString(PDFA_VERSION_DEFAULT);
          return;
      }
      mPDFAConformanceLevel = level;
    } catch (Exception e) {
      Logger.log("Incorrect PDFAVersion " + versionStr +
                 " spcified. Using default PDFA version " + PDFA_VERSION_DEFAULT,
                 Logger.ERROR);
      parsePDFAVersionString(PDFA_VERSION_DEFAULT);
      return;
    }
    // Tracing pdf/a-2u: the part becomes 2, the level becomes U, and this field keeps pdf/a-2u.
    this.mPDFAVersion = versionStr;
  }
}
