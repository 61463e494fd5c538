/*
 * Exercises the ExcelUtil and StyleUtil helpers used by the Excel template code. The first test
 * decodes XDO_, XDO_GROUP_ and XDO_REGROUP_ names, checks number parsing and formatting, quote
 * escaping and merging of area bounds. The second writes a template, reopens it as a Workbook, and
 * checks the XDO flags per sheet, the first row of data constraints, and a formula copied to
 * another row, saved and read back from the sheet XML. The third applies named style overrides to
 * a cell style and its font.
 */
package oracle.xdo.template.excel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.excel.user.CellStyle;
import oracle.xdo.excel.user.Font;
import oracle.xdo.excel.user.Formula;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.excel.user.ximpl.XCellStyleImpl;
import oracle.xdo.excel.xlsx.XLSXWriterEx;

public class ExcelUtilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void decodesXDONames() {
    ExcelUtil u = new ExcelUtil();
    assertEquals("EMP_NAME", u.getXMLElementName("XDO_?EMP_NAME?"));
    assertEquals("G1", u.getXMLElementName("XDO_GROUP_?G1?"));
    // Only the trailing ? is removed here, with no XDO_ prefix to strip.
    assertEquals("XDOROOT", u.getOrignalTagName("XDOROOT?"));
    // Question marks separate the parts: group id DEPT, level EMP, group-by field DEPTNO, then
    // every remaining part as a sort field.
    ExcelUtil.RegroupElements e = u.getRegroupElements("XDO_REGROUP_?DEPT?EMP?DEPTNO?ENAME?SAL?");
    assertEquals("DEPT", e.groupID);
    assertEquals("EMP", e.levelName);
    assertEquals("DEPTNO", e.groupByName);
    assertArrayEquals(new String[] { "ENAME", "SAL" }, e.sortByNames);
    // With only the group id and the XDO_CURRGRP_ level, there is no group-by name and the sort
    // array is empty rather than null.
    e = u.getRegroupElements("XDO_REGROUP_?ROWS?XDO_CURRGRP_?");
    assertNull(e.groupByName);
    assertEquals(0, e.sortByNames.length);
    // Surrounding spaces, a sign and an exponent are accepted, while a "d" suffix and the text NaN
    // are both rejected.
    assertTrue(ExcelUtil.isNumeric(" -1.5e3"));
    assertFalse(ExcelUtil.isNumeric("1d"));
    assertFalse(ExcelUtil.isNumeric("NaN"));
    // A whole-number double is formatted with no decimal part.
    assertEquals("3", ExcelUtil.getNumberFormatter().format(3.0));
    // Each double quote is doubled, as CSV text needs.
    assertEquals("\"\"a\"\"", u.escapeDoubleQuotes("\"a\""));
    // All -1 marks the area as not yet set. The first call takes {4,2,6,3} as it is. The second
    // keeps the smaller of the first two values and the larger of the last two: min(4,2)=2,
    // min(2,3)=2, max(6,5)=6, max(3,7)=7, which gives {2,2,6,7}.
    int[] parent = { -1, -1, -1, -1 };
    u.acumulateArea(parent, new int[] { 4, 2, 6, 3 });
    u.acumulateArea(parent, new int[] { 2, 3, 5, 7 });
    assertArrayEquals(new int[] { 2, 2, 6, 7 }, parent);
  }

  /** Sheets, metadata rows and formulas of a template workbook. */
  @Test
  public void readsTemplateWorkbook() throws Exception {
    File f = tmp.newFile("tpl.xlsx");
    XLSXWriterEx w = new XLSXWriterEx(f.getPath(), new Properties());
    w.newSheet("Report");
    w.setCellStringValue(0, 0, "<?NAME?>");
    w.getCell(1, 1).setFormula("A2+$A$1");
    w.getCell(1, 1).setNumericValue(0);
    w.defineName(0, 0, 0, 0, "XDO_?NAME?");
    w.newSheet("Static");
    w.setCellStringValue(0, 0, "text");
    w.newSheet("XDO_METADATA");
    w.setCellStringValue(0, 0, "Version");
    w.setCellStringValue(0, 3, "Data Constraints:");
    w.setCellStringValue(0, 4, "XDO_?NAME?");
    w.close();

    Workbook wb = new Workbook(f.getPath(), new Properties());
    ExcelUtil u = new ExcelUtil();
    // Keys are sheet names and values are "1" or "0": only Report holds an XDO_ name, and even the
    // metadata sheet reports "0".
    Hashtable t = u.getAllSheetsWithXDOName(wb);
    assertEquals("1", t.get("Report"));
    assertEquals("0", t.get("Static"));
    assertEquals("0", t.get("XDO_METADATA"));
    // The "Data Constraints:" label is in row index 3, so constraints start in the next row, 4; a
    // sheet without the label gives 0.
    assertEquals(4, u.getDataConstraintStartRow(wb.getSheet("XDO_METADATA")));
    assertEquals(0, u.getDataConstraintStartRow(wb.getSheet("Static")));

    Sheet s = wb.getSheet(0);
    // The formula in B2 (row index 1) is rebuilt for row index 4; the relative A2 moves three rows
    // to A5, while the absolute $A$1 stays as it is.
    Formula moved = u.copyFormula(u.getColInRow(u.getRowInSheet(s, 1), 1), 1, 4);
    u.getColInRow(u.getRowInSheet(s, 4), 1).setFormula(moved);
    // Type 2 is the formula type here, checked on both the target cell and the source cell.
    assertEquals(2, s.getRow(4).getCell(1).getType());
    // the template cell keeps its formula
    assertEquals(2, s.getRow(1).getCell(1).getType());
    File out = new File(tmp.getRoot(), "out.xlsx");
    wb.saveAs(out.getPath());
    wb.close();
    // Reads the saved sheet XML back out of the package through the helper of another test class.
    String sheet = oracle.xdo.excel.xlsx.XLSXWriterTest.entry(out, "xl/worksheets/sheet1.xml");
    assertTrue(sheet, sheet.contains("<c r=\"B2\"><f>A2+$A$1</f>"));
    assertTrue(sheet, sheet.contains("<c r=\"B5\"><f>A5+$A$1</f>"));
  }

  @Test
  public void overridesStyles() {
    StyleUtil su = new StyleUtil();
    // isStyleExist looks a name up in the array it is given; the capitalised border name is also
    // asked of the font list and is not found there.
    assertTrue(su.isStyleExist(StyleUtil.mStyleTypes, "border-bottom-style"));
    assertFalse(su.isStyleExist(StyleUtil.mFontTypes, "Border-Bottom-Style"));
    CellStyle s = new XCellStyleImpl(new oracle.xdo.excel.xlsx.CellStyle());
    // Override names are passed capitalised, and each one still reaches the matching property of
    // the style.
    su.setOverrideStyle(s, "Border-Bottom-Style", "double");
    su.setOverrideStyle(s, "Border-Top-Color", "#FF0000");
    su.setOverrideStyle(s, "Border-Left-Style", "wavy");
    su.setOverrideStyle(s, "Font-Bold", "true");
    // "double" maps to border style 6, the hex colour becomes the integer 0xFF0000, and "wavy"
    // leaves the left border at 0.
    assertEquals(6, s.getBottomBorderStyle());
    assertEquals(0xFF0000, s.getTopBorderColor());
    assertEquals(0, s.getLeftBorderStyle());
    assertTrue(s.getFont().isBold());
    Font f = s.getFont();
    // The first font type set to "Double" gives underline style 2.
    su.setFontStyle(f, StyleUtil.mFontTypes[0], "Double");
    assertEquals(2, f.getUnderlineStyle());
  }
}
