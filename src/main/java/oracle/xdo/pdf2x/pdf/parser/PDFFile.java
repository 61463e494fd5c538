/*
 * Reads a whole PDF file into memory and gives out its objects on demand. The constructor checks
 * the header and reads the cross reference into mXRef, starting from the last startxref and
 * following /XRefStm and /Prev. When that fails, or /Root does not lead to a dictionary, rebuild()
 * scans the bytes instead. The constructor then sets up decryption and finally reads the catalog.
 * getObject looks in mCache, then in mXRef, reading direct objects with a PDFParser positioned at
 * their offset and compressed ones out of decoded object streams. The parsers are given this file,
 * so the references they create read back through getObject.
 */
package oracle.xdo.pdf2x.pdf.parser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.security.PDFStandardSecurity;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFBoolean;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFCatalog;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFKeyword;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFRef;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFString;

/**
 *  A PDF file opened for reading. Objects are read when first asked for, through the cross
 *  reference: xref tables and xref streams, object streams, /Prev chains and hybrid files. When
 *  the cross reference is missing or wrong the objects are found by scanning the file. Strings
 *  and streams of an encrypted file (standard security handler) are decrypted on reading; the
 *  password comes from the property "pdf-open-password" (user or owner password).
 */
public class PDFFile
{
  /**
   * Entry types in mXRef; the values equal the type field of xref stream rows, which
   * readXRefStream stores unchanged when it is at most COMPRESSED.
   */
  private static final int FREE = 0, INUSE = 1, COMPRESSED = 2;

  /**
   * Every byte of the file; close() drops it, after which no further object can be read.
   */
  private byte[] mData;
  // object number -> {type, offset or object stream number, generation or index}
  private HashMap<Integer, int[]> mXRef = new HashMap<Integer, int[]>();
  /**
   * Objects already read, by object number; streams are never put here (see getObject), and the
   * map is emptied by rebuild() and after the key is set up.
   */
  private HashMap<Integer, PDFObject> mCache = new HashMap<Integer, PDFObject>();
  /**
   * Per object stream number: the header pairs from its first /N entries as {objNo, offset, objNo,
   * offset, ...}, with each offset already made absolute by adding /First.
   */
  private HashMap<Integer, int[]> mObjStmOffsets = new HashMap<Integer, int[]>();
  /**
   * Decoded bytes of each object stream, kept so that later compressed objects of the same stream
   * are not decoded again.
   */
  private HashMap<Integer, byte[]> mObjStmData = new HashMap<Integer, byte[]>();
  /**
   * The newest trailer (the first section read), or one built by rebuild(); /Root, /Info, /Size,
   * /Encrypt and /ID are read from it.
   */
  private PDFDictionary mTrailer;
  private PDFStandardSecurity mSecurity;
  private PDFCatalog mRoot;
  /**
   * Keeps rebuild() to one scan; rebuild() sets it back to false for an encrypted file whose key
   * is not yet known, so a later miss can scan again.
   */
  private boolean mRebuilt = false;

  public PDFFile(String path, Properties props) throws IOException, GeneralSecurityException
  {
    mData = Files.readAllBytes(new File(path).toPath());
    // The header may follow up to about 1 KB of other bytes; the search only covers the first 1024
    // bytes.
    if (indexOf("%PDF-", 0, Math.min(mData.length, 1024)) < 0)
      throw new IOException("Not a PDF file: " + path);

    try
    {
      // Any exception here, including a cast of an unexpected object, falls through to the scan
      // below.
      readCrossReference();
    } catch (Exception e)
    {
      Logger.log("Cross reference of " + path + " is damaged (" + e + "); scanning the file", Logger.EXCEPTION);
      // The first section may already have set mTrailer before the failure; clearing it makes the
      // scan decide the trailer.
      mTrailer = null;
    }
    // Reading /Root here is also the check that the cross reference leads somewhere; when it does
    // not, the scan replaces it.
    if (mTrailer == null || !(resolve(mTrailer.get("/Root", false)) instanceof PDFDictionary))
      rebuild();
    if (mTrailer == null)
      throw new IOException("No document catalog found in " + path);

    // Set up only after the cross reference, because the /Encrypt dictionary is itself read
    // through it; with no properties the password is empty.
    setupSecurity(props == null ? null : props.getProperty("pdf-open-password"));

    // Read again after setupSecurity, which empties the cache, so that the catalog's strings are
    // decrypted.
    PDFObject root = resolve(mTrailer.get("/Root", false));
    if (!(root instanceof PDFDictionary))
      throw new IOException("No document catalog found in " + path);
    mRoot = new PDFCatalog((PDFDictionary)root);
  }

