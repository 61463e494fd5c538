package oracle.xdo.template.rtf.img.wmf2svg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.image.BMPImageDecoder;
import oracle.xdo.common.image.PNGImageEncoder;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.PDFPropertyProvider;

/**
 * Collects the SVG the record handlers of a metafile write: the drawing (body), the pattern
 * definitions and the clip paths, the current path start (move string) and the open &lt;g&gt;
 * style group, which is reopened when a handler has switched the selected objects.
 */
public class SVGWriter
{
  private static final String OPENSTYLE = "<g style=\"";

  private final StringBuffer mBody = new StringBuffer(4096);
  private final StringBuffer mDefs = new StringBuffer();
  private final StringBuffer mMoveString = new StringBuffer(30);
  private final PDFPropertyProvider mProvider;
  private boolean mInG = false;
  private boolean mSwitchedG = false;
  private int     mOp2 = -1;
  private int     mPatternCount = 0;
  private int     mClipPathId = 0;
  private String  mCurrentClipPath = null;

  public SVGWriter(PDFPropertyProvider provider)
  {
    mProvider = provider;
  }

  /**
   * Measures text; null when no measuring is available.
   */
  public PDFPropertyProvider getPropertyProvider()
  {
    return mProvider;
  }

  public void appendBody(String s)
  {
    mBody.append(s);
  }

  public void appendMoveString(String s)
  {
    mMoveString.append(s);
  }

  public void resetMoveString()
  {
    mMoveString.setLength(0);
  }

  /**
   * The selected pen, brush or clip changed: the next drawing opens a new style group.
   */
  public void setSwitchedG(boolean switched)
  {
    mSwitchedG = switched;
  }

  /**
   * The binary raster operation (SETROP2) recorded on the next style groups; -1 for none.
   */
  public void setOp2(int op2)
  {
    mOp2 = op2;
  }

  /**
   * Opens the style group of the context's pen and brush (fill: whether shapes are filled)
   * unless the current group still has them.
   */
  public void start(WMFContext ctx, boolean fill)
  {
    // A group stays open across drawings with the same pen and brush; only a switch closes it and
    // opens another.
    if (mInG && !mSwitchedG)
      return;
    if (mInG)
      mBody.append("</g>\n");
    mBody.append(OPENSTYLE).append(ctx.createStyleString(false, fill)).append('"');
    // The raster operation is written only once one has been set.
    if (mOp2 >= 0)
      mBody.append(" op2=\"").append(mOp2).append('"');
    mBody.append('>');
    mInG = true;
    mSwitchedG = false;
  }

  /**
   * "&lt;path d=\"" + the move string + the command and its points; closed with "\"/&gt;" when
   * close is set, else the caller adds more points and closes it.
   */
  public String createPathString(String cmd, String points, boolean close)
  {
    StringBuffer sb = new StringBuffer(100);
    sb.append("<path d=\"").append(mMoveString.toString()).append(' ').append(cmd).append(' ').append(points);
    if (close)
      sb.append("\"/>");
    return sb.toString();
  }

  /**
   * Opens a new clip path (closed by the caller with &lt;/clipPath&gt;) and makes it current.
   */
  public String createClipPathString()
  {
    // Ids run CP0, CP1, ... and are unique only within this writer.
    mCurrentClipPath = "CP" + (mClipPathId++);
    return "<clipPath id=\"" + mCurrentClipPath + "\">";
  }

  public String getCurrentClipPath()
  {
    return mCurrentClipPath;
  }

  public String getNextPatternID()
  {
    return "WP" + (mPatternCount++);
  }

  /**
   * A rectangle in the current style group.
   */
  public void writeRect(float x, float y, float w, float h)
  {
    mBody.append("<rect x=\"").append(x).append("\" y=\"").append(y).append("\" width=\"").append(w)
      .append("\" height=\"").append(h).append("\"/>");
  }

  /**
   * A rectangle with its own fill and stroke.
   */
  public void writeRect(float x, float y, float w, float h, String stroke, String fill)
  {
    mBody.append("<rect stroke=\"").append(stroke).append("\" fill=\"").append(fill).append("\" x=\"").append(x)
      .append("\" y=\"").append(y).append("\" width=\"").append(w).append("\" height=\"").append(h).append("\"/>");
  }

  public void writeImage(float x, float y, float w, float h, String contentType, String base64)
  {
    mBody.append("<image x=\"").append(x).append("\" y=\"").append(y).append("\" width=\"").append(w)
      .append("\" height=\"").append(h).append("\" xlink:href=\"data:").append(contentType).append(";base64,")
      .append(base64).append("\"/>");
  }

