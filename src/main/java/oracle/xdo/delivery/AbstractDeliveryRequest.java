/*
 * Holds one delivery document, prepares its properties and hands it to a DeliveryRequestHandler.
 * The document can come from a string, a stream, a file or bytes written to the stream from
 * getDocumentOutputStream. Submitting merges server default properties, checks the mandatory and
 * optional properties, and can buffer the document into a temporary file. That file can then be
 * passed through a native command or a Java Filter before the handler reads it from the
 * CONTENT:InputStream property. submit() does this on the calling thread; submit(listener) starts
 * a RequestChecker thread that retries, polls updateStatus until the status leaves
 * STATUS_SERVER_IN_PROCESS or the timeout passes, then calls the listener and close(). Status and
 * message live in one shared response object, and close() deletes the temporary file and blocks
 * any later submission.
 */
package oracle.xdo.delivery;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.common.util.ThreadContext;

/**
 * Concrete subclasses supply the type, the handler and the property name lists returned by
 * getMandatoryProperties and getOptionalProperties; mProps, read directly during validation, is
 * inherited and keyed by full "NAME:Type" strings.
 */
public abstract class AbstractDeliveryRequest extends DeliveryComponent implements DeliveryRequest  {

  /**
   * Shared with the checker thread and returned by both submit methods; setStatus and
   * setStatusMessage cast it, so it must stay an AbstractDeliveryResponse.
   */
  private DeliveryResponse mRes = new AbstractDeliveryResponse();
  private String mType;
  private int mReqId;
  private File mDocFile_org;
  private InputStream mDocIn_org;
  private String mServerName = null;

  /**
   * Created fresh by getDocumentOutputStream; on submission its bytes become mDoc, and since it is
   * never cleared each later submission reloads the same bytes.
   */
  private ByteArrayOutputStream mDocOut;
  protected DeliveryRequestHandler mHandler = null;

  /**
   * Buffered copy of the document, replaced by the filter output when a filter succeeds; once set,
   * every later submission reads from it instead of the original source, and close() deletes it.
   */
  private File mTmpFile;
  private OutputStream mTmpFileOut;
  private ByteArrayOutputStream mTmpBuf;

  /**
   * Set just before the handler is called, so even a failed handler call counts; it lets a
   * buffered request be submitted again with no document set, and makes an unbuffered second
   * submission throw.
   */
  private boolean mIsSubmitted = false;
  private boolean mBufferingMode = true;
  /**
   * Set only by close(); submitRequest then refuses to run.
   */
  private boolean mIsRequestClosed = false;
  
  /**
   * At most one of mDocFile and mDoc is used: mDoc wins whenever both are set, and both are
   * cleared after every submission attempt.
   */
  private File mDocFile = null;
  private InputStream mDoc = null;
  /**
   * When null, the server property lookups at the end of the class fall back to the static
   * DeliveryConfigReader.
   */
  private DeliveryConfig mConfig = null;
  
  public AbstractDeliveryRequest() {

    // Name prefix and suffix for every temporary file this class creates: the buffer copy and the
    // reserved filter output paths.
    addProperty("TEMP_FILE_PREFIX:String", "dlvr");
    addProperty("TEMP_FILE_SUFFIX:String", ".tmp");
  }

  protected void setDeliveryConfig(DeliveryConfig config) {
    mConfig = config;
  }

  public int getStatus(){
    return mRes.getStatus();
  }
  public void setStatus(int pStatus){
    ((AbstractDeliveryResponse)mRes).setStatus(pStatus);
  }
  public String getStatusMessage(){
    return mRes.getStatusMessage();
  }
  public void setStatusMessage(String pStatusMessage){
    ((AbstractDeliveryResponse)mRes).setStatusMessage(pStatusMessage);
  }

  public String getType(){
    return mType;
  }

  protected void setType(String pType){
    mType = pType;
  }

  public int getRequestId(){
    return mReqId;
  }
  public void setRequestId(int pRequestId) {
    mReqId = pRequestId;
  }

  public DeliveryResponse getResponse(){
    return mRes;
  }
  /**
   * Encodes the text with the named charset and stores the bytes as an in-memory stream; for
   * example "abc" in UTF-8 becomes 3 bytes. An unknown charset name is rethrown as
   * DeliveryException.
   */
  public void setDocument(String pDocument, String pEncoding) throws DeliveryException {
    byte b[];

    try{
      b = pDocument.getBytes(pEncoding);
      setDocument(new ByteArrayInputStream(b));
    }catch(java.io.UnsupportedEncodingException e){
      throw new DeliveryException(e);
    }
  }

  /**
   * A null stream is rejected, but zero available bytes is only logged, because available()
   * reports only what can be read without blocking; the stream is stored unread.
   */
  public void setDocument (InputStream pDocument) throws DeliveryException {
    if (pDocument == null) throw new DeliveryException("Given InputStream is null.");
    try{
      if (pDocument.available() == 0)
        DeliveryUtil.log(this, "setDocument Method: 0 byte available in the given InputStream ",
                         1, getProperties());
    }catch(IOException e){
      throw new DeliveryException("IOException occurred while trying pDocument.available().");
    }
    mDoc = pDocument;                             // set the given IntputStream object to mDoc
  }
  
  public InputStream getDocumentInputStream() {
	    return null;
  	}