  public PDFCatalog getRoot()
  {
    return mRoot;
  }

  public PDFDictionary getInfo()
  {
    // Null both when /Info is missing and when it does not lead to a dictionary.
    PDFObject info = resolve(mTrailer.get("/Info", false));
    return info instanceof PDFDictionary ? (PDFDictionary)info : null;
  }

  /**
   *  Highest object number + 1 (the trailer's /Size, or more when objects beyond it exist).
   */
  public int getNumberOfObjects()
  {
    // Example: /Size 10 with an xref entry for object 12 gives 13; without a /Size number the
    // highest known number plus one is returned.
    int size = 0;
    PDFObject s = mTrailer.get("/Size", true);
    if (s instanceof PDFNumber) size = ((PDFNumber)s).getIntValue();
    for (Integer n: mXRef.keySet())
      if (n.intValue() + 1 > size) size = n.intValue() + 1;
    return size;
  }

  /**
   *  The object objNo (any generation in use); null when it does not exist.
   */
  public PDFObject getObject(int objNo, int genNo)
  {
    // Only non-stream objects are cached, so a stream is parsed, and decrypted, again on each
    // call.
    PDFObject obj = mCache.get(objNo);
    if (obj != null) return obj;
    try
    {
      // A missing or mismatched entry causes one scan of the file, then a second try from the
      // rebuilt table.
      obj = readObject(objNo);
      if (obj == null && !mRebuilt)
      {
        rebuild();
        obj = readObject(objNo);
      }
    } catch (IOException e)
    {
      // Read errors are logged and reported as a missing object rather than thrown.
      Logger.log("Object " + objNo + " " + genNo + " can not be read: " + e.getMessage(), Logger.EXCEPTION);
      obj = null;
    }
    // Streams are left out, so their data is not held in the cache.
    if (obj != null && !(obj instanceof PDFStream))
      mCache.put(objNo, obj);
    return obj;
  }

  public void close()
  {
    mData = null;
    mCache.clear();
    mObjStmData.clear();
  }

  // ---------------------------------------------------------------------------

  private PDFObject resolve(PDFObject obj)
  {
    if (obj instanceof PDFRef)
      return ((PDFRef)obj).getObject();
    return obj;
  }

  private PDFObject readObject(int objNo) throws IOException
  {
    // Unknown and free numbers give null, which getObject turns into a rebuild.
    int[] entry = mXRef.get(objNo);
    if (entry == null || entry[0] == FREE) return null;
    if (entry[0] == COMPRESSED)
      return readCompressed(objNo, entry[1], entry[2]);

    // The parser gets the current key, so this object's strings and stream are decrypted with its
    // number.
    PDFParser parser = new PDFParser(mData, entry[1], mData.length, this);
    parser.setSecurity(mSecurity);
    PDFObject obj = parser.nextObject();
    // Only the object number is checked; a wrong generation at the right offset is still accepted.
    if (obj == null || obj.getObjectNo() != objNo)
      return null;      // the offset does not lead to this object
    return obj;
  }

  private PDFObject readCompressed(int objNo, int stmNo, int index) throws IOException
  {
    // Both maps are filled together, so data being null means the offsets are missing too.
    byte[] data = mObjStmData.get(stmNo);
    int[] offsets = mObjStmOffsets.get(stmNo);
    if (data == null)
    {
      // The object stream is read and decrypted as a whole under its own number.
      PDFObject stm = getObject(stmNo, 0);
      if (!(stm instanceof PDFStream)) return null;
      PDFStream stream = (PDFStream)stm;
      data = stream.getDecodedData();
      int n = ((PDFNumber)stream.get("/N", true)).getIntValue();
      int first = ((PDFNumber)stream.get("/First", true)).getIntValue();
      // The header is bounded by /First and has no file, so it yields plain numbers only.
      PDFParser header = new PDFParser(data, 0, first, null);
      offsets = new int[2 * n];
      // Example: /First 20 and header "5 0 7 12" give {5, 20, 7, 32}; a non-number becomes -1 and
      // is not shifted.
      for (int i = 0; i < 2 * n; i++)
      {
        PDFObject num = header.nextObject();
        offsets[i] = num instanceof PDFNumber ? ((PDFNumber)num).getIntValue() : -1;
        if (i % 2 == 1 && offsets[i] >= 0) offsets[i] += first;
      }
      mObjStmData.put(stmNo, data);
      mObjStmOffsets.put(stmNo, offsets);
    }
    // the index should point at the object; search the header when it does not
    int at = -1;
    // The xref index is tried first; when it does not name objNo, the header pairs are searched in
    // order.
    if (index >= 0 && 2 * index < offsets.length && offsets[2 * index] == objNo)
      at = offsets[2 * index + 1];
    for (int i = 0; at < 0 && i < offsets.length; i += 2)
      if (offsets[i] == objNo) at = offsets[i + 1];
    if (at < 0) return null;

    // No key is given here: the strings inside are taken as they are, because the containing
    // stream was decrypted as a whole.
    PDFObject obj = new PDFParser(data, at, data.length, this).nextObject();
    if (obj == null) return null;
    // Objects in a stream have no "n g obj" header, so the number is set here and the generation
    // is always 0.
    obj.setObjectNo(objNo);
    obj.setGenerationNo(0);
    return obj;
  }

