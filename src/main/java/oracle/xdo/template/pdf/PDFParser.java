/*
 * Reads a whole PDF into memory as one ISO-8859-1 string, so that each char index equals a byte
 * offset, and turns it into normalised object texts. parse() first builds mXRef from the last
 * startxref, following /XRefStm and /Prev. It falls back to scan() when that fails or gives no
 * usable catalog. It then walks the object numbers from 0 to the highest one, filling the storage
 * and the three parallel vectors. mData and mXRef exist only while the constructor runs.
 * Afterwards the storage and vectors are shared through the accessors with PDFObjectDictionary,
 * FormInfoCollector and ContentsUtil, and clone() gives an independent copy.
 */
package oracle.xdo.template.pdf;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.PDFString;
import oracle.xdo.common.pdf.filter.InflateFilter;
import oracle.xdo.common.pdf.filter.Predictor;
import oracle.xdo.template.pdf.exception.FatalException;
import oracle.xdo.template.pdf.scalable.PDFObjectUtil;
import oracle.xdo.template.pdf.util.ContentsUtil;
import oracle.xdo.template.pdf.util.FormUtil;
import oracle.xdo.template.pdf.util.PDFObjectDictionary;
import oracle.xdo.template.pdf.util.ScalableHashtable;

/**
 *  Reads a PDF into whole object texts: the object storage maps each object number (Integer)
 *  to "n g obj\r\n...\r\nendobj\r\n" (stream data kept byte for byte as ISO-8859-1 chars; "" for
 *  a free number), with
 *  the parallel vectors of object numbers (ascending, from 0), generation numbers and
 *  allocation flags ("n" in use, "f" free). Cross reference tables and streams, /Prev chains
 *  and object streams are read; objects of object streams become plain objects and the cross
 *  reference / object streams themselves are dropped. When the cross reference is unusable the
 *  objects are found by scanning. Encrypted files are kept as they are (strings and streams
 *  still encrypted); getEncryptValue() gives the trailer's /Encrypt value.
 */
public class PDFParser implements Cloneable
{
  /**
   * The trailing \b rejects a header whose "obj" runs on into more word characters.
   */
  private static final Pattern OBJ_HEADER = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b");
  /**
   * Anchored at the start, so only a value that begins with a reference counts: " 12 0 R" gives
   * 12, while "[12 0 R]" gives nothing.
   */
  private static final Pattern REF = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+R");
  /**
   * Loaded by name in createStorage by the constructors that take a tmpDir, which keep the object
   * texts on disk.
   */
  private static final String SCALABLE_STORAGE = "oracle.xdo.template.pdf.util.ScalableHashtable";

  /**
   * Element i of each of the three vectors describes object number i, because parse adds exactly
   * one element per number from 0 up to the highest known number.
   */
  private Hashtable mObjectStorage;
  private Vector mObjectNumbers = new Vector();
  /**
   * Generation numbers: 65535 for object 0, 0 for any other free number and for objects taken from
   * object streams, the table's value otherwise.
   */
  private Vector mReuseNumbers = new Vector();
  private Vector mAllocFlags = new Vector();
  private Integer mRootKey;
  private Integer mInfoKey;
  private String mEncryptValue;
  private String[] mFileID;
  private Vector mAllFontNames;
  private String mStorageClassName;
  private String mTmpDir;
  private String mVersion = "1.4";
  private boolean mSkipEncrypted = false;
  private ContentsUtil mContentsUtil;
  private String m_q_ref;
  private String m_Q_ref;

  // reading state
  private String mData;
  /**
   * Type 0 is free and 1 is uncompressed {1, offset, gen}, as used by text(int). Type 2 is {2,
   * object stream number, index}, as used by compressedText.
   */
  private HashMap<Integer, long[]> mXRef;   // objNo -> {type, offset|stream, gen|index}

  public PDFParser(String path) throws IOException, FatalException
  {
    // Keeps the objects in a plain in-memory Hashtable.
    this(new FileInputStream(path), null, null);
  }

  public PDFParser(InputStream in) throws IOException, FatalException
  {
    this(in, null, null);
  }

  /**
   *  The objects are kept on disk in tmpDir.
   */
  public PDFParser(String path, String tmpDir) throws IOException, FatalException
  {
    this(new FileInputStream(path), tmpDir);
  }

  public PDFParser(InputStream in, String tmpDir) throws IOException, FatalException
  {
    this(in, SCALABLE_STORAGE, tmpDir, false);
  }

