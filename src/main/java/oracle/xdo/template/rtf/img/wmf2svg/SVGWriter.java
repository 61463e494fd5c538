package oracle.xdo.template.rtf.img.wmf2svg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.image.BMPImageDecoder;
import oracle.xdo.common.image.PNGImageEncoder;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.PDFPropertyProvider;
import oracle.xdo.template.rtf.img.wmf2svg.wmfrecords.WMFRecordManager;

/**
 * Collects the SVG the WMF record handlers write: the body, the pattern definitions, the current
 * move point and the open style group, then writes the document with its header and footer.
 */
public class SVGWriter {
  private static final String INDENT = "  ";

  private final WMFRecordManager mRecMgr;
  private final PDFPropertyProvider mProvider;

  private final StringBuffer mBody = new StringBuffer(4 * 1024);
  private final StringBuffer mDefs = new StringBuffer();
  private final StringBuffer mMoveString = new StringBuffer(30);

  /**
   * Whether a style group is open, and whether the pen, brush or clip changed since it opened.
   */
  private boolean mInG = false;
  private boolean mSwitchedG = true;

  private String mCurrentClipPath = "CP0";
  private int mClipPathId = 0;
  private int mPatternCount = 0;

  public SVGWriter(WMFRecordManager recMgr, PDFPropertyProvider provider) {
    mRecMgr = recMgr;
    mProvider = provider;
  }

  public PDFPropertyProvider getPropertyProvider() { return mProvider; }

  public void appendBody(String s) { mBody.append(s); }

  public void appendMoveString(String s) { mMoveString.append(s); }

  public void resetMoveString() { mMoveString.setLength(0); }

  public void setSwitchedG(boolean switched) { mSwitchedG = switched; }

  /**
   * Records the binary raster operation in the current device context.
   */
  public void setOp2(int op2) { mRecMgr.getWMFContext().setOp2(op2); }

  public String getCurrentClipPath() { return mCurrentClipPath; }

  public String getNextPatternID() { return "WP" + (mPatternCount ++); }

  /**
   * Opens a style group for the current pen (and brush when fill is set) unless the open one
   * still fits.
   */
  public void start(WMFContext ctx, boolean fill) {
    mBody.append(ctx.createG(false, fill, mInG, mSwitchedG));
    mInG = true;
    mSwitchedG = false;
  }

  /**
   * A path element starting at the current move point; close ends the element.
   */
  public String createPathString(String act, String cord, boolean close) {
    StringBuffer sb = new StringBuffer(100);
    sb.append("<path d=\"").append(mMoveString.toString())
      .append(' ').append(act).append(" ").append(cord);
    if (close) {
      sb.append("\"/>");
    }
    return sb.toString();
  }

  /**
   * Opens a clip path with a new id, which becomes the current one.
   */
  public String createClipPathString() {
    mCurrentClipPath = "CP" + (mClipPathId ++);
    return "<clipPath id=\"" + mCurrentClipPath + "\">";
  }

  public void writeRect(float x, float y, float w, float h) {
    mBody.append("<rect x=\"").append(x).append("\" y=\"").append(y)
      .append("\" width=\"").append(w).append("\" height=\"").append(h).append("\"/>");
  }

  public void writeRect(float x, float y, float w, float h, String stroke, String fill) {
    mBody.append("<rect stroke=\"").append(stroke).append("\" fill=\"").append(fill)
      .append("\" x=\"").append(x).append("\" y=\"").append(y)
      .append("\" width=\"").append(w).append("\" height=\"").append(h).append("\"/>");
  }

  public void writeImage(float x, float y, float w, float h, String contentType, String base64) {
    mBody.append("<image x=\"").append(x).append("\" y=\"").append(y)
      .append("\" width=\"").append(w).append("\" height=\"").append(h)
      .append("\" xlink:href=\"data:").append(contentType).append(";base64,")
      .append(base64).append("\"/>");
  }

