package oracle.xdo.pdf2x.pdf.parser.objects;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.xdo.common.security.PDFStandardSecurity;
import oracle.xdo.pdf2x.pdf.parser.PDFFile;
import oracle.xdo.pdf2x.pdf.parser.PDFParser;

/**
 *  PDF dictionary. Keys are names with their slash ("/Type") and keep their order. References
 *  in it resolve through the file it belongs to.
 */
public class PDFDictionary extends PDFObject
{
  protected PDFFile mFile;
  private LinkedHashMap<String, PDFObject> mEntries = new LinkedHashMap<String, PDFObject>();

  public PDFDictionary()
  {
  }

  public PDFDictionary(PDFFile file)
  {
    mFile = file;
  }

  public PDFObject get(String key, boolean resolve)
  {
    PDFObject val = mEntries.get(key);
    if (resolve && val instanceof PDFRef)
      return ((PDFRef)val).getObject();
    return val;
  }

  /**
   *  A null value removes the key (a dictionary entry with the null value is no entry).
   */
  public void put(String key, PDFObject value)
  {
    if (value == null)
      mEntries.remove(key);
    else
      mEntries.put(key, value);
  }

  /**
   *  Put a value given in PDF syntax, e.g. "/Name", "12", "[0 1]", "(text)", "3 0 R", "<<...>>".
   */
  public void put(String key, String value)
  {
    // The text "null" is stored as a PDFNull entry, unlike put(key, null), which removes the key.
    mEntries.put(key, parse(value, mFile));
  }

  public void addObject(PDFName key, PDFObject value)
  {
    // No null check here: a null value is stored as is.
    mEntries.put(key.toString(), value);
  }

  public PDFObject remove(String key)
  {
    return mEntries.remove(key);
  }

  public Enumeration<String> keys()
  {
    return Collections.enumeration(mEntries.keySet());
  }

  /**
   *  Copy the entries of dict into this one; existing keys are replaced only when overwrite.
   */
  public void putAll(PDFDictionary dict, boolean overwrite)
  {
    for (Map.Entry<String, PDFObject> e: dict.mEntries.entrySet())
      if (overwrite || !mEntries.containsKey(e.getKey()))
        mEntries.put(e.getKey(), e.getValue());
  }

  public boolean isDictionary()
  {
    return true;
  }

  public int getType()
  {
    return DICTIONARY;
  }

  public PDFFile getFile()
  {
    return mFile;
  }

  public PDFObject clone()
  {
    PDFDictionary d = new PDFDictionary(mFile);
    copyTo(d);
    return d;
  }

  protected void copyTo(PDFDictionary d)
  {
    d.mObjNo = mObjNo;
    d.mGenNo = mGenNo;
    for (Map.Entry<String, PDFObject> e: mEntries.entrySet())
      d.mEntries.put(e.getKey(), e.getValue().clone());
  }

  protected long output(OutputStream os, PDFStandardSecurity security, int objNo, int genNo)
    throws IOException
  {
    return outputEntries(os, security, objNo, genNo, null);
  }

  /**
   *  Write "<< ... >>"; a non-null replaceLength is written as /Length instead of the entry.
   */
  protected long outputEntries(OutputStream os, PDFStandardSecurity security, int objNo, int genNo,
                               String replaceLength)
    throws IOException
  {
    // With {/Type /XObject, /Length 5} and replaceLength "7 0 R" this writes "<</Type /XObject
    // /Length 7 0 R >>".
    long len = print(os, "<<");
    boolean lengthDone = false;
    for (Map.Entry<String, PDFObject> e: mEntries.entrySet())
    {
      len += print(os, e.getKey() + " ");
      if (replaceLength != null && e.getKey().equals("/Length"))
      {
        len += print(os, replaceLength);
        lengthDone = true;
      }
      else
        len += outputChild(e.getValue(), os, security, objNo, genNo);
      len += print(os, " ");
    }
    if (replaceLength != null && !lengthDone)
      len += print(os, "/Length " + replaceLength + " ");
    len += print(os, ">>");
    return len;
  }

  static PDFObject parse(String value, PDFFile file)
  {
    try
    {
      // Only the first object is read; any text after it is ignored.
      PDFObject obj = new PDFParser(value.getBytes("iso8859-1"), file).nextObject();
      // An empty or white-space-only value has no object.
      if (obj == null)
        throw new IllegalArgumentException("no PDF object in: " + value);
      return obj;
    } catch (IOException e)
    {
      throw new IllegalArgumentException("bad PDF object: " + value, e);
    }
  }
}
