/*
 * Reads a CFF font program from a PDF stream and rebuilds it as one or more Type 1 fonts in PFB
 * form. The constructor parses the header, INDEXes and DICTs once. It fills the charstrings, the
 * global and per-FD local subroutines, the per-FD width defaults, the FD selector and, for a
 * name-keyed font, the charset and encoding tables. Both convert methods pick a glyph ID per code
 * and pass that list to buildFont, which runs a Converter over each charstring, encrypts the
 * results and wraps them in PFB segments. The parse cursor mPos is shared, so INDEXes must be read
 * in file order or through readIndexAt.
 */
package oracle.xdo.pdf2x.common.fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

/**
 * Converts a CFF font program (a PDF FontFile3, name-keyed or CID-keyed) into Type 1 fonts of at
 * most 256 glyphs each. Font i holds glyph IDs i*256 to i*256+255; its glyph for code j is glyph
 * i*256+j, named "uniXXXX" after j (code 0 is the font's .notdef), so the code is also the
 * character an AWT font maps to it. Type 2 charstrings are rewritten as Type 1 outlines (hints
 * are dropped, subroutines inlined) and the private part is eexec encrypted.
 */
public class CFFFToType1
{
  /**
   * Decoded font bytes; every offset taken from a DICT is an absolute index into this array.
   */
  private byte[] mData;
  /**
   * Charstrings indexed by glyph ID; glyph 0 is .notdef.
   */
  private byte[][] mCharStrings;
  /**
   * Global subroutines, reached by callgsubr for glyphs of every FD.
   */
  private byte[][] mGSubrs;
  private byte[][][] mLSubrs;     // per FD
  private double[] mDefaultWidth; // per FD
  private double[] mNominalWidth; // per FD
  private int[] mFDSelect;        // gid -> FD, null for a name-keyed font
  private String mFontName;
  /**
   * Entries stay 0 unless readEncoding fills them, and buildFont treats a 0 at any code above 0 as
   * an empty slot.
   */
  private int[] mEncoding = new int[256]; // code -> gid, 0 if none
  /**
   * Stays empty for a CID-keyed font, so standardGid then finds no glyph and seac parts are not
   * drawn.
   */
  private int[] mSids = new int[0];       // gid -> SID, of a name-keyed font

  public CFFFToType1(PDFStream fontFile3) throws IOException
  {
    mData = fontFile3.getDecodedData();
    // Any malformed structure reaches the caller as an IOException from parse.
    parse();
  }

  public Vector<byte[]> convertToType1() throws IOException
  {
    Vector<byte[]> fonts = new Vector<byte[]>();
    // Example: 600 glyphs give fonts _0 and _1 of 256 glyphs and _2 holding glyphs 512-599; with
    // no glyphs the vector is empty.
    int n = mCharStrings.length;
    for (int i = 0; i * 256 < n; i++)
    {
      int[] gids = new int[Math.min(256, n - i * 256)];
      for (int j = 0; j < gids.length; j++)
        gids[j] = i * 256 + j;
      // Code 0 is always written as .notdef, so in fonts after the first the glyph i*256 is stored
      // under that name.
      fonts.add(buildFont(gids, "_" + i));
    }
    return fonts;
  }

  /**
   * One Type 1 font whose code c draws the glyph the CFF's own encoding gives c (a name-keyed
   * font with a custom or the standard encoding; of the standard one only codes 32-126).
   */
  public byte[] convertToType1ByEncoding() throws IOException
  {
    // A code whose entry is 0 gets no glyph; for a CID-keyed font every entry is 0 and only
    // .notdef is built.
    int[] gids = new int[256];
    for (int c = 0; c < 256; c++)
      gids[c] = mEncoding[c];
    return buildFont(gids, "");
  }

  // ---- CFF structure ----

  private int mPos;

  /**
   * Big-endian unsigned read of size bytes; bytes 0x01 0x02 with size 2 give 258.
   */
  private int card(int off, int size)
  {
    int v = 0;
    for (int i = 0; i < size; i++)
      v = (v << 8) | (mData[off + i] & 0xff);
    return v;
  }

