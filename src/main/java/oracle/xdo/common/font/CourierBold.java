package oracle.xdo.common.font;

/**
 * Metrics of the standard Type1 font Courier-Bold (public AFM metrics of the 14 standard PDF fonts).
 */
public class CourierBold extends AFMFont
{
  public CourierBold()
  {
    // Shares Courier's width table; Courier is monospaced, hence the 600 maximum width.
    super("Courier-Bold", "Courier Bold", "Courier", false,
          629, -157, 562, -100, 50,
          new int[] { -113, -250, 749, 801 }, 600, Courier.WIDTHS);
  }
}