  /**
   *  skipEncrypted: an encrypted document is only recognised (isEncrypted), its objects are not
   *  read.
   */
  public PDFParser(InputStream in, boolean skipEncrypted) throws IOException, FatalException
  {
    this(in, null, null, skipEncrypted);
  }

  /**
   *  The objects are kept on disk in tmpDir.
   */
  public PDFParser(InputStream in, String tmpDir, boolean skipEncrypted)
    throws IOException, FatalException
  {
    this(in, SCALABLE_STORAGE, tmpDir, skipEncrypted);
  }

  /**
   *  storageClassName: a Hashtable class with a (String tmpDir) constructor keeping the object
   *  texts (null: in memory).
   */
  public PDFParser(InputStream in, String storageClassName, String tmpDir)
    throws IOException, FatalException
  {
    this(in, storageClassName, tmpDir, false);
  }

  /**
   * The input is read to its end in 64 KiB chunks before parsing. mData and mXRef are dropped
   * afterwards, so the reading methods must not be called once construction is done.
   */
  private PDFParser(InputStream in, String storageClassName, String tmpDir, boolean skipEncrypted)
    throws IOException, FatalException
  {
    mSkipEncrypted = skipEncrypted;
    mStorageClassName = storageClassName;
    mTmpDir = tmpDir;
    mObjectStorage = createStorage();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[65536];
    for (int n; (n = in.read(b)) > 0; )
      buf.write(b, 0, n);
    // ISO-8859-1 maps bytes 0 to 255 one to one onto chars, so stream data survives the later
    // getBytes("ISO-8859-1") in streamData unchanged.
    mData = new String(buf.toByteArray(), "ISO-8859-1");
    buf = null;
    // parse needs mStorageClassName, mTmpDir and the storage to be set first, because it fills the
    // storage as it goes.
    parse();
    mData = null;
    mXRef = null;
  }

  /**
   * Used only by clone, which sets every field it needs itself.
   */
  private PDFParser()
  {
  }

  /**
   * With no class name the texts stay in memory. Otherwise the named class's (String) constructor
   * is called with mTmpDir, and any reflective failure surfaces as an IOException.
   */
  private Hashtable createStorage() throws IOException
  {
    if (mStorageClassName == null)
      return new Hashtable();
    try
    {
      return (Hashtable)Class.forName(mStorageClassName).getConstructor(String.class)
        .newInstance(mTmpDir);
    } catch (ReflectiveOperationException e)
    {
      throw new IOException("object storage " + mStorageClassName + " can not be made", e);
    }
  }

  /**
   *  A copy with its own storage and vectors, to be changed without touching this one.
   */
  public Object clone()
  {
    // The copy gets a fresh storage of the same class, filled entry by entry, so a disk storage
    // gets its own backing rather than sharing this one's.
    PDFParser p = new PDFParser();
    p.mStorageClassName = mStorageClassName;
    p.mTmpDir = mTmpDir;
    try
    {
      p.mObjectStorage = createStorage();
    } catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    for (Enumeration e = mObjectStorage.keys(); e.hasMoreElements(); )
    {
      Object key = e.nextElement();
      p.mObjectStorage.put(key, mObjectStorage.get(key));
    }
    // Shallow copies are enough because the elements are Integers and Strings. mContentsUtil,
    // m_q_ref and m_Q_ref stay null, so the copy builds its own on first use.
    p.mObjectNumbers = (Vector)mObjectNumbers.clone();
    p.mReuseNumbers = (Vector)mReuseNumbers.clone();
    p.mAllocFlags = (Vector)mAllocFlags.clone();
    p.mVersion = mVersion;
    p.mRootKey = mRootKey;
    p.mInfoKey = mInfoKey;
    p.mEncryptValue = mEncryptValue;
    p.mFileID = mFileID == null ? null : mFileID.clone();
    p.mAllFontNames = mAllFontNames == null ? null : (Vector)mAllFontNames.clone();
    return p;
  }

  /**
   *  Drop the objects (and the files of a disk storage).
   */
  public void clean()
  {
    // Only the storage and vectors are emptied. The root key, info key, encryption value and file
    // ID keep their values.
    mObjectStorage.clear();
    mObjectNumbers.clear();
    mReuseNumbers.clear();
    mAllocFlags.clear();
  }

  public Hashtable getObjectStorage()
  {
    return mObjectStorage;
  }