  /**
   * Writes a text run at x,y (rotated by orient degrees) in the current font, with its underline
   * when the font is underlined.
   */
  public void textout(boolean underline, int color, WMFContext ctx, String text,
                      float x, float y, float underlineOffset, float textLen,
                      float underlineThick, float orient) {
    if (!mInG) {
      mBody.append("<g>");
    }
    mBody.append(ctx.createG(true, false, mInG, mSwitchedG)).append(" x=\"").append(x)
      .append("\" y=\"").append(y);
    mInG = true;
    mSwitchedG = false;
    if (orient != 0) {
      mBody.append("\" rotate=\"").append(orient);
    }
    mBody.append("\">").append(text).append("</text>");
    if (underline) {
      start(ctx, true);
      mBody.append("<rect fill=\"").append(ctx.getColorAsString(color)).append("\"")
        .append(" x=\"").append(x).append("\" y=\"").append(y + underlineOffset)
        .append("\" width=\"").append(textLen).append("\" height=\"").append(underlineThick);
      if (orient != 0) {
        mBody.append("\" transform=\"rotate(")
          .append(orient).append(' ').append(x).append(' ').append(y).append(")");
      }
      mBody.append("\"/>");
    }
  }

  /**
   * Defines a pattern from the DIB bitmap held in the record parameters (after two words).
   */
  public void createPatternByParam(short[] param, String patId) {
    byte[] bitmap = new byte[2*(param.length-2)];
    for (int i=2,j=0; i<param.length; i++) {
      bitmap[j++]=(byte)(param[i]&0x00ff);
      bitmap[j++]=(byte)((param[i]>>8)&0x00ff);
    }
    BMPImageDecoder reader = new BMPImageDecoder(new ByteArrayInputStream(bitmap), bitmap.length);
    try {
      reader.decodeHeader();
    } catch (Exception ex) {
      Logger.log(ex, 5);
    }
    appendPatternDef(reader.getWidth(), reader.getHeight(), patId, bitmap);
  }

  /**
   * Defines an 8x8 pattern from a DIB given as ints (a hatched brush).
   */
  public void createPatternByIntArray(int[] dib, String patId) {
    byte[] bitmap = new byte[dib.length*4];
    for (int i=0, j=0; i<dib.length; i++) {
      bitmap[j++] = (byte)(dib[i]&0x00ff);
      bitmap[j++] = (byte)((dib[i]>>8)&0x00ff);
      bitmap[j++] = (byte)((dib[i]>>16)&0x00ff);
      bitmap[j++] = (byte)((dib[i]>>24)&0x00ff);
    }
    appendPatternDef(8, 8, patId, bitmap);
  }

  private void appendPatternDef(float x, float y, String patId, byte[] bitmap) {
    final byte[] png = dib2png(bitmap);
    final String ct = (png == bitmap) ? "image/dib" : "image/png";
    mDefs.append("<pattern x=\"0\" y=\"0\" width=\"").append(x * 0.75f).append("\" height=\"")
      .append(y * 0.75f).append("\" id=\"")
      .append(patId).append("\"><image width=\"").append(x)
      .append("\" height=\"").append(y).append("\" xlink:href=\"data:").append(ct).append(";base64,")
      .append(Base64Util.encode(png)).append("\"/>")
      .append("</pattern>");
  }

  /**
   * Converts a DIB bitmap to PNG; returns the same array when it cannot be converted.
   */
  public static byte[] dib2png(byte[] dib) {
    try {
      BMPImageDecoder decoder = new BMPImageDecoder(new ByteArrayInputStream(dib), dib.length);
      int[] pixel = decoder.decodeData();
      ByteArrayOutputStream baos = new ByteArrayOutputStream(dib.length*2);
      new PNGImageEncoder(baos).encode(pixel, decoder.getWidth(), decoder.getHeight());
      return baos.toByteArray();
    } catch (IOException ex) {
      Logger.log(ex, 5);
    }
    return dib;
  }

  /**
   * Writes the SVG document (with the svg element and a clip to width x height points when
   * renderHeader is set) to out.
   */
  public void write(Writer out, float width, float height, boolean renderHeader) {
    PrintWriter pw = new PrintWriter(out);
    if (renderHeader) {
      pw.print("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\""
               + width + "pt\" height=\"" + height + "pt\" viewBox=\"0 0 " + width + ' ' + height + "\">");
      pw.print("<clipPath id=\"GobalClip\">\n" + INDENT + "<path d=\"M 0 0 L " + width + " 0 L "
               + width + " " + height + "  L 0 " + height + " z\" clip-rule=\"evenodd\" />\n</clipPath>\n"
               + "<g clip-path=\"url(#GobalClip)\">\n");
    }
    if (mDefs.length() > 0) {
      pw.print("<defs>");
      pw.print(mDefs);
      pw.print("</defs>");
    }
    pw.print(mBody);
    if (mInG) {
      pw.print("</g>");
    }
    if (renderHeader) {
      pw.println("</g>");
      pw.println("</svg>");
    }
    pw.flush();
  }
}
