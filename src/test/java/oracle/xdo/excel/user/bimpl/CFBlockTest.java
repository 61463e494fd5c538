package oracle.xdo.excel.user.bimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.common.io.LE;
import oracle.xdo.excel.user.biff.BIFFWriter;

public class CFBlockTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A CONDFMT record over A1:B3 and F6. */
  private static byte[] condfmt() {
    // The record is a 4-byte header, 14 fixed bytes and 8 bytes per range. Each range is first
    // row, last row, first column, last column.
    byte[] r = new byte[4 + 14 + 2 * 8];
    LE.writeUInt16(0x01B0, r, 0);
    LE.writeUInt16(r.length - 4, r, 2);
    // One CF record follows. The bounding area is left zero here and is computed on writing.
    LE.writeUInt16(1, r, 4);
    LE.writeUInt16(2, r, 16);
    int[][] ranges = {{0, 2, 0, 1}, {5, 5, 5, 5}};
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 4; j++)
        LE.writeUInt16(ranges[i][j], r, 18 + i * 8 + j * 2);
    return r;
  }

  @Test
  public void conditionalFormatsAreWrittenWithMergedRanges() throws Exception {
    byte[] rec = condfmt();
    CONDFMT fmt = new CONDFMT(rec, 0, rec.length);
    // The six cells of A1:B3 plus F6 make seven.
    assertEquals(7, fmt.getCellRefs().size());
    byte[] cfRec = {(byte)0xB1, 0x01, 3, 0, 1, 2, 3};
    fmt.addCF(new CF(cfRec, 0, cfRec.length));

    // columns A and B over the same rows become one range
    File merged = tmp.newFile();
    BIFFWriter w = new BIFFWriter(merged);
    fmt.writeTo(w);
    w.close();
    byte[] m = Files.readAllBytes(merged.toPath());
    // A1:B3 comes out whole again after being split into single cells.
    assertEquals(2, LE.readUInt16(m, 16));
    assertEquals(1, LE.readUInt16(m, 18 + 6));

    CFBlock block = new CFBlock();
    int no = block.getCFNo(fmt);
    // the same rules are found again rather than added twice
    CONDFMT same = new CONDFMT(fmt);
    assertEquals(no, block.getCFNo(same));
    assertSame(fmt, block.getCONDFMT(no));
    // a cell written below the area joins its column's range
    block.addCellPosition(no, 1, 3);

    File f = tmp.newFile();
    BIFFWriter out = new BIFFWriter(f);
    block.writeTo(out);
    out.close();
    byte[] b = Files.readAllBytes(f.toPath());
    assertEquals(0x01B0, LE.readUInt16(b, 0));
    assertEquals(1, LE.readUInt16(b, 4));
    // bounding area rows 0-5, columns 0-5
    assertEquals(5, LE.readUInt16(b, 10));
    assertEquals(5, LE.readUInt16(b, 14));
    int n = LE.readUInt16(b, 16);
    assertEquals(3, n);
    // A1:A3, B1:B4 (no longer the same rows, so not merged), F6
    int[][] want = {{0, 2, 0, 0}, {0, 3, 1, 1}, {5, 5, 5, 5}};
    for (int i = 0; i < n; i++)
      for (int j = 0; j < 4; j++)
        assertEquals(want[i][j], LE.readUInt16(b, 18 + i * 8 + j * 2));
    int cf = 18 + n * 8;
    assertEquals(0x01B1, LE.readUInt16(b, cf));
    assertEquals(3, LE.readUInt16(b, cf + 2));
    // The 7-byte CF record ends the output.
    assertEquals(b.length, cf + 7);
    // written conditional formats are kept, so their numbers stay valid for the next save
    assertEquals(1, block.getCONDFMTs().size());
    assertSame(fmt, block.getCONDFMT(no));
  }
}
