/*
 * Builds an XLSX package by streaming parts into a ZIPWriter. Sheet, table and image parts go out
 * as they are made, while the root rels, app, core, theme, shared strings, styles, workbook and
 * content types parts are written by close. Cell, size, image, table, name and link calls all act
 * on mCurSheet, so newSheet must come first; newSheet and close each write out the sheet being
 * replaced. Every part is registered with mContentTypes, and that part is written last so it lists
 * them all. When an open password is set, the ZIP goes to a temp file that close encrypts into the
 * real destination.
 */
package oracle.xdo.excel.xlsx;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;

import oracle.xdo.common.image.ImageConverter;
import oracle.xdo.common.image.ImageReader;
import oracle.xdo.common.io.FileUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.ooxml.crypt.OOXMLEncryptor;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.excel.xlsx.objects.Cell;
import oracle.xdo.excel.xlsx.parts.AppXml;
import oracle.xdo.excel.xlsx.parts.CoreXml;
import oracle.xdo.excel.xlsx.parts.Rels;
import oracle.xdo.excel.xlsx.parts.SharedStringsXml;
import oracle.xdo.excel.xlsx.parts.SharedStringsXmlImpl;
import oracle.xdo.excel.xlsx.parts.SharedStringsXmlImplScalable;
import oracle.xdo.excel.xlsx.parts.SheetXml;
import oracle.xdo.excel.xlsx.parts.StylesXml;
import oracle.xdo.excel.xlsx.parts.TableXml;
import oracle.xdo.excel.xlsx.parts.Theme1Xml;
import oracle.xdo.excel.xlsx.parts.WorkbookXml;
import oracle.xdo.generator.util.ZIPWriter;

/** XLSX Writer
 */
public class XLSXWriter {
    /** Zip file
     */
    private ZIPWriter mOut;

    // Document parts
    private ContentTypesXml mContentTypes;
    /**
     * Created once in initDocument with the shared strings, styles, content types and props parts;
     * newSheet gets each sheet from it, defineName adds names to it, and close writes it.
     */
    private WorkbookXml mWorkbook;
    /**
     * Scalable or in-memory implementation, chosen by mScalableMode in initDocument.
     */
    private SharedStringsXml mSharedStrings;
    private StylesXml mStyles;
    private AppXml mApp;
    /** Current sheet
     */
    protected SheetXml mCurSheet = null;
    /** Next table ID
     */
    private int mNextTableId = 1;
    /** Next image ID
     */
    private int mNextImageId = 1;
    /** IMAGE HASH
     */
    private HashMap mImageHash = new HashMap();
    /** DEFAULT_COLUMN_WIDTH
     */
    private static final float DEFAULT_COLUMN_WIDTH = 48;
    /** DEFAULT_ROW_HEIGHT
     */
    private static final float DEFAULT_ROW_HEIGHT = 15;

    private float mDefaultRowHeight = DEFAULT_ROW_HEIGHT;
    private float mDefaultColumnWidth = DEFAULT_COLUMN_WIDTH;

    /** Default properties.
     */
    private XLSXWriterProps mProps = new XLSXWriterProps();
    /**
     * Unencrypted ZIP used only when an open password is set; close deletes it after encryption,
     * whether or not encryption succeeds.
     */
    private File mTmpFile = null;
    /**
     * Encrypted output file: the caller's path in the path constructor, or a temp file that close
     * creates, copies to mOutStream and then deletes.
     */
    private File mOutFile = null;
    /**
     * Caller's stream, kept only for the password case so that the encrypted bytes can be copied
     * into it in close; null otherwise.
     */
    private OutputStream mOutStream = null;

    /**
     * Properties are applied before the output is chosen because the open password decides whether
     * the ZIP goes straight to path or to a temp file in mSystemTempDir that close later encrypts
     * into path.
     */
    public XLSXWriter(String path, Properties props) throws IOException {
        // Set properties
        mProps.setProperties(props);
        if(mProps.isOpenPasswordSet()) {
          mTmpFile = TmpFile.createTmpFile("xlsx", ".zip", mProps.mSystemTempDir);
          mOut = new ZIPWriter(mTmpFile.getCanonicalPath());
          mOutFile = new File(path);
        } else {
          mOut = new ZIPWriter(path);
        }
        initDocument();
    }