  public void setObjectStorage(Hashtable storage)
  {
    // The vectors are not touched here, so they no longer match unless the caller keeps them
    // consistent with the new map.
    mObjectStorage = storage;
  }

  public Vector getObjectNumbers()
  {
    return mObjectNumbers;
  }

  public Vector getReuseNumbers()
  {
    return mReuseNumbers;
  }

  public Vector getAllocFlags()
  {
    return mAllocFlags;
  }

  public Integer getRootKey()
  {
    return mRootKey;
  }

  public Integer getInfoKey()
  {
    return mInfoKey;
  }

  public boolean isEncrypted()
  {
    return mEncryptValue != null;
  }

  /**
   *  The trailer's /Encrypt value as written ("n g R" or a dictionary), null if not encrypted.
   */
  public String getEncryptValue()
  {
    return mEncryptValue;
  }

  /**
   *  Set the trailer's /Encrypt value ("n g R"); null: not encrypted.
   */
  public void setEncryptValue(String encryptValue)
  {
    mEncryptValue = encryptValue;
  }

  public void setFileID(String[] fileID)
  {
    mFileID = fileID;
  }

  /**
   *  The two parts of the trailer's /ID as hex digits, null when the file has none.
   */
  public String[] getFileID()
  {
    return mFileID;
  }

  public PDFObjectDictionary getPDFObjectDictionary()
  {
    return new PDFObjectDictionary(this);
  }

  /**
   *  Reference of a content stream holding only "q" (made once per document).
   */
  public String get_q_ref()
  {
    // Lazy: the first call adds a new stream object and every later call returns the same
    // reference.
    if (m_q_ref == null)
      m_q_ref = operatorStream("q");
    return m_q_ref;
  }

  /**
   *  Reference of a content stream holding only "Q" (made once per document).
   */
  public String get_Q_ref()
  {
    if (m_Q_ref == null)
      m_Q_ref = operatorStream("Q");
    return m_Q_ref;
  }

  private String operatorStream(String op)
  {
    // The object is written with number 0 for addNewObject to place. /Length counts only the
    // operator, so it is 1 for "q", not the CRLF before endstream.
    String obj = FormUtil.addNewObject("0 0 obj\r\n<< /Length " + op.length() + " >>\r\nstream\r\n"
                                       + op + "\r\nendstream\r\nendobj\r\n", getPDFObjectDictionary());
    // The first integer of the text returned by addNewObject is used as the new object's number.
    return FormUtil.getInteger(0, obj) + " 0 R";
  }

  /**
   *  The form fields of the document.
   */
  public FormInfoCollector getFormCollector()
  {
    // A new collector on each call, so the page tree and annotations are walked again every time.
    return new FormInfoCollector(getPDFObjectDictionary(), mRootKey);
  }

  /**
   *  The document-wide content changes of this document (one per parser).
   */
  public ContentsUtil getContentsUtil()
  {
    // Made once and then reused for every later call on this parser.
    if (mContentsUtil == null)
      mContentsUtil = new ContentsUtil(this);
    return mContentsUtil;
  }

  /**
   *  Rewrite an object storage kept on disk without the texts replaced since, when its file has
   *  grown beyond maxTmpSize bytes (any size when negative).
   */
  public void defragment(long maxTmpSize)
  {
    // Only a ScalableHashtable storage can be compacted; an in-memory storage is left alone. A
    // limit of 0 compacts whenever the file is not empty.
    if (!(mObjectStorage instanceof ScalableHashtable))
      return;
    ScalableHashtable storage = (ScalableHashtable)mObjectStorage;
    if (maxTmpSize < 0 || storage.getFileLength() > maxTmpSize)
      storage.compact();
  }

  /** The version of the header, e.g. "1.4". */
  String getVersion()
  {
    return mVersion;
  }

  public Vector getAllFontNames()
  {
    return mAllFontNames;
  }

  public void setAllFontNames(Vector allFontNames)
  {
    mAllFontNames = allFontNames;
  }

  // ---------------------------------------------------------------------------

