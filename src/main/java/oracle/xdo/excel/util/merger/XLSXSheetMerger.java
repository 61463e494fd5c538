/*
 * Copies one worksheet part of an input workbook into a new sheet of the output writer, streaming
 * its XML with StAX. merge creates the output sheet and sends each recognized element to a parse
 * method. Each nested parser reads until its own end tag and returns, so the main loop continues
 * after that element. Style indexes and shared-string ids are looked up in the Styles and
 * SharedStrings tables passed in. Drawings are opened through their relationship targets so that
 * images held in one-cell anchors can be copied. Rows are flushed to the writer in blocks of 1000
 * to limit memory.
 */
package oracle.xdo.excel.util.merger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.ooxml.CustomXMLStreamWriter;
import oracle.xdo.common.ooxml.OOXmlUtil;
import oracle.xdo.common.ooxml.Part;
import oracle.xdo.common.ooxml.StAXUtil;
import oracle.xdo.common.util.Hex;
import oracle.xdo.excel.xlsx.CellRef;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.XLSXImage;
import oracle.xdo.excel.xlsx.XLSXWriterEx;
import oracle.xdo.excel.xlsx.objects.Cell;
import oracle.xdo.excel.xlsx.objects.Row;
import oracle.xdo.excel.xlsx.parts.SheetXml;

public class XLSXSheetMerger {
  
  private Part mSheet;
  private String mSheetName;
  private XLSXWriterEx mXLSX;
  private SharedStrings mSharedStrings;
  private Styles mStyles;
  /**
   * Pixel width of one character, used by charsToPoint to turn column widths given in characters
   * into points.
   */
  private static final float MAX_DIGIT_WIDTH = 7.0f;
  // Number of columns in a SpreadsheetML worksheet (A to XFD)
  private static final int MAX_COLUMNS = 16384;
  
  public XLSXSheetMerger(Part sheet, String sheetName, 
                         SharedStrings sharedStrings, Styles styles,
                         XLSXWriterEx xlsx, int docId) {
    mSheet = sheet;
    // The name is prefixed with the document id so that sheets from different inputs stay apart;
    // for example, docId 2 and sheet Sales ask for "Part2 Sales", and the writer returns a unique
    // form of it.
    mSheetName = xlsx.getUniqueSheetName("Part" + docId + " " + sheetName);
    mSharedStrings = sharedStrings;
    mStyles = styles;
    mXLSX = xlsx;
    
  }
  
  public void merge() throws IOException {
    // newSheet must come first, because getCurrentSheet, getCell, getRow and drawImage all write
    // to the sheet the writer currently has open.
    mXLSX.newSheet(mSheetName);
    SheetXml sheetXml = mXLSX.getCurrentSheet();

    try {
      XMLStreamReader reader = mSheet.getXMLStreamReader();

      String lname = null;
      while (reader.hasNext()) {
        int eventType = reader.next();
        switch (eventType) {
          case XMLEvent.START_ELEMENT:
            lname = reader.getName().getLocalPart();
            // dimension and sheetFormatPr are matched but copy nothing, and their child elements
            // fall through this loop without any effect.
            if (lname.equals("dimension")) {
            } else if (lname.equals("sheetView")) {
              // Several sheetView elements would each be applied in turn, so later ones override
              // earlier settings.
              parseSheetView(reader, sheetXml);
            } else if (lname.equals("sheetFormatPr")) {
            } else if (lname.equals("cols")) {
              parseCols(reader, sheetXml);
            } else if (lname.equals("sheetData")) {
              parseSheetData(reader);
            } else if (lname.equals("mergeCells")) {
              parseMergeCells(reader, sheetXml);
            } else if (lname.equals("conditionalFormatting")) {
              // Not implemented
            } else if (lname.equals("drawing")) {
              parseDrawing(reader, sheetXml);
            }
            break;
        }
      }
    } catch (Exception e) {
      // Any failure, including a number format error in an attribute, is logged and wrapped in an
      // IOException; the finally block closes the sheet part in every case.
      Logger.log(e);
      throw new IOException(e);
    } finally {
      mSheet.close();
    }
  }
  
