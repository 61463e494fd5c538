package oracle.xdo.template.fo.datatype;

import oracle.xdo.generator.Generator;
import oracle.xdo.generator.Image;
import oracle.xdo.template.fo.area.AreaTree;

/**
 * Background of an area: a colour and/or an image (background-image: url(...)), drawn over the
 * padding box.
 */
public class Background
{
  public FOColor mColor;
  public Image mImage;

  /** The background the properties give, or null when they give none. */
  public static Background getBackground(AreaTree aTree, FOProperties prop)
  {
    String col = prop.getOwnProperty(AttrKey.FO_BACKGROUND_COLOR);
    String img = prop.getOwnProperty(AttrKey.FO_BACKGROUND_IMAGE);
    // When neither property is given, no Background is made at all.
    if (col == null && img == null)
      return null;
    Background bg = new Background();
    bg.mColor = FOColor.getColor(col, aTree.mColorPool);
    // With "none" or no generator, no image is loaded.
    if (img != null && !img.equals("none") && aTree.mGenerator != null)
    {
      String uri = img.trim();
      // Strips "url(" and everything from the last ')' on, or the rest when there is none, then
      // every quote. For example, url('a.png') becomes a.png.
      if (uri.startsWith("url("))
        uri = uri.substring(4, uri.lastIndexOf(')') < 0 ? uri.length() : uri.lastIndexOf(')'));
      uri = uri.replace("'", "").replace("\"", "").trim();
      bg.mImage = aTree.mGenerator.getImage(uri);
    }
    // Values that give neither a colour nor an image also yield null.
    if (bg.mColor == null && bg.mImage == null)
      return null;
    return bg;
  }

  /** Draws the background over the rectangle (points, upper left origin). */
  public void output(Generator gen, float x, float y, float w, float h)
  {
    if (mColor != null)
    {
      gen.setColor(mColor.mR, mColor.mG, mColor.mB);
      gen.fillRect(x, y, w, h);
      // The colour is reset to black after the fill.
      gen.setColor(0f, 0f, 0f);
    }
    if (mImage != null)
    {
      // Pixels become points at the image's resolution, 96 dpi when none is known; for example,
      // 192 px at 96 dpi gives 144 pt. The image is drawn once at that size from the top left and
      // clipped to the rectangle.
      float iw = mImage.getWidth() * 72f / (mImage.getXResolution() > 0 ? mImage.getXResolution() : 96);
      float ih = mImage.getHeight() * 72f / (mImage.getYResolution() > 0 ? mImage.getYResolution() : 96);
      gen.startClip(x, y, w, h);
      gen.drawImage(x, y, iw, ih, mImage);
      gen.endClip();
    }
  }
}