  /**
   * Existence and readability are checked only now; the file is opened later, during buffering or
   * submission.
   */
  public void setDocument(String pFilename) throws DeliveryException {

  	mDocFile = new File(pFilename);               // set the given file name to mDocFile
    if (!mDocFile.exists()) {
      throw new DeliveryException("File does not exist : " + pFilename);
    }
    if (!mDocFile.canRead()) {
      throw new DeliveryException("File is not readable : " + pFilename);
    }
  }
  
  public File getDocumentFile() {
	    return null;
	  }

  /**
   * Returns the stream if one was set, otherwise the file, which may be null when neither was set.
   */
  protected Object getDocument() {
	if(mDoc != null) return mDoc;                 // return the given IntputStream. 
	return mDocFile;                              // return the given file 
  }

  public DeliveryRequestHandler getRequestHandler(){
    return mHandler;
  }

  protected void setRequestHandler(DeliveryRequestHandler pHandler){
    mHandler = pHandler;
  }

  /**
   * Each call discards any earlier buffer, so only bytes written to the last returned stream are
   * sent.
   */
  public OutputStream getDocumentOutputStream() throws DeliveryException {
    mDocOut = new ByteArrayOutputStream();

    return mDocOut;
  }

  /**
   * Defaults and validation run on the calling thread, so property errors are thrown here; the
   * submission itself runs on a new thread and this method returns at once. The caller's xdoDiag
   * context value is captured so the worker thread can log under it.
   */
  public void submit(DeliveryResponseListener pListener) throws DeliveryException {
    DeliveryUtil.log(this, "submit(DeliveryResponseListener): Called",
                     1, getProperties());
    setDefaultServerProperties();
    validateProperties();
    DeliveryUtil.log(this, "submit(DeliveryResponseListener): Starting status checking thread.",
                     1, getProperties());
    Object diagKey = ThreadContext.contextGet("xdoDiag");
    RequestChecker checker = new RequestChecker(this, pListener, diagKey);
    new Thread(checker).start();
  }

  /**
   * Copies mDoc or mDocFile into a new temporary file under TEMP_DIR and then runs filterDocument
   * on that copy; it is reached only from submitRequest with buffering on and TEMP_DIR present.
   */
  private void backupDocument() throws DeliveryException {
    DeliveryUtil.log(this, "backupDocument(): Starting document buffering.",
                     1, getProperties());
    OutputStream out = null;
    InputStream in = null;
    try{
      // The file is created from the prefix, suffix and TEMP_DIR properties; any failure here is
      // rethrown with only its message.
      mTmpFile = TmpFile.createTmpFile(getStringProperty("TEMP_FILE_PREFIX:String"),
                                        getStringProperty("TEMP_FILE_SUFFIX:String"),
                                        getStringProperty("TEMP_DIR:String"));
    }catch(Exception e){
      throw new DeliveryException("Error occurred while creating to the temporary file : " + e.getMessage());
    }
    try{
      out = new BufferedOutputStream(new FileOutputStream(mTmpFile));
      DeliveryUtil.log(this, "backupDocument(): Creating temporary file for buffering : " + mTmpFile.getAbsolutePath(),
                      1, getProperties());
      try{
        if (mDoc != null){
          in = mDoc;
        }else if (mDocFile != null){
          in = new BufferedInputStream(new FileInputStream(mDocFile));
        }else{
          throw new DeliveryException("Document has not been set. ");
        }

        // Copies the whole source into the buffer file; the returned count is logged as bytes
        // written.
        int len = DeliveryUtil.readWrite(in, out);
        out.flush();
        DeliveryUtil.log(this, "backupDocument(): " + len + " bytes have been written to the temporary file.",
                         1, getProperties());
      }finally {
          // Only the FileInputStream opened here for mDocFile is closed; a caller-supplied mDoc
          // stream is left open.
          if(out != null) try{out.close();}catch(IOException ex){}
          if(mDocFile != null && in != null) try{in.close();}catch(IOException ex){}
      }
      // Runs after the output is closed so the filter sees the complete file.
      filterDocument();
      DeliveryUtil.log(this, "backupDocument(): Finished document buffering.",
                      1, getProperties());
    }catch(IOException e){
      throw new DeliveryException("Error occurred while writing to the temporary file : " +
                                  mTmpFile.getAbsolutePath() + " : " + e.getMessage());
    }finally{
      // Repeats the close as a fallback; errors here are swallowed, including the one from a null
      // out when the file could not be opened.
      try{
        out.flush();
        out.close();
      }catch(Exception e){
      }finally{
        out = null;
      }
      try{
        if(mDocFile != null) in.close();
      }catch(Exception e){
      }finally{
        in = null;
      }
    }
  }

  /**
   * Drains a child process stream line by line so the process cannot block on a full pipe, logging
   * each line at mLogLevel and optionally collecting it in mBuf.
   */
  private class InputStreamThread extends Thread {
    private InputStream mIn;
    private int mLogLevel = 1;
    private StringBuffer mBuf = null;
    private boolean mStop = false;
    private InputStreamThread(InputStream in){
      mIn = in;
    }
    private InputStreamThread(InputStream in, StringBuffer buf){
      mIn = in;
      mBuf = buf;
    }
    private InputStreamThread(InputStream in, int logLevel){
      mIn = in;
      mLogLevel = logLevel;
    }
    private InputStreamThread(InputStream in, int logLevel, StringBuffer buf){
      mIn = in;
      mLogLevel = logLevel;
      mBuf = buf;
    }

