package oracle.xdo.template.rtf.master.util;

import java.util.Hashtable;

/**
 * Maps of RTF control words to the style names the style nodes write, and the path to the
 * page sequence of an xsl-fo document.
 */
public interface RTF2XSLConstants {

  /**
   * Element names from the document down to fo:page-sequence, for a compiled template
   * (xsl:stylesheet/xsl:template/fo:root) or a plain xsl-fo document; a level the document
   * lacks is skipped.
   */
  public static final String[] TAGNAME_LOOKUP =
    {"xsl:stylesheet", "xsl:template", "fo:root", "fo:page-sequence"};

  /**
   * Each is filled once when the class loads. Keys are control words without the backslash.
   */
  public static final BORDER_LOCATION BorderLocation = new BORDER_LOCATION();
  public static final TABLE_STYLE_FLAG TableStyleFlag = new TABLE_STYLE_FLAG();
  public static final SPACING Spacing = new SPACING();

  /**
   * Cell and row border control words, which may come without a value.
   */
  public static final class BORDER_LOCATION extends Hashtable {
    public BORDER_LOCATION() {
      put("clbrdrt", "border-top");
      put("clbrdrb", "border-bottom");
      // Left and right map to start and end, which in XSL-FO follow the writing direction.
      put("clbrdrl", "border-start");
      put("clbrdrr", "border-end");

      // Row borders map to the same names as cell borders.
      put("trbrdrt", "border-top");
      put("trbrdrb", "border-bottom");
      put("trbrdrl", "border-start");
      put("trbrdrr", "border-end");
    }
  }

  /**
   * Conditional formatting flags of a table style: the part of the table the formatting
   * that follows applies to.
   */
  public static final class TABLE_STYLE_FLAG extends Hashtable {
    public TABLE_STYLE_FLAG() {
      // A flag's name applies to the formatting words after it, until the next flag.
      put("tscfirstrow", "first-row");
      put("tsclastrow", "last-row");
      put("tscfirstcol", "first-column");
      put("tsclastcol", "last-column");
      put("tscbandhorzodd", "odd-row-banding");
      put("tscbandhorzeven", "even-row-banding");
      put("tscbandvertodd", "odd-column-banding");
      put("tscbandverteven", "even-column-banding");
      put("tscnwcell", "top-left-cell");
      put("tscnecell", "top-right-cell");
      put("tscswcell", "bottom-left-cell");
      put("tscsecell", "bottom-right-cell");
    }
  }

  /**
   * Paragraph spacing. The names holding "auto" take 1 (auto spacing) or 0 (the \sb or \sa
   * value applies).
   */
  public static final class SPACING extends Hashtable {
    public SPACING() {
      put("sb", "space-before");
      put("sa", "space-after");
      // Values: 1 means auto spacing, 0 means \sb or \sa applies.
      put("sbauto", "space-before-auto");
      put("saauto", "space-after-auto");
    }
  }
}
