package oracle.xdo.template.rtf.master.stylesheet;

import java.util.Vector;

import oracle.xdo.template.rtf.group.RTFColor;

/**
 * The context the style nodes of a style (master) template are handled in: the color table of
 * the template's RTF, so that a control word carrying a color index (\tscellcbpat3) can be
 * written as an FO color.
 */
public class StyleSheetContext {

  // entries of the RTF color table from index 1 on, as RTFColorGroup.getColors() gives them
  protected Vector mColors;

  /**
   * @param colors the RTFColor entries of the template's color table (RTFColorGroup.getColors())
   */
  public StyleSheetContext(Vector colors) {
    mColors = colors;
  }

  /**
   * getColor
   * @param index Integer the RTF color index (0 is the automatic color)
   * @return String the color as an FO color ("#rrggbb"), or null for the automatic color or an
   *         index the color table does not hold
   */
  public String getColor(Integer index) {
    // index must not be null.
    int i = index.intValue();
    if (mColors == null || i < 1 || i > mColors.size())
      return null;
    // Color index i is element i - 1, because the automatic color 0 is not in the vector:
    // \tscellcbpat3 reads element 2.
    return ((RTFColor) mColors.elementAt(i - 1)).toHexString();
  }
}
