/*
 * Splits one large XML file into several well-formed XML files by streaming it through a SAX
 * content handler that turns each event back into text. The current output index decides where
 * that text goes. Outside split elements it goes to every output plus a common backup file. Inside
 * a split element it goes to one output, it is buffered while a group-by value is still unknown,
 * and it is dropped for deleted blocks. Each new output first copies the backup file written so
 * far, so it starts with the same declaration and enclosing markup. Writers buffer their bytes and
 * share a pool that limits open file handles; the final names are sorted by group-by value or by
 * file name.
 */
package oracle.xdo.common.xml.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import oracle.xdo.common.log.Logger;
import oracle.xml.parser.v2.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class splits an existing XML report data file into multiple smaller files.
 *
 * Each output file holds at most the given number of occurrences of a split element or
 * roughly the given number of bytes. Text outside the split elements is copied to every
 * output file, and when split keys are nested the enclosing elements between them are
 * opened and closed as needed, so each output file keeps the structure of the input.
 *
 * Split keys are described by SplitInfo:
 *   section  - BODY for the repeating records, HEADER and FOOTER for blocks written to
 *              their own file, DELETE for blocks dropped from the output.
 *   splitElm - full XPath of the split element, e.g. /DATA_DS/G_1/G_2/
 */
public class SplitXMLFile 
{
  /**
   * Switch for indented output. While it is false, the makeSpace and newline branches never run,
   * the handle pool keeps 20 files open, and each writer starts with a 16384-byte buffer.
   */
  private static final boolean sPrettyXML = false;
  private static final String OUTPUT_FILE_EXt = ".xml";
  
  /* Reserved grouping values: "***HEAD***" for the HEADER section, sorted first,
   * and "***FOOTER***" for the FOOTER section, sorted last.
   */
  private static final String GROUPBY_VAL_HEAD = "***HEAD***";
  private static final String GROUPBY_VAL_FOOTER = "***FOOTER***";
  
  /**
   * File numbers follow the section: HEADER is written to _0000, FOOTER to _9999, BODY to _0001
   * upward, and DELETE gets no file (see makeNewOrFindOutFile).
   */
  public enum SFSection { HEADER, FOOTER, BODY, DELETE }

  /**
   * All four special indexes are negative, while real output indexes start at 0. This lets
   * write2Out treat any negative value other than WRITE_ALL and WRITE_WAIT as "discard".
   */
  private static final int WRITE_ALL = -1;   // writes all streams, used for common header
  private static final int WRITE_DEL =-2;    // discard all others
  private static final int WRITE_WAIT=-3;    // self, but waiting for (before knowing where to write) grouped-by elm
  private static final int WRITE_UNK=-4;     // unkown at this point
    
  /**
   * Default byte limit of 314572800 bytes (300 MiB), used whenever a caller passes zero or a
   * negative limit.
   */
  private static final int DEF_MAX_REC_BYTE = 300*1024*1024;
  private static final Charset sUTF8 = Charset.forName("UTF-8");

  /**
   * The test in makeNewOrFindOutFile is size + 1 >= 1024 before adding, so at most 1023 outputs
   * can be created in one run.
   */
  private static final int MAX_SPLIT_FILE_COUNT = 1024;

  private String mInXMLFileName;
  private SplitInfo[] mSplitInfos;
  private String mOutNamePrefix;               // output file key
  /**
   * Set by reportError for any parser warning, error or fatal error; callers read it through
   * hasErrors.
   */
  private boolean mHasError;
  
  // locator is set by handler parsing thread handler 
  private Locator mLocator;

  /**
   * Every write2Out call routes text by this value, so the content handler changes it at the start
   * and end of each split element.
   */
  private int mCurrFileIdx1 = -1; // 0 to "n - 1" outputs or -1(all) or -2(none) or -3(wait for 'group-by') or -4 not decided yet
  /**
   * Shared by all BODY keys and pre-incremented, so the first body file of a run is _0001.
   */
  private int mCurrFileNumber = 0;
  /**
   * Entries are only appended, so a position in this list stays valid as the output index held in
   * mCurrFileIdx1, mGroupByMap and each SplitInfo, until processInternal clears the list.
   */
  private ArrayList<MyFileWriter> mOutStreams = new ArrayList<MyFileWriter>();
  private OutputStream mOutCommon; // text written here is appended to other outputs as well 
  /**
   * With prefix "out/a" this is out/a_Backup00.xml. It is deleted in processInternal's finally
   * block once parsing ends.
   */
  private File mOutCommonFile;

  // the following instance variables are used only for grouped by
  private SplitInfo mCurrSplitObj = null; // split info of the element being written

  /**
   * One pool for all writers of this instance, so the open-handle limit covers every output
   * together.
   */
  private FWManager mFWManager = new FWManager();
  private int mMaxByteSize = DEF_MAX_REC_BYTE;
  /**
   * Holds the text of a grouped split element until its group-by value is known. write2Out
   * prepends it to the first write made with any other index.
   */
  private StringBuilder mWaitText = new StringBuilder();

  /**
   * Group-by value to output index, so that later records with the same value append to the same
   * file.
   */
  private HashMap<String, Integer> mGroupByMap = new HashMap<String, Integer>();
  /**
   * Taken from a BODY key that has a group-by key. At 0 the names stay in file-name order; at -1
   * CompareFW negates its result.
   */
  private int mSort = 0;
  /**
   * Set when makeNewOrFindOutFile creates a file. endElement reads and clears it, so only the
   * first sighting of a group-by value is logged.
   */
  private boolean mNewFile = false;


  
  public SplitXMLFile() 
  {
    Logger.log(this, "<init>() is called.", Logger.STATEMENT);
  }
  
  /**
   * XPathManager paths always end in a slash, so keys need one too for equality and prefix tests:
   * "/DATA_DS/G_1" becomes "/DATA_DS/G_1/". A null key stays null.
   */
  private static String fixSplitKey(String splitKey) {
    String result = splitKey;
    if (result != null && !result.endsWith("/")) { result = result + "/"; }
    return result;
  }

  public int getMaxByteSize() 
  {
    return mMaxByteSize;
  }

  public boolean hasErrors() 
  {
    return mHasError;
  }

  public int getCurrFileIdx() 
  {
    return mCurrFileIdx1;
  }

  public void setCurrFileIdx(int idx) 
  {
    mCurrFileIdx1 = idx;
  }
  