  private void readCrossReference() throws IOException
  {
    // The last startxref points at the newest section of an updated file.
    int sx = lastIndexOf("startxref");
    if (sx < 0) throw new IOException("startxref not found");
    // Parsing starts after the nine letters of "startxref".
    PDFParser p = new PDFParser(mData, sx + 9, mData.length, null);
    PDFObject off = p.nextObject();
    if (!(off instanceof PDFNumber)) throw new IOException("bad startxref");

    // Offsets already read; a /Prev chain that loops, or an /XRefStm seen twice, ends the loop
    // instead of repeating.
    java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
    int offset = ((PDFNumber)off).getIntValue();
    // An offset of 0, negative or past the end ends the chain.
    while (offset > 0 && offset < mData.length && seen.add(offset))
    {
      PDFDictionary trailer = readSection(offset);
      // Only the first, newest trailer becomes mTrailer; older sections only add entries that are
      // still unknown.
      if (mTrailer == null) mTrailer = trailer;

      // In a hybrid file the table's trailer points at an xref stream; it is read after the table,
      // so it may fill only entries that are unknown or free.
      PDFObject xrefStm = trailer.get("/XRefStm", false);
      if (xrefStm instanceof PDFNumber && seen.add(((PDFNumber)xrefStm).getIntValue()))
        readSection(((PDFNumber)xrefStm).getIntValue());

      PDFObject prev = trailer.get("/Prev", false);
      offset = prev instanceof PDFNumber ? ((PDFNumber)prev).getIntValue() : -1;
    }
  }

  /**
   *  Read one xref table with its trailer, or one xref stream; entries already known (from a
   *  newer section) are kept, except free ones, which an xref stream may fill in.
   */
  private PDFDictionary readSection(int offset) throws IOException
  {
    // No key is set here, so strings in a trailer or xref stream dictionary are read undecrypted.
    PDFParser p = new PDFParser(mData, offset, mData.length, this);
    PDFObject first = p.nextObject();
    if (first instanceof PDFKeyword && first.toString().equals("xref"))
    {
      for (;;)
      {
        PDFObject o = p.nextObject();
        if (o instanceof PDFKeyword && o.toString().equals("trailer"))
          break;
        if (!(o instanceof PDFNumber)) throw new IOException("bad xref table");
        // Each subsection is "start count" followed by count rows "offset gen n|f"; for example "0
        // 3" covers objects 0, 1 and 2.
        int start = ((PDFNumber)o).getIntValue();
        int count = ((PDFNumber)p.nextObject()).getIntValue();
        for (int i = 0; i < count; i++)
        {
          int pos = ((PDFNumber)p.nextObject()).getIntValue();
          int gen = ((PDFNumber)p.nextObject()).getIntValue();
          String type = p.nextObject().toString();
          // A number already known came from a newer section and is kept.
          if (!mXRef.containsKey(start + i))
            mXRef.put(start + i, new int[] { type.equals("n") ? INUSE : FREE, pos, gen });
        }
      }
      PDFObject trailer = p.nextObject();
      if (!(trailer instanceof PDFDictionary)) throw new IOException("bad trailer");
      return (PDFDictionary)trailer;
    }
    // An xref stream is written as an indirect object, so the parser returns the stream itself.
    if (first instanceof PDFStream)
    {
      PDFStream xs = (PDFStream)first;
      readXRefStream(xs);
      // The stream is also the dictionary holding the trailer keys.
      return xs;
    }
    throw new IOException("no cross reference at offset " + offset);
  }

