package oracle.xdo.common.pdf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.common.MetaInfo;
import oracle.xdo.common.config.ConfigLocation;
import oracle.xdo.common.config.ConfigReader;
import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.pdf.FormInfoCollector;
import oracle.xdo.template.pdf.PDFParser;
import oracle.xdo.template.pdf.PDFWriter;
import oracle.xdo.template.pdf.exception.FatalException;
import oracle.xdo.template.pdf.font.FontController;
import oracle.xdo.template.pdf.object.Catalog;
import oracle.xdo.template.pdf.object.FPAnnot;
import oracle.xdo.template.pdf.object.FPFormField;
import oracle.xdo.template.pdf.object.Pages;
import oracle.xdo.template.pdf.scalable.PDFObject;
import oracle.xdo.template.pdf.scalable.PDFObjectUtil;
import oracle.xdo.template.pdf.util.ContentsUtil;
import oracle.xdo.template.pdf.util.FPUtil;
import oracle.xdo.template.pdf.util.FormUtil;
import oracle.xdo.template.pdf.util.PDFObjectDictionary;
import oracle.xdo.template.pdf.util.VersionUtil;

/**
 * The class allows users to merge multiple PDF documents into one
 * PDF document.
 * The input documents can be given as InputStreams, Files,
 * URL/File objects or PDFParsers.
 * After construction of this class, call mergePDFDocs() or process() to
 * write the merged document to the given output, or call
 * processAndGetPDFParser() to obtain the merged document as a PDFParser.
 * Page numbers, watermarks and security settings can be applied to the
 * merged document. For the supported properties, check
 * "setConfig(String, String)".
 * An instance can be used for one merge only; after that it has to be
 * created again.
 *
 * The DocumentMerger can be used as follows:
 *   PDFDocMerger dm = new PDFDocMerger(sourceInStreams, outputStream);
 *   // Set any desired properties
 *   // Merge the pdf files
 *   dm.mergePDFDocs();
 *
 * If you want use file input and file output, you may use 
 * the following:
 *   PDFDocMerger dm = new PDFDocMerger(sourceFiles, outputFile);
 *   // Set any desired properties
 *   // Merge the pdf files
 *   dm.mergePDFDocs();
 */
@Deprecated
public class PDFDocMerger {
	/**
	 * class version information
	 */
	public final static String RCS_ID =
		"$Header: xdo/src/oracle/xdo/common/pdf/util/PDFDocMerger.java /st_bipublisher_dv55/1 2019/10/17 06:04:36 devuser Exp $";
	private OutputStream extraTemplate = null;
	private PDFUtility pdfConcat = null;
	private Hashtable pageNumberTable = null;
	private boolean needInit = false;
	private int fontPostfix = 0;
	private FontStruct fontStruct = null;
	private Type1FontDef type1FontDef = null;
	private FontController fontFactory = null;
	private Hashtable mWatermarkTable = null;
	private Hashtable[] mWatermarkTables = null;
	private Properties mSecurityTable = null;
	private String mTmpDir = null;
	private boolean mAreFields = true;
	protected ArgumentStorage mArgs = null;
	private Properties mFontSubProps = null;
	private long mTempFileLimit = -1;
	
	public static String WATERMARK_TEXT_DEFAULT = "bg.text.default.value";
	public static String WATERMARK_TEXT = "bg.text.value";
	public static String WATERMARK_POSITION = "bg.text.start.pos";
	public static String WATERMARK_ANGLE = "bg.text.angle";
	public static String WATERMARK_COLOR = "bg.text.color";
	public static String WATERMARK_TO = "bg.where";
	public static String WATERMARK_FONT = "BaseFontName";
	public static String WATERMARK_FONT_SIZE = "FontSize";
	private boolean mMergeCatalogDests = false;
	private boolean mRemoveExistingOutlines = false;
	private boolean mHideBIPVersionNumber = false;
	private boolean mSkipEncrypted = false;
	private List<Integer> mSkipped = new ArrayList<Integer>();

	protected PDFDocMerger() {
		Logger.init();
		mWatermarkTable = new Hashtable(10);
		fontFactory = new FontController();
		type1FontDef = new Type1FontDef();
		mArgs = new ArgumentStorage();
		applyDefaultConfig();
	}

	/**
	 *
	 * Constructs a document merger instance with the provided 
	 * source pdf streams and output pdf stream.
	 *
	 * @param inputStreams an array of input streams of pdf documents
	 * @param outputStream the output stream of the merged pdf document
	 *
	 * @exception NullPointerException If some input stream or the
	 * output stream is null.
	 *
	 */
	public PDFDocMerger(InputStream[] inputStreams, 
			OutputStream outputStream) throws NullPointerException {
		this();
		try{
			int streamNumber = inputStreams.length;
			for(int i = 0; i < streamNumber; i++){
				if(inputStreams[i] == null){
					throw new NullPointerException(i + "th inputStream is null");
				}
			}
			if(outputStream == null){
				throw new NullPointerException("OuputStream is null");
			}			
			mArgs.inputStreams = inputStreams;
			mArgs.outputStream = outputStream;
		}catch(NullPointerException npe){
			throw npe;
		}catch(Exception exc){
			Logger.log(exc);
			// needInit is set only by unexpected errors. A null input or output is thrown back to
			// the caller.
			needInit = true;
		}
	}

	/**
	 *
	 * Constructs a document merger instance with the provided 
	 * source pdf files and output pdf file.
	 *
	 * @param inputFiles an array of input files of pdf documents
	 * @param outputFile the output file of the merged pdf document
	 *
	 * @exception NullPointerException If some input file or the
	 * output file is null.
	 *
	 */
	public PDFDocMerger(File[] inputFiles, 
			File outputFile) throws NullPointerException {
		this();
		try{
			int streamNumber = inputFiles.length;
			for(int i = 0; i < streamNumber; i++){
				if(inputFiles[i] == null){
					throw new NullPointerException("The inputStreams[" + i + "] is null");
				}
			}
			if(outputFile == null){
				throw new NullPointerException("outputFile is null");
			}			
			mArgs.inputFiles = inputFiles;
			mArgs.outputFile = outputFile;
		}catch(NullPointerException npe){
			throw npe;
		}catch(Exception exc){
			Logger.log(exc);
			needInit = true;
		}		
	}
	
	/**
	 *
	 * Constructs a document merger instance with the provided 
	 * source pdf files and output pdf stream.
	 * The source inputs can be java.net.URL instances
	 * or java.io.File instances.
	 *
	 * @param inputObjs an array of input files(File) or 
	 * URLs(URL) of pdf files
	 * @param outputStream the output stream of the merged pdf 
	 * document
	 *
	 * @exception NullPointerException If some input object or the
	 * output stream is null
	 */
	public PDFDocMerger(Object[] inputObjs, 
		OutputStream outputStream) throws NullPointerException {
		this();
		try{
			int streamNumber = inputObjs.length;
			for(int i = 0; i < streamNumber; i++){
				if(inputObjs[i] == null){
					throw new NullPointerException(i + "th input object is null");
				}
			}
			if(outputStream == null){
				throw new NullPointerException("OuputStream is null");
			}			
			mArgs.inputObjs = inputObjs;
			mArgs.outputStream = outputStream;
		}catch(NullPointerException npe){
			throw npe;
		}catch(Exception exc){
			Logger.log(exc);
			needInit = true;
		}		
	}

	/**
	 *
	 * Constructs a document merger instance with the provided 
	 * source pdf files and no output.
	 *
     * @param inputObjs an array of input files(File) or 
     * URLs(URL) of pdf files
	 *
	 * @exception NullPointerException If input object array
     * is null, or If some member contained in the input object array
     * is null.
	 *
	 */
	public PDFDocMerger(Object[] inputObjs) throws NullPointerException{
		this();
        // Only the inputs are checked here. There is no output, so process() merges and writes
        // nothing. Use processAndGetPDFParser instead.
        for(int i = 0; i < inputObjs.length; i++){
            if(inputObjs[i] == null){
                throw new NullPointerException("Input Object #" + i + "is null.");
            }
        }
        mArgs.inputObjs = inputObjs;
	}
	
	/**
	 * 
	 * Constructs a document merger instance with the provided 
	 * PDFParsers of input PDF documents.
	 * 
	 * @param inputPDFParsers An array of PDFParser instances of 
	 * to be merged PDF input documents
	 * 
	 * @exception NullPointerException If inputPDFParsers are null, 
	 * or If some member contained in the inputPDFParsers array is null.
	 */
	public PDFDocMerger(PDFParser[] inputPDFParsers) throws NullPointerException{
		this();
        for(int i = 0; i < inputPDFParsers.length; i++){
            if(inputPDFParsers[i] == null){
                throw new NullPointerException("Input PDFParser #" + i + "is null.");
            }
        }
        // PDFParser inputs are handled only by processAndGetPDFParser-style merging. The
        // PDFUtility for them ignores startNumber.
        mArgs.pdfParsers = inputPDFParsers;
	}

	
	private Properties getDefaultSystemConfig(){
		Properties props = null;
		try {
			try {
		    	String defaultCoreConfigPath =
					ConfigLocation.getPath(0);
		    	// A missing or empty default configuration path yields null, and setConfig ignores
		    	// null.
		    	if (defaultCoreConfigPath != null &&
					!"".equals(defaultCoreConfigPath)) {
		    		props = ConfigReader.read(defaultCoreConfigPath, fontFactory.getLocale());					
		    	}
			} catch (Exception exc) {
				Logger.log(exc);
			}
		} catch (Throwable e) {}
		return props;
	}

	protected String getTempDir(){
		return mTmpDir;
	}
	
	protected void applyDefaultConfig(){
		Properties defaultProps = getDefaultSystemConfig();
		setConfig(defaultProps, true);
	}
	
