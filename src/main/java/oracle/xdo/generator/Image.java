package oracle.xdo.generator;

/**
 * An image a generator has loaded (Generator.getImage) and can draw (Generator.drawImage).
 * Sizes are in pixels, resolutions in pixels per inch (0 when unknown).
 */
public abstract class Image
{
  /**
   * PDFGenerator gives null here for images read from a byte array.
   */
  public abstract String getURI();
  public abstract int getWidth();
  public abstract int getHeight();
  public abstract int getXResolution();
  public abstract int getYResolution();
  public abstract int getType();
  public abstract String getName();
}
