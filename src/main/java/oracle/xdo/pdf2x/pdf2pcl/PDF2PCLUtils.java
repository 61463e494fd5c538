/*
 * Static helpers that scale coordinates by ten and compress byte rows. Three encodings are
 * provided. One is a count/byte run-length form. Another is a PackBits-style form that tiffEncode
 * produces and tiffDecode reverses. The last is a delta-row form, reversed by deltaRowDecode, that
 * keeps only the bytes differing from a previous row.
 */
package oracle.xdo.pdf2x.pdf2pcl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PDF2PCLUtils {
  /**
   * Multiplies each value by 10 and rounds up, so 12.34 becomes 124 and -12.34 becomes -123.
   */
  public static int[] toDecipoints(double x, double y) {
    return new int[]{(int)Math.ceil(x*10), (int)Math.ceil(y*10)};
  }
  public static int[] toDecipoints(double pos[]) {
    return toDecipoints(pos[0], pos[1]);
  }
  /**
   * Writes (count, byte) pairs with count equal to copies minus one: AAAB gives 2,A,0,B. Runs
   * longer than 256 are split, each full part stored with count 255.
   */
  public static byte[] runLengthEncode(byte src[]) { 
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    if(src.length == 0) return os.toByteArray();
    int cnt = 0;
    byte lastb = src[0];
    for(int i = 1; i < src.length; i++) {
      byte b = src[i];
      if(b == lastb) {
        if(cnt >= 255) {
          os.write((byte)cnt);
          os.write(lastb);
          cnt = 0;
        }else
          cnt++;
      }else {
        os.write((byte)cnt);
        os.write(lastb);
        cnt = 0;
        lastb = b;
      }
    }
    os.write((byte)cnt);
    os.write(lastb);
    return os.toByteArray();
  }

  // TIFF (PackBits) encoding: runs become (-(n-1), byte), literals become (n-1, bytes...)
  public static byte[] tiffEncode(byte[] src) throws IOException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    ByteArrayOutputStream tmp = new ByteArrayOutputStream();
    int lastidx = 0;
    int cnt = 0;
    for(int i = 0; i < src.length; i++) {
      byte b1 = src[i];
      int start = i;
      // Extends the run while the next byte matches, capping it at 128 bytes so -(n-1) fits in a
      // signed byte; even two equal bytes form a run.
      while(i < src.length - 1 && src[i+1] == b1 && (i - start) < 127) {
        i++;
      }
      if((i-start) > 0) {
        if(tmp.size() > 0) {
          os.write(tmp.size()-1);
          os.write(tmp.toByteArray());
          tmp.reset();
        }
        os.write(-(i-start));
        os.write(b1);
      }else {
        // Flushing before adding caps a literal block at 127 bytes; AAABC encodes as -2,A,1,B,C.
        if(tmp.size() >= 127) {
          os.write(tmp.size()-1);
          os.write(tmp.toByteArray());
          tmp.reset();
        }
        tmp.write(b1);
      }
    }
    if(tmp.size() > 0) {
      os.write(tmp.size()-1);
      os.write(tmp.toByteArray());
    }
    return os.toByteArray();
  }
  private static void printByteArray(byte[]buf) {
    for(int i = 0; i < buf.length; i++) {
      System.out.print(buf[i] + " ");
    }
    System.out.println();
  }
  /**
   * Compares only the shared prefix, so arrays of different lengths with equal leading bytes count
   * as equal.
   */
  public static boolean compareByteArray(byte[]buf1, byte[] buf2) {
    for(int i = 0; i < buf1.length && i < buf2.length; i++) {
      if(buf1[i] != buf2[i]) return false;
    }
    return true;
  }
  // Reverses tiffEncode
  public static byte[] tiffDecode(byte[] enc) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    byte b;
    byte rb;
    byte lastb = 0;
    int count;
    int i=  0;
    do {
      count = rb = b = 0;
      b = enc[i];
      // A negative control -k repeats the next byte k+1 times; a non-negative k copies the next
      // k+1 bytes unchanged.
      if(b < 0) {
        count = -b;
        rb = enc[++i];
        i++;
        for(;count >= 0; count--) os.write(rb);
      }else {
        count = b;
        count++;
        os.write(enc, ++i, count);
        i += count;
      }
    }while(i < enc.length);
    return os.toByteArray();
  }

  /**
   * prev must be at least as long as src; differing bytes gather into chunks of at most 8, each
   * placed relative to the end of the previous chunk. Identical rows yield an empty array.
   */
  public static byte[] deltaRowEncode(byte[] src, byte[]prev) throws IOException{
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    ByteArrayOutputStream diff = new ByteArrayOutputStream();
    int sb, pb;
    int diffStartIdx = 0;
    int treatedIdx = 0;

    for(int i = 0; i < src.length; i++) {
      sb = src[i];
      pb = prev[i];
      if(sb == pb) {
        if(diff.size() > 0) {
          deltaRowOut(os, diff.toByteArray(), diffStartIdx, treatedIdx);
          // With a 12-byte zero prev and changes at 3, 4 and 10, the chunks get offsets 3 and 5
          // and control bytes 35 and 5.
          treatedIdx = diffStartIdx + diff.size();
          diff.reset();
        }
      }else {
        if(diff.size() == 0) diffStartIdx = i;
        diff.write(sb);
        if(diff.size() >= 8) {
          deltaRowOut(os, diff.toByteArray(), diffStartIdx, treatedIdx);
          treatedIdx = diffStartIdx + diff.size();
          diff.reset();
          diffStartIdx = i;
        }
        // A change in the last byte is never followed by an equal byte, so its chunk is flushed
        // here.
        if(i == src.length-1 && diff.size() > 0)
          deltaRowOut(os, diff.toByteArray(), diffStartIdx, treatedIdx);
      }
    }
    return os.toByteArray();
  }
  private static void deltaRowOut(ByteArrayOutputStream os, 
                                 byte[] diff, 
                                 int idx, 
                                 int startIdx) throws IOException {
    // size must be 1 to 8, since only three bits carry size minus one.
    int size = diff.length;
    int offset = idx - startIdx; // offset from most recently treated idx 
    // The top 3 bits hold the chunk length minus 1. Offsets of 31 or more write 31, then 255s, then the
    // remainder: 40 gives 31, 9.
    int control = (((size-1)&0x07) << 5);
    if(offset < 31) {
      control |= offset;
      os.write(control & 0xff);
    }else {
      control |= 0x1f;
      os.write(control & 0xff);
      offset -= 31;
      for(;offset >= 255; offset -= 255)
        os.write(0xff);
      os.write(offset);
    }
    os.write(diff);
  }
  /**
   * Decode Delta row encoding
   * @param enc
   * @param prev
   * @return 
   */
  public static byte[] deltaRowDecode(byte[] enc, byte[]prev) {
    byte[] buf = new byte[prev.length];
    System.arraycopy(prev, 0, buf, 0, prev.length);
    int len;
    int offset;
    int i = 0;
    int lastOffset = 0;
    byte cb;
    do {
      cb = enc[i++];
      // The shift sign-extends the byte, and the mask drops those bits, leaving 0 to 7.
      len = (cb >> 5) & 0x07;
      len++; // to compensate for the initial -1
      offset = cb & 0x1f;
      // An offset of 31 is followed by bytes added to it, up to and including the first below 255.
      if(offset == 31) {
        int ext;
        do {
          ext = enc[i++] & 0xff;
          offset += ext;
        }while(ext == 255);
      }
      // Each chunk lands at lastOffset plus its offset, and lastOffset then moves just past it,
      // matching treatedIdx in the encoder.
      System.arraycopy(enc, i, buf, lastOffset+offset, len);
      i += len;
      lastOffset += offset + len;
    }while(i < enc.length);
    return buf;
  }

}
