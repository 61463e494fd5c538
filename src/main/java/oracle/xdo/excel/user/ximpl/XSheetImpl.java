/*
 * Reads one worksheet part of an xlsx package with a StAX pull parser and loads it into a SheetXml
 * model: view settings, pane, default row height, column settings, rows, cells, merged ranges,
 * conditional formats and drawing links. The static parse method walks the elements and hands each
 * recognized one to a helper. Helpers for container elements consume events up to their own end
 * tag, so the outer loop resumes after that element. Styles turns the numeric style indexes found
 * on columns, rows and cells into CellStyle objects. Instance methods wrap the same SheetXml to
 * serve the Sheet interface, mostly by delegating and converting units.
 */
package oracle.xdo.excel.user.ximpl;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.ooxml.CustomXMLStreamWriter;
import oracle.xdo.common.ooxml.Part;
import oracle.xdo.common.ooxml.StAXUtil;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.xlsx.CellRef;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.objects.Cell;
import oracle.xdo.excel.xlsx.objects.Row;
import oracle.xdo.excel.xlsx.parts.ConditionalFormat;
import oracle.xdo.excel.xlsx.parts.SheetXml;
import oracle.xdo.excel.xlsx.parts.StaticDrawingXml;

public class XSheetImpl implements Sheet {

    /**
     * Set once by the constructor and shared with every XRowImpl this object creates, so row edits
     * and sheet edits act on one model.
     */
    private SheetXml mSheetXml = null;

    // XSheet(Sheet)固有メソッド

    public XSheetImpl(SheetXml sheetXml) {
        mSheetXml = sheetXml;
    }

    public SheetXml getSheetXml() {
        return mSheetXml;
    }

    /**
     * Fills the given sheetXml in place, so styles must already be loaded because getCellStyle is
     * called while rows and cells are read. The part is closed in the finally block whether
     * parsing succeeds or fails.
     */
    public static void parse(Part sheet, SheetXml sheetXml, Styles styles) {
        try {
            XMLStreamReader reader = sheet.getXMLStreamReader();
            String lname = null;
            while(reader.hasNext()) {
                int eventType = reader.next();
                switch(eventType) {
                case XMLStreamReader.START_ELEMENT: {
                    lname = reader.getName().getLocalPart();
                    if(lname.equals("dimension")) {
                        // 使う意味ないのでスキップ
                    } else if(lname.equals("sheetView")) {
                        parseSheetView(reader, sheetXml);
                    } else if(lname.equals("sheetFormatPr")) {
                        parseSheetFormatPr(reader, sheetXml);
                    } else if(lname.equals("cols")) {
                        parseCols(reader, sheetXml, styles);
                    } else if(lname.equals("sheetData")) {
                        parseSheetData(reader, sheetXml, styles);
                    } else if(lname.equals("mergeCells")) {
                        parseMergeCells(reader, sheetXml);
                    } else if(lname.equals("conditionalFormatting")) {
                        parseConditionalFormatting(reader, sheetXml);
                    } else if(lname.equals("drawing")) {
                        // r:id is a relationship id that getTarget resolves against this part's
                        // relationships. Only the target's part name is recorded; the drawing
                        // content itself is not read here.
                        Properties atts = StAXUtil.getAttributes(reader);
                        String rId = (String) atts.get("r:id");
                        Part drawing = sheet.getTarget(rId);
                        String partName = drawing.getPartName();
                        StaticDrawingXml d = new StaticDrawingXml(partName);
                        sheetXml.addDrawing(d);
                    }
                    break;
                }
                case XMLStreamReader.END_ELEMENT:
                    break;
                }
            }
        } catch(Exception e) {
            Logger.log(e);
            throw new IllegalStateException("Unable to read sheet: " + e.getMessage(), e);
        } finally {
            sheet.close();
        }
    }

