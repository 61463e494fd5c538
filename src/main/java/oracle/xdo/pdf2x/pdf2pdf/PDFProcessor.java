/*
 * Merges PDF documents into one output PDF, one document per addDocument call, shifting each
 * input's object numbers by a running offset so objects from different inputs never collide. For
 * each input, a PDFReader feeds every object to a DocMergeObjectHandler. The handler renumbers the
 * object, hangs the document's page tree under the first document's Pages node, merges AcroForm
 * fields by name, and stamps watermarks and page numbers onto each page. The first addDocument
 * creates the writer, its security and the page-number font objects, so security and page-number
 * settings must be made before it. close() then writes the merged fields, outline root,
 * destinations, Pages node and catalog, and closes the writer.
 */
package oracle.xdo.pdf2x.pdf2pdf;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;

import oracle.xdo.common.MetaInfo;
import oracle.xdo.common.io.IOUtil;
import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.security.PDFPermissions;
import oracle.xdo.common.security.PDFStandardSecurity;
import oracle.xdo.pdf2x.pdf.parser.PDFFile;
import oracle.xdo.pdf2x.pdf.parser.PDFParser;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFCatalog;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNull;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFRef;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFString;
import oracle.xdo.pdf2x.pdf.reader.PDFObjectHandler;
import oracle.xdo.pdf2x.pdf.reader.PDFReader;
import oracle.xdo.pdf2x.pdf.writer.PDFWriter;
import oracle.xdo.pdf2x.pdf.writer.PDFWriterProps;
import oracle.xdo.pdf2x.pdf2pdf.util.PDF2PDFUtils;
import oracle.xdo.pdf2x.pdf2pdf.util.PDFPageContent;
import oracle.xdo.template.pdf.font.FontController;
import oracle.xdo.template.pdf.util.FPUtil;
import oracle.xdo.template.pdf.util.FormUtil;
import oracle.xdo.template.pdf.util.VersionUtil;

public class PDFProcessor {

	/**
	 * Destination of the merged PDF; close() closes it itself only when it was opened by
	 * setOutput(File).
	 */
	private OutputStream mOut = null;
	private String mOutputFile = null;
	private PDFWriter mWriter = null;
	/**
	 * Running object-number offset: each input's object numbers are shifted by it, and after each
	 * document it advances to the last number that document's handler allocated.
	 */
	private int mObjNoOffset = 0;
	/**
	 * Index of the document being processed; it is pre-incremented in processDocument, so the
	 * first document is 0.
	 */
	private int mDocNo = -1;
	private String mTmpDir = System.getProperty("java.io.tmpdir");
	/**
	 * Catalog of the first document, reused as the catalog of the merged output.
	 */
	private PDFDictionary mRoot;
	/**
	 * Pages node of the first document; every later document's Pages node becomes one of its kids.
	 */
	private PDFDictionary mPages;
	/**
	 * Name destinations merged from each catalog; only filled when pdf_merge_dests is true.
	 */
	private PDFDictionary mDests;
	private PDFDictionary mAcroForm;
	/**
	 * Root of the generated outline, created by the first addDocumentOutline call that has a title
	 * and a first page.
	 */
	private PDFDictionary mOutlines;
	/**
	 * Most recent outline item; it is held back from the writer until the next item sets its /Next
	 * or close() runs.
	 */
	private PDFDictionary mLastOutlineItem;
	private int mOutlineItemCount = 0;
    /**
     * Zero-based count of pages processed across all documents; watermark targets and the
     * page-number start index are compared against it.
     */
    private int mPageIdx = 0;
	private HashSet<String> mAllFontNames = null;
    private HashSet<String> mAllImageNames = null;
	/**
	 * Merged top-level form fields keyed by their /T text; close() writes them all and builds the
	 * /Fields array from them.
	 */
	private HashMap<String, PDFDictionary> mFields = null;
    /**
     * Font substitution properties, loaded in the constructor and extended by font-substitute
     * settings.
     */
    private Properties mFontSubProps = null;
	/**
	 * Security and encryption settings collected by setConfig; it stays null when none are given,
	 * which leaves the output unencrypted.
	 */
	private Properties mSecurityTable = null;
	/**
	 * When false, /AcroForm is removed from the merged catalog and no fields are merged.
	 */
	private boolean mAreFields = true;
	private boolean mMergeCatalogDests = false;
	private boolean mRemoveExistingOutlines = false;
	private boolean mHideBIPVersionNumber = false;
	private String mMergedDocTitle = null;
	private boolean mCreateDocOutline = false;
    /**
     * Single watermark built by the setXxxWatermark setters; it is used only when setWatermarks
     * was never given an array.
     */
    private Hashtable mWatermarkTable = null;
    /**
     * Watermarks from setWatermarks; when non-null they replace mWatermarkTable, and null entries
     * are skipped.
     */
    private Hashtable[] mWatermarkTables = null;
	/**
	 * Page-number settings; while it is null, no page numbers are drawn.
	 */
	private FontStruct mFontStruct = null;
	/**
	 * Page-number settings resolved on the first document, including the font object key; null
	 * means page numbering is off.
	 */
	private Hashtable<String, Object> mPageNumberTable = null;
	/**
	 * Number printed on the next stamped page; it advances only on pages that actually get a
	 * number.
	 */
	private int mPageNumber = 0;
	/**
	 * Font resource names mapped to font object references, added to each page's resources before
	 * its text is drawn.
	 */
	private HashMap<String, PDFRef> mUsedFontStorage = null;
	/**
	 * Shared content streams holding " q " and " Q ", placed around a page's original content so
	 * its graphics state cannot affect the appended page-number text.
	 */
	private PDFRef mRef_q = null;
	private PDFRef mRef_Q = null;

    private FontController mFontFactory = null;

    // Watermark table keys
	public static final String WATERMARK_TEXT_DEFAULT = "bg.text.default.value";
	public static final String WATERMARK_TEXT = "bg.text.value";
	public static final String WATERMARK_POSITION = "bg.text.start.pos";
	public static final String WATERMARK_ANGLE	= "bg.text.angle";
	public static final String WATERMARK_COLOR	= "bg.text.color";
	public static final String WATERMARK_TO = "bg.where";
	public static final String WATERMARK_FONT = "BaseFontName";
	public static final String WATERMARK_FONT_SIZE = "FontSize";
	/**
	 * Keys used only inside mPageNumberTable.
	 */
	private static final String PAGE_NUMBER_POSITION = "PageNumberPosition";
	private static final String PAGE_NUMBER_POSITION_XOFFSET = "PageNumberPositionXOffset";
	private static final String PAGE_NUMBER_POSITION_YOFFSET = "PageNumberPositionYOffset";

	private static final int PAGENUM_POS_DEFAULT_XOFFSET = 18; /** 1/4 inch */
	private static final int PAGENUM_POS_DEFAULT_YOFFSET = 18; /** 1/4 inch */

	/**
	 * Page-number settings kept as strings until processDocument builds the table; posX "0" means
	 * no explicit coordinates, and an offset of -1 means the 18-point default.
	 */
	private class FontStruct
	{
		public String posX = "0";
		public String posY = "0";
		public String adobeType1FontName = "Helvetica";
		public float fontSize = 8;
		public String initialValue = "1";
		public String startPageIdx = "0";
		public PageNumberPosition pos = null;
		public int xOffset = -1;
		public int yOffset = -1;
	}

	/**
	 * Order matters: setPageNumberPosition(int) indexes values(), and getPageNumberPosition treats
	 * ordinals below 3 as top positions.
	 */
	public enum PageNumberPosition {

		TOP_LEFT, TOP_CENTER, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;
	}
    
	/**
	 * Receives every object of one input document from the PDFReader and writes renumbered copies
	 * to the shared writer; a new handler is made for each document. The first object delivered is
	 * taken to be the catalog.
	 */
	private class DocMergeObjectHandler implements PDFObjectHandler {
		private PDFWriter mWriter = null;
		/**
		 * Counts objects delivered; the value 0 marks the catalog.
		 */
		private int mObjCount = 0;
		private PDFDictionary mDocRoot = null;
		/**
		 * Renumbered reference to this document's Pages node, used to recognise it when it
		 * arrives.
		 */
		private PDFRef mDocPagesRef = null;
		private PDFDictionary mDocPages = null;
		private PDFDictionary mDocDests = null;
		private PDFRef mDocDestsRef = null;
		/**
		 * Renumbered references to the document's leaf pages, in page-tree order; a LinkedHashSet
		 * keeps that order for getPages().
		 */
		private LinkedHashSet<PDFRef> mDocPageList = null;
		/**
		 * Allocator for objects this handler creates; it starts past the renumbered range, so new
		 * numbers come after every shifted original.
		 */
		private int mDocObjNoOffset = 0;
		/**
		 * Renumbered references already written or inlined; object() returns early when the reader
		 * reaches one, so it is not written twice.
		 */
		private HashSet<PDFRef> mProcessedObjs = null;
		private PDFRef mDocOutlinesRef = null;
		private PDFDictionary mDocOutlines = null;

		/**
		 * Assigns the outer mObjNoOffset, since the handler has no field of that name, and
		 * replaceReference and getPageList read it. For example, offset 50 and 30 objects give a
		 * first new object number of 81.
		 */
		public DocMergeObjectHandler(PDFWriter writer, int numObjects, int objNoOffset) {
			mWriter = writer;
			mObjNoOffset = objNoOffset;
			mDocPageList = new LinkedHashSet<PDFRef>();
			mDocObjNoOffset = objNoOffset + numObjects;
			mProcessedObjs = new HashSet<PDFRef>();
		}

