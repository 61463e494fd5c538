package oracle.xdo.common.font;

/**
 * Metrics of the standard Type1 font Helvetica-Oblique (public AFM metrics of the 14 standard PDF fonts).
 */
public class HelveticaOblique extends AFMFont
{
  public HelveticaOblique()
  {
    // Slanting changes no advance width, so Helvetica's width table is shared.
    super("Helvetica-Oblique", "Helvetica Oblique", "Helvetica", false,
          718, -207, 718, -100, 50,
          new int[] { -170, -225, 1116, 931 }, 1015, Helvetica.WIDTHS);
  }
}
