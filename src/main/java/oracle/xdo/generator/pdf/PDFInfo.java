/*
 * Builds the document information dictionary as one indirect object. The setters store text fields
 * and a date, and output writes each non-null entry as a PDF string in a fixed order, then copies
 * the buffered bytes to the stream and returns their count. Producer starts as the product name
 * from MetaInfo, so it is written unless it is set to null. Dates are written in the PDF date form
 * by formatDate.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import oracle.xdo.common.MetaInfo;
import oracle.xdo.common.pdf.PDFString;

/**
 * The document information dictionary (trailer /Info).
 */
public class PDFInfo extends PDFObject
{
  private String mTitle;
  private String mAuthor;
  private String mSubject;
  private String mKeywords;
  private String mCreator;
  private String mProducer = MetaInfo.getProduct();
  private Calendar mCreationDate;
  private Calendar mModDate;

  public PDFInfo(int objNo, int genNo)
  {
    mObjNo = objNo;
    mGenNo = genNo;
  }

  public void setTitle(String title) { mTitle = title; }
  public String getTitle() { return mTitle; }
  public void setAuthor(String author) { mAuthor = author; }
  public void setSubject(String subject) { mSubject = subject; }
  public void setKeywords(String keywords) { mKeywords = keywords; }
  public void setCreator(String creator) { mCreator = creator; }
  public void setProducer(String producer) { mProducer = producer; }
  public String getProducer() { return mProducer; }

  /** Sets the creation and modification date, both to the given time. */
  public void setDate(Calendar date)
  {
    // The same Calendar object is shared by both entries, so they always print the same time.
    mCreationDate = date;
    mModDate = date;
  }

  /** A date in PDF form: D:YYYYMMDDHHmmSS+HH'mm' */
  static String formatDate(Calendar c)
  {
    // The offset is in milliseconds and includes daylight saving. For example, five hours west is
    // -18000000, which gives 300 minutes and -05'00'; an offset of zero gives Z.
    int off = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
    String tz;
    if (off == 0) {
      tz = "Z";
    } else {
      int min = Math.abs(off) / 60000;
      tz = (off < 0 ? "-" : "+") + two(min / 60) + "'" + two(min % 60) + "'";
    }
    return "D:" + c.get(Calendar.YEAR) + two(c.get(Calendar.MONTH) + 1)
      + two(c.get(Calendar.DAY_OF_MONTH)) + two(c.get(Calendar.HOUR_OF_DAY))
      + two(c.get(Calendar.MINUTE)) + two(c.get(Calendar.SECOND)) + tz;
  }

  private static String two(int i)
  {
    // Pads a single digit with a leading zero, so 7 becomes 07.
    return i < 10 ? "0" + i : String.valueOf(i);
  }

  private void printEntry(String key, String value)
  {
    // A null value leaves the key out of the dictionary.
    if (value == null)
      return;
    print(key + " (");
    // The text is converted to PDF text encoding and passed through encrypt before escaping, so
    // any encrypted bytes that clash with the parentheses are escaped too.
    printB(PDFString.escape(encrypt(PDFString.convertToPDFText(value))));
    printL(")");
  }

  public long output(OutputStream out) throws IOException
  {
    printL(getIDString() + "obj");
    printL("<<");
    printEntry("/Title", mTitle);
    printEntry("/Author", mAuthor);
    printEntry("/Subject", mSubject);
    printEntry("/Keywords", mKeywords);
    printEntry("/Creator", mCreator);
    printEntry("/Producer", mProducer);
    if (mCreationDate != null)
      printEntry("/CreationDate", formatDate(mCreationDate));
    if (mModDate != null)
      printEntry("/ModDate", formatDate(mModDate));
    printL(">>");
    printL("endobj");
    byte[] bytes = getBytes();
    out.write(bytes);
    return bytes.length;
  }
}