    /**
     * Same as the path constructor, but with an open password nothing reaches out until close has
     * encrypted the temp ZIP and copied the result.
     */
    public XLSXWriter(OutputStream out, Properties props) throws IOException {
        // Set properties
        mProps.setProperties(props);
        if(mProps.isOpenPasswordSet()) {
          mTmpFile = TmpFile.createTmpFile("xlsx", ".zip", mProps.mSystemTempDir);
          mOut = new ZIPWriter(mTmpFile.getCanonicalPath());
          mOutStream = out;
        } else {
          mOut = new ZIPWriter(out);
        }
        initDocument();
    }

    /**
     * Creates the parts that live for the whole document and registers shared strings, styles and
     * workbook with the content types; app.xml is only registered in close, after newSheet calls
     * have added sheet names to it.
     */
    private void initDocument() throws IOException {
        // Add content type
        mContentTypes = new ContentTypesXml();

        if(mProps.mScalableMode) {
            mSharedStrings = new SharedStringsXmlImplScalable(mProps.mSystemTempDir);
            mContentTypes.addPart(mSharedStrings);
        } else {
            mSharedStrings = new SharedStringsXmlImpl();
            mContentTypes.addPart(mSharedStrings);
        }
        mStyles = new StylesXml();
        mContentTypes.addPart(mStyles);
        mWorkbook = new WorkbookXml(mSharedStrings, mStyles, mContentTypes, mProps);
        mContentTypes.addPart(mWorkbook);
        mApp = new AppXml();

        if(mProps.mScalableMode) Logger.log("XLSXWriter scalable mode is on.", Logger.STATEMENT);
    }

    public float getDefaultRowHeight() {
        return mDefaultRowHeight;
    }

    public float getDefaultColumnWidth() {
        return mDefaultColumnWidth;
    }