	/**
	 * Merges the provided pdf documents and returns the merged document
	 * without writing it to the output.
	 * 
	 * @return PDFParser of the merged PDF document
	 * 
	 * @exception XDOException If PDFDocMerger instance isn't initialized 
	 * or fails to get PDFParser of the combined PDF 
	 * document because of improper input.
	 */
	public PDFParser processAndGetPDFParser()
	throws XDOException {
		try{
			if(needInit){
				String errorMessage =
				"PDFDocMerger needs to be initialized before calling processAndGetPDFParser()";
				Logger.log(errorMessage, Logger.ERROR);
				throw new XDOException(errorMessage);
			}
	
			// The merge starts with document 0 as the target, without skipping encrypted
			// documents.
			getPDFUtility(0);
			
			generateMergedPDF(1);
			
			//Return PDFParser
			return pdfConcat.getConsolidatedDoc();
		}catch(Exception e){
			e.printStackTrace();
		    Logger.log(e, Logger.STATEMENT);
			throw new XDOException(e.toString());
		}
	}
	
	/**
	 * Merges the provided pdf documents, skipping the encrypted ones.
	 * 
	 * @return the indexes of the skipped documents
	 */
	public Integer[] processSkippingEncrypted() throws XDOException{
		mSkipEncrypted = true;
		// The skipped list is reset for each run. It collects 0-based indexes, both from the
		// search for the first unencrypted document and from later inputs.
		mSkipped.clear();
		process();
		return mSkipped.toArray(new Integer[mSkipped.size()]);
	}
	
	/**
	 * Merges the provided pdf documents and writes the merged document
	 * to the output. Failures are thrown as XDOException.
	 */
	public void process() throws XDOException{
		try{
			mergeDocs();
		}catch(Exception npe){
			throw new XDOException(npe.toString());
		}
	}
	
	/**
	 * Merges the provided pdf documents and writes the merged document
	 * to the output. Failures are logged.
	 */
	public void mergePDFDocs()	throws NullPointerException {
		try{
			mergeDocs();
		}catch(Exception exc){
			Logger.log(exc);
		}
	}
	
	protected void mergeDocs() throws Exception {
		if(needInit){
			Logger.log("PDFDocMerger needs to be initialized before calling mergePDFDocs()", Logger.ERROR);
			return;
		}
		try{
			if(mSkipEncrypted){
				int inputCount = 0;
				if(mArgs.inputStreams != null){
					inputCount = mArgs.inputStreams.length;
				}else if(mArgs.inputFiles != null){
					inputCount = mArgs.inputFiles.length;
				}else if(mArgs.inputObjs != null){
					inputCount = mArgs.inputObjs.length;
				}
				int i = 0;
				while(i < inputCount){
					getPDFUtility(i);
					// When encrypted inputs are skipped, the first unencrypted document becomes
					// the merge target. Every encrypted document before it is recorded as skipped.
					// If all inputs are encrypted, nothing is written.
					if(!pdfConcat.mPDFParsers[0].isEncrypted()){
						break;
					}
					mSkipped.add(new Integer(i));
					// If every input has been checked and all are encrypted, the method returns.
					// The finally block still runs clean().
					if(++i == inputCount){
						return;
					}
				}
				// Merging continues from the document after the target. The parser array keeps its
				// full input length, so the indexes still match the input indexes.
				generateMergedPDF(i+1);
			}else{
				getPDFUtility(0);

				generateMergedPDF(1);				
			}
			pdfConcat.writeOutput();
		}catch(Exception exc){
			Logger.log(exc, Logger.STATEMENT);
			throw exc;
		}finally{
			// clean() always runs, so an instance can perform only one merge. A second call fails
			// because needInit is now true.
			clean();
		}
	}

	private void getPDFUtility(int startNumber) throws Exception {
		if(mTmpDir != null && new File(mTmpDir).exists()){
			if(mArgs.inputStreams != null && mArgs.outputStream != null){
				pdfConcat = new PDFUtility(mArgs.inputStreams, mArgs.outputStream, mTmpDir, mTempFileLimit, startNumber);
			}else if(mArgs.inputFiles != null && mArgs.outputFile != null){
				pdfConcat = new PDFUtility(mArgs.inputFiles, mArgs.outputFile, mTmpDir, mTempFileLimit, startNumber);												
			}else if(mArgs.inputObjs != null && mArgs.outputStream != null){
				pdfConcat = new PDFUtility(mArgs.inputObjs, mArgs.outputStream, mTmpDir, mTempFileLimit, startNumber);
			}else if(mArgs.inputObjs != null){
				pdfConcat = new PDFUtility(mArgs.inputObjs, null, mTmpDir, mTempFileLimit, startNumber);
			}else if(mArgs.pdfParsers != null){
				pdfConcat = new PDFUtility(mArgs.pdfParsers, mTmpDir, mTempFileLimit);				
			}
		}else{
			if(mArgs.inputStreams != null && mArgs.outputStream != null){
				pdfConcat = new PDFUtility(mArgs.inputStreams, mArgs.outputStream, null, mTempFileLimit, startNumber);
			}else if(mArgs.inputFiles != null && mArgs.outputFile != null){
				pdfConcat = new PDFUtility(mArgs.inputFiles, mArgs.outputFile, null, mTempFileLimit, startNumber);												
			}else if(mArgs.inputObjs != null && mArgs.outputStream != null){
				pdfConcat = new PDFUtility(mArgs.inputObjs, mArgs.outputStream, null, mTempFileLimit, startNumber);
			}else if(mArgs.inputObjs != null){
				pdfConcat = new PDFUtility(mArgs.inputObjs, null, null, mTempFileLimit, startNumber);
			}else if(mArgs.pdfParsers != null){
				pdfConcat = new PDFUtility(mArgs.pdfParsers, null, mTempFileLimit);				
			}
		}
		// The AcroForm key lookup is done only for an unencrypted target document. An encrypted
		// target has no parsed object storage to read.
		if(!pdfConcat.mPDFParsers[0].isEncrypted()){
			//initialize Acroform Key
			Integer destRootKey = pdfConcat.mPDFParsers[0].getRootKey();
			FormUtil.getAcroFormKey(destRootKey, new PDFObjectDictionary(pdfConcat.mPDFParsers[0]));				
		}
	}

	private void generateMergedPDF(int startNumber) throws Exception{
		if(pdfConcat != null){
			pdfConcat.mergeCatalogDests(mMergeCatalogDests);
			pdfConcat.processFields(mAreFields);
			pdfConcat.processWithNoOut(startNumber);
			PDFParser mergedPDF = pdfConcat.getConsolidatedDoc();
			FormUtil.modifyDocSummary(mergedPDF.getInfoKey(), mergedPDF.getObjectStorage(), MetaInfo.getProduct());

			if(	fontStruct != null &&
				!"0".equals(fontStruct.posX)) {

				PDFObjectDictionary objectDictionary = new PDFObjectDictionary(mergedPDF);
				if(mergedPDF != null){
					String fontBaseName = fontStruct.adobeType1FontName;
					String fontName = FPUtil.getAvailableFontName(mergedPDF);
					Vector objectNumbers = mergedPDF.getObjectNumbers();
					// The encoding object and the font object each take the next free object
					// number. The font refers to the encoding through encKey.
					Integer encKey = FormUtil.getNextObjectNo(objectNumbers);
					FormUtil.addNewObject(type1FontDef.getEncodingDef(
						encKey.toString()), objectDictionary);
					Integer fontKey = FormUtil.getNextObjectNo(objectNumbers);
					String fontContents =
						type1FontDef.getFontDef(fontBaseName, fontName, fontKey.toString());
					FormUtil.addNewObject(fontContents, objectDictionary);
					Hashtable pageNumberTable = new Hashtable();
					pageNumberTable.put("BaseFontName", fontBaseName);
					pageNumberTable.put("FontName", fontName);
					pageNumberTable.put("FontSize", new Float(fontStruct.fontSize));
					pageNumberTable.put("FieldValue", fontStruct.initialValue);
					pageNumberTable.put("pageNumberStartIdx", fontStruct.startPageIdx);
					pageNumberTable.put("FontKey", fontKey);
					String[] pageNumberStCoord = new String[]{"0","0"};
					pageNumberStCoord[0] = fontStruct.posX;
					pageNumberStCoord[1] = fontStruct.posY;
					pageNumberTable.put("pageNumberStartPos", (Object)pageNumberStCoord);
	
					mergedPDF.getContentsUtil().addPageNumbers(pageNumberTable);
				}
			}
			// get Contents Util
			ContentsUtil contentsUtil = mergedPDF.getContentsUtil();
			if(mWatermarkTables != null){
				// The string values are converted in place, so calling setWatermarks again is
				// needed before a further merge.
				mWatermarkTables = convertTypes(mWatermarkTables);
				Vector pageKeys = FPUtil.mapFontFromConfig(mFontSubProps, fontFactory, mergedPDF);
				contentsUtil.setFontController(fontFactory);
				int size = mWatermarkTables.length;
				for(int j = 0; j < size; j++){
					if(mWatermarkTables[j] != null)
					contentsUtil.setWaterMark(mWatermarkTables[j], pageKeys);	
				}
				FPUtil.embedSubsetTTF(mergedPDF.getPDFObjectDictionary(), fontFactory);
			}else{			
				if(mWatermarkTable.size() > 0){
					Vector pageKeys = FPUtil.mapFontFromConfig(mFontSubProps, fontFactory, mergedPDF);
					contentsUtil.setFontController(fontFactory);
					contentsUtil.setWaterMark(mWatermarkTable, pageKeys);
					FPUtil.embedSubsetTTF(mergedPDF.getPDFObjectDictionary(), fontFactory);
				}
			}
			
			if(mSecurityTable != null && mSecurityTable.size() > 0){
				String pdf_security = (String)mSecurityTable.get("pdf-security");
				// Security is applied when "pdf-security" is true or absent. Only an explicit
				// other value disables it.
				if("true".equalsIgnoreCase(pdf_security) || pdf_security == null){
					contentsUtil.setSecurity(mSecurityTable);
				}
			}
		}else{
			throw new NullPointerException("You can't call mergePDFDocs() twice without re-initialization");
		}	
	}
	
	/**
	 * Frees up the resource reserved for document processing
	 */
	public void clean(){
		try{
			fontFactory.cleanup();
		}catch(Exception e){
		}
		fontFactory = null;
		pageNumberTable = null;
		pdfConcat = null;
		// After clean(), fontFactory is null. Any setter that uses it, such as setLocale or the
		// font info setters, then throws.
		needInit = true;
		mTmpDir = null;
		mSecurityTable = null;
	}
	