  /**
   * Holds one image anchor while it is read. parseFrom fills the cell position and the offsets,
   * the ext branch fills the size in points, and parsePic fills the image part. The anchor is
   * drawn when its end tag is reached.
   */
  private class OneCellAnchor {
    public int colNo;
    public int rowNo;
    public float colOff;
    public float rowOff;
    public float width, height;
    public Part image;
  }
  
  /**
   * Opens the drawing named by the r:id of the drawing element and reads it with a second reader,
   * so the sheet reader is not moved. Only oneCellAnchor elements are handled. Errors are logged
   * and not rethrown, so a broken drawing loses its images while the rest of the sheet still
   * merges.
   */
  private void parseDrawing(XMLStreamReader reader, SheetXml sheetXml) throws XMLStreamException {
    Properties atts = StAXUtil.getAttributes(reader);
    String rId = (String)atts.get("r:id");
    Part drawing = mSheet.getTarget(rId);
    
    try {
      XMLStreamReader reader2 = drawing.getXMLStreamReader();

      String lname = null;
      while (reader2.hasNext()) {
        int eventType = reader2.next();
        switch (eventType) {
          case XMLEvent.START_ELEMENT:
            lname = reader2.getName().getLocalPart();
            if (lname.equals("oneCellAnchor")) {
              parseOneCellAnchor(reader2, drawing);
            }
            break;
        }
      }
    } catch (Exception e) {
      Logger.log(e);
    } finally {
      drawing.close();
    }
  }