    /**
     * Only sets a flag, which run() checks after reading the next line, so the thread ends at that
     * line or at end of stream.
     */
    private void close(){
      mStop = true;
    }
    public void run(){
      // Decodes with the platform default charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(mIn));
      String line = null;

      try{
        try{
          while((line = reader.readLine()) != null){
            if (mStop) break;
            // Each line is stored with its line break restored so the collected error text keeps
            // its line structure.
            if (mBuf != null) mBuf.append(line + "\n");
            DeliveryUtil.log(this, line, mLogLevel, getProperties());
          }
        }
        catch(IOException ioe){
          DeliveryUtil.log(this, ioe, 5, getProperties());
        }
      }finally{
        if (reader != null){
          try{reader.close();}catch(IOException e){}
        }
      }
    }
  }

  /**
   * Chooses how to filter the buffered file: it returns with nothing to do when there is no
   * temporary file or no FILTER value. A FILTER value lacking either placeholder is treated as a
   * Java class name; otherwise it is treated as a native command.
   */
  private void filterDocument() throws DeliveryException {
    DeliveryUtil.log(this, "filterDocument(): Starting document preprocessing.",
                    1, getProperties());
    if(mTmpFile == null){
      DeliveryUtil.log(this, "filterDocument(): No buffered document file found, exiting.",
                       1, getProperties());
      return;
    }

    String command = getStringProperty("FILTER:String");
    if(command == null || command.length() == 0){
      DeliveryUtil.log(this, "filterDocument(): No native command found for preprocessing, exiting.",
                     1, getProperties());
      return;
    }

    String infile = "{infile}";
    String outfile = "{outfile}";

    // For example "conv {infile} {outfile}" runs as a native command, while a value without both
    // placeholders, such as a fully qualified class name, goes to runJavaFilter.
    if(command.indexOf(infile) == -1 || command.indexOf(outfile) == -1){
      try{
        runJavaFilter(command);
      }catch(DeliveryException e){
        // The property name is matched with this exact spelling; when it is true, filter failures
        // are swallowed and the unfiltered temporary file is sent.
        if (!getBooleanProperty("IGNORE_FILTER_ERRRO:Boolean")){
          throw e;
        }
      }
      return;
    }

    File processed = null;
    int exitValue = -1;
    Runtime rt = null;
    Process proc = null;
    StringBuffer buf = new StringBuffer();
    try{
      // The file is created and deleted at once only to reserve a unique path; the command must
      // create it, which the existence check below detects.
      processed = TmpFile.createTmpFile(getStringProperty("TEMP_FILE_PREFIX:String"),
                                        getStringProperty("TEMP_FILE_SUFFIX:String"),
                                        getStringProperty("TEMP_DIR:String"));
      processed.delete();

      // Only the first occurrence of each placeholder is replaced; for example, "conv {infile}
      // {outfile}" with buffer /t/a.tmp and output /t/b.tmp becomes "conv /t/a.tmp /t/b.tmp".
      command = command.substring(0, command.indexOf(infile)) + mTmpFile.getAbsolutePath() +
        command.substring(command.indexOf(infile) + infile.length());
      command = command.substring(0, command.indexOf(outfile)) + processed.getAbsolutePath() +
        command.substring(command.indexOf(outfile) + outfile.length());
      DeliveryUtil.log(this, "filterDocument(): Running the native command : " + command,
                     1, getProperties());
      rt = Runtime.getRuntime();
      // Runtime.exec(String) splits the command on whitespace and runs it without a shell, so
      // shell syntax such as pipes or redirection is not interpreted.
      proc = rt.exec(command);
      // Standard output is logged at level 1; standard error is logged at level 5 and collected
      // into buf for the failure message.
      InputStreamThread th_out = new InputStreamThread(proc.getInputStream());
      InputStreamThread th_err = new InputStreamThread(proc.getErrorStream(), 5, buf);

      th_out.start();
      th_err.start();

      // default filter timeout : 10 min
      int timeout = getIntegerProperty("FILTER_TIMEOUT:Integer", 1000 * 60 * 10);

      // On timeout the process is killed and exitValue keeps its initial -1, so the success test
      // below fails.
      boolean completed = proc.waitFor(timeout, TimeUnit.MILLISECONDS);
      if (completed){
        exitValue = proc.exitValue();
      }else{
        proc.destroyForcibly();
      }

      th_out.close();
      th_err.close();
      // end getting output
      DeliveryUtil.log(this, "filterDocument(): Done running native command. (exit value : " + exitValue + ")",
                     1, getProperties());
      // Success needs a readable, non-empty output file, completion within the timeout and exit
      // value 0; then the unfiltered buffer is deleted and the output becomes mTmpFile.
      if(processed.exists() && processed.canRead() && processed.length() > 0 && completed && exitValue == 0){
        DeliveryUtil.log(this, "filterDocument(): File has been successfully generated by the native command : " +
                         processed.getAbsolutePath(),
                         1, getProperties());
        try{
          mTmpFile.delete();
        }catch(Exception use_all_catch_clause){
        }finally{
          mTmpFile = null;
        }
        mTmpFile = processed;
      }else{
        try{
          processed.delete();
        }catch(Exception use_all_catch_clause){
        }
        // The detail added depends on the failure: a timeout note, or the exit value with
        // collected standard error; for an empty or missing file with exit 0 only the path is
        // given.
        String msg = "filterDocument(): File has not been generated correctly by the native command : " +
                        processed.getAbsolutePath();
        if (!completed){
          msg += ", Filter command has not been completed in " + timeout + " milliseconds.";
        }else if (exitValue != 0){
          msg += ", Exit Value = " + exitValue + ", Error= " + buf.toString();
        }
        DeliveryUtil.log(this, msg, 1, getProperties());
        processed = null;
        if (!getBooleanProperty("IGNORE_FILTER_ERRRO:Boolean")){
          throw new DeliveryException(msg);
        }
      }
      DeliveryUtil.log(this, "filterDocument(): Exiting.",
                     1, getProperties());
    } catch(Exception e){
      DeliveryUtil.log(this, e, 4, getProperties());
      if (!getBooleanProperty("IGNORE_FILTER_ERRRO:Boolean")){
        throw new DeliveryException(e);
      }
    }finally {
      proc = null;
      rt = null;
    }
  }