  /** Reads the INDEX at mPos and leaves mPos after it. */
  private byte[][] readIndex()
  {
    int count = card(mPos, 2);
    // An empty INDEX is only its 2-byte count, with no offSize or offset array.
    if (count == 0)
    {
      mPos += 2;
      return new byte[0][];
    }
    int offSize = mData[mPos + 2] & 0xff;
    // Offsets are 1-based from the byte before the data. Example: count 2, offSize 1 at mPos 10
    // puts the offsets at 13-15 and base at 15, so offset 1 means byte 16.
    int base = mPos + 3 + (count + 1) * offSize - 1;
    byte[][] items = new byte[count][];
    for (int i = 0; i < count; i++)
    {
      int s = card(mPos + 3 + i * offSize, offSize);
      int e = card(mPos + 3 + (i + 1) * offSize, offSize);
      items[i] = new byte[e - s];
      System.arraycopy(mData, base + s, items[i], 0, e - s);
    }
    // The last offset marks the end of the data, so the cursor moves to the next structure.
    mPos = base + card(mPos + 3 + count * offSize, offSize);
    return items;
  }

  private byte[][] readIndexAt(int off)
  {
    // Overwrites the shared cursor, so any INDEX read after this starts from the new position.
    mPos = off;
    return readIndex();
  }

  /** Parses a DICT into operator (escape ops as 1200+n) -> operands. */
  private java.util.Hashtable<Integer, double[]> readDict(byte[] d)
  {
    // A repeated operator replaces its earlier operands.
    java.util.Hashtable<Integer, double[]> dict = new java.util.Hashtable<Integer, double[]>();
    Vector<Double> ops = new Vector<Double>();
    int i = 0;
    while (i < d.length)
    {
      int b0 = d[i] & 0xff;
      // Bytes 0-21 are operators; the operands gathered since the last operator become its array.
      if (b0 <= 21)
      {
        int op = b0;
        i++;
        // Escape 12 plus a second byte n becomes 1200+n; 12 30 gives 1230, the ROS operator.
        if (b0 == 12)
          op = 1200 + (d[i++] & 0xff);
        double[] a = new double[ops.size()];
        for (int k = 0; k < a.length; k++)
          a[k] = ops.get(k);
        dict.put(op, a);
        ops.clear();
      }
      else if (b0 == 28)
      {
        // Operator 28 carries a signed 16-bit integer.
        ops.add((double)(short)(((d[i + 1] & 0xff) << 8) | (d[i + 2] & 0xff)));
        i += 3;
      }
      else if (b0 == 29)
      {
        // Operator 29 carries a signed 32-bit integer.
        ops.add((double)(((d[i + 1] & 0xff) << 24) | ((d[i + 2] & 0xff) << 16)
                         | ((d[i + 3] & 0xff) << 8) | (d[i + 4] & 0xff)));
        i += 5;
      }
      else if (b0 == 30)
      {
        // A real number is packed two nibbles per byte. Example: bytes 0xe2 0xa2 0x5f read as
        // nibbles e,2,a,2,5,f and give "-2.25".
        StringBuffer sb = new StringBuffer();
        i++;
        boolean end = false;
        while (!end)
        {
          int b = d[i++] & 0xff;
          for (int nib : new int[] {b >> 4, b & 0xf})
          {
            if (nib <= 9) sb.append((char)('0' + nib));
            else if (nib == 0xa) sb.append('.');
            else if (nib == 0xb) sb.append('E');
            else if (nib == 0xc) sb.append("E-");
            else if (nib == 0xe) sb.append('-');
            else if (nib == 0xf) { end = true; break; }
          }
        }
        // An empty nibble string counts as 0.
        ops.add(sb.length() == 0 ? 0 : Double.parseDouble(sb.toString()));
      }
      else if (b0 >= 32 && b0 <= 246)
      {
        // Single byte 32-246 maps to -107..107; 139 gives 0.
        ops.add((double)(b0 - 139));
        i++;
      }
      else if (b0 >= 247 && b0 <= 250)
      {
        // Two bytes give 108..1131; 247 0 gives 108.
        ops.add((double)((b0 - 247) * 256 + (d[i + 1] & 0xff) + 108));
        i += 2;
      }
      else if (b0 >= 251 && b0 <= 254)
      {
        // Two bytes give -108..-1131; 251 0 gives -108.
        ops.add((double)(-(b0 - 251) * 256 - (d[i + 1] & 0xff) - 108));
        i += 2;
      }
      else
      {
        // Bytes with no operand meaning here are stepped over one at a time.
        i++;
      }
    }
    return dict;
  }

