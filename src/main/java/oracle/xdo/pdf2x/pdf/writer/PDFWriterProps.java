package oracle.xdo.pdf2x.pdf.writer;

import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.FormatUtil;
import oracle.xdo.generator.pdf.PropsUtil;

/**
 *  Property class for PDFWriter. It controls the behavior of PDFWriter.
 */
public class PDFWriterProps
{
  // Encryption level
  public static final int ENC_LEVEL_RC4_40 = 0;
  public static final int ENC_LEVEL_RC4_128 = 1;
  public static final int ENC_LEVEL_AES_128 = 2;


  public float  mPDFVersion;
  public boolean mUseObjectStream;
  public int    mMaxObjsInStm;
  public boolean mUseXRefStream;

  // File ID (if this is set, used as it is as ID)
  public String mFileID;

  // Encryption level
  public int    mEncryptionLevel;


  public PDFWriterProps()
  {
    init();
  }

  public void init()
  {
    mPDFVersion = (float)1.7;
    mUseObjectStream = false;
    mMaxObjsInStm = 200;
    mUseXRefStream = false;
    mFileID = null;
    mEncryptionLevel = ENC_LEVEL_AES_128;
  }

  /**
   *  Set property in PDFWriterProps.
   */
  public void setProperty(String key, String val)
  {
    if (key.equals("pdf-version"))
    {

      // The version is checked against the stream flags already set, so property order matters:
      // set pdf-version before enabling streams.
      float value = FormatUtil.parseFloat(this, key, val, mPDFVersion);

      // Cross reference stream and object stream are 1.5 feature. Don't set 
      // PDFVersion below 1.5 if used
      if (value < 1.5 && (mUseXRefStream || mUseObjectStream))
      {
         // The rejected value is logged and the previous version kept.
         Logger.log("pdf-version must be above 1.5 when object stream and/or cross-reference stream is used is used: "+
                   " pdf-version specified="+value+", using default pdf-version="+mPDFVersion,
                    Logger.ERROR);
      }
      else
        mPDFVersion = value;
    }
    else
    if (key.equals("pdf-use-xref-stream"))
    {
      boolean value = parseBoolean(val);

      // Cross reference stream is a 1.5 feature.
      if (value && mPDFVersion < 1.5)
      {
         Logger.log("pdf-version must be above 1.5 when cross-reference stream is used: "+
                    "pdf-version=" + mPDFVersion + ".  Cross-referenc stream is not used.",
                    Logger.ERROR);
      }
      else
        mUseXRefStream = value;
    }
    else
    if (key.equals("pdf-use-object-stream"))
    {
      // Object streams need version 1.5 or higher and the cross-reference stream already enabled,
      // so pdf-use-xref-stream must be set first.
      boolean value = parseBoolean(val);

      // Object stream is a 1.5 feature.
      if (value && mPDFVersion < 1.5)
      {
         // This message names the cross-reference stream although it guards the object stream
         // setting.
         Logger.log("pdf-version must be above 1.5 when cross-reference stream is used: "+
                    "pdf-version=" + mPDFVersion + ".  Cross-referenc stream is not used.",
                    Logger.ERROR);
      }
      else
      // Cross reference stream must be set with object stream
      if (value && !mUseXRefStream)
      {
         Logger.log("Cross-reference stream must be used when using object stream.",
                    Logger.ERROR);
      }
      else
        mUseObjectStream = value;
    }
    else
    if (key.equals("pdf-max-objects-in-stream"))
      mMaxObjsInStm = FormatUtil.parseInt(this, key, val, mMaxObjsInStm);
    else
    if (key.equals("pdf-fileid"))
      mFileID = val;
    else
    if (key.equals("pdf-encryption-level"))
      mEncryptionLevel = FormatUtil.parseInt(this, key, val, mEncryptionLevel);

  }

  /**
   * Get the PDFWriter properties and certain other attributes of this
   * object and push them into the provided <code>Properties</code>
   * object.
   * @param props A properties object that attributes from this object
   * will be stored into.
   */
  public void getProperties(final Properties props)
  {
    PropsUtil.putFloat(props, "pdf-version", mPDFVersion);
    PropsUtil.putBoolean(props, "pdf-use-object-stream", mUseObjectStream);
    PropsUtil.putBoolean(props, "pdf-use-xref-stream", mUseXRefStream);
    PropsUtil.putInt(props, "pdf-max-objects-in-stream", mMaxObjsInStm);
    PropsUtil.putString(props, "pdf-fileid", mFileID);
    PropsUtil.putInt(props, "pdf-encryption-level", mEncryptionLevel);
  }

  public String toString()
  {
    String rtn =   "PDFVersion="+mPDFVersion + "\n";
    rtn += "UseObjectSteam="+Boolean.toString(mUseObjectStream) + "\n";
    rtn += "UseXRefSteam="+Boolean.toString(mUseXRefStream) + "\n";
    rtn += "MaxObjsInStm="+Integer.toString(mMaxObjsInStm) + "\n";
    rtn += "FileID="+mFileID + "\n";
    rtn += "EncryptionLevel="+mEncryptionLevel;
    return rtn;
  }

  protected boolean parseBoolean(String val)
  {
    // Only the exact lowercase "true" is true; anything else, including "TRUE", is false, and null
    // throws.
    if (val.equals("true"))
      return true;
    else
      return false;
  }

  protected boolean stringToBoolean(String b)
  {
    if (b.equals("true"))
      return true;
    else
      return false;
  }

}
