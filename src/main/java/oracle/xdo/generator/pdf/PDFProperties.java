/*
 * Holds the PDF generator's settings as public fields and moves them to and from string key/value
 * pairs. init() loads the defaults. setProperty() parses one key at a time into the matching
 * field. getProperties() writes the fields back under the same keys through PropsUtil.
 * getPermissions() turns either an explicit permission value or the separate flag fields into one
 * permission number. Call init() first, because fields it does not touch otherwise keep Java's
 * zero, false or null defaults.
 */
package oracle.xdo.generator.pdf;

import java.util.Properties;

import oracle.xdo.common.security.PDFPermissions;
import oracle.xdo.common.util.FormatUtil;

/**
 * PDF specific properties that can be set using properties file
 * or command line parameter
 */
public class PDFProperties
{

  // Compress output
  public boolean mDoCompress;

  // Construct header for encryption
  public boolean mDoEncrypt;

  public String mUserPass;

  public String mOwnerPass;

  /**
   * An explicit permission value that getPermissions() returns unchanged whenever it is not
   * PERMISSIONS_NOT_SET. Because that marker is 0, an explicit 0 cannot be told apart from "not
   * set" and falls through to the flag-based calculation.
   */
  public int mPermissions;
  /**
   * Only ENC_LEVEL_RC4_40 selects the 40-bit permission flags in getPermissions(). Every other
   * value, including numbers outside the defined constants, takes the 128-bit path.
   */
  public int mEncryptionLevel;   

  /**
   * getPermissions() reads these first four flags only when the encryption level is
   * ENC_LEVEL_RC4_40; mNoOpacityGradientShading is not part of that calculation.
   */
  public boolean mNoPrinting;
  public boolean mNoChanging;
  public boolean mNoCopying;
  public boolean mNoFormFields;
  public boolean mNoOpacityGradientShading;

  // 128-bit permission settings
  public boolean mEnableAccessibility;
  /**
   * This field, mChangesAllowed and mPrintingAllowed are read by getPermissions() together with
   * mEnableAccessibility, for every encryption level other than RC4_40.
   */
  public boolean mEnableCopying;
  public int     mChangesAllowed;
  public int     mPrintingAllowed;

  public boolean mHideToolbar;
  public boolean mHideMenubar;

  /**
   * Holds one of the six page-mode names that setProperty() accepts, or null when the value given
   * was not one of them.
   */
  public String  mPageMode;

  // Page scaling behavior: AppDefault or None
  public String mPrintScaling;

  // Plex mode: None, DuplexFlipLongEdge, DuplexFlipShortEdge
  public String mDuplex;

  // Number of copies to print from the print dialog
  public int mNumCopies;

  // To remove smartquote from text
  public boolean mReplaceSmartQuotes;

  // Digit substitution
  public String  mDigitSubstitution;

  // Embedding fonts
  public boolean mFontEmbedding;

  // File ID
  public String mFileID;

  /**
   * init() does not assign this field, so it stays 0.0 until "pdf-version" is set.
   */
  public float mPDFVersion;

  public boolean mUseOneResources;
  
  public boolean mHideVersionNumber;
  
  public static final int PERMISSIONS_NOT_SET = 0;
  /**
   * The levels are consecutive: RC4_40 is 0, RC4_128 is 1 and AES_128 is 2.
   */
  public static final int ENC_LEVEL_RC4_40  = 0;
  public static final int ENC_LEVEL_RC4_128 = ENC_LEVEL_RC4_40+1;
  public static final int ENC_LEVEL_AES_128 = ENC_LEVEL_RC4_128+1;
  
  // Document Title
  public String mDocumentTitle;
  public boolean mIncludeCreationAndModDate;
  public boolean mTaggedOutput;
  public boolean mDisplayDocTitle;

  /**
   * Resets the settings to their defaults, with AES_128 encryption. mDigitSubstitution and
   * mPDFVersion are left as they are, so a second call does not clear them.
   */
  public void init()
  {
    mDoCompress     = true;
    mDoEncrypt      = false;
    mUserPass       = "";
    mOwnerPass      = "";
    mPermissions    = PERMISSIONS_NOT_SET;
    mEncryptionLevel = ENC_LEVEL_AES_128;

    mNoPrinting     = false;
    mNoChanging     = false;
    mNoCopying      = false;
    mNoFormFields   = false;
    mNoOpacityGradientShading = false;
    mEnableAccessibility = true;
    mEnableCopying       = false;
    mChangesAllowed      = 0;
    mPrintingAllowed     = 0;

    mHideToolbar    = false;
    mHideMenubar    = false;
    
    mPrintScaling="AppDefault";
    mDuplex="None";
    mNumCopies=1;

    mReplaceSmartQuotes=true;
    mPageMode      = null;

    mFontEmbedding = true;
    
    mFileID = null;

    mUseOneResources = true;
    
    mHideVersionNumber = false;
    
    mDocumentTitle = null;
    mIncludeCreationAndModDate = false;
    mTaggedOutput = false;
    mDisplayDocTitle = false;
  }

