package oracle.xdo.pdf2x.pdf.writer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.filter.DeflateFilter;
import oracle.xdo.common.security.PDFStandardSecurity;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNull;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFRef;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFString;

/**
 *  PDF format writer. It writes PDF objects to output stream. Uses separate thread to write objects
 *  to output stream.
 *
 * @see PDFWriterProps
 * @see XRef
 */
public class PDFWriter
{
  // PDFWriter property
  private PDFWriterProps              mProps = null;

  // PDF object queue. Objects in this queue will be written to OutputStream out side main thread
  private BlockingQueue<PDFObject>    mQueue = null;

  private OutputStream                mOutput;

  // Exception generated during outside main thread operation
  private ArrayList<Exception>        mErrors = null;

  // Object writer thread
  private Thread                      mT = null;

  // Current position in output stream
  private long                        mCurOffset = 0;

  // PDFStandardSecurity object to encrypt streams and strings
  private PDFStandardSecurity         mSecurity = null;

  // Cross reference table
  private XRef                        mXRef = null;

  private int                         mHighestObjNo = 0;

  private boolean                     mbInfoSet = false;

  // Used to record length object noes of streams
  private ConcurrentHashMap<Integer, Integer> mStreamLenList = null;

  // Holds objects until they are written to object streams
  private ArrayList<PDFObject>        mCurObjCache = null;

  // PDF end of line character
  private static final String EOL   = "\r\n";


  /**
   *  EOF marker to indicate ObjectWriter thread that all object have been written to queue.
   */
  private class EOF extends PDFObject
  {
    public PDFObject clone()
    {
      return new EOF();
    }
  }

  /**
   *  PDF object writer thread.
   */
  private class ObjectWriter implements Runnable
  {
    public void run()
    {
      try
      {
        for (;;)
        {
          // take() blocks until an object is queued; the loop ends only when the EOF marker
          // arrives, so close() must always enqueue one or join() waits forever.
          PDFObject obj = mQueue.take();
          if (obj instanceof EOF) return;

          writeObject(obj);
        }
      } catch (Exception e) {
        // Errors here end the thread silently; callers learn of them only through getErrors()
        // after close().
        mErrors.add(e);
      }
    }

    private void writeObject(PDFObject obj)
      throws IOException
    {
      int objNo = obj.getObjectNo();
      int genNo = obj.getGenerationNo();

      // Add object to cross reference table
      mXRef.addXrefEntry(objNo, genNo, mCurOffset, 'n');
      Logger.log(objNo + " " + genNo + ": " + mCurOffset, Logger.STATEMENT);

      Integer len = null;

      // Update stream lenght in PDFNumber object
      if (obj instanceof PDFNumber)
      {
        // A PDFNumber whose object number was recorded as a stream's indirect /Length gets the
        // real byte count here, so the length object must be added after its stream or it keeps
        // the placeholder 0.
        if ((len = mStreamLenList.remove(objNo)) != null)
        {
          ((PDFNumber)obj).setValue(len.toString());
        }
      }

      // mCurOffset is advanced only on this thread until close() joins it, so xref offsets stay in
      // write order.
      mCurOffset += obj.outputObject(mOutput, mSecurity); // Write PDF object

      // If this object is stream, record stream length object number for later use
      if (obj instanceof PDFStream)
      {
        PDFObject lenobj = ((PDFStream)obj).get("/Length", false);
        if (lenobj != null && lenobj instanceof PDFRef)
        {
          // Records the stream's actual length under the referenced length object's number, for
          // the PDFNumber step above.
          mStreamLenList.put(new Integer(((PDFRef)lenobj).getRefObjectNo()),
                                         ((PDFStream)obj).getLength());
        }
      }
    }
  }


  public PDFWriter(OutputStream os) throws IOException
  {
    this(os, new PDFWriterProps());
  }

  /**
   *  Initialize PDFWriter object.
   *
   * @param os      OutputStream to which PDF objects are written
   * @param props   PDFWriterProps object that specify behavior of PDFWriter.
   */
  public PDFWriter(OutputStream os, PDFWriterProps props) throws IOException
  {
    // The header is written before the delegate constructor runs so its byte count becomes the
    // starting offset.
    this(os, writePDFHeader(os, props.mPDFVersion), props);
  }

