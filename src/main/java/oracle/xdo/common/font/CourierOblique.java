package oracle.xdo.common.font;

/**
 * Metrics of the standard Type1 font Courier-Oblique (public AFM metrics of the 14 standard PDF fonts).
 */
public class CourierOblique extends AFMFont
{
  public CourierOblique()
  {
    // Same vertical metrics as the bold styles here; widths come from Courier's table.
    super("Courier-Oblique", "Courier Oblique", "Courier", false,
          629, -157, 562, -100, 50,
          new int[] { -27, -250, 849, 805 }, 600, Courier.WIDTHS);
  }
}