  /**
   * @return
   *   true if val is "true", otherwise false
   */
  protected boolean parseBoolean(String val)
  {
    // The match is exact and case-sensitive, so "TRUE" or "yes" give false. A null val throws
    // NullPointerException because equals is called on it.
    if (val.equals("true"))
      return true;
    else
      return false;
  }

  /**
   * Behaves the same as parseBoolean; only the "hide-bip-version-number" key uses it.
   */
  protected boolean stringToBoolean(String b)
  {
    if (b.equals("true"))
      return true;
      
    return false;
  }

  /**
   * Keys are matched exactly. An unknown key changes nothing and raises no error. key must not be
   * null, since key.equals is called on it. Each recognised key overwrites its field, so the last
   * value given for a key wins.
   */
  public void setProperty( String key, String val ) {
    //
    // Properties for the Processor
    //
    if (key.equals("pdf-compression"))
    {
      mDoCompress = parseBoolean(val);
    }
    else if (key.equals("pdf-security"))
    {
      mDoEncrypt = parseBoolean(val);
    }
    else if (key.equals("pdf-open-password"))
    {
      mUserPass = val;
    }
    else if (key.equals("pdf-permissions-password"))
    {
      mOwnerPass = val;
    }
    else if (key.equals("pdf-permissions"))
    {
      // The field's current value is passed as the last argument to FormatUtil.parseInt together
      // with the key and the raw string.
      mPermissions = FormatUtil.parseInt(this,key,val,mPermissions);
    }
    else if (key.equals("pdf-encryption-level"))
    {
      mEncryptionLevel = FormatUtil.parseInt(this,key,val,mEncryptionLevel);
    }
    else if (key.equals("pdf-no-printing"))
    {
      mNoPrinting = parseBoolean(val);
    }
    else if (key.equals("pdf-no-changing-the-document"))
    {
      mNoChanging = parseBoolean(val);
    }
    else if (key.equals("pdf-no-cceda"))
    {
      mNoCopying = parseBoolean(val);
    }
    else if (key.equals("pdf-no-accff"))
    {
      mNoFormFields = parseBoolean(val);
    }
    else if (key.equals("pdf-dvt-no-opacity-no-gradient-shading"))
    {
      mNoOpacityGradientShading = parseBoolean(val);
    }
    //pdf128bit
    else if (key.equals("pdf-enable-accessibility"))
    {
      mEnableAccessibility = parseBoolean(val);
    }
    else if (key.equals("pdf-enable-copying"))
    {
      mEnableCopying = parseBoolean(val);
    }
    else if (key.equals("pdf-changes-allowed"))
    {
      mChangesAllowed = FormatUtil.parseInt(this,key,val,mChangesAllowed);
    }
    else if (key.equals("pdf-printing-allowed"))
    {
      mPrintingAllowed = FormatUtil.parseInt(this,key,val,mPrintingAllowed);
    }

    else if (key.equals("pdf-hide-menubar"))
    {
      // Works like parseBoolean: only the exact string "true" hides the menubar.
      if (val.equals("true"))
      {
        mHideMenubar = true;
      }
      else
      {
        mHideMenubar = false;
      }
    }
    else if (key.equals("pdf-hide-toolbar"))
    {
      if (val.equals("true"))
      {
        mHideToolbar = true;
      }
      else
      {
        mHideToolbar = false;
      }
    }
    else if (key.equals("pdf-print-scaling"))
    {
      // Stored exactly as given with no check, unlike the page mode below.
      mPrintScaling=val;
    }
    else if (key.equals("pdf-print-duplex"))
    {
      mDuplex=val;
    }
    else if (key.equals("pdf-number-of-copies"))
    {
      mNumCopies = FormatUtil.parseInt(this,key,val,mNumCopies);
    }
    else if (key.equals("pdf-fileid"))
    {
      mFileID = val;
    }
    else if (key.equals("pdf-replace-smartquotes"))
    {
      mReplaceSmartQuotes = parseBoolean(val);
    }

    else if (key.equals("digit-substitution"))
    {
      mDigitSubstitution=val;
    } else if (key.equals("pdf-font-embedding"))
    {
      mFontEmbedding = parseBoolean(val);
    } else if (key.equals("pdf-version"))
    {
      mPDFVersion = FormatUtil.parseFloat(this,key,val,mPDFVersion);
    } else if (key.equals("pdf-use-one-resources"))
    {
      mUseOneResources = parseBoolean(val);
    } else if (key.equals("hide-bip-version-number"))
    {
      mHideVersionNumber = stringToBoolean(val);
    } 
    else if (key.equals("pdf-pagemode"))
    {
      // Only these six exact, case-sensitive names are kept. For example "usenone" or "None" sets
      // mPageMode to null, which removes any earlier valid choice.
      if (val.equals("UseNone") || val.equals("UseOutlines") || 
          val.equals("UseThumbs") || val.equals("FullScreen") ||
          val.equals("UseOC") || val.equals("UseAttachments"))
      {
        mPageMode = val;
      }  
      else
      {
        mPageMode = null;
      }
    }
    
    else if (key.equals("pdf-document-title"))
    {
      mDocumentTitle = val;
    }

    else if (key.equals("pdf-include-creation-and-mod-date"))
    {
       mIncludeCreationAndModDate = parseBoolean(val);
    }
    else if (key.equals("pdf-tagged-output"))
    {
       mTaggedOutput = parseBoolean(val);
    } 
    else if (key.equals("pdf-display-doc-title"))
    {
       mDisplayDocTitle = parseBoolean(val);
    }
  }

