package oracle.xdo.pdf2x.pdf.parser.objects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.filter.ASCII85Decoder;
import oracle.xdo.common.pdf.filter.ASCIIHexDecoder;
import oracle.xdo.common.pdf.filter.InflateFilter;
import oracle.xdo.common.pdf.filter.LZWDecoder;
import oracle.xdo.common.pdf.filter.Predictor;
import oracle.xdo.common.pdf.filter.RunLengthDecoder;
import oracle.xdo.common.security.PDFStandardSecurity;

/**
 *  PDF stream: its dictionary and its data as stored (filtered, already decrypted when read
 *  from an encrypted file). A /Length that is no reference is written as the real length.
 */
public class PDFStream extends PDFDictionary
{
  private byte[] mData;
  /**
   * -1 until the stream is written. After that it holds the byte count of the data last written.
   */
  private int mOutputLength = -1;

  /**
   *  Stream with the entries and object numbers of dict and the stored data.
   */
  public PDFStream(PDFDictionary dict, byte[] data)
  {
    super(dict.getFile());
    putAll(dict, true);
    // putAll copies only entries. The numbers are copied here so the stream keeps the identity of
    // the dictionary it was parsed from.
    setObjectNo(dict.getObjectNo());
    setGenerationNo(dict.getGenerationNo());
    // Null data is kept as an empty array, so getLength and the input streams never meet null.
    mData = data == null ? new byte[0] : data;
  }

  /**
   *  The stored (still filtered) data.
   */
  public InputStream getInputStream()
  {
    return new ByteArrayInputStream(mData);
  }

  /**
   *  The data with its /Filter chain undone. Decoding stops before a filter that is not a
   *  general one (image filters such as DCTDecode), leaving the data in that filter's form.
   */
  public byte[] getDecodedData() throws IOException
  {
    byte[] data = mData;
    PDFObject filter = get("/Filter", true);
    PDFObject parms = get("/DecodeParms", true);
    if (filter == null) return data;

    // A single filter name is treated as a chain of one.
    int count = filter instanceof PDFArray ? ((PDFArray)filter).size() : 1;
    for (int i = 0; i < count; i++)
    {
      String name = (filter instanceof PDFArray ? ((PDFArray)filter).elemetAt(i, true) : filter).toString();
      // Parameters are matched to filters by position. A single parameters dictionary applies to
      // every filter in the chain.
      PDFObject p = parms instanceof PDFArray ? ((PDFArray)parms).elemetAt(i, true) : parms;

      if (name.equals("/FlateDecode") || name.equals("/Fl"))
        data = predict(InflateFilter.inflate(data), p);
      else if (name.equals("/LZWDecode") || name.equals("/LZW"))
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // /EarlyChange defaults to 1, the PDF default for LZW.
        new LZWDecoder(intParm(p, "/EarlyChange", 1)).decode(data, out);
        data = predict(out.toByteArray(), p);
      }
      else if (name.equals("/ASCII85Decode") || name.equals("/A85"))
        data = new ASCII85Decoder().decode(data);
      else if (name.equals("/ASCIIHexDecode") || name.equals("/AHx"))
        data = new ASCIIHexDecoder().decode(data);
      else if (name.equals("/RunLengthDecode") || name.equals("/RL"))
        data = new RunLengthDecoder().decode(data);
      else
      {
        Logger.log("Stream filter " + name + " is not decoded", Logger.STATEMENT);
        // Later filters are skipped as well, since they cannot run on data still in this filter's
        // form.
        break;
      }
    }
    return data;
  }

  public InputStream getDecodedInputStream() throws IOException
  {
    return new ByteArrayInputStream(getDecodedData());
  }

  /**
   *  Length of the data as last written (encrypted when written encrypted), else as stored.
   */
  public int getLength()
  {
    return mOutputLength >= 0 ? mOutputLength : mData.length;
  }

  public int getType()
  {
    return STREAM;
  }

  public PDFObject clone()
  {
    // The dictionary part is copied. The data array is shared with the clone, not copied.
    return new PDFStream((PDFDictionary)super.clone(), mData);
  }

  protected long output(OutputStream os, PDFStandardSecurity security, int objNo, int genNo)
    throws IOException
  {
    // Encrypted with the key of the enclosing object, so the written length can differ from the
    // stored length.
    byte[] data = security == null ? mData : security.encrypt(mData, objNo, genNo);
    // Recorded before anything is written, so getLength() already gives the byte count of the data
    // that follows.
    mOutputLength = data.length;

    PDFObject lenObj = get("/Length", false);
    // A direct /Length is written as the count of the bytes written. A /Length reference is
    // written as it stands.
    long len = outputEntries(os, security, objNo, genNo,
                             lenObj instanceof PDFRef ? null : String.valueOf(data.length));
    // The line break after "stream" must come before the data. The one before "endstream" puts the
    // keyword on its own line.
    len += print(os, EOL + "stream" + EOL);
    os.write(data);
    len += data.length;
    len += print(os, EOL + "endstream");
    return len;
  }

  private static byte[] predict(byte[] data, PDFObject parms)
  {
    int predictor = intParm(parms, "/Predictor", 1);
    // A predictor of 1 or less means no prediction.
    if (predictor < 2) return data;
    // The defaults are the PDF ones: 1 colour, 8 bits per component, 1 column.
    return Predictor.unfilter(data, predictor, intParm(parms, "/Colors", 1),
                              intParm(parms, "/BitsPerComponent", 8),
                              intParm(parms, "/Columns", 1), 1);
  }

  private static int intParm(PDFObject parms, String key, int dflt)
  {
    if (parms == null) return dflt;
    PDFObject v = parms.get(key, true);
    // A missing or non-number entry gives the default. A real value is cut down to an int.
    return v instanceof PDFNumber ? ((PDFNumber)v).getIntValue() : dflt;
  }
}
