/*
 * Holds the settings for turning a PDF into PCL output as public fields that other code reads
 * directly. The constructor calls init to fill in defaults. setProperty then overrides single
 * fields from string key/value pairs, parsing and clamping some values. getProperties writes the
 * fields back out under the same keys.
 */
package oracle.xdo.pdf2x.pdf2pcl;

import java.util.Properties;

import oracle.xdo.generator.pdf.PropsUtil;

public class PDF2PCLProps {
  // PDF document properties
  public String mUserPass;
  public String mOwnerPass;
  public String mSystemTempDir;

  // Printing options
  public int mCopies;
  /**
   * These page settings stay null until set and are kept as the raw strings passed to setProperty,
   * with no parsing or checking.
   */
  public String mMediaSizeName;
  public String mMediaTray;
  public String mPageOrientation;
  public String mPageRanges;
  public String mSides;
  public String mPageWidth;
  public String mPageHeight;

  // PCL specific properties
  public boolean mHideBIPVersionNumber;
  public boolean mColorSupported;
  public int mXAdjustment;
  public int mYAdjustment;
  public boolean mEdgeToEdgeSupported;
  /**
   * setProperty can only store 300 or 600 here; init sets 600.
   */
  public int mResolution;
  /**
   * The default -1 lies outside the range setProperty accepts, so -1 shows that no valid scale was
   * given.
   */
  public float mPageScale;
  public String mFontMapConfFile;

  public PDF2PCLProps() {
    init();
  }

  /**
   * Resets every field to its default, so calling it again discards all values set earlier; the
   * temp directory comes from the java.io.tmpdir system property.
   */
  public void init() {
    mSystemTempDir = System.getProperty("java.io.tmpdir");
    mUserPass = "";
    mOwnerPass = "";
    mCopies = 1;
    mMediaSizeName = null;
    mMediaTray = null;
    mPageOrientation = null;
    mPageRanges = null;
    mSides = null;
    mPageWidth = null;
    mPageHeight = null;
    mHideBIPVersionNumber = false;
    mColorSupported = false;
    mEdgeToEdgeSupported = false;
    mXAdjustment = 0;
    mYAdjustment = 0;
    mResolution = 600;
    mPageScale = -1.0f;
    mFontMapConfFile = null;
  }