  private void readXRefStream(PDFStream xs) throws IOException
  {
    byte[] data = xs.getDecodedData();
    // /W gives the byte width of the three fields in each row.
    PDFArray w = (PDFArray)xs.get("/W", true);
    int[] widths = new int[3];
    for (int i = 0; i < 3; i++) widths[i] = ((PDFNumber)w.elemetAt(i, true)).getIntValue();
    // Example: /W [1 2 1] gives rowLen 4, and the row 02 00 05 03 means type 2 (compressed) in
    // object stream 5 at index 3.
    int rowLen = widths[0] + widths[1] + widths[2];

    // /Index is a list of "start count" pairs; without it, one range runs from 0 to /Size.
    PDFArray index = (PDFArray)xs.get("/Index", true);
    int[] ranges;
    if (index == null)
      ranges = new int[] { 0, ((PDFNumber)xs.get("/Size", true)).getIntValue() };
    else
    {
      ranges = new int[index.size()];
      for (int i = 0; i < ranges.length; i++)
        ranges[i] = ((PDFNumber)index.elemetAt(i, true)).getIntValue();
    }

    int pos = 0;
    for (int r = 0; r + 1 < ranges.length; r += 2)
    {
      // Rows stop at the end of the decoded data, even if the ranges name more objects.
      for (int i = 0; i < ranges[r + 1] && pos + rowLen <= data.length; i++, pos += rowLen)
      {
        // A type field of width 0 means every row is in use.
        int type = widths[0] == 0 ? INUSE : (int)field(data, pos, widths[0]);
        long f2 = field(data, pos + widths[0], widths[1]);
        long f3 = field(data, pos + widths[0] + widths[1], widths[2]);
        int objNo = ranges[r] + i;
        // Types above 2 are skipped; a known entry is overwritten only when it is free.
        if ((!mXRef.containsKey(objNo) || mXRef.get(objNo)[0] == FREE) && type <= COMPRESSED)
          mXRef.put(objNo, new int[] { type, (int)f2, (int)f3 });
      }
    }
  }

  /**
   * Reads len bytes as a big-endian unsigned number; for example 01 02 gives 258, and len 0 gives
   * 0.
   */
  private static long field(byte[] data, int pos, int len)
  {
    long v = 0;
    for (int i = 0; i < len; i++) v = (v << 8) | (data[pos + i] & 0xff);
    return v;
  }

