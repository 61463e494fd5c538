package oracle.xdo.pdf2x.pdf.parser.objects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.security.PDFStandardSecurity;

/**
 *  Base of the PDF object model. An object read from a file or given numbers with
 *  setObjectNo/setGenerationNo is an indirect object; -1 marks a direct object.
 */
public abstract class PDFObject implements Cloneable
{
  public static final int BOOLEAN    = 0;
  public static final int NUMBER     = 1;
  public static final int STRING     = 2;
  public static final int NAME       = 3;
  public static final int ARRAY      = 4;
  public static final int DICTIONARY = 5;
  public static final int STREAM     = 6;
  public static final int NULL       = 7;
  public static final int REFERENCE  = 8;
  public static final int KEYWORD    = 9;

  /**
   * CRLF ends every line written by printl.
   */
  protected static final String EOL = "\r\n";

  /**
   * -1 means not numbered. outputObject treats any number of 0 or less as a direct object.
   */
  protected int mObjNo = -1;
  protected int mGenNo = -1;

  public int getObjectNo()
  {
    return mObjNo;
  }

  public int getGenerationNo()
  {
    return mGenNo;
  }

  public void setObjectNo(int objNo)
  {
    mObjNo = objNo;
  }

  public void setGenerationNo(int genNo)
  {
    mGenNo = genNo;
  }

  /**
   *  Reference to this object ("n g R").
   */
  public PDFRef createReference()
  {
    // An unset generation number becomes 0. The reference carries no file, so its getObject
    // returns null.
    return new PDFRef(null, mObjNo, mGenNo < 0 ? 0 : mGenNo);
  }

  /**
   *  Dictionary entry; null unless this is a dictionary holding the key.
   */
  public PDFObject get(String key, boolean resolve)
  {
    return null;
  }

  public boolean isDictionary()
  {
    return false;
  }

  /**
   *  One of BOOLEAN, NUMBER, STRING, NAME, ARRAY, DICTIONARY, STREAM, NULL, REFERENCE, KEYWORD;
   *  -1 for other objects.
   */
  public int getType()
  {
    return -1;
  }

  public abstract PDFObject clone();

  /**
   *  Write the object body (without "n g obj").
   *
   * @return number of bytes written
   */
  public long output(OutputStream os) throws IOException
  {
    // No security and object numbers 0, so nothing is encrypted.
    return output(os, null, 0, 0);
  }

  /**
   *  Write the object body, encrypting strings and stream data with the key of object
   *  objNo/genNo when security is given.
   */
  protected long output(OutputStream os, PDFStandardSecurity security, int objNo, int genNo)
    throws IOException
  {
    // The base toString() writes through output, so a subclass must override this method or
    // toString(). It cannot rely on both defaults.
    return print(os, toString());
  }

  /**
   *  Write the object as an indirect object ("n g obj ... endobj") when it has an object number,
   *  else its body alone.
   */
  public long outputObject(OutputStream os) throws IOException
  {
    return outputObject(os, null);
  }

  public long outputObject(OutputStream os, PDFStandardSecurity security) throws IOException
  {
    // Object numbers of 0 and below, including the unset -1, write the bare body.
    if (mObjNo <= 0)
      return output(os);

    int genNo = mGenNo < 0 ? 0 : mGenNo;
    long len = printl(os, mObjNo + " " + genNo + " obj");
    len += outputChild(this, os, security, mObjNo, genNo);
    // Bodies end without a line break, so one is added before "endobj".
    len += printl(os, "");
    len += printl(os, "endobj");
    return len;
  }

  /**
   *  Write obj within an object: through output(OutputStream), which subclasses may override,
   *  unless it is to be encrypted.
   */
  protected static long outputChild(PDFObject obj, OutputStream os, PDFStandardSecurity security,
                                    int objNo, int genNo)
    throws IOException
  {
    // Without security this goes through the public output(os), so a subclass override of that is
    // used. With security the object's numbers are passed so its key can be formed.
    if (security == null)
      return obj.output(os);
    return obj.output(os, security, objNo, genNo);
  }

  public String toString()
  {
    try
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      output(bout);
      // ISO-8859-1 maps each byte to one character, so binary output round-trips byte for byte.
      return new String(bout.toByteArray(), "iso8859-1");
    } catch (IOException e)
    {
      // Writing to memory is not expected to fail. If it does, the text is empty.
      return "";
    }
  }

  protected static long print(OutputStream os, String str) throws IOException
  {
    // One byte per character. Characters above 255 become '?' when encoded as ISO-8859-1.
    byte[] b = str.getBytes("iso8859-1");
    os.write(b);
    return b.length;
  }

  protected static long printl(OutputStream os, String str) throws IOException
  {
    return print(os, str + EOL);
  }
}