  /**
   * Loads the named class, creates it with its no-argument constructor and requires it to
   * implement Filter. It passes print settings to it and lets it turn the buffer file into a new
   * file that replaces mTmpFile.
   */
  private void runJavaFilter(String filterString) throws DeliveryException {
    File processed = null;
    oracle.xdo.delivery.filter.Filter filter = null;
    Class filterClass = null;

    try{
        filterClass = Class.forName(filterString);
    }
    catch(ClassNotFoundException cnfe)
    {
        String msg = "filterDocument(): specified filter is not a valid Java class : " + filterString;
        DeliveryUtil.log(this, msg, 1, getProperties());
        throw new DeliveryException(msg);
    }

    try{
      Object obj = filterClass.newInstance();
      if(!(obj instanceof  oracle.xdo.delivery.filter.Filter)){
        String msg = "runJavaFilter(): " + filterString + " is not a valid filter. Filter should implement " +
          "oracle.xdo.delivery.filter.Filter interface";
        DeliveryUtil.log(this, msg, 1, getProperties());
        throw new DeliveryException(msg);
      }

      filter = (oracle.xdo.delivery.filter.Filter)obj;

      String inFormat = null;
      // When CONTENT_TYPE is missing, application/octet-stream is used and also stored on the
      // request, so later steps see the same type.
      if(getProperty("CONTENT_TYPE:String") != null){
        inFormat = getStringProperty("CONTENT_TYPE:String");
      }else{
        inFormat = "application/octet-stream";
        addProperty("CONTENT_TYPE:String", inFormat);
        DeliveryUtil.log(this, "runJavaFilter: Input content type is not specified.  Using \"application/octet-stream\".",
                        1, getProperties());
      }

      //Check to see if filter supports the mime-type of the input document
      if (filter.isInputFormatSupported(inFormat) == false){
        String msg = "runJavaFilter(): Filter " + filterString +
              " does not support input document format " +
              inFormat + ". Document is not filtered.";
        DeliveryUtil.log(this, msg, 1, getProperties());

        throw new DeliveryException(msg);
      }

      // As in the native path, the file is created and deleted only to reserve a unique output
      // path for generate.
      processed = TmpFile.createTmpFile(getStringProperty("TEMP_FILE_PREFIX:String"),
                                        getStringProperty("TEMP_FILE_SUFFIX:String"),
                                        getStringProperty("TEMP_DIR:String"));
      processed.delete();

      // Each print setting given to the filter is removed from the request, so it is no longer
      // among the request's properties once the handler is called.
      if(getProperty("COPIES:Integer") != null){
        filter.setCopies(getIntegerProperty("COPIES:Integer"));
        removeProperty("COPIES:Integer");
      }
      if (getProperty("SIDES:String") != null) {
        filter.setSides(getStringProperty("SIDES:String"));
        removeProperty("SIDES:String");
      }
      if(getProperty("PAGE_RANGES:String") != null){
        filter.setPageRanges(getStringProperty("PAGE_RANGES:String"));
        removeProperty("PAGE_RANGES:String");
      }
      if (getProperty("ORIENTATIONS:String") != null) {
        filter.setOrientations(DeliveryUtil.getPrinterOrientation(this, "ORIENTATIONS:String"));
        removeProperty("ORIENTATIONS:String");
      }
      if(getProperty("MEDIA:String") != null){
        filter.setMedia(getStringProperty("MEDIA:String"));
        removeProperty("MEDIA:String");
      }

      // The filter reads the buffer file by path and must write the output path; the checks below
      // decide success only from the result file.
      filter.generate(mTmpFile.getAbsolutePath(), processed.getAbsolutePath());

      // A missing, unreadable or empty output is a failure, and the partial file is deleted.
      if(!(processed.exists() && processed.canRead() && processed.length() > 0)){
           try{
            processed.delete();
          }catch(Exception use_all_catch_clause){
          }finally{
             processed = null;
          }
        String msg = "filterDocument(): File has not been generated correctly using filter : " +
                     filterString;
        DeliveryUtil.log(this, msg, 1, getProperties());
        throw new DeliveryException(msg);
      }else {
        DeliveryUtil.log(this, "filterDocument(): File has been successfully generated by filter : " +
                         filterString,
                         1, getProperties());

        try{
          mTmpFile.delete();
        }catch(Exception use_all_catch_clause){
        }finally{
          mTmpFile = null;
        }
        mTmpFile = processed;
      }
    } catch(Exception e){
      String msg = "filterDocument(): Exception in running fitler, error = " + e.getMessage();
      DeliveryUtil.log(this, msg, 4, getProperties());
      DeliveryUtil.log(this, e, 4, getProperties());
      throw new DeliveryException(e);
    }
  }

  /**
   * Submits synchronously and returns the shared response, whose status the handler sets.
   */
  public DeliveryResponse submit() throws DeliveryException {
    DeliveryUtil.log(this, "submit(): Called",
                     1, getProperties());
    setDefaultServerProperties();
    validateProperties();

    return submitRequest();
  }