  /**
   * Writes the settings into props under the same key names that setProperty() accepts, so the two
   * can round-trip settings. How null strings are stored is left to PropsUtil.
   */
  public void getProperties(Properties props)
  {
    PropsUtil.putBoolean(props,"pdf-compression",mDoCompress);
    PropsUtil.putBoolean(props,"pdf-security",mDoEncrypt);

    PropsUtil.putString(props,"pdf-open-password",mUserPass);
    PropsUtil.putString(props,"pdf-permissions-password",mOwnerPass);
    PropsUtil.putInt(props,"pdf-permissions",mPermissions);
    PropsUtil.putInt(props,"pdf-encryption-level",mEncryptionLevel);

    PropsUtil.putBoolean(props,"pdf-no-printing",mNoPrinting);
    PropsUtil.putBoolean(props,"pdf-no-changing-the-document",mNoChanging);
    PropsUtil.putBoolean(props,"pdf-no-cceda",mNoCopying);
    PropsUtil.putBoolean(props,"pdf-no-accff",mNoFormFields);
    PropsUtil.putBoolean(props,"pdf-dvt-no-opacity-no-gradient-shading",mNoOpacityGradientShading);

    PropsUtil.putBoolean(props,"pdf-enable-accessibility",mEnableAccessibility);
    PropsUtil.putBoolean(props,"pdf-enable-copying",mEnableCopying);
    PropsUtil.putInt(props,"pdf-changes-allowed",mChangesAllowed);
    PropsUtil.putInt(props,"pdf-printing-allowed", mPrintingAllowed);
    PropsUtil.putBoolean(props,"pdf-hide-toolbar",mHideToolbar);
    PropsUtil.putBoolean(props,"pdf-hide-menubar",mHideMenubar);

    PropsUtil.putString(props,"pdf-print-scaling",mPrintScaling);
    PropsUtil.putString(props,"pdf-print-duplex",mDuplex);
    PropsUtil.putInt(props,"pdf-number-of-copies",mNumCopies);
    PropsUtil.putString(props,"pdf-pagemode",mPageMode);
    
    PropsUtil.putBoolean(props,"pdf-replace-smartquotes",mReplaceSmartQuotes);
    PropsUtil.putString(props,"digit-substitution",mDigitSubstitution);
    PropsUtil.putBoolean(props,"pdf-font-embedding",mFontEmbedding);
    
    PropsUtil.putFloat(props,"pdf-version",mPDFVersion);

    PropsUtil.putBoolean(props,"pdf-use-one-resources",mUseOneResources);
    
    PropsUtil.putBoolean(props,"hide-bip-version-number",mHideVersionNumber);
    PropsUtil.putString(props,"pdf-document-title",mDocumentTitle);
    PropsUtil.putBoolean(props,"pdf-include-creation-and-mod-date",mIncludeCreationAndModDate);
    PropsUtil.putBoolean(props,"pdf-tagged-output",mTaggedOutput);
    PropsUtil.putBoolean(props,"pdf-display-doc-title",mDisplayDocTitle);
  }

  /**
   * With the init() defaults (mPermissions 0, level AES_128), this returns get128BitPermissions(0,
   * 0, false, true). Setting "pdf-encryption-level" to 0 switches the calculation to the four mNo*
   * flags.
   */
  public int getPermissions()
  {
    if (mPermissions != PERMISSIONS_NOT_SET) 
    {
       return mPermissions;
    }
    
    int perm=0;
    if( mEncryptionLevel == ENC_LEVEL_RC4_40 )
    {
      perm = PDFPermissions.get40BitPermissions(
                             mNoPrinting,mNoChanging,mNoCopying,mNoFormFields);
    }
    else
    {
      perm = PDFPermissions.get128BitPermissions(mPrintingAllowed,mChangesAllowed,
                                              mEnableCopying, mEnableAccessibility );
    }
    return perm;
  }                                              
}
