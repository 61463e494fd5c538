package oracle.xdo.common.font;

/**
 * Metrics of the standard Type1 font Courier-BoldOblique (public AFM metrics of the 14 standard PDF fonts).
 */
public class CourierBoldOblique extends AFMFont
{
  public CourierBoldOblique()
  {
    // Same widths and vertical metrics as Courier-Bold; the slant widens the bounding box.
    super("Courier-BoldOblique", "Courier Bold Oblique", "Courier", false,
          629, -157, 562, -100, 50,
          new int[] { -57, -250, 869, 801 }, 600, Courier.WIDTHS);
  }
}