  private void parseOneCellAnchor(XMLStreamReader reader, Part drawing) throws XMLStreamException {
    OneCellAnchor oca = new OneCellAnchor();
    
    String qname = null;
    while (reader.hasNext()) {
      int eventType = reader.next();
      switch (eventType) {
        case XMLEvent.START_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("from")) {
            parseFrom(reader, oca);
          } else if (qname.equals("ext")) {
            Properties atts = StAXUtil.getAttributes(reader);
            String cx = (String)atts.get("cx");
            String cy = (String)atts.get("cy");
            // cx and cy are EMU sizes converted to points, and an absent value gives 0. Because
            // parsePic consumes everything inside pic, only the ext of the anchor itself reaches
            // this branch.
            oca.width = (cx == null) ? 0 : OOXmlUtil.EMU2point(Integer.parseInt(cx));
            oca.height = (cy == null) ? 0 : OOXmlUtil.EMU2point(Integer.parseInt(cy));
            
          } else if (qname.equals("pic")) {
            parsePic(reader, oca, drawing);
          }
          break;
        case XMLEvent.END_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("oneCellAnchor")) {
            // An anchor with no blip leaves image null, so nothing is drawn for it.
            if (oca.image != null) {
              try {
                byte[] imgData = loadImage(oca.image);
                // The MD5 hex digest of the bytes is the image id, so identical image bytes always
                // yield the same id.
                String id = hashImage(imgData);

                XLSXImage ximage = new XLSXImage(null, imgData, oca.width, oca.height, id);
                // The image is placed at the anchor's column and row, moved by the offsets in
                // points and sized by the ext values.
                mXLSX.drawImage(oca.colNo, oca.rowNo, oca.colOff, oca.rowOff, ximage);
              } catch (IOException e) {
                Logger.log(e);
              }
            }
            return;
          }
          break;
      }
    }
  }
  
  /**
   * Returns the hexadecimal form of the MD5 digest of the given bytes.
   */
  private String hashImage(byte[] imgData) {
    byte[] hash = null; 
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      hash = md5.digest(imgData);
    } catch (NoSuchAlgorithmException e) {
      Logger.log(e);
    }
    
    return Hex.dump(hash);
  }
  
  /**
   * Copies the image part into memory in 2048-byte chunks. If a read fails, the error is logged
   * and the bytes read so far are returned, which may be an empty array. The part is closed in
   * every case.
   */
  private byte[] loadImage(Part image) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try {
      InputStream in = image.getInputStream();
      byte[] buf = new byte[2048];
      int count;
      while ((count = in.read(buf, 0, buf.length)) != -1) {
        out.write(buf, 0, count);
      }
    } catch (IOException e) {
      Logger.log(e);
    } finally {
      image.close();
    }

    return out.toByteArray();
  }
  
  /**
   * Reads the anchor's from element. getElementText moves the reader to each child's end tag, so
   * col, row and their offsets are read one after another, and the method returns at the end tag
   * of from. Offsets are converted from EMU to points, while col and row are copied as stored.
   */
  private void parseFrom(XMLStreamReader reader, OneCellAnchor oca) throws XMLStreamException {
    String qname = null;
    while (reader.hasNext()) {
      int eventType = reader.next();
      switch (eventType) {
        case XMLEvent.START_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("col")) {
            oca.colNo = Integer.parseInt(reader.getElementText());
          } else if (qname.equals("colOff")) {
            oca.colOff = OOXmlUtil.EMU2point(Integer.parseInt(reader.getElementText()));
          } else if (qname.equals("row")) {
            oca.rowNo = Integer.parseInt(reader.getElementText());
          } else if (qname.equals("rowOff")) {
            oca.rowOff = OOXmlUtil.EMU2point(Integer.parseInt(reader.getElementText())); 
          }
          break;
        case XMLEvent.END_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("from")) {
            return;
          }
          break;
      }
    }
  }

  /**
   * Finds the blip inside pic and resolves its r:embed id through the drawing's relationships to
   * the image part. If there are several blips, the last one wins. The method returns at the end
   * tag of pic.
   */
  private void parsePic(XMLStreamReader reader, OneCellAnchor oca, Part drawing) throws XMLStreamException {
    String qname = null;
    while (reader.hasNext()) {
      int eventType = reader.next();
      switch (eventType) {
        case XMLEvent.START_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("blip")) {
            Properties atts = StAXUtil.getAttributes(reader);
            String rId = (String)atts.get("r:embed");
            Part image = drawing.getTarget(rId);
            oca.image = image;
          }
          break;
        case XMLEvent.END_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("pic")) {
            return;
          }
          break;
      }
    }
  }
  
  /**
   * Applies each col element to its column range. min and max are one-based and inclusive, and
   * they become zero-based indexes clamped to 0 through 16383; for example, min 2 and max 4 give
   * columns 1 to 3. Width, the custom-width flag, hidden state and style are each applied only
   * when present, and a missing min or max makes parseInt throw.
   */
  private void parseCols(XMLStreamReader reader, SheetXml sheetXml) throws XMLStreamException {
    String qname = null;
    while (reader.hasNext()) {
      int eventType = reader.next();
      switch (eventType) {
        case XMLEvent.START_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("col")) {
            Properties props = StAXUtil.getAttributes(reader);
            String min = props.getProperty("min");
            String max = props.getProperty("max");
            String width = props.getProperty("width");
            String hidden = props.getProperty("hidden");
            String customWidth = props.getProperty("customWidth");
            String style = props.getProperty("style");
            
            // A span whose max reaches past the last column is cut to column 16383, which keeps
            // the loops within sheet bounds.
            int maxCol = Math.min(Integer.parseInt(max) - 1, MAX_COLUMNS - 1);
            int minCol = Math.max(Integer.parseInt(min) - 1, 0);
            if (width != null) {
              float w = (float)Double.parseDouble(width);
        
              for (int i=minCol; i<=maxCol; i++) {
                // The custom-width flag is set only inside the width loop, so customWidth without
                // a width attribute has no effect.
                sheetXml.setColumnWidth(i, charsToPoint(w));
                if (customWidth != null && customWidth.equals("1")) {
                  sheetXml.setColumnCustomWidth(i, true);
                }
              }
            }
            
            if (hidden != null && hidden.equals("1")) {
              for (int i=minCol; i<=maxCol; i++) {
                sheetXml.setColumnHiddenState(i, true);
              }
            }
            if (style != null) {
              // The style is looked up once and the same CellStyle is set on every column in the
              // range.
              CellStyle cs = mStyles.getCellStyle(Integer.parseInt(style));
              for (int i=minCol; i<=maxCol; i++) {
                sheetXml.setColumnStyle(i, cs);
              }
            }
          }
          break;
        case XMLEvent.END_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("cols")) {
            return;
          }
          break;
      }
    }
  }
  
  // Convert a fractional number of characters to a point value for a column width.
  private float charsToPoint(float chars) {
    // Maximum digit width is taken as 7 pixels
    // The pixel value is multiplied by 72/96 to convert to points
    float px = chars * MAX_DIGIT_WIDTH;
    // For example, a width of 10 characters gives 70 pixels, and 70 × 72 / 96 gives 52.5 points.
    return px * 72 / 96;
  }
  
  /**
   * Sends each row to parseRow until the end tag of sheetData; parseRow consumes the row's cells
   * and its end tag.
   */
  private void parseSheetData(XMLStreamReader reader) throws XMLStreamException {
    String qname = null;
    while (reader.hasNext()) {
      int eventType = reader.next();
      switch (eventType) {
        case XMLEvent.START_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("row")) {
            parseRow(reader);
          }
          break;
        case XMLEvent.END_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("sheetData")) {
            return;
          }
          break;
      }
    }
  }

  /**
   * Applies the row attributes and then its cells. r is one-based, so r 5 becomes row index 4, and
   * a missing r makes parseInt throw. The flag attributes take effect only when they equal "1",
   * and absent attributes leave the row's defaults in place.
   */
  private void parseRow(XMLStreamReader reader) throws XMLStreamException {
    Properties props = StAXUtil.getAttributes(reader);
    String r = props.getProperty("r");
    String s = props.getProperty("s");
    String customFormat = props.getProperty("customFormat");
    String customHeight = props.getProperty("customHeight");
    String ht = props.getProperty("ht");
    String thickBot = props.getProperty("thickBot");
    String thickTop = props.getProperty("thickTop");
    String hidden = props.getProperty("hidden");
    
    // Not implemented
    String outlineLevel = props.getProperty("outlineLevel");
    
    int rowNo = Integer.parseInt(r) - 1;
    // Rows are looked up on the writer's current sheet, which merge opened for this part.
    Row row = mXLSX.getCurrentSheet().getRow(rowNo);
    
    if (hidden != null && hidden.equals("1")) {
      row.setHide(true);
    }
    if (s != null) {
      int xf = Integer.parseInt(s);
      CellStyle cs = mStyles.getCellStyle(xf);
      row.setStyle(cs);
    }
    if (customFormat != null && customFormat.equals("1")) {
      row.setCustomFormat(true);
    }
    if (ht != null) {
      // ht is the row height in points and may be fractional.
      Double height = Double.parseDouble(ht);
      row.setRowHeight(height.floatValue());
    }
    if (customHeight != null && customHeight.equals("1")) {
      row.setCustomHeight(true);
    }
    if (thickBot != null && thickBot.equals("1")) {
      row.setThickBot(true);
    }
    if (thickTop != null && thickTop.equals("1")) {
      row.setThickTop(true);
    }
    
    String qname = null;
    while (reader.hasNext()) {
      int eventType = reader.next();
      switch (eventType) {
        case XMLEvent.START_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("c")) {
            parseCell(reader);
          }
          break;
        case XMLEvent.END_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("row")) {
            // The check runs after all of the row's cells are written, so a flush never splits a
            // row.
            checkFlush(rowNo);
            return;
          }
          break;
      }
    }
  }
  
  /**
   * Row index that triggers the next flush; it starts at 1000 and rises by 1000 after each flush.
   */
  private int mFlushLimit = 1000;
  private void checkFlush(int rowNo) {
    // For example, row index 1001 exceeds 1000, so flush(1000) runs and the limit becomes 2000. If
    // rows then jump straight to 5000, each later row past the current limit causes one more flush
    // and raises the limit by another 1000.
    if (rowNo > mFlushLimit) {
      try {
        // Memory is requested back before the flush, and a flush failure is only logged so that
        // the merge goes on.
        System.gc();
        mXLSX.flush(mFlushLimit);
      } catch (IOException e) {
        Logger.log(e);
      }
      mFlushLimit += 1000;
    }
  }

  /**
   * Collects the text of the f and v children up to the end tag of c, then finds the output cell
   * from the r reference, applies the style, and sets the value according to t. A cell with no v
   * is set blank, and it returns before any formula is applied.
   */
  private void parseCell(XMLStreamReader reader) throws XMLStreamException {
    Properties props = StAXUtil.getAttributes(reader);
    String r = props.getProperty("r");
    String t = props.getProperty("t");
    String s = props.getProperty("s");
    
    String f = null;
    String v = null;
    String qname = null;
    boolean exitLoop = false;
    while (reader.hasNext()) {
      int eventType = reader.next();
      switch (eventType) {
        case XMLEvent.START_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("f")) {
            f = reader.getElementText();
          } if (qname.equals("v")) {
            v = reader.getElementText();
          } 
          break;
        case XMLEvent.END_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("c")) {
            exitLoop = true;
          }
          break;
      }
      
      if (exitLoop) {
        break;
      }
    }

    // Column and row indexes are taken from the cell reference, such as B3.
    int colNo = CellRef.colNo(r);
    int rowNo = CellRef.rowNo(r);
    // Cells are written through the writer, which places them on the current sheet.
    Cell cell = mXLSX.getCell(colNo, rowNo);
    
    if (s != null) {
      CellStyle cs = mStyles.getCellStyle(Integer.parseInt(s));
      cell.setStyle(cs);
    }
    
    if (v == null) {
      // Cell element without a v subelement, e.g.
      // <c r="A1" s="56"/>
      cell.setBlank();
      return;
    }
    
    // The formula is stored together with the cached value in v, and the value is set by the type
    // branches below.
    if (f != null) {
      cell.setFormula(f);
    }
    
    // An absent t means numeric, the default cell type in SpreadsheetML.
    if (t == null || t.equals("n")) {
      // Numeric cell
      double val = Double.parseDouble(v);
      cell.setNumericValue(val);
    } else if (t != null) {
      // For boolean cells, only a v of "1" gives true; any other value gives false.
      if (t.equals("b")) {
        // Boolean cell
        cell.setBooleanValue(v.equals("1"));
      } else if (t.equals("s")) {
        // String cell with a value stored in a sharedStrings table
        int stringId = Integer.parseInt(v);
        // v is an index into the shared strings table, and the table's rich-text flag for that
        // entry is carried over with the text.
        cell.setStringValue(mSharedStrings.getString(stringId), mSharedStrings.isRichText(stringId));
      } else if (t.equals("str")) {
        // String cell with the value stored in v element
        cell.setStringValue(v, false);
      } else if (t.equals("inlineStr")) {
        // String cell with the value stored in is element
        // Not implemented
      } else if (t.equals("e")) {
        // Error cell
        cell.setErrorValue(v);
      }
    }
  }

  /**
   * Copies the view settings. Grid lines are turned off only when showGridLines is "0", and a view
   * other than pageBreakPreview or pageLayout leaves the view mode unchanged. Each zoom attribute
   * is applied only when present and must be an integer. The method then reads children up to the
   * end tag of sheetView, handling only pane.
   */
  private static void parseSheetView(XMLStreamReader reader, SheetXml sheetXml) throws XMLStreamException {
    Properties props = StAXUtil.getAttributes(reader);
    String showGridLines = props.getProperty("showGridLines");
    String zoomScale = props.getProperty("zoomScale");
    String zoomScaleNormal = props.getProperty("zoomScaleNormal");
    String zoomScalePageLayoutView = props.getProperty("zoomScalePageLayoutView");
    String zoomScaleSheetLayoutView = props.getProperty("zoomScaleSheetLayoutView");
    String view = props.getProperty("view");

    if (showGridLines != null && showGridLines.equals("0")) {
      sheetXml.setGridlines(false);
    }
    if (view != null) {
      if (view.equals("pageBreakPreview")) {
        sheetXml.setViewMode(SheetXml.VIEWMODE_PAGEBREAKPREVIEW);
      } else if (view.equals("pageLayout")) {
        sheetXml.setViewMode(SheetXml.VIEWMODE_PAGELAYOUT);
      }
    }
    if (zoomScale != null) {
      int zoom = Integer.parseInt(zoomScale);
      sheetXml.setZoomScale(zoom);
    }
    if (zoomScaleNormal != null) {
      int zoom = Integer.parseInt(zoomScaleNormal);
      sheetXml.setZoomScaleNormal(zoom);
    }
    if (zoomScalePageLayoutView != null) {
      int zoom = Integer.parseInt(zoomScalePageLayoutView);
      sheetXml.setZoomScalePageLayoutView(zoom);
    }
    if (zoomScaleSheetLayoutView != null) {
      int zoom = Integer.parseInt(zoomScaleSheetLayoutView);
      sheetXml.setZoomScaleSheetLayoutView(zoom);
    }
        
    String qname = null;
    while (reader.hasNext()) {
      int eventType = reader.next();
      switch (eventType) {
        case XMLEvent.START_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("pane")) {
            parsePane(reader, sheetXml);
            
          } else {
            // Not implemented:
            // - selection
            // - pivotSelection
          } 
          break;
        case XMLEvent.END_ELEMENT:
          qname = reader.getName().getLocalPart();
          if (qname.equals("sheetView")) {
            return;
          }
          break;
      }
    }
  }

  // Pane holds the split or frozen pane settings.
  private static void parsePane(XMLStreamReader reader, SheetXml sheetXml) throws XMLStreamException {
    // The top-left cell, active pane and state are passed on as text exactly as found in the
    // attributes.
    Properties props = StAXUtil.getAttributes(reader);
    String xSplit = props.getProperty("xSplit");
    String ySplit = props.getProperty("ySplit");
    String topLeftCell = props.getProperty("topLeftCell");
    String activePane = props.getProperty("activePane");
    String state = props.getProperty("state");

    // A missing xSplit or ySplit is passed as -1, so the sheet can tell an absent split from a
    // split of 0.
    sheetXml.setPane(splitVal(xSplit), splitVal(ySplit), topLeftCell, activePane, state);
  }
  
  // xSplit / ySplit value, or -1 if absent
  private static int splitVal(String split) {
    if (split == null) {
      return -1;
    }
    return Integer.parseInt(split);
  }
  
  /**
   * Writes the whole mergeCells element, starting at the current start tag, back out as XML text
   * and stores that string on the sheet, so the merged ranges are carried over as written. An
   * IOException is logged, which drops the merges but lets the sheet continue.
   */
  private static void parseMergeCells(XMLStreamReader reader, SheetXml sheetXml) throws XMLStreamException {
    StringWriter tmp = new StringWriter();
    CustomXMLStreamWriter csw = new CustomXMLStreamWriter(tmp);
    try {
      csw.writeNode(reader);
      sheetXml.setMergeCellsAsString(tmp.toString());
    } catch (IOException e) {
      Logger.log(e);
    }
  }
}