  private void parse() throws IOException
  {
    try
    {
      // Header byte 2 is the header size, and the Name INDEX starts right after the header.
      mPos = mData[2] & 0xff; // header size
      byte[][] names = readIndex();
      // The first font name, read as Latin-1, with a fallback when the Name INDEX is empty.
      mFontName = names.length > 0 ? new String(names[0], "iso8859-1") : "CFFFont";
      byte[][] topDicts = readIndex();
      // Strings are skipped because glyph names are generated rather than read.
      readIndex(); // strings
      mGSubrs = readIndex();
      // Only the first top DICT is used.
      java.util.Hashtable<Integer, double[]> top = readDict(topDicts[0]);

      // Operator 17 gives the CharStrings offset; if it is absent, the null lookup fails and the
      // catch below reports it.
      mCharStrings = readIndexAt((int)top.get(17)[0]);
      int n = mCharStrings.length;

      // The presence of ROS marks a CID-keyed font with its own FDArray and FDSelect.
      if (top.containsKey(1230)) // ROS: CID-keyed
      {
        // Operator 1236 points to the FDArray; each FD DICT names its own Private DICT.
        byte[][] fds = readIndexAt((int)top.get(1236)[0]);
        mLSubrs = new byte[fds.length][][];
        mDefaultWidth = new double[fds.length];
        mNominalWidth = new double[fds.length];
        for (int i = 0; i < fds.length; i++)
          readPrivate(readDict(fds[i]), i);
        mFDSelect = new int[n];
        // Operator 1237 gives the FDSelect offset.
        int off = (int)top.get(1237)[0];
        int format = mData[off] & 0xff;
        if (format == 0)
        {
          // Format 0 stores one FD byte per glyph.
          for (int g = 0; g < n; g++)
            mFDSelect[g] = mData[off + 1 + g] & 0xff;
        }
        else // format 3
        {
          // Format 3 stores ranges of 2-byte first glyph and 1-byte FD, each ending at the next
          // range's first glyph. Example: (0,fd 0), (10,fd 1) and sentinel 50 give glyphs 0-9 FD 0
          // and 10-49 FD 1.
          int nRanges = card(off + 1, 2);
          for (int r = 0; r < nRanges; r++)
          {
            int first = card(off + 3 + r * 3, 2);
            int fd = mData[off + 5 + r * 3] & 0xff;
            int next = card(off + 6 + r * 3, 2);
            for (int g = first; g < next && g < n; g++)
              mFDSelect[g] = fd;
          }
        }
      }
      else
      {
        // A name-keyed font has one FD, slot 0, whose Private DICT comes from the top DICT.
        mLSubrs = new byte[1][][];
        mDefaultWidth = new double[1];
        mNominalWidth = new double[1];
        readPrivate(top, 0);
        readEncoding(top, n);
      }
    }
    catch (RuntimeException e)
    {
      // Index and null errors from bad offsets surface here as IOException.
      throw new IOException("Invalid CFF font data: " + e);
    }
  }

  private void readEncoding(java.util.Hashtable<Integer, double[]> top, int n)
  {
    // Operator 16 is the Encoding offset; if it is absent, 0 selects the standard encoding.
    int enc = top.containsKey(16) ? (int)top.get(16)[0] : 0;
    // the charset (gid -> SID) also names the base and accent glyphs of an accented glyph
    int[] sids = mSids = new int[n];
    // Operator 15 is the charset offset. With 0 each glyph ID is its own SID; with 1 or 2 every
    // SID stays 0.
    int cs = top.containsKey(15) ? (int)top.get(15)[0] : 0;
    if (cs == 0)
    {
      for (int g = 0; g < n; g++)
        sids[g] = g;
    }
    else if (cs > 2)
    {
      // Format 0 lists one SID per glyph after .notdef. Formats 1 and 2 list ranges of first SID
      // and a 1- or 2-byte count of extra SIDs.
      int format = mData[cs] & 0xff;
      int p = cs + 1;
      for (int g = 1; g < n; )
      {
        if (format == 0)
        {
          sids[g++] = card(p, 2);
          p += 2;
        }
        else
        {
          int first = card(p, 2);
          int left = format == 1 ? mData[p + 2] & 0xff : card(p + 2, 2);
          p += format == 1 ? 3 : 4;
          // A range with first SID 5 and 2 more gives the next glyphs SIDs 5, 6 and 7.
          for (int k = 0; k <= left && g < n; k++)
            sids[g++] = first + k;
        }
      }
    }
    if (enc == 1)
      return; // expert encoding: no codes mapped
    // Standard encoding puts SID s (1-95) at code s+31, so SID 34 lands on code 65. Walking glyphs
    // downward lets the lowest glyph with a given SID keep the code.
    if (enc == 0)
    {
      // standard encoding: codes 32-126 are SIDs 1-95
      for (int g = n - 1; g > 0; g--)
        if (sids[g] >= 1 && sids[g] <= 95)
          mEncoding[sids[g] + 31] = g;
      return;
    }
    // The low 7 bits hold the format; supplements flagged by the high bit are not read.
    int format = mData[enc] & 0x7f;
    int count = mData[enc + 1] & 0xff;
    if (format == 0)
    {
      // Format 0 lists codes in glyph order: the i-th code maps to glyph i+1, bounded by the glyph
      // count.
      for (int i = 0; i < count && i + 1 < n; i++)
        mEncoding[mData[enc + 2 + i] & 0xff] = i + 1;
    }
    else
    {
      // Format 1 ranges hand out glyphs in sequence from 1. Example: ranges (65,2) and (97,0) give
      // codes 65-67 glyphs 1-3 and code 97 glyph 4.
      int g = 1;
      for (int r = 0; r < count; r++)
      {
        int first = mData[enc + 2 + r * 2] & 0xff;
        int left = mData[enc + 3 + r * 2] & 0xff;
        for (int k = 0; k <= left && g < n && first + k < 256; k++)
          mEncoding[first + k] = g++;
      }
    }
  }

