package oracle.xdo.pdf2x.pdf.parser;

import java.io.IOException;
import java.util.Vector;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFKeyword;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

/**
 *  Splits a content stream (or a CMap) into instructions: each is a Vector of the operands
 *  followed by the operator as a PDFKeyword. An inline image "BI ... ID data EI" is one
 *  instruction: a PDFStream holding the image entries and data, then the operator EI.
 */
public class ContentStreamParser
{
  private final PDFParser mParser;

  public ContentStreamParser(byte[] data)
  {
    mParser = new PDFParser(data, null);
  }

  /**
   *  The next instruction, or null at the end of the data (operands left without an operator
   *  at the end are dropped).
   */
  public Vector getNextInstruction() throws IOException
  {
    Vector inst = new Vector();
    PDFObject obj;
    while ((obj = mParser.nextObject()) != null)
    {
      if (obj instanceof PDFKeyword)
      {
        String op = obj.toString();
        if (op.equals("BI"))
        {
          // Operands before BI are dropped.
          inst.clear();
          inst.add(readInlineImage());
          inst.add(new PDFKeyword("EI"));
          return inst;
        }
        inst.add(obj);
        return inst;
      }
      inst.add(obj);
    }
    return null;
  }

  private PDFStream readInlineImage() throws IOException
  {
    PDFDictionary dict = new PDFDictionary();
    PDFObject obj;
    while ((obj = mParser.nextObject()) != null)
    {
      if (obj instanceof PDFKeyword && obj.toString().equals("ID")) break;
      // Keys are stored as written, and stray non-name objects are skipped.
      if (obj instanceof PDFName)
      {
        PDFObject val = mParser.nextObject();
        if (val == null) break;
        dict.put(obj.toString(), val);
      }
    }

    byte[] data = mParser.getData();
    int end = mParser.getEnd();
    int start = mParser.getPosition();
    // The single white-space byte after ID is not image data.
    if (start < end && PDFParser.isSpace(data[start] & 0xff)) start++;   // one white-space byte after ID

    // the data ends at "EI" standing between white space and a delimiter or white space
    int pos = start;
    int dataEnd = end;
    while ((pos = mParser.indexOf("EI", pos)) >= 0)
    {
      // "EI" inside binary data is ignored unless white space comes before it and a non-regular
      // byte (or the end) follows it.
      boolean before = pos > start && PDFParser.isSpace(data[pos - 1] & 0xff);
      boolean after = pos + 2 >= end || !PDFParser.isRegular(data[pos + 2] & 0xff);
      if (before && after)
      {
        // The white space before EI is excluded from the data.
        dataEnd = pos - 1;
        break;
      }
      pos += 2;
    }
    // max() gives an empty image when EI follows ID directly.
    byte[] image = new byte[Math.max(0, dataEnd - start)];
    System.arraycopy(data, start, image, 0, image.length);
    // If no EI is found, the rest of the data is the image and parsing resumes at the end.
    mParser.setPosition(pos < 0 ? end : Math.min(end, pos + 2));
    return new PDFStream(dict, image);
  }
}
