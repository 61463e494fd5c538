/*
 * Tokenizes a byte range [start, end) into PDF objects, one per nextObject call, which dispatches
 * on the first byte after whitespace and comments. Arrays and dictionaries call nextObject
 * recursively and stop at the "]" or ">>" keyword it returns. An integer looks ahead for "n g R"
 * or "n g obj", rewinding when neither follows. Inside an indirect object the object and
 * generation numbers are kept so that literal and hex strings and stream data can be decrypted
 * with the key given through setSecurity. An indirect /Length is read through the owning file.
 */
package oracle.xdo.pdf2x.pdf.parser;

import java.io.IOException;

import oracle.xdo.common.security.PDFStandardSecurity;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFBoolean;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFKeyword;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNull;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFRef;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFString;

/**
 *  Reads PDF objects from bytes, one after another: numbers, strings, names, arrays,
 *  dictionaries, streams, references ("n g R"), indirect objects ("n g obj ... endobj", given
 *  their numbers) and keywords (operators, "xref", "trailer"...). Returns null at the end.
 *  References and containers made belong to the given file (which may be null).
 */
public class PDFParser
{
  /**
   * Used as given, not copied; readStreamData copies only the stream bytes out of it.
   */
  private final byte[] mData;
  /**
   * Exclusive end of the range; no read goes past it, except that a backslash at the end may push
   * mPos one beyond, which readLiteral undoes.
   */
  private final int mEnd;
  private int mPos;
  private final PDFFile mFile;

  // decryption of strings and streams of the indirect object being read
  private PDFStandardSecurity mSecurity;
  /**
   * -1 outside an indirect object; decryption only happens for numbers above 0, so strings in a
   * trailer or xref section stay as read.
   */
  private int mCurObjNo = -1;
  private int mCurGenNo = 0;

  public PDFParser(byte[] data, PDFFile file)
  {
    this(data, 0, data.length, file);
  }

  PDFParser(byte[] data, int start, int end, PDFFile file)
  {
    mData = data;
    mPos = start;
    // Clamped, so an end past the data is harmless.
    mEnd = Math.min(end, data.length);
    mFile = file;
  }

  void setSecurity(PDFStandardSecurity security)
  {
    mSecurity = security;
  }

  int getPosition()
  {
    return mPos;
  }

  void setPosition(int pos)
  {
    mPos = pos;
  }

  byte[] getData()
  {
    return mData;
  }

  int getEnd()
  {
    return mEnd;
  }

  /**
   *  The next object, or null at the end of the data.
   */
  public PDFObject nextObject() throws IOException
  {
    skipSpace();
    // Null both at the end of the range and when only whitespace and comments remain.
    if (mPos >= mEnd) return null;

    int c = mData[mPos] & 0xff;
    switch (c)
    {
    case '/':
      return readName();
    case '(':
      return decryptString(readLiteral());
    case '[':
      return readArray();
    case '<':
      // "<<" opens a dictionary (maybe a stream); a single "<" opens a hex string.
      if (mPos + 1 < mEnd && mData[mPos + 1] == '<')
        return readDictOrStream();
      return decryptString(readHex());
    // Closing tokens come back as keywords so that readArray and readDictOrStream can see where
    // they end.
    case ']':
    case '{':
    case '}':
      mPos++;
      return new PDFKeyword(String.valueOf((char)c));
    case '>':
      mPos++;
      if (mPos < mEnd && mData[mPos] == '>')
      {
        mPos++;
        return new PDFKeyword(">>");
      }
      return new PDFKeyword(">");
    case ')':
      mPos++;
      return new PDFKeyword(")");
    default:
      break;
    }

    // A sign or dot also starts a number, as in "-3" or ".5".
    if (isNumberStart(c))
      return readNumberOrReference();

    String word = readRegular();
    if (word.length() == 0)
    {
      mPos++;   // a stray delimiter
      return new PDFKeyword(String.valueOf((char)c));
    }
    // Any other run of regular bytes is a keyword, such as "endobj", "R" or a content operator.
    if (word.equals("true")) return new PDFBoolean(true);
    if (word.equals("false")) return new PDFBoolean(false);
    if (word.equals("null")) return new PDFNull();
    return new PDFKeyword(word);
  }

  // ---------------------------------------------------------------------------

  private PDFObject readNumberOrReference() throws IOException
  {
    String num = readRegular();
    PDFNumber number = new PDFNumber(num);
    // Only unsigned integers of up to 10 digits may start a reference, so "-3" and "1.5" return
    // right away.
    if (!isInteger(num)) return number;

    // "n g R" and "n g obj"
    int save = mPos;
    skipSpace();
    if (mPos < mEnd && Character.isDigit(mData[mPos]))
    {
      String gen = readRegular();
      if (isInteger(gen))
      {
        skipSpace();
        int wordStart = mPos;
        String word = readRegular();
        if (word.equals("R"))
          return new PDFRef(mFile, parseInt(num), parseInt(gen));
        if (word.equals("obj"))
          return readIndirectBody(parseInt(num), parseInt(gen));
        mPos = wordStart;
      }
    }
    mPos = save;
    return number;
  }