  /** Process the external metadata information.
   *
   */
  public String[] process(String inXMLFileName, String outNamePrefix, OraHCMExtMetaInfo metaInfo,
                          int maxByteSize) throws Exception 
  {
    Logger.log(this, "process('" + inXMLFileName + "', '"+outNamePrefix+"', metaInfo, "+maxByteSize+") is called.", Logger.STATEMENT);
		
    // HEADER and FOOTER keys are added only when the block belongs in a single file. Otherwise
    // they are not split elements, and their content stays common text copied into every output.
    ArrayList<SplitInfo> splitInfos = new ArrayList<SplitInfo>();
    this.mInXMLFileName = inXMLFileName;
    this.mOutNamePrefix = outNamePrefix;
    this.mMaxByteSize = maxByteSize;

    // body split key
    if (metaInfo.getBodySplitKey()!=null && metaInfo.getBodySplitKey().length()>0) {
      // A count of -1 becomes Integer.MAX_VALUE in SplitInfo, so body files roll over only on
      // size.
      SplitInfo splitInfo = new SplitInfo(SFSection.BODY, metaInfo.getBodySplitKey(), -1);
      splitInfos.add(splitInfo);
    }

    // header block, only when it is to be included in the first chunk only
    if (metaInfo.isHeaderIncInFirstChunkOnly() &&
        metaInfo.getHeaderKey()!=null && metaInfo.getHeaderKey().length()>0) {
      SplitInfo splitInfo = new SplitInfo(SFSection.HEADER, metaInfo.getHeaderKey(), -1);
      splitInfos.add(splitInfo);
    }

    // footer block, only when it is to be included in the first chunk only
    if (metaInfo.isFooterIncInFirstChunkOnly() &&
        metaInfo.getFooterKey()!=null && metaInfo.getFooterKey().length()>0) {
      SplitInfo splitInfo = new SplitInfo(SFSection.FOOTER, metaInfo.getFooterKey(), -1);
      splitInfos.add(splitInfo);
    }

    // meta element block is removed from the output
    if (metaInfo.getMetaElmKey()!=null && metaInfo.getMetaElmKey().length()>0) {
      SplitInfo splitInfo = new SplitInfo(SFSection.DELETE, metaInfo.getMetaElmKey(), -1);
      splitInfos.add(splitInfo);
    }

    // If none of the keys was present, the array is empty and verifySplitKeys throws.
    this.mSplitInfos = splitInfos.toArray(new SplitInfo[splitInfos.size()]);
    // Checked after the assignment, so zero or a negative limit falls back to the 300 MiB default.
    if (maxByteSize<=0) { mMaxByteSize = DEF_MAX_REC_BYTE; }

    return processInternal();
  }	


  /** Split the XML file pased at inXMLFileName into multiple files (outNamePrefix + "_0001.xml"...)
   * by elm splitKey as soon it accumulates size maxByteSize or record count maxRecCount.
   * If element split-key and leaf-key contains some part of each other (such as "/root/aa" and "/root/aa/bb/cc/"),
   * it has to split <aa> elm only but when needed the nested structure as necessary in each of the output xmls.
   * 
   * @param maxByteSize -1 or max-bytes at each output file
   * @return absolute names of the output files, or null on error
   */
  public String[] process(String inXMLFileName, String outNamePrefix, String splitKey, int maxCount, 
                                     int maxByteSize) throws Exception 
  {

    Logger.log(this, "process('" + inXMLFileName + "', '"+outNamePrefix+"', splitKey["+splitKey+"], "+maxByteSize+") is called.", Logger.STATEMENT);
 
    this.mInXMLFileName = inXMLFileName;
    this.mOutNamePrefix = outNamePrefix;
    this.mSplitInfos = new SplitInfo[1];
    this.mMaxByteSize = maxByteSize;
    if (maxByteSize<=0) { mMaxByteSize = DEF_MAX_REC_BYTE; }

    // A maxCount below 1 means no record limit; the file then splits only by bytes.
    this.mSplitInfos[0] = new SplitInfo(SFSection.BODY, splitKey, maxCount);
    return processInternal();
  }

  
  /**
   * The array is used as given. Its SplitInfo objects receive nested-parent links, wrapper tags,
   * output indexes and record counts during the run.
   */
  public String[] process(String inXMLFileName, String outNamePrefix, SplitInfo[] splitInfos, 
                          int maxByteSize) throws Exception 
  {
    Logger.log(this, "process('" + inXMLFileName + "', '"+outNamePrefix+"', splitInfos["+splitInfos.length+"], "+maxByteSize+") is called.", Logger.STATEMENT);
		
    this.mInXMLFileName = inXMLFileName;
    this.mOutNamePrefix = outNamePrefix;
    this.mSplitInfos = splitInfos;
    this.mMaxByteSize = maxByteSize;
    if (maxByteSize<=0) { mMaxByteSize = DEF_MAX_REC_BYTE; }

    return processInternal();
  }

  /**
   * Rejects an empty list or two equal keys, takes the sort direction from a BODY key with a
   * group-by key (the last one wins), and links each key that lies under another to the closest
   * enclosing key. For each such pair it precomputes the tags that reopen and close the path
   * between them, so a nested key's file stays well formed.
   */
  private void verifySplitKeys() throws Exception 
  {
    if (mSplitInfos.length == 0) throw new Exception("ERROR: there is no spliKey specified.");

    for (int i=0; i<mSplitInfos.length; i++) {
      SplitInfo split1 = mSplitInfos[i];
      if (split1.getSection() == SFSection.BODY && split1.getGroupByKey() != null) { mSort = split1.getSort(); }
      // check if it is nested
      for (int j=0; j<mSplitInfos.length; j++) {
        if (i!=j) { // compare split1 with split2
          SplitInfo split2 = mSplitInfos[j];
          if (split1.getSplitElm().equals(split2.getSplitElm())) {
            throw new Exception(String.format("ERROR: These two split-elms has same value '%s'.", split1.getSplitElm()));
          }
          
          // Because of the trailing slashes this is a whole-element prefix test: /A/B/ matches
          // /A/B/C/ but not /A/BC/.
          if (split2.getSplitElm().startsWith(split1.getSplitElm())) { // the split one and nested one.
            // keep the closest enclosing split key as the nested parent
            SplitInfo curNestedParent = split2.getNestedParent();
            // A deeper enclosing key starts with the current parent's path, so it replaces that
            // parent and the closest enclosing key wins.
            if (curNestedParent==null || split1.getSplitElm().startsWith(curNestedParent.getSplitElm())) {
              split2.setNestedParent(split1);
              // get what elements we need to add
              String s1 = split1.getSplitElm();   // ex. /DATA_DS/G_1/
              String s2 = split2.getSplitElm();   // ex. /DATA_DS/G_1/G_2/FILE_FRAGMENT/GLB_PAY_ACTIVITY_REPORT/HDR/HDR_INFO/PA/

              // Example: s1 = /A/B/ and s2 = /A/B/C/D/E/ give idx1 = 3 (start of B) and idx2 = 8
              // (slash before E), so remain is "B/C/D". The wrapper includes the parent's own
              // element but not the child's.
              int idx1 = s1.substring(0, s1.length()-1).lastIndexOf('/') + 1; // starting of the leaf
              int idx2 = s2.substring(0, s2.length()-1).lastIndexOf('/');     // start of the last element of s2
              String remain = s2.substring(idx1, idx2); // get the path between s1 and s2
              String[] splits = remain.split("/");
              Logger.log(this, "Nested split key: " + remain + ":" + Arrays.toString(splits) + ":" + split2.getSplitElm(), Logger.EVENT);
              
              // store the nested start elements
              String[] xpath = split2.getSplitElm().split("/");                 // ex xpath[3] = G_1
              // Indent depth only, used only when sPrettyXML is on. In the example above, xpath
              // has 6 parts and splits 3, giving 2.
              int level = xpath.length - splits.length - 1;
              StringBuilder sb = new StringBuilder();
              for (int k=0; k<splits.length; k++) { 
                String qName = splits[k];
                if (sPrettyXML) { sb.append(makeSpace(level)); }
                sb.append("<" + qName + ">"); 
                if (sPrettyXML) { sb.append("\n"); }
                level++;
              }
              // For the example above these bytes are "<B><C><D>".
              split2.setNestedStartElms(sb.toString().getBytes(sUTF8));
              
              // store the nested end elements, in reverse order
              sb.setLength(0);
              // Walked backwards so the innermost tag closes first: "</D></C></B>".
              for (int k=splits.length - 1; k >= 0; k--) { 
                level--;
                String qName = splits[k];
                if (sPrettyXML) { sb.append(makeSpace(level-1)); }
                sb.append("</" + qName + ">"); 
                if (sPrettyXML) { sb.append("\n"); }
              } 
              split2.setNestedEndElms(sb.toString().getBytes(sUTF8));
            }
          }
        }
      }     
    }
  }

