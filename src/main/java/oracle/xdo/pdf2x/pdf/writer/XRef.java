package oracle.xdo.pdf2x.pdf.writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.filter.DeflateFilter;
import oracle.xdo.common.security.PDFStandardSecurity;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

/**
 *  PDF cross reference table (xref dictionary). It outputs whole cross reference table
 *  written so far when output() is called.
 */
public class XRef extends PDFDictionary
{
  private PDFStandardSecurity   mSecurity;
  private long                  mPos = 0;
  private TreeMap<Integer, ArrayList>   mXrefTable = null;
  private long                  mLastOffset = 0;
  private PDFWriterProps        mProps;


  private static ArrayList createXrefEntry(long pos, int genNo, char inuse)
  {
    ArrayList list = new ArrayList();

    list.add(0, new Long(pos));
    list.add(1, new Integer(genNo));
    list.add(2, new Character(inuse));

    return list;
  }


  public XRef(PDFWriterProps props)
  {
    mProps = props;
    mXrefTable = new TreeMap<Integer, ArrayList>();
    // Object 0 always heads the free list with generation 65535.
    mXrefTable.put(0, createXrefEntry(0, 65535, 'f'));
  }


  public void setSecurity(PDFStandardSecurity security)
  {
    mSecurity = security;
  }


  /**
   *  Set current position in output stream of PDFWriter object. This is stored in
   *  trailer section as offset to xref table.
   */
  public void setPosition(long pos)
  {
    mPos = pos;
  }

  /**
   *  Add a cross reference entry.
   *
   * @param objNo   Object number
   * @param genNo   Generation number (index within the object stream for 'o' entries)
   * @param offset  Offset in output stream from the beginning of PDF file
   *                (object stream number for 'o' entries)
   * @param inuse   'n' if entry is in use, 'f' if entry is freed, 'o' if entry is in an object stream
   */
  public synchronized void addXrefEntry(int objNo, int genNo, long offset, char inuse)
  {
    mXrefTable.put(new Integer(objNo), createXrefEntry(offset, genNo, inuse));
    // Keeps the offset of the last added entry for sizing the xref stream offset column; for 'o'
    // entries this is a stream object number.
    mLastOffset = offset;
  }