	/**
	 * Sets the coordinates of page number in 1/72 inch.
	 * 
	 * @param posX the x coordinate of page number string
	 * @param posY the y coordinate of page number string
	 */
	public void setPageNumberCoordinates(float posX, float posY){
		if(fontStruct == null){
			fontStruct = new FontStruct();
		}
		fontStruct.posX = Float.toString(posX);
		fontStruct.posY = Float.toString(posY);
	}

	/**
	 * Sets the information of page number font.
	 * 
	 * @param adobeType1FontName the font name based on Adobe Type1 Font
	 * glyphs: Courier, Courier-Bold, Courier-BoldOblique, Courier-Oblique,
	 * Helvetica, Helvetica-Bold, Helvetica-BoldOblique, Helvetica-Oblique,
	 * Symbol, Times-Bold, Times-BoldItalic,
	 * Times-Italic, Times-Roman, ZapfDingbats.
	 * Other names fall back to Helvetica.
	 * 
	 * @param fontSize the font size
	 */
	public void setPageNumberFontInfo(String adobeType1FontName, float fontSize){
		if(fontStruct == null){
			fontStruct = new FontStruct();
		}
		if(fontFactory.isAdobeType1Font(adobeType1FontName)){
			fontStruct.adobeType1FontName = adobeType1FontName;
		} else{
			fontStruct.adobeType1FontName = "Helvetica";
		}
		fontStruct.fontSize = fontSize;
	}
	
	/**
	 * Sets the initial page number value.
	 * This is equivalent to call the method, setPageNumberValue(initialValue, 1)
	 *
	 * @param initialValue the initial value
	 */
	public void setPageNumberValue(int initialValue) throws IllegalArgumentException{
		setPageNumberValue(initialValue, 1);
	}

	/**
	 * Sets the initial page number value and index, so that the page number will appear from
	 * the page specified by startPageIdx.
	 *
	 * @param initialValue the initial value
	 * @param startPageIndex the index of the page where you start significant initial value.
	 * The starting value is 1(not 0).
	 * @exception IllegalArgumentException if the startPageIndex value is negative or 0.
	 */
	public void setPageNumberValue(int initialValue, int startPageIndex)
	throws IllegalArgumentException{
		if(fontStruct == null){
			fontStruct = new FontStruct();
		}
		try{
			fontStruct.initialValue = Integer.toString(initialValue);
			if(startPageIndex <= 0){
				throw new IllegalArgumentException("The startPageIndex argument can't be less or equal to 0");			
			}
			// The page index is 1-based in the API but 0-based in the engine. For example, 3 is
			// stored as "2".
			fontStruct.startPageIdx = Integer.toString(startPageIndex - 1);//starts from 0 in the backend engine 							
		}catch(Exception exc){
			// Every failure, including a startPageIndex of 0 or less, is thrown again with a
			// generic message.
			throw new IllegalArgumentException("The arguments are invalid");
		}
	}
	
	/**
	 * Reads the page number settings (position, font, size and initial value)
	 * from the "@pagenum@" field of the given background PDF document.
	 * 
	 * @param inStream the input stream of the background PDF
	 */
	public void setBackground(InputStream inStream) throws NullPointerException{
		try{
			if(inStream == null){
				throw new NullPointerException("The background InputStream is null");
			}
			PDFParser tempParser = new PDFParser(inStream);
			FormInfoCollector fieldInfo = tempParser.getFormCollector();
			pageNumberTable = 
				(Hashtable)(fieldInfo.getFieldInfo()).get("@pagenum@");
			//Checks whether the template has a page number field, if not, back off
			if(pageNumberTable != null){
				fontStruct = new FontStruct();
				Vector widgetKeys = (Vector)pageNumberTable.get("WidgetKeys");
				// Only the first widget of the "@pagenum@" field gives the page number position.
				Integer widgetKey = (Integer)widgetKeys.elementAt(0);
				String[] coord =
					FormUtil.getRectangle(FormUtil.getRectArray(widgetKey, tempParser.getObjectStorage()));
				fontStruct.posX = coord[0];
				fontStruct.posY = coord[1];
				String fontBaseName = (String)pageNumberTable.get("BaseFontName");
				String initialValue = (String)pageNumberTable.get("FieldValue");
				if(initialValue != null){
					fontStruct.initialValue = initialValue;
				}
				if(fontFactory.isAdobeType1Font(fontBaseName)){
					fontStruct.adobeType1FontName = fontBaseName;
				} else{
					// The background field falls back to Courier. setPageNumberFontInfo falls back
					// to Helvetica.
					fontStruct.adobeType1FontName = "Courier";
				}
				Integer fontSize = (Integer)pageNumberTable.get("FontSize");
				// A font size of 0 in the background field, which PDF uses for auto size, is
				// replaced by 10 points.
				if(fontSize.intValue() == 0){
					fontStruct.fontSize = 10;
				} else{
					fontStruct.fontSize = fontSize.intValue();
				}
			}
			// The temporary parser is cleaned only on success. Logged exceptions skip this step.
			tempParser.clean();
		}catch(FatalException fe){
			Logger.log(fe);
		}catch(NullPointerException npe){
			throw npe;
		}catch(Exception exc){
			Logger.log(exc);
		}
	}

	/**
	 * Sets the watermarking image and its rectangle
	 *
	 * @param imageStream the input stream of watermarking image
	 * @param rectangleCoords an array of float, the coordinates of the rectangle
	 */
	public void setImageWatermark(InputStream imageStream, float[] rectangleCoords){
		mWatermarkTable.put("bg.Image.Value", imageStream);
		mWatermarkTable.put("bg.image.coords", rectangleCoords);
	}

	/**
	 * Sets the default text of the watermark
	 * @param watermarkText the string of default watermark
	 */
	public void setTextDefaultWatermark(String watermarkText){
		mWatermarkTable.put("bg.text.default.value", watermarkText);
	}

	/**
	 *
	 * Sets the watermark text and its start position
	 * 
	 * @param watermarkText the watermark text
	 * @param startX start x coordinates of the watermark text
	 * @param startY start y coordinates of the watermark text
	 *
	 */
	public void setTextWatermark(String watermarkText, float startX, float startY){
		mWatermarkTable.put("bg.text.value", watermarkText);
		float[] startPos = new float[]{startX, startY};
		mWatermarkTable.put("bg.text.start.pos", startPos);
	}

	/**
	 *
	 * Sets font(name, size) for watermark text.
	 *
	 * @param fontName the font name of the watermark text
	 * @param fontSize the font size of the watermark text
	 */
	public void setTextWatermarkFont(String fontName, int fontSize){
		mWatermarkTable.put("BaseFontName", fontName);
		mWatermarkTable.put("FontSize", new Integer(fontSize));
	}

	/**
	 * Sets the page index where you want to set watermark on.
	 * The page index starts from 1 (not 0).
	 * 
	 * @param pageIndex the specific page index where you want to
	 * place on watermark
	 * @exception IllegalArgumentException if the pageIndex value is negative.	 
	 */
	public void setWatermarkTo(int pageIndex) throws IllegalArgumentException {
		try{
			// The API index is 1-based. A value of 0 becomes -1, which passes the check and is
			// stored as -1.
			pageIndex -= 1;//the index starts with 0 in the backend engine not 1 as API defines
			if(pageIndex < -1){
				throw new IllegalArgumentException("The pageIndex argument can't be less or equal to 0");			
			}
			mWatermarkTable.put("bg.where", new Integer(pageIndex));
		}catch(Exception exc){
			throw new IllegalArgumentException("The arguments are invalid");
		}
	}

	/**
	 * Sets an array of watermark settings. Each Hashtable holds the
	 * watermark values keyed by the WATERMARK_* names; string values
	 * are converted when the merge is performed.
	 *
	 * @param watermarks an array of watermark settings
	 */
	public void setWatermarks(Hashtable[] watermarks){
		mWatermarkTables = watermarks;
	}
	
	private Hashtable[] convertTypes(Hashtable[] watermarks){		
		// The non-short-circuit "|" evaluates watermarks.length even when watermarks is null.
		if(watermarks == null | watermarks.length == 0){
			return watermarks;
		}
		int size = watermarks.length;
		for(int i = 0; i < size; i++){
			try{
				// A watermark with neither text nor default text is set to null, and the merge
				// loop skips it.
				if(watermarks[i].get(WATERMARK_TEXT) == null &&
						watermarks[i].get(WATERMARK_TEXT_DEFAULT) == null){
					watermarks[i] = null;
					continue;
				}
				try{
					String startPos = (String)watermarks[i].get(WATERMARK_POSITION);
					if(startPos != null && !"".equals(startPos)){
						StringTokenizer tokenizer = new StringTokenizer(startPos, ",");
						int tokenNum = tokenizer.countTokens();
						float[] pos = new float[2];
						// A position that does not have exactly two comma-separated numbers falls
						// back to (0,0). Colors are converted only when there are exactly three
						// components.
						if(tokenNum == 2){
							pos[0] = VersionUtil.parseFloat(tokenizer.nextToken().trim());
							pos[1] = VersionUtil.parseFloat(tokenizer.nextToken().trim());
						}else{
							pos[0] = 0;
							pos[1] = 0;
						}
						watermarks[i].put(WATERMARK_POSITION, pos);	
					}
				}catch(Exception exc){
					Logger.log(this, "watermark position is specified incorrectly.", Logger.STATEMENT);
					Logger.log(this, exc, Logger.STATEMENT);	
				}
				try{
					String watermarkColor = (String)watermarks[i].get(WATERMARK_COLOR);
					if(watermarkColor != null){
						StringTokenizer tokenizer = new StringTokenizer(watermarkColor, ",");
						int tokenNum = tokenizer.countTokens();
						if(tokenNum == 3){
							float[] color = new float[3];
							color[0] = VersionUtil.parseFloat(tokenizer.nextToken().trim());
							color[1] = VersionUtil.parseFloat(tokenizer.nextToken().trim());
							color[2] = VersionUtil.parseFloat(tokenizer.nextToken().trim());						
							watermarks[i].put(WATERMARK_COLOR, color);	
						}
					}
				}catch(Exception exc){
					Logger.log(this, "watermark color is specified incorrectly.", Logger.STATEMENT);
					Logger.log(this, exc, Logger.STATEMENT);	
				}
				try{
					String watermarkTo = (String)watermarks[i].get(WATERMARK_TO);
					if(watermarkTo != null){
						int value = Integer.parseInt(watermarkTo);
						// A 1-based page index becomes 0-based. For example, "1" becomes 0.
						// Negative values stay as strings.
						if(value >= 0){
							watermarks[i].put(WATERMARK_TO, new Integer(--value));	
						}
					}
				}catch(Exception exc){
					Logger.log(this, "watermark_to is specified incorrectly.", Logger.STATEMENT);
					Logger.log(this, exc, Logger.STATEMENT);	
				}
				try{
					String watermarkFontSize = (String)watermarks[i].get(WATERMARK_FONT_SIZE);
					if(watermarkFontSize != null){
							watermarks[i].put(WATERMARK_FONT_SIZE, new Integer(watermarkFontSize));	
					}
				}catch(Exception exc){
					Logger.log(this, "watermark font size is specified incorrectly.", Logger.STATEMENT);
					Logger.log(this, exc, Logger.STATEMENT);	
				}
			}catch(Exception exc){
				Logger.log("Watermark value setting is incorrect, thus, it's not drawn", Logger.EXCEPTION);
				Logger.log(this, exc);
			}
		}
		return watermarks;
	}