  /** Standard encoding codes 161-251 in the order of their SIDs, 96-149. */
  private static final int[] STD_CODES = {161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173,
    174, 175, 177, 178, 179, 180, 182, 183, 184, 185, 186, 187, 188, 189, 191, 193, 194, 195, 196, 197, 198,
    199, 200, 202, 203, 205, 206, 207, 208, 225, 227, 232, 233, 234, 235, 241, 245, 248, 249, 250, 251};

  /** The glyph of a standard encoding code (the base or accent of a seac), 0 if none. */
  private int standardGid(int code)
  {
    // Codes 32-126 take SID code-31, and codes listed in STD_CODES take 96 plus their position
    // (161 gives 96). Any other code keeps SID 0, and the search then returns 0.
    int sid = code >= 32 && code <= 126 ? code - 31 : 0;
    for (int k = 0; k < STD_CODES.length; k++)
      if (STD_CODES[k] == code)
        sid = 96 + k;
    // Returns the first glyph after .notdef whose charset SID matches.
    for (int g = 1; sid > 0 && g < mSids.length; g++)
      if (mSids[g] == sid)
        return g;
    return 0;
  }

  private void readPrivate(java.util.Hashtable<Integer, double[]> dict, int fd)
  {
    // Starts empty, so a callsubr in an FD without Private or Subrs finds nothing to run.
    mLSubrs[fd] = new byte[0][];
    // Operator 18 holds the Private DICT's size, then its offset.
    double[] priv = dict.get(18);
    if (priv == null)
      return;
    int size = (int)priv[0];
    int off = (int)priv[1];
    byte[] pd = new byte[size];
    System.arraycopy(mData, off, pd, 0, size);
    java.util.Hashtable<Integer, double[]> p = readDict(pd);
    if (p.containsKey(20)) mDefaultWidth[fd] = p.get(20)[0];
    if (p.containsKey(21)) mNominalWidth[fd] = p.get(21)[0];
    // The Subrs offset (operator 19) is relative to the start of the Private DICT.
    if (p.containsKey(19))
      mLSubrs[fd] = readIndexAt(off + (int)p.get(19)[0]);
  }

  // ---- Type 2 -> Type 1 charstrings ----

  private static int bias(int count)
  {
    // Subroutine bias by subroutine count, as Type 2 defines it. With 10 subrs the bias is 107, so
    // operand -107 calls index 0.
    return count < 1240 ? 107 : count < 33900 ? 1131 : 32768;
  }

  /** Interprets one glyph and writes its Type 1 charstring (not yet encrypted). */
  private class Converter
  {
    /**
     * The hsbw header needs the width, which is known only after the first stack-clearing
     * operator. Outline operators therefore go to path and are appended to out in finish.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream path = new ByteArrayOutputStream();
    /**
     * Holds up to 48 operands; further operands are dropped at the push.
     */
    double[] stack = new double[48];
    int sp = 0;
    int nStems = 0;
    boolean widthDone = false;
    double width;
    /**
     * Exact and rounded points are kept apart so rounding does not accumulate. Example: three
     * moves of 0.4 reach 0.4, 0.8 and 1.2, round to 0, 1 and 1, and are emitted as deltas 0, 1 and
     * 0.
     */
    double x, y;        // exact current point
    int ix, iy;         // emitted (rounded) current point
    /**
     * Set once a subpath is started, so that it gets a closepath later.
     */
    boolean open = false;
    /**
     * Once set, run loops at every recursion depth stop reading.
     */
    boolean ended = false;
    byte[][] lsubrs;
    int fd;