    /**
     * Finishes the package. The current sheet is written here because newSheet only writes the
     * sheet it replaces, so without close the last sheet and all workbook-level parts would be
     * missing.
     */
    public void close() throws IOException {
        // Output current sheet if exists
        if(mCurSheet != null) {
            mCurSheet.outputTo(mOut);
        }

        // Output Parts

        // Output _rels/.rels
        Rels rels = new Rels("_rels/.rels");
        rels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument",
                 "xl/workbook.xml");
        rels.add("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties",
                  "docProps/core.xml");
        rels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties",
                 "docProps/app.xml");
        rels.outputTo(mOut);

        // Output docProps/app.xml
        mApp.outputTo(mOut);
        // Adding after outputTo is fine because content types are written only at the end of
        // close.
        mContentTypes.addPart(mApp);

        // Output docProps/core.xml
        CoreXml core = new CoreXml(mProps);
        core.outputTo(mOut);
        mContentTypes.addPart(core);

        // Output theme
        Theme1Xml t1 = new Theme1Xml();
        t1.outputTo(mOut);
        mContentTypes.addPart(t1);

        // Output xl/sharedStrings.xml
        mSharedStrings.outputTo(mOut);

        // Output xl/styles.xml
        mStyles.outputTo(mOut);

        // Output xl/workbook.xml
        mWorkbook.outputTo(mOut);

        //
        // Final: [Content Types]
        Logger.log("Number of parts=" + mContentTypes.getNumberOfParts(), Logger.STATEMENT); 
        // Written last so that it lists every part added above, including app, core and theme.
        mContentTypes.outputTo(mOut);

        // Close ZIP(finish)
        mOut.finish();
        // The ZIP must be fully closed before encryption reads the temp file.
        mOut.close();

        // Open Password Encryption
        if(mProps.isOpenPasswordSet()) {
          try {
            Properties props = mProps.getProperties();
            OOXMLEncryptor enc = new OOXMLEncryptor(props);
            // The stream constructor leaves mOutFile null, so a temp .xlsx receives the encrypted
            // package and is then copied to the stream.
            if(mOutFile == null) {
              mOutFile = TmpFile.createTmpFile("xlsx", ".xlsx", mProps.mSystemTempDir);
            }
            enc.encrypt(mTmpFile, mOutFile, mProps.mOpenPassword);
            if(mOutStream != null) {
              FileUtil.writeFile( mOutFile, mOutStream );
            }
          } catch(IOException e) {
            throw e;
          } finally {
            // The encrypted file is deleted only in the stream case, because with a path it is the
            // caller's real output.
            mTmpFile.delete();
            if(mOutStream != null) {
              if(mOutFile != null) {
                mOutFile.delete();
              }
            }
          }
        }
    }

    /** Create a new sheet
     */
    public void newSheet(String sheetName) throws IOException {
        // Output current sheet if exists
        if(mCurSheet != null) {
            // Writing the old sheet before replacing mCurSheet puts sheets into the ZIP in
            // creation order; cells of an earlier sheet cannot be changed afterwards through this
            // class.
            mCurSheet.outputTo(mOut);
        }

        // Create a new sheet
        mCurSheet = mWorkbook.createSheet(sheetName);
        // Add content type
        mContentTypes.addPart(mCurSheet);

        // Add sheet name to app.xml
        mApp.addSheet(sheetName);
    }

    /** Get column width
     */
    public float getColumnWidth(int colNo) {
        return mCurSheet.getColumnWidth(colNo);
    }

    /** Set column width (unit: pt)
     */
    public void setColumnWidth(int colNo, float width) {
        // Unlike setRowHeight, this also flags the column as having a custom width.
        mCurSheet.setColumnWidth(colNo, width);
        mCurSheet.setColumnCustomWidth(colNo, true);
    }

    /** Get row height
     */
    public float getRowHeight(int rowNo) {
        return mCurSheet.getRowHeight(rowNo);
    }

    /** Set row height
     */
    public void setRowHeight(int rowNo, float height) {
        mCurSheet.setRowHeight(rowNo, height);
    }

    /** Show/hide gridlines
     * true: show, false: hide
     */
    public void setGridlines(boolean showGrid) {
        mCurSheet.setGridlines(showGrid);
    }

    /** Create table with autofiltering
     */
    public void createTable(TableAttribute ta) throws IOException {
        // Table IDs run from 1 across all sheets in creation order. The part is written
        // immediately, and the ID only advances once writing has succeeded.
        TableXml table = mCurSheet.createTable(ta, mNextTableId);
        mContentTypes.addPart(table);
        table.outputTo(mOut);
        mNextTableId++;
    }

    /** Set cell style
     */
    public void setCellStyle(int colNo, int rowNo, CellStyle s) {
        // Each cell setter fetches the cell through getCell, so style, value and spans set by
        // separate calls all land on the same cell.
        Cell c = mCurSheet.getCell(colNo, rowNo);
        c.setStyle(s);
    }

    /** Set cell value (numeric)
     */
    public void setCellNumericValue(int colNo, int rowNo, double val) {
        Cell c = mCurSheet.getCell(colNo, rowNo);
        c.setNumericValue(val);
    }

    /** Set cell value (string)
     */
    public void setCellStringValue(int colNo, int rowNo, String val) {
        Cell c = mCurSheet.getCell(colNo, rowNo);
        // false marks plain text; setCellRichText makes the same call with true.
        c.setStringValue(val, false);
    }

    /** Set cell value (rich text string)
     */
    public void setCellRichText(int colNo, int rowNo, String richText) {
        Cell c = mCurSheet.getCell(colNo, rowNo);
        c.setStringValue(richText, true);
    }

    /** Set column spans / row spans
     */
    public void setCellSpans(int colNo, int rowNo, int colSpan, int rowSpan) {
        Cell c = mCurSheet.getCell(colNo, rowNo);
        c.setSpans(colSpan, rowSpan);
    }

    /** Draw image
     */
    public void drawImage(int colNo, int rowNo, byte[] imageData, float width, float height) throws IOException {
        drawImage(colNo, rowNo, null, imageData, width, height);
    }
    
    public void drawImage(int colNo, int rowNo, String uri, float width, float height) throws IOException {
        drawImage(colNo, rowNo, uri, null, width, height, 0, 0);
    }
    
    public void drawImage(int colNo, int rowNo, String uri, byte[] imageData, float width, float height) throws IOException {
      drawImage(colNo, rowNo, uri, imageData, width, height, 0, 0);
    }
    
    public void drawImage(int colNo, int rowNo, String uri, byte[] imageData, float width, float height, float colOff, float rowOff) throws IOException {
      // The convenience overloads end here with no ID, so their images are never cached and each
      // call writes its own media part.
      XLSXImage image = new XLSXImage(uri, imageData, width, height, null);
      drawImage(colNo, rowNo, colOff, rowOff, image);
    }

    /** Draw image
     */
    public void drawImage(int colNo, int rowNo, float colOff, float rowOff, XLSXImage image) throws IOException {
        ImageReader im = new ImageReader();
        boolean ret;

        String imageURI = image.getImageURI();
        byte[] imageData = image.getImageData();
        
        // A URI takes precedence when both a URI and data are given.
        if(imageURI != null){
          ret = im.load(imageURI);
        }else{
          ret = im.load(imageData);
        }

        // A load failure is logged and the image is skipped instead of being thrown, so the sheet
        // gets no drawing for it.
        if(ret == false) {
            Logger.log("Failed to load image", Logger.ERROR);
            return;
        }

        byte [] data = im.getBytes();
        String ext;
        // 0: JPEG, 1: GIF, 2: PNG, 3: BMP
        switch(im.getFormat())
        {
        // GIF and BMP are converted to PNG, so only jpeg and png media parts are written, and each
        // case registers the default content type for its extension.
        case 0:
            ext = ".jpeg";
            mContentTypes.addExtension("jpeg", "image/jpeg");
            break;
        case 1:
            data = ImageConverter.gif2png(data);
            ext = ".png";
            mContentTypes.addExtension("png", "image/png");
            break;
        case 2:
            ext = ".png";
            mContentTypes.addExtension("png", "image/png");
            break;
        case 3:
            data = ImageConverter.bmp2png(data);
            ext = ".png";
            mContentTypes.addExtension("png", "image/png");
            break;
        // Unknown formats are skipped before any media part is written or image ID is used.
        default:
            Logger.log("Unsupported image format.", Logger.ERROR);
            return;
        }

        // Image cache
        // ID is recorded with image name, so only the first image referenced
        // be recorded, and the succeeding images use the recorded one.
        String imageName;
        // With an ID, the first call writes the media part and maps the ID to its name; later
        // calls with that ID reuse the name without writing again, even if their data differs.
        // E.g. after one uncached image, two PNG draws with ID "a" produce one part, image2.png,
        // and mNextImageId ends at 3.
        String foImgID = image.getID();
        if(foImgID != null) {
            String imgName = (String) mImageHash.get(foImgID);
            if(imgName != null) {
                imageName = imgName;
            } else {
                imageName = "image" + mNextImageId + ext;
                writeFileToZip("xl/media/" + imageName, data);
                mNextImageId++;
                mImageHash.put(foImgID, imageName);
            }
        } else {
            imageName = "image" + mNextImageId + ext;
            writeFileToZip("xl/media/" + imageName, data);
            mNextImageId++;
        }

        // Draw image
        mCurSheet.addImage(colNo, rowNo, imageName, image.getWidth(), image.getHeight(), colOff, rowOff);
    }

    /**
     * Writes one complete ZIP entry; the name is the full path inside the package, such as
     * xl/media/image1.png.
     */
    private void writeFileToZip(String entryName, byte [] data) throws IOException {
        mOut.putNextEntry(new ZipEntry(entryName));
        mOut.write(data);
        mOut.closeEntry();
    }

    /** Define new name
     * e.g.) nameStr="MyData", (0, 0, 4, 3)
     *       Sheet1!$A$1:$E$4
     */
    public void defineName(int startColNo, int startRowNo, int endColNo, int endRowNo, String nameStr) {
        // Obtain absolute sheet name reference
        String sheetName = mCurSheet.getSheetName();

        // If the sheet name contains any of < > " ( ) & ' or a space, the whole name is wrapped in
        // single quotes and each inner ' is doubled. E.g. Bob's Data becomes 'Bob''s Data'.
        boolean needSingleQuote = false;
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<sheetName.length(); i++) {
            char ch = sheetName.charAt(i);
            if("<>\"()&\' ".indexOf(ch) >= 0) {
                needSingleQuote = true;
                if(ch == '\'') {
                    sb.append('\'');
                }
            }
            sb.append(ch);
        }
        if(needSingleQuote) {
            sheetName = "\'" + sb.toString() + "\'";
        }

        // Append Cell Range
        String rangeStr = sheetName + "!" + CellRange.absRangeString(startColNo, startRowNo, endColNo, endRowNo);

        // The range always refers to the current sheet, so a name can only be defined after
        // newSheet.
        mWorkbook.defineName(nameStr, rangeStr);
    }

    /** Create hyperlink
     */
    public void setLink(int colNo, int rowNo, String target) {
        mCurSheet.setLink(colNo, rowNo, target);
    }

    // Scalable mode
    public void flush(int endRowNo) throws IOException {
        // Delegates to the current sheet, so newSheet must have been called first.
        mCurSheet.flush(endRowNo);
    }

}