	/**
	 *
	 * Sets angle of watermark text.
	 *
	 * @param angDeg the angle in degree.
	 *
	 */
	public void setTextWatermarkAngle(int angDeg){
		mWatermarkTable.put("bg.text.angle", Integer.toString(angDeg));
	}

	/**
	 *
	 * Sets color of watermark text.
	 *
	 * @param red the red intensity
	 * @param green the green intensity
	 * @param blue the blue intensity
	 *
	 */
	public void setTextWatermarkColor(float red, float green, float blue){
		float[] textColor = new float[]{red, green, blue};
		mWatermarkTable.put("bg.text.color", textColor);
	}

	/**
	 * Sets the locale based on the specified string locale. 
	 * @param locale an locale string, containing lowcase#uppercase
	 * For example, a locale string for Korea is ko#KR
	 */
	public void setLocale(String locale){
		fontFactory.setLocale(locale);
	}


	/**
	 * Sets the locale based on the desired locale
	 * @param locale an locale in java.util.Locale
	 */
	public void setLocale(Locale locale){
		setLocale(LocaleUtil.getLocaleString(locale));
	}

	/**
	 * Sets a configuration property. The supported properties are:
	 * 
	 * . 'system-temp-dir'
	 * - The temporary directory used while merging.
	 * . 'pdf-document-no-field', 'remove-pdf-fields'
	 * - When true, the form fields of the input documents are not processed.
	 * . PDF security properties
	 * - Applied to the merged document.
	 * . 'font-substitute-x'
	 * - Font substitution used for the watermark text (X is the number).
	 * . 'pdf-tempfile-max-size'
	 * - The max file size for the temporary files when memory defragmentation occurs.
	 * . 'pdf_merge_dests'
	 * - Needed to set true if you want to merge the Named Destinations. 
	 * The default value is false.
	 * . 'remove-existing-outlines'
	 * - Needed to set true if you want to remove the Bookmark/Outlines of the first 
	 * PDF document. The default value is false.
	 * . 'hide-bip-version-number'
	 * - true or false. The default is 'false'.
	 *
	 * @param propName the property name
	 * @param propValue the property value
	 *
	 */
    public void setConfig(String propName, String propValue){
    	setConfig(propName, propValue, false);
    }
    private void setConfig(String propName, String propValue, boolean systemDefault){
    	if(Logger.isEnabled(Logger.STATEMENT)){
    		StringBuffer logBuffer = new StringBuffer();
    		logBuffer.append("<=============> PDFDocMerger Properties list <=============>");
    		logBuffer.append("PropKey : ");
    		logBuffer.append(propName);
    		logBuffer.append(" ------ ");
    		logBuffer.append("PropValue : ");
    		logBuffer.append(propValue);
    		Logger.log(logBuffer.toString(), Logger.STATEMENT);
    	}
        if(propName != null && propValue != null){
            if("system-temp-dir".equalsIgnoreCase(propName)){
            	//A value from the default config doesn't override one already set
            	if(mTmpDir == null || !systemDefault){
            		mTmpDir = propValue;
            	}
            }else if("pdf-document-no-field".equalsIgnoreCase(propName) ||
            		"remove-pdf-fields".equalsIgnoreCase(propName)){
                // Any value other than "true" keeps fields enabled.
                if("true".equalsIgnoreCase(propValue)){
                	mAreFields = false;
                }else{
                	mAreFields = true;
                }
            }else if(isSecurityProperty(propName)){
            	if(mSecurityTable == null){
					mSecurityTable = new Properties();
				}
				mSecurityTable.put(propName, propValue);                
            }else if(propName.startsWith("font-substitute")){
            	if(mFontSubProps == null){
            		mFontSubProps = new Properties();
            	}
            	mFontSubProps.put(propName, propValue);
            }else if("pdf-tempfile-max-size".equalsIgnoreCase(propName)){
            	try{
            		// An unparsable size is logged, and the previous limit (-1 by default) is
            		// kept.
            		mTempFileLimit = Long.parseLong(propValue);
            	}catch(Throwable t){
					if(Logger.isEnabled(Logger.ERROR)){
						StringBuffer logBuffer = new StringBuffer();
						logBuffer.append("propName : ").append(propName).append(" , ");
						logBuffer.append("propValue : ").append(propValue);
						logBuffer.append(" is incorrect. Please specify it correctly.");
						Logger.log(logBuffer.toString(), Logger.ERROR);
					}
            	}
            }else if("pdf_merge_dests".equalsIgnoreCase(propName)){
            	mMergeCatalogDests = "true".equalsIgnoreCase(propValue);
			}else if("remove-existing-outlines".equalsIgnoreCase(propName)){
				mRemoveExistingOutlines = "true".equalsIgnoreCase(propValue);
			}else if("hide-bip-version-number".equalsIgnoreCase(propName)){
				mHideBIPVersionNumber = "true".equalsIgnoreCase(propValue);
			}
        }else{
        	return;
        }
    }

    private boolean isSecurityProperty(String propName){
		return FPUtil.isEncryptionProperty(propName);
	}

    /**
     * This method allows you to add in property arguments in the form of a 
     * "Hashtable". Each key and value must be a String. Please refer to
     * setConfig(String, String)
     *
     * @param properties new configuration properties that you want to 
     * include in the list
     */
    public void setConfig(Hashtable properties){
        if(properties == null){
        	return;
        }
        Enumeration propertyNames = properties.keys();
        while(propertyNames.hasMoreElements()){
            String propertyName = (String)propertyNames.nextElement();
            setConfig(propertyName, (String)properties.get(propertyName));
        }
    }

    /**
     * This method allows you to add in property arguments in the form of a 
     * "Properties". Please refer to "setConfig(String, String)".
     *
     * @param properties new configuration properties that you want to 
     * include in the list
     */
    public void setConfig(Properties properties){
    	setConfig(properties, false);
    }
    
    private void setConfig(Properties properties, boolean systemDefault){
        if(properties == null){
        	return;
        }
        Enumeration propertyNames = properties.keys();
        while(propertyNames.hasMoreElements()){
            String propertyName = (String)propertyNames.nextElement();
            setConfig(propertyName, (String)properties.get(propertyName), systemDefault);
        }
    }
	
	/**
	 * Main method for ad-hoc merging PDF files.
	 * 
	 *   java oracle.xdo.common.pdf.util.PDFDocMerger [-tmp dir] inputPDF1 inputPDF2...inputPDFn outputPDF
	 */
	public static void main(String[] args) throws Exception {

		// At least four arguments are required, even without "-tmp". So a plain merge of two files
		// also needs four arguments.
		if (args.length < 4) {
			Logger.log("The argument should be more than 4",Logger.ERROR);
			Logger.log("usage : java oracle.xdo.common.pdf.util.PDFDocMerger "+
				"-tmp dir inputPDF1 inputPDF2 outputPDF",Logger.ERROR);
			return;
		}

		int inputLength = 0;
		int inputStartIdx = 0;
		String tmpDir = null;
		if("-tmp".equalsIgnoreCase(args[0]))
		{
			tmpDir = args[1];
			// With "-tmp dir", the inputs are args[2] up to the next-to-last argument. The last
			// argument is the output.
			inputLength = args.length - 3;
			inputStartIdx = 2;
		}
		else
		{
			inputLength = args.length - 1;
			inputStartIdx = 0;			
		}

		File[] inputFiles = new File[inputLength];

		for (int i = 0; i < inputLength; i++) {
			inputFiles[i] = new File(args[i+inputStartIdx]);
		}
		File outputFile = new File(args[args.length - 1]);

		PDFDocMerger pdfMerger = null;
		pdfMerger = new PDFDocMerger(inputFiles,outputFile);

		if(tmpDir != null)
		{
			pdfMerger.setConfig("system-temp-dir",tmpDir);
		}
		pdfMerger.mergePDFDocs();
	}

	/**
	 * Page number settings are kept as strings, with a 0-based start index. A posX of "0" disables
	 * page numbering.
	 */
	class FontStruct{
		String posX = "0";
		String posY = "0";
		String adobeType1FontName = "Helvetica";
		float fontSize = 8;
		String initialValue = "1";
		String startPageIdx = "0";
	}

	/**
	 * Holds the merge state. Document 0 is the destination, and every later document is renumbered
	 * and folded into its object tables.
	 */
	class PDFUtility{
		private PDFParser[] mPDFParsers = null;
		private Hashtable mDestObjectStorage = null;
		private Vector mDestObjectNumbers = null;
		private Vector mDestAllocFlags = null;		
		private Vector mDestReuseNumbers = null;
		private PDFObjectDictionary mDestObjectDictionary = null;
		private Hashtable mFieldInfo = null;
		private String mTempDirectory = null;
		private ArgumentStorage mArgs = null;
		private int mInputLength = 0;
		private boolean mAreFields = true;
		private long mTempFileMaxSize = -1;
		private boolean mDoMergeCatalogDests = false;