    Converter(int fd)
    {
      this.fd = fd;
      lsubrs = mLSubrs[fd];
      width = mDefaultWidth[fd];
    }

    void num(ByteArrayOutputStream o, int v)
    {
      // Type 1 number encoding. Example: 500 becomes 392 after subtracting 108, written as 248 and
      // 136.
      if (v >= -107 && v <= 107)
        o.write(v + 139);
      else if (v >= 108 && v <= 1131)
      {
        v -= 108;
        o.write((v >> 8) + 247);
        o.write(v & 0xff);
      }
      else if (v >= -1131 && v <= -108)
      {
        v = -v - 108;
        o.write((v >> 8) + 251);
        o.write(v & 0xff);
      }
      else
      {
        // Values out of the short ranges take 255 followed by a 32-bit big-endian integer.
        o.write(255);
        o.write(v >>> 24);
        o.write(v >>> 16);
        o.write(v >>> 8);
        o.write(v);
      }
    }

    /**
     * Moves the exact point and writes the difference between the new and the previous rounded
     * points.
     */
    void point(double nx, double ny, boolean emit)
    {
      x = nx;
      y = ny;
      int rx = (int)Math.round(nx), ry = (int)Math.round(ny);
      if (emit)
      {
        num(path, rx - ix);
        num(path, ry - iy);
      }
      ix = rx;
      iy = ry;
    }

    void moveTo(double dx, double dy)
    {
      // Type 2 has no closepath, so each new moveto closes the previous subpath in the Type 1
      // output.
      if (open)
        path.write(9); // closepath
      point(x + dx, y + dy, true);
      path.write(21); // rmoveto
      open = true;
    }

    void lineTo(double dx, double dy)
    {
      point(x + dx, y + dy, true);
      path.write(5); // rlineto
    }

    void curveTo(double dx1, double dy1, double dx2, double dy2, double dx3, double dy3)
    {
      // Each control point's delta is measured from the rounded point before it, which is what
      // rrcurveto expects.
      point(x + dx1, y + dy1, true);
      point(x + dx2, y + dy2, true);
      point(x + dx3, y + dy3, true);
      path.write(8); // rrcurveto
    }

    /**
     * The width is an optional extra first operand of the first stack-clearing operator, and odd
     * says one is present. Example: nominal 500 and operand 12 give 512; the operand is then
     * shifted off the stack.
     */
    void takeWidth(boolean odd)
    {
      if (!widthDone && odd && sp > 0)
      {
        width = mNominalWidth[fd] + stack[0];
        System.arraycopy(stack, 1, stack, 0, --sp);
      }
      widthDone = true;
    }

    byte[] finish()
    {
      // hsbw uses sidebearing 0, matching the path starting at the origin where x and y begin.
      num(out, 0);
      num(out, (int)Math.round(width));
      out.write(13); // hsbw
      byte[] p = path.toByteArray();
      out.write(p, 0, p.length);
      // Closes the last subpath, since no moveto followed it.
      if (open)
        out.write(9);
      out.write(14); // endchar
      return out.toByteArray();
    }

