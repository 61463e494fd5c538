/*
 * Drives .xls workbooks through the user API end to end: each test builds a template with Apache
 * POI, opens it with Workbook, edits through Sheet, Row, Cell, CellStyle and Name, saves with
 * saveAs, and reads the result back with POI or, in two tests, inspects the raw records or the
 * file header. The template holds typed values, a formula, a dated cell, a merge, a column width,
 * a workbook name and a second sheet, so each test also checks that untouched parts survive next
 * to its own edits.
 */
package oracle.xdo.excel.user.bimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.CellStyle;
import oracle.xdo.excel.user.Font;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;

/** .xls workbooks through the user API; inputs are made and outputs read back by Apache POI. */
public class BWorkbookImplTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Properties props() {
    Properties p = new Properties();
    // Points the workbook's system-temp-dir at the per-test temporary folder.
    p.setProperty("system-temp-dir", tmp.getRoot().getAbsolutePath());
    return p;
  }

  /**
   * Data: A1 text, B1 42, C1 3.14159, D1 true, E1 =B1*2, A2 serial 45306 with number format 14, B2
   * text in the merge B2:C3, column B 5000 units wide, XDO_AMOUNT over $B$1:$C$1; Second: text in
   * A4.
   */
  private File template() throws IOException {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet s = wb.createSheet("Data");
    HSSFRow r = s.createRow(0);
    r.createCell(0).setCellValue("Name");
    r.createCell(1).setCellValue(42);
    r.createCell(2).setCellValue(3.14159);
    r.createCell(3).setCellValue(true);
    r.createCell(4).setCellFormula("B1*2");
    HSSFCellStyle date = wb.createCellStyle();
    date.setDataFormat((short)14);
    HSSFCell d = s.createRow(1).createCell(0);
    d.setCellValue(45306);
    d.setCellStyle(date);
    s.getRow(1).createCell(1).setCellValue("Merged");
    s.addMergedRegion(new CellRangeAddress(1, 2, 1, 2));
    s.setColumnWidth(1, 5000);
    wb.createName().setNameName("XDO_AMOUNT");
    wb.getName("XDO_AMOUNT").setRefersToFormula("Data!$B$1:$C$1");
    wb.createSheet("Second").createRow(3).createCell(0).setCellValue("x");
    File f = tmp.newFile("tpl.xls");
    FileOutputStream out = new FileOutputStream(f);
    wb.write(out);
    out.close();
    wb.close();
    return f;
  }

  private HSSFWorkbook read(File f) throws IOException {
    FileInputStream in = new FileInputStream(f);
    // The stream is closed whether or not POI manages to parse it.
    try {
      return new HSSFWorkbook(in);
    } finally {
      in.close();
    }
  }

  @Test
  public void opensEditsAndSavesAnXlsWorkbook() throws Exception {
    Workbook wb = new Workbook(template().getPath(), props());
    assertEquals(2, wb.getNumberOfSheets());
    Sheet s = wb.getSheet("Data");
    Row r = s.getRow(0);
    assertEquals("Name", r.getCell(0).getStringValue());
    assertEquals(42, r.getCell(1).getNumericValue(), 0);
    assertEquals(3.14159, r.getCell(2).getNumericValue(), 0);
    assertTrue(r.getCell(3).getBooleanValue());
    assertEquals(2, r.getCell(4).getType());
    assertEquals(6, s.getRow(1).getCell(0).getType());
    assertEquals(2, s.getRow(1).getCell(1).getRowSpan());
    assertEquals(5000, s.getColumnWidth(1));
    Name n = wb.getName("XDO_AMOUNT");
    // The name resolves to the same Sheet the workbook hands out, and its area ends at column C,
    // index 2.
    assertEquals(s, n.getSheet());
    assertEquals(2, n.getLastColNo());

    // edit: new values, a copied sheet with a moved formula, a new name and a new sheet
    r.getCell(1).setNumericValue(0.1);
    Cell c = s.createRow(5).createCell(2);
    c.setStringValue("Grüße 日本");
    c.setStyle(r.getCell(0).getStyle());
    Sheet copy = wb.copySheet(s, "Data", "Copy");
    Cell f = copy.createRow(7).createCell(4);
    // The formula is cloned before moving it, so E1 on Data keeps B1*2; changeAddress(0, 7) shifts
    // rows by seven and columns by none, giving B8*2.
    oracle.xdo.excel.user.Formula formula = (oracle.xdo.excel.user.Formula)r.getCell(4).getFormula().clone();
    formula.changeAddress(0, 7);
    f.setFormula(formula);
    // createRow for row 7 is called a second time; the saved copy still has E8, so that call keeps
    // the cells already in the row.
    copy.createRow(7).createCell(1).setNumericValue(5);
    // The arguments are sheet, first column, first row, last column, last row; the single cell B8
    // is saved as the area $B$8:$B$8.
    wb.createName("XDO_?NEW?").setRange(copy, 1, 7, 1, 7);
    Sheet added = wb.createSheet("Added");
    // an empty sheet has no first row (-1), and there is no row there
    assertEquals(null, added.getRow(added.getFirstRowNo()));
    added.createRow(0).createCell(0).setNumericValue(-7);
    File out = tmp.newFile("out.xls");
    wb.saveAs(out.getPath());
    wb.close();

    HSSFWorkbook p = read(out);
    // The copy sits right after its source, ahead of Second, and the new sheet goes last.
    assertEquals("Data", p.getSheetName(0));
    assertEquals("Copy", p.getSheetName(1));
    assertEquals("Second", p.getSheetName(2));
    assertEquals("Added", p.getSheetName(3));
    HSSFSheet ps = p.getSheet("Data");
    assertEquals("Name", ps.getRow(0).getCell(0).getStringCellValue());
    assertEquals(0.1, ps.getRow(0).getCell(1).getNumericCellValue(), 0);
    assertEquals(3.14159, ps.getRow(0).getCell(2).getNumericCellValue(), 0);
    assertTrue(ps.getRow(0).getCell(3).getBooleanCellValue());
    assertEquals("B1*2", ps.getRow(0).getCell(4).getCellFormula());
    assertEquals(45306, ps.getRow(1).getCell(0).getNumericCellValue(), 0);
    assertEquals("Grüße 日本", ps.getRow(5).getCell(2).getStringCellValue());
    // The merge, column width and untouched values of Data come through the save, and the copy
    // keeps the column width too.
    assertEquals("B2:C3", ps.getMergedRegion(0).formatAsString());
    assertEquals(5000, ps.getColumnWidth(1));
    HSSFSheet pc = p.getSheet("Copy");
    assertEquals("B8*2", pc.getRow(7).getCell(4).getCellFormula());
    assertEquals(5000, pc.getColumnWidth(1));
    assertEquals("x", p.getSheet("Second").getRow(3).getCell(0).getStringCellValue());
    assertEquals(-7, p.getSheet("Added").getRow(0).getCell(0).getNumericCellValue(), 0);
    assertEquals("Data!$B$1:$C$1", p.getName("XDO_AMOUNT").getRefersToFormula());
    assertEquals("Copy!$B$8:$B$8", p.getName("XDO_?NEW?").getRefersToFormula());
    p.close();
  }

  /** Strings past one record go on in CONTINUE records; rows past 32 get more DBCELL blocks. */
  @Test
  public void longStringTableAndManyRowsSurvive() throws Exception {
    Workbook wb = new Workbook(template().getPath(), props());
    Sheet s = wb.getSheet("Second");
    StringBuilder wide = new StringBuilder();
    // 3000 characters cycling through 80 kana; outside Latin-1 they take two bytes each, so each
    // such string is about 6000 bytes.
    for (int i = 0; i < 3000; i++)
      wide.append((char)('あ' + i % 80));
    // Rows 10 to 409 add 400 ROW records, many times the 32 one DBCELL block covers; every
    // fiftieth row gets a long string ending in its row number, so the eight long strings differ
    // and together push the shared string table well past one record's 8224 bytes.
    for (int i = 0; i < 400; i++) {
      Row r = s.createRow(10 + i);
      // Forty letters after the row number make every first-column string distinct.
      r.createCell(0).setStringValue("row " + i + " " + "abcdefghij".repeat(4));
      r.createCell(1).setNumericValue(i * 1.5);
      r.createCell(2).setStringValue(i % 50 == 0 ? wide.toString() + i : "same");
    }
    File out = tmp.newFile("long.xls");
    wb.saveAs(out.getPath());
    wb.close();

    HSSFSheet p = read(out).getSheet("Second");
    for (int i = 0; i < 400; i++) {
      assertEquals("row " + i + " " + "abcdefghij".repeat(4), p.getRow(10 + i).getCell(0).getStringCellValue());
      assertEquals(i * 1.5, p.getRow(10 + i).getCell(1).getNumericCellValue(), 0);
      assertEquals(i % 50 == 0 ? wide.toString() + i : "same", p.getRow(10 + i).getCell(2).getStringCellValue());
    }
  }

  /** Changing a style gives a new XF: the cells that keep the old one look as before. */
  @Test
  public void styleChangeLeavesOtherCellsAlone() throws Exception {
    Workbook wb = new Workbook(template().getPath(), props());
    Row r = wb.getSheet("Data").getRow(0);
    CellStyle st = r.getCell(0).getStyle();
    Font font = st.getFont();
    // The font is changed and set back on the style, then the style on the cell; bold, red, a
    // solid green fill (pattern 1) and centered text (2) are checked in the saved file.
    font.setBold(true);
    font.setColor(0xFF0000);
    st.setFont(font);
    st.setForegroundFillColor(0x00FF00);
    st.setFillPattern(1);
    st.setHorizontalAlignment(2);
    r.getCell(0).setStyle(st);
    // After setStyle the edited style has an XF number different from C1's, so C1 keeps its look.
    assertNotEquals(((BStyle)r.getCell(2).getStyle()).getXFNo(), ((BStyle)st).getXFNo());
    File out = tmp.newFile("style.xls");
    wb.saveAs(out.getPath());
    wb.close();

    HSSFWorkbook p = read(out);
    HSSFRow pr = p.getSheet("Data").getRow(0);
    HSSFCellStyle changed = pr.getCell(0).getCellStyle();
    assertTrue(changed.getFont(p).getBold());
    // POI reports palette colors as 16-bit channels, so FFFF:0:0 is pure red and 0:FFFF:0 pure
    // green.
    assertEquals("FFFF:0:0", p.getCustomPalette().getColor(changed.getFont(p).getColor()).getHexString());
    assertEquals("0:FFFF:0", changed.getFillForegroundColorColor().getHexString());
    assertEquals(org.apache.poi.ss.usermodel.HorizontalAlignment.CENTER, changed.getAlignment());
    assertEquals(false, pr.getCell(2).getCellStyle().getFont(p).getBold());
    assertEquals(CellType.NUMERIC, pr.getCell(2).getCellType());
    p.close();
  }

  /** After a flush, the rows up to it are written from the sheet's own file. */
  @Test
  public void flushedRowsAreWritten() throws Exception {
    Workbook wb = new Workbook(template().getPath(), props());
    Sheet s = wb.getSheet("Second");
    // Rows 10 to 499; at rows 100, 200, 300 and 400 the sheet is flushed up to the row before, so
    // rows 400 to 499 are still held in memory at save time and the file mixes flushed and
    // unflushed rows.
    for (int i = 10; i < 500; i++) {
      Row r = s.createRow(i);
      r.createCell(0).setStringValue("r" + i);
      r.createCell(1).setNumericValue(i / 4.0);
      if (i % 100 == 0)
        s.flush(i - 1);
    }
    File out = tmp.newFile("flushed.xls");
    wb.saveAs(out.getPath());
    wb.close();

    HSSFSheet p = read(out).getSheet("Second");
    assertEquals("x", p.getRow(3).getCell(0).getStringCellValue());
    for (int i = 10; i < 500; i++) {
      assertEquals("r" + i, p.getRow(i).getCell(0).getStringCellValue());
      assertEquals(i / 4.0, p.getRow(i).getCell(1).getNumericCellValue(), 0);
    }
  }

  /**
   * Conditional formats and hyperlinks are written after the cells for the cells that have them:
   * a format given to cells of another sheet gets ranges there and leaves the first sheet's alone.
   */
  @Test
  public void formatsAndLinksFollowTheirCells() throws Exception {
    File tpl = template();
    HSSFWorkbook pw = read(tpl);
    HSSFSheet ps = pw.getSheet("Data");
    // POI adds a rule "greater than 2" over B1:C1 and a URL link on A1, then writes the template
    // over itself before Workbook opens it.
    org.apache.poi.hssf.usermodel.HSSFSheetConditionalFormatting cf = ps.getSheetConditionalFormatting();
    cf.addConditionalFormatting(new CellRangeAddress[] { CellRangeAddress.valueOf("B1:C1") },
      cf.createConditionalFormattingRule(org.apache.poi.ss.usermodel.ComparisonOperator.GT, "2"));
    org.apache.poi.hssf.usermodel.HSSFHyperlink link =
      pw.getCreationHelper().createHyperlink(org.apache.poi.common.usermodel.HyperlinkType.URL);
    link.setAddress("http://a.example/");
    ps.getRow(0).getCell(0).setHyperlink(link);
    FileOutputStream os = new FileOutputStream(tpl);
    pw.write(os);
    os.close();

    Workbook wb = new Workbook(tpl.getPath(), props());
    Sheet s = wb.getSheet("Data");
    Sheet other = wb.getSheet("Second");
    for (int i = 0; i < 3; i++) {
      Cell c = other.createRow(i).createCell(3);
      c.setNumericValue(i);
      // Each D cell of Second gets the conditional format read from Data!B1.
      c.setConditionalFormat(s.getRow(0).getCell(1).getConditionalFormat());
    }
    Cell l = other.createRow(5).createCell(0);
    l.setStringValue("see");
    // A reference inside the workbook is given as the link's URL text, and POI reads it back
    // unchanged as the address.
    l.createHyperlink().setURL("'Data'!A1");
    File out = tmp.newFile("cf.xls");
    wb.saveAs(out.getPath());
    wb.close();

    HSSFWorkbook p = read(out);
    CellRangeAddress[] ranges =
      p.getSheet("Data").getSheetConditionalFormatting().getConditionalFormattingAt(0).getFormattingRanges();
    // Data keeps its single range, and the three stacked cells D1, D2 and D3 on Second are written
    // as one range D1:D3.
    assertEquals(1, ranges.length);
    assertEquals("B1:C1", ranges[0].formatAsString());
    ranges = p.getSheet("Second").getSheetConditionalFormatting().getConditionalFormattingAt(0).getFormattingRanges();
    assertEquals(1, ranges.length);
    assertEquals("D1:D3", ranges[0].formatAsString());
    assertEquals("http://a.example/", p.getSheet("Data").getRow(0).getCell(0).getHyperlink().getAddress());
    assertEquals("'Data'!A1", p.getSheet("Second").getRow(5).getCell(0).getHyperlink().getAddress());
    p.close();
  }

  /** The used range (DIMENSIONS) spans the widest row, also when the rows are flushed. */
  @Test
  public void usedRangeCoversEveryRow() throws Exception {
    Workbook wb = new Workbook(template().getPath(), props());
    Sheet s = wb.getSheet("Second");
    for (int i = 10; i < 80; i++)
      s.createRow(i).createCell(i == 10 ? 4 : 0).setNumericValue(i);
    s.flush(40);
    File out = tmp.newFile("dim.xls");
    wb.saveAs(out.getPath());
    wb.close();

    org.apache.poi.poifs.filesystem.POIFSFileSystem fs = new org.apache.poi.poifs.filesystem.POIFSFileSystem(out);
    int sheets = 0;
    // Data: A1:E1 above A2:B2; Second: A4, then E11 above A12:A80
    for (Object r : org.apache.poi.hssf.record.RecordFactory.createRecords(fs.createDocumentInputStream("Workbook")))
      if (r instanceof org.apache.poi.hssf.record.DimensionsRecord) {
        assertEquals(0, ((org.apache.poi.hssf.record.DimensionsRecord)r).getFirstCol());
        assertEquals(5, ((org.apache.poi.hssf.record.DimensionsRecord)r).getLastCol());
        sheets++;
      }
    fs.close();
    assertEquals(2, sheets);
  }

  /** A name read with relative references keeps them when the workbook is saved. */
  @Test
  public void relativeNameStaysRelative() throws Exception {
    File tpl = template();
    HSSFWorkbook pw = read(tpl);
    pw.createName().setNameName("REL");
    // A name mixing relative and absolute parts must come back with exactly that mix, next to the
    // fully absolute XDO_AMOUNT.
    pw.getName("REL").setRefersToFormula("Data!A1:$B2");
    FileOutputStream os = new FileOutputStream(tpl);
    pw.write(os);
    os.close();

    Workbook wb = new Workbook(tpl.getPath(), props());
    File out = tmp.newFile("rel.xls");
    wb.saveAs(out.getPath());
    wb.close();
    HSSFWorkbook p = read(out);
    assertEquals("Data!A1:$B2", p.getName("REL").getRefersToFormula());
    assertEquals("Data!$B$1:$C$1", p.getName("XDO_AMOUNT").getRefersToFormula());
    p.close();
  }

  /** A file with no stream below 4096 bytes has no mini FAT; readers reject one that points at a sector. */
  @Test
  public void savedFileWithoutSmallStreamsHasNoMiniFAT() throws Exception {
    Workbook wb = new Workbook(template().getPath(), props());
    File out = tmp.newFile("nomini.xls");
    wb.saveAs(out.getPath());
    wb.close();
    byte[] header = new byte[512];
    FileInputStream in = new FileInputStream(out);
    // In the compound file header the int at offset 60 is the first mini FAT sector and the one at
    // 64 the number of mini FAT sectors; -2 marks end of chain.
    in.read(header);
    in.close();
    assertEquals(-2, oracle.xdo.common.io.LE.readInt32(header, 60));
    assertEquals(0, oracle.xdo.common.io.LE.readInt32(header, 64));
  }

  @Test
  public void rejectsAFileThatIsNoWorkbook() throws Exception {
    File f = tmp.newFile("no.xls");
    FileOutputStream out = new FileOutputStream(f);
    // Plain text is neither a zip package nor a compound file, so the constructor must throw an
    // IOException mentioning OLE2; fail() throws an AssertionError, which the catch does not take.
    out.write("just text, neither a zip package nor a compound file".getBytes("US-ASCII"));
    out.close();
    try {
      new Workbook(f.getPath(), props());
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("OLE2"));
    }
  }
}