  private static long writePDFHeader(OutputStream os, float version) throws IOException
  {
    String header;

    // Versions between steps round down, e.g. 1.45 gives "%PDF-1.4"; anything below 1.1 gives 1.0.
    if (version >= 1.7)
      header = "%PDF-1.7" + EOL;
    else if (version >= 1.6)
      header = "%PDF-1.6" + EOL;
    else if (version >= 1.5)
      header = "%PDF-1.5" + EOL;
    else if (version >= 1.4)
      header = "%PDF-1.4" + EOL;
    else if (version >= 1.3)
      header = "%PDF-1.3" + EOL;
    else if (version >= 1.2)
      header = "%PDF-1.2" + EOL;
    else if (version >= 1.1)
      header = "%PDF-1.1" + EOL;
    else
      header = "%PDF-1.0" + EOL;

    try
    {
      byte[] b = header.getBytes("iso8859-1");

      os.write(b);
      return b.length;
    } catch (UnsupportedEncodingException e)
    {
      // Returning 0 keeps offsets consistent with nothing having been written.
      return 0;
    }
  }

  /**
   *  Appending object to PDF file.
   */
  public PDFWriter(OutputStream os, long pos, PDFWriterProps props)
  {
    if (os instanceof BufferedOutputStream)
      mOutput = os;
    else
    {
      // Use buffered output stream to improve output performance.
      int BUFSIZE = 8192;

      mOutput = new BufferedOutputStream(os, BUFSIZE);
    }
    mProps = props;

    // Bounded queue; add() throws once 8388607 objects are pending unwritten.
    mQueue = new LinkedBlockingQueue<PDFObject>(8388607);

    // Start object writer thread
    mT = new Thread(new ObjectWriter());
    // The writer thread starts before mXRef, mErrors and mStreamLenList are assigned below, and
    // reads them once the first object is taken.
    mT.start();

    mXRef = new XRef(mProps);
    mErrors = new ArrayList<Exception>();

    mCurOffset = pos;
    if (mProps.mUseObjectStream)
      mCurObjCache = new ArrayList<PDFObject>();

    mStreamLenList = new ConcurrentHashMap<Integer, Integer>();
  }


  /**
   *  Set PDFStandardSecurity object that is used to encrypt streams and strings.
   */
  public void setSecurity(PDFStandardSecurity security)
  {
    mSecurity = security;
  }

  /**
   *  Write a new object to PDF file.
   *
   * @param obj     PDF object to be written.
   */
  public void addObject(PDFObject obj) throws IOException
  {
    addObject(obj, isStreamableObject(obj));
  }

  private void addObject(PDFObject obj, boolean streamable) throws IOException
  {
    if (obj instanceof PDFNull) return;

    int objNo = obj.getObjectNo();

    // Tracks the largest number so close() can number object streams, the encrypt dictionary and
    // /Size above it.
    if (objNo > mHighestObjNo) mHighestObjNo = objNo;

    if (obj instanceof PDFStream)
    {
      PDFObject lenobj = ((PDFStream)obj).get("/Length", false);
      if (lenobj != null && lenobj instanceof PDFRef)
      {
        // Marks the referenced number as a length object so isStreamableObject keeps it out of
        // object streams; the 0 is replaced once the stream is written.
        mStreamLenList.put(new Integer(((PDFRef)lenobj).getRefObjectNo()), 0);
      }
    }

    // Cached objects are not written until close(), where they go into object streams.
    if (mProps.mUseObjectStream && streamable)
      mCurObjCache.add(obj);
    else
      mQueue.add(obj);
  }

  private boolean isStreamableObject(PDFObject obj)
  {
    // Streams, nonzero generations and stream length objects may not be placed in an object
    // stream.
    if (obj instanceof PDFStream) return false;
    if (obj.getGenerationNo() > 0) return false;
    if (obj.getObjectNo() > 0 && mStreamLenList.containsKey(obj.getObjectNo())) return false;

    return true;
  }