  private void parse() throws IOException, FatalException
  {
    // "%PDF-" may follow leading junk. The version is taken only when a "d.d" follows that first
    // marker directly, so "%PDF-1.7" gives "1.7" while a malformed header keeps the default "1.4".
    int v = mData.indexOf("%PDF-");
    if (v < 0)
      throw new FatalException("Not a PDF document");
    Matcher ver = Pattern.compile("%PDF-(\\d\\.\\d)").matcher(mData);
    if (ver.find(v) && ver.start() == v)
      mVersion = ver.group(1);
    mXRef = new HashMap<Integer, long[]>();
    Hashtable trailer = null;
    // Any failure while reading the cross reference is logged and handled by scanning instead of
    // aborting.
    try
    {
      trailer = readCrossReference();
    } catch (Exception e)
    {
      Logger.log("Cross reference is damaged (" + e + "); scanning the document", Logger.EXCEPTION);
    }
    // Scanning is also used when there is no trailer, no /Root reference, or the root's entry is
    // missing or free (type 0).
    if (trailer == null || ref(trailer.get("/Root")) == null
        || mXRef.get(ref(trailer.get("/Root"))) == null || mXRef.get(ref(trailer.get("/Root")))[0] == 0)
    {
      // Entries from a partly read cross reference must not mix with the scanned offsets.
      mXRef.clear();
      trailer = scan();
    }

    mRootKey = ref(trailer.get("/Root"));
    mInfoKey = ref(trailer.get("/Info"));
    String enc = (String)trailer.get("/Encrypt");
    mEncryptValue = enc == null ? null : enc.trim();
    mFileID = fileID((String)trailer.get("/ID"));
    // When encrypted files are skipped, the storage and vectors stay empty and only the trailer
    // values are set.
    if (mSkipEncrypted && mEncryptValue != null)
      return;

    int max = 0;
    for (Integer n: mXRef.keySet())
      max = Math.max(max, n.intValue());
    // Every number up to the highest one gets an entry, so there are no gaps; numbers missing from
    // mXRef become free. Object 0 is always free.
    for (int n = 0; n <= max; n++)
    {
      long[] entry = mXRef.get(n);
      String text = null;
      if (entry != null && entry[0] != 0 && n != 0)
      {
        try
        {
          // The stream index is passed along, but compressedText finds the object by its number.
          text = entry[0] == 1 ? text(n) : compressedText(n, (int)entry[1], (int)entry[2]);
        } catch (Exception e)
        {
          // A damaged object is logged and then recorded as free, so one bad object does not stop
          // the document from loading.
          Logger.log("Object " + n + " can not be read: " + e, Logger.EXCEPTION);
        }
        // Cross reference streams, the linearization dictionary and, unless encrypted, object
        // streams are turned into free numbers here.
        if (text != null && dropped(text))
          text = null;
      }
      mObjectNumbers.addElement(new Integer(n));
      if (text == null)
      {
        mReuseNumbers.addElement(new Integer(n == 0 ? 65535 : 0));
        mAllocFlags.addElement("f");
        // Free numbers are stored as "" so the storage has a key for every number from 0 up.
        mObjectStorage.put(new Integer(n), "");
      }
      else
      {
        // A compressed object (type 2) always gets generation 0.
        mReuseNumbers.addElement(new Integer(entry[0] == 1 ? (int)entry[2] : 0));
        mAllocFlags.addElement("n");
        mObjectStorage.put(new Integer(n), text);
      }
    }
    // Since free numbers have keys too, this fails only when the root number lies beyond the
    // highest known number.
    if (mRootKey == null || !mObjectStorage.containsKey(mRootKey))
      throw new FatalException("No document catalog found");
  }

  /** Cross reference streams, object streams and the linearization dictionary are not kept. */
  private boolean dropped(String text)
  {
    // An object stream is kept when the document is encrypted. A cross reference stream is always
    // dropped, and any dictionary with /Linearized is dropped. A body that does not parse as a
    // dictionary is kept.
    Hashtable dict = PDFObjectUtil.parseDictionary(body(text));
    if (dict == null)
      return false;
    String type = (String)dict.get("/Type");
    if (type != null && (type.trim().equals("/XRef") || type.trim().equals("/ObjStm")))
      return mEncryptValue == null || type.trim().equals("/XRef");
    return dict.containsKey("/Linearized");
  }