  /**
   * Shared by submit() and every RequestChecker attempt. It resolves the document source, buffers
   * it when allowed, sets CONTENT_LENGTH and CONTENT:InputStream, and calls the handler. It maps
   * failures to a status before rethrowing and always clears mDoc and mDocFile afterwards.
   */
  private DeliveryResponse submitRequest() throws DeliveryException {
    DeliveryUtil.log(this, "DeliveryRequest.submitRequest(): Called, type=" + getType() +
      ", server=" + getServer() + ", requestId=" + getRequestId(),
                     3, getProperties());


    // Bytes written to the output stream become the document, replacing any stream set before.
    if(mDocOut != null){
      try{
        mDocOut.flush();
        mDocOut.close();
        setDocument(new ByteArrayInputStream(mDocOut.toByteArray()));
      }catch(java.io.IOException e){
        throw new DeliveryException("Document output stream has some problem.");
      }
    }

    // A document is required unless an earlier submission already ran, in which case the buffered
    // temporary file is expected to supply it.
    if(mIsSubmitted == false && mDoc == null && mDocFile == null){
      throw new DeliveryException("Document file or input stream is not set.");
    }

    if (mIsRequestClosed){
      throw new DeliveryException("Request has already been closed.");
    }

    InputStream in = null;
    ((AbstractDeliveryResponse)mRes).setStatus(STATUS_SERVER_IN_PROCESS);
    try {

      // Buffering happens only on the first submission; if TEMP_DIR is unset or does not exist,
      // buffering is skipped and the document is sent directly, with no filter.
      if(mTmpFile == null){
        if(getBooleanProperty("BUFFERING_MODE:Boolean")){
          DeliveryUtil.log(this, "submitRequest(): BUFFERING_MODE is ON.",
                       1, getProperties());
          if(getProperty("TEMP_DIR:String") != null &&
             new File(getStringProperty("TEMP_DIR:String")).exists()){
            DeliveryUtil.log(this, "submitRequest(): TEMP_DIR found, start document buffering : " +
                             getStringProperty("TEMP_DIR:String"),
                             1, getProperties());
            backupDocument();
          }else{
            DeliveryUtil.log(this, "submitRequest(): TEMP_DIR not found. Turn off the BUFFERING_MODE.",
                         1, getProperties());
          }
        }else{
          DeliveryUtil.log(this, "submitRequest(): BUFFERING_MODE is OFF.",
                       1, getProperties());
        }
      }else{
        DeliveryUtil.log(this, "submitRequest(): Document is already buffered to the temporary file. Will use it.",
                     1, getProperties());
      }

      // Without a buffer the source is consumed by this submission, so the request can be sent
      // only once.
      if (mTmpFile == null){
        if(mIsSubmitted){
          throw new DeliveryException(
            "You can submit the request only once per request if the BUFFERING_MODE is OFF.");
        }

        if (mDoc != null){
          DeliveryUtil.log(this, "submitRequest(): Start reading given document InputStream.",
                        1, getProperties());
          // available() counts only what can be read without blocking, so the document is read
          // whole to learn its length
          byte[] doc = mDoc.readAllBytes();
          // Properties hold the length as a string, which validation accepts for an Integer-typed
          // name when it parses.
          addProperty("CONTENT_LENGTH:Integer", "" + doc.length);
          in = new ByteArrayInputStream(doc);

        }else if (mDocFile != null){
          DeliveryUtil.log(this, "submitRequest(): Start reading the document file. : " +
                         mDocFile.getAbsolutePath(),
                         1, getProperties());
          addProperty("CONTENT_LENGTH:Integer", "" + mDocFile.length());
          in = new BufferedInputStream(new FileInputStream(mDocFile));
        }
      }else{
        DeliveryUtil.log(this, "submitRequest(): Start reading the buffered document file. : " +
                         mTmpFile.getAbsolutePath(),
                         1, getProperties());
        // Taken after filtering, so it is the length of the filtered output.
        addProperty("CONTENT_LENGTH:Integer", "" + mTmpFile.length());
        in = new BufferedInputStream(new FileInputStream(mTmpFile));
      }
      DeliveryUtil.log(this, "submitRequest(): Calling DeliveryRequestHandler.submitRequest()",
                    1, getProperties());
      // The handler reads the document from this property; it is removed afterwards so the stream
      // does not stay among the request's properties.
      addProperty("CONTENT:InputStream", in);
      mIsSubmitted = true;
      mHandler.submitRequest(this);
      removeProperty("CONTENT:InputStream");
      DeliveryUtil.log(this, "submitRequest(): Finished calling DeliveryRequestHandler.submitRequest() ",
                       1, getProperties());
      return mRes;

    }catch (java.io.FileNotFoundException e){
      setStatus(STATUS_FAILED_IO_ERROR);
      throw new DeliveryException(e);

    }catch (java.io.IOException e){
      setStatus(STATUS_FAILED_IO_ERROR);
      throw new DeliveryException(e);
    }catch (DeliveryException e){
      setStatus(STATUS_FAILED_CLIENT_ERROR);
      throw (e);
    }finally {
        // Closes the stream opened here on the temporary file or on mDocFile; when in was never
        // assigned, the resulting exception is swallowed.
        if((mTmpFile != null || mDoc == null)) try{ in.close();} catch(Exception e){ }
        finally {
          in = null;
        }
        // Clearing the sources means only the temporary file can serve a later submission.
        mDoc = null;
        mDocFile = null;
        DeliveryUtil.log(this, "DeliveryRequest.submitRequest(): Exiting type=" + getType() +
          ", server=" + getServer() + ", requestId=" + getRequestId() + ", status=" + getStatus(),
                         3, getProperties());
    }
  }