  /**
   * Runs one pass: validate the keys, open the backup file, parse the input while the handler
   * routes text, then close everything and build the result. hasError starts true and is cleared
   * only after parse returns. An exception therefore propagates after the finally block has closed
   * the streams and deleted the backup file. A failure closing any output sets the flag, and the
   * method returns null.
   */
  private String[] processInternal() throws Exception
  {
    boolean hasError = true;
    InputStream inStream = null;
    BVContentHandler bvCH = new BVContentHandler(this);
		
    try {
      verifySplitKeys();

      inStream = new FileInputStream(mInXMLFileName);

      mOutCommonFile = new File(String.format("%s_Backup%02d%s", mOutNamePrefix, 0, OUTPUT_FILE_EXt)); // common text is kept in separate file
      mOutCommon = new BufferedOutputStream(new FileOutputStream(mOutCommonFile));
			
      // On a new instance the index starts as WRITE_ALL and no outputs exist yet, so the
      // declaration goes only into the backup file and reaches each output when it is created.
      write2Out("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

      //build a SAX parser
      SAXParser parser = new SAXParser();
      parser.setXMLProperty("oracle.xml.parser.replaceIllegalChars", Boolean.TRUE); // replace illegal characters in the data instead of failing
      parser.setErrorHandler(new TLErrorHandler(this));

      parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", Boolean.FALSE); // keep entity references unexpanded
      parser.setContentHandler(bvCH);
      parser.parse(inStream);

      // Reached only when parse returns without throwing.
      mLocator = null; hasError = false;

    } finally {
      if (inStream != null) { try { inStream.close(); } catch(Exception ex) {} }
      if (mOutCommon != null) { try { mOutCommon.close(); } catch(Exception ex) {} mOutCommon = null; }

      // All outputs have already copied what they need from it at creation, so it can go.
      if (mOutCommonFile != null) { mOutCommonFile.delete(); mOutCommonFile = null; }

      // Closing flushes each writer's remaining buffer. A writer the pool had closed reopens in
      // append mode to do so.
      for (int i=0; i<mOutStreams.size(); i++) {
        if (mOutStreams.get(i) != null) 
          try { mOutStreams.get(i).close(); } catch(Exception ex) { hasError = true; Logger.log(ex); }
      }
    }

    String[] outFileNames = null;
    try {
      if (hasError) {
        Logger.log(this, "process() completed with error.", Logger.STATEMENT);
        return null;
      }

      // sort by group-by values
      if (mGroupByMap.size() > 0 && mSort != 0) {
        MyFileWriter[] arr = new MyFileWriter[mOutStreams.size()];
        CompareFW cfw = new CompareFW(mSort);
        for (int i=0; i< mOutStreams.size(); i++) { arr[i] = mOutStreams.get(i); }

        Arrays.sort(arr, cfw);

        outFileNames = new String[arr.length];
        for (int i=0; i<arr.length; i++) { outFileNames[i] = arr[i].getFileName(); }
      } else {
        outFileNames = new String[mOutStreams.size()];
        for (int i=0; i< mOutStreams.size(); i++) { outFileNames[i] = mOutStreams.get(i).getFileName(); }

        Arrays.sort(outFileNames);   // sort by file names
      }

      return outFileNames;

    } finally {			
      Logger.log(this, "process() completed with out=" + Arrays.toString(outFileNames), Logger.STATEMENT);
      // Runs after both returns, so the map and list are emptied on the null path too.
      mGroupByMap.clear();
      mOutStreams.clear();
    }
  }

  /**
   * Chooses the output for sInfo and makes it current. A known group-by value reuses its file, a
   * HEADER or FOOTER that already has a file reuses it, DELETE resolves to WRITE_DEL, and anything
   * else creates a new file. A new file starts with a copy of the backup file so far, so it has
   * the declaration and all common text written before it. Example: the third BODY file of a run
   * with prefix "out" is out_0003.xml.
   */
  private int makeNewOrFindOutFile(SplitInfo sInfo, String groupByValue) throws IOException 
  {
    int currIdx = -1;
    int fileNumber = 1;
    SFSection section = sInfo.getSection();


    if (groupByValue != null) {
      // if exists use it.
      Integer groupByIdx = mGroupByMap.get(groupByValue);
      if (groupByIdx != null) {
        currIdx = groupByIdx.intValue();
        this.setCurrFileIdx(currIdx);//set to be append
        // setCurOutputIdx resets the record count only when the index actually changes.
        sInfo.setCurOutputIdx(currIdx);
        return currIdx; 
      }
    }

    // HEADER and FOOTER have one fixed file name each, so a repeated block keeps adding to that file.
    if ((section == SFSection.HEADER || section == SFSection.FOOTER) && sInfo.getCurOutputIdx() >= 0) {
      currIdx = sInfo.getCurOutputIdx();
      this.setCurrFileIdx(currIdx);
      return currIdx;
    }

    // let's create new one
    InputStream backupIn = null;
    if (mOutStreams.size() + 1 >= MAX_SPLIT_FILE_COUNT) {
      throw new IOException(
                            String.format("ERROR: Number of split files exceeded the limit %d. Process stopped.", MAX_SPLIT_FILE_COUNT)
                            );
    }
    
    try {
      String _groupByValue = groupByValue; // if HEADER/FOOTER is specified, use one of reserved values.
      // The new writer is appended next, so its index is the current list size.
      currIdx = mOutStreams.size(); // use the next index
      fileNumber = 1;
      switch (section) {
      case HEADER: fileNumber = 0;    // header file goes first
        // HEADER and FOOTER writers carry a reserved group value, so CompareFW can place them
        // first and last.
        _groupByValue = GROUPBY_VAL_HEAD;
        break;
      case FOOTER: fileNumber = 9999; // footer file goes last
        _groupByValue = GROUPBY_VAL_FOOTER;
        break;
      case BODY  : fileNumber = (++mCurrFileNumber); 
        break;
      // No file is made. Storing WRITE_DEL in sInfo sends later records straight to it, because
      // getCurrFileLength returns 0 for a negative index and never triggers a split.
      case DELETE: fileNumber = -1; currIdx = WRITE_DEL; break;
      }

      if (fileNumber >= 0) {
        String outName = String.format("%s_%04d%s", mOutNamePrefix, fileNumber, OUTPUT_FILE_EXt);
        MyFileWriter newOut = new MyFileWriter(this.mFWManager, outName, _groupByValue);
        mOutStreams.add(newOut);

        if (groupByValue != null) {
          // Only the caller's own value is mapped, never the reserved HEADER or FOOTER value.
          mGroupByMap.put(groupByValue, currIdx);  
        }

        // The backup stream is closed so its buffered bytes reach disk before they are copied,
        // then reopened in append mode for further common text.
        mOutCommon.close();
        newOut.appendFromFile(mOutCommonFile);
        mOutCommon = new BufferedOutputStream(new FileOutputStream(mOutCommonFile, true));

        // A nested key's file needs its enclosing tags. State 0 means they are written before the
        // first record text (see printNested).
        if (sInfo.getNestedParent() != null) {
          newOut.mNestedStartElms = sInfo.getNestedStartElms();
          newOut.mNestedEndElms   = sInfo.getNestedEndElms();
          newOut.mNestedState = 0;
        }
        mNewFile = true;
      }
    } finally {
      if (backupIn != null) { try { backupIn.close(); } catch(Exception ex) {} }
    }

    setCurrFileIdx(currIdx);
    sInfo.setCurOutputIdx(currIdx);
    return currIdx;
  }

  /**
   * A negative index yields 0, so special indexes never exceed the byte limit.
   */
  public int getCurrFileLength(int idx) throws IOException 
  {
    if (idx < 0) { return 0; }

    return mOutStreams.get(idx).getCurrFileLength();
  }

  /**
   * Routes UTF-8 text by the current index. While waiting for a group-by value the text is only
   * buffered, and the next write with another index sends the buffer plus the new text together.
   * WRITE_ALL writes to the backup file and to every output; a real index writes to that one
   * output; the other negative indexes drop the text, buffered part included.
   */
  private void write2Out(String txt) throws IOException 
  {
    if (getCurrFileIdx() == WRITE_WAIT) {
      mWaitText.append(txt);
    } else {
      byte[] bytes = null;
      if (mWaitText.length() > 0) {
        mWaitText.append(txt);
        bytes = mWaitText.toString().getBytes(sUTF8);//in UTF8
        mWaitText.setLength(0);//reset
      } else {
        bytes = txt.getBytes(sUTF8);
      }

      if (getCurrFileIdx() == WRITE_ALL) {
        mOutCommon.write(bytes);

        for (int i = 0; i < mOutStreams.size(); i++) {
          MyFileWriter mfw = mOutStreams.get(i);
          // Common text must sit outside the nested wrapper, so an output whose enclosing tags are
          // open closes them first.
          mfw.printNested(true);
          mfw.write(bytes);
        }
      } else if (getCurrFileIdx() < 0) {
        // ignore
      } else {
        MyFileWriter mfw = mOutStreams.get(getCurrFileIdx());
        // Record text must sit inside the wrapper, so a closed wrapper is reopened before writing.
        mfw.printNested(false);
        mfw.write(bytes);
      }
    }
  }

  /**
   * Records the failure and logs it with the locator position when one is set. It does not throw,
   * so stopping the parse is left to the parser.
   */
  private void reportError(Exception e) 
  {
    mHasError = true;
    Logger.log(e);
    if (mLocator != null) Logger.log(this, "XML parsing error at lineNumber:  " + mLocator.getLineNumber() + ", columnNumber: " + mLocator.getColumnNumber(), Logger.EXCEPTION);
  }

  /**
   * Tracks the current element path as a slash-terminated string such as /DATA_DS/G_1/, the same
   * form fixSplitKey gives to split keys.
   */
  protected static class XPathManager 
  {
    private ArrayList<String> mNames = new ArrayList<String>();
    private String mFileName = "/";

    public void add(String elmName) 
    {
      mNames.add(elmName);
      mFileName = mFileName + elmName + "/";
    }

    /**
     * Only the length of elmName is used, so it must be the name added last; the SAX end events
     * guarantee that order.
     */
    public void removeLast(String elmName) 
    {
      int idx = mNames.size();
      if (idx > 0) {
        mNames.remove(idx - 1);
        mFileName = mFileName.substring(0, mFileName.length() - elmName.length() - 1);
      } else {
        mFileName = "/";
      }
    }

    public String getFullXPath() 
    {
      return mFileName;
    }
  }


  private String mSpaces = "                                                                                      ";
  /**
   * Two spaces per level beyond the first, capped at 256; level 3 gives 4 spaces. The cached
   * string grows when needed and a prefix of it is returned.
   */
  private String makeSpace(int level) 
  {
    if (level <= 1) {
      return "";
    }

    int count = (level-1) * 2; if (count >= 256) count = 256;

    while (mSpaces.length() < count) {
      mSpaces = mSpaces + "                                                                     ";
    }

    return mSpaces.substring(0, count);
  }
		     
  /** This sax parse "write" its data into output file in text format. 
   *
   *
   */
  private static class BVContentHandler  implements ContentHandler 
  {
    SplitXMLFile mOwner;

    private XPathManager mXPathMan = new XPathManager();
    private StringBuilder mStrBuf = new StringBuilder();
    private StringBuilder mAttr2StrSB = new StringBuilder();
    /**
     * A start tag is held back here until the next event shows whether the element has content, so
     * empty elements can be written as <name/>.
     */
    private String mDelayQName = null;
    private String mDelayAttr = null;
    /**
     * Escaped text of the latest characters call. It is cleared after every end tag and read as
     * the group-by value.
     */
    private String mLastValue;
    private int mLevel = 0;
	
    public BVContentHandler(SplitXMLFile owner) 
    {
      this.mOwner = owner;
    }
			
    /**
     * Stores the parser's locator on the owner so reportError can log positions.
     */
    @Override
    public void setDocumentLocator(org.xml.sax.Locator locator) { mOwner.mLocator = locator; }
    @Override
    public void startDocument() throws SAXException 
    {
    }
    /**
     * write2Out with WRITE_ALL still sends any text buffered while waiting for a group-by value,
     * so nothing pending is lost at the end of the input.
     */
    @Override						   
    public void endDocument() throws SAXException 
    {
      // write any pending text to all outputs
      try {
        mOwner.setCurrFileIdx(WRITE_ALL);
        mOwner.write2Out("");
      } catch (Exception e) {
        throw new SAXException(e);
      }  finally {
      }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {}
    @Override
    public void endPrefixMapping(String prefix) throws SAXException {}

    /**
     * Used only for logging; a special index is shown as its number.
     */
    private String getOutName() 
    {
      if (mOwner.getCurrFileIdx() < 0) return String.valueOf(mOwner.getCurrFileIdx());
      return mOwner.mOutStreams.get(mOwner.getCurrFileIdx()).getFileName();
    }

    /**
     * Pushes the path and writes the parent's delayed start tag. When the path equals a split key,
     * it picks the output before this element's own start tag is delayed. Keys without group-by
     * make a file on their first record and reuse it until the record count or the byte limit is
     * reached. Keys with group-by switch to WRITE_WAIT and are routed later in endElement. The
     * count is incremented after any switch, so a new file counts its first record as 1.
     */
    public void startElement(String uri, String localName ,String qName, org.xml.sax.Attributes atts ) 
      throws SAXException 
    {
      mXPathMan.add(qName);
      String fullXPathName = mXPathMan.getFullXPath();
      int spliKetIdx = -1;

      // An exact match on the full path, so an element with the same name elsewhere in the tree is
      // not a split point.
      for (int i = 0; i<mOwner.mSplitInfos.length; i++) {
        if (fullXPathName.equals(mOwner.mSplitInfos[i].getSplitElm())) {
          spliKetIdx = i; break;
        }
      }

      try {
        // Must run before the index changes, so the parent's pending start tag goes to the
        // parent's output rather than the new record's.
        writeContent("");
				
        if (spliKetIdx >= 0) {
          SplitInfo split = mOwner.mSplitInfos[spliKetIdx];

          if (mOwner.mCurrSplitObj != null)	assert(mOwner.mCurrSplitObj == split.getNestedParent());

          mOwner.mCurrSplitObj = split;
					
          if (split.getGroupByKey() == null) {
            if (split.getCurOutputIdx() == WRITE_UNK) { // first time for this split key
              mOwner.makeNewOrFindOutFile(split, null);
            } else {
              // Example with a limit of 5: records 1 to 5 see counts 0 to 4 and stay; record 6
              // sees 5, opens the next file, and its count restarts at 1.
              mOwner.setCurrFileIdx(split.getCurOutputIdx()); // continue to write
	
              // let's see if we should split!!
              int curSize = mOwner.getCurrFileLength(mOwner.getCurrFileIdx());
                    
              // The count is tested before incRecCount, and a new file resets it to 0. curSize comes
              // from getCurrFileLength, which flushes the buffer first.
              if (split.getRecCount() >= split.getMaxRecCount() || curSize > mOwner.getMaxByteSize()) {
                // Only logged; the split still happens here. With the default limit the warning
                // fires above 471859200 bytes.
                if (curSize > (int) (mOwner.getMaxByteSize() * 1.5)) {
                  Logger.log(this, "Detected split file size " + curSize + "bytes, 1.5X larger than " + mOwner.getMaxByteSize() + "bytes limit, poor choice of split-element '" + split.getSplitElm() + "'.", Logger.EXCEPTION);
                }
                mOwner.makeNewOrFindOutFile(split, null);
              }
            }
          } else {
            // The element and its children are buffered in write2Out until endElement finds the
            // group-by value.
            mOwner.setCurrFileIdx(WRITE_WAIT);
          }
          split.incRecCount();		    		    		
        }
        writeStartElement(qName, atts);
      } catch (IOException e) {
        throw new SAXException(e);
      }
      finally {
      }
    }

    /**
     * Reads the path before popping it, so fullXPathName still names the element being closed.
     * While waiting, the close of the group-by child picks the output by its last text value. If
     * the split element closes first, "" is its group. After the end tag is written, leaving a
     * split element returns to the enclosing key's output or, at top level, to WRITE_ALL.
     */
    @Override
    public void endElement(String uri, String localName ,String qName) throws SAXException
    {
      String fullXPathName = mXPathMan.getFullXPath();
      mXPathMan.removeLast(qName);
	    				
      try {
        if (mOwner.getCurrFileIdx() == WRITE_WAIT) {
          // Compared by element name only, so the first closing descendant with that name supplies
          // the value; after that the index is no longer WRITE_WAIT.
          if (mOwner.mCurrSplitObj.getGroupByKey().equals(qName)) {
            String val = mLastValue;
            // An element without text gives null here and is grouped under "".
            if (val == null) { val = ""; }
            mOwner.makeNewOrFindOutFile(mOwner.mCurrSplitObj, val);
            if (mOwner.mNewFile) {
              Logger.log(this, String.format("Found Grouping value '%s', store in '%s'", val, this.getOutName()), Logger.EVENT);
            }
            mOwner.mNewFile = false;
          } else if (mOwner.mCurrSplitObj != null && fullXPathName.equals(mOwner.mCurrSplitObj.getSplitElm())) {
            // no group-by-val, such as "" is used for grouping value
            mOwner.makeNewOrFindOutFile(mOwner.mCurrSplitObj, "");
          }
        }
        writeEndElement(qName);
        // Cleared so an enclosing group-by element with only child elements does not pick up a
        // child's text.
        mLastValue = null;
	    	
        if (mOwner.mCurrSplitObj != null && fullXPathName.equals(mOwner.mCurrSplitObj.getSplitElm())) {
          // this is split elm
          SplitInfo currSplit = mOwner.mCurrSplitObj;
          if (currSplit.getNestedParent() != null) {
            // go back to previous file
            mOwner.mCurrSplitObj = currSplit.getNestedParent();
            // Restores the parent's last index; the parent's own wrapper, if any, is handled by
            // printNested on the next write there.
            mOwner.setCurrFileIdx(mOwner.mCurrSplitObj.getCurOutputIdx());
          } else {
            // go out 
            mOwner.setCurrFileIdx(WRITE_ALL); // continue writing in all outputs
            mOwner.mCurrSplitObj = null;
          }
        }
      } catch (IOException e) {
        throw new SAXException(e);
      }
      finally {
      }
    }

    /**
     * Keeps the escaped text for group-by matching before writing it.
     */
    public void characters(char ch[], int start, int length) throws SAXException
    {
      mLastValue = escapeXMLValue(ch, start, length);
      try {
        writeContent(mLastValue);
      } catch (IOException e) {
        throw new SAXException(e);
      }
      finally {
      }
    }
	
    public void ignorableWhitespace(char ch[], int start, int length) throws SAXException
    {
      try {
        writeContent(escapeXMLValue(ch, start, length));
      } catch (IOException e) {
        throw new SAXException(e);
      }
      finally {
      }
    }
	
    /**
     * Processing instructions are dropped from every output.
     */
    public void processingInstruction(String target, String data) throws SAXException
    {}
	
    /**
     * Skipped entities produce no output.
     */
    public void skippedEntity(String name) throws SAXException
    {}
	
    /**
     * Escapes <, & and the double quote that delimits values in attr2Str; > is left as is.
     * Example: a<b&"c becomes a&lt;b&amp;&quot;c.
     */
    private String escapeAttrValue(String src) 
    {
      if (src == null || src.length() <= 0) return "";
		
      int lng = src.length();
      char c;
		
      mStrBuf.setLength(0);
      for (int k = 0; k < lng; k++) {
        c = src.charAt(k);

        switch (c) {
        case '<':  mStrBuf.append("&lt;"); break;
        case '&':  mStrBuf.append("&amp;"); break;
        case '"':  mStrBuf.append("&quot;"); break;
        default: mStrBuf.append(c); break;
        }
      }

      return mStrBuf.toString();
    }
	
    /**
     * Escapes the same three characters in a character range. A negative length means the whole
     * array, and an empty range or a start past the array gives "".
     */
    private String escapeXMLValue(char[] ch, int start, int length) 
    {
      if (length < 0) length = ch.length;
		
      if (length == 0 || start > ch.length) return "";
		
      char c;
		
      mStrBuf.setLength(0);
      for (int k = start; k < start + length; k++) {
        c = ch[k];

        switch (c) {
        case '<':  mStrBuf.append("&lt;"); break;
        case '&':  mStrBuf.append("&amp;"); break;
        case '"':  mStrBuf.append("&quot;"); break;
        default: mStrBuf.append(c); break;
        }
      }

      return mStrBuf.toString();
    }
	  	
		   
    /**
     * Joins attributes by qualified name as name="value" pairs separated by one space. An absent
     * or empty list gives "", which the writers treat as no attributes.
     */
    private String attr2Str(Attributes attrs) 
    {
      if (attrs == null || attrs.getLength() <= 0) return "";
		
      mAttr2StrSB.setLength(0);
      int count = attrs.getLength();
      String qname, value;
		
      for (int i = 0; i < count; i++) {
        qname = attrs.getQName(i); 
        value = attrs.getValue(i);

        if (i > 0) mAttr2StrSB.append(' ');
        mAttr2StrSB.append(qname).append("=\"").append(escapeAttrValue(value)).append('"');
      }

      return mAttr2StrSB.toString();    	   		     	
    }
  

    /** This is one of special functions for format XML text while writing to file.
     * (1) save qName and attributes so we can tell whether the element has any children or not
     */        
    private void writeStartElement(String qName, Attributes atts) 
    { // saves for check for compact-form (but it does not skip empty elms, such as <attr></attr>)
      mLevel++;
      // Nothing is written yet; writeContent or writeEndElement emits this tag.
      mDelayQName = qName;
      mDelayAttr = attr2Str(atts);
    }
	  
    /**
     * A still-delayed start tag means the element had no content, so one self-closing tag such as
     * <X a="1"/> replaces the pair. Otherwise a plain end tag is written.
     */
    private void writeEndElement(String qName) throws IOException 
    {
      String outStr = (sPrettyXML && mXPathMan.mNames.size() <= 1) ? "\n" : "";
		
      if (mDelayQName != null) {
        if (sPrettyXML) outStr = outStr + mOwner.makeSpace(mLevel);
	  	    
        if (mDelayAttr != null && mDelayAttr.length() > 0) { // compact form
          outStr = outStr + "<" + mDelayQName + " " + mDelayAttr + "/>";
        } else {
          outStr = outStr + "<" + mDelayQName + "/>";
        }
	  	    
        mDelayQName = null; mDelayAttr = null;
      } else {
        if (sPrettyXML && (mLastValue == null || mLastValue.length() <= 0)) 
          outStr = outStr + mOwner.makeSpace(mLevel);

        outStr = outStr + "</" + qName + ">";
      }
	  	 
      mOwner.write2Out(outStr);
	  	 
      mLevel--;
    }
	  	    		    	
    /**
     * Emits any delayed start tag as an open tag before the text. Called with "" just to force
     * that emission.
     */
    private void writeContent(String txt) throws IOException 
    { 
      if (mDelayQName != null) {
        String outStr = (sPrettyXML && mXPathMan.mNames.size() <= 1) ? "\n" : "";
        if (sPrettyXML) outStr = outStr + mOwner.makeSpace(mLevel);

        if (mDelayAttr != null && mDelayAttr.length() > 0) { // compact form
          outStr = outStr + "<" + mDelayQName + " " + mDelayAttr + ">";
        } else {
          outStr = outStr + "<" + mDelayQName + ">";
        }
        mOwner.write2Out(outStr);
	  	    
        mDelayQName = null; mDelayAttr = null;
      }      
      mOwner.write2Out(txt);
    }
  }

	  
  /**
   * Sends every parser warning, error and fatal error to reportError; none of its methods throws.
   */
  protected static class TLErrorHandler implements ErrorHandler  
  {
    // This is the parent class
    SplitXMLFile mOwner;

    public TLErrorHandler(SplitXMLFile owner) 
    {
      mOwner = owner;
    }

    @Override
    public void error(org.xml.sax.SAXParseException e) { mOwner.reportError(e); }

    @Override
    public void fatalError(org.xml.sax.SAXParseException e) { mOwner.reportError(e); }

    @Override
    public void warning(org.xml.sax.SAXParseException e) { mOwner.reportError(e); }
  }


  /**
   * One split key plus the state the handler keeps for it during a run: the current output index,
   * the records written to that output, and the nested parent link with its precomputed wrapper
   * tags.
   */
  public static class SplitInfo 
  {
    private SFSection mSection;
    private String mSplitElm;
    private int mMaxRecCount; //  only valid for mSplitElm
    /**
     * WRITE_UNK until the first record, which is how startElement tells a first record from later
     * ones.
     */
    private int mCurOutputIdx = WRITE_UNK;
    private int mRecCount = 0;
    private String mGroupByKey; // the node name following the split 
    private int mSort; // -1 for descending order

    private SplitInfo mNestedParent;
    private byte[] mNestedStartElms; // of all encompassing but this one
    private byte[] mNestedEndElms; // of all encompassing but this one
		
    /**
     * maxRecCount below 1 means no count limit.
     */
    public SplitInfo(SFSection section, String splitElm, int maxRecCount) 
    {
      this.mSection = section;
      this.mSplitElm = fixSplitKey(splitElm);
      if (maxRecCount >= 1) {
        this.mMaxRecCount = maxRecCount;
      } else {
        this.mMaxRecCount = Integer.MAX_VALUE;
      }
    }

    /**
     * Grouped keys have no record limit, and an empty group-by name is treated as none.
     */
    public SplitInfo(SFSection section, String splitElm, String groupBy, int sort) 
    {
      this.mSection = section;
      this.mSplitElm = fixSplitKey(splitElm);
      this.mMaxRecCount = Integer.MAX_VALUE;
      this.mGroupByKey = groupBy;
      if (mGroupByKey != null && mGroupByKey.length() <= 0) mGroupByKey = null;

      mSort = sort;
    }

    public String getSplitElm() { return mSplitElm; }
    public String getGroupByKey() { return mGroupByKey; }
    public int getSort() { return mSort; }
    public int getMaxRecCount() { return mMaxRecCount; }

    public SplitInfo getNestedParent() { return mNestedParent; }
    public void setNestedParent(SplitInfo parent) { this.mNestedParent = parent; }

    public SFSection getSection() { return mSection; }

    /**
     * Resets the count only on an actual change, so returning to the same output keeps counting
     * from where it was.
     */
    public void setCurOutputIdx(int idx) 
    {
      if (this.mCurOutputIdx != idx) {
        this.mCurOutputIdx = idx;
        this.mRecCount = 0;
      }
    }

    public int getCurOutputIdx() { return this.mCurOutputIdx; }
    public int getRecCount() { return this.mRecCount; }

    public void incRecCount() { mRecCount++; }

    public byte[] getNestedStartElms() 
    {
      return mNestedStartElms;
    }

    public void setNestedStartElms(byte[] nestedStartElms) 
    {
      mNestedStartElms = nestedStartElms;
    }

    public byte[] getNestedEndElms() 
    {
      return mNestedEndElms;
    }

    public void setNestedEndElms(byte[] nestedEndElms) 
    {
      this.mNestedEndElms = nestedEndElms;
    }
  }

	
  /** A manager for set of files, it limits the number of files keeping handles open.
   * The most recently written file is moved to the head of a doubly-linked list,
   * and the tail is closed when the limit is reached.
   */
  private static class FWManager 
  {
    /**
     * At most 20 writers hold an open handle; opening a 21st closes the least recently used one.
     */
    int mLimit = (sPrettyXML ? 200 : 20);
    int mCount = 0;
		
    MyFileWriter mHead;
    MyFileWriter mTail;
		
    /**
     * New writers go to the head as most recently used; the limit check runs after the count
     * rises.
     */
    public void addToHead(MyFileWriter fw) throws IOException 
    {
      if (mHead == null) {
        mTail = fw;
        mHead = fw;
        fw.mNext = null;
        fw.mPrev = null;
      } else {
        fw.mPrev = null;
        fw.mNext = mHead;
        mHead.mPrev = fw;
        mHead = fw; 
      }
      mCount++;
			
      checkAndDRemoveTail();
    }
		
    /**
     * Unlinks fw and relinks it at the head. If fw was the tail, its predecessor becomes the new
     * tail.
     */
    public void moveToHead(MyFileWriter fw) 
    {
      if (mHead == fw) return; // already at front

      if (fw.mPrev != null) {
        fw.mPrev.mNext = fw.mNext;
        if (fw.mNext != null) {
          fw.mNext.mPrev = fw.mPrev;
        } else {
          mTail = fw.mPrev;
        }

        fw.mPrev = null;
        fw.mNext = mHead;
        mHead.mPrev = fw;
        mHead = fw;
      }
    }
		
    /**
     * Closing the tail calls back into remove, which unlinks it and decrements the count, so the
     * count drops back to the limit.
     */
    public void checkAndDRemoveTail() throws IOException 
    {
      if (mCount > mLimit) {
        // this closes the tail
        MyFileWriter tobeDel = mTail;
        tobeDel.closeOutStream();
      }
    }

    /**
     * A one-element list is simply emptied; otherwise fw is unlinked from the head, the tail or
     * the middle.
     */
    public void remove(MyFileWriter tobeDel) 
    {
      if (mCount <= 1 || (mTail == mHead && mTail == tobeDel)) {
        mHead = null; mTail = null; tobeDel.mNext = null; tobeDel.mPrev = null; mCount = 0;
      } else {
        if (mHead == tobeDel) {
          mHead = mHead.mNext;
          mHead.mPrev = null;
        } else if (mTail == tobeDel) {
          mTail = mTail.mPrev;
          mTail.mNext = null;
        } else {
          tobeDel.mNext.mPrev = tobeDel.mPrev;
          tobeDel.mPrev.mNext = tobeDel.mNext;
        }
        tobeDel.mNext = null; tobeDel.mPrev = null; mCount--;
      }
    }
  }

	  
  /**
   * Growable byte buffer whose capacity rises in steps of the initial size. Example: starting at
   * 16384, reaching 16384 bytes grows it to 32768, because the test is newSize >= capacity.
   */
  private static class MyByteArray 
  {
    byte[] mBuffer;
    int mSize;
    int mCapacity;
    int mInitCapacity;
	
    public MyByteArray(int capacity) 
    {
      mInitCapacity = capacity;
      mCapacity = capacity;
      mBuffer = new byte[mCapacity];
      mSize = 0;
    }
		
    public void reset() 
    {
      // Keeps the array, so later writes reuse its grown capacity.
      mSize = 0;
    }
		
    public int length() 
    {
      return mSize;
    }

    public void append(int b) 
    {
      encureCapacity(mSize + 1);
      mBuffer[mSize++] = (byte) b;
    }
		
    public void append(byte[] bytes, int off, int len) 
    {
      int newSize = mSize + len;
		
      encureCapacity(newSize);
      System.arraycopy(bytes, off, mBuffer, mSize, len);
      mSize = newSize;
    }
	
    private void encureCapacity(int newSize) 
    {
      if (newSize >= mCapacity) {
        int newCapacity = mCapacity; 
        while (newSize >= newCapacity) newCapacity += mInitCapacity;
        byte[] newBuffer = new byte[newCapacity];
        System.arraycopy(mBuffer, 0, newBuffer, 0, mCapacity);
        mBuffer = newBuffer;
        mCapacity = newCapacity;
      }
    }

    /**
     * Returns the backing array; only the first length() bytes are valid.
     */
    public byte[] getBuffer() {
      return mBuffer;
    }
  }

  /**
   * Puts the header first and the footer last, and orders the others by comparing group-by
   * strings. With a sort of -1 every result is negated, which swaps the header and footer
   * positions too.
   */
  private static class CompareFW implements Comparator<MyFileWriter> 
  {
    int mSort;

    CompareFW(int sort) { mSort = sort; }

    @Override
    public int compare(MyFileWriter o1, MyFileWriter o2) 
    {
      // header first, footer last, others by group-by value
      int result = 0;
      // The reserved values are matched by reference; makeNewOrFindOutFile stores these exact
      // constants.
      if (o1.getGroupByValue() == GROUPBY_VAL_HEAD) { // this is head
        result = -1;
      } else if (o2.getGroupByValue() == GROUPBY_VAL_HEAD) { // this is head
        result = 1;
      } else if (o1.getGroupByValue() == GROUPBY_VAL_FOOTER) { // this is footer
        result = 1;
      } else if (o2.getGroupByValue() == GROUPBY_VAL_FOOTER) {
        result = -1;
      } else {
        result = o1.getGroupByValue().compareTo(o2.getGroupByValue());
      }
      
      if (mSort == -1) { result = 0 - result; }
      return result;
    }
  }
	
  /**
   * Buffers bytes in memory and writes them to its file once 8192 or more are pending. The handle
   * opens on demand, the pool may close it at any time, and later opens append. mWriteByteCount
   * counts flushed bytes plus the copied backup, so after a flush it equals the file's length.
   */
  private static class MyFileWriter extends OutputStream 
  {
    private final static int SB_BUFF_SIZE = 8192; // flush threshold
    // initial buffer capacity
    private final static int SB_BUFF_SIZE2= (sPrettyXML ? 120*1024 : 16384);

    private FWManager mManager;
    private File mFile;
    private OutputStream mOutStream;
    private MyByteArray mByteArray = new MyByteArray(SB_BUFF_SIZE2);
    private boolean mAppendFile = false;
    public MyFileWriter mPrev;
    public MyFileWriter mNext;

    private int mWriteByteCount; // total bytes written to a file
    private String mGroupByValue;
    private byte[] mNestedStartElms; // nested elms
    private byte[] mNestedEndElms;
    /**
     * Stays -1 for outputs of keys without a nested parent; makeNewOrFindOutFile sets 0 for nested
     * ones.
     */
    private int mNestedState = -1;//-1=no(disabled) closed, 0=closed, 1=open

    public MyFileWriter(FWManager manager, String filename, String groupByValue) 
    {
      this.mFile = new File(filename);
      this.mManager = manager;
      this.mGroupByValue = groupByValue;
    }

    /**
     * Keeps the wrapper tags around record text only. Record text (isCommon false) arriving while
     * the wrapper is closed first writes the start tags; common text arriving while it is open
     * first writes the end tags.
     */
    public void printNested(boolean isCommon) throws IOException 
    {
      if (mNestedState == 0 && !isCommon) {
        write(mNestedStartElms);
        mNestedState = 1;
      } else if (mNestedState == 1 && isCommon) {
        write(mNestedEndElms);
        mNestedState = 0;
      }
    }

    public String getFileName() 
    {
      return mFile.getAbsolutePath();
    }

    public String getGroupByValue() 
    {
      return mGroupByValue;
    }

    public void write(int b) throws IOException 
    {
      mByteArray.append(b);
      if (mByteArray.length() >= SB_BUFF_SIZE) flush();
    }

    public void write(byte[] bytes, int off, int len) throws IOException 
    {
      if (bytes == null)
        throw new NullPointerException();
      else if (off < 0 || off > bytes.length || len < 0 ||
               (off + len) > bytes.length || (off + len) < 0) {
        throw new IndexOutOfBoundsException();                
      } else if (len == 0) {
        return;
      }
      mByteArray.append(bytes, off, len);
      if (mByteArray.length() >= SB_BUFF_SIZE) flush();
    }
	
    /**
     * Each open puts the writer at the head of the pool, which may close the least recently used
     * writer.
     */
    public void openOutStream() throws IOException 
    {
      if (mOutStream == null) {
        mOutStream = (new FileOutputStream(mFile, mAppendFile));
        mAppendFile = true; // reopening a file already written appends instead of rewriting it
        mManager.addToHead(this);
      } else {
        mManager.moveToHead(this);
      }
    }
		
    public void flush() throws IOException 
    {
      if (mByteArray.length() > 0) {
        this.openOutStream(); 
			
        byte[] buf = mByteArray.getBuffer();
        this.mWriteByteCount += mByteArray.length();
        mOutStream.write(buf, 0, mByteArray.length());
        mByteArray.reset();
      }
    }

    /**
     * Flushes first so the count includes buffered bytes; startElement relies on this for its size
     * check.
     */
    public int getCurrFileLength() throws IOException 
    {
      flush();
      return mWriteByteCount;
    }

    protected void closeOutStream() throws IOException 
    {
      if (mOutStream != null) {
        mOutStream.close();
        mOutStream = null;
				
        // Unregisters from the pool only when a handle was actually open.
        mManager.remove(this);
      }
    }

    /**
     * Flushing may reopen the file in append mode before it is closed and unregistered.
     */
    public void close() throws IOException 
    {
      flush();
      closeOutStream();
    }
		
    /**
     * Copies straight to the stream, bypassing the buffer. It is called right after the writer is
     * created, while the buffer is still empty, so byte order is kept.
     */
    public void appendFromFile(File file) throws IOException 
    {
      this.openOutStream();     
			
      FileInputStream backupIn = null;
      try {     
        backupIn = new FileInputStream(file);
        byte[] buff = new byte[SB_BUFF_SIZE];
        int readCnt = 0;
				
        while ((readCnt = backupIn.read(buff, 0, buff.length)) >= 0) {
          mOutStream.write(buff, 0, readCnt);
          mWriteByteCount += readCnt;
        }
        backupIn.close(); backupIn = null;
      } finally {
        if (backupIn != null) { try { backupIn.close(); } catch(Exception ignore) {} }
      }
    }
  }
	
  /**
   * Command-line form taking the file, split key, records per file and prefix. The byte limit of
   * -1 falls back to the default.
   */
  public static void main1(String[] args) 
  {
    if (args.length != 4) {
      System.out.println("Usage: <XML-DATA-File> <Split-Key> <no-split-key-records-per-file> <output-prefix>");
      System.out.println("Example: \"Payroll Activity Report.xml\" \"/DATA_DS/G_1/G_2/FILE_FRAGMENT/GLB_PAY_ACTIVITY_REPORT/HDR/HDR_INFO/PA\"  5  \"splitout\"");
      return;
    }
		
    String xmlDataFile = args[0];
    String splitKey = args[1]; // ex. "/DATA_DS/G_1/employees"  i.e. element that acts as record
    int noSplitKeyRecPerFile = Integer.valueOf(args[2]); // ex. 5
    String outputPrefix = args[3]; // 	ex. "splitout"   output files are written splitout_0001.xml ... etc
		
    // A count below 1 is raised to 1, one record per file.
    if (noSplitKeyRecPerFile < 1) noSplitKeyRecPerFile = 1;

    SplitXMLFile me = new SplitXMLFile();
    long t1 = System.currentTimeMillis();
		
    try {
      String[] outFileNames = me.process(xmlDataFile, outputPrefix, splitKey, noSplitKeyRecPerFile, -1);
      String s = Arrays.toString(outFileNames);
      s = s.replace(", ", ",\n");
      System.out.println(s);
    } catch (Exception e) {
      e.printStackTrace();
    }

    long t2 = System.currentTimeMillis();
    System.out.format("Completed in %5.2fsec%n",  (t2 - t1)/1000.0);
  }

  /**
   * Loads meta info from a fixed relative path and splits that file with a 5242880-byte (5 MiB)
   * limit into outA/splitOut_NNNN.xml.
   */
  public static void main(String[] args) 
  {
    String xmlFileName = "mydata/combined.xml";

    long t1 = System.currentTimeMillis();
    OraHCMExtMetaInfo metaInfo = OraHCMExtMetaInfo.loadHCMExtMetaInfo(xmlFileName); 

    if (metaInfo != null) {
      SplitXMLFile me = new SplitXMLFile();

      try {
        String[] outFileNames = me.process(xmlFileName, "outA/splitOut", metaInfo, 1024*1024*5);
        String s = Arrays.toString(outFileNames);
        s = s.replace(", ", ",\n");
        System.out.println(s);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    long t2 = System.currentTimeMillis();
    System.out.format("Completed in %5.2fsec%n",  (t2 - t1)/1000.0);

  }

  /**
   * Uses body, header and footer keys. The header's count of 1 makes each later header record ask
   * for a new file, but HEADER reuses its one file.
   */
  public static void main2(String[] args) 
  {
    SplitInfo[] splitInfos = new SplitInfo[3];
    splitInfos[0] = new SplitInfo(SFSection.BODY, "/DATA_DS/G_1/G_2/FILE_FRAGMENT/GLB_PAY_ACTIVITY_REPORT/HDR/HDR_INFO/PA", 1000000);
    splitInfos[1] = new SplitInfo(SFSection.HEADER, "/DATA_DS/G_1/G_2/FILE_FRAGMENT/GLB_PAY_ACTIVITY_REPORT/parameters", 1);
    splitInfos[2] = new SplitInfo(SFSection.FOOTER, "/DATA_DS/G_1/G_2/FILE_FRAGMENT/GLB_PAY_ACTIVITY_REPORT/HDR/SUM_INFO", -1);
		
    SplitXMLFile me = new SplitXMLFile();
    long t1 = System.currentTimeMillis();
		
    try {
      String[] outFileNames = me.process("Payroll Activity Report.xml", "splitout", splitInfos, 20 * 1024 * 1024);
      String s = Arrays.toString(outFileNames);
      s = s.replace(", ", ",\n");
      System.out.println(s);
    } catch (Exception e) {
      e.printStackTrace();
    }

    long t2 = System.currentTimeMillis();
    System.out.format("Completed in %5.2fsec%n",  (t2 - t1)/1000.0);
  }

  /**
   * The header key /DATA_DS/G_1/ encloses the body key, so each body file opens with the tags from
   * G_1 down to PA_INFO.
   */
  public static void main3(String[] args) 
  {
    SplitInfo[] splitInfos = new SplitInfo[2];
    splitInfos[0] = new SplitInfo(SFSection.BODY, "/DATA_DS/G_1/G_2/FILE_FRAGMENT/GLB_PAY_ACTIVITY_REPORT/HDR/HDR_INFO/PA/PA_INFO/PRA/", -1);
    splitInfos[1] = new SplitInfo(SFSection.HEADER, "/DATA_DS/G_1", -1);
		
    SplitXMLFile me = new SplitXMLFile();
    long t1 = System.currentTimeMillis();
		
    try {
      String[] outFileNames = me.process("RAW_DATA_10G.xml", "out10g/splitOut", splitInfos, 300 * 1024 * 1024);
      String s = Arrays.toString(outFileNames);
      System.out.println(s);
      s = s.replace(", ", ",\n");
      System.out.println(s);
    } catch (Exception e) {
      e.printStackTrace();
    }

    long t2 = System.currentTimeMillis();
    System.out.format("Completed in %5.2fsec%n",  (t2 - t1)/1000.0);
  }

  /**
   * Integer.MAX_VALUE as the byte limit and no count limit mean the body records never roll over,
   * so all of them go to one body file.
   */
  public static void main4(String[] args) 
  {
    SplitInfo[] splitInfos = new SplitInfo[2];
    splitInfos[0] = new SplitInfo(SFSection.BODY, "/DATA_DS/G_1/G_2/FILE_FRAGMENT/GLB_PAY_ACTIVITY_REPORT/HDR/HDR_INFO/PA/", -1);
    splitInfos[1] = new SplitInfo(SFSection.HEADER, "/DATA_DS/", -1);
		
    SplitXMLFile me = new SplitXMLFile();
    long t1 = System.currentTimeMillis();
		
    try {
      String[] outFileNames = me.process("1G_RAW_DATA.xml", "out1G/splitOut", splitInfos, Integer.MAX_VALUE);
      String s = Arrays.toString(outFileNames);
      System.out.println(s);
      s = s.replace(", ", ",\n");
      System.out.println(s);
    } catch (Exception e) {
      e.printStackTrace();
    }

    long t2 = System.currentTimeMillis();
    System.out.format("Completed in %5.2fsec%n",  (t2 - t1)/1000.0);
  }
}
