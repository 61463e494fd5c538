/*
 * Downloads a PDF Type 3 font to a PCL printer as a bitmap soft font. The constructor reads the
 * font matrix, maps each character code to a glyph name through /Encoding /Differences, and feeds
 * each named /CharProcs stream instruction by instruction to a Type3ToShape converter. It then
 * scales /Widths into the converter and a lookup table, writes a PCLBitmapFont header and one
 * glyph per code, and adds itself to the shared font list. The later getters answer from that
 * state: one font ID, codes as glyph IDs, and stored widths.
 */
package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.pdf2x.common.fonts.Type3ToShape;
import oracle.xdo.pdf2x.pdf.parser.ContentStreamParser;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

/**
 * Downloads a PDF Type 3 font as one PCL bitmap soft font. Each character code's glyph procedure
 * (named by /Encoding /Differences, drawn from /CharProcs) becomes the bitmap for that code.
 */
public class Type3FontHandler implements PDFFontHandler {

  private int mFontID;
  private Hashtable<Integer, Float> mWidths = new Hashtable<Integer, Float>();

  public Type3FontHandler(TmpOutputStream out,
                          PDFObject fontObj, float size, int dpi,
                          Vector fontList)
    throws IOException
  {
    // Each handler is added to fontList only at the end of its constructor, so each earlier
    // handler lowers the ID by one; with three already listed the ID is 32764.
    mFontID = 32767 - fontList.size(); // font id must be unique

    // With no /FontMatrix, glyph space is 1/1000 of text space, and entries missing from a shorter
    // array keep these values.
    double[] matrix = {0.001, 0, 0, 0.001, 0, 0};
    PDFArray fm = (PDFArray)fontObj.get("/FontMatrix", true);
    if (fm != null) {
      for (int i = 0; i < 6 && i < fm.size(); i++) {
        matrix[i] = ((PDFNumber)fm.elemetAt(i, true)).getValue();
      }
    }
    Type3ToShape t3s = new Type3ToShape(matrix);

    // code -> glyph name
    String[] names = new String[256];
    PDFObject enc = fontObj.get("/Encoding", true);
    PDFArray diffs = enc != null ? (PDFArray)enc.get("/Differences", true) : null;
    if (diffs != null) {
      // A number sets the next code and each name takes it and advances it, so [65 /A /B 70 /F]
      // gives 65=/A, 66=/B, 70=/F; names whose code falls outside 0–255 are dropped.
      int code = 0;
      for (int i = 0; i < diffs.size(); i++) {
        PDFObject o = diffs.elemetAt(i, true);
        if (o instanceof PDFNumber) {
          code = ((PDFNumber)o).getIntValue();
        } else if (o instanceof PDFName && code >= 0 && code < 256) {
          names[code++] = o.toString();
        }
      }
    }

    PDFObject charProcs = fontObj.get("/CharProcs", true);
    for (int code = 0; code < 256; code++) {
      // Codes without a name, or a font without /CharProcs, get no glyph shape.
      if (names[code] == null || charProcs == null) continue;
      PDFStream proc = (PDFStream)charProcs.get(names[code], true);
      if (proc == null) continue;
      // Created as an inner object of t3s, so it is bound to that converter and its matrix.
      Type3ToShape.Type3Coordinates coords = t3s.new Type3Coordinates(code);
      ContentStreamParser csp = new ContentStreamParser(proc.getDecodedData());
      Vector inst;
      while ((inst = csp.getNextInstruction()) != null) {
        coords.process(inst);
      }
    }

    // /Widths are in glyph space; the font matrix takes them to text space (em).
    PDFNumber first = (PDFNumber)fontObj.get("/FirstChar", true);
    PDFArray widths = (PDFArray)fontObj.get("/Widths", true);
    if (first != null && widths != null) {
      for (int i = 0; i < widths.size(); i++) {
        // Widths are converted to em here, so a width of 500 with the default matrix becomes 0.5,
        // and getAdvanceWidth later multiplies by the font size.
        float w = (float)(((PDFNumber)widths.elemetAt(i, true)).getValue() * matrix[0]);
        // /Widths entry i belongs to code /FirstChar + i.
        int code = first.getIntValue() + i;
        mWidths.put(new Integer(code), new Float(w));
        t3s.setAdvanceWidth(code, w);
      }
    }

    PCLBitmapFont bmf = new PCLBitmapFont(t3s, size, dpi);
    PDFObject name = fontObj.get("/Name", true);
    bmf.outputHeader(out, mFontID, name != null ? name.toString() : null);
    // Glyph ID and character code are the same value, which getCharcode relies on.
    for (int code = 0; code < 256; code++) {
      bmf.outputGlyph(out, code, code);
    }

    fontList.add(this);
  }

  public int getCharcode(int glyphID) {
    return glyphID;
  }

  public int getFontID(int glyphID) {
    return mFontID;
  }

  public boolean isScalable() {
    return false;
  }

  /**
   * Codes absent from /Widths advance by 0; for example 0.5 at size 12 gives 6.
   */
  public float getAdvanceWidth(int charcode, float fontSize) {
    Float w = mWidths.get(new Integer(charcode));
    return w != null ? w.floatValue() * fontSize : 0;
  }

  public String getSymbolSet() {
    return null;
  }

  public boolean isFixedPitch() {
    return false;
  }
}