  public void validateProperties()
    throws MissingRequiredPropertyException, InvalidPropertyValueException, UndefinedPropertyException {
     // If one or more required property is missing, throws the MissingRequiredPropertyException
     // If one or more property value is invalid, throws the InvalidPropertyValueException
     // If one or more property is not defined, throws the UndefinedPropertyException

    validateProperties(getMandatoryProperties());
  }


  /**
   * Entries have the form "NAME:Type", for example "PORT:Integer"; entries without a colon, or
   * with an empty name or type, are skipped. Mandatory entries must be present under the full
   * string key, while optional ones are checked only when present.
   */
  protected void validateProperties(String[] props)
    throws MissingRequiredPropertyException, InvalidPropertyValueException, UndefinedPropertyException {
    int i = 0;
    String name = null;
    String type = null;
    String s = null;

    if(props != null){
      for(i=0; i < props.length; i++){

        if(props[i].indexOf(':') == -1) continue;

        name = props[i].substring(0,props[i].indexOf(':'));
        type = props[i].substring(props[i].indexOf(':') + 1);

        if(name == null || name.length() <= 0  || type == null || type.length() <= 0) continue;
        // Lookup uses the whole "NAME:Type" string, so a value stored under another type suffix
        // does not count.
        if(mProps.get(props[i]) == null){
          throw new MissingRequiredPropertyException("Required property missing. Property name :[" + name + "]");
        }
        validatePropertyValue(mProps.get(props[i]), mProps.get(props[i]).getClass().getName(), name, type);
      }
    }

    props = getOptionalProperties();

    if(props != null){

      for(i=0; i<props.length; i++){
        if(props[i].indexOf(':') == -1) continue;

        name = props[i].substring(0,props[i].indexOf(':'));
        type = props[i].substring(props[i].indexOf(':') + 1);
        if(name == null  || name.length() <=0 || type == null || type.length() <= 0) continue;

        if(mProps.get(props[i]) != null){
          validatePropertyValue(mProps.get(props[i]), mProps.get(props[i]).getClass().getName(), name, type);
        }
      }
    }
  }

  /**
   * Passes when the value's class name ends with the declared type; for example a
   * java.lang.Integer for "Integer", or a java.io.ByteArrayInputStream for "InputStream".
   * Otherwise only a String is allowed, and only for Integer or Boolean types: "25" passes for
   * Integer while "abc" fails, and "TRUE" passes for Boolean. Any other mismatch is rejected.
   */
  private static void validatePropertyValue(Object pObject, String pClassName, String pPropName, String pPropType)
    throws MissingRequiredPropertyException, InvalidPropertyValueException{

    if(!pClassName.endsWith(pPropType)){

      if(pPropType.endsWith("Integer")){
        if(!pClassName.endsWith("String")){
          throw new InvalidPropertyValueException("Invalid property value for Integer. Property name :[" + pPropName + "]" +
            ", Property value type :[" + pClassName + "]");
        }

        try{
          Integer.parseInt((String)pObject);
        }catch(java.lang.NumberFormatException e){
          throw new InvalidPropertyValueException("Invalid String property value for Integer. Property name :[" + pPropName + "]" +
            ", Property value :[" + (String)pObject + "]");
        }
      }else if(pPropType.endsWith("Boolean")){
        if(!pClassName.endsWith("String")){
          throw new InvalidPropertyValueException("Invalid property value for Boolean. Property name :[" + pPropName + "]" +
            ", Property value type :[" + pClassName + "]");
        }
        if(!((String)pObject).equalsIgnoreCase("true") && !((String)pObject).equalsIgnoreCase("false")){
          throw new InvalidPropertyValueException("Invalid String property value for Boolean. Property name :[" + pPropName + "]" +
            ", Property value :[" + (String)pObject + "]");
        }
      }else{
      throw new InvalidPropertyValueException("Invalid property value. Property name :[" + pPropName + "]" +
        ", Property value type :[" + pClassName + "]");
      }
    }

    return;
  }

  /**
   * The name set here takes precedence over the SERVER_NAME property in
   * setDefaultServerProperties.
   */
  public void setServer(String pServerName) {
    mServerName = pServerName;
  }

  public String getServer(){
    return mServerName;
  }

  /**
   * Works only when the handler also implements DeliveryRequestCanceller; any error is logged at
   * level 5 and not thrown.
   */
  public void cancel() {
    try{
      if(mHandler instanceof oracle.xdo.delivery.DeliveryRequestCanceller){
        ((DeliveryRequestCanceller)mHandler).cancelRequest(this);
      }
    }catch(Exception e){
      DeliveryUtil.log(this, e, 5, getProperties());
    }
  }

  /**
   * Deletion errors are ignored, but the request is always marked closed, so a later submitRequest
   * throws; RequestChecker calls this after notifying its listener.
   */
  public void close() {
    try{
      if(mTmpFile != null){
        mTmpFile.delete();
      }
    }catch(Exception use_all_catch_clause){
    }finally{
      mTmpFile = null;
      mIsRequestClosed = true;
    }
  }