  /**
   * Applies one setting by key; keys that match no branch are ignored, and a null val throws
   * NullPointerException from the length call.
   */
  public void setProperty(String key, String val) {
    // An empty value leaves the field as it was instead of clearing it.
    if(val.length() <= 0) return;
    if(key.equals("system-temp-dir")) {
      mSystemTempDir = val;
    }else if(key.equals("pdf-open-password")) {
      mUserPass = val;
    }else if(key.equals("pdf-permissions-password")) {
      mOwnerPass = val;
    }else if(key.equals("pdf2x-copies")) {
      // Integer.parseInt throws NumberFormatException on non-numeric text, and the exception
      // leaves this method.
      mCopies = Integer.parseInt(val);
    }else if(key.equals("pdf2x-media-size-name")) {
      mMediaSizeName = val;
    }else if(key.equals("pdf2x-media-tray")) {
      mMediaTray = val;
    }else if(key.equals("pdf2x-page-orientation")) {
      mPageOrientation = val; 
    }else if(key.equals("pdf2x-page-ranges")) {
      mPageRanges = val; 
    }else if(key.equals("pdf2x-sides")) {
      mSides = val; 
    }else if(key.equals("pdf2x-page-width")) {
      mPageWidth = val; 
    }else if(key.equals("pdf2x-page-height")) {
      mPageHeight = val; 
    }else if(key.equals("hide-bip-version-number")) {
      // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" yields
      // false.
      mHideBIPVersionNumber = (Boolean.parseBoolean(val));
    }else if(key.equals("pcl-color-supported")) {
      mColorSupported = (Boolean.parseBoolean(val));
    }else if(key.equals("pcl-edge-to-edge-supported")) {
      mEdgeToEdgeSupported = (Boolean.parseBoolean(val));
    }else if(key.equals("pcl-x-adjustment")) {
      mXAdjustment = Integer.parseInt(val);
    }else if(key.equals("pcl-y-adjustment")) {
      mYAdjustment = Integer.parseInt(val);
    }else if(key.equals("pcl-graphics-resolution")) {
      int res = Integer.parseInt(val);
      // Snaps to one of two resolutions: 150 or 300 becomes 300, while 301 or 1200 becomes 600.
      if(res <= 300)
        mResolution = 300;
      else
        mResolution = 600;
    }else if(key.equals("pcl-page-scale")) {
      float fval = Float.parseFloat(val);
      // Only scales above 0 and up to 1 are kept; 1.5 or 0 is dropped and the earlier value stays.
      if(fval > 0.0 && fval <= 1.0)
        mPageScale = fval;
    }else if(key.equals("pcl-fontmap-config-file")) {
      mFontMapConfFile = val;
    }
  }
  public Properties getProperties() {
    Properties props = new Properties();
    PropsUtil.putString(props, "system-temp-dir",mSystemTempDir);
    PropsUtil.putString(props,  "pdf-open-password", mUserPass);
    PropsUtil.putString(props,  "pdf-permissions-password", mOwnerPass);
    PropsUtil.putInt(props,  "pdf2x-copies", mCopies);
    PropsUtil.putBoolean(props,  "hide-bip-version-number", mHideBIPVersionNumber);
    PropsUtil.putBoolean(props,  "pcl-color-supported", mColorSupported);
    PropsUtil.putBoolean(props,  "pcl-edge-to-edge-supported", mEdgeToEdgeSupported);
    PropsUtil.putInt(props,  "pcl-x-adjustment", mXAdjustment);
    PropsUtil.putInt(props,  "pcl-y-adjustment", mYAdjustment);
    PropsUtil.putInt(props,  "pcl-graphics-resolution", mResolution);
    PropsUtil.putFloat(props,  "pcl-page-scale", mPageScale);
    // The optional strings are written only when non-null, so unset ones are absent from the
    // result rather than present with an empty value.
    if(mMediaSizeName != null) 
      PropsUtil.putString(props,  "pdf2x-media-size-name", mMediaSizeName);
    if(mMediaTray != null)
      PropsUtil.putString(props,  "pdf2x-media-tray", mMediaTray);
    if(mPageOrientation != null) 
      PropsUtil.putString(props,  "pdf2x-page-orientation", mPageOrientation);
    if(mPageRanges != null) 
      PropsUtil.putString(props,  "pdf2x-page-ranges", mPageRanges);
    if(mSides != null) 
      PropsUtil.putString(props,  "pdf2x-sides", mSides);
    if(mPageWidth != null) 
      PropsUtil.putString(props,  "pdf2x-page-width", mPageWidth);
    if(mPageHeight != null) 
      PropsUtil.putString(props,  "pdf2x-page-height", mPageHeight);
    if(mFontMapConfFile != null) 
      PropsUtil.putString(props,  "pcl-fontmap-config-file", mFontMapConfFile);
    return props;
  }

  @Override
  public String toString() {
    // Builds one name=value line per field; string concatenation shows null fields as the text
    // null.
    String rtn = "";
    rtn = rtn + "Copies=" + Integer.toString(mCopies) + "\n";
    rtn = rtn + "MediaSizeName=" + mMediaSizeName + "\n";
    rtn = rtn + "MediaTray=" + mMediaTray + "\n";
    rtn = rtn + "OwnerPass=" + mOwnerPass + "\n";
    rtn = rtn + "PageHeight=" + mPageHeight + "\n";
    rtn = rtn + "PageOrientation=" + mPageOrientation + "\n";
    rtn = rtn + "PageRanges=" + mPageRanges + "\n";
    rtn = rtn + "PageWidth=" + mPageWidth + "\n";
    rtn = rtn + "Sides=" + mSides + "\n";
    rtn = rtn + "SystemTempDir=" + mSystemTempDir + "\n";
    rtn = rtn + "UserPass=" + mUserPass + "\n";
    rtn = rtn + "HideBIPVersionNumber=" + mHideBIPVersionNumber + "\n";
    rtn = rtn + "ColorSupported=" + mColorSupported + "\n";
    rtn = rtn + "EdgeToEdgeSupported=" + mEdgeToEdgeSupported + "\n";
    rtn = rtn + "XAdjustment=" + mXAdjustment + "\n";
    rtn = rtn + "YAdjustment=" + mYAdjustment + "\n";
    rtn = rtn + "Resolution=" + mResolution + "\n";
    rtn = rtn + "PageScale=" + mPageScale + "\n";
    rtn = rtn + "FontMapConfigFile" + mFontMapConfFile + "\n";
    return rtn;
  }
}
