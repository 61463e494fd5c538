package oracle.xdo.flowgenerator.odt;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.flowgenerator.CellAttribute;
import oracle.xdo.flowgenerator.FlowGenerator;
import oracle.xdo.flowgenerator.Font;
import oracle.xdo.flowgenerator.List;
import oracle.xdo.flowgenerator.ListStyleManager;
import oracle.xdo.flowgenerator.PageInfo;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.RowAttribute;
import oracle.xdo.flowgenerator.TableAttribute;
import oracle.xdo.flowgenerator.odt.table.ODTTable;
import oracle.xdo.flowgenerator.odt.table.TableRender;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * Builds an OpenDocument text package as a ZIP: content is streamed into content.xml while headers
 * and footers are buffered separately until newPage(PageInfo) turns them into master pages in
 * styles.xml. open() must be called before any other method, because it creates the renderers and
 * the table stack.
 */
public class ODTGenerator implements FlowGenerator {

    private static final int S_IN_BODY = 0;
    private static final int S_IN_HEADER = 1;
    private static final int S_IN_FOOTER = 2;

    /**
     * Tracks whether rendered content goes to the body, a header or a footer. Header and footer
     * sections cannot nest; start and end calls must pair up.
     */
    private int mStatus = S_IN_BODY;

    private ZIPWriter mOut = null;
    private boolean mCloseZIPWhenDone = false;

    private ManifestXml mManifestXml;
    private ContentXml mContentXml;
    private StylesXml  mStylesXml;

    /**
     * Carries the pending master page name and page break to the next top-level paragraph or list,
     * and is cleared once that element is rendered.
     */
    PageStatus mPageStatus = new PageStatus();

    private ParagraphRender mParaRender = null;
    private TableRender mTableRender = null;
    private ListRender  mListRender = null;
    private ListStyleManager mListStyleManager;
    

    private TmpOutputStream mHeaderOut = null;
    private TmpOutputStream mHeaderFirstOut = null;
    private TmpOutputStream mHeaderLeftOut = null;
    private TmpOutputStream mHeaderRightOut = null;

    private TmpOutputStream mFooterOut = null;
    private TmpOutputStream mFooterFirstOut = null;
    private TmpOutputStream mFooterLeftOut = null;
    private TmpOutputStream mFooterRightOut = null;

    private ODTObjectStack  mStack = null;

    private String mLocale = "en-US";
    
    /**
     * Adds a list to the document. When the cursor is inside a table, 
     * the list is passed on to the current table.
     * @param list List to be added.
     */
    public void addList(List list){
        // An empty stack means no table is open, so the list goes straight to the current output.
        // The pending page status is consumed by this first element only.
        if(mStack.empty()){
            mListRender.render(list, mPageStatus);
            mPageStatus.clear();
        }else{
           // The top of the stack is the innermost open table, which places the list in its
           // current cell.
           FlowGenerator og = (FlowGenerator)mStack.peek(); 
           og.addList(list);
        }
    }
    
    /**
     * Adds a paragraph to the document. If cursor is inside of regions such as table, 
     * the new paragraph is appended to the last position of the table cell.
     * @param para Paragraph to be added.
     */
    public void addParagraph(Paragraph para){
        // As with lists, only a paragraph at the top level consumes the pending page break or
        // master page.
        if(mStack.empty()){
            mParaRender.render(para, mPageStatus);
            mPageStatus.clear();
        }else{
            FlowGenerator og = (FlowGenerator)mStack.peek(); 
            og.addParagraph(para);
        }
    }

    /**
     * Not supported; does nothing.
     */
    public void clearHeader() {
    }

    /**
     * Not supported; does nothing.
     */
    public void clearFooter() {
    }

    /**
     * Writes all document parts and finishes the output.
     */
    public void close() {
        try {
            // render content.xml
            mContentXml.outputTo(mOut);

            // render meta.xml
            MetaXml meta = new MetaXml();
            mManifestXml.addFileEntry(meta);
            meta.outputTo(mOut);
            
            // render settings.xml
            SettingsXml settings = new SettingsXml();
            mManifestXml.addFileEntry(settings);
            settings.outputTo(mOut);

            //Render styles.xml
            mStylesXml.outputTo(mOut);
            
            //Render manifest
            mManifestXml.outputTo(mOut);

            // The ZIP is always finished, but the underlying stream is closed only when this class
            // opened it from a file path. A caller-supplied stream stays open.
            mOut.finish();
            if (mCloseZIPWhenDone) {
                mOut.close();
            }
        }catch(IOException e) {
            // I/O failures are logged and not rethrown, so the caller gets no signal that the
            // package may be incomplete.
            Logger.log(e);
        }
    }