  /**
   * Uses the explicit server name, else SERVER_NAME. With a name, it merges that server's
   * properties for the request type; without one, it merges the default server properties for the
   * type. The lookup is repeated only for the log line, where password values are masked.
   */
  protected void setDefaultServerProperties(){
    if(mServerName == null && getProperty("SERVER_NAME:String") != null){
      mServerName = getStringProperty("SERVER_NAME:String");
    }
    if(mServerName != null){
      addProperties(getServerProperties(mServerName, mType), false);
      if(getServerProperties(mServerName, mType) != null){
        DeliveryUtil.log(this, "setDefaultServerProperties(): Default properties of server '"
                         + mServerName + "' are loaded. " +
                         maskPassword(getServerProperties(mServerName, mType)).toString(),
                       1, getProperties());
      }else{
        DeliveryUtil.log(this, "setDefaultServerProperties(): No properties for the server '"
                         + mServerName + "' were found. ",
                       1, getProperties());
      }
    }else{
      addProperties(getDefaultServerProperties(mType), false);
      if(getDefaultServerProperties(mType) != null){
        DeliveryUtil.log(this, "setDefaultServerProperties(): default server properties are loaded for " +
                         "this request type (" + mType + ") : " +
                         maskPassword(getDefaultServerProperties(mType)).toString(),
                       1, getProperties());
      }else{
        DeliveryUtil.log(this, "setDefaultServerProperties(): No default server found for this request type: "
                         + mType,
                       1, getProperties());
      }
    }
    DeliveryUtil.log(this, "setDefaultServerProperties(): properties defined in this request. " + dumpProperties(),
                   1, getProperties());
  }

  // it returns cloned Hashtable after masking for PASSWORD
  private static Hashtable maskPassword(Hashtable props){
    Hashtable t = new Hashtable();
    String name = null, val = null;
    for(Enumeration e = props.keys(); e.hasMoreElements(); ){
      name = (String)e.nextElement();
      if(props.get(name) instanceof String){
        val = (String)props.get(name);
        if(name.indexOf("PASSWORD") != -1){
          val = "*****";
        }
        t.put(name, val);
      }else{
        t.put(name, props.get(name));
      }
    }

    return t;
  }

  /**
   * Does nothing before the first submission; otherwise the handler refreshes the shared status,
   * and failures are only logged at level 4.
   */
  public void updateStatus(){
    if (mIsSubmitted){
      try{
        mHandler.updateRequestStatus(this);
      }catch(DeliveryException e){
        DeliveryUtil.log(this, "getStatus(): Caught exception during updating status : " + e.toString(),
                       4, getProperties());
      }
    }
  }

  /**
   * Runs one asynchronous submission: up to RETRY + 1 attempts, each followed by status polling
   * while the server reports in-process. One timeout, measured from construction, bounds all
   * attempts and polls together. The defaults are 24 hours, a 60 s check interval, no retry and a
   * 60 s retry interval.
   */
  class RequestChecker implements Runnable {
    int mTimeout = 86400000; //24 hours
    int mCheckInterval = 60000;
    int mRetry = 0;
    int mRetryInterval = 60000;
    long mStartTime = 0;
    AbstractDeliveryRequest mReq = null;
    DeliveryResponseListener mListener = null;
    Object mDiagKey = null;

    RequestChecker(DeliveryRequest pReq, DeliveryResponseListener pListener, Object diagKey){
      mReq = (AbstractDeliveryRequest)pReq;
      mDiagKey = diagKey;
      // These unqualified getProperty calls read the enclosing request, the same object submit
      // passes in as pReq.
      if(getProperty("ASYNC_TIMEOUT:Integer") != null){
        mTimeout = getIntegerProperty("ASYNC_TIMEOUT:Integer");
      }
      if(getProperty("ASYNC_CHECK_INTERVAL:Integer") != null){
        mCheckInterval = getIntegerProperty("ASYNC_CHECK_INTERVAL:Integer");
      }
      if(getProperty("RETRY:Integer") != null){
        mRetry = getIntegerProperty("RETRY:Integer");
      }
      if(getProperty("RETRY_INTERVAL:Integer") != null){
        mRetryInterval = getIntegerProperty("RETRY_INTERVAL:Integer");
      }

      // Timing starts here, so time spent in earlier attempts and polls counts against the same
      // ASYNC_TIMEOUT.
      mStartTime = System.currentTimeMillis();
      mListener = pListener;
      DeliveryUtil.log(this, "Constructor called. [Check interval : " + mCheckInterval + " ms]" +
                       "[Timeout : " + mTimeout + " ms]" +
                       "[Retry : " + mRetry + "]" +
                       "[Retry interval : " + mRetryInterval + "]",
                      1, mReq.getProperties());

    }