  private PDFDictionary createEncryptObject(int objNo)
  {
    PDFDictionary dict = new PDFDictionary(null);
    dict.setObjectNo(objNo);
    dict.setGenerationNo(0);

    int permissions = mSecurity.getPermissions();
    int revision = mSecurity.getRevision();
    int keylen = mSecurity.getKeyLen();
    byte[] ownerHash = mSecurity.getO();
    byte[] userHash = mSecurity.getU();

    try
    {
    dict.put("/Filter", "/Standard");
    dict.put("/R", revision + "");
    dict.put("/O", new PDFString("("+new String(oracle.xdo.common.pdf.PDFString.escape(ownerHash), "iso8859-1")+")"));
    dict.put("/U", new PDFString("("+new String(oracle.xdo.common.pdf.PDFString.escape(userHash), "iso8859-1")+")"));
    dict.put("/P", permissions + "");
    dict.put("/Length", keylen + "");

    // Revision picks /V; revision 4 overrides /Length to 128 and adds an AESV2 crypt filter used
    // for both strings and streams.
    switch (revision)
    {
    case 2:
      dict.put("/V", "1");
      break;

    case 3:
      dict.put("/V", "2");
      break;

    case 4:
      {
        dict.put("/V", "4");
        dict.put("/Length", "128");
        PDFDictionary stdCfDict = new PDFDictionary(null);
        stdCfDict.put("/Length", "16");
        stdCfDict.put("/AuthEvent", "/DocOpen");
        stdCfDict.put("/CFM", "/AESV2");
        PDFDictionary cfDict = new PDFDictionary(null);
        cfDict.put("/StdCF", stdCfDict);
        dict.put("/CF", cfDict);
        dict.put("/StrF", "/StdCF");
        dict.put("/StmF", "/StdCF");
      }
      break;
    }
    } catch (UnsupportedEncodingException e)
    {
    }

    return dict;
  }


  private PDFStream createObjectStream(int stmObjNo, List<PDFObject> objList) throws IOException
  {
    ArrayList<Integer> objlist = new ArrayList<Integer>();
    ByteArrayOutputStream stmObjs = new ByteArrayOutputStream();
    int objCount = 0;

    int offset = 0;

    // Header pairs are object number and offset relative to the first object, e.g. two objects of
    // 30 and 12 bytes give "5 0 6 30 ".
    for (PDFObject obj: objList)
    {
      int objNo = obj.getObjectNo();
      objlist.add(objNo);
      objlist.add(offset);
      offset += obj.output(stmObjs);

      // For 'o' entries the generation slot holds the index within the stream and the offset slot
      // the stream's object number.
      mXRef.addXrefEntry(objNo, objCount++, stmObjNo, 'o');
    }

    StringBuffer buf = new StringBuffer();
    for (Integer i: objlist)
    {
      buf.append(i);
      buf.append(" ");
    }
    byte [] hdr = buf.toString().getBytes("iso8859-1");

    ByteArrayOutputStream objStmOS = new ByteArrayOutputStream();
    objStmOS.write(hdr);
    objStmOS.write(stmObjs.toByteArray());

    byte[] objStmData = DeflateFilter.deflate(objStmOS.toByteArray());

    PDFDictionary dict = new PDFDictionary();
    dict.put("/Filter", "/FlateDecode");
    dict.put("/Length", String.valueOf(objStmData.length));
    dict.put("/N", String.valueOf(objCount));
    // /First is the header byte length, where the first object's data begins.
    dict.put("/First", String.valueOf(hdr.length));
    dict.put("/Type", "/ObjStm");

    PDFStream objstm = new PDFStream(dict, objStmData);

    objstm.setObjectNo(stmObjNo);
    objstm.setGenerationNo(0);

    return objstm;
  }


  /**
   *  Set root object to cross reference table. This objects is output to trailer section.
   *
   * @param root    PDF object or indirect reference.
   */
  public void setRoot(PDFObject root) throws IOException
  {
    if (root instanceof PDFRef)
      mXRef.put("/Root", root);
    else
    if (root instanceof PDFDictionary)
    {
      // A dictionary root is referenced by its own numbers and also queued, never into an object
      // stream.
      PDFRef ref = new PDFRef(root.getObjectNo(), root.getGenerationNo());

      setRoot(ref);
      addObject(root, false);
    }
  }