		/**
		 * Rewrites one object and decides whether and how to write it. The catalog, this
		 * document's Pages node, the destinations dictionary, pages, processed objects and the
		 * outline root each get their own branch; everything else falls through to a plain write.
		 */
		@Override
		public void object(PDFObject obj, PDFObject parentObj, String parentKey) throws IOException {    
			PDFObject modObj = replaceReference(obj);
			Logger.log(obj.getObjectNo() + " " + obj.getGenerationNo() + " --> " + modObj.getObjectNo() + " " + modObj.getGenerationNo(), Logger.STATEMENT);
			PDFRef modObjRef = modObj.createReference();
			// The catalog is never written here: the first document's catalog is written by
			// close() through setRoot, and later catalogs are dropped after their parts are taken.
			if (mObjCount++ == 0) {
				mDocRoot = (PDFDictionary)modObj;
				mDocPagesRef = (PDFRef)mDocRoot.get("/Pages", false);
				// Only the first document's catalog becomes the merged root.
				if (mRoot == null) {
					mRoot = mDocRoot;
					if (!mAreFields) {
						mRoot.remove("/AcroForm");
                	}
				}
				PDFObject outlines = mDocRoot.get("/Outlines", false);
				if (outlines != null) {
					if (mRemoveExistingOutlines) {
						mDocRoot.remove("/Outlines");
					} else if (mCreateDocOutline && (outlines instanceof PDFRef)) {
						mDocOutlinesRef = (PDFRef)outlines;
					}
				}
				if (mAreFields) {
					PDFObject acroform = obj.get("/AcroForm", false);
					if (acroform != null) {
						// An indirect AcroForm is inlined into the catalog copy and its reference
						// is marked processed, so the original object is skipped when the reader
						// reaches it.
						if (acroform instanceof PDFRef) {
	                        	acroform = obj.get("/AcroForm", true);
	                            	mergeFormFields((PDFDictionary)acroform);
	                            	acroform = replaceReference(acroform);
	                            	mProcessedObjs.add(acroform.createReference());
	                            	mDocRoot.put("/AcroForm", acroform);
	                    	} else {
	                        	mergeFormFields((PDFDictionary)acroform);
	                        	acroform = replaceReference(acroform);
	                    	}
						// Only the first AcroForm found is kept on the merged root; later
						// documents contribute just their fields through mergeFormFields.
						if (mRoot.get("/AcroForm", false) == null) {
							mRoot.put("/AcroForm", acroform);
						}
					}
				}
				PDFObject modDests = modObj.get("/Dests", false);
				if (modDests != null) {
					// An indirect /Dests is caught when its object arrives; a direct one is taken
					// now.
					if (modDests instanceof PDFRef) {
						mDocDestsRef = (PDFRef)modDests;
					} else if (modDests instanceof PDFDictionary) {
						mDocDests = (PDFDictionary)modDests;
					}
				}
				return;
			} else if (mDocPages == null && modObjRef.equals(mDocPagesRef)) {
				mDocPages = (PDFDictionary)modObj;
				getPageList((PDFArray)obj.get("/Kids", true));
				if (mPages == null) {
					mPages = mDocPages;
					return;
				}else {
					mDocPages.put("/Parent", mPages.createReference());
					PDFArray kids = (PDFArray)mPages.get("/Kids", true);
					kids.addObject(mDocPages.createReference());
					mPages.put("/Kids", kids);
					PDFNumber count = (PDFNumber)mPages.get("/Count", true);
					PDFNumber count2 = (PDFNumber)mDocPages.get("/Count", true);
					mPages.put("/Count", String.valueOf(count.getIntValue() + count2.getIntValue()));
				}
			} else if (mDocDestsRef != null && mDocDestsRef.equals(modObjRef)) {
				mDocDests = (PDFDictionary)modObj;
				mDocDestsRef = null;
				if (mMergeCatalogDests) {
					return;
				}
			} else if (modObj.isDictionary() && mDocPageList.contains(modObjRef)) {
				Logger.log("Page object: " + modObj.getObjectNo() + " " +modObj.getGenerationNo(), Logger.STATEMENT);
				PDFDictionary modPage = (PDFDictionary)modObj;
				PDFArray coords = getPageCropBoxCoords(modPage) ;
				
				// Width and height come from the box as x2 - x1 and y2 - y1; for example, [0 0 612
				// 792] gives 612 by 792.
				float pageWidth =
                    new Double(((PDFNumber)coords.elemetAt(2,false)).getValue() -
							((PDFNumber)coords.elemetAt(0,false)).getIntValue()).floatValue();
                float pageHeight =
                                new Double(((PDFNumber)coords.elemetAt(3,false)).getValue() -
                                        ((PDFNumber)coords.elemetAt(1,false)).getIntValue()).floatValue();
				int pageRotate = 0;
				PDFNumber rotateObj = (PDFNumber)modPage.get("/Rotate", false);
				if (rotateObj != null) {
					pageRotate = rotateObj.getIntValue();
				}
				// Contents and annotations are made direct on the copy so new content streams can
				// be appended to this page alone.
				makeContentArray((PDFDictionary)obj, modPage);
				makeDirectObject((PDFDictionary)obj, modPage, "/Annots");
				PDFObject resources = modPage.get("/Resources", false);
				// A page with no /Resources of its own gets the nearest ancestor's copied onto it,
				// so the stamping below has a dictionary on the page to add to.
				if (resources == null) {
					PDFObject inherited = getInheritedResources((PDFDictionary)obj);
					if (inherited != null) {
						((PDFDictionary)obj).put("/Resources", inherited);
						resources = replaceReference(inherited);
						modPage.put("/Resources", resources);
					}
				}
				// Indirect resources are written here with the stamping additions. If an earlier
				// page already claimed the same resource object, this page gets a copy under a new
				// number, so each page's additions stay apart.
				if (resources instanceof PDFRef) {
					PDFDictionary origResDict = (PDFDictionary)obj.get("/Resources", true);
					PDFDictionary modResDict = (PDFDictionary)replaceReference(origResDict);
					if (mProcessedObjs.contains(resources)) {
						PDFRef newResObjRef = new PDFRef(++mDocObjNoOffset, 0);
						modResDict.setObjectNo(newResObjRef.getRefObjectNo());
						modResDict.setGenerationNo(0);
						modPage.put("/Resources", newResObjRef);
					} else {
						mProcessedObjs.add((PDFRef)resources);
					}
					// The font, XObject and ExtGState subdictionaries are inlined so added entries
					// land in this page's copy only.
					makeDirectObject(origResDict, modResDict, "/Font");
					makeDirectObject(origResDict, modResDict, "/XObject");
					makeDirectObject(origResDict,modResDict,"/ExtGState");
					
					addWatermark(modPage, modResDict);
					addPageNumber(modPage, modResDict, pageWidth, pageHeight, pageRotate);					
					mWriter.addObject(modResDict);
					
				} else {
					PDFDictionary origResDict = (PDFDictionary)obj.get("/Resources", true);
					makeDirectObject(origResDict, (PDFDictionary)resources, "/Font");
					makeDirectObject(origResDict, (PDFDictionary)resources, "/XObject");
					makeDirectObject(origResDict, (PDFDictionary)resources, "/ExtGState");
					
					addWatermark(modPage, (PDFDictionary)resources);
					addPageNumber(modPage, (PDFDictionary)resources, pageWidth, pageHeight, pageRotate);
				}
				// Incremented after stamping, so the first page of the merged output is index 0
				// during its own stamping.
				mPageIdx++;
			} else if (mProcessedObjs.contains(modObjRef)) {
				return;
			} else if (mDocOutlinesRef != null && mDocOutlinesRef.equals(modObjRef)) {
				if (modObj instanceof PDFDictionary) {
					mDocOutlines = (PDFDictionary)modObj;
				}
				return;
			}
			// Stream bodies are read through the PDFStream and rewritten with /Length pointing to
			// a newly allocated indirect number object, which is written right after the stream.
			if (obj instanceof PDFStream) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				IOUtil.readWrite(((PDFStream)obj).getInputStream(), bout);
				PDFNumber lenObj = new PDFNumber("0");
				PDFRef lenObjRef = new PDFRef(++mDocObjNoOffset, 0);
				lenObj.setObjectNo(lenObjRef.getRefObjectNo());
				lenObj.setGenerationNo(0);
				((PDFDictionary)modObj).addObject(new PDFName("/Length"), lenObjRef);
				PDFStream stream = new PDFStream((PDFDictionary)modObj, bout.toByteArray());
				mWriter.addObject(stream);
				mWriter.addObject(lenObj);
			} else {
				mWriter.addObject(modObj);
			}
			obj = null;
			modObj = null;
			modObjRef = null;
		}

		/**
		 * Makes /Contents an array on the modified page. A single referenced stream is wrapped in
		 * a one-element array; a referenced array is inlined and its reference is marked
		 * processed. Direct contents are left unchanged.
		 */
		private void makeContentArray(PDFDictionary page, PDFDictionary modPage) throws IOException {
			PDFObject obj = page.get("/Contents", false);
			if ((obj != null) && (obj instanceof PDFRef)) { 
				PDFObject content = ((PDFRef)obj).getObject();
				if (content instanceof PDFStream) {
					PDFArray contArray = new PDFArray();
					contArray.addObject(modPage.get("/Contents", false));
					modPage.put("/Contents", contArray);
				} else if (content instanceof PDFArray) {
					PDFArray contArray = (PDFArray)replaceReference(content);
					modPage.put("/Contents", contArray);
					mProcessedObjs.add(contArray.createReference());
				}
			}
		}