  /**
   *  Find the objects by scanning for "n g obj" (a later definition wins), then the objects of
   *  object streams; the trailer is the last trailer dictionary or xref stream, else a
   *  dictionary naming the catalog.
   */
  private void rebuild() throws IOException
  {
    // Runs at most once until it re-arms itself below, and it discards the table, the cache and
    // all object stream data.
    if (mRebuilt) return;
    mRebuilt = true;
    mXRef.clear();
    mCache.clear();
    mObjStmData.clear();
    mObjStmOffsets.clear();

    PDFDictionary lastTrailer = null;
    int catalogNo = -1;
    for (int i = 0; i < mData.length; i++)
    {
      // Only the start of a token is tried, so the "12" inside "112 0 obj" is never taken as an
      // object header.
      if (i > 0 && PDFParser.isRegular(mData[i - 1] & 0xff)) continue;
      if (mData[i] >= '0' && mData[i] <= '9')
      {
        // A later header for the same number overwrites the earlier one, as an incremental update
        // does; the loop then continues after "obj".
        int objEnd = matchObjHeader(i);
        if (objEnd > 0)
        {
          // The header text still holds the spaces between the numbers, so it is trimmed and
          // split.
          String[] nums = new String(mData, i, objEnd - i, "iso8859-1").trim().split("\\s+");
          mXRef.put(Integer.valueOf(nums[0]), new int[] { INUSE, i, Integer.parseInt(nums[1]) });
          i = objEnd - 1;
        }
      }
      else if (mData[i] == 't' && startsWith("trailer", i))
      {
        // Scanning goes forward, so the last trailer dictionary that has a /Root wins.
        PDFObject t = new PDFParser(mData, i + 7, mData.length, this).nextObject();
        if (t instanceof PDFDictionary && ((PDFDictionary)t).get("/Root", false) != null)
          lastTrailer = (PDFDictionary)t;
      }
    }

    // objects of object streams, and xref streams and the catalog among the objects
    HashMap<Integer, int[]> direct = new HashMap<Integer, int[]>(mXRef);
    // The loop runs over a copy, so mXRef can gain compressed entries while it is read; numbers
    // found directly win over them.
    for (Integer objNo: direct.keySet())
    {
      PDFObject obj;
      try
      {
        // Damaged objects are skipped; the current key, possibly none yet, is used.
        obj = readObject(objNo);
      } catch (Exception e)
      {
        continue;
      }
      if (!(obj instanceof PDFDictionary)) continue;
      PDFObject type = obj.get("/Type", false);
      String t = type == null ? "" : type.toString();
      if (t.equals("/ObjStm"))
      {
        int n = ((PDFNumber)obj.get("/N", true)).getIntValue();
        int first = ((PDFNumber)obj.get("/First", true)).getIntValue();
        byte[] data;
        try
        {
          data = ((PDFStream)obj).getDecodedData();
        } catch (Exception e)
        {
          continue;      // not readable before the key is known; indexed again later
        }
        PDFParser header = new PDFParser(data, 0, Math.min(first, data.length), null);
        for (int k = 0; k < n; k++)
        {
          PDFObject num = header.nextObject();
          // The offset is skipped; the position k is stored as the index that readCompressed tries
          // first.
          header.nextObject();
          if (num instanceof PDFNumber && !direct.containsKey(((PDFNumber)num).getIntValue()))
            mXRef.put(((PDFNumber)num).getIntValue(), new int[] { COMPRESSED, objNo, k });
        }
      }
      else if (t.equals("/XRef") && obj.get("/Root", false) != null && lastTrailer == null)
        lastTrailer = (PDFDictionary)obj;
      else if (t.equals("/Catalog"))
        catalogNo = objNo;
    }
    // Drops objects cached while the scan followed references.
    mCache.clear();

    // Without any trailer, a dictionary holding only /Root is built from the catalog found.
    if (lastTrailer == null && catalogNo > 0)
    {
      lastTrailer = new PDFDictionary(this);
      lastTrailer.put("/Root", new PDFRef(this, catalogNo, 0));
    }
    if (lastTrailer != null)
    {
      // A copy, so the scanned dictionary keeps its keys; /Prev and /XRefStm are removed because
      // their offsets belong to the broken table.
      PDFDictionary trailer = new PDFDictionary(this);
      trailer.putAll(lastTrailer, true);
      trailer.remove("/Prev");
      trailer.remove("/XRefStm");
      mTrailer = trailer;
    }
    // before the key is known the object streams of an encrypted file can not be read (their
    // decoding fails or gives nothing), so a missing object scans the file again later
    if (mSecurity == null && mTrailer != null && mTrailer.get("/Encrypt", false) != null)
      mRebuilt = false;
  }

  // "n g obj" starting at pos: the index after "obj", else -1
  private int matchObjHeader(int pos)
  {
    // Example: "12 0 obj" at pos returns pos + 8; "12 0 objx", "12 obj" and "12 0  " return -1.
    int i = pos;
    int n = mData.length;
    int start = i;
    while (i < n && mData[i] >= '0' && mData[i] <= '9') i++;
    if (i == start || i >= n || !PDFParser.isSpace(mData[i])) return -1;
    while (i < n && PDFParser.isSpace(mData[i])) i++;
    start = i;
    while (i < n && mData[i] >= '0' && mData[i] <= '9') i++;
    if (i == start || i >= n || !PDFParser.isSpace(mData[i])) return -1;
    while (i < n && PDFParser.isSpace(mData[i])) i++;
    if (!startsWith("obj", i)) return -1;
    i += 3;
    if (i < n && PDFParser.isRegular(mData[i] & 0xff)) return -1;
    return i;
  }

