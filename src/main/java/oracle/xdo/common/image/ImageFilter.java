package oracle.xdo.common.image;

/**
 * A colour filter over pixels.
 */
public interface ImageFilter
{
  /**
   * Filter ARGB (or RGB) pixels from src into dst; both may be the same array.
   */
  void applyFilter(int[] src, int[] dst);
}