    void run(byte[] cs, int depth) throws IOException
    {
      int i = 0;
      while (i < cs.length && !ended)
      {
        int b0 = cs[i++] & 0xff;
        // 28 and bytes 32-254 decode as in DICTs; 255 is a 16.16 fixed value.
        if (b0 >= 32 || b0 == 28)
        {
          double v;
          if (b0 == 28) { v = (short)(((cs[i] & 0xff) << 8) | (cs[i + 1] & 0xff)); i += 2; }
          else if (b0 <= 246) v = b0 - 139;
          else if (b0 <= 250) v = (b0 - 247) * 256 + (cs[i++] & 0xff) + 108;
          else if (b0 <= 254) v = -(b0 - 251) * 256 - (cs[i++] & 0xff) - 108;
          else
          {
            int f = ((cs[i] & 0xff) << 24) | ((cs[i + 1] & 0xff) << 16) | ((cs[i + 2] & 0xff) << 8) | (cs[i + 3] & 0xff);
            // Example: 0x00018000 divided by 65536 gives 1.5.
            v = f / 65536.0;
            i += 4;
          }
          if (sp < stack.length) stack[sp++] = v;
          continue;
        }
        switch (b0)
        {
        case 1: case 3: case 18: case 23: // hstem vstem hstemhm vstemhm
          takeWidth(sp % 2 == 1);
          // Stems are only counted, because hintmask needs the count to know its mask length.
          nStems += sp / 2;
          sp = 0;
          break;
        case 19: case 20: // hintmask cntrmask
          takeWidth(sp % 2 == 1);
          nStems += sp / 2;
          sp = 0;
          // The mask has one bit per stem, rounded up to whole bytes: 9 stems take 2 bytes.
          // Operands before a hintmask count as implied vstems.
          i += (nStems + 7) / 8;
          break;
        case 21: // rmoveto
          // rmoveto takes two operands, so a third one is the width.
          takeWidth(sp > 2);
          moveTo(stack[0], stack[1]);
          sp = 0;
          break;
        case 22: // hmoveto
          takeWidth(sp > 1);
          moveTo(stack[0], 0);
          sp = 0;
          break;
        case 4: // vmoveto
          takeWidth(sp > 1);
          moveTo(0, stack[0]);
          sp = 0;
          break;
        case 5: // rlineto
          for (int k = 0; k + 1 < sp; k += 2)
            lineTo(stack[k], stack[k + 1]);
          sp = 0;
          break;
        case 6: case 7: // hlineto vlineto
        {
          boolean h = b0 == 6;
          // Axes alternate, so hlineto a b c draws (a,0), (0,b), (c,0).
          for (int k = 0; k < sp; k++, h = !h)
            lineTo(h ? stack[k] : 0, h ? 0 : stack[k]);
          sp = 0;
          break;
        }
        case 8: // rrcurveto
          for (int k = 0; k + 5 < sp; k += 6)
            curveTo(stack[k], stack[k + 1], stack[k + 2], stack[k + 3], stack[k + 4], stack[k + 5]);
          sp = 0;
          break;
        case 24: // rcurveline
        {
          int k = 0;
          // Curves take six operands each while more than two remain; the final two form the line.
          for (; k + 5 < sp - 2; k += 6)
            curveTo(stack[k], stack[k + 1], stack[k + 2], stack[k + 3], stack[k + 4], stack[k + 5]);
          lineTo(stack[k], stack[k + 1]);
          sp = 0;
          break;
        }
        case 25: // rlinecurve
        {
          int k = 0;
          // Lines take pairs until six operands remain for the closing curve.
          for (; k + 1 < sp - 6; k += 2)
            lineTo(stack[k], stack[k + 1]);
          curveTo(stack[k], stack[k + 1], stack[k + 2], stack[k + 3], stack[k + 4], stack[k + 5]);
          sp = 0;
          break;
        }
        case 26: // vvcurveto
        {
          int k = 0;
          double dx1 = 0;
          // An odd count puts a dx1 before the first curve only.
          if (sp % 2 == 1) dx1 = stack[k++];
          for (; k + 3 < sp; k += 4)
          {
            curveTo(dx1, stack[k], stack[k + 1], stack[k + 2], 0, stack[k + 3]);
            dx1 = 0;
          }
          sp = 0;
          break;
        }
        case 27: // hhcurveto
        {
          int k = 0;
          double dy1 = 0;
          // An odd count puts a dy1 before the first curve only.
          if (sp % 2 == 1) dy1 = stack[k++];
          for (; k + 3 < sp; k += 4)
          {
            curveTo(stack[k], dy1, stack[k + 1], stack[k + 2], stack[k + 3], 0);
            dy1 = 0;
          }
          sp = 0;
          break;
        }
        case 30: case 31: // vhcurveto hvcurveto
        {
          boolean h = b0 == 31;
          // Curves alternate direction every four operands. A fifth operand left at the last group
          // supplies that curve's otherwise-zero final coordinate.
          for (int k = 0; k + 3 < sp; k += 4, h = !h)
          {
            double last = (sp - k == 5) ? stack[k + 4] : 0;
            if (h)
              curveTo(stack[k], 0, stack[k + 1], stack[k + 2], last, stack[k + 3]);
            else
              curveTo(0, stack[k], stack[k + 1], stack[k + 2], stack[k + 3], last);
          }
          sp = 0;
          break;
        }
        case 10: case 29: // callsubr callgsubr
        {
          byte[][] subrs = b0 == 10 ? lsubrs : mGSubrs;
          // The index is popped and biased; operands below it stay on the stack for the
          // subroutine. Calls deeper than 10 and out-of-range indexes do nothing.
          int idx = (int)stack[--sp] + bias(subrs.length);
          if (depth < 10 && idx >= 0 && idx < subrs.length)
            run(subrs[idx], depth + 1);
          break;
        }
        case 11: // return
          // Returns to the caller's loop, which continues after its callsubr.
          return;
        case 14: // endchar
          // One or five operands mean a width is present; four left after that form seac: adx,
          // ady, base code and accent code.
          takeWidth(sp == 1 || sp == 5);
          ended = true;
          if (sp == 4 && depth < 10) // seac: the base glyph, then the accent moved by adx ady
          {
            double w = width, adx = stack[0], ady = stack[1];
            // Both codes go through the standard encoding and the charset, which only a name-keyed
            // font has.
            int[] parts = {standardGid((int)stack[2]), standardGid((int)stack[3])};
            for (int k = 0; k < 2; k++)
              if (parts[k] > 0)
              {
                // ix and iy are kept, so each part's first moveto is emitted relative to where the
                // previous part ended.
                x = k * adx; // each part's path starts from its origin
                y = k * ady;
                sp = nStems = 0;
                // Resets the per-glyph state so the part's charstring runs in full; any width it
                // sets is overwritten below.
                widthDone = ended = false;
                run(mCharStrings[parts[k]], depth + 1);
              }
            // The accented glyph keeps its own width, not that of its last part.
            width = w;
            ended = true;
          }
          sp = 0;
          return;
        case 12:
        {
          // Two-byte operators read their second byte here.
          int b1 = cs[i++] & 0xff;
          double[] s = stack;
          if (b1 == 35) // flex
          {
            curveTo(s[0], s[1], s[2], s[3], s[4], s[5]);
            curveTo(s[6], s[7], s[8], s[9], s[10], s[11]);
          }
          else if (b1 == 34) // hflex
          {
            curveTo(s[0], 0, s[1], s[2], s[3], 0);
            // The second curve's dy2 is the negative of the first's, so hflex ends at its starting
            // height.
            curveTo(s[4], 0, s[5], -s[2], s[6], 0);
          }
          else if (b1 == 36) // hflex1
          {
            curveTo(s[0], s[1], s[2], s[3], s[4], 0);
            // The final dy cancels dy1, dy2 and dy5, so hflex1 ends at its starting height.
            curveTo(s[5], 0, s[6], s[7], s[8], -(s[1] + s[3] + s[7]));
          }
          else if (b1 == 37) // flex1
          {
            // The larger total displacement decides which axis the last operand moves, while the
            // other axis returns to the start. Sums dx 100 and dy 10 end the curve with dy -10.
            double dx = s[0] + s[2] + s[4] + s[6] + s[8];
            double dy = s[1] + s[3] + s[5] + s[7] + s[9];
            curveTo(s[0], s[1], s[2], s[3], s[4], s[5]);
            if (Math.abs(dx) > Math.abs(dy))
              curveTo(s[6], s[7], s[8], s[9], s[10], -dy);
            else
              curveTo(s[6], s[7], s[8], s[9], -dx, s[10]);
          }
          sp = 0; // arithmetic and storage operators are not used by outlines here
          break;
        }
        default:
          // Any other operator clears the stack.
          sp = 0;
        }
      }
    }
  }