    public void run(){
      if (mDiagKey != null){
        // Copies the caller's diagnostic context into this thread so logging is attributed as it
        // was in submit.
        ThreadContext.contextPut("xdoDiag", mDiagKey);
      }
      DeliveryUtil.log(this, "run(): Called. Start the request checking thread for request id #" +
                       mReq.getRequestId(),
                       1, mReq.getProperties());
      int status = 0;
      DeliveryResponse response = null;

      try{
        // For example, RETRY=2 allows three calls to submitRequest; retries after the first
        // succeed only when the document was buffered, otherwise submitRequest throws and the
        // attempt counts as a client error.
        for(int i = 0; i < mRetry + 1; i++){

          DeliveryUtil.log(this, "run(): Begin retry loop : " + i,
                          1, mReq.getProperties());
          try{
            DeliveryUtil.log(this, "run(): Calling submitRequest() ",
                          1, mReq.getProperties());
            response = mReq.submitRequest();
          }catch(DeliveryException e){
            DeliveryUtil.log(this, e, 4, mReq.getProperties());
            mReq.setStatus(STATUS_FAILED_CLIENT_ERROR);
            mReq.setStatusMessage(e.getMessage());
          }

          status = mReq.getStatus();

          // Sleeps before each check, so with the default interval the first status poll happens
          // 60 s after submission.
          if (status == STATUS_SERVER_IN_PROCESS){
            DeliveryUtil.log(this, "run(): Got SERVER_IN_PROCESS request status, continue checking...",
                          1, mReq.getProperties());
            while(true){
              try{
                DeliveryUtil.log(this, "run(): Calling Thread.sleep() before checking status : " + mCheckInterval,
                                 1, mReq.getProperties());

                Thread.sleep(mCheckInterval);
              }catch(InterruptedException e){
                DeliveryUtil.log(this, "run(): Exception raised while calling Thread.sleep()",
                                 1, mReq.getProperties());
                mReq.setStatus(STATUS_FAILED_CLIENT_ERROR);
                mReq.setStatusMessage(e.getMessage());
                break;
              }
              DeliveryUtil.log(this, "run(): Checking request status. (" +
                               (System.currentTimeMillis() - mStartTime) + " millisec passed since thread started.",
                               1, mReq.getProperties());

              mReq.updateStatus();
              status = mReq.getStatus();

              if(status != STATUS_SERVER_IN_PROCESS){
                DeliveryUtil.log(this, "run(): Got request status. (Status id : " +
                                 status + ")",
                                 1, mReq.getProperties());
                break;
              }
              DeliveryUtil.log(this, "run(): Got SERVER_IN_PROCESS request status, continue checking...",
                            1, mReq.getProperties());

              // Checked only after a poll, so the real wait can exceed the timeout by up to one
              // check interval.
              if (System.currentTimeMillis() - mStartTime > mTimeout ){
                DeliveryUtil.log(this, "run(): Request status checking timeout, exiting the thread.",
                              1, mReq.getProperties());
                mReq.setStatus(STATUS_FAILED_TIMEOUT);
                mReq.setStatusMessage("Async request status checking timeout : " + mTimeout + " millisec");
                break;
              }
            }
          }else{
            DeliveryUtil.log(this, "run(): Got request status. (Status id : " +
                              status + ")",
                              1, mReq.getProperties());
          }
          // Success ends the loop; after a failure on any attempt but the last, the timeout is
          // checked and the thread sleeps RETRY_INTERVAL before trying again. For example, with
          // RETRY=1 a failed first attempt waits 60 s, and a second failure ends the loop since i
          // equals mRetry.
          if(status == STATUS_SUCCESSFUL || status == STATUS_SUCCESSFUL_WITH_WARNINGS){
            break;
          }else if(i != mRetry){
            if(System.currentTimeMillis() - mStartTime > mTimeout){
              DeliveryUtil.log(this, "run(): Retry timeout, exiting the thread.",
                               1, mReq.getProperties());
              mReq.setStatus(STATUS_FAILED_TIMEOUT);
              mReq.setStatusMessage("Retry timeout : " + mTimeout + " millisec");
              break;
            }
            try{
              DeliveryUtil.log(this, "run(): Calling Thread.sleep() before retrying : " + mRetryInterval,
                               1, mReq.getProperties());
              Thread.sleep(mRetryInterval);
            }catch(InterruptedException e){
              DeliveryUtil.log(this, "run(): Exception raised while calling Thread.sleep()",
                               1, mReq.getProperties());
              mReq.setStatus(STATUS_FAILED_CLIENT_ERROR);
              mReq.setStatusMessage(e.getMessage());
              break;
            }
          }
        }
      }catch(Exception e){
        DeliveryUtil.log(this, e, 4, mReq.getProperties());
        mReq.setStatus(STATUS_FAILED_CLIENT_ERROR);
        mReq.setStatusMessage(e.getMessage());
      }finally{
        DeliveryUtil.log(this, "run(): Calling callback - DeliveryResponseListener.responseReceived()",
                         1, mReq.getProperties());
        // The listener is always notified, and close() then deletes the buffer, so the request
        // cannot be submitted again afterwards; the context is cleared only when it was set in
        // this thread.
        mListener.responseReceived(mReq.getResponse());
        mReq.close();
        if (mDiagKey != null){
          ThreadContext.clear();
        }
      }
    }
  }

    /**
     * Each lookup prefers the DeliveryConfig given through setDeliveryConfig and otherwise asks
     * the static DeliveryConfigReader.
     */
    protected Hashtable getServerProperties(String pServerName) {
	  return (mConfig != null) ? mConfig.getServerProperties(pServerName) :
	                             DeliveryConfigReader.getServerProperties(pServerName);
   }
   /**
    * setDefaultServerProperties calls this with the request type as the server type when a server
    * name is known.
    */
   protected Hashtable getServerProperties(String pServerName, String pServerType) {
	   return (mConfig != null) ? mConfig.getServerProperties(pServerName, pServerType) :
		                          DeliveryConfigReader.getServerProperties(pServerName, pServerType);
   }
   /**
    * Keyed by request type; used when neither setServer nor SERVER_NAME gave a server name.
    */
   protected Hashtable getDefaultServerProperties(String pRequestType) {
	   return (mConfig != null) ? mConfig.getDefaultServerProperties(pRequestType) :
		   						  DeliveryConfigReader.getDefaultServerProperties(pRequestType);
   }
}