  private PDFObject readIndirectBody(int objNo, int genNo) throws IOException
  {
    // The outer numbers are saved and restored in finally, so they come back even when reading
    // throws.
    int saveObjNo = mCurObjNo, saveGenNo = mCurGenNo;
    mCurObjNo = objNo;
    mCurGenNo = genNo;
    try
    {
      PDFObject body = nextObject();
      // An empty object such as "4 0 obj endobj" becomes a null object carrying the numbers.
      if (body == null || (body instanceof PDFKeyword && body.toString().equals("endobj")))
        body = new PDFNull();
      else
      {
        int save = mPos;
        skipSpace();
        // "endobj" is consumed when present; otherwise the position goes back so the next token is
        // not lost.
        String word = mPos < mEnd && !isDelimiter(mData[mPos] & 0xff) ? readRegular() : "";
        if (!word.equals("endobj"))
          mPos = save;     // missing endobj: leave the next token for the caller
      }
      body.setObjectNo(objNo);
      body.setGenerationNo(genNo);
      return body;
    } finally
    {
      mCurObjNo = saveObjNo;
      mCurGenNo = saveGenNo;
    }
  }

  private PDFName readName()
  {
    // The name keeps its leading slash, as in "/Root", and ends at whitespace or a delimiter; #xx
    // escapes stay as written.
    int start = mPos++;
    while (mPos < mEnd && !isSpace(mData[mPos] & 0xff) && !isDelimiter(mData[mPos] & 0xff))
      mPos++;
    return new PDFName(latin1(start, mPos));
  }

  /**
   * Keeps the raw text, outer parentheses and escapes included; balanced inner parentheses nest,
   * and a backslash skips the next byte so "\)" does not close the string.
   */
  private String readLiteral()
  {
    int start = mPos++;
    int depth = 1;
    while (mPos < mEnd && depth > 0)
    {
      int c = mData[mPos++] & 0xff;
      if (c == '\\')
        mPos++;
      else if (c == '(')
        depth++;
      else if (c == ')')
        depth--;
    }
    if (mPos > mEnd) mPos = mEnd;
    String raw = latin1(start, mPos);
    // An unterminated string gets a closing parenthesis, so PDFString always sees literal syntax.
    return depth > 0 ? raw + ")" : raw;
  }

  private String readHex()
  {
    // Keeps the angle brackets and adds the closing one when the data ends first.
    int start = mPos++;
    while (mPos < mEnd && mData[mPos] != '>')
      mPos++;
    if (mPos < mEnd) mPos++;
    String raw = latin1(start, mPos);
    return raw.endsWith(">") ? raw : raw + ">";
  }

  private PDFObject decryptString(String raw)
  {
    PDFString str = new PDFString(raw);
    // Decrypted with the numbers of the object being read; the plain bytes are escaped and wrapped
    // back in parentheses.
    if (mSecurity == null || mCurObjNo <= 0) return str;
    byte[] plain = mSecurity.decrypt(str.getBinaryString(), mCurObjNo, mCurGenNo);
    byte[] esc = oracle.xdo.common.pdf.PDFString.escape(plain);
    StringBuffer buf = new StringBuffer(esc.length + 2).append('(');
    for (int i = 0; i < esc.length; i++) buf.append((char)(esc[i] & 0xff));
    return new PDFString(buf.append(')').toString());
  }

  private PDFArray readArray() throws IOException
  {
    mPos++;
    PDFArray array = new PDFArray(mFile);
    for (;;)
    {
      PDFObject obj = nextObject();
      // An unterminated array ends at the end of the data, keeping what was read.
      if (obj == null) break;      // unterminated array
      if (obj instanceof PDFKeyword && obj.toString().equals("]")) break;
      array.addObject(obj);
    }
    return array;
  }

  private PDFObject readDictOrStream() throws IOException
  {
    mPos += 2;
    PDFDictionary dict = new PDFDictionary(mFile);
    for (;;)
    {
      PDFObject key = nextObject();
      if (key == null) break;
      if (key instanceof PDFKeyword && key.toString().equals(">>")) break;
      // Keys must be names; any other token is dropped and the next one is taken as a key.
      if (!(key instanceof PDFName)) continue;    // damaged entry: skip the token
      PDFObject val = nextObject();
      if (val == null) break;
      // A ">>" in the value position ends the dictionary, and the key is dropped.
      if (val instanceof PDFKeyword && val.toString().equals(">>"))
        break;
      // A null value is left out, so such a key reads as absent.
      if (!(val instanceof PDFNull))
        dict.put(key.toString(), val);
    }

    int save = mPos;
    skipSpace();
    // "stream" must be followed by a non-regular byte, so a keyword such as "streamX" is not taken
    // as the start of data.
    if (startsWith("stream") && (mPos + 6 >= mEnd || !isRegular(mData[mPos + 6] & 0xff)))
    {
      mPos += 6;
      return readStreamData(dict);
    }
    mPos = save;
    return dict;
  }