  /**
   * A text at x, y in the context's font and text color (rotated by orient degrees), with its
   * underline when the font has one.
   */
  public void textout(boolean underline, int color, WMFContext ctx, String text, float x, float y,
                      float underlineOffset, float textLength, float underlineThickness, float orient)
  {
    // Text drawn before any style group gets a plain group, so the "</g>" added by toString stays
    // balanced.
    if (!mInG)
    {
      mBody.append("<g>");
      mInG = true;
    }
    // For text, createG returns only "<text style=..." with its attribute list still open, so x
    // and y continue the same tag. A pending switch is not consumed here.
    mBody.append(ctx.createG(true, false, mInG, mSwitchedG)).append(" x=\"").append(x).append("\" y=\"").append(y);
    if (orient != 0)
      mBody.append("\" transform=\"rotate(").append(orient).append(' ').append(x).append(' ').append(y).append(")");
    mBody.append("\">").append(text).append("</text>");
    if (underline)
    {
      // The underline is a filled rectangle at y + underlineOffset, rotated about the same point
      // as the text.
      mBody.append("<rect fill=\"").append(ctx.getColorAsString(color)).append("\" x=\"").append(x)
        .append("\" y=\"").append(y + underlineOffset).append("\" width=\"").append(textLength).append("\" height=\"")
        .append(underlineThickness);
      if (orient != 0)
        mBody.append("\" transform=\"rotate(").append(orient).append(' ').append(x).append(' ').append(y).append(")");
      mBody.append("\"/>");
    }
  }

  /**
   * A pattern definition from the DIB of a DIBCREATEPATTERNBRUSH record (its data from the third
   * word on).
   */
  public void createPatternByParam(short[] param, String patId)
  {
    // The first two words are skipped. Each word is split low byte first: 0x1234 gives 0x34, 0x12.
    // A parameter array shorter than 2 gives an empty bitmap.
    byte[] bitmap = new byte[2 * Math.max(0, param.length - 2)];
    for (int i = 2, j = 0; i < param.length; i++)
    {
      bitmap[j++] = (byte) (param[i] & 0x00ff);
      bitmap[j++] = (byte) ((param[i] >> 8) & 0x00ff);
    }
    BMPImageDecoder reader = new BMPImageDecoder(new ByteArrayInputStream(bitmap), bitmap.length);
    try
    {
      // A header that cannot be decoded is only logged; the width and height are then whatever the
      // decoder holds.
      reader.decodeHeader();
    }
    catch (Exception ex)
    {
      Logger.log(ex, Logger.ERROR);
    }
    appendPatternDef(reader.getWidth(), reader.getHeight(), patId, bitmap);
  }

  /**
   * A pattern definition from the DIB of a hatched brush.
   */
  public void createPatternByIntArray(int[] dib, String patId)
  {
    // Four bytes per int, low byte first.
    byte[] bitmap = new byte[dib.length * 4];
    for (int i = 0, j = 0; i < dib.length; i++)
    {
      bitmap[j++] = (byte) (dib[i] & 0x00ff);
      bitmap[j++] = (byte) ((dib[i] >> 8) & 0x00ff);
      bitmap[j++] = (byte) ((dib[i] >> 16) & 0x00ff);
      bitmap[j++] = (byte) ((dib[i] >> 24) & 0x00ff);
    }
    // A hatched brush is always an 8 x 8 image.
    appendPatternDef(8, 8, patId, bitmap);
  }

  private void appendPatternDef(float x, float y, String patId, byte[] bitmap)
  {
    final byte[] png = dib2png(bitmap);
    // dib2png returns the very array it was given when decoding fails, so this identity check
    // picks the content type.
    String ct = png == bitmap ? "image/dib" : "image/png";
    // The tile is three quarters of the image size: an 8 x 8 image gets a 6 x 6 tile.
    mDefs.append("<pattern x=\"0\" y=\"0\" width=\"").append(x * 0.75f).append("\" height=\"").append(y * 0.75f)
      .append("\" id=\"").append(patId).append("\"><image width=\"").append(x).append("\" height=\"").append(y)
      .append("\" xlink:href=\"data:").append(ct).append(";base64,").append(Base64Util.encode(png))
      .append("\"/></pattern>");
  }

  /**
   * The DIB (bitmap without file header) as PNG; the DIB itself when it cannot be decoded.
   */
  public static byte[] dib2png(byte[] dib)
  {
    try
    {
      BMPImageDecoder decoder = new BMPImageDecoder(new ByteArrayInputStream(dib), dib.length);
      int[] pixel = decoder.decodeData();
      ByteArrayOutputStream baos = new ByteArrayOutputStream(dib.length * 2);
      new PNGImageEncoder(baos).encode(pixel, decoder.getWidth(), decoder.getHeight());
      baos.close();
      return baos.toByteArray();
    }
    catch (IOException ex)
    {
      Logger.log(ex, Logger.ERROR);
    }
    return dib;
  }

  /**
   * The SVG written so far: pattern definitions, then the drawing (its style group closed).
   */
  public String toString()
  {
    // The extra 20 characters leave room for the defs tags.
    StringBuffer sb = new StringBuffer(mBody.length() + mDefs.length() + 20);
    if (mDefs.length() > 0)
      sb.append("<defs>").append(mDefs).append("</defs>");
    sb.append(mBody);
    // Closes the group left open by start or textout.
    if (mInG)
      sb.append("</g>");
    return sb.toString();
  }
}
