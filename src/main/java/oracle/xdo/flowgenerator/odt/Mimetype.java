package oracle.xdo.flowgenerator.odt;

import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import oracle.xdo.generator.util.ZIPWriter;

/**
 * The "mimetype" entry: it must be the package's first entry, stored uncompressed, so that
 * readers can tell the file type from its first bytes.
 */
public class Mimetype {

  public static final String MEDIA_TYPE = "application/vnd.oasis.opendocument.text";

  public void outputTo(ZIPWriter out) throws IOException {
    byte[] b = MEDIA_TYPE.getBytes("US-ASCII");
    CRC32 crc = new CRC32();
    crc.update(b);
    ZipEntry e = new ZipEntry("mimetype");
    // A stored entry needs its size, compressed size and CRC set before it is written. All three
    // are computed from the bytes above.
    e.setMethod(ZipEntry.STORED);
    e.setSize(b.length);
    e.setCompressedSize(b.length);
    e.setCrc(crc.getValue());
    out.putNextEntry(e);
    out.write(b);
    out.closeEntry();
  }
}