  /**
   *  Get string that represents PDFXref dictionary.
   * 
   * @return PDF dictionary in string
   */
  public String toString()
  {
    try
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();

      output(bout);

      return new String(bout.toByteArray(), "iso8859-1");
    } catch (Exception e) {
      Logger.log(e, Logger.EXCEPTION);
    }
    return new String();
  }

  /**
   *  Output cross reference table followed by trailer sections.
   *
   * @param os      output stream
   *
   * @return size of PDF object in bytes written to output stream
   */
  public long output(OutputStream os)
    throws IOException
  {
    long len = 0;

    if (mProps.mUseXRefStream)
      len += outputXRefStream(os);
    else
      len += outputXRefTable(os);

    len += printl(os, "\r\nstartxref");
    len += printl(os, String.valueOf(mPos));

    len += printl(os, "%%EOF");

    return len;
  }

  private long outputXRefStream(OutputStream os)
    throws IOException
  {
    // Relies on /Size already being set as highest object number + 1; the xref stream itself then
    // takes number numObjects+1.
    int numObjects = ((PDFNumber)get("/Size", true)).getIntValue() - 1;
    // Offset width is the fewest bytes holding the largest offset, e.g. 70000 needs 3 bytes,
    // giving rows of 1+3+1 bytes.
    int offsetSize = lengthInBytes(Math.max(mLastOffset, mPos));
    int columnSize = offsetSize + 2;

    byte[][] xrefdata = new byte[numObjects+2][columnSize];

    byte[] buf = xrefdata[numObjects+1];
    // The last row describes the xref stream itself, in use at mPos.
    buf[0] = 1;
    writeLong(mPos, buf, 1, offsetSize);
    buf[columnSize-1] = 0;

    int lastFreeObjNo = 0;
    // Walked downward so each missing number links to the next higher free one, forming the free
    // list.
    for (int i=numObjects; i>=0; i--)
    {
      ArrayList entry = mXrefTable.get(i);
      buf = xrefdata[i];

      if (entry != null)
      {
        if (entry.get(2).equals('n'))
          buf[0] = 1;
        else if (entry.get(2).equals('f'))
          buf[0] = 0;
        else
          buf[0] = 2;

        writeLong((Long)entry.get(0), buf, 1, offsetSize);
        // Generation or index is truncated to one byte, matching the width 1 in /W.
        buf[columnSize-1] = ((Integer)entry.get(1)).byteValue();
      }
      else
      {
        buf[0] = 0;
        writeLong(lastFreeObjNo, buf, 1, offsetSize);
        buf[columnSize-1] = 0;
        lastFreeObjNo = i;
      }
    }

    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] prev = null;

    for (byte[] cur: xrefdata)
    {
      if (prev == null)
      {
        // Each row is prefixed with PNG predictor type 2 (Up); the first row is diffed against
        // zeros, so it is written unchanged.
        bo.write(2);
        bo.write(cur);
        prev = new byte[columnSize];
      }
      else
      {
        byte[] result = up_filter(prev, cur);
        bo.write(2);
        bo.write(result);
      }

      // prev = cur
      System.arraycopy(cur, 0, prev, 0, prev.length);
    }

    PDFDictionary decodeParms = new PDFDictionary();
    decodeParms.put("/Columns", String.valueOf(columnSize));
    decodeParms.put("/Predictor", "12");
    put("/DecodeParms", decodeParms);

    put("/Type", "/XRef");

    PDFArray w = new PDFArray();
    w.addObject("1");
    w.addObject(String.valueOf(offsetSize));
    w.addObject("1");
    put("/W", w);

    put("/Size", String.valueOf(numObjects+2));
    put("/Index", "[0 " + String.valueOf(numObjects+2) + "]");

    byte[] data = bo.toByteArray();
    put("/Filter", "/FlateDecode");
    put("/Length", String.valueOf(data.length));

    PDFStream stream = new PDFStream(this, DeflateFilter.deflate(data));
    // This number equals /Size minus one and must not collide with written objects.
    stream.setObjectNo(numObjects+1);
    stream.setGenerationNo(0);

    return stream.outputObject(os);
  }


  private long outputXRefTable(OutputStream os)
    throws IOException
  {
    long len = 0;

    len += printl(os, "xref");

    StringBuffer buf = new StringBuffer();
    int first = 0;
    int count = 0;
    int last = -1;

    for (Integer objNo: mXrefTable.keySet())
    {
      // A gap in object numbers closes the current subsection; on the first key the empty "0 0"
      // subsection is printed.
      if (objNo != last + 1)
      {
        len += printl(os, first  + " " + count);
        len += print(os, buf.toString());

        buf = new StringBuffer();
        first = objNo;
        count = 0;
      }

      ArrayList entry = mXrefTable.get(objNo);
      buf.append(padNumber((Number)entry.get(0), 10));
      buf.append(" ");
      buf.append(padNumber((Number)entry.get(1), 5));
      buf.append(" ");
      buf.append(entry.get(2));
      buf.append("\r\n");

      last = objNo;
      count++;
    }

    len += printl(os, first  + " " + count);
    len += print(os, buf.toString());

    len += printl(os, "trailer");

    // The trailer dictionary is this XRef's own entries, such as /Root, /Size and /ID.
    len += super.output(os);

    return len;
  }


  /**
   *  Regurns String object representing numNumber having numDigit num digits by
   *  padding 0 in front of the string.
   */
  private static String padNumber(Number num, int numDigit)
  {
    String numStr = String.valueOf(num);
    int len = numStr.length();

    for (int i=0; i<numDigit - len; i++)
      numStr = "0" + numStr;

    return numStr;
  }

  private int lengthInBytes(long l)
  {
    for (int i=0; i<8; i++)
    {
      // Scans from the most significant byte; 0 still takes one byte.
      byte b = (byte)(l >> 8 * (7 - i));

      if (b != 0)
        return 8 - i;
    }

    return 1;
  }

  private void writeLong(long l, byte[]buf, int pos, int size)
  {
    // Writes the low size bytes big-endian, e.g. 70000 in 3 bytes gives 01 11 70.
    for (int i=8-size; i<8; i++)
    {
      buf[pos++] = (byte)(l >> 8 * (7 - i));
    }
  }

  private byte[] up_filter(byte[] prev, byte[] cur)
  {
    int len = prev.length;
    byte[] result = new byte[len];

    for (int i = 0; i < len; i++)
      result[i] = (byte)(cur[i] - prev[i]);

    return result;
  }
}
