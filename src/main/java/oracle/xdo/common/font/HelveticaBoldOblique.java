package oracle.xdo.common.font;

/**
 * Metrics of the standard Type1 font Helvetica-BoldOblique (public AFM metrics of the 14 standard PDF fonts).
 */
public class HelveticaBoldOblique extends AFMFont
{
  public HelveticaBoldOblique()
  {
    // Slanting changes no advance width, so Helvetica-Bold's width table is shared.
    super("Helvetica-BoldOblique", "Helvetica Bold Oblique", "Helvetica", false,
          718, -207, 718, -100, 50,
          new int[] { -174, -228, 1114, 962 }, 1000, HelveticaBold.WIDTHS);
  }
}