  private Hashtable readCrossReference() throws IOException
  {
    // Uses the last startxref; "startxref" is 9 chars long, so the offset must start right after
    // it, with only whitespace in between.
    int sx = mData.lastIndexOf("startxref");
    if (sx < 0)
      throw new IOException("startxref not found");
    Matcher m = Pattern.compile("\\s*(\\d+)").matcher(mData);
    if (!m.find(sx + 9) || m.start() != sx + 9)
      throw new IOException("bad startxref");
    long offset = Long.parseLong(m.group(1));
    Hashtable first = null;
    java.util.HashSet<Long> seen = new java.util.HashSet<Long>();
    // Follows the /Prev chain from the newest section back. The seen set ends loops, and an offset
    // of 0 or past the data ends the chain. For example, startxref 1000 with /Prev 500 reads 1000
    // and then 500.
    while (offset > 0 && offset < mData.length() && seen.add(offset))
    {
      // Only the first, newest trailer is returned. Because readSection keeps entries that are
      // already known, the newest section's entries win.
      Hashtable trailer = readSection((int)offset);
      if (first == null)
        first = trailer;
      String stm = (String)trailer.get("/XRefStm");
      // A hybrid file's /XRefStm is read right after its table and before /Prev, so it fills only
      // numbers the table left out.
      if (stm != null && seen.add(Long.parseLong(stm.trim())))
        readSection(Integer.parseInt(stm.trim()));
      String prev = (String)trailer.get("/Prev");
      offset = prev == null ? -1 : Long.parseLong(prev.trim());
    }
    return first;
  }