		PDFUtility(PDFParser[] pdfParsers, String tmpDir, long tempFileMaxSize)
		throws Exception{
			this(tmpDir, tempFileMaxSize);
			mPDFParsers = pdfParsers;
			mInputLength = pdfParsers.length;
			FormInfoCollector formCollector = mPDFParsers[0].getFormCollector();
			mFieldInfo = formCollector.getFieldInfo();
			mDestObjectStorage = mPDFParsers[0].getObjectStorage();
			mDestObjectNumbers = mPDFParsers[0].getObjectNumbers();
			mDestAllocFlags  = mPDFParsers[0].getAllocFlags();
			mDestReuseNumbers = mPDFParsers[0].getReuseNumbers();
			mDestObjectDictionary = new PDFObjectDictionary(mPDFParsers[0]);
			mArgs = new ArgumentStorage();
		}

		PDFUtility(PDFParser[] pdfParsers, OutputStream outputStream){
			// This constructor never creates mArgs, so the first assignment throws a
			// NullPointerException.
			mArgs.outputStream = outputStream;
			mPDFParsers = pdfParsers;
			mDestObjectStorage = mPDFParsers[0].getObjectStorage();
			mDestObjectNumbers = mPDFParsers[0].getObjectNumbers();
			mDestAllocFlags  = mPDFParsers[0].getAllocFlags();
			mDestReuseNumbers = mPDFParsers[0].getReuseNumbers();
			mDestObjectDictionary = new PDFObjectDictionary(mPDFParsers[0]);
		}

		PDFUtility(File[] inputFiles, File outputFile) throws Exception{
			this(inputFiles, outputFile, null);
		}

		PDFUtility(File[] inputFiles, File outputFile, 
			String tmpDir) throws Exception{
			this(inputFiles, outputFile, tmpDir, -1, 0);
		}

		PDFUtility(File[] inputFiles, File outputFile, 
			String tmpDir, long maxTempFileSize, int startNumber) throws Exception{
			this(tmpDir, maxTempFileSize);
			mArgs.outputFile = outputFile;
			mInputLength = inputFiles.length;
			mPDFParsers = new PDFParser[mInputLength];
			try{
				FileInputStream firstInStream = new FileInputStream(inputFiles[startNumber]);
				if(mTempDirectory != null){
					mPDFParsers[0] = new PDFParser(firstInStream, mTempDirectory, mSkipEncrypted);
				}else{
					mPDFParsers[0] = new PDFParser(firstInStream, mSkipEncrypted);
				}
				firstInStream.close();			
			}catch(IOException ioe){
				Logger.log("The first input to be merged has problem and caused stopping merging", Logger.ERROR);
				Logger.log(ioe);
				// If the first input cannot be read, the utility is left with a null target
				// parser. Later calls then fail with a NullPointerException rather than an
				// IOException.
				return;			
			}
			if(mSkipEncrypted && mPDFParsers[0].isEncrypted()) return;
			FormInfoCollector formCollector = mPDFParsers[0].getFormCollector();
			mFieldInfo = formCollector.getFieldInfo();
			mArgs.inputFiles = inputFiles;
			mDestObjectDictionary = new PDFObjectDictionary(mPDFParsers[0]);			
			mDestObjectStorage = mPDFParsers[0].getObjectStorage();
			mDestObjectNumbers = mPDFParsers[0].getObjectNumbers();
			mDestAllocFlags  = mPDFParsers[0].getAllocFlags();
			mDestReuseNumbers = mPDFParsers[0].getReuseNumbers();
		}

		PDFUtility(InputStream[] inputStreams, OutputStream outputStream) throws Exception{
			this(inputStreams, outputStream, null);
		}

		PDFUtility(Object[] inputObjs, OutputStream outputStream) throws Exception {
			this(inputObjs, outputStream, null);
		}
		
		PDFUtility(String tmpDir, long tempFileMaxSize){
			mTempFileMaxSize = tempFileMaxSize;
			mTempDirectory = tmpDir;
			//If temp dir isn't set, use java.io.tmpdir as a possible temporary directory
			if(mTempDirectory == null || !new File(mTempDirectory).exists()){
				try{
					mTempDirectory = System.getProperty("java.io.tmpdir");
				}catch(Throwable t){}
			}
			mArgs = new ArgumentStorage();
		}

		PDFUtility(InputStream[] inputStreams, OutputStream outputStream,
			String tmpDir) throws Exception{
			this(inputStreams, outputStream, tmpDir, -1, 0);
		}

		PDFUtility(Object[] inputObjs, OutputStream outputStream,
			String tmpDir) throws Exception {
			this(inputObjs, outputStream, tmpDir, -1, 0);
		}

		PDFUtility(InputStream[] inputStreams, OutputStream outputStream,
			String tmpDir, long tempFileMaxSize, int startNumber)
		throws Exception{
			this(tmpDir, tempFileMaxSize);
			mArgs.outputStream = outputStream;
			mInputLength = inputStreams.length;
			mPDFParsers = new PDFParser[mInputLength];
			if(mTempDirectory != null){
				mPDFParsers[0] = new PDFParser(inputStreams[startNumber], mTempDirectory, mSkipEncrypted);
			}else{
				mPDFParsers[0] = new PDFParser(inputStreams[startNumber], mSkipEncrypted);				
			}
			// An encrypted first document stops construction here. The destination tables stay
			// null, so the caller has to check isEncrypted() before merging.
			if(mPDFParsers[0].isEncrypted()) return;
			FormInfoCollector formCollector = mPDFParsers[0].getFormCollector();
			mFieldInfo = formCollector.getFieldInfo();
			mArgs.inputStreams = inputStreams;
			mDestObjectDictionary = new PDFObjectDictionary(mPDFParsers[0]);
			mDestObjectStorage = mPDFParsers[0].getObjectStorage();
			mDestObjectNumbers = mPDFParsers[0].getObjectNumbers();
			mDestAllocFlags  = mPDFParsers[0].getAllocFlags();
			mDestReuseNumbers = mPDFParsers[0].getReuseNumbers();
		}

		PDFUtility(Object[] inputObjs, OutputStream outputStream, String tmpDir,
			long tempFileMaxSize, int startNumber)
		throws Exception {
			this(tmpDir, tempFileMaxSize);
			mArgs.outputStream = outputStream;
			mInputLength = inputObjs.length;
			mPDFParsers = new PDFParser[mInputLength];
			try{
				InputStream inStream = null;
				if(inputObjs[startNumber] instanceof URL){
					inStream = ((URL)inputObjs[startNumber]).openStream();
				}else if(inputObjs[startNumber] instanceof File){
					inStream = new FileInputStream((File)inputObjs[startNumber]);
				}
				if(inStream == null){
					Logger.log("The first input to be merged has problem and caused stopping merging", Logger.ERROR);
					return;			
				}
				if(mTempDirectory != null){
					mPDFParsers[0] = new PDFParser(inStream, mTempDirectory, mSkipEncrypted);
				}else{
					mPDFParsers[0] = new PDFParser(inStream, mSkipEncrypted);
				}
				inStream.close();
			}catch(IOException ioe){
				Logger.log("The first input to be merged has problem and caused stopping merging", Logger.ERROR);
				Logger.log(ioe);
				return;			
			}
			if(mSkipEncrypted && mPDFParsers[0].isEncrypted()) return;
			FormInfoCollector formCollector = mPDFParsers[0].getFormCollector();
			mFieldInfo = formCollector.getFieldInfo();
			mArgs.inputObjs = inputObjs;
			mDestObjectDictionary = new PDFObjectDictionary(mPDFParsers[0]);
			mDestObjectStorage = mPDFParsers[0].getObjectStorage();
			mDestObjectNumbers = mPDFParsers[0].getObjectNumbers();
			mDestAllocFlags  = mPDFParsers[0].getAllocFlags();
			mDestReuseNumbers = mPDFParsers[0].getReuseNumbers();
		}

		void processFields(boolean areFields){
			mAreFields = areFields;
		}

		void mergeCatalogDests(boolean mergeDests){
			mDoMergeCatalogDests = mergeDests;
		}
		
		PDFParser getConsolidatedDoc(){
			if(mPDFParsers != null && mPDFParsers[0] != null){
				return mPDFParsers[0];			
			}
			return null;
		}

		int getNumOfObjects(int docIdx){
			return mPDFParsers[docIdx].getObjectNumbers().size();
		}
		
		void removeCatalog(int docIdx){
			int destObjNo = getNumOfObjects(0);
			Integer originRootKey = mPDFParsers[docIdx].getRootKey();
			// The appended document's catalog is located by its shifted root key. This means
			// replaceReference must already have run.
			Integer dummyRootKey = new Integer(originRootKey.intValue() + destObjNo);
			int keyIdx = 
				mPDFParsers[docIdx].getObjectNumbers().indexOf(dummyRootKey);

			//empty the catalog of the appended document and mark it as free
			mPDFParsers[docIdx].getObjectStorage().put(dummyRootKey, "");
			mPDFParsers[docIdx].getAllocFlags().setElementAt("f", keyIdx);
		}