    // sheetView要素のパース
    private static void parseSheetView(XMLStreamReader reader, SheetXml sheetXml) throws XMLStreamException {
        // The reader is still on the sheetView start tag, so the attributes must be read before
        // the loop below advances it.
        Properties props = StAXUtil.getAttributes(reader);
        String showGridLines = props.getProperty("showGridLines");
        String zoomScale = props.getProperty("zoomScale");
        String zoomScaleNormal = props.getProperty("zoomScaleNormal");
        String zoomScalePageLayoutView = props.getProperty("zoomScalePageLayoutView");
        String zoomScaleSheetLayoutView = props.getProperty("zoomScaleSheetLayoutView");
        String view = props.getProperty("view");

        // Grid lines are only ever switched off here. A missing attribute or any value other than
        // "0" leaves the model's setting as it was.
        if(showGridLines != null && showGridLines.equals("0")) {
            sheetXml.setGridlines(false);
        }

        // Any other view value, such as "normal", leaves the model's view mode unchanged.
        if(view != null) {
            if(view.equals("pageBreakPreview")) {
                sheetXml.setViewMode(SheetXml.VIEWMODE_PAGEBREAKPREVIEW);
            } else if(view.equals("pageLayout")){
                sheetXml.setViewMode(SheetXml.VIEWMODE_PAGELAYOUT);
            }
        }

        // Each zoom attribute is applied only when present. A non-integer value throws and ends up
        // in parse's catch block.
        if(zoomScale != null) {
            int zoom = Integer.parseInt(zoomScale);
            sheetXml.setZoomScale(zoom);
        }
        if(zoomScaleNormal != null) {
            int zoom = Integer.parseInt(zoomScaleNormal);
            sheetXml.setZoomScaleNormal(zoom);
        }
        if(zoomScalePageLayoutView != null) {
            int zoom = Integer.parseInt(zoomScalePageLayoutView);
            sheetXml.setZoomScalePageLayoutView(zoom);
        }
        if(zoomScaleSheetLayoutView != null) {
            int zoom = Integer.parseInt(zoomScaleSheetLayoutView);
            sheetXml.setZoomScaleSheetLayoutView(zoom);
        }

        // Consumes events up to the closing sheetView tag so the caller's loop continues after it.
        // Only a pane child is handled; other children are skipped.
        String qname = null;
        while(reader.hasNext()) {
            int eventType = reader.next();
            switch(eventType){
            case XMLStreamReader.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("pane")) {
                    parsePane(reader, sheetXml);
                }
                break;
            case XMLStreamReader.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("sheetView")) {
                    return;
                }
            }
        }
    }

    // pane要素のパース
    private static void parsePane(XMLStreamReader reader, SheetXml sheetXml) throws XMLStreamException {
        // Reads attributes only and does not advance the reader. Missing split attributes reach
        // setPane as -1 through splitVal, while the string attributes are passed through and may
        // be null.
        Properties props = StAXUtil.getAttributes(reader);
        String xSplit = props.getProperty("xSplit");
        String ySplit = props.getProperty("ySplit");
        String topLeftCell = props.getProperty("topLeftCell");
        String activePane = props.getProperty("activePane");
        String state = props.getProperty("state");
        sheetXml.setPane(splitVal(xSplit), splitVal(ySplit), topLeftCell, activePane, state);
    }

    /**
     * Maps an absent split to the sentinel -1, for example null → -1 and "3" → 3.
     */
    private static int splitVal(String split) {
        if(split == null) {
            return -1;
        }
        return Integer.parseInt(split);
    }


    // sheetFormatPr要素のパース
    private static void parseSheetFormatPr(XMLStreamReader reader, SheetXml sheetXml) throws XMLStreamException {
        // Only defaultRowHeight is taken. The reader is not advanced, so the outer loop sees this
        // element's end tag next.
        Properties props = StAXUtil.getAttributes(reader);
        String defaultRowHeight = props.getProperty("defaultRowHeight");

        if(defaultRowHeight != null) {
            float h = Float.parseFloat(defaultRowHeight) ;
            sheetXml.setDefaultRowHeight(h);
        }
    }


    // cols要素のパース
    private static void parseCols(XMLStreamReader reader, SheetXml sheetXml, Styles styles) throws XMLStreamException {
        // Each col element covers the inclusive range min..max, counted from 1, and every column
        // in it gets the same settings. For example, min=2 and max=4 become indices 1, 2 and 3.
        // Both min and max are required, because Integer.parseInt throws on null.
        String qname = null;
        while(reader.hasNext()) {
            int eventType = reader.next();
            switch(eventType){
            case XMLStreamReader.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("col")) {
                    Properties props = StAXUtil.getAttributes(reader);
                    String min = props.getProperty("min"); // 1-Major
                    String max = props.getProperty("max"); // 1-Major
                    String width = props.getProperty("width");
                    String hidden = props.getProperty("hidden");
                    String customWidth = props.getProperty("customWidth");
                    String style = props.getProperty("style");

                    int maxCol = Integer.parseInt(max) - 1;
                    int minCol = Integer.parseInt(min) - 1;

                    if(width != null) {
                        // The width is in characters and is stored in points. customWidth is
                        // applied only inside this block, so it has no effect on a col element
                        // that has no width attribute.
                        float w = (float) Double.parseDouble(width);
                        for(int i = minCol ; i <= maxCol ; i++) {
                            sheetXml.setColumnWidth(i, charsToPoint(w));
                            if(customWidth != null) {
                                if(customWidth.equals("1")) {
                                    sheetXml.setColumnCustomWidth(i, true);
                                }
                            }
                        }
                    }
                    if(hidden != null) {
                        if(hidden.equals("1")) {
                            for(int i = minCol ; i <= maxCol ; i++) {
                                sheetXml.setColumnHiddenState(i, true);
                            }
                        }
                    }
                    // The style index is resolved once, and the object returned by getCellStyle is
                    // handed to every column in the range.
                    if(style != null) {
                        int c = Integer.parseInt(style);
                        CellStyle cs = styles.getCellStyle(c);
                        for(int i = minCol ; i <= maxCol ; i++) {
                            sheetXml.setColumnStyle(i, cs);
                        }
                    }
                }
                break;
            case XMLStreamReader.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("cols")) {
                    return;
                }
                break;
            }
        }
    }

    // 文字幅をポイント幅に変換
    private static float charsToPoint(float chars) {
        // Assumes 7 pixels per character at 96 pixels per inch and 72 points per inch. For
        // example, 10 chars → 70 px → 52.5 pt.
        float px = chars * 7.0f;
        return px * 72f / 96f;
    }

    // ポイント幅を文字幅に変換
    private static float pointToChars(float point) {
        // Inverse of charsToPoint, for example 52.5 pt → 70 px → 10 chars.
        float px = point * 96f / 72f;
        return px / 7.0f;
    }


    // sheetData要素のパース
    private static void parseSheetData(XMLStreamReader reader, SheetXml sheetXml, Styles styles) throws XMLStreamException {
        // Dispatches each row element and returns at the closing sheetData tag.
        String qname = null;
        while(reader.hasNext()) {
            int eventType = reader.next();
            switch(eventType){
            case XMLStreamReader.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("row")) {
                    parseRow(reader, sheetXml, styles);
                }
                break;
            case XMLStreamReader.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("sheetData")) {
                    return;
                }
                break;
            }
        }
    }

    // row要素のパース
    private static void parseRow(XMLStreamReader reader, SheetXml sheetXml, Styles styles) throws XMLStreamException {
        // The row attributes are applied before the cells are read, and r is required. Each flag
        // below is set only when its attribute equals "1", so a value of "0" leaves the row's
        // default in place.
        Properties props = StAXUtil.getAttributes(reader);
        String r = props.getProperty("r"); // r:   この行の行番号 (1-Major)
        String s = props.getProperty("s"); // 書式
        String customFormat = props.getProperty("customFormat");
        String customHeight = props.getProperty("customHeight");
        String ht = props.getProperty("ht"); // 行の高さ
        String thickBot = props.getProperty("thickBot");
        String thickTop = props.getProperty("thickTop");
        String hidden = props.getProperty("hidden");
        String outlineLevel = props.getProperty("outlineLevel");

        // r counts from 1 and the model counts from 0, so r="5" becomes row index 4.
        int rowNo = Integer.parseInt(r) - 1;
        Row row = sheetXml.getRow(rowNo);

        if(hidden != null) {
            if(hidden.equals("1")) {
                row.setHide(true);
            }
        }

        if(s != null) {
            int xf = Integer.parseInt(s);
            CellStyle cs = styles.getCellStyle(xf);
            row.setStyle(cs);
        }

        if(customFormat != null) {
            if(customFormat.equals("1")) {
                row.setCustomFormat(true);
            }
        }

        if(ht != null) {
            // ht is in points. It is parsed as a double and then narrowed to float for the model.
            Double height = Double.parseDouble(ht);
            row.setRowHeight(height.floatValue());
        }

        if(customHeight != null) {
            if(customHeight.equals("1")) {
                row.setCustomHeight(true);
            }
        }

        if(thickBot != null) {
            if(thickBot.equals("1")) {
                row.setThickBot(true);
            }
        }

        if(thickTop != null) {
            if(thickTop.equals("1")) {
                row.setThickTop(true);
            }
        }

        // Each c child is parsed by parseCell, which finds its position from its own r attribute,
        // not from this row's number.
        String qname = null;
        while(reader.hasNext()) {
            int eventType = reader.next();
            switch(eventType){
            case XMLStreamReader.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("c")) {
                    parseCell(reader,sheetXml,styles);
                }
                break;
            case XMLStreamReader.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("row")) {
                    return;
                }
                break;
            }
        }
    }

    // c要素のパース
    private static void parseCell(XMLStreamReader reader, SheetXml sheetXml, Styles styles) throws XMLStreamException {
        // The f and v children are collected first, because a cell's value and formula are nested
        // elements that follow the start tag. getElementText reads each one's text and leaves the
        // reader on its end tag. The loop stops at the closing c tag.
        Properties props = StAXUtil.getAttributes(reader);
        String r = props.getProperty("r"); // 番地
        String t = props.getProperty("t"); // 型情報（無ければ数値と判断）
        String s = props.getProperty("s"); // スタイルテーブルのIndex
        String f = null;
        String v = null;

        String qname = null;
        boolean exitLoop = false;
        while(reader.hasNext()) {
            int eventType = reader.next();
            switch(eventType){
            case XMLStreamReader.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("f")) {
                    f = reader.getElementText();
                }
                if(qname.equals("v")) {
                    v = reader.getElementText();
                }
                break;
            case XMLStreamReader.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("c")) {
                    exitLoop = true;
                }
                break;
            }
            if(exitLoop) {
                break;
            }
        }

        // The cell address r is required, since column and row both come from it.
        int colNo = CellRef.colNo(r);
        int rowNo = CellRef.rowNo(r);

        Cell cell = sheetXml.getCell(colNo, rowNo);

        // The style and formula are set before the empty-value check, so a formula cell with no
        // cached value still keeps its formula and style.
        if(s != null) {
            int xf = Integer.parseInt(s);
            CellStyle cs = styles.getCellStyle(xf);
            cell.setStyle(cs);
        }

        if(f != null) {
            cell.setFormula(f);
        }

        if(v == null || v.length() == 0) {
            return;
        }

        // A missing t or t="n" is a number. "b" is true only for "1", "s" stores the index into
        // the shared string table rather than text, "str" stores the text itself, and "e" keeps
        // the error text. Inline strings and unknown types set no value.
        if(t == null || t != null && t.equals("n")) {
            double val = Double.parseDouble(v);
            cell.setNumericValue(val);
        } else if(t.equals("b")) {
            cell.setBooleanValue(v.equals("1"));
        } else if(t.equals("s")) {
            int stringId = Integer.parseInt(v);
            cell.setStringId(stringId);
        } else if(t.equals("str")) {
            cell.setStringValue(v, false);
        } else if(t.equals("inlineStr")) { // インライン文字列は扱わない
        } else if(t.equals("e")) {
            cell.setErrorValue(v);
        }
    }

    // mergeCells要素のパース
    private static void parseMergeCells(XMLStreamReader reader, SheetXml sheetXml) throws XMLStreamException {
        // Each ref is split at its colon into top-left and bottom-right addresses. A ref without a
        // colon makes substring throw, and parse then reports the sheet as unreadable.
        String qname = null;
        while(reader.hasNext()) {
            int eventType = reader.next();
            switch(eventType){
            case XMLStreamReader.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("mergeCell")) {
                    Properties props = StAXUtil.getAttributes(reader);
                    String ref = props.getProperty("ref"); // "A1:A2"のようになっている

                    int sep = ref.indexOf(':');
                    String refStr1 = ref.substring(0, sep);
                    int c1 = CellRef.colNo(refStr1);
                    int r1 = CellRef.rowNo(refStr1);

                    String refStr2 = ref.substring(sep+1);
                    int c2 = CellRef.colNo(refStr2);
                    int r2 = CellRef.rowNo(refStr2);

                    // セルのスタイルを合わせる
                    Cell firstCell = sheetXml.getCell(c1, r1);
                    Cell lastCell = sheetXml.getCell(c2, r2);

                    // Spans are end minus start plus one in each direction. For example, A1:B3
                    // gives 2 columns and 3 rows, whatever base CellRef uses.
                    firstCell.setSpans(c2-c1+1, r2-r1+1);

                    // The right and bottom borders of the merged area belong to its bottom-right
                    // cell in the file. They are copied onto the top-left cell's style object,
                    // which is changed in place and then set back, because only the first cell
                    // carries the merged area's look.
                    CellStyle s1 = firstCell.getStyle();
                    CellStyle s2 = lastCell.getStyle();
                    s1.setRightBorderColorCT(s2.getRightBorderColorCT());
                    s1.setRightBorderStyle(s2.getRightBorderStyle());
                    s1.setBottomBorderColorCT(s2.getBottomBorderColorCT());
                    s1.setBottomBorderStyle(s2.getBottomBorderStyle());
                    firstCell.setStyle(s1);

                    Cell c;
                    // Every cell in the rectangle except the top-left one is blanked. For A1:B3
                    // that is 5 of the 6 cells.
                    for(int row = r1 ; row <= r2 ; row++) {
                        for(int col = c1 ; col <= c2 ; col++) {
                            c = sheetXml.getCell(col, row);
                            if(col == c1 && row == r1) {
                            } else {
                                c.setBlank();
                            }
                        }
                    }
                }
                break;
            case XMLStreamReader.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("mergeCells")) {
                    return;
                }
                break;
            }
        }
    }

    // conditionalFormatting要素のパース
    private static void parseConditionalFormatting(XMLStreamReader reader, SheetXml sheetXml) throws XMLStreamException {
        // All cfRule children are collected into one ConditionalFormat, each stored as the XML
        // text that CustomXMLStreamWriter.writeNode produces. An IOException while serializing a
        // rule is logged and that rule is dropped, and parsing goes on.
        ConditionalFormat cf = new ConditionalFormat();

        Properties props = StAXUtil.getAttributes(reader);
        // sqref is read now because the reader will have moved past this start tag by the time the
        // rules are registered.
        String sqref = props.getProperty("sqref"); // ルールを適用する範囲

        String qname = null;
        while(reader.hasNext()) {
            int eventType = reader.next();
            switch(eventType){
            case XMLStreamReader.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("cfRule")) {
                    StringWriter tmp = new StringWriter();
                    CustomXMLStreamWriter csw = new CustomXMLStreamWriter(tmp);
                    try {
                        csw.writeNode(reader);
                        cf.addRule(tmp.toString());
                    } catch(IOException e) {
                        Logger.log(e);
                    }
                }
                break;
            case XMLStreamReader.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("conditionalFormatting")) {
                    // The format is registered only at the closing tag, so all its rules are
                    // already in it. The returned number is what the cells store.
                    int cfNo = sheetXml.addConditionalFormat(cf);
                    setCFToRanges(cfNo, sqref, sheetXml);
                    return;
                }
                break;
            }
        }
    }

    // cfを範囲に設定
    private static void setCFToRanges(int cfNo, String sqref, SheetXml sheetXml) {
        // sqref is a space-separated list of ranges and single cells. For example, "A1:B2 D5"
        // reaches the four cells of A1:B2 plus D5. Positions for which getCellEx returns null are
        // skipped. A range whose start lies after its end reaches no cells.
        for(String range : sqref.split(" ")) {
            if(range.contains(":")) { // "A1:A10"のよう範囲指定
                String[] refs = range.split(":");
                int firstCol = CellRef.colNo(refs[0]);
                int firstRow = CellRef.rowNo(refs[0]);
                int lastCol = CellRef.colNo(refs[1]);
                int lastRow = CellRef.rowNo(refs[1]);
                for(int r = firstRow ; r <= lastRow ; r++) {
                    for(int c = firstCol ; c <= lastCol ; c++) {
                        Cell cell = sheetXml.getCellEx(c, r);
                        if(cell != null) {
                            cell.setCFNo(cfNo);
                        }
                    }
                }
            } else { // 1セルだけ指定
                int colNo = CellRef.colNo(range);
                int rowNo = CellRef.rowNo(range);
                Cell cell = sheetXml.getCellEx(colNo, rowNo);
                if(cell != null) {
                    cell.setCFNo(cfNo);
                }
            }
        }
    }

    /**
     * Removes one row by passing it as both the start and the end of the range.
     */
    @Override
    public void deleteRow(int rowNo) {
        mSheetXml.deleteRows(rowNo, rowNo);
    }

    @Override
    public void deleteRows(int startRowNo, int endRowNo) {
        mSheetXml.deleteRows(startRowNo, endRowNo);
    }

    /**
     * Returns a new wrapper over the shared model each time. Nothing in the model is changed by
     * this call itself.
     */
    @Override
    public oracle.xdo.excel.user.Row createRow(int rowNo) {
        return new XRowImpl(mSheetXml, rowNo);
    }

    /**
     * Does nothing. Writing out rows goes through flush.
     */
    @Override
    public void close() {

    }

    @Override
    public int getFirstRowNo() {
        return mSheetXml.getFirstRowNo();
    }

    @Override
    public int getLastRowNo() {
        return mSheetXml.getLastRowNo();
    }

    @Override
    public oracle.xdo.excel.user.Row getRow(int rowNo) {
        // Returns null when the model has no such row. Otherwise it builds a new wrapper, so two
        // calls for the same row give distinct objects over the same data.
        Row row = mSheetXml.getRowEx(rowNo);
        if(row == null) {
            return null;
        }
        return new XRowImpl(mSheetXml, rowNo);
    }

    @Override
    public String getSheetName() {
        return mSheetXml.getSheetName();
    }

    @Override
    public int getSheetNo() {
        // The model's sheet number is reduced by one before it is returned.
        return mSheetXml.getSheetNo() - 1;
    }

    @Override
    public void setSheetName(String sheetName) {
        mSheetXml.setSheetName(sheetName);
    }

    @Override
    public void setHiddenState(int state) {
        mSheetXml.setHiddenState(state);
    }

    @Override
    public int getHiddenState() {
        return mSheetXml.getHiddenState();
    }

    @Override
    public boolean isProtected() {
        // Always false, whatever the parsed sheet contains.
        return false;
    }

    /**
     * Converts the stored points to Excel's 1/256-character units and truncates the result. For
     * example, 52.5 pt → 10 chars → 2560.
     */
    @Override
    public int getColumnWidth(int colNo) {
        float point = mSheetXml.getColumnWidth(colNo);
        return (int) (pointToChars(point) * 256f);
    }

    @Override
    public void setColumnWidth(int colNo, int width) {
        // Inverse of getColumnWidth, for example 2560 → 10 chars → 52.5 pt. The truncation in the
        // getter can lose a fraction on a round trip.
        float point = charsToPoint(width / 256f);
        mSheetXml.setColumnWidth(colNo, point);
    }

	/**
	 * Writes rows up to endRowNo through the model. An IOException is only logged, so the caller
	 * gets no sign that the write failed.
	 */
	@Override
	public void flush(int endRowNo) {
		try {
			mSheetXml.flush(endRowNo);
		} catch (IOException e) {
			Logger.log(e);
		}
	}
}