  /** Read one xref table or stream at offset; entries already known are kept. */
  private Hashtable readSection(int offset) throws IOException
  {
    // A table has subsections "start count", each followed by count entries "offset gen n|f",
    // until "trailer". The subsection "0 3" defines objects 0, 1 and 2.
    int at = skipSpace(offset);
    if (mData.startsWith("xref", at))
    {
      at += 4;
      Matcher sub = Pattern.compile("\\s*(\\d+)\\s+(\\d+)").matcher(mData);
      while (true)
      {
        at = skipSpace(at);
        if (mData.startsWith("trailer", at))
          break;
        if (!sub.find(at) || sub.start() != at)
          throw new IOException("bad xref subsection at " + at);
        int start = Integer.parseInt(sub.group(1));
        int count = Integer.parseInt(sub.group(2));
        at = sub.end();
        Matcher ent = Pattern.compile("\\s*(\\d{1,10})\\s+(\\d{1,5})\\s+([nf])").matcher(mData);
        for (int i = 0; i < count; i++)
        {
          if (!ent.find(at) || ent.start() != at)
            throw new IOException("bad xref entry at " + at);
          at = ent.end();
          Integer n = new Integer(start + i);
          if (!mXRef.containsKey(n))
            mXRef.put(n, new long[] { ent.group(3).equals("n") ? 1 : 0,
                                      Long.parseLong(ent.group(1)), Long.parseLong(ent.group(2)) });
        }
      }
      // The trailer dictionary is the first "<<" after the keyword, cut out with dictEnd so nested
      // dictionaries stay whole.
      int d = mData.indexOf("<<", at);
      return PDFObjectUtil.parseDictionary(mData.substring(d, dictEnd(d)));
    }
    // a cross reference stream
    Matcher h = OBJ_HEADER.matcher(mData);
    if (!h.find(at) || h.start() != at)
      throw new IOException("no xref at " + offset);
    String text = objectAt(at);
    String body = body(text);
    Hashtable dict = PDFObjectUtil.parseDictionary(body);
    // A cross reference stream: each row holds three big-endian fields whose byte widths come from
    // /W.
    byte[] data = decode(dict, streamData(text));
    String[] w = array((String)dict.get("/W"));
    int[] widths = { Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]) };
    // Without /Index, the stream covers the numbers 0 to /Size minus 1 as a single subsection.
    String[] index = dict.get("/Index") == null
      ? new String[] { "0", ((String)dict.get("/Size")).trim() } : array((String)dict.get("/Index"));
    int pos = 0;
    int rowLen = widths[0] + widths[1] + widths[2];
    for (int s = 0; s + 1 < index.length; s += 2)
    {
      int start = Integer.parseInt(index[s]);
      int count = Integer.parseInt(index[s + 1]);
      // Rows stop early when the decoded data runs out, instead of reading past its end.
      for (int i = 0; i < count && pos + rowLen <= data.length; i++)
      {
        long[] f = new long[3];
        for (int k = 0; k < 3; k++)
        {
          // A type field of width 0 defaults to 1, the other fields to 0. With /W [1 2 1], the row
          // 01 00 0F 00 gives type 1, offset 15, generation 0.
          long v = widths[k] == 0 && k == 0 ? 1 : 0;
          for (int j = 0; j < widths[k]; j++)
            v = (v << 8) | (data[pos++] & 0xff);
          f[k] = v;
        }
        Integer n = new Integer(start + i);
        if (!mXRef.containsKey(n))
          mXRef.put(n, f);
      }
    }
    return dict;
  }

  /** Find all objects by their "n g obj" headers (the last one of a number wins). */
  private Hashtable scan() throws IOException
  {
    // Each header counts only at the start of the file or after a whitespace char, so one glued to
    // a name such as "/A12 0 obj" is skipped. A later header overwrites an earlier one with the
    // same number, so the last version in the file wins.
    Matcher h = OBJ_HEADER.matcher(mData);
    int from = 0;
    while (h.find(from))
    {
      if (h.start() == 0 || mData.charAt(h.start() - 1) <= ' ')
        mXRef.put(new Integer(h.group(1)), new long[] { 1, h.start(), Long.parseLong(h.group(2)) });
      from = h.end();
    }
    // the last trailer with a /Root, else a catalog object
    Hashtable trailer = new Hashtable();
    // The last trailer that has a /Root is used.
    for (int t = mData.indexOf("trailer"); t >= 0; t = mData.indexOf("trailer", t + 7))
    {
      int d = mData.indexOf("<<", t);
      Hashtable dict = d < 0 ? null : PDFObjectUtil.parseDictionary(mData.substring(d, dictEnd(d)));
      if (dict != null && dict.get("/Root") != null)
        trailer = dict;
    }
    // Without such a trailer, each object typed /Catalog overwrites /Root. With several catalogs,
    // the one kept depends on the map's iteration order.
    if (trailer.get("/Root") == null)
      for (Map.Entry<Integer, long[]> e: mXRef.entrySet())
      {
        Hashtable dict = PDFObjectUtil.parseDictionary(body(text(e.getKey().intValue())));
        if (dict != null && "/Catalog".equals(((String)dict.getOrDefault("/Type", "")).trim()))
          trailer.put("/Root", e.getKey() + " " + e.getValue()[2] + " R");
      }
    return trailer;
  }

  /** Object text of an uncompressed object, normalised. */
  private String text(int objNo) throws IOException
  {
    // Only uncompressed entries are read. The offset must point exactly at a header carrying the
    // same number, though its generation is not compared; otherwise the result is null and parse
    // treats the number as free.
    long[] entry = mXRef.get(objNo);
    if (entry == null || entry[0] != 1)
      return null;
    int at = (int)entry[1];
    Matcher h = OBJ_HEADER.matcher(mData);
    if (at < 0 || at >= mData.length() || !h.find(at) || h.start() != at
        || Integer.parseInt(h.group(1)) != objNo)
      return null;
    return objectAt(at);
  }

  private String text(Integer objNo) throws IOException
  {
    return objNo == null ? null : text(objNo.intValue());
  }

  /** The object whose header starts at at, as "n g obj\r\n...\r\nendobj\r\n". */
  private String objectAt(int at) throws IOException
  {
    // Normalises the header to single spaces and CRLF and ends every object with "\r\nendobj\r\n",
    // which body() and streamData() depend on.
    Matcher h = OBJ_HEADER.matcher(mData);
    h.find(at);
    String head = h.group(1) + " " + h.group(2) + " obj\r\n";
    int start = skipSpace(h.end());
    int end;
    String body;
    if (mData.startsWith("<<", start))
    {
      int dEnd = dictEnd(start);
      int s = skipSpace(dEnd);
      if (mData.startsWith("stream", s))
      {
        String dict = mData.substring(start, dEnd);
        // The data starts after "stream" plus an optional CR and an optional LF.
        int dataStart = s + 6;
        if (mData.charAt(dataStart) == '\r') dataStart++;
        if (mData.charAt(dataStart) == '\n') dataStart++;
        int dataEnd = -1;
        // /Length, direct or indirect, is trusted only when "endstream" follows it after
        // whitespace.
        Integer len = length((String)PDFObjectUtil.parseDictionary(dict).get("/Length"));
        if (len != null && dataStart + len.intValue() <= mData.length()
            && mData.startsWith("endstream", skipSpace(dataStart + len.intValue())))
          dataEnd = dataStart + len.intValue();
        if (dataEnd < 0)
        {
          // a wrong /Length: take the data up to endstream and write the true length
          dataEnd = mData.indexOf("endstream", dataStart);
          if (dataEnd < 0)
            throw new IOException("endstream not found");
          if (dataEnd > dataStart && mData.charAt(dataEnd - 1) == '\n') dataEnd--;
          if (dataEnd > dataStart && mData.charAt(dataEnd - 1) == '\r') dataEnd--;
          Hashtable d = PDFObjectUtil.parseDictionary(dict);
          d.put("/Length", " " + (dataEnd - dataStart));
          dict = PDFObjectUtil.makeDictionary(d);
        }
        body = dict + "\r\nstream\r\n" + mData.substring(dataStart, dataEnd) + "\r\nendstream";
        return head + body + "\r\nendobj\r\n";
      }
    }
    // An object that is not a stream runs up to the first "endobj" after its header, with its body
    // trimmed.
    end = mData.indexOf("endobj", start);
    if (end < 0)
      throw new IOException("endobj not found");
    body = mData.substring(start, end).trim();
    return head + body + "\r\nendobj\r\n";
  }

  private Integer length(String value) throws IOException
  {
    if (value == null)
      return null;
    // An indirect length is looked up through mXRef, so it works while parsing. A value that is
    // not a number gives null, so the endstream search is used.
    Integer ref = ref(value);
    if (ref != null)
    {
      String t = text(ref.intValue());
      value = t == null ? null : body(t);
    }
    try
    {
      return value == null ? null : new Integer(value.trim());
    } catch (NumberFormatException e)
    {
      return null;
    }
  }

  /**
   * Caches each decoded object stream as alternating object numbers and object texts, so a stream
   * holding many objects is decoded only once.
   */
  private HashMap<Integer, String[]> mObjStm = new HashMap<Integer, String[]>();

  /** Object number objNo of object stream stmNo, as a plain object text. */
  private String compressedText(int objNo, int stmNo, int index) throws IOException
  {
    String[] objs = mObjStm.get(stmNo);
    if (objs == null)
    {
      String text = text(stmNo);
      Hashtable dict = PDFObjectUtil.parseDictionary(body(text));
      String data = new String(decode(dict, streamData(text)), "ISO-8859-1");
      int n = Integer.parseInt(((String)dict.get("/N")).trim());
      int first = Integer.parseInt(((String)dict.get("/First")).trim());
      // The first /First chars hold /N pairs "number offset", with offsets counted from /First.
      // With /N 2, /First 10 and header "5 0 6 12", object 5 is data[10,22) and object 6 runs from
      // 22 to the end.
      String[] nums = data.substring(0, first).trim().split("\\s+");
      objs = new String[2 * n];
      for (int i = 0; i < n; i++)
      {
        int from = first + Integer.parseInt(nums[2 * i + 1]);
        int to = i + 1 < n ? first + Integer.parseInt(nums[2 * i + 3]) : data.length();
        objs[2 * i] = nums[2 * i];
        objs[2 * i + 1] = data.substring(from, to).trim();
      }
      mObjStm.put(stmNo, objs);
    }
    for (int i = 0; i < objs.length; i += 2)
      if (Integer.parseInt(objs[i]) == objNo)
        return objNo + " 0 obj\r\n" + objs[i + 1] + "\r\nendobj\r\n";
    return null;
  }

  /** The part between "obj" and "endobj" (for a stream: its dictionary and data). */
  private static String body(String text)
  {
    // null passes through so that callers can chain lookups without checking first.
    if (text == null)
      return null;
    int s = text.indexOf("obj") + 3;
    int e = text.lastIndexOf("endobj");
    return text.substring(s, e).trim();
  }

  private static byte[] streamData(String text) throws IOException
  {
    // Relies on the "\r\nstream\r\n" marker, 10 chars long, that objectAt writes.
    int s = text.indexOf("\r\nstream\r\n") + 10;
    int e = text.lastIndexOf("\r\nendstream");
    return text.substring(s, e).getBytes("ISO-8859-1");
  }

  /** Undo /FlateDecode with its predictor (what xref and object streams use). */
  private static byte[] decode(Hashtable dict, byte[] data) throws IOException
  {
    // Only FlateDecode is undone, whether /Filter is a name or an array containing it; any other
    // filter throws.
    String filter = (String)dict.get("/Filter");
    if (filter == null)
      return data;
    if (filter.indexOf("/FlateDecode") < 0)
      throw new IOException("filter " + filter + " is not supported here");
    data = InflateFilter.inflate(data);
    String parms = (String)dict.get("/DecodeParms");
    Hashtable p = parms == null ? null : PDFObjectUtil.parseDictionary(parms.trim());
    // Predictor settings default to 1 colour, 8 bits and 1 column, so a typical cross reference
    // stream with /Columns 4 /Predictor 12 is unfiltered row by row.
    if (p != null && p.get("/Predictor") != null)
      data = Predictor.unfilter(data, num(p, "/Predictor", 1), num(p, "/Colors", 1),
                                num(p, "/BitsPerComponent", 8), num(p, "/Columns", 1), 1);
    return data;
  }

  private static int num(Hashtable dict, String key, int dflt)
  {
    String v = (String)dict.get(key);
    return v == null ? dflt : Integer.parseInt(v.trim());
  }

  private static Integer ref(Object value)
  {
    if (value == null)
      return null;
    Matcher m = REF.matcher((String)value);
    return m.find() ? new Integer(m.group(1)) : null;
  }

  private static String[] array(String value)
  {
    // Strips the brackets and splits on whitespace: "[1 2 1]" gives {"1","2","1"}.
    String v = value.trim();
    return v.substring(1, v.length() - 1).trim().split("\\s+");
  }

  /** The two /ID strings as hex. */
  private static String[] fileID(String value) throws IOException
  {
    if (value == null)
      return null;
    String v = value.trim();
    String[] ids = new String[2];
    // Both /ID parts come back as hex, so either form can be compared. Hex strings lose their
    // whitespace; a literal string is unescaped and written as two lowercase digits per byte, so
    // "(AB)" gives "4142". Fewer than two strings, or any other form, gives null.
    int at = v.indexOf('[') + 1;
    for (int i = 0; i < 2; i++)
    {
      at = skipSpace(v, at);
      if (at >= v.length())
        return null;
      if (v.charAt(at) == '<')
      {
        int e = v.indexOf('>', at);
        ids[i] = v.substring(at + 1, e).replaceAll("\\s", "");
        at = e + 1;
      }
      else if (v.charAt(at) == '(')
      {
        int e = stringEnd(v, at);
        byte[] b = PDFString.unescape(v.substring(at + 1, e - 1).getBytes("ISO-8859-1"));
        StringBuffer hex = new StringBuffer();
        for (byte x: b)
          hex.append(String.format("%02x", x & 0xff));
        ids[i] = hex.toString();
        at = e;
      }
      else
        return null;
    }
    return ids;
  }

  private int skipSpace(int at)
  {
    return skipSpace(mData, at);
  }

  /**
   * Skips chars up to and including space, and "%" comments up to the end of their line, so
   * comments between tokens are ignored.
   */
  private static int skipSpace(String s, int at)
  {
    while (at < s.length())
    {
      char c = s.charAt(at);
      if (c == '%')
      {
        while (at < s.length() && s.charAt(at) != '\r' && s.charAt(at) != '\n')
          at++;
      }
      else if (c <= ' ')
        at++;
      else
        break;
    }
    return at;
  }

  /** End (exclusive) of the dictionary starting with "<<" at start. */
  private int dictEnd(int start) throws IOException
  {
    // Counts "<<" and ">>" pairs, skipping literal strings, hex strings and comments whose
    // brackets must not count. For "<< /A << /B 1 >> >>" it returns the index just past the last
    // ">>".
    int depth = 0;
    int i = start;
    int len = mData.length();
    while (i < len)
    {
      char c = mData.charAt(i);
      if (c == '(')
        i = stringEnd(mData, i);
      else if (c == '%')
        i = skipSpace(i);
      else if (c == '<' && i + 1 < len && mData.charAt(i + 1) == '<')
      {
        depth++;
        i += 2;
      }
      else if (c == '<')
      {
        int e = mData.indexOf('>', i);
        i = e < 0 ? len : e + 1;
      }
      else if (c == '>' && i + 1 < len && mData.charAt(i + 1) == '>')
      {
        depth--;
        i += 2;
        if (depth == 0)
          return i;
      }
      else
        i++;
    }
    throw new IOException("unterminated dictionary at " + start);
  }

  /** End (exclusive) of the literal string starting with "(" at start. */
  private static int stringEnd(String s, int start)
  {
    // Balances nested parentheses, and a backslash skips the next char, so "(a\)b)" ends after its
    // last ")". An unbalanced string runs to the end of the text.
    int depth = 0;
    for (int i = start; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\')
        i++;
      else if (c == '(')
        depth++;
      else if (c == ')' && --depth == 0)
        return i + 1;
    }
    return s.length();
  }
}