		void mergeCatalogDests(int docIdx) throws Throwable {
			int destObjNo = getNumOfObjects(0);
			Integer originRootKey = mPDFParsers[docIdx].getRootKey();
			Integer rootKey = new Integer(originRootKey.intValue() + destObjNo);
			String catalogString =
				(String)mPDFParsers[docIdx].getObjectStorage().get(rootKey);
			PDFObject mergedCatalogPDFObject = new PDFObject(catalogString);
			Hashtable dictionaryTable = mergedCatalogPDFObject.getDictionary();
			String destsValue = (String)dictionaryTable.get("/Dests");
			
			if(destsValue == null){
				//dest category is null, thus, return
				return;
			}
			
			//the attribute value of /Dests exists in the catalog
			Hashtable destsDictionary = PDFObjectUtil.parseDictionary(destsValue);
			if(destsDictionary == null){
				// the attribute value of /Dests is not directly parsed as dictionary,
				// it is the object number instead
				Integer destsKey = new Integer(PDFObjectUtil.getObjectNumber(destsValue));
				destsValue =
					(String)mPDFParsers[docIdx].getObjectStorage().get(
						destsKey);
				destsDictionary = PDFObjectUtil.parseDictionary(destsValue);
			}
			
			Integer destRootKey = mPDFParsers[0].getRootKey();
			String destCatalogString =
				(String)mDestObjectStorage.get(destRootKey);
			PDFObject consolidatedCatalogPDFObject = new PDFObject(destCatalogString);
			Hashtable consolidatedCatalogDictionaryTable = consolidatedCatalogPDFObject.getDictionary();
			String cCatalogDestsValue = (String)consolidatedCatalogDictionaryTable.get("/Dests");
			
			if(cCatalogDestsValue == null){
				//the attribute value of /Dests doesn't exists in the catalog,
				//just directly put the dictionary table
				consolidatedCatalogDictionaryTable.put("/Dests", makeDictionary(destsDictionary));
			}else{
				// the attribute value of /Dests exists the catalog
				Hashtable cCatalogDestsDictionary = PDFObjectUtil.parseDictionary(cCatalogDestsValue);
				if(cCatalogDestsDictionary == null){
					Integer destsKey = new Integer(PDFObjectUtil.getObjectNumber(cCatalogDestsValue));
					cCatalogDestsValue =
						(String)mDestObjectStorage.get(destsKey);
					cCatalogDestsDictionary = PDFObjectUtil.parseDictionary(cCatalogDestsValue);
				}
				Enumeration attributeNames = destsDictionary.keys();
				while(attributeNames.hasMoreElements()){
					String attributeName = (String)attributeNames.nextElement();
					// If the same destination name exists in both catalogs, the target keeps its
					// own entry. Only names it lacks are copied in.
					if(cCatalogDestsDictionary.get(attributeName) == null){
						cCatalogDestsDictionary.put(attributeName, (String)destsDictionary.get(attributeName));
					}
				}
				consolidatedCatalogDictionaryTable.put("/Dests", makeDictionary(cCatalogDestsDictionary));
			}
			//put the catalog PDF object into the consolidated object storage
			mDestObjectStorage.put(destRootKey, consolidatedCatalogPDFObject.toString());
		}
		
		private String makeDictionary(Hashtable dictionaryTable){
			return PDFObjectUtil.makeDictionary(dictionaryTable);
		}

		void removeExistingOutlines() throws Exception {
			Integer destRootKey = mPDFParsers[0].getRootKey();
			String catalogObj = (String)mDestObjectStorage.get(destRootKey);
			int indexOfOutlines = catalogObj.indexOf("/Outlines");
			if(indexOfOutlines != -1){
				int outlineKey = PDFUtil.getChildKey(catalogObj, "/Outlines");
				PDFUtil.cleanObject(outlineKey, mDestObjectDictionary);
				// The /Outlines entry is removed up to the next "/" or the closing ">>". The
				// offset 9 is the length of "/Outlines".
				int nextAttrIndex = catalogObj.indexOf("/", indexOfOutlines + 9);
				if(nextAttrIndex == -1){
					nextAttrIndex = catalogObj.indexOf(">>", indexOfOutlines + 9);					
				}
				mDestObjectStorage.put(
					destRootKey, 
					catalogObj.substring(0, indexOfOutlines) +
					catalogObj.substring(nextAttrIndex));
			}
		}
		
		void linkPages(int docIdx) throws Exception {
			int destObjNo = getNumOfObjects(0);
			Integer originRootKey = mPDFParsers[docIdx].getRootKey();
			Integer rootKey = new Integer(originRootKey.intValue() + destObjNo);
			String catalogString =
				(String)mPDFParsers[docIdx].getObjectStorage().get(rootKey);
			Catalog catalog = (Catalog)Catalog.createInstance(catalogString);
			StringTokenizer catalogToken = new StringTokenizer(catalog.getPages());
			Integer pagesKey = new Integer(catalogToken.nextToken());
			String pagesString =
				(String)mPDFParsers[docIdx].getObjectStorage().get(pagesKey);
				
			Pages pages = (Pages)Pages.createInstance(pagesString);
			Integer destRootKey = mPDFParsers[0].getRootKey();
			String destCatalogString =
				(String)mDestObjectStorage.get(destRootKey);
			Catalog destCatalog = (Catalog)Catalog.createInstance(destCatalogString);
			StringTokenizer destCatalogToken = new StringTokenizer(destCatalog.getPages());
			Integer destPagesKey = new Integer(destCatalogToken.nextToken());
			String destPageString =
				(String)mDestObjectStorage.get(destPagesKey);
			Pages destPages = (Pages)Pages.createInstance(destPageString);
			// The generation number comes from the reuse list at the catalog's index. It is then
			// used to build the "pagesKey gen R" kid reference.
			Integer reuseNumber = (Integer)mPDFParsers[docIdx].getReuseNumbers().elementAt(mPDFParsers[docIdx].getObjectNumbers().indexOf(rootKey));
			String kidRef =
				pagesKey.toString() + " " + reuseNumber.toString() + " R";
			destPages.addKid(kidRef, pagesString);
			mDestObjectStorage.put(destPagesKey, destPages.toString());
		
			Integer destReuseNumber = (Integer)mDestReuseNumbers.elementAt(mDestObjectNumbers.indexOf(destPagesKey));
			String parentRef =
				destPagesKey.toString() + " " + destReuseNumber.toString() + " R";
			// The appended page tree now points back to the target's root Pages node. This makes
			// the two trees into a single page tree.
			pages.setParent(parentRef);
			mPDFParsers[docIdx].getObjectStorage().put(pagesKey, pages.toString());
		}
		
		void replaceReference(int docIdx) throws Exception{
			Hashtable objStorage = new Hashtable();
			int formerDocObjNumber = getNumOfObjects(0);
			Hashtable objectStorage = mPDFParsers[docIdx].getObjectStorage();
			Vector objectNumbers = mPDFParsers[docIdx].getObjectNumbers();
			Vector reuseNumbers = mPDFParsers[docIdx].getReuseNumbers();
			Vector allocFlags = mPDFParsers[docIdx].getAllocFlags();
			Integer objKey, newObjKey;
			int objectNo = objectStorage.size();
			for(int i = 0; i < objectNo; i++){
				objKey = (Integer)objectNumbers.elementAt(i);
				// Every object number of an appended document is shifted by the object count of
				// the merged document, so the numbers cannot collide. For example, with 120
				// objects already merged, object 5 becomes 125.
				newObjKey = new Integer(objKey.intValue() + formerDocObjNumber);
				if("f".equals(allocFlags.elementAt(i))){
					objStorage.put(newObjKey, "");
				}else{
					String eachObj = (String)objectStorage.get(objKey);
					StringBuffer eachBuffer = new StringBuffer(eachObj);
					eachBuffer = VersionUtil.replace(eachBuffer, 0, eachObj.indexOf(" "), 
						Integer.toString(objKey.intValue() + formerDocObjNumber));
					
					// Stream object should not handled, in that part of the stream,
					//	numbers are possibly identical to the ref format.
					int streamIdx = eachBuffer.toString().indexOf("stream");
					int endstreamIdx = eachBuffer.toString().indexOf("endstream");
					int j = 0;
					int refIdx;
					while((refIdx = eachBuffer.toString().indexOf(" R", j)) != -1){
						if(streamIdx != -1 && endstreamIdx != -1 && streamIdx < refIdx){
							break;
						}
						// reads the generation number and the object number backwards from " R"
						int refStIdx = -1;
						int tempObjNo = -1, tempReNo = -1;
						StringBuffer tempNumberBuf = new StringBuffer();
						char curChar;
						int tempNumberLength;
						for(int x = refIdx - 1; ;){
							curChar = eachBuffer.charAt(x);
							if(curChar < '0' || curChar > '9'){
								tempNumberLength = tempNumberBuf.length();
								if(tempNumberLength == 0){
									if(curChar <= 0x20){
										x--;
										continue;
									}
								}else{
									if(tempReNo == -1){
										tempReNo = Integer.parseInt(tempNumberBuf.toString());											
										tempNumberBuf = new StringBuffer();
										x--;
										continue;
									}else if(tempObjNo == -1){
										tempObjNo = Integer.parseInt(tempNumberBuf.toString());
										refStIdx = x + 1;
										tempNumberBuf = null;
										x--;
									}else{
										Logger.log("This part can be entered...", Logger.STATEMENT);
										x--;
										continue;
									}
								}
								break;
							}else{
								tempNumberBuf.insert(0, curChar);
							}
							x--;
						}
						if(tempObjNo != - 1 && tempReNo != -1){
							String oldObjNo = Integer.toString(tempObjNo);
							String newObjNo = Integer.toString(tempObjNo + formerDocObjNumber);
							eachBuffer = VersionUtil.replace(eachBuffer, refStIdx,
								refStIdx + oldObjNo.length(),
								newObjNo);
							// The next search resumes after this " R", moved by the change in
							// length. For example, renumbering "9" to "129" shifts the text right
							// by two characters.
							j = refIdx + 2 + (newObjNo.length() - oldObjNo.length());
						}else{
							// If no "number number" pair comes before " R", the match is not a
							// reference and is left unchanged.
							j = refIdx + 2;
						}
					}
					objStorage.put(newObjKey, eachBuffer.toString());
				}
			}
			// The storage is swapped to the renumbered keys before the object-number list is
			// shifted. Later steps (mergeDupFields, processFields, linkPages, removeCatalog) look
			// objects up by the shifted numbers.
			mPDFParsers[docIdx].setObjectStorage(objStorage);
			for(int i = 0; i < objectNo; i++){
				objKey = (Integer)objectNumbers.elementAt(i);
				objectNumbers.setElementAt(new Integer(objKey.intValue() + formerDocObjNumber), i);
			}
		}

		boolean consolidate(int docIdx) throws Exception {
			try{
				Hashtable objectStorage = mPDFParsers[docIdx].getObjectStorage();
				Vector objectNumbers = mPDFParsers[docIdx].getObjectNumbers();
				Vector reuseNumbers = mPDFParsers[docIdx].getReuseNumbers();
				Vector allocFlags = mPDFParsers[docIdx].getAllocFlags();				
				int objLength = objectNumbers.size();
				Object key;
				for(int i = 0; i < objLength; i++){
					key = objectNumbers.elementAt(i);
					mDestObjectNumbers.addElement(key);
					mDestReuseNumbers.addElement(reuseNumbers.elementAt(i));
					mDestAllocFlags.addElement(allocFlags.elementAt(i));
					mDestObjectStorage
						.put(key, objectStorage.get(key));
				}
				return true;
			} catch(Exception exc){
				// A failed copy is reported as false, but processWithNoOut does not check the
				// result.
				return false;
			}
		}