  private PDFStream readStreamData(PDFDictionary dict) throws IOException
  {
    // Skips the end-of-line after "stream": CRLF, LF or a lone CR.
    if (mPos < mEnd && mData[mPos] == '\r') mPos++;
    if (mPos < mEnd && mData[mPos] == '\n') mPos++;
    int start = mPos;

    int length = -1;
    PDFObject lenObj = dict.get("/Length", false);
    // An indirect length is read through the file with its own parser, which leaves this one's
    // position alone; with no file it stays a reference, and the data is found by searching
    // instead.
    if (lenObj instanceof PDFRef && mFile != null)
      lenObj = mFile.getObject(((PDFRef)lenObj).getRefObjectNo(), ((PDFRef)lenObj).getRefGenerationNo());
    if (lenObj instanceof PDFNumber)
      length = ((PDFNumber)lenObj).getIntValue();

    int end = -1;
    // /Length is trusted only when "endstream" follows it, after whitespace.
    if (length >= 0 && length <= mEnd - start)
    {
      mPos = start + length;
      skipSpace();
      if (startsWith("endstream")) end = start + length;
    }
    if (end < 0)
    {
      // wrong or missing /Length: the data ends before "endstream"
      int idx = indexOf("endstream", start);
      // Without "endstream" the data runs to the end of the range; one trailing LF, CR or CRLF is
      // removed.
      end = idx < 0 ? mEnd : idx;
      mPos = end;
      if (end > start && mData[end - 1] == '\n') end--;
      if (end > start && mData[end - 1] == '\r') end--;
    }
    if (startsWith("endstream")) mPos += 9;

    byte[] data = new byte[end - start];
    System.arraycopy(mData, start, data, 0, data.length);

    PDFObject type = dict.get("/Type", false);
    // Xref streams are never decrypted; any other stream in an indirect object is when a key is
    // set.
    boolean xrefStream = type != null && type.toString().equals("/XRef");
    if (mSecurity != null && mCurObjNo > 0 && !xrefStream)
      data = mSecurity.decrypt(data, mCurObjNo, mCurGenNo);

    PDFStream stream = new PDFStream(dict, data);
    // /Length is rewritten whenever it was not a direct number equal to the bytes kept, so an
    // indirect or wrong length becomes the real count.
    if (!(dict.get("/Length", false) instanceof PDFNumber) || length != data.length)
      stream.put("/Length", new PDFNumber(String.valueOf(data.length)));
    return stream;
  }

  // ---------------------------------------------------------------------------

  private void skipSpace()
  {
    while (mPos < mEnd)
    {
      int c = mData[mPos] & 0xff;
      if (isSpace(c))
        mPos++;
      else if (c == '%')
      {
        // A comment runs to the next CR or LF, which the loop then skips as whitespace.
        while (mPos < mEnd && mData[mPos] != '\r' && mData[mPos] != '\n')
          mPos++;
      }
      else
        break;
    }
  }

  private String readRegular()
  {
    int start = mPos;
    while (mPos < mEnd && isRegular(mData[mPos] & 0xff))
      mPos++;
    return latin1(start, mPos);
  }

  private boolean startsWith(String s)
  {
    if (mPos + s.length() > mEnd) return false;
    for (int i = 0; i < s.length(); i++)
      if (mData[mPos + i] != s.charAt(i)) return false;
    return true;
  }

  int indexOf(String s, int from)
  {
    // Searches forward up to mEnd; -1 when not found.
    outer:
    for (int i = from; i + s.length() <= mEnd; i++)
    {
      for (int k = 0; k < s.length(); k++)
        if (mData[i + k] != s.charAt(k)) continue outer;
      return i;
    }
    return -1;
  }

  private String latin1(int start, int end)
  {
    char[] ch = new char[end - start];
    // Each byte becomes the char of the same value, so every byte survives unchanged.
    for (int i = start; i < end; i++) ch[i - start] = (char)(mData[i] & 0xff);
    return new String(ch);
  }

  static boolean isSpace(int c)
  {
    // NUL counts as whitespace too.
    return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
  }

  static boolean isDelimiter(int c)
  {
    return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{'
           || c == '}' || c == '/' || c == '%';
  }

  static boolean isRegular(int c)
  {
    return !isSpace(c) && !isDelimiter(c);
  }

  private static boolean isNumberStart(int c)
  {
    return (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.';
  }

  private static boolean isInteger(String s)
  {
    // Digits only, with no sign and at most 10 of them, so parseInt cannot overflow a long.
    if (s.length() == 0 || s.length() > 10) return false;
    for (int i = 0; i < s.length(); i++)
      if (!Character.isDigit(s.charAt(i))) return false;
    return true;
  }

  private static int parseInt(String s)
  {
    long v = Long.parseLong(s);
    // Values above the int range are clamped: "9999999999" gives 2147483647.
    return v > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)v;
  }
}