    /**
     * Ends a cell of the table. The table must have been defined by startTable().
     */
    public void endCell() {
        if(mStack.empty()) {
            Logger.log("Table structure is not correct. startCell() called without startTable().", Logger.ERROR);
        }else {
            FlowGenerator fg = (FlowGenerator) mStack.peek();
            fg.endCell();
        }
    }

    /**
     * Ends a footer.
     */
    public void endFooter() {
        // Only a matching startFooter() may end a footer. On a mismatch, output keeps going to
        // wherever it currently goes.
        if (mStatus != S_IN_FOOTER) { // Error
            Logger.log("start header / end header does not match.", Logger.ERROR);
            return;
        }

        // Restores the body output and the content.xml styles, so that styles used afterwards go
        // to content.xml rather than styles.xml.
        TmpOutputStream out = mContentXml.getOutput();
        StyleManager styles = mContentXml.getStyleManager();
        setRenderOut(out, styles);

        mStatus = S_IN_BODY;
    }

    /**
     * Ends a header.
     */
    public void endHeader() {
        // Only a matching startHeader() may end a header. On a mismatch, output keeps going to
        // wherever it currently goes.
        if (mStatus != S_IN_HEADER) { // Error
            Logger.log("start header / end header does not match.", Logger.ERROR);
            return;
        }

        TmpOutputStream out = mContentXml.getOutput();
        StyleManager styles = mContentXml.getStyleManager();
        setRenderOut(out, styles);

        mStatus = S_IN_BODY;
    }

    /**
     * HTML div sections are not supported; does nothing.
     */
    public void endHtmlDiv() {
    }

    /**
     * Ends a row of the table. The table must have been defined by startTable().
     */
    public void endRow() {
        if(mStack.empty()) {
            Logger.log("Table structure is not correct. endRow() called without startTable().", Logger.ERROR);
        }else {
            FlowGenerator fg = (FlowGenerator) mStack.peek();
            fg.endRow();
        }
    }

    /**
     * Ends a table definition. If the table is nested in a cell of a
     * parent table, the parent table definition is resumed.
     */
    public void endTable() {
        if(mStack.empty()) {
            Logger.log("Table structure is not correct. startTable()/endTable() does not match.", Logger.ERROR);
        }else {
            FlowGenerator fg = (FlowGenerator) mStack.peek();
            fg.endTable();
        }
    }

    /**
     * Returns errors
     * @return always null.
     */
    public Vector getErrors() {
        return null;
    }

    /**
     * Returns an instance of "oracle.xdo.flowgenerator.Font".
     * @param family Font family; "sans-serif", "serif", "monospace" and "fallback"
     *          are mapped to concrete fonts.
     * @param style One of Font#NORMAL, Font#BOLD, Font#ITALIC or
     *          Font#BOLD_ITALIC.
     * @param size font size in point (pt).
     * @param color Font color in integer RGB representation.
     */
    public Font getFont(String family, int style, float size, int color) {
        return getFont(family, style, size, color, -1);
    }

    /**
     * Returns an instance of "oracle.xdo.flowgenerator.Font".
     * @param family Font family; "sans-serif", "serif", "monospace" and "fallback"
     *          are mapped to concrete fonts.
     * @param style One of Font#NORMAL, Font#BOLD, Font#ITALIC or
     *          Font#BOLD_ITALIC.
     * @param size font size in point (pt).
     * @param color Font color in integer RGB representation.
     * @param bgcolor Background color in integer RGB representation.
     */
    public Font getFont(String family, int style, float size, int color, int bgcolor) {
        // Only these generic names are mapped to concrete fonts. Any other family is passed
        // through unchanged. A null family throws a NullPointerException.
        if (family.equalsIgnoreCase("sans-serif")) {
            family = "Arial";
        }else if (family.equalsIgnoreCase("serif")) {
            family = "Times";
        }else if (family.equalsIgnoreCase("monospace")) {
            family = "Courier New";
        }else if (family.equalsIgnoreCase("fallback")) {
            family = "Arial";
        }
        return new Font(family, style, size, color, bgcolor);
    }

    /**
     * Gets ListStyleManager
     * @return ListStyleManager
     */
    public ListStyleManager getListStyles() {
        return mListStyleManager;
    }

