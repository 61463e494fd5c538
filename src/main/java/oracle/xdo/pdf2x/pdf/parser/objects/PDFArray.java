/*
 * Holds an ordered list of PDF objects, filled by PDFParser or by callers from text in PDF syntax,
 * which is parsed with the array's file so that references created there belong to it. elemetAt
 * follows a reference on request, clone copies every element in depth, and output writes "[" then
 * the elements separated by single spaces then "]", returning the number of bytes written.
 */
package oracle.xdo.pdf2x.pdf.parser.objects;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import oracle.xdo.common.security.PDFStandardSecurity;
import oracle.xdo.pdf2x.pdf.parser.PDFFile;
import oracle.xdo.pdf2x.pdf.parser.PDFParser;

/**
 *  PDF array.
 */
public class PDFArray extends PDFObject
{
  /**
   * Null when built with the no-argument constructor; it is also handed to parsers and to clones.
   */
  private PDFFile mFile;
  private ArrayList<PDFObject> mElements = new ArrayList<PDFObject>();

  public PDFArray()
  {
  }

  public PDFArray(PDFFile file)
  {
    mFile = file;
  }

  public int size()
  {
    return mElements.size();
  }

  /**
   *  Element at index; a reference is followed when resolve is true.
   */
  public PDFObject elemetAt(int index, boolean resolve)
  {
    // An index outside 0 to size() - 1 throws from the list.
    PDFObject val = mElements.get(index);
    if (resolve && val instanceof PDFRef)
      return ((PDFRef)val).getObject();
    return val;
  }

  public void addObject(PDFObject obj)
  {
    mElements.add(obj);
  }

  public void addObject(int index, PDFObject obj)
  {
    mElements.add(index, obj);
  }

  /**
   *  Add one object given in PDF syntax.
   */
  public void addObject(String value)
  {
    mElements.add(PDFDictionary.parse(value, mFile));
  }

  /**
   *  Add every object of a list given in PDF syntax, e.g. "0 0 612 792" or "3 0 R 4 0 R".
   */
  public void addObjects(String values)
  {
    try
    {
      // ISO-8859-1 maps each char to one byte; a parse error becomes an IllegalArgumentException
      // naming the text.
      PDFParser parser = new PDFParser(values.getBytes("iso8859-1"), mFile);
      PDFObject obj;
      while ((obj = parser.nextObject()) != null)
        mElements.add(obj);
    } catch (IOException e)
    {
      throw new IllegalArgumentException("bad PDF objects: " + values, e);
    }
  }

  public void addObjects(String[] values)
  {
    // Each string is parsed on its own and adds one object.
    for (int i = 0; i < values.length; i++)
      addObject(values[i]);
  }

  public PDFObject remove(int index)
  {
    return mElements.remove(index);
  }

  public int getType()
  {
    return ARRAY;
  }

  public PDFObject clone()
  {
    // Object numbers and the file are carried over, while the elements are cloned.
    PDFArray a = new PDFArray(mFile);
    a.mObjNo = mObjNo;
    a.mGenNo = mGenNo;
    for (PDFObject o: mElements)
      a.mElements.add(o.clone());
    return a;
  }

  protected long output(OutputStream os, PDFStandardSecurity security, int objNo, int genNo)
    throws IOException
  {
    // The returned length is the sum of what print and outputChild report for each piece.
    long len = print(os, "[");
    for (int i = 0; i < mElements.size(); i++)
    {
      if (i > 0) len += print(os, " ");
      len += outputChild(mElements.get(i), os, security, objNo, genNo);
    }
    len += print(os, "]");
    return len;
  }
}