		void checkIfDupFields(int docIdx){
			try{
				PDFObjectDictionary objDictionary = new PDFObjectDictionary(mPDFParsers[docIdx]);
				Hashtable objStorage = mPDFParsers[docIdx].getObjectStorage();
			
				Vector objNumbers = mPDFParsers[docIdx].getObjectNumbers();
				Enumeration enumeration;
				FormInfoCollector secondDocFormCollector = mPDFParsers[docIdx].getFormCollector();
				Hashtable fieldInfo = secondDocFormCollector.getFieldInfo();
				enumeration = fieldInfo.keys();
				String fieldName;
				Hashtable eachMasterFieldInfo, eachSecondFieldInfo;
				Integer fieldKey;
				String fieldString;
				while(enumeration.hasMoreElements()){
					fieldName = (String)enumeration.nextElement();
					eachMasterFieldInfo = (Hashtable)mFieldInfo.get(fieldName);
					if(eachMasterFieldInfo == null) continue;
					fieldKey = (Integer)eachMasterFieldInfo.get("FieldKey");
					fieldString = (String)mDestObjectStorage.get(fieldKey);
				
					//check if fieldString has Kids or not
					int kidsIdx = FormUtil.getAttrIndex("/Kids", fieldString);
					// A field without /Kids is a combined field and widget. It is split so that
					// widgets from other documents can be attached as kids.
					if(kidsIdx == -1){
						//Add the first widget of the field to the Field Object
						//Add the newly added Widget to the page annotations array
						FPFormField fpFormField = null;
						try{
							fpFormField = new FPFormField(fieldString);
						}catch(IllegalArgumentException iae){
							if(Logger.isEnabled(Logger.EVENT)){
								Logger.log("FieldName which causes throwing " + fieldName, Logger.EVENT);
							}
							continue;
						}
						// The new widget takes the object number after the last one currently in
						// the target. addNewObject is expected to assign that same number.
						Integer newKey = new Integer(((Integer)mDestObjectNumbers.elementAt(
							mDestObjectNumbers.size() - 1)).intValue() + 1);
						String widgetRef = newKey.toString() + " 0 R";
						fpFormField.addKid(widgetRef);
						String newFieldString = fpFormField.toString();
						mDestObjectStorage.put(fieldKey, newFieldString);
						FPAnnot fpAnnot = new FPAnnot(fieldString);
						FormUtil.addNewObject(fpAnnot.toString(), mDestObjectDictionary);
						String newWidgetString = (String)mDestObjectStorage.get(newKey);
						Integer pageKey = null;
						String pageRef = fpAnnot.get("/P");
						if(pageRef != null){
							StringTokenizer token = new StringTokenizer(pageRef);
							pageKey = new Integer(token.nextToken());
						}else{
							pageKey = (Integer)eachMasterFieldInfo.get("PageKey");
						}
						Integer annotsKey = FormUtil.getAnnotsKey(pageKey, mDestObjectDictionary);
						if(annotsKey == null) continue;
						String annotsString = (String)mDestObjectStorage.get(annotsKey);
						String headPart = annotsString.substring(0, annotsString.indexOf("["));
						String arrayPart = annotsString.substring(annotsString.indexOf("["),
							annotsString.indexOf("]") + 1);
						String tailPart = annotsString.substring(annotsString.indexOf("]") + 1);
						arrayPart = FormUtil.replaceRefEntryInArray(arrayPart,
							(new StringTokenizer(fieldString)).nextToken().trim(),
							(new StringTokenizer(widgetRef)).nextToken().trim());
						annotsString = headPart + arrayPart + tailPart;
						mDestObjectStorage.put(annotsKey, annotsString);
					}
					//test duplication fields
					eachSecondFieldInfo = (Hashtable)fieldInfo.get(fieldName);
					Integer secondFieldKey = (Integer)eachSecondFieldInfo.get("FieldKey");
					String secondFieldString = (String)objStorage.get(secondFieldKey);
					
					//check if secondFieldString has Kids or not
					int secondKidsIdx = FormUtil.getAttrIndex("/Kids", secondFieldString);
					if(secondKidsIdx == -1){
						//Add the first widget of the second field to the Field Object
						//Add the newly added Widget to the page annotations array
						FPFormField fpFormField = new FPFormField(secondFieldString);
						Integer newKey = new Integer(((Integer)objNumbers.elementAt(
							objNumbers.size() - 1)).intValue() + 1);
						String widgetRef = newKey.toString() + " 0 R";
						fpFormField.addKid(widgetRef);
						objStorage.put(secondFieldKey, fpFormField.toString());
						FPAnnot fpAnnot = new FPAnnot(secondFieldString);
						FormUtil.addNewObject(fpAnnot.toString(), objDictionary);
						Integer pageKey = null;
						String pageRef = fpAnnot.get("/P");
						if(pageRef != null){
							StringTokenizer token = new StringTokenizer(pageRef);
							pageKey = new Integer(token.nextToken());
						}else{
							pageKey = (Integer)eachSecondFieldInfo.get("PageKey");
						}
						Integer annotsKey = FormUtil.getAnnotsKey(pageKey, objDictionary);
						if(annotsKey == null) continue;
						String annotsString = (String)objStorage.get(annotsKey);
						String headPart = annotsString.substring(0, annotsString.indexOf("["));
						String arrayPart = annotsString.substring(annotsString.indexOf("["),
							annotsString.indexOf("]") + 1);
						String tailPart = annotsString.substring(annotsString.indexOf("]") + 1);
						arrayPart = FormUtil.replaceRefEntryInArray(arrayPart,
							(new StringTokenizer(secondFieldString)).nextToken().trim(),
							(new StringTokenizer(widgetRef)).nextToken().trim());
						annotsString = headPart + arrayPart + tailPart;
						objStorage.put(annotsKey, annotsString);
						
						//Last step removes the secondFieldKey from the fields array of /AcroForm
						Integer acroFormKey = FormUtil.getAcroFormKey(mPDFParsers[docIdx].getRootKey(), objDictionary);
						if(acroFormKey != null) {
							String acroFormString = (String)objStorage.get(acroFormKey);
							int fieldsIdx = acroFormString.indexOf("/Fields");
							int stBracketIdx = acroFormString.indexOf("[", fieldsIdx);
							int edBracketIdx = acroFormString.indexOf("]", fieldsIdx);
							String fieldsArray = acroFormString.substring(stBracketIdx, edBracketIdx + 1);
							String modifiedFieldArray = FormUtil.removeRefFromArray(fieldsArray, secondFieldKey.toString());
							StringBuffer acroBuf = new StringBuffer(acroFormString);
							acroBuf = VersionUtil.replace(acroBuf, stBracketIdx, edBracketIdx + 1, modifiedFieldArray);
							objStorage.put(acroFormKey, acroBuf.toString());
						}
					}
				}
			}catch(Exception exc){
				Logger.log(exc);
			}
		}

		void mergeDupFields(int docIdx){
			try{
				Hashtable objStorage = mPDFParsers[docIdx].getObjectStorage();
				Vector objNumbers = mPDFParsers[docIdx].getObjectNumbers();
				Vector allocFlags = mPDFParsers[docIdx].getAllocFlags();
				int formerDocObjNumber = getNumOfObjects(0);
				Integer catalogKey = mPDFParsers[docIdx].getRootKey();
				Integer newCatalogKey = new Integer(catalogKey.intValue() + formerDocObjNumber);
				catalogKey = null;
				PDFObjectDictionary pdfObjDict = new PDFObjectDictionary(objStorage, objNumbers,
					mPDFParsers[docIdx].getReuseNumbers(), allocFlags);
				FormInfoCollector secondDocFormCollector = new FormInfoCollector(pdfObjDict, newCatalogKey);
				Hashtable fieldInfo = secondDocFormCollector.getFieldInfo();
				Enumeration fieldNames = fieldInfo.keys();
				while(fieldNames.hasMoreElements()){
					String fieldName = (String)fieldNames.nextElement();
					// Unnamed fields are skipped. A field name not yet in the target is registered
					// so that later documents can merge into it.
					if(fieldName != null && !"null".equalsIgnoreCase(fieldName)){
						Hashtable eachMasterFieldInfo = (Hashtable)mFieldInfo.get(fieldName);
						Hashtable eachSecondFieldInfo = (Hashtable)fieldInfo.get(fieldName);
						if(eachMasterFieldInfo == null){
							mFieldInfo.put(fieldName, eachSecondFieldInfo);
							continue;
						}
						//attach the widgets of the second field to the master field
						Integer fieldKey = (Integer)eachMasterFieldInfo.get("FieldKey");
						String fieldString = (String)mDestObjectStorage.get(fieldKey);
						FPFormField fpFormField = new FPFormField(fieldString);
						int fieldObjIdx = fieldString.indexOf("obj");
						String fieldRef = fieldString.substring(0, fieldObjIdx) + "R";
						Vector widgetKeys = (Vector)eachSecondFieldInfo.get("WidgetKeys");
						int widgetSize = widgetKeys.size();
						for(int x = 0; x < widgetSize; x++){
							Integer widgetKey = (Integer)widgetKeys.elementAt(x);
							String widgetString = (String)objStorage.get(widgetKey);
							FPAnnot fpAnnot = new FPAnnot(widgetString);
							// Each widget of a same-named field is reparented to the target field,
							// so both documents' widgets share one value.
							fpAnnot.setParent(fieldRef);
							objStorage.put(widgetKey, fpAnnot.toString());
							fpAnnot = null;
							int widgetObjIdx = widgetString.indexOf("obj");
							String widgetRef = widgetString.substring(0, widgetObjIdx) + "R";
							fpFormField.addKid(widgetRef);
							widgetString = null;
						}
						mDestObjectStorage.put(fieldKey, fpFormField.toString());
					}
				}
				newCatalogKey = null;
				fieldInfo = null;
				secondDocFormCollector = null;
			}catch(Exception exc){
				Logger.log(exc);
			}
		}