		/**
		 * Replaces an indirect entry in modDict with a renumbered direct copy of the object it
		 * points to; direct entries are left unchanged.
		 */
		private void makeDirectObject(PDFDictionary origDict, PDFDictionary modDict, String key) throws IOException {
			PDFObject ref = origDict.get(key, false);
			if ((ref != null) && (ref instanceof PDFRef)) {
				PDFObject mod = replaceReference(origDict.get(key, true));
				modDict.put(key, mod);
			}
		}

		/**
		 * Walks up the /Parent chain, starting with the page itself, and returns the first
		 * /Resources found, not yet renumbered, or null when no node has one.
		 */
		private PDFObject getInheritedResources(PDFDictionary page) throws IOException {
			PDFDictionary node = page;
			while (node != null) {
				PDFObject res = node.get("/Resources", false);
				if (res != null) {
					return res;
				}
				node = (PDFDictionary)node.get("/Parent", true);
			}
			return null;
		}

		/**
		 * Last object number this handler allocated; processDocument makes it the offset for the
		 * next document.
		 */
		public int getNextObjectNoOffset() {
			return mDocObjNoOffset;
		}

		/**
		 * Merges this document's top-level fields into mFields by /T. The first field with a name
		 * and no kids gets a new parent holding /T /FT /DA /TU /Ff /V, and the widget becomes its
		 * kid. A later field with the same name is stripped of those keys and appended as another
		 * kid, so same-named fields in different documents share one value.
		 */
		private void mergeFormFields(PDFDictionary acroform) throws IOException {
			PDFArray fields = (PDFArray)acroform.get("/Fields", true);
			for (int i = 0; i < fields.size(); i++) {
				PDFDictionary field = (PDFDictionary)fields.elemetAt(i, true);
				PDFDictionary modField = (PDFDictionary)replaceReference(field);
				mProcessedObjs.add(modField.createReference());
				String t = modField.get("/T", false).toString();
				PDFDictionary parentField = mFields.get(t);
				if (parentField != null) {
					PDFArray kids = (PDFArray)parentField.get("/Kids", false);
					kids.addObject(modField.createReference());
					modField.remove("/FT");
					modField.remove("/T");
					modField.remove("/TU");
					modField.remove("/Ff");
					modField.remove("/V");
					modField.put("/Parent", parentField.createReference());
					mProcessedObjs.add(modField.createReference());
					mWriter.addObject(modField);
				} else {
					PDFObject kids = null;
					if ((kids = field.get("/Kids", false)) == null) {
						PDFDictionary newField = new PDFDictionary();
						newField.setObjectNo(++mDocObjNoOffset);
						newField.setGenerationNo(0);
						newField.put("/T", t);
						newField.put("/FT", modField.get("/FT", false));
						newField.put("/DA", modField.get("/DA", false));
						newField.put("/TU", modField.get("/TU", false));
						newField.put("/Ff", modField.get("/Ff", false));
						newField.put("/V", modField.get("/V", false));
						PDFArray newKids = new PDFArray();
						newKids.addObject(modField.createReference());
						newField.put("/Kids", newKids);
						mFields.put(t, newField);
						modField.remove("/T");
						modField.remove("/FT");
						modField.remove("/TU");
						modField.remove("/Ff");
						modField.remove("/V");
						modField.put("/Parent", newField.createReference());
						mWriter.addObject(modField);
						mProcessedObjs.add(modField.createReference());
					} else {
						if (kids instanceof PDFRef) {
							PDFObject modKids = replaceReference(kids);
							mProcessedObjs.add((PDFRef)modKids);
							kids = field.get("/Kids", true);
							modField.put("/Kids", replaceReference(kids));
						}
						mFields.put(t, modField);
					}
				}
			}
		}


		/**
		 * Draws mPageNumber on pages whose index has reached the start index. Text is positioned
		 * in the page's upright view and then rotated back into page space. For example, rotate
		 * -90 normalises to 270: width and height swap, and the text matrix becomes "0 -1 1 0".
		 */
		private void addPageNumber(PDFDictionary page, PDFDictionary resources, float pageWidth, float pageHeight, int rotate)
				throws IOException {
			if (mPageNumberTable != null) {
				String baseFontName = (String)mPageNumberTable.get(WATERMARK_FONT);
				float fontSize = 0;
                // The size is a Float when set by processDocument; an Integer is also accepted.
                Object fontSizeV = mPageNumberTable.get(WATERMARK_FONT_SIZE);
                	if(fontSizeV instanceof Float)
                    		fontSize = ((Float)fontSizeV).floatValue();
                	else
                    		fontSize = (float)((Integer)fontSizeV).intValue();

				String fontName = (String)mPageNumberTable.get("FontName");
				Integer fontKey = (Integer)mPageNumberTable.get("FontKey");
				String fontCmd = PDF2PDFUtils.getFontRef(mPageNumberTable);
				mUsedFontStorage.put(fontName, new PDFRef(fontKey.intValue(),0));
		
				float fieldLength = mFontFactory.getTextWidth(baseFontName, Integer.toString(mPageNumber), fontSize);
				float ascent = mFontFactory.getAscent(baseFontName, fontSize);
				mFontFactory.getDescent(baseFontName, fontSize);

				String[] startPos = (String[])mPageNumberTable.get("pageNumberStartPos");
				PageNumberPosition pageNumberPos = (PageNumberPosition)mPageNumberTable
	                                                .get(PAGE_NUMBER_POSITION);

				if (mPageIdx >= Integer.parseInt(mFontStruct.startPageIdx)) {
					PDF2PDFUtils.addFontInfoToResources(mUsedFontStorage, page, resources);
					
					PDFPageContent newContents = new PDFPageContent();
					newContents.addContent("q");
					
					newContents.beginText();
					newContents.addContent(fontCmd);
					
					String[] coord = null;
					float xPos = 0, yPos = 0;
					
					StringBuffer buf = new StringBuffer();
					
					int ir = (360+rotate) % 360;
					
					float pw=0,ph=0;
					if ((ir == 90) || (ir == 270)) {
						pw = pageHeight;
						ph = pageWidth;

						int xOffset = PAGENUM_POS_DEFAULT_XOFFSET;
						if (mPageNumberTable.get(PAGE_NUMBER_POSITION_XOFFSET) != null) {
	                                xOffset = (Integer)mPageNumberTable.get(PAGE_NUMBER_POSITION_XOFFSET);
	                        }

						int yOffset = PAGENUM_POS_DEFAULT_YOFFSET;
						if (mPageNumberTable.get(PAGE_NUMBER_POSITION_YOFFSET) != null) {
	                                yOffset = (Integer)mPageNumberTable.get(PAGE_NUMBER_POSITION_YOFFSET);
                       		}

						// Explicit coordinates take precedence over a named position. y is held
						// top-down here (yPos = ph - posY) and flipped back as ph - yPos, so posY
						// ends up as the baseline measured from the bottom; for example, ph 792
						// and posY 36 give yPos 756 and a baseline at 36.
						if (startPos != null) {
                                                	xPos = Float.parseFloat(startPos[0]);
                                                	yPos = ph - Float.parseFloat(startPos[1]);
                                                        
                                                        } else if (pageNumberPos != null) {
	                                        float[] pos = getPageNumberPosition(pw, ph, fieldLength,
                                                        ascent, pageNumberPos, xOffset, yOffset);
                                                	xPos = pos[0];
                                                	yPos = pos[1];
                                        }
						
						// The rectangle's corners are listed so that rotating by -ir below puts
						// pos[0], pos[1] at the text start in unrotated page space; the matching
						// text-matrix rotation is appended first.
						if (ir == 90) {
							coord = new String[] { Float.toString(xPos), Float.toString(ph-(yPos-ascent)), 
									Float.toString(xPos+fieldLength), Float.toString(ph-yPos)};
							buf.append("0 1 -1 0 ");	
						} else {
							coord = new String[] { Float.toString(xPos+fieldLength), Float.toString(ph-yPos), 
									Float.toString(xPos), Float.toString(ph-(yPos-ascent))};
							buf.append("0 -1 1 0 ");	
						}
					} else {
						ph = pageHeight;
						pw = pageWidth;

						int yOffset = PAGENUM_POS_DEFAULT_YOFFSET;
						if (mPageNumberTable.get(PAGE_NUMBER_POSITION_YOFFSET) != null) {
	                                yOffset = (Integer)mPageNumberTable.get(PAGE_NUMBER_POSITION_YOFFSET);
                        	}

						int xOffset = PAGENUM_POS_DEFAULT_XOFFSET;
						if (mPageNumberTable.get(PAGE_NUMBER_POSITION_XOFFSET) != null) {
	                                xOffset = (Integer)mPageNumberTable.get(PAGE_NUMBER_POSITION_XOFFSET);
                        	}

						if (startPos != null) {
                                                	xPos = Float.parseFloat(startPos[0]);
                                                	yPos = ph - Float.parseFloat(startPos[1]);
                                        	} else if(pageNumberPos != null) {
                                                	float[] pos = getPageNumberPosition(pw, ph, fieldLength,
                                                        ascent, pageNumberPos, xOffset, yOffset);
                                                	xPos = pos[0];
                                                	yPos = pos[1];
                                        	}
						if (ir == 180) {
							coord = new String[] { Float.toString(xPos+fieldLength), Float.toString(ph-(yPos-ascent)), 
									Float.toString(xPos), Float.toString(ph-yPos)};
							buf.append("-1 0 0 -1 ");				
						} else {			
							coord = new String[] { Float.toString(xPos), Float.toString(ph-yPos), 
									Float.toString(xPos+fieldLength), Float.toString(ph-(yPos-ascent))};
							buf.append("1 0 0 1 ");	
						}
					}

					// pos[0] and pos[1] become the translation part of the Tm matrix, after the x
					// adjustment from FormUtil.getXPosition.
					String[] pos = FormUtil.rotateRect(coord, pw, ph, -ir);
					
					float startX = FormUtil.getXPosition(Integer.toString(mPageNumber), fontSize, baseFontName,
                                                        		 fieldLength, 1, mFontFactory);
					 startX += VersionUtil.parseFloat(pos[0]);
                                        
					buf.append(startX + " " + pos[1] + " Tm\r");
					
					buf.append("(" + Integer.toString(mPageNumber) + ") Tj\r");
					newContents.addContent(buf.toString());
					newContents.endText();
					newContents.addContent("Q");
					// Numbers advance only on stamped pages, so pages before the start index do
					// not use up a number.
					mPageNumber++;

					//Set new Contents Stream			
					PDFStream newContentStream = newContents.getStream();					

	                // The new stream takes the next number from this document's allocator.
	                newContentStream.setObjectNo(++mDocObjNoOffset);
					newContentStream.setGenerationNo(0);
					mWriter.addObject(newContentStream);
					
					//Append the new Contents to Page's Contents
					PDFObject contentsObj = page.get("/Contents", false);
					// Contents become [q, original..., Q, number]; for example, [c1 c2] becomes
					// [qref c1 c2 Qref new].
					if (contentsObj instanceof PDFArray){
	              		((PDFArray)contentsObj).addObject(0,mRef_q);
	              		((PDFArray)contentsObj).addObject(mRef_Q);
						((PDFArray)contentsObj).addObject(newContentStream.createReference());
					}	
					else{
						PDFArray contentArray = new PDFArray();
						contentArray.addObject(mRef_q);
						contentArray.addObject(contentsObj);
						contentArray.addObject(mRef_Q);
						contentArray.addObject(newContentStream.createReference());
	                	page.put("/Contents",contentArray); 							
					}
					page = null;
					newContents = null;
				}
			}
		}