  // ---- Type 1 font program ----

  private static byte[] encrypt(byte[] plain, int r, int lenIV)
  {
    // Type 1 encryption: lenIV zero bytes come first, and each cipher byte is the plain byte XOR
    // the high byte of r. r is then updated from the cipher byte.
    byte[] c = new byte[plain.length + lenIV];
    for (int i = 0; i < c.length; i++)
    {
      int p = i < lenIV ? 0 : plain[i - lenIV] & 0xff;
      int e = p ^ (r >> 8);
      c[i] = (byte)e;
      // The key stays within 16 bits.
      r = ((e + r) * 52845 + 22719) & 0xffff;
    }
    return c;
  }

  private static void ascii(ByteArrayOutputStream o, String s)
  {
    // Each char is written as its low byte.
    for (int i = 0; i < s.length(); i++)
      o.write(s.charAt(i));
  }

  private static String glyphName(int code)
  {
    // Code 65 gives "uni0041".
    return code == 0 ? ".notdef" : "uni" + String.format("%04X", code);
  }

  private byte[] buildFont(int[] gids, String suffix) throws IOException
  {
    int count = gids.length;
    // Keeps printable ASCII and drops PostScript delimiters, so the name works both as a name and
    // inside parentheses. "AB C(x)" becomes "ABCx".
    String name = mFontName.replaceAll("[^!-~]|[/\\[\\](){}<>%]", "") + suffix;
    ByteArrayOutputStream clear = new ByteArrayOutputStream();
    ascii(clear, "%!PS-AdobeFont-1.0: " + name + " 001.000\n"
        + "11 dict begin\n"
        + "/FontInfo 4 dict dup begin\n"
        + "/FullName (" + name + ") readonly def\n"
        + "/FamilyName (" + name + ") readonly def\n"
        + "/Weight (Regular) readonly def\n"
        + "/version (001.000) readonly def\n"
        + "end readonly def\n"
        + "/FontName /" + name + " def\n"
        + "/PaintType 0 def\n/FontType 1 def\n"
        + "/FontMatrix [0.001 0 0 0.001 0 0] readonly def\n"
        + "/FontBBox {0 0 1000 1000} readonly def\n"
        + "/Encoding 256 array\n0 1 255 {1 index exch /.notdef put} for\n");
    // Names only codes that have a glyph, the same codes that get CharStrings entries below.
    for (int j = 1; j < count; j++)
      if (gids[j] > 0)
        ascii(clear, "dup " + j + " /" + glyphName(j) + " put\n");
    ascii(clear, "readonly def\ncurrentdict end\ncurrentfile eexec\n");

    ByteArrayOutputStream priv = new ByteArrayOutputStream();
    // The CharStrings dict is sized to count, which bounds the number of entries written.
    ascii(priv, "dup /Private 8 dict dup begin\n"
        + "/RD {string currentfile exch readstring pop} executeonly def\n"
        + "/ND {noaccess def} executeonly def\n"
        + "/NP {noaccess put} executeonly def\n"
        + "/MinFeature {16 16} def\n/password 5839 def\n/BlueValues [] def\n"
        + "2 index /CharStrings " + count + " dict dup begin\n");
    for (int j = 0; j < count; j++)
    {
      int gid = gids[j];
      // Code 0 is always written as .notdef; other empty codes are skipped, as in the Encoding.
      if (j > 0 && gid == 0)
        continue;
      int fd = mFDSelect != null ? mFDSelect[gid] : 0;
      // An FD index past the FD count falls back to FD 0.
      Converter cv = new Converter(fd < mLSubrs.length ? fd : 0);
      cv.run(mCharStrings[gid], 0);
      // Each charstring is encrypted on its own, with 4 leading bytes.
      byte[] cs = encrypt(cv.finish(), 4330, 4);
      // RD needs the exact byte count of the binary charstring that follows.
      ascii(priv, "/" + glyphName(j) + " " + cs.length + " RD ");
      priv.write(cs, 0, cs.length);
      ascii(priv, " ND\n");
    }
    ascii(priv, "end\nend\nreadonly put\nnoaccess put\n"
        + "dup /FontName get exch definefont pop\nmark currentfile closefile\n");
    // The whole private section is eexec encrypted.
    byte[] enc = encrypt(priv.toByteArray(), 55665, 4);

    StringBuffer trailer = new StringBuffer();
    // The trailer has 512 zeros and cleartomark, as the Type 1 format expects after the eexec
    // part.
    for (int k = 0; k < 8; k++)
      trailer.append("0000000000000000000000000000000000000000000000000000000000000000\n");
    trailer.append("cleartomark\n");

    ByteArrayOutputStream pfb = new ByteArrayOutputStream();
    // PFB layout: type 1 segments hold ASCII, type 2 holds binary, and 0x80 3 marks the end.
    segment(pfb, 1, clear.toByteArray());
    segment(pfb, 2, enc);
    segment(pfb, 1, trailer.toString().getBytes("iso8859-1"));
    pfb.write(0x80);
    pfb.write(3);
    return pfb.toByteArray();
  }

  private static void segment(ByteArrayOutputStream o, int type, byte[] data)
  {
    // Segment header: 0x80, the type, then the length in 4 little-endian bytes; write(int) keeps
    // only the low 8 bits of each.
    o.write(0x80);
    o.write(type);
    o.write(data.length);
    o.write(data.length >> 8);
    o.write(data.length >> 16);
    o.write(data.length >> 24);
    o.write(data, 0, data.length);
  }
}