		void processFields(int docIdx){
			Hashtable objStorage = mPDFParsers[docIdx].getObjectStorage();
			try{
				Integer destRootKey = mPDFParsers[0].getRootKey();
				Integer destAcroFormKey = FormUtil.getAcroFormKey(destRootKey, new PDFObjectDictionary(mPDFParsers[0]));
				String acroformRef = null;
				int formerDocObjNumber = getNumOfObjects(0);
				Integer originalRootKey = mPDFParsers[docIdx].getRootKey();
				Integer rootKey = new Integer(originalRootKey.intValue() + formerDocObjNumber);
				String catalogString = (String)objStorage.get(rootKey);
				int acroformIdx = catalogString.indexOf("/AcroForm");
				if(acroformIdx == -1){
					return;
				}
				String acroformValue = FormUtil.getDictionary(acroformIdx + 9, catalogString);
				int dictIdx = acroformValue.indexOf("<<");
				if(dictIdx == -1){
					//the /AcroForm entry is a reference
					int rIdx = acroformValue.indexOf("R");
					if(rIdx == -1){
						return;
					}
					acroformRef = acroformValue;
					StringTokenizer token = new StringTokenizer(acroformRef);
					Integer acroformKey = new Integer(token.nextToken());
					acroformValue = (String)objStorage.get(acroformKey);
				}
				int fieldsIdx = acroformValue.indexOf("/Fields");
				if(fieldsIdx == -1){
					return;
				}
				if(destAcroFormKey == null){
					//the merged document has no /AcroForm yet, take the one of this document
					String destCatalogString = (String)mDestObjectStorage.get(destRootKey);
					StringBuffer destCatalogBuf = new StringBuffer(destCatalogString);
					// The /AcroForm entry is inserted just before the last ">>" of the
					// target catalog.
					int endDictIdx = destCatalogString.lastIndexOf(">>");
					if(acroformRef != null){
						// If the target has no AcroForm, it adopts this document's AcroForm
						// unchanged, either as a reference or as an inline dictionary.
						destCatalogBuf.insert(endDictIdx, "/AcroForm " + acroformRef + " ");
					}else{
						destCatalogBuf.insert(endDictIdx, "/AcroForm " + acroformValue + " ");
					}
					mDestObjectStorage.put(destRootKey, destCatalogBuf.toString());
					return;
				}
				String fieldsCollection = null;
				String fieldsArray = FormUtil.getArray(fieldsIdx + 7, acroformValue);
				if(fieldsArray != null){
					int bracketStIdx = fieldsArray.indexOf("[");
					if(bracketStIdx != -1){
						int bracketEdIdx = fieldsArray.indexOf("]");
						fieldsCollection = fieldsArray.substring(bracketStIdx + 1, bracketEdIdx).trim();
					}else{
						fieldsCollection = fieldsArray.trim();
					}
					// A field list shorter than 3 characters cannot hold even one reference such
					// as "1 0 R", so nothing is appended.
					if(fieldsCollection.length() < 3){
						return;
					}
				}
				//append the field references to the /Fields array of the merged document
				String destAcroformString = (String)mDestObjectStorage.get(destAcroFormKey);
				StringBuffer destAcroBuffer = new StringBuffer(destAcroformString);
				int destFieldsIdx = destAcroformString.indexOf("/Fields");
				if(destFieldsIdx == -1){
					int dblArrowStIdx = destAcroformString.indexOf("<<");
					destAcroBuffer.insert(dblArrowStIdx + 2, "/Fields [" + fieldsCollection + "] ");
				}else{
					StringTokenizer token = new StringTokenizer(destAcroformString.substring(destFieldsIdx + 7,
						destAcroformString.length()));
					if(token.nextToken().trim().startsWith("[")){
						int bracketEdIdx = destAcroformString.indexOf("]", destFieldsIdx);
						StringBuffer fieldsColBuffer = new StringBuffer();
						fieldsColBuffer.append(' ').append(fieldsCollection).append(' ');
						destAcroBuffer.insert(bracketEdIdx, fieldsColBuffer.toString());
						fieldsColBuffer = null;
					}else{
						// When /Fields is an indirect reference, that reference is wrapped
						// together with the new references in an inline array. The closing bracket
						// is inserted first, so the earlier index stays valid.
						int edIdx = destAcroformString.indexOf("R", destFieldsIdx + 7);
						StringBuffer fieldsColBuffer = new StringBuffer();
						fieldsColBuffer.append(' ').append(fieldsCollection).append(" ]");
						destAcroBuffer.insert(edIdx + 1, fieldsColBuffer.toString());
						destAcroBuffer.insert(destFieldsIdx + 7, " [");
						fieldsColBuffer = null;
					}
				}
				mDestObjectStorage.put(destAcroFormKey, destAcroBuffer.toString());
			}catch(Exception exc){
				Logger.log(exc);
			}
		}

		synchronized void writeOutput() throws Exception{
			// The merged document is always parser 0. All parsers are released after writing, so
			// the utility cannot write twice.
			PDFWriter pdfWriter = new PDFWriter(mPDFParsers[0]);
			if(mArgs.outputStream != null){
				pdfWriter.generate(mArgs.outputStream, true);
			}else if(mArgs.outputFile != null){
				try{
					FileOutputStream outStream = new FileOutputStream(mArgs.outputFile);
					pdfWriter.generate(outStream, true);
					// The file stream is closed only if generation succeeds. An IOException is
					// logged and thrown again.
					outStream.close();
				}catch(IOException ioe){
					Logger.log(ioe);
					throw ioe;
				}		
			}
			pdfWriter = null;
			//Free the parsers
			for(int i = 0; i < mPDFParsers.length; i++){
				if(mPDFParsers[i] != null){
					mPDFParsers[i].clean();
				}
			}
			mPDFParsers = null;
		}

		synchronized void processWithNoOut(int startNumber) throws Exception {
			try{
				Runtime runtime = Runtime.getRuntime();
                // Document 0 is the merge target and is already parsed. Each later document is
                // parsed, renumbered, linked under the target page tree, and copied in. Its parser
                // is then dropped to keep memory bounded.
                for(int i = startNumber; i < mInputLength; i++){
                    try{
                    if(mArgs.inputStreams != null){
                        mPDFParsers[i] =
                            new PDFParser(mArgs.inputStreams[i], mSkipEncrypted);
                    }else if(mArgs.inputFiles != null){
                        FileInputStream fis =
                            new FileInputStream(mArgs.inputFiles[i]);
                        mPDFParsers[i] =
                            new PDFParser(fis, mSkipEncrypted);
                        fis.close();
                    }else if(mArgs.inputObjs != null){
                    	if(mArgs.inputObjs[i] instanceof URL){
                    		URL url = (URL)mArgs.inputObjs[i];
                    		InputStream is = url.openStream();
                    		mPDFParsers[i] = new PDFParser(is, mSkipEncrypted);
                    		is.close();
                    	}else if(mArgs.inputObjs[i] instanceof File){
                    		File f = (File)mArgs.inputObjs[i];
                    		FileInputStream fis = new FileInputStream(f);
                    		mPDFParsers[i] = new PDFParser(fis, mSkipEncrypted);
                    		fis.close();
                    	}
                    }
                    if(mSkipEncrypted && mPDFParsers[i].isEncrypted()){
                    	mSkipped.add(new Integer(i));
                    	Logger.log(this, "Document #" + i + " is Encrypted. Skipping...", Logger.STATEMENT);
                    	deleteParser(i);
                    	continue;
                    }
                    // checkIfDupFields must run before replaceReference because it uses the
                    // document's original object numbers. mergeDupFields and processFields run
                    // afterwards and expect the shifted numbers.
                    if(mAreFields) {
                        checkIfDupFields(i);
                        replaceReference(i);
                        mergeDupFields(i);
                        processFields(i);
                    }else {
                        replaceReference(i);
                    }
                    if(mDoMergeCatalogDests){
                    	try{
                    		mergeCatalogDests(i);
                    	}catch(Throwable t){
                    		Logger.log("Named object for links are not merged properly.", Logger.ERROR);
                    		Logger.log(t, Logger.ERROR);
                    	}
                    }
                    // linkPages, removeCatalog and consolidate all compute keys from
                    // getNumOfObjects(0). They must run before consolidate grows the target's
                    // object list, or the offset would no longer match replaceReference.
                    linkPages(i);
                    removeCatalog(i);
                    consolidate(i);
                    deleteParser(i);
                    if(Logger.isEnabled(Logger.EVENT)){
                        Logger.log((i + 1) + "th "+ "document is merged", Logger.EVENT);
                        // Defragmenting the merged parser only happens when log level 3 is
                        // enabled.
                        mPDFParsers[0].defragment(mTempFileMaxSize);
                    }
                }catch(Exception exc){
                    Logger.log(exc, Logger.STATEMENT);
                    // Any failure for one document aborts the whole merge. The message uses a
                    // 1-based document number.
                    throw new Exception("Document #" + (i + 1) + " looks corrupted.");
                }
            }
            if(mRemoveExistingOutlines){
            	removeExistingOutlines();
            }
        }catch(Exception exc){
        	//clean the first parser as well
        	if(mPDFParsers != null && mPDFParsers[0] != null){
				mPDFParsers[0].clean();
        	}
        	throw exc;
        }
		}
		
		void deleteParser(int docIdx){
			mPDFParsers[docIdx].clean();
			mPDFParsers[docIdx] = null;
		}

		void deleteRestParsers(){
			if(mPDFParsers == null) return;
			for(int length = mPDFParsers.length, i = 1; i < length; i++){
				if(mPDFParsers[i] != null)
				mPDFParsers[i].clean();
				mPDFParsers[i] = null;
			}
		}
		
		void process()throws Exception{
			processWithNoOut(1);
			writeOutput();
		}
	}

	/**
	 * Exactly one group of inputs is expected to be set. getPDFUtility checks them in the order
	 * streams, files, objects, parsers.
	 */
	class ArgumentStorage{
		public InputStream[] inputStreams = null;
		public OutputStream outputStream = null;
		public File[] inputFiles = null;
		public File outputFile = null;
		public Object[] inputObjs = null;
		public PDFParser[] pdfParsers = null;
	}
}