		/**
		 * Returns the text start for a named position in top-down coordinates. Top positions put
		 * the baseline at yOffset + ascent from the top, and bottom positions at yOffset from the
		 * bottom. For example, BOTTOM_CENTER on a 612-wide page with a 10-point-wide number gives
		 * x = 306 - 5 = 301 and y = ph - 18 with the default offset.
		 */
		private float[] getPageNumberPosition(float pw, float ph, float fieldLength,
                                        float ascent, PageNumberPosition pageNumberPos, int xOffset, int yOffset) {

			float xPos = 0;
			float yPos = 0;
			if (pageNumberPos != null) {
				if (pageNumberPos.ordinal() < 3) {
					yPos = yOffset + ascent;
				} else {
					yPos = ph - yOffset;
				}
				switch (pageNumberPos) {
				case TOP_LEFT: case BOTTOM_LEFT:
					xPos = xOffset;
					break;
				case TOP_CENTER: case BOTTOM_CENTER:
					xPos = pw/2 - fieldLength/2;
					break;
				case TOP_RIGHT: case BOTTOM_RIGHT:
					xPos = pw - xOffset - fieldLength;
				}
			}
			return new float[] { xPos, yPos };
		}

		/**
		 * Records the page's font names, applies configured font substitutions, then stamps each
		 * watermark from setWatermarks, or else the single table if it has entries. The helpers
		 * allocate objects and return the advanced allocator, which must be stored back each time.
		 */
		private void addWatermark(PDFDictionary page, PDFDictionary resources)
				throws IOException {
			PDFDictionary font = (PDFDictionary)resources.get("/Font", false);
			if (font != null) {
				mAllFontNames.addAll(Collections.list(font.keys()));
			}
			mDocObjNoOffset = PDF2PDFUtils.mapFontFromConfig(mFontFactory, mFontSubProps, mDocObjNoOffset, mAllFontNames);

			//Insert watermark
			if (mWatermarkTables != null ) {
				int size = mWatermarkTables.length;
				for (int j = 0; j < size; j++) {
					if ( mWatermarkTables[j] != null ) {
						mDocObjNoOffset = PDF2PDFUtils.setWaterMark(mWatermarkTables[j], page,
								mPageIdx, resources, mAllFontNames, mFontFactory,
								mAllImageNames, mUsedFontStorage, mWriter, mDocObjNoOffset);
					}
				}
			}
			else if (mWatermarkTable.size() > 0)
				mDocObjNoOffset = PDF2PDFUtils.setWaterMark(mWatermarkTable, page,
						mPageIdx, resources, mAllFontNames, mFontFactory,
						mAllImageNames, mUsedFontStorage, mWriter, mDocObjNoOffset);
		}

		/**
		 * Recurses through intermediate /Pages nodes and records leaves with their numbers shifted
		 * by the outer offset, so they match the renumbered references seen in object().
		 */
		private void getPageList(PDFArray pages) throws IOException {
			for (int i = 0; i < pages.size(); i++) {
				PDFDictionary dict = (PDFDictionary)pages.elemetAt(i, true);
				if ("/Pages".equals(dict.get("/Type", true).toString())) {
					getPageList((PDFArray)dict.get("/Kids", true));
				} else {
					mDocPageList.add(new PDFRef(null, dict.getObjectNo() + mObjNoOffset, dict.getGenerationNo()));
				}
			}
		}

		/**
		 * Leaf page references in tree order; the first one is the destination of the document's
		 * outline item.
		 */
		public PDFRef[] getPages() {
			return mDocPageList.toArray(new PDFRef[0]);
		}

		public PDFDictionary getDests() {
			return mDocDests;
		}

		public PDFDictionary getOutlines() {
			return mDocOutlines;
		}

