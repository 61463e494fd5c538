package oracle.xdo.generator.util;

/**
 * Color object utility.
 */
public class Color {
  public Color() {
    super();
  }
  
  public static final String RCS_ID =
    "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/util/Color.java,v 1.4 2007/08/08 21:45:56 devuser Exp $";

  public static int BLACK = 0x000000;

  /**
   * Convenient method.
   * 
   * @param r r value in float
   * @param g g value in float
   * @param b b value in float
   */
  public static int getColor(float r, float g, float b) {
    // Each channel is scaled by 255 and truncated, then packed as 0xRRGGBB; e.g. (1.0, 0.5, 0.0)
    // gives 255, 127, 0, which is 0xFF7F00. Inputs outside 0..1 spill into neighbouring channels.
    return (int)(r * 255) * 256 * 256 + (int)(g * 255) * 256 + (int)(b * 255);
  }

  /**
   * Convenient method.
   * 
   * @param r r value in integer
   * @param g g value in integer
   * @param b b value in integer
   */
  public static int getColor(int r, int g, int b) {
    // Packs three channels as 0xRRGGBB with no range check, so a channel above 255 carries into
    // the next one; e.g. (255, 128, 0) gives 0xFF8000.
    return r * 256 * 256 + g * 256 + b;
  }

  /**
   * Convenient method.
   * 
   * @param r r value in float
   * @param g g value in float
   * @param b b value in float
   */
  public static String toHTMLString(float r, float g, float b) {
    int color = getColor(r, g, b);
    return toHTMLString(color);
  }

  /**
   * Convenient method.
   * 
   * @param r r value in integer
   * @param g g value in integer
   * @param b b value in integer
   */
  public static String toHTMLString(int r, int g, int b) {
    int color = r * 256 * 256 + g * 256 + b;
    return toHTMLString(color);
  }

  /**
   * Returns hex string representation of the color.
   * 
   * @param color color int value
   * @return hex string representation 'rrggbb'
   */
  public static String toHexString(int color) {
    // Paddings.
    String pad = "000000";
    // Integer.toHexString drops leading zeros, so 0x0000FF becomes "FF" and is left-padded to
    // "0000FF". A value above 0xFFFFFF yields more than six digits and makes substring throw.
    String colStr = Integer.toHexString(color).toUpperCase();
    return pad.substring(colStr.length()) + colStr;
  }

  /**
   * Returns string representation of the color for HTML.
   *
   * @param color color int value
   */
  public static String toHTMLString(int color) {
    String colStr;
    
    // The sixteen basic HTML colour names are used where the value matches exactly; any other
    // value falls back to "#RRGGBB".
    switch (color) {
    case 0x000000: colStr = "black"; break;
    case 0xC0C0C0: colStr = "silver"; break;
    case 0x808080: colStr = "gray"; break;
    case 0xFFFFFF: colStr = "white"; break;
    case 0xFF0000: colStr = "red"; break;
    case 0xFF00FF: colStr = "fuchsia"; break;
    case 0x800080: colStr = "purple"; break;
    case 0x800000: colStr = "maroon"; break;
    case 0xFFFF00: colStr = "yellow"; break;
    case 0x00FF00: colStr = "lime"; break;
    case 0x808000: colStr = "olive"; break;
    case 0x008000: colStr = "green"; break;
    case 0x00FFFF: colStr = "aqua"; break;
    case 0x008080: colStr = "teal"; break;
    case 0x0000FF: colStr = "blue"; break;
    case 0x000080: colStr = "navy"; break;
    default:
      colStr="#" + toHexString(color);
      break;
    }
    return colStr;
  }
}
