/*
 * Writes an /OutputIntent dictionary with the subtype given at construction, plus the output
 * condition, registry name and info strings when they are non-empty. A reference to the
 * destination profile stream is added when one is set.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Object Kind:PDFOutputIntent
 *
 */
public class PDFOutputIntent extends PDFObject
{
  private static String mType      = "OutputIntent";
  private String        mSubtype;
  private String        mOutputCondition;
  /**
   * Defaults to Custom; unlike the other strings it is written without a null or empty check.
   */
  private String        mOutputConditionIdentifier = "Custom";
  private String        mRegistryName;
  private String        mInfo;
  private PDFStream     mDestOutputProfile;

  public PDFOutputIntent(int objNo, int genNo, String subtype)
  {
    super();

    mObjNo    = objNo;
    mGenNo    = genNo; 
    mSubtype  = subtype;
  }

  public void setOutputCondition(String condition)
  {
    mOutputCondition = condition;
  }

  public void setOutputConditionIdentifier(String identifier)
  {
    mOutputConditionIdentifier = identifier;
  }
  
  public void setRegistryName(String registryName)
  {
    mRegistryName = registryName;
  }

  public void setInfo(String info)
  {
    mInfo = info;
  }

  public void setDestOutputProfile(PDFStream obj)
  {
    mDestOutputProfile = obj;
  }
 
  public long output( OutputStream out ) throws IOException
  {
    printL(getIDString()+"obj");
    printL("<<");
    printL("/Type /" + mType);
    printL("/S /" + mSubtype);
    if (mOutputCondition != null && mOutputCondition.length() > 0)
      printL("/OutputCondition (" + mOutputCondition + ")");
    printL("/OutputConditionIdentifier (" + mOutputConditionIdentifier + ")");
    if (mRegistryName != null && mRegistryName.length() > 0)
      printL("/RegistryName (" + mRegistryName + ")");
    if (mInfo != null && mInfo.length() > 0)
      printL("/Info (" + mInfo + ")");
 
    // The profile is only referenced here, so the stream object has to be written to the file as
    // its own object.
    if (mDestOutputProfile != null)
      printL("/DestOutputProfile " + mDestOutputProfile.getIDString() + "R");
    printL(">>");
    printL("endobj");

    byte[] bytes = getBytes();
    out.write(bytes);
    return bytes.length;
  } 
}