		/**
		 * Deep-copies obj, shifting every object number and reference by the document's offset
		 * while keeping generation numbers. A direct object, whose number is 0 or less, gets -1.
		 * For example, at offset 40, object 12 becomes 52 and "7 0 R" becomes "47 0 R".
		 */
		private PDFObject replaceReference(PDFObject obj) throws IOException {
			int newObjNo = -1;
			int objNo = obj.getObjectNo();
			if (objNo > 0) {
				newObjNo = objNo + mObjNoOffset;
			}
			if (obj instanceof PDFDictionary) {
				PDFDictionary newDict = new PDFDictionary(null);
				newDict.setObjectNo(newObjNo);
				newDict.setGenerationNo(obj.getGenerationNo());
				PDFDictionary dict = (PDFDictionary)obj;
				Enumeration<String> keys = dict.keys();
				while (keys.hasMoreElements()) {
					String name = keys.nextElement();
					PDFObject val = dict.get(name, false);
					newDict.put(name, replaceReference(val));
				}
				return newDict;
			} else if (obj instanceof PDFArray) {
				PDFArray newArray = new PDFArray(null);
				newArray.setObjectNo(newObjNo);
				newArray.setGenerationNo(obj.getGenerationNo());
				PDFArray array = (PDFArray)obj;
				for (int i = 0; i < array.size(); i++) {
					PDFObject elem = array.elemetAt(i, false);
					newArray.addObject(replaceReference(elem));
				}
				return newArray;
			} else if (obj instanceof PDFRef) {
				PDFRef ref = (PDFRef)obj;
				PDFRef newRef = new PDFRef(ref.getRefObjectNo() + mObjNoOffset, ref.getRefGenerationNo());
				newRef.setObjectNo(newObjNo);
				newRef.setGenerationNo(ref.getGenerationNo());
				return newRef;
			} else {
				PDFObject newObj = obj.clone();
				newObj.setObjectNo(newObjNo);
				newObj.setGenerationNo(obj.getGenerationNo());
				return newObj;
			}
		}
	}

    //------------------------------------------ Constructors ------------------------------------------
    public PDFProcessor() {
        Logger.init();
        mWatermarkTable = new Hashtable(10);
        mAllFontNames = new HashSet<String>();
        // The substitution properties are loaded from the font controller here, so font-substitute
        // settings given later add to them.
        mFontFactory = new FontController();
        mFontSubProps = PDF2PDFUtils.getFontSubstituteProperties(mFontFactory);

        mAllImageNames = new HashSet<String>();
		mFields = new HashMap<String, PDFDictionary>();
		mUsedFontStorage = new HashMap<String, PDFRef>(1);
    }

    //------------------------------------------ Public Interface ------------------------------------------
	public void setConfig(Hashtable properties) {
		setConfig(properties, false);
	}

	/**
	 * Every value must be a String; each entry goes through the single-property overload.
	 */
	public void setConfig(Hashtable properties, boolean systemDefault) {
		if (properties == null) return;
		Enumeration propertyNames = properties.keys();
		while (propertyNames.hasMoreElements()) {
			String propertyName = (String) propertyNames.nextElement();
			setConfig(propertyName, (String) properties.get(propertyName), systemDefault);
		}
	}

	public void setConfig(String propName, String propValue) {
		setConfig(propName, propValue, false);
	}

	/**
	 * Logs every property, masking passwords, then applies the recognised names; unknown names,
	 * and a null name or value, are ignored. Boolean flags are true only for a case-insensitive
	 * "true".
	 */
	public void setConfig(String propName, String propValue, boolean systemDefault) {
		if (Logger.isEnabled(Logger.STATEMENT)) {
			StringBuffer logBuffer = new StringBuffer();
			logBuffer.append("<=============> PDFProcessor Properties list <=============>");
			logBuffer.append("PropKey : ");
			logBuffer.append(propName);
			logBuffer.append(" ------ ");
			logBuffer.append("PropValue : ");
			// Password values are never written to the log
			boolean isPassword = (propName != null) && propName.toLowerCase(Locale.ENGLISH).contains("password");
			logBuffer.append(isPassword ? "********" : propValue);
			Logger.log(logBuffer.toString(), Logger.STATEMENT);
		}
		if ((propName == null) || (propValue == null))
			return;

		if ("system-temp-dir".equalsIgnoreCase(propName)) {
			// A system-default temp directory is ignored; a caller-supplied one is used only when
			// it exists and is writable.
			if (!systemDefault) {
				File tempdir = new File(propValue);
				if (tempdir.isDirectory() && tempdir.canWrite()) {
					mTmpDir = propValue;
				} else {
					Logger.log(propValue + " is not a directory or not writable.  Using system default temporary directory.", Logger.ERROR);
				}
			}
		} else if ("pdf-document-no-field".equalsIgnoreCase(propName) || "remove-pdf-fields".equalsIgnoreCase(propName)) {
			if ("true".equalsIgnoreCase(propValue)) {
				mAreFields = false;
			} else {
				mAreFields = true;
			}
		} else if (isSecurityProperty(propName)) {
                    if ( mSecurityTable == null )
                        mSecurityTable = new Properties();
                    mSecurityTable.put(propName, propValue);
		} else if (propName.startsWith("font-substitute")) {
			mFontSubProps.put(propName, propValue);
		} else if ("pdf_merge_dests".equalsIgnoreCase(propName)) {
			mMergeCatalogDests = "true".equalsIgnoreCase(propValue);
		} else if ("remove-existing-outlines".equalsIgnoreCase(propName)) {
			mRemoveExistingOutlines = "true".equalsIgnoreCase(propValue);
		} else if ("hide-bip-version-number".equalsIgnoreCase(propName)) {
			mHideBIPVersionNumber = "true".equalsIgnoreCase(propValue);
		} else if ("pdf-document-title".equalsIgnoreCase(propName)) {
			mMergedDocTitle = propValue;
		} else if ("create-document-outline".equalsIgnoreCase(propName)) {
			mCreateDocOutline = "true".equalsIgnoreCase(propValue);
		}
	}

    private boolean isSecurityProperty(String propName) {

        return FPUtil.isEncryptionProperty(propName);
    }


	public void setLocale(Locale locale) {
		setLocale(LocaleUtil.getLocaleString(locale));
	}

	public void setLocale(String locale) {
		mFontFactory.setLocale(locale);
	}

	public String getTempDir() {
		return mTmpDir;
	}

	public String getLocale() {
		return mFontFactory.getLocale();
	}

	/**
	 * An already buffered stream is used as is; close() leaves this stream open.
	 */
	public void setOutput(OutputStream os) {
		if (os instanceof BufferedOutputStream) {
			mOut = os;
		} else {
			mOut = new BufferedOutputStream(os);
		}
	}

	/**
	 * The canonical path is remembered so close() knows to close the stream it opened.
	 */
	public void setOutput(File outputFile) throws IOException {
		mOutputFile = outputFile.getCanonicalPath();
		mOut = new BufferedOutputStream(new FileOutputStream(mOutputFile));
	}

	/**
	 * posY is the baseline measured from the bottom of the upright page. Values are stored in
	 * Float.toString form, so 36 becomes "36.0", and only the untouched default "0" counts as no
	 * coordinates.
	 */
	public void setPageNumberCoordinates(float posX, float posY) {

		if (mFontStruct == null)
			mFontStruct = new FontStruct();

		mFontStruct.posX = Float.toString(posX);
		mFontStruct.posY = Float.toString(posY);
	}

	public void setPageNumberPosition(int pos) {

		setPageNumberPosition(pos, -1, -1);
 	}

	/**
	 * An out-of-range index is logged and ignored; a negative offset keeps the 18-point default.
	 */
	public void setPageNumberPosition(int pos, int xOffset, int yOffset) {

		if (mFontStruct == null)
			mFontStruct = new FontStruct();

		if (pos >= 0 && pos < PageNumberPosition.values().length) {
			mFontStruct.pos = PageNumberPosition.values()[pos];
			if (xOffset >= 0)
				mFontStruct.xOffset = xOffset;
			if (yOffset >= 0)
				mFontStruct.yOffset = yOffset;
		} else {
			Logger.log("Illegal positioin value: [" + pos + "]", Logger.STATEMENT);
		}
 	}

 	public void setPageNumberPosition(String pos) {

		setPageNumberPosition(pos, -1, -1);
 	}

 	/**
 	 * The name must match a PageNumberPosition constant exactly, for example "BOTTOM_CENTER"; any
 	 * other name is logged and ignored.
 	 */
 	public void setPageNumberPosition(String pos, int xOffset, int yOffset) {

        try {
 			setPageNumberPosition(PageNumberPosition.valueOf(pos).ordinal(), xOffset, yOffset);
 		} catch (Exception e) {
 			Logger.log("Illegal position value: (" + pos + ")", Logger.STATEMENT);
 		}
 	}
	
	/**
	 * A name that the font controller does not report as a standard Type 1 font falls back to
	 * Helvetica.
	 */
	public void setPageNumberFontInfo(String adobeType1FontName, float fontSize)
	{
		if (mFontStruct == null)
			mFontStruct = new FontStruct();

		if (mFontFactory.isAdobeType1Font(adobeType1FontName))
			mFontStruct.adobeType1FontName = adobeType1FontName;
		else
			mFontStruct.adobeType1FontName = "Helvetica";

		mFontStruct.fontSize = fontSize;
	}
	
	public void setPageNumberValue(int initialValue)
		throws IllegalArgumentException
	{
		setPageNumberValue(initialValue, 1);
	}
	
	/**
	 * startPageIndex counts from 1 and is stored zero-based, so 3 numbers pages from the third
	 * page of the merged output onward. Any failure becomes a generic IllegalArgumentException.
	 */
	public void setPageNumberValue(int initialValue, int startPageIndex)
		throws IllegalArgumentException
	{
		if (mFontStruct == null)
			mFontStruct = new FontStruct();	
		
		try
		{
			mFontStruct.initialValue = Integer.toString(initialValue);
 	
 			if (startPageIndex <= 0)
				throw new IllegalArgumentException("The startPageIndex argument can't be less or equal to 0");
				
			mFontStruct.startPageIdx = Integer.toString(startPageIndex-1);
		}
		catch (Exception exc)
		{
			throw new IllegalArgumentException("The arguments are invalid");
		}
	}
	
	public void setBackground(InputStream inStream)
	{
		File tmpFile = null;
		PDFFile pdfFile = null;
		
		try
		{
			if (inStream == null)
				throw new NullPointerException("The background InputStream is null");
			
			tmpFile = File.createTempFile("xdo", ".pdf", new File(mTmpDir));
			IOUtil.readWrite(inStream, new FileOutputStream(tmpFile), false, true);
				
			pdfFile = new PDFFile(tmpFile.getCanonicalPath(), null);
			
			PDFCatalog catalog = pdfFile.getRoot();
			PDFDictionary acroform = (PDFDictionary)catalog.get("/AcroForm", true);
			if (acroform == null)
			{
				Logger.log("The background document does not have form.", Logger.ERROR);
				return;
			}
			
			PDFArray fields = (PDFArray)acroform.get("/Fields", true);
			if (fields == null)
			{
				Logger.log("The background document does not have any form field.", Logger.ERROR);
				return;
			}
			
			PDFDictionary pnumField = null;
			for (int i = 0; i < fields.size(); i++)
			{
				PDFDictionary field = (PDFDictionary)fields.elemetAt(i, true);
				if ("@pagenum@".equals(((PDFString)field.get("/T", true)).getValue()))
				{
					pnumField = field;
					break;
				}
			}
			
			if (pnumField == null)
			{
				Logger.log("The background ocument does not have form field with name @pagenum@.", Logger.ERROR);
				return;
			}
			
			mFontStruct = new FontStruct();
			
			PDFArray kids = (PDFArray)pnumField.get("/Kids",true);
			// A field split into a parent and a widget is flattened: the first kid's entries are
			// copied onto the field so /Rect and /DA can be read from one dictionary.
			if (kids != null)
			{
				PDFDictionary pnumWidget = (PDFDictionary)kids.elemetAt(0, true);
				Enumeration<String> e = pnumWidget.keys();
				while (e.hasMoreElements())
				{
					String name = e.nextElement();
					pnumField.put(name, pnumWidget.get(name, true));
				}
				pnumField.remove("/Kids");
			}
					
			PDFDictionary drObj = (PDFDictionary)acroform.get("/DR", true);
			PDFDictionary formFont = null;
			if (drObj != null)
				formFont = (PDFDictionary)drObj.get("/Font", true);
			
			PDFArray rect = (PDFArray)pnumField.get("/Rect", true);
			if (rect != null)
			{
				mFontStruct.posX = rect.elemetAt(0, true).toString();
				mFontStruct.posY = rect.elemetAt(1, true).toString();
			}
			
			PDFString da = (PDFString)pnumField.get("/DA", true);	
			PDFParser parser = null;
			PDFObject fontKey = null, fontSize = null;
			if (da != null)
			{
				// /DA is expected to begin with the font resource name and size, as in "/Helv 10
				// Tf"; that key is looked up in the form's /DR font dictionary.
				parser = new PDFParser(da.getBinaryString(), pdfFile);
				fontKey = parser.nextObject();
				fontSize = parser.nextObject();
			}
			
			PDFDictionary fontObj = null;
			if (formFont != null && fontKey != null)
				fontObj = (PDFDictionary)formFont.get(fontKey.toString(), true);
			
			String fontBaseName = null;
			if (fontObj != null)
			{
				fontBaseName = fontObj.get("/BaseFont", true).toString();
				if (fontBaseName.indexOf("/") == 0)
					fontBaseName = fontBaseName.substring(1);
			}
			// Courier is used unless the template font is a standard Type 1 font; a size of 0 or a
			// missing size gives 10.
			mFontStruct.adobeType1FontName = "Courier";
			if (fontBaseName != null && mFontFactory.isAdobeType1Font(fontBaseName))
				mFontStruct.adobeType1FontName = fontBaseName;
			
			mFontStruct.fontSize = 10;
			if (fontSize != null && fontSize instanceof PDFNumber)
			{
				int val = ((PDFNumber)fontSize).getIntValue();
				if (val != 0)
					mFontStruct.fontSize = val;
			}	
			
			PDFObject initialValue = pnumField.get("/V", true);			
			if (initialValue != null)
				mFontStruct.initialValue = ((PDFString)initialValue).getValue();
		}
		catch (NullPointerException npe)
		{
			throw npe;
		}
		catch (Exception exc)
		{
			Logger.log(exc);
		}
		finally
		{
			if (pdfFile != null)
			{
				try
				{
					pdfFile.close();
				}
				catch (Exception e)
				{
					Logger.log(e);
				}
				pdfFile = null;
			}
			
			if (tmpFile != null)
				tmpFile.delete();
		}
	}
	
	/**
	 * The image and its rectangle go into the single watermark table, which is ignored once
	 * setWatermarks has supplied an array.
	 */
	public void setImageWatermark(InputStream imageStream, float[] rectangleCoords)
	{
		mWatermarkTable.put("bg.Image.Value", imageStream);
		mWatermarkTable.put("bg.image.coords", rectangleCoords);
	}
	
	public void setTextDefaultWatermark(String watermarkText)
	{
		mWatermarkTable.put(WATERMARK_TEXT_DEFAULT, watermarkText);
	}
	
	public void setTextWatermark(String watermarkText, float startX, float startY)
	{
		mWatermarkTable.put(WATERMARK_TEXT, watermarkText);
		
		float[] startPos = new float[] {startX, startY};
		mWatermarkTable.put(WATERMARK_POSITION, startPos);
	}
	
	public void setTextWatermarkAngle(int angDeg)
	{
		mWatermarkTable.put(WATERMARK_ANGLE, Integer.toString(angDeg));
	}
	
	public void setTextWatermarkColor(float red, float green, float blue)
	{
		float[] textColor = new float[] {red, green, blue};
		mWatermarkTable.put(WATERMARK_COLOR, textColor);
	}
	
	public void setTextWatermarkFont(String fontName, int fontSize)
	{
		mWatermarkTable.put(WATERMARK_FONT, fontName);
		mWatermarkTable.put(WATERMARK_FONT_SIZE, new Integer(fontSize));
	}
	
	/**
	 * The tables are converted in place; tables with neither text key become null and are skipped
	 * during stamping.
	 */
	public void setWatermarks(Hashtable[] watermarks)
	{
		mWatermarkTables = convertTypes(watermarks);
	}
          
	/**
	 * pageIndex counts from 1 and is stored zero-based; 0 is stored as -1, and anything below 0 is
	 * rejected.
	 */
	public void setWatermarkTo(int pageIndex)
		throws IllegalArgumentException
	{
		try
		{
			if (--pageIndex < -1)
				throw new IllegalArgumentException("The pageIndex argument can't be less or equal to 0");
 		
			mWatermarkTable.put(WATERMARK_TO, new Integer(pageIndex));
		}
		catch (Exception exc)
		{
			throw new IllegalArgumentException("The arguments are invalid");
		}
	}

	/**
	 * The stream is copied into a temp file in mTmpDir, which is deleted after processDocument
	 * returns.
	 */
	public void addDocument(InputStream is, Properties docProps)
	throws IOException, GeneralSecurityException {
		File file = getTempFile(is);
		processDocument(new PDFFile(file.getCanonicalPath(), docProps), docProps);
		file.delete();
	}

	public void addDocument(InputStream is)
	throws IOException, GeneralSecurityException {
		addDocument(is, null);
	}

	public void addDocument(File file, Properties docProps)
	throws IOException, GeneralSecurityException {
                processDocument(new PDFFile(file.getCanonicalPath(), docProps), docProps);
	}

	public void addDocument(File file)
	throws IOException, GeneralSecurityException {
		addDocument(file, null);
	}

	/**
	 * URL and InputStream inputs are added without docProps; objects of any other type are
	 * ignored.
	 */
	public void addDocument(Object obj, Properties docProps)
	throws IOException, GeneralSecurityException {
		if (obj instanceof File) {
			addDocument((File)obj, docProps);
		} else if (obj instanceof URL) {
			InputStream is = null;
			try {
				is = ((URL)obj).openStream();
				addDocument(is);
			} finally {
				if (is != null) {
					is.close();
				}
			}
		} else if (obj instanceof InputStream) {
			addDocument((InputStream)obj);
		}
	}

	public void addDocument(Object obj)
	throws IOException, GeneralSecurityException {
		addDocument(obj, null);
	}
	
	/**
	 * Pages processed so far across all added documents.
	 */
	public int getCurrentNumberOfPages()
	{
		return mPageIdx;
	}

	//------------------------------------------ Private Methods ------------------------------------------
	private void processDocument(PDFFile pdfFile, Properties docProps)  throws IOException {
		if (mOut == null) { 
			Logger.log("OutputStream is not set", Logger.ERROR);
			return;
		}
		if (mWriter == null) {
			PDFWriterProps writerProps = getPDFWriterProps();
			mWriter = new PDFWriter(mOut, writerProps);
            setSecurity(mWriter, writerProps.mFileID);

			// Page numbering is enabled only when explicit coordinates or a named position were
			// given; font and size alone do not enable it.
			if ((mFontStruct != null) && 
				(!"0".equals(mFontStruct.posX) || mFontStruct.pos != null)) {

				String fontBaseName = mFontStruct.adobeType1FontName;   

				HashMap<String, Object> fontTable = new HashMap<String, Object>(5);
				// getFontTable writes the page-number font objects and returns the advanced
				// offset, so the documents' objects are numbered after them.
				mObjNoOffset = PDF2PDFUtils.getFontTable(mFontFactory, 
                                               mAllFontNames, fontBaseName, mWriter, mObjNoOffset, fontTable);

				mPageNumberTable = new Hashtable<String, Object>();
				mPageNumberTable.put(WATERMARK_FONT, fontBaseName);
				mPageNumberTable.put("FontName", fontTable.get("FontName"));
				mPageNumberTable.put(WATERMARK_FONT_SIZE, new Float(mFontStruct.fontSize));
				mPageNumberTable.put("FieldValue", mFontStruct.initialValue);
				mPageNumberTable.put("pageNumberStartIdx", mFontStruct.startPageIdx);
				mPageNumberTable.put("FontKey", fontTable.get("FontKey"));

				String[] pageNumberStCoord = new String[] { "0", "0" };
				pageNumberStCoord[0] = mFontStruct.posX;
				pageNumberStCoord[1] = mFontStruct.posY;
                if (!"0".equals(pageNumberStCoord[0])) {
                    mPageNumberTable.put("pageNumberStartPos", pageNumberStCoord);
                }
                if (mFontStruct.pos != null) {
					mPageNumberTable.put("PageNumberPosition", mFontStruct.pos);
					if (mFontStruct.xOffset >= 0)
						mPageNumberTable.put(PAGE_NUMBER_POSITION_XOFFSET, mFontStruct.xOffset);
					if (mFontStruct.yOffset >= 0)
						mPageNumberTable.put(PAGE_NUMBER_POSITION_YOFFSET, mFontStruct.yOffset);
                }
				try
				{
					 // A non-numeric first value, such as one taken from a template field, falls
					 // back to 1.
					 mPageNumber = Integer.parseInt((String)mPageNumberTable.get("FieldValue"));
				} catch (NumberFormatException nfe)
				{
					 mPageNumber = 1;
				}

				PDFDictionary dict = new PDFDictionary();
				// " q " and " Q " are each 3 bytes, so both streams share this dictionary.
				dict.put("/Length", "3");
				PDFStream ref_q = new PDFStream(dict, " q ".getBytes("iso8859-1"));
				//ObjectNo starts from 1
                ref_q.setObjectNo(++mObjNoOffset);
				ref_q.setGenerationNo(0);
				mWriter.addObject(ref_q);
				mRef_q = ref_q.createReference();
				PDFStream ref_Q = new PDFStream(dict, " Q ".getBytes("iso8859-1"));
				//ObjectNo starts from 1
                ref_Q.setObjectNo(++mObjNoOffset);
				ref_Q.setGenerationNo(0);
				mWriter.addObject(ref_Q);
				mRef_Q = ref_Q.createReference();
			}
		}
		Logger.log("Start document[" + ++mDocNo + "]: offset=" + mObjNoOffset, Logger.STATEMENT);
        int startPageNum = mPageIdx + 1;
		try {
			PDFReader reader = new PDFReader(pdfFile);
			DocMergeObjectHandler mergeHandler = new DocMergeObjectHandler(mWriter, pdfFile.getNumberOfObjects(), mObjNoOffset);
			reader.setDocumentHandler(mergeHandler);
			reader.process();

			if (mMergeCatalogDests) {
				mergeCatalogDests(mergeHandler.getDests());
			}

			// The title for the outline item comes first from the document's pdf-document-title
			// property and otherwise from its Info /Title.
			PDFDictionary infoObj = pdfFile.getInfo();
			String title = null;
			PDFRef firstPageRef = null;
			if ((docProps != null) && (docProps.containsKey("pdf-document-title"))) {
				title = docProps.getProperty("pdf-document-title");
			}
			if (infoObj != null) {
				PDFObject titleObj = infoObj.get("/Title", true);
				if ((title == null) && (titleObj != null) && (titleObj instanceof PDFString)) {
					title = ((PDFString)titleObj).getValue();
				}
			}
			PDFRef[] pageRefs = mergeHandler.getPages();
			if ((pageRefs != null) && (pageRefs.length > 0)) {
				firstPageRef = pageRefs[0];
			}
			// Only the first document's Info is used. It comes from the parsed file unrenumbered,
			// so it is shifted by this document's offset before mObjNoOffset advances below.
			if (mDocNo == 0 && infoObj != null) {
				infoObj.setObjectNo(infoObj.getObjectNo() + mObjNoOffset);
				if ((mMergedDocTitle != null) && !mMergedDocTitle.isEmpty()) {
					infoObj.put("/Title", "(" + encodeString(mMergedDocTitle) + ")");
				}
				mWriter.setInfo(modifyDocSummary(infoObj, MetaInfo.getProduct()));
			}
			// From here on, new objects are numbered after everything this document's handler
			// allocated.
			mObjNoOffset = mergeHandler.getNextObjectNoOffset();
			// A first document without Info still gets one when a merged title is configured,
			// numbered after the advanced offset.
			if (mDocNo == 0 && infoObj == null && (mMergedDocTitle != null) && !mMergedDocTitle.isEmpty()) {
                infoObj = new PDFDictionary();
                infoObj.setObjectNo(++mObjNoOffset);
                infoObj.setGenerationNo(0);
                infoObj.put("/Title", "(" + encodeString(mMergedDocTitle) + ")");
                mWriter.setInfo(modifyDocSummary(infoObj, MetaInfo.getProduct()));
			}
			if (mCreateDocOutline) {
				addDocumentOutline(title, firstPageRef, mergeHandler.getOutlines());
			}
			Logger.log("End document[" + mDocNo + "]", Logger.STATEMENT);
		} finally {
			pdfFile.close();
		}
	}

	/**
	 * Writes the objects held back during merging, then sets the root and closes the writer. With
	 * no document added, only the writer and font controller are cleaned up. mOut is set to null
	 * at the end, so a second call returns at once.
	 */
	public void close() throws IOException, InterruptedException {
		if (mOut == null) return;

		try {
			if (mRoot != null) {
				// The outline root and the held-back last item are written only now, because /Last
				// and /Count are known only at the end.
				if (mOutlines != null && mLastOutlineItem != null) {
					mOutlines.addObject(new PDFName("/Last"), mLastOutlineItem.createReference());
					mOutlines.addObject(new PDFName("/Count"), new PDFNumber(mOutlineItemCount + ""));
					mWriter.addObject(mLastOutlineItem);
					mWriter.addObject(mOutlines);
				}
				// The fields gathered in mFields become the merged /Fields, and the AcroForm gets
				// its own object number so the catalog can refer to it.
				if (mRoot.get("/AcroForm", false) != null) {
					PDFArray fieldsArray = new PDFArray();
					for (PDFObject field : mFields.values()) {
						mWriter.addObject(field);
						fieldsArray.addObject(field.createReference());
					}
					PDFDictionary acroform = (PDFDictionary)mRoot.get("/AcroForm", false);
					acroform.put("/Fields", fieldsArray);
					acroform.setObjectNo(++mObjNoOffset);
					acroform.setGenerationNo(0);
					mRoot.put("/AcroForm", new PDFRef(mObjNoOffset, 0));
					mWriter.addObject(acroform);
				}
				if (mDests != null) {
					// A dictionary that was direct in its catalog still has -1 numbers and is
					// given one above the writer's highest.
					if (mDests.getObjectNo() == -1 && mDests.getGenerationNo() == -1) {
						mDests.setObjectNo(mWriter.getHighestObjectNo() + 1);
						mDests.setGenerationNo(0);
					}
					mWriter.addObject(mDests);
					mRoot.put("/Dests", mDests.createReference());
				}
				PDF2PDFUtils.embedSubsetTTF(mFontFactory, mWriter);
				// The first document's Pages node was never written by its handler; by now its
				// /Kids and /Count cover every document.
				mWriter.addObject(mPages);
				mWriter.setRoot(mRoot);
			}
		} finally {
			try {
				if (mWriter != null) {
					mWriter.close();
				}
			} catch (Exception e) {
				Logger.log(e);
			}
			if (mFontFactory != null) {
				mFontFactory.cleanup();
			}
			try {
				if (mOut != null && mOutputFile != null) { 
					mOut.close();
				} 
			} catch (Exception e) {
				Logger.log(e);
			}
			mOut = null;
		}
	}

	/**
	 * Converts to PDF text bytes and escapes them, then turns each byte into one char from 0 to
	 * 255 so the bytes survive as a String; & 0xFF stops sign extension, so byte -2 becomes 254.
	 */
	private String encodeString(String str) throws IOException {
		byte[] data = oracle.xdo.common.pdf.PDFString.escape(oracle.xdo.common.pdf.PDFString.convertToPDFText(str)); 
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			buf.appendCodePoint(data[i] & 0xFF);
		}
		return buf.toString();
	}

	/**
	 * Adds one top-level outline item per document, pointing at its first page. Without a title or
	 * a first page, the document's outline root, if held, is written unchanged and no item is
	 * added.
	 */
	private void addDocumentOutline(String title, PDFRef firstPageRef, PDFDictionary existingOutlines) throws IOException {
		if ( (title == null) || (title.isEmpty()) || (firstPageRef == null)) {
			if (existingOutlines != null) {
				mWriter.addObject(existingOutlines);
			}
			return;
		}
		if (mOutlines == null) {
			mOutlines = new PDFDictionary();
			mOutlines.setObjectNo(++mObjNoOffset);
			mOutlines.setGenerationNo(0);
			mRoot.remove("/Outlines");
			mRoot.addObject(new PDFName("/Outlines"), mOutlines.createReference());
		}
		PDFDictionary item = null;
		// The document's outline root becomes the item, so its existing entries stay nested under
		// it; /Type is dropped because outline items do not carry it.
		if (existingOutlines != null) {
			item = existingOutlines;
			item.remove("/Type");
		} else {
			item = new PDFDictionary();
			item.setObjectNo(++mObjNoOffset);
			item.setGenerationNo(0);
		}
		item.put("/Parent", mOutlines.createReference());
		// An /XYZ destination with null left and top and zoom 0 keeps the viewer's current
		// position and zoom, as the PDF format defines.
		PDFArray dest = new PDFArray();
		dest.addObject(firstPageRef);
		dest.addObject(new PDFName("/XYZ"));
		dest.addObject(new PDFNull());
		dest.addObject(new PDFNull());
		dest.addObject(new PDFNumber("0"));
		item.put("/Dest", dest);
		item.put("/Title", new PDFString("(" + encodeString(title) + ")"));
		// The previous item's /Next is now final, so it can be written; the new item is held until
		// the next call or close().
		if (mLastOutlineItem != null) {
			item.put("/Prev", mLastOutlineItem.createReference());
			mLastOutlineItem.put("/Next", item.createReference());
			mWriter.addObject(mLastOutlineItem);
		}
		mLastOutlineItem = item;
		mOutlineItemCount++;
		PDFObject firstObj = mOutlines.get("/First", false);
		if (firstObj == null) {
			mOutlines.put("/First", item.createReference());
		}
	}

	/**
	 * The file ID is derived from pdf-fileid and the level is passed as given; with no security
	 * settings, the writer gets default properties.
	 */
	private PDFWriterProps getPDFWriterProps() {

		PDFWriterProps writerProps = new PDFWriterProps();
		if ( mSecurityTable != null ){
			writerProps.setProperty("pdf-fileid", FPUtil.createFileID((String)mSecurityTable.get("pdf-fileid"))[0]);
			writerProps.setProperty("pdf-encryption-level", (String) mSecurityTable.get("pdf-encryption-level"));
		}
		return writerProps;
	}

	/**
	 * Enables encryption unless pdf-security is missing, empty or "false"; any other value turns
	 * it on. A missing open password becomes an empty string.
	 */
	private void setSecurity(PDFWriter writer,  String fileIdStr) {
		int pdfPermissions = 0;
		if (mSecurityTable == null) {
			Logger.log(this, "No security Property is specified.", Logger.STATEMENT);
			return;
		}

		String pdfSecurity = (String) mSecurityTable.get("pdf-security");
		if ((pdfSecurity == null) || ("".equals(pdfSecurity)) || ("false".equals(pdfSecurity))) {
			Logger.log(this, "PDF security is disabled.", Logger.STATEMENT);
			return;
		}

		String pdfEncLevelString = (String) mSecurityTable.get("pdf-encryption-level");
		// The defaults are AES with revision 4. Level "1" selects RC4 with revision 3; both use
		// 128-bit keys. The RC4 40 case can never be reached, because the level is only ever RC4 128 or AES 128.
		int pdfEncryptionLevel = PDFWriterProps.ENC_LEVEL_AES_128;
		int revision = 4;
		int keyLength = 128;
		int algorithm = PDFStandardSecurity.ALGORITHM_AES;
		if ((pdfEncLevelString != null) && (pdfEncLevelString.equals("1"))) {
			pdfEncryptionLevel = PDFWriterProps.ENC_LEVEL_RC4_128;
			revision = 3;
			keyLength = 128;
			algorithm = PDFStandardSecurity.ALGORITHM_RC4;
                }

		String pdfOpenPW = (String) mSecurityTable.get("pdf-open-password");
		if (pdfOpenPW == null) pdfOpenPW = "";

		String pdfOwnerPW = (String) mSecurityTable.get("pdf-permissions-password");

		switch (pdfEncryptionLevel) {
		case PDFWriterProps.ENC_LEVEL_RC4_40:
			String pdfNoPrinting = (String) mSecurityTable.get("pdf-no-printing");
			boolean noPrinting = (pdfNoPrinting != null) && (! "false".equals(pdfNoPrinting)) ;
			String pdfNoChange = (String) mSecurityTable.get("pdf-no-changing-the-document");
			boolean noChange = (pdfNoChange != null) && (! "false".equals(pdfNoChange)) ;
			String pdfNoCCEDA = (String) mSecurityTable.get("pdf-no-cceda");
			boolean noCCEDA = (pdfNoCCEDA != null) && (! "false".equals(pdfNoCCEDA)) ;
			String pdfNoACCFF = (String) mSecurityTable.get("pdf-no-accff");
			boolean noACCFF = (pdfNoACCFF != null) && (! "false".equals(pdfNoACCFF)) ;
			pdfPermissions =
				PDFPermissions.get40BitPermissions(noPrinting, noChange, noCCEDA, noACCFF);
			break;
		case PDFWriterProps.ENC_LEVEL_RC4_128:
		case PDFWriterProps.ENC_LEVEL_AES_128:
			// Printing and change levels default to 0 when missing or not numeric. Copying needs a
			// value other than "false", while accessibility stays on unless given a value other
			// than "true".
			String pdfPrintingAllowed = (String) mSecurityTable.get("pdf-printing-allowed");
			int printingAllowed = 0;
			if (pdfPrintingAllowed != null) {
				try {
					printingAllowed = Integer.parseInt(pdfPrintingAllowed);
				} catch (Exception e) {}
			}
			String pdfChangesAllowed = (String) mSecurityTable.get("pdf-changes-allowed");
			int changesAllowed = 0;
			if (pdfChangesAllowed != null) {
				try {
					changesAllowed = Integer.parseInt(pdfChangesAllowed);
				} catch (Exception e) {}
			}
			String pdfEnableCopying = (String) mSecurityTable.get("pdf-enable-copying");
			boolean enableCopying = (pdfEnableCopying != null) && (! "false".equals(pdfEnableCopying)) ;
			String pdfScreenReader = (String) mSecurityTable.get("pdf-enable-accessibility");
			boolean screenReader = (pdfScreenReader == null) ||  ("true".equals(pdfScreenReader)) ;
			
			pdfPermissions = PDFPermissions.get128BitPermissions(
                                                    printingAllowed, changesAllowed, enableCopying, screenReader);
			break;
		default:
			break;
		}

		PDFStandardSecurity security = null;
		try {
			 security = new PDFStandardSecurity(pdfOpenPW, pdfOwnerPW,
			    FPUtil.convertToByteArrayFromFileID(fileIdStr),revision, pdfPermissions, keyLength,
			    true, algorithm);
		} catch (Exception exc) {
			Logger.log(exc);
			// Failing here stops the merge instead of writing the output unencrypted.
			throw new IllegalStateException("PDF security could not be set", exc);
		}
		writer.setSecurity(security);
	}

	/**
	 * The temp file is created under the canonical form of mTmpDir.
	 */
	private File getTempFile(InputStream is) throws IOException {
		File tmpFile = File.createTempFile("xdo", ".pdf", 
				                           new File(new File(mTmpDir).getCanonicalPath()));
		IOUtil.readWrite(is, new FileOutputStream(tmpFile));
		return tmpFile;
	}

	/**
	 * Converts string values from watermark configuration to the types the stamping code reads, in
	 * place. "72, 500" becomes {72, 500}, and a position with any other token count becomes {0,
	 * 0}. A color is converted only with three tokens, bg.where "3" becomes 2, and a font size
	 * becomes an Integer. Each conversion is caught separately, so one bad value leaves the others
	 * converted.
	 */
	private Hashtable[] convertTypes(Hashtable[] watermarks) {
		if (watermarks == null || watermarks.length == 0)
			return watermarks;

		int size = watermarks.length;
		for (int i = 0; i < size; i++) {
			try {
				if ((watermarks[i].get("bg.text.value") == null) &&
                                    watermarks[i].get("bg.text.default.value") == null) {

					watermarks[i] = null;
				} else {
					try {
						String startPos = (String) watermarks[i].get(WATERMARK_POSITION);
						if (startPos != null && !"".equals(startPos)) {

							java.util.StringTokenizer tokenizer = 
								new java.util.StringTokenizer(startPos, ",");
							int tokenNum = tokenizer.countTokens();
							float[] pos = new float[2];
			
							if (tokenNum == 2) {
								pos[0] = Float.parseFloat(tokenizer.nextToken().trim());
								pos[1] = Float.parseFloat(tokenizer.nextToken().trim());
							} else {
								pos[0] = 0;
								pos[1] = 0;
							}
							watermarks[i].put(WATERMARK_POSITION, pos);
						}
					} catch (Exception exc) {
						Logger.log(this, "watermark position is specified incorrectly.", Logger.STATEMENT);
						Logger.log(this, exc, Logger.STATEMENT);
					}
					
					try {
						String watermarkColor = (String) watermarks[i].get(WATERMARK_COLOR);
						if (watermarkColor != null) { 
							java.util.StringTokenizer tokenizer = 
								new java.util.StringTokenizer(watermarkColor, ",");
							int tokenNum = tokenizer.countTokens();
							if (tokenNum == 3) {
								float[] color = new float[3];
								color[0] = Float.parseFloat(tokenizer.nextToken().trim());
								color[1] = Float.parseFloat(tokenizer.nextToken().trim());
								color[2] = Float.parseFloat(tokenizer.nextToken().trim());
								watermarks[i].put(WATERMARK_COLOR, color);
							}
						}
					} catch (Exception exc) {
						Logger.log(this, "watermark color is specified incorrectly.", Logger.STATEMENT);
						Logger.log(this, exc, Logger.STATEMENT);
					}
				
					try {
						String watermarkTo = (String) watermarks[i].get(WATERMARK_TO);
						if (watermarkTo != null) {
							int value = Integer.parseInt(watermarkTo);
							if (value >= 0) {
								watermarks[i].put(WATERMARK_TO, new Integer(--value));
							}
						}
					} catch (Exception exc) {
						Logger.log(this, "watermark_to is specified incorrectly.", Logger.STATEMENT);
						Logger.log(this, exc, Logger.STATEMENT);
					}
					
					try {
						String watermarkFontSize = (String) watermarks[i].get(WATERMARK_FONT_SIZE);
						if (watermarkFontSize != null) {
							watermarks[i].put(WATERMARK_FONT_SIZE, new Integer(watermarkFontSize));
						}
					} catch (Exception exc) {
						Logger.log(this, "watermark font size is specified incorrectly.", Logger.STATEMENT);
						Logger.log(this, exc, Logger.STATEMENT);
					}
				}
			} catch (Exception exc) {
				Logger.log("Watermark value setting is incorrect, thus, it's not drawn", Logger.EXCEPTION);
				Logger.log(this, exc);
			}
		}
		return watermarks;
	}

	/**
	 * The first document's dictionary is adopted as the merged one, and later dictionaries are
	 * merged into it.
	 */
	private void mergeCatalogDests(PDFDictionary docDests) {
		if (docDests != null) {
			if (mDests == null) {
				mDests = docDests;
			} else {
				mDests.putAll(docDests, false);
			}
		}
	}

        /**
         * Sets /Producer and a /ModDate in "D:" year, month and day form, with month and day
         * padded to two digits; for example, the 5th of March gives 0305 after the year.
         */
        private PDFObject modifyDocSummary(PDFDictionary info, String producer) {

            if (info == null)  return new PDFNull();

            info.put("/Producer", "(" + oracle.xdo.common.pdf.PDFString.escape(producer) +  ")");

            // ModDate can be overridden by the qa_mod_date system property
            String modDateStr = System.getProperty("qa_mod_date");
            String modDate = null;

            if ((modDateStr != null) && (!"".equals(modDateStr))) {
                Logger.log("Document ModDate is specified by custom value.", Logger.EXCEPTION);
                modDate = modDateStr;
            } else {
                Calendar cal = Calendar.getInstance(Locale.ENGLISH);

                modDate = "D:" + Integer.toString(cal.get(Calendar.YEAR));
                String month = Integer.toString(cal.get(Calendar.MONTH) + 1);
				month = month.length() == 1 ? "0" + month : month;
				String date = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
				date = date.length() == 1 ? "0" + date : date;
                modDate += month + date;
            }
            info.put("/ModDate", "(" + oracle.xdo.common.pdf.PDFString.escape(modDate) + ")");
            return info;
        }

        /**
         * Uses /CropBox, then /MediaBox, and otherwise a fixed 0 0 595 842 box. The fallback also
         * covers a box that is not a direct array, since the failed cast is caught.
         */
        private PDFArray getPageCropBoxCoords(PDFObject pagePDFObject){
            try {
                PDFArray cropBox = (PDFArray) pagePDFObject.get("/CropBox", false);
                if (cropBox == null) {
                    cropBox = (PDFArray) pagePDFObject.get("/MediaBox", false);
                }
                if(cropBox == null)
                    throw new Exception();

                return cropBox;
            } catch (Throwable t) {
                PDFArray coords = new PDFArray();
                coords.addObjects("0 0 595 842");
                return coords;
            }
        }
}