  private void setupSecurity(String password) throws IOException, GeneralSecurityException
  {
    // Without /Encrypt, mSecurity stays null and nothing is decrypted.
    PDFObject encRef = mTrailer.get("/Encrypt", false);
    if (encRef == null) return;
    PDFObject encObj = resolve(encRef);
    if (!(encObj instanceof PDFDictionary)) throw new IOException("bad /Encrypt");
    PDFDictionary enc = (PDFDictionary)encObj;
    // the encryption dictionary itself is never encrypted; read it again later through the cache
    if (encRef instanceof PDFRef) mCache.put(((PDFRef)encRef).getRefObjectNo(), enc);

    String filter = String.valueOf(enc.get("/Filter", true));
    int v = intValue(enc.get("/V", true), 0);
    int r = intValue(enc.get("/R", true), 2);
    // Only the standard handler with /V and /R up to 4 is accepted; /R defaults to 2 and /V to 0.
    if (!filter.equals("/Standard") || v > 4 || r > 4)
      throw new GeneralSecurityException("Unsupported encryption: " + filter + " V " + v + " R " + r);

    // /P may be written as a large unsigned value; the cast through long keeps its low 32 bits, so
    // 4294967292 becomes -4.
    int p = (int)(long)numValue(enc.get("/P", true));
    int len = intValue(enc.get("/Length", true), 40);
    PDFObject em = enc.get("/EncryptMetadata", true);
    // /EncryptMetadata is true unless it is the boolean false.
    boolean encryptMetadata = !(em instanceof PDFBoolean) || ((PDFBoolean)em).getValue();
    byte[] o = ((PDFString)enc.get("/O", true)).getBinaryString();
    byte[] u = ((PDFString)enc.get("/U", true)).getBinaryString();
    // The first /ID string feeds the key; it is empty when /ID is missing.
    byte[] id = new byte[0];
    PDFObject ids = mTrailer.get("/ID", true);
    if (ids instanceof PDFArray && ((PDFArray)ids).size() > 0)
      id = ((PDFString)((PDFArray)ids).elemetAt(0, true)).getBinaryString();

    int algorithm = PDFStandardSecurity.ALGORITHM_RC4;
    // With /V 4 the key is always 128 bits, and AES is chosen only when the /CFM of the filter
    // named by /StmF is /AESV2. /StrF is not read, so strings use the same algorithm as streams.
    if (v == 4)
    {
      len = 128;
      PDFObject cf = enc.get("/CF", true);
      PDFObject stmf = enc.get("/StmF", true);
      PDFObject std = cf == null || stmf == null ? null : cf.get(stmf.toString(), true);
      PDFObject cfm = std == null ? null : std.get("/CFM", true);
      if (cfm != null && cfm.toString().equals("/AESV2"))
        algorithm = PDFStandardSecurity.ALGORITHM_AES;
    }

    if (password == null) password = "";
    PDFStandardSecurity sec = new PDFStandardSecurity(password, o, id, r, p, len, encryptMetadata);
    sec.setAlgorithm(algorithm);
    // The password is first tried as the user password; when that fails, the handler is rebuilt
    // around the empty user password and the password is checked as the owner password.
    if (!sec.authenticateUserPassword(u))
    {
      sec = new PDFStandardSecurity("", o, id, r, p, len, encryptMetadata);
      sec.setAlgorithm(algorithm);
      sec.authenticateUserPassword(u);
      if (!sec.authenticateOwnerPassword(password))
        throw new GeneralSecurityException("The password of the encrypted PDF is not correct");
    }
    // The encryption dictionary is the one cached entry kept, since it is read without a key.
    mSecurity = sec;
    // objects read so far were read without the key
    PDFObject keep = encRef instanceof PDFRef ? mCache.get(((PDFRef)encRef).getRefObjectNo()) : null;
    mCache.clear();
    if (keep != null) mCache.put(((PDFRef)encRef).getRefObjectNo(), keep);
  }

  private static int intValue(PDFObject o, int dflt)
  {
    return o instanceof PDFNumber ? ((PDFNumber)o).getIntValue() : dflt;
  }

  private static double numValue(PDFObject o)
  {
    return o instanceof PDFNumber ? ((PDFNumber)o).getValue() : 0;
  }

  private boolean startsWith(String s, int pos)
  {
    // Bytes are compared with chars directly, which matches only for ASCII strings.
    if (pos + s.length() > mData.length) return false;
    for (int i = 0; i < s.length(); i++)
      if (mData[pos + i] != s.charAt(i)) return false;
    return true;
  }

  private int indexOf(String s, int from, int to)
  {
    // Searches forward from from; to is exclusive, so a match must end at or before it.
    for (int i = from; i + s.length() <= to; i++)
      if (startsWith(s, i)) return i;
    return -1;
  }

  private int lastIndexOf(String s)
  {
    // Searches backward from the end, so the last occurrence is found.
    for (int i = mData.length - s.length(); i >= 0; i--)
      if (startsWith(s, i)) return i;
    return -1;
  }
}