  /**
   *  Set PDF Info object to cross reference table. This objects is output to trailer section.
   *
   * @param info    PDF object or indirect reference.
   */
  public void setInfo(PDFObject info) throws IOException
  {
    if (info instanceof PDFRef)
      mXRef.put("/Info", info);
    else
    if (info instanceof PDFDictionary)
    {
      PDFRef ref = new PDFRef(info.getObjectNo(), info.getGenerationNo());

      setInfo(ref);
      addObject(info, false);
    }
  }

  public int getHighestObjectNo()
  {
    return mHighestObjNo;
  }


  /**
   *  Close PDFWriter object and output cross reference table. No more PDF object can be
   *  written after this call.
   */
  public void close() throws IOException, InterruptedException
  {
    if (mProps.mUseObjectStream)
    {
      // Splits the cache into chunks of mMaxObjsInStm, e.g. 450 objects with 200 give streams of
      // 200, 200 and 50; a value of 0 or less never advances i.
      for (int i=0, end=0; i<mCurObjCache.size(); i += mProps.mMaxObjsInStm)
      {
        end += mProps.mMaxObjsInStm;
        if (end > mCurObjCache.size())
          end = mCurObjCache.size();

        mQueue.add(createObjectStream(++mHighestObjNo, mCurObjCache.subList(i, end)));
      }
    }
    // put() rather than add() waits for space so the EOF marker is never lost on a full queue.
    mQueue.put(new EOF()); // Put EOF marker to ensure all objects in queue are written
    // After join() every queued object is written and mCurOffset is final, so later writes run on
    // this thread.
    mT.join();

    if (mSecurity != null)
    {
      int encObjNo = ++mHighestObjNo;
      mXRef.addXrefEntry(encObjNo, 0, mCurOffset, 'n');
      Logger.log(encObjNo + " 0: " + mCurOffset, Logger.STATEMENT);
      // The encrypt dictionary is written without mSecurity, as it must not be encrypted itself.
      mCurOffset += createEncryptObject(encObjNo).outputObject(mOutput);
      mXRef.put("/Encrypt", new PDFRef(encObjNo, 0));
    }

    byte [] id = createFileID();
    String idStr = "<" + oracle.xdo.common.pdf.PDFString.dump(id) + ">";
    // The same ID is used for both array elements.
    mXRef.put("/ID", "[" + idStr + idStr + "]");

    // /Size is one past the highest number, counting object 0.
    mXRef.put("/Size", String.valueOf(mHighestObjNo + 1));
    mXRef.setPosition(mCurOffset);
    mXRef.outputObject(mOutput);

    mOutput.flush();
  }

  /**
   *  Get ArrayList object containing errors occurred during PDF object writing. The
   *  information in list is accessed after close() call is made.
   */
  public ArrayList<Exception> getErrors()
  {
    return mErrors;
  }

  /**
   *  Returns the configured file ID, or an MD5 hash of the current time and a random number.
   */
  private byte[] createFileID()
  {
    if (mProps.mFileID != null)
    {
      return fileIDStrToBytes(mProps.mFileID);
    }

    MessageDigest md5;
    try
    {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e)
    {
      Logger.log("Unexpected error!! MD5 does not supported.", Logger.ERROR);
      return null;
    }

    // Time plus a random number gives a different ID per run; it is not meant to be secret.
    String seed = System.currentTimeMillis() + "_" + Math.random();
    return md5.digest(seed.getBytes());
  }


  /**
   *  Convert hexadecimal ID string to byte array.
   *  Assumes no error is included in string.
   */
  private static byte[] fileIDStrToBytes(String fileIDStr)
  {
    int len = fileIDStr.length();

    // Each pair of hex digits gives one byte; an odd trailing digit is dropped.
    byte [] b = new byte[len/2];
    for (int i=0; i<len/2; i++)
    {
      String s = fileIDStr.substring(i*2, (i*2)+2);
      b[i] = (byte)Integer.parseInt(s, 16);
    }

    return b;
  }

}