    private String tmpOutToStr(TmpOutputStream tmpOut) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        tmpOut.outputTo(bytes);
        // Header and footer fragments are read back as UTF-8 so that they can be spliced into the
        // master-page markup.
        return bytes.toString("UTF-8");
    }

    private String f2s(float val) {
        // Truncate to 2 decimal places.
        float f = (int) (val*100)/ (float) 100;
        return Float.toString(f);
    }

    /**
     * Sets header and footer.
     */
    public void newPage(PageInfo info) {
        // The page layout must be built before the header and footer buffers are released below,
        // because pageInfoToXML checks whether those buffers are non-null.
        String pageLayout = pageInfoToXML(info);

        StyleManager styles = mStylesXml.getStyles();

        String plname = styles.addPageLayout(pageLayout);

        StringBuffer masterPage = new StringBuffer();
        // The fragment starts with an attribute and no element name. addMasterPage is expected to
        // prepend the opening of the element.
        masterPage.append(" style:page-layout-name=\""+plname+"\">");
       try {
            // A right-page header takes precedence over the default header, and both become the
            // regular header. Each buffer is closed and set to null after use, so the next page
            // setup starts without it.
            if (mHeaderRightOut != null) {
                masterPage.append("<style:header>");
                masterPage.append(tmpOutToStr(mHeaderRightOut));
                masterPage.append("</style:header>");
                mHeaderRightOut.close();
                mHeaderRightOut = null;
                if (mHeaderOut != null) {
                    mHeaderOut.close();
                    mHeaderOut = null;
                }
            }else if (mHeaderOut != null){
                masterPage.append("<style:header>");
                masterPage.append(tmpOutToStr(mHeaderOut));
                masterPage.append("</style:header>");
                mHeaderOut.close();
                mHeaderOut = null;
            }
            if (mHeaderLeftOut != null) {
                masterPage.append("<style:header-left>");
                masterPage.append(tmpOutToStr(mHeaderLeftOut));
                masterPage.append("</style:header-left>");
                mHeaderLeftOut.close();
                mHeaderLeftOut = null;
            }
            if (mFooterRightOut != null) {
                masterPage.append("<style:footer>");
                masterPage.append(tmpOutToStr(mFooterRightOut));
                masterPage.append("</style:footer>");
                mFooterRightOut.close();
                mFooterRightOut = null;
                if (mFooterOut != null) {
                    mFooterOut.close();
                    mFooterOut = null;
                }
            }else if (mFooterOut != null) {
                masterPage.append("<style:footer>");
                masterPage.append(tmpOutToStr(mFooterOut));
                masterPage.append("</style:footer>");
                mFooterOut.close();
                mFooterOut = null;
            }
            if (mFooterLeftOut != null) {
                masterPage.append("<style:footer-left>");
                masterPage.append(tmpOutToStr(mFooterLeftOut));
                masterPage.append("</style:footer-left>");
                mFooterLeftOut.close();
                mFooterLeftOut = null;
            }
         }catch (IOException ex) {
            Logger.log(ex);
        }
        
        // The master page name is stored in the page status, so the next top-level paragraph or
        // list starts on it.
        String masterPageName = styles.addMasterPage(masterPage.toString());
        mPageStatus.setMasterPageName(masterPageName);
        
        // Create the first page master
        if (mHeaderFirstOut != null || mFooterFirstOut != null) {
            StringBuffer firstPage = new StringBuffer();
            firstPage.append(" style:page-layout-name=\""+plname+"\"");
            firstPage.append(" style:display-name=\"First Page\"");
            firstPage.append(" style:next-style-name=\""+masterPageName+"\"");
            firstPage.append(">");
            
            try {
                if (mHeaderFirstOut != null) {
                    firstPage.append("<style:header>");
                    firstPage.append(tmpOutToStr(mHeaderFirstOut));
                    firstPage.append("</style:header>");
                    mHeaderFirstOut.close();
                    mHeaderFirstOut = null;
                }
                if (mFooterFirstOut != null) {
                    firstPage.append("<style:footer>");
                    firstPage.append(tmpOutToStr(mFooterFirstOut));
                    firstPage.append("</style:footer>");
                    mFooterFirstOut.close();
                    mFooterFirstOut = null;
                }
            }catch (IOException ex) {
                Logger.log(ex);
            }
            String firstPageName = styles.addMasterPage(firstPage.toString());
            mPageStatus.setMasterPageName(firstPageName);
        }
    }

    
    public void newPage(){
        // Only flags a break. The next top-level paragraph or list applies it and then clears it.
        mPageStatus.setBreakBefore(true);
    }

    
    private String pageInfoToXML(PageInfo info) {
        float w = info.getPageWidth();
        float h = info.getPageHeight();

        StringBuffer buf = new StringBuffer();
        buf.append("<style:page-layout-properties ");
        buf.append("fo:page-width=\""+f2s(w)+"pt\" ");
        buf.append("fo:page-height=\""+f2s(h)+"pt\" ");
        // A square page counts as portrait.
        if (w <= h) {
            buf.append("style:print-orientation=\"portrait\" ");
        }else {
            buf.append("style:print-orientation=\"landscape\" ");
        }

        // Resolve margins
        float topM = info.getTopMargin();
        float bottomM = info.getBottomMargin();
        float leftM = info.getStartMargin();
        float rightM = info.getEndMargin();
        float headerFromEdge = info.getHeaderFromEdge();
        float footerFromEdge = info.getFooterFromEdge();

        float headerMinHeight = -1;
        float footerMinHeight = -1;
        float headerBottomM = -1;
        float footerTopM = -1;

        // With a header, the top margin shrinks to the header distance from the edge, and the
        // header absorbs the rest. For example, top 72 with header-from-edge 36 gives a margin of
        // 36, a minimum height of 36 and a header bottom margin of 33.2.
        if(mHeaderOut!=null || mHeaderFirstOut!=null || mHeaderLeftOut!=null || mHeaderRightOut!=null) {
            // The header fills the space between its edge distance and the top margin
            headerMinHeight = topM-headerFromEdge;
            // The gap under the header is 2.8pt smaller than the header's minimum height.
            headerBottomM = headerMinHeight-2.8f;
            topM = headerFromEdge;
        }

        if(mFooterOut!=null || mFooterFirstOut!=null || mFooterLeftOut!=null || mFooterRightOut!=null) {
            // Footers mirror headers. For example, bottom 72 with footer-from-edge 30 gives a
            // margin of 30, a minimum height of 42 and a footer top margin of 39.2.
            footerMinHeight = bottomM-footerFromEdge;
            footerTopM = footerMinHeight-2.8f;
            bottomM = footerFromEdge;
        }

        buf.append("fo:margin-top=\""+f2s(topM)+"pt\" ");
        buf.append("fo:margin-bottom=\""+f2s(bottomM)+"pt\" ");
        buf.append("fo:margin-left=\""+f2s(leftM)+"pt\" ");
        buf.append("fo:margin-right=\""+f2s(rightM)+"pt\" ");
        buf.append("style:writing-mode=\"lr-tb\" ");
        buf.append("style:footnote-max-height=\"0pt\"");
        buf.append(">");
        buf.append("<style:footnote-sep style:width=\"0.51pt\" style:distance-before-sep=\"2.86pt\" style:distance-after-sep=\"2.86pt\" style:adjustment=\"left\" style:rel-width=\"25%\" style:color=\"#000000\"/>");
        buf.append("</style:page-layout-properties>");

        // If the margin is no larger than the edge distance, or no header exists, an empty header
        // style is written instead.
        if (headerMinHeight > 0) {
            buf.append("<style:header-style>");
            buf.append("<style:header-footer-properties fo:min-height=\""+f2s(headerMinHeight)+"pt\" fo:margin-bottom=\""+f2s(headerBottomM)+"pt\" style:dynamic-spacing=\"true\"/>");
            buf.append("</style:header-style>");
        }else {
            buf.append("<style:header-style/>");
        }

        if (footerMinHeight > 0) {
            buf.append("<style:footer-style>");
            buf.append("<style:header-footer-properties fo:min-height=\""+f2s(footerMinHeight)+"pt\" fo:margin-top=\""+f2s(footerTopM)+"pt\" style:dynamic-spacing=\"true\"/>");
            buf.append("</style:footer-style>");
        }else {
            buf.append("<style:footer-style/>");
        }

        return buf.toString();
    }

    private void initDocument()  throws IOException {
        // Root
        mManifestXml = new ManifestXml();
        // Registers the package root with the OpenDocument text media type.
        mManifestXml.addFileEntry("application/vnd.oasis.opendocument.text", "/");

        // Content
        mContentXml = new ContentXml();
        mManifestXml.addFileEntry(mContentXml);

        TmpOutputStream tmpOut = mContentXml.getOutput();
        StyleManager styles = mContentXml.getStyleManager();

        //create renderers
        mParaRender = new ParagraphRender(tmpOut, null, mLocale, mManifestXml, mOut);
        mParaRender.setStyleManager(styles);
        mTableRender = new TableRender(mParaRender, tmpOut, mLocale);
        mTableRender.setStyleManager(styles);
        mListRender = new ListRender(mParaRender, tmpOut, mLocale, mListStyleManager);
        mListRender.setStyleManager(styles);
        // The stack shares the same renderers, so nested tables write to whatever output
        // setRenderOut last set.
        mStack = new ODTObjectStack(mParaRender, mTableRender, mListRender);

        // Mimetype
        Mimetype mimetype = new Mimetype();
        // The mimetype entry is written right after the ZIP is opened, which makes it the first
        // entry in the package.
        mimetype.outputTo(mOut);

        // styles.xml
        mStylesXml = new StylesXml();
        mManifestXml.addFileEntry(mStylesXml);
    }
    /**
     * Switches all three renderers together, so that paragraphs, tables and lists never write to
     * different targets.
     */
    private void setRenderOut(TmpOutputStream out, StyleManager styles) {
        mParaRender.setOutput(out);
        mParaRender.setStyleManager(styles);

        mTableRender.setOutput(out);
        mTableRender.setStyleManager(styles);

        mListRender.setOutput(out);
        mListRender.setStyleManager(styles);
    }

    /**
     * Opens a ZIP file.
     * @param filepath Physical path of the file to be created.
     */
    public void open(String filepath) throws IOException {
        mOut = new ZIPWriter( new FileOutputStream(filepath) );
        mCloseZIPWhenDone = true;
        // Unlike open(OutputStream), this variant lets initialization errors propagate to the
        // caller.
        initDocument();
    }

    /**
     * Opens a ZIP.
     * @param out the output.
     */
    public void open(OutputStream out) {
        mOut = new ZIPWriter(out);
        mCloseZIPWhenDone = false;
        try {
            initDocument();
        }catch (IOException e) {
            Logger.log(e);
        }
    }

    /**
     * Not supported; the value is ignored.
     * @param defaultTabWidth Tab width in points.
     */
    public void setDefaultTabWidth(float defaultTabWidth) {
    }

    /**
     * Not supported; the value is ignored.
     * @param title Title of the document.
     */
    public void setDocumentTitle(String title) {
    }

    /**
     * Not supported; the value is ignored.
     * @param pageNum Initial page number.
     */
    public void setInitialPageNumber(int pageNum) {
    }

    /**
     * Sets ListStyleManager
     */
    public void setListStyles(ListStyleManager listStyleManager) {
        mListStyleManager = listStyleManager;
    }

    /**
     * Not supported; the value is ignored.
     * @param locale Locale format.
     */
    public void setLocale(String locale) {
    }

    /**
     * Not supported; the properties are ignored.
     * @param props Key-value parameter pair.
     */
    public void setProperties(Properties props) {
    }

    /**
     * Starts a new cell of the table. The table must be defined by startTable().
     * startCell() and endCell() must be in pair.
     * Note that you must not use these methods in a footer or a header.
     * @param ca Attribute of the new cell.
     */
    public void startCell(CellAttribute ca) {
        if(mStack.empty()) {
            Logger.log("Table structure is not correct. startCell() called without startTable().", Logger.ERROR);
        }else {
            FlowGenerator fg = (FlowGenerator) mStack.peek();
            fg.startCell(ca);
        }
    }

    /**
     * Starts a default footer. Content added until endFooter() is written to the footer.
     */
    public void startFooter() {
        startFooter(0);
    }

    /**
     * Starts a footer. Content added until endFooter() is written to the footer.
     * 
     * @param footerType 0 default, 1 first page, 2 right pages, 3 left pages,
     * 4 last page (not supported, the content is discarded).
     */
    public void startFooter(int footerType) {
        // A header or footer cannot be opened while another section is open.
        if (mStatus != S_IN_BODY) { // Error
            Logger.log("start footer / end footer does not match.", Logger.ERROR);
            return;
        }

        // Footer content takes its styles from styles.xml, because master pages live there.
        StyleManager styles = mStylesXml.getStyles();
        switch (footerType) {
        case 1:
            // Reopening an existing buffer redirects output to it, and new content is appended.
            if(mFooterFirstOut==null) {
                mFooterFirstOut = new TmpOutputStream();
            }
            setRenderOut(mFooterFirstOut, styles);
            break;
        case 2:
            if(mFooterRightOut==null) {
                mFooterRightOut = new TmpOutputStream();
            }
            setRenderOut(mFooterRightOut, styles);
            break;
        case 3:
            if(mFooterLeftOut==null) {
                mFooterLeftOut = new TmpOutputStream();
            }
            setRenderOut(mFooterLeftOut, styles);
            break;
        case 4:
            // Type 4 renders into a throwaway buffer, so its content is dropped. Any other unknown
            // type leaves the output unchanged but still enters the footer state.
            Logger.log("Warning: Last page header/footer is not supported in RTF output.", Logger.STATEMENT);
            TmpOutputStream tmp = new TmpOutputStream();
            setRenderOut(tmp, styles);
            break;
        case 0:
            if(mFooterOut==null) {
                mFooterOut = new TmpOutputStream();
            }
            setRenderOut(mFooterOut, styles);
            break;
        }

        mStatus = S_IN_FOOTER;
    }

    /**
     * Starts a default header. Content added until endHeader() is written to the header.
     */
    public void startHeader() {
        startHeader(0);
    }

    /**
     * Starts a header. Content added until endHeader() is written to the header.
     * 
     * @param headerType 0 default, 1 first page, 2 right pages, 3 left pages,
     * 4 last page (not supported, the content is discarded).
     */
    public void startHeader(int headerType) {
        if (mStatus != S_IN_BODY) { // Error
            Logger.log("start header / end header does not match.", Logger.ERROR);
            return;
        }

        StyleManager styles = mStylesXml.getStyles();
        switch (headerType) {
        case 1:
            // Reopening an existing buffer redirects output to it, and new content is appended.
            if (mHeaderFirstOut==null) {
                mHeaderFirstOut = new TmpOutputStream();
            }
            setRenderOut(mHeaderFirstOut, styles);
            break;
        case 2:
            if (mHeaderRightOut==null) {
                mHeaderRightOut = new TmpOutputStream();
            }
            setRenderOut(mHeaderRightOut, styles);
            break;
        case 3:
            if (mHeaderLeftOut==null) {
                mHeaderLeftOut = new TmpOutputStream();
            }
            setRenderOut(mHeaderLeftOut, styles);
            break;
        case 4:
            // Type 4 content is rendered into a throwaway buffer and lost. Unknown types still
            // switch the status to header.
            Logger.log("Warning: Last page header/footer is not supported in RTF output.", Logger.STATEMENT);
            TmpOutputStream tmp = new TmpOutputStream();
            setRenderOut(tmp, styles);
            break;
        case 0:
            if (mHeaderOut==null) {
                mHeaderOut = new TmpOutputStream();
            }
            setRenderOut(mHeaderOut, styles);
            break;
        }
        mStatus = S_IN_HEADER;
    }

    /**
     * HTML div sections are not supported; does nothing.
     */
    public void startHtmlDiv(String id, Properties attributes) {
    }

    /**
     * Starts a new row of the table. The table must be defined by startTable().
     * startRow() and endRow() must be in pair.
     * Note that you must not use these methods in a footer or a header.
     */
    public void startRow() {
        startRow(null);
    }

    /**
     * Starts a new row of the table. The table must be defined by startTable().
     * startRow() and endRow() must be in pair.
     * Note that you must not use these methods in a footer or a header.
     * @param ra row attribute
     */
    public void startRow(RowAttribute ra) {
        if(mStack.empty()) {
            Logger.log("Table structure is not correct. startTable() called without startTable().", Logger.ERROR);
        }else {
            FlowGenerator fg = (FlowGenerator) mStack.peek();
            fg.startRow(ra);
        }
    }

    /**
     * Starts a new table definition. When a table is already open, the call is passed
     * on to it and the new table is nested. Until endTable() is called, all table definitions
     * are done for the inner table.
     * Note that you must not use these methods in a footer or a header.
     * @param ta TableAttribute of the new table.
     */
    public void startTable(TableAttribute ta) {
        if(mStack.empty()) {
            // Only the outermost table is created here. It receives the stack and the page status,
            // and nested tables are created by the table on top of the stack.
            ODTTable table = new ODTTable(ta, mStack, mPageStatus);
            mStack.push(table);
        }else {
            FlowGenerator parent = (FlowGenerator) mStack.peek();
            parent.startTable(ta);
        }
    }
}
