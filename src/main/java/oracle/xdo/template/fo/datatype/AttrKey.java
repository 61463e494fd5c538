/*
 * Turns attribute-name strings into AttrKey objects that are identified by an int hash, so
 * attribute maps can compare ints instead of strings. Each constructor call computes the name's
 * hash and registers the new instance in the shared ATTR_INT_HASH table. The long list of static
 * constants fills that table while the class initializes. getAttrKey looks a name up by its hash
 * and, on a miss, builds and registers a new key under a lock. equals and hashCode both rest on
 * one pairwise character hash, so two objects count as equal exactly when their hash values match.
 */
package oracle.xdo.template.fo.datatype;

import java.io.Serializable;

import oracle.xdo.common.log.Logger;

/**
 * This class serves two purpose. One is to keep constants and another is to
 * reduce the number of string comparison in FOAttributes. AttrKey provide
 * various FO_* constant attributes in lower case.<br>
 *
 * How to use:
 * <pre>
 *   AttrKey k = AttrKey.getAttrKey("name");
 *
 *   FOAttributes attr = new FOAttributes();
 *
 *   attr.put("name", "This is a name"); //String attr/value
 *   attr.put(k, "This is a name"); // AttrKey object
 *   attr.put(AttrKey.FO_NAME, "This is a name"); // use constants
 *
 * </pre>
 *
 * @see oracle.xdo.template.fo.datatype.FOAttributes
 */
public final class AttrKey implements Serializable
{
  /**
   * Pinned so that serialized keys stay readable. Deserializing does not run the constructor, so
   * an instance read back is not added to ATTR_INT_HASH, and it keeps the mHash value it was
   * written with.
   */
  private static final long serialVersionUID = -4910964269861933053L;

  public final static String RCS_ID =
    "$Header: xdo/src/oracle/xdo/template/fo/datatype/AttrKey.java /main/20 2014/04/01 15:51:55 jdoe Exp $";

  /**
   * Shared registry of the keys built through the constructor, looked up by hash value. It must be
   * declared before the FO_* constants. Static fields initialize in textual order and each
   * constant's constructor writes into this table, so if it were moved below them it would still
   * be null while they are built, and class loading would fail with a NullPointerException.
   */
  protected final static AttrKeyHash ATTR_INT_HASH = new AttrKeyHash(521);

  /**
   * Each constant below is built once, at class initialization, in declaration order, and
   * registers itself. If a later name hashes to the same value as an earlier one, the constructor
   * logs an error and does not register the later key, so getAttrKey on that later name returns
   * the earlier key. The strings are the exact names that toString returns and that callers must
   * pass to getAttrKey to reach the same key.
   */
  public static AttrKey FO_ALIGN                                  = new AttrKey("align");
  public static AttrKey FO_AUTO_RESTORE                           = new AttrKey("auto-restore");
  public static AttrKey FO_ABSOLUTE_POSITION                      = new AttrKey("absolute-position");
  public static AttrKey FO_BACKGROUND                             = new AttrKey("background");
  public static AttrKey FO_BACKGROUND_COLOR                       = new AttrKey("background-color");
  public static AttrKey FO_BACKGROUND_IMAGE                       = new AttrKey("background-image");
  public static AttrKey FO_BACKGROUND_POSITION_HORIZONTAL         = new AttrKey("background-position-horizontal");
  public static AttrKey FO_BACKGROUND_POSITION_VERTICAL           = new AttrKey("background-position-vertical");
  public static AttrKey FO_BASELINE_SHIFT                         = new AttrKey("baseline-shift");
  public static AttrKey FO_BLANK_OR_NOT_BLANK                     = new AttrKey("blank-or-not-blank");
  /**
   * The dotted suffix is part of the hashed string, so a compound name such as this is its own
   * key, with its own hash, and is unrelated to the key of its base name.
   */
  public static AttrKey FO_BLOCK_PROGRESSION_DIMENSION_MAXIMUM    = new AttrKey("block-progression-dimension.maximum");
  public static AttrKey FO_BORDER                                 = new AttrKey("border");
  public static AttrKey FO_BORDER_AFTER_COLOR                     = new AttrKey("border-after-color");
  public static AttrKey FO_BORDER_AFTER_STYLE                     = new AttrKey("border-after-style");
  public static AttrKey FO_BORDER_AFTER_WIDTH                     = new AttrKey("border-after-width");
  public static AttrKey FO_BORDER_BEFORE_COLOR                    = new AttrKey("border-before-color");
  public static AttrKey FO_BORDER_BEFORE_STYLE                    = new AttrKey("border-before-style");
  public static AttrKey FO_BORDER_BEFORE_WIDTH                    = new AttrKey("border-before-width");
  public static AttrKey FO_BORDER_BOTTOM                          = new AttrKey("border-bottom");
  public static AttrKey FO_BORDER_BOTTOM_COLOR                    = new AttrKey("border-bottom-color");
  public static AttrKey FO_BORDER_BOTTOM_STYLE                    = new AttrKey("border-bottom-style");
  public static AttrKey FO_BORDER_BOTTOM_WIDTH                    = new AttrKey("border-bottom-width");
  public static AttrKey FO_BORDER_COLLAPSE                        = new AttrKey("border-collapse");
  public static AttrKey FO_BORDER_COLOR                           = new AttrKey("border-color");
  public static AttrKey FO_BORDER_END_COLOR                       = new AttrKey("border-end-color");
  public static AttrKey FO_BORDER_END_STYLE                       = new AttrKey("border-end-style");
  public static AttrKey FO_BORDER_END_WIDTH                       = new AttrKey("border-end-width");
  public static AttrKey FO_BORDER_LEFT                            = new AttrKey("border-left");
  public static AttrKey FO_BORDER_LEFT_COLOR                      = new AttrKey("border-left-color");
  public static AttrKey FO_BORDER_LEFT_STYLE                      = new AttrKey("border-left-style");
  public static AttrKey FO_BORDER_LEFT_WIDTH                      = new AttrKey("border-left-width");
  public static AttrKey FO_BORDER_RIGHT                           = new AttrKey("border-right");
  public static AttrKey FO_BORDER_RIGHT_COLOR                     = new AttrKey("border-right-color");
  public static AttrKey FO_BORDER_RIGHT_STYLE                     = new AttrKey("border-right-style");
  public static AttrKey FO_BORDER_RIGHT_WIDTH                     = new AttrKey("border-right-width");
  public static AttrKey FO_BORDER_SEPARATION                      = new AttrKey("border-separation");
  public static AttrKey FO_BORDER_SPACING                         = new AttrKey("border-spacing");
  public static AttrKey FO_BORDER_START_COLOR                     = new AttrKey("border-start-color");
  public static AttrKey FO_BORDER_START_STYLE                     = new AttrKey("border-start-style");
  public static AttrKey FO_BORDER_START_WIDTH                     = new AttrKey("border-start-width");
  public static AttrKey FO_BORDER_STYLE                           = new AttrKey("border-style");
  public static AttrKey FO_BORDER_TOP                             = new AttrKey("border-top");
  public static AttrKey FO_BORDER_TOP_COLOR                       = new AttrKey("border-top-color");
  public static AttrKey FO_BORDER_TOP_STYLE                       = new AttrKey("border-top-style");
  public static AttrKey FO_BORDER_TOP_WIDTH                       = new AttrKey("border-top-width");
  public static AttrKey FO_BORDER_WIDTH                           = new AttrKey("border-width");
  public static AttrKey FO_BREAK_AFTER                            = new AttrKey("break-after");
  public static AttrKey FO_BREAK_AFTER_COLUMN_NUMBER              = new AttrKey("break-after-column-number");
  public static AttrKey FO_BREAK_BEFORE                           = new AttrKey("break-before");
  public static AttrKey FO_BREAK_BEFORE_COLUMN_NUMBER             = new AttrKey("break-before-column-number");
  public static AttrKey FO_CAPTION_SIDE                           = new AttrKey("caption-side");
  public static AttrKey FO_CLIP                                   = new AttrKey("clip");
  /**
   * Worked hash: "color" gives (99 + 0) * 111 = 10989 for the pair 'c','o', then (108 + 2) * 111 =
   * 12210 for 'l','o', then 114 for the lone 'r', for a total of 23313.
   */
  public static AttrKey FO_COLOR                                  = new AttrKey("color");
  public static AttrKey FO_COLUMN_COUNT                           = new AttrKey("column-count");
  public static AttrKey FO_COLUMN_GAP                             = new AttrKey("column-gap");
  public static AttrKey FO_COLUMN_NUMBER                          = new AttrKey("column-number");
  public static AttrKey FO_COLUMN_WIDTH                           = new AttrKey("column-width");
  public static AttrKey FO_CONTENT_HEIGHT                         = new AttrKey("content-height");
  public static AttrKey FO_CONTENT_TYPE                           = new AttrKey("content-type");
  public static AttrKey FO_CONTENT_WIDTH                          = new AttrKey("content-width");
  public static AttrKey FO_COUNTRY                                = new AttrKey("country");
  public static AttrKey FO_DIRECTION                              = new AttrKey("direction");
  public static AttrKey FO_DISPLAY_ALIGN                          = new AttrKey("display-align");
  public static AttrKey FO_DUM                                    = new AttrKey("dum");
  public static AttrKey FO_ELEVATION                              = new AttrKey("elevation");
  public static AttrKey FO_EMPTY_CELLS                            = new AttrKey("empty-cells");
  public static AttrKey FO_END_INDENT                             = new AttrKey("end-indent");
  public static AttrKey FO_EXTENT                                 = new AttrKey("extent");
  public static AttrKey FO_EXTERNAL_DESTINATION                   = new AttrKey("external-destination");
  public static AttrKey FO_FLOW_NAME                              = new AttrKey("flow-name");
  public static AttrKey FO_FONT                                   = new AttrKey("font");
  public static AttrKey FO_FONT_FAMILY                            = new AttrKey("font-family");
  public static AttrKey FO_FONT_FAMILY_GENERIC                    = new AttrKey("font-family-generic");
  public static AttrKey FO_FONT_SELECTION_STRATEGY                = new AttrKey("font-selection-strategy");
  public static AttrKey FO_FONT_SIZE                              = new AttrKey("font-size");
  public static AttrKey FO_FONT_SIZE_ADJUST                       = new AttrKey("font-size-adjust");
  public static AttrKey FO_FONT_STRETCH                           = new AttrKey("font-stretch");
  public static AttrKey FO_FONT_STYLE                             = new AttrKey("font-style");
  public static AttrKey FO_FONT_VARIANT                           = new AttrKey("font-variant");
  public static AttrKey FO_FONT_WEIGHT                            = new AttrKey("font-weight");
  public static AttrKey FO_FORCE_PAGE_COUNT                       = new AttrKey("force-page-count");
  public static AttrKey FO_FOREIGN_OBJECT                         = new AttrKey("foreign-object");
  public static AttrKey FO_FORMAT                                 = new AttrKey("format");
  public static AttrKey FO_ORIENTATION_HORIZONTAL                 = new AttrKey("glyph-orientation-horizontal");
  public static AttrKey FO_GLYPH_ORIENTATION_VERTICAL             = new AttrKey("glyph-orientation-vertical");
  public static AttrKey FO_HEIGHT                                 = new AttrKey("height");
  public static AttrKey FO_MAX_HEIGHT                             = new AttrKey("max-height");
  public static AttrKey FO_HYPHENATE                              = new AttrKey("hyphenate");
  public static AttrKey FO_HYPHENATION_CHARACTER                  = new AttrKey("hyphenation-character");
  public static AttrKey FO_HYPHENATION_KEEP                       = new AttrKey("hyphenation-keep");
  public static AttrKey FO_HYPHENATION_LADDER_COUNT               = new AttrKey("hyphenation-ladder-count");
  public static AttrKey FO_HYPHENATION_PUSH_CHARACTER_COUNT       = new AttrKey("hyphenation-push-character-count");
  public static AttrKey FO_HYPHENATION_REMAIN_CHARACTER_COUNT     = new AttrKey("hyphenation-remain-character-count");
  /**
   * Worked hash: "id" is one pair, ('i' 105 + index 0) * 'd' 100, so its key is stored and
   * compared under 10500.
   */
  public static AttrKey FO_ID                                     = new AttrKey("id");
  public static AttrKey FO_INITIAL_PAGE_NUMBER                    = new AttrKey("initial-page-number");
  public static AttrKey FO_INTERNAL_DESTINATION                   = new AttrKey("internal-destination");
  public static AttrKey FO_INSTUSION_DISPUTE                      = new AttrKey("instusion-dispute");
  public static AttrKey FO_KEEP_TOGETHER                          = new AttrKey("keep-together");
  public static AttrKey FO_KEEP_TOGETHER_WITHIN_COLUMN            = new AttrKey("keep-together.within-column");
  public static AttrKey FO_KEEP_TOGETHER_WITHIN_LINE              = new AttrKey("keep-together.within-line");
  public static AttrKey FO_KEEP_TOGETHER_WITHIN_PAGE              = new AttrKey("keep-together.within-page");
  public static AttrKey FO_KEEP_WITH_NEXT                         = new AttrKey("keep-with-next");
  public static AttrKey FO_KEEP_WITH_NEXT_WITHIN_COLUMN           = new AttrKey("keep-with-next.within-column");
  public static AttrKey FO_KEEP_WITH_NEXT_WITHIN_LINE             = new AttrKey("keep-with-next.within-line");
  public static AttrKey FO_KEEP_WITH_NEXT_WITHIN_PAGE             = new AttrKey("keep-with-next.within-page");
  public static AttrKey FO_LANGUAGE                               = new AttrKey("language");
  public static AttrKey FO_LAST_LINE_END_INDENT                   = new AttrKey("last-line-end-indent");
  public static AttrKey FO_LAST_LINE_START_INDENT                 = new AttrKey("last-line-start-indent");
  public static AttrKey FO_LEADER_ALIGNMENT                       = new AttrKey("leader-alignment");
  public static AttrKey FO_LEADER_CONTENT                         = new AttrKey("leader-content");
  public static AttrKey FO_LEADER_LENGTH                          = new AttrKey("leader-length");
  public static AttrKey FO_LEADER_LENGTH_OPTIMUM                  = new AttrKey("leader-length.optimum");
  public static AttrKey FO_LEADER_PATTERN                         = new AttrKey("leader-pattern");
  public static AttrKey FO_LEADER_PATTERN_WIDTH                   = new AttrKey("leader-pattern-width");
  public static AttrKey FO_LEFT                                   = new AttrKey("left");
  public static AttrKey FO_LENGTH                                 = new AttrKey("length");
  public static AttrKey FO_LETTER_SPACING                         = new AttrKey("letter-spacing");
  public static AttrKey FO_LINEFEED_TREATMENT                     = new AttrKey("linefeed-treatment");
  public static AttrKey FO_LINE_HEIGHT                            = new AttrKey("line-height");
  public static AttrKey FO_LINE_HEIGHT_SHIFT_ADJUSTMENT           = new AttrKey("line-height-shift-adjustment");
  public static AttrKey FO_LINE_STACKING_STRATEGY                 = new AttrKey("line-stacking-strategy");
  public static AttrKey FO_MARGIN                                 = new AttrKey("margin");
  public static AttrKey FO_MARGIN_BOTTOM                          = new AttrKey("margin-bottom");
  public static AttrKey FO_MARGIN_LEFT                            = new AttrKey("margin-left");
  public static AttrKey FO_MARGIN_RIGHT                           = new AttrKey("margin-right");
  public static AttrKey FO_MARGIN_TOP                             = new AttrKey("margin-top");
  public static AttrKey FO_MARKER_CLASS_NAME                      = new AttrKey("marker-class-name");
  public static AttrKey FO_MASTER_NAME                            = new AttrKey("master-name");
  public static AttrKey FO_MASTER_REFERENCE                       = new AttrKey("master-reference");
  public static AttrKey FO_MAXIMUM_REPEATS                        = new AttrKey("maximum-repeats");
  public static AttrKey FO_MEDIA_USAGE                            = new AttrKey("media-usage");
  public static AttrKey FO_NAME                                   = new AttrKey("name");
  public static AttrKey FO_NUMBER_COLUMNS_REPEATED                = new AttrKey("number-columns-repeated");
  public static AttrKey FO_NUMBER_COLUMNS_SPANNED                 = new AttrKey("number-columns-spanned");
  public static AttrKey FO_NUMBER_ROWS_SPANNED                    = new AttrKey("number-rows-spanned");
  public static AttrKey FO_ODD_OR_EVEN                            = new AttrKey("odd-or-even");
  public static AttrKey FO_ORPHANS                                = new AttrKey("orphans");
  public static AttrKey FO_OVERFLOW                               = new AttrKey("overflow");
  public static AttrKey FO_PADDING                                = new AttrKey("padding");
  public static AttrKey FO_PADDING_AFTER                          = new AttrKey("padding-after");
  public static AttrKey FO_PADDING_BEFORE                         = new AttrKey("padding-before");
  public static AttrKey FO_PADDING_BOTTOM                         = new AttrKey("padding-bottom");
  public static AttrKey FO_PADDING_END                            = new AttrKey("padding-end");
  public static AttrKey FO_PADDING_END_LENGTH                     = new AttrKey("padding-end.length");
  public static AttrKey FO_PADDING_LEFT                           = new AttrKey("padding-left");
  public static AttrKey FO_PADDING_RIGHT                          = new AttrKey("padding-right");
  public static AttrKey FO_PADDING_START                          = new AttrKey("padding-start");
  public static AttrKey FO_PADDING_START_LENGTH                   = new AttrKey("padding-start.length");
  public static AttrKey FO_PADDING_TOP                            = new AttrKey("padding-top");
  public static AttrKey FO_PAGE_BREAK_AFTER                       = new AttrKey("page-break-after");
  public static AttrKey FO_PAGE_BREAK_BEFORE                      = new AttrKey("page-break-before");
  public static AttrKey FO_PAGE_BREAK_INSIDE                      = new AttrKey("page-break-inside");
  public static AttrKey FO_PAGE_HEIGHT                            = new AttrKey("page-height");
  public static AttrKey FO_PAGE_POSITION                          = new AttrKey("page-position");
  public static AttrKey FO_PAGE_WIDTH                             = new AttrKey("page-width");
  public static AttrKey FO_PITCH                                  = new AttrKey("pitch");
  public static AttrKey FO_PITCH_RANGE                            = new AttrKey("pitch-range");
  public static AttrKey FO_POSITION                               = new AttrKey("position");
  public static AttrKey FO_PROVISIONAL_DISTANCE_BETWEEN_STARTS    = new AttrKey("provisional-distance-between-starts");
  public static AttrKey FO_PROVISIONAL_LABEL_SEPARATION           = new AttrKey("provisional-label-separation");
  public static AttrKey FO_REF_ID                                 = new AttrKey("ref-id");
  public static AttrKey FO_REFERENCE_ORIENTATION                  = new AttrKey("reference-orientation");
  public static AttrKey FO_REGION_NAME                            = new AttrKey("region-name");
  public static AttrKey FO_RELATIVE_ALIGN                         = new AttrKey("relative-align");
  public static AttrKey FO_RETRIEVE_CLASS_NAME                    = new AttrKey("retrieve-class-name");
  public static AttrKey FO_RETRIEVE_POSITION                      = new AttrKey("retrieve-position");
  public static AttrKey FO_RETRIEVE_BOUNDARY                      = new AttrKey("retrieve-boundary");
  public static AttrKey FO_RICHNESS                               = new AttrKey("richness");
  public static AttrKey FO_ROW_HEADER_COUNT                       = new AttrKey("row-header-count");
  public static AttrKey FO_RULE_STYLE                             = new AttrKey("rule-style");
  public static AttrKey FO_RULE_THICKNESS                         = new AttrKey("rule-thickness");
  public static AttrKey FO_SCALING                                = new AttrKey("scaling");
  public static AttrKey FO_SCALING_METHOD                         = new AttrKey("scaling-method");
  public static AttrKey FO_SCORE_SPACES                           = new AttrKey("score-spaces");
  public static AttrKey FO_SCRIPT                                 = new AttrKey("script");
  public static AttrKey FO_SPACE_AFTER                            = new AttrKey("space-after");
  /**
   * "conditionality" and "conditionally" are registered as two separate keys. A lookup reaches
   * only the exact spelling it was given, or a name whose hash happens to collide with it.
   */
  public static AttrKey FO_SPACE_AFTER_CONDITIONALITY             = new AttrKey("space-after.conditionality");
  public static AttrKey FO_SPACE_AFTER_CONDITIONALLY              = new AttrKey("space-after.conditionally");
  public static AttrKey FO_SPACE_AFTER_MAXIMUM                    = new AttrKey("space-after.maximum");
  public static AttrKey FO_SPACE_AFTER_MINIMUM                    = new AttrKey("space-after.minimum");
  public static AttrKey FO_SPACE_AFTER_OPTIMUM                    = new AttrKey("space-after.optimum");
  public static AttrKey FO_SPACE_AFTER_PRECEDENCE                 = new AttrKey("space-after.precedence");
  public static AttrKey FO_SPACE_BEFORE                           = new AttrKey("space-before");
  public static AttrKey FO_SPACE_BEFORE_CONDITIONALITY            = new AttrKey("space-before.conditionality");
  public static AttrKey FO_SPACE_BEFORE_CONDITIONALLY             = new AttrKey("space-before.conditionally");
  public static AttrKey FO_SPACE_BEFORE_MAXIMUM                   = new AttrKey("space-before.maximum");
  public static AttrKey FO_SPACE_BEFORE_MINIMUM                   = new AttrKey("space-before.minimum");
  public static AttrKey FO_SPACE_BEFORE_OPTIMUM                   = new AttrKey("space-before.optimum");
  public static AttrKey FO_SPACE_BEFORE_PRECEDENCE                = new AttrKey("space-before.precedence");
  public static AttrKey FO_SPACE_END                              = new AttrKey("space-end");
  public static AttrKey FO_SPACE_END_CONDITIONALITY               = new AttrKey("space-end.conditionality");
  public static AttrKey FO_SPACE_END_MAXIMUM                      = new AttrKey("space-end.maximum");
  public static AttrKey FO_SPACE_END_MINIMUM                      = new AttrKey("space-end.minimum");
  public static AttrKey FO_SPACE_END_OPTIMUM                      = new AttrKey("space-end.optimum");
  public static AttrKey FO_SPACE_END_PRECEDENCE                   = new AttrKey("space-end.precedence");
  public static AttrKey FO_SPACE_START                            = new AttrKey("space-start");
  public static AttrKey FO_SPACE_START_CONDITIONALITY             = new AttrKey("space-start.conditionality");
  public static AttrKey FO_SPACE_START_MAXIMUM                    = new AttrKey("space-start.maximum");
  public static AttrKey FO_SPACE_START_MINIMUM                    = new AttrKey("space-start.minimum");
  public static AttrKey FO_SPACE_START_OPTIMUM                    = new AttrKey("space-start.optimum");
  public static AttrKey FO_SPACE_START_PRECEDENCE                 = new AttrKey("space-start.precedence");
  public static AttrKey FO_SPAN                                   = new AttrKey("span");
  public static AttrKey FO_SRC                                    = new AttrKey("src");
  public static AttrKey FO_START_INDENT                           = new AttrKey("start-indent");
  public static AttrKey FO_STARTING_STATE                         = new AttrKey("starting-state");
  public static AttrKey FO_TABLE_COLUMN                           = new AttrKey("table-column");
  public static AttrKey FO_TABLE_LAYOUT                           = new AttrKey("table-layout");
  public static AttrKey FO_TABLE_OMIT_FOOTER_AT_BREAK             = new AttrKey("table-omit-footer-at-break");
  public static AttrKey FO_TABLE_OMIT_HEADER_AT_BREAK             = new AttrKey("table-omit-header-at-break");
  public static AttrKey FO_TEXT_ALIGN                             = new AttrKey("text-align");
  public static AttrKey FO_TEXT_ALIGN_LAST                        = new AttrKey("text-align-last");
  public static AttrKey FO_TEXT_DECORATION                        = new AttrKey("text-decoration");
  public static AttrKey FO_TEXT_INDENT                            = new AttrKey("text-indent");
  public static AttrKey FO_TEXT_TRANSFORM                         = new AttrKey("text-transform");
  public static AttrKey FO_TEXT_WEIGHT                            = new AttrKey("text-weight");
  /**
   * Worked hash: "top" gives ('t' 116 + 0) * 'o' 111 = 12876, then the unpaired 'p' 112 is added,
   * for a total of 12988.
   */
  public static AttrKey FO_TOP                                    = new AttrKey("top");
  public static AttrKey FO_UNICODE_BIDI                           = new AttrKey("unicode-bidi");
  public static AttrKey FO_VALUE                                  = new AttrKey("value");
  public static AttrKey FO_VERTICAL_ALIGN                         = new AttrKey("vertical-align");
  public static AttrKey FO_VISIBILITY                             = new AttrKey("visibility");
  /**
   * The spellings with and without a hyphen inside "white-space" hash differently, so this key and
   * the next three are four distinct keys.
   */
  public static AttrKey FO_WHITESPACE_COLLAPSE                    = new AttrKey("whitespace-collapse");
  public static AttrKey FO_WHITE_SPACE                            = new AttrKey("white-space");
  public static AttrKey FO_WHITE_SPACE_COLLAPSE                   = new AttrKey("white-space-collapse");
  public static AttrKey FO_WHITESPACE_TREATMENT                   = new AttrKey("whitespace-treatment");
  public static AttrKey FO_WHITE_SPACE_TREATMENT                  = new AttrKey("white-space-treatment");
  public static AttrKey FO_WIDOWS                                 = new AttrKey("widows");
  public static AttrKey FO_WIDTH                                  = new AttrKey("width");
  public static AttrKey FO_MAX_WIDTH                              = new AttrKey("max-width");
  public static AttrKey FO_WORD_SPACING                           = new AttrKey("word-spacing");
  public static AttrKey FO_WRAP_OPTION                            = new AttrKey("wrap-option");
  public static AttrKey FO_WRITING_MODE                           = new AttrKey("writing-mode");

  /**
   * Keys in this group keep the "xdofo:" prefix inside their string. As a result "xdofo:align" and
   * "align" are hashed and registered as two distinct keys, and callers must pass the prefixed
   * form to getAttrKey.
   */
  public static AttrKey FO_XDOFO_ALT                = new AttrKey("xdofo:alt");

  //
  // The number of header level of document outline
  //
  public static AttrKey FO_XDOFO_HEADER_LEVEL       = new AttrKey("xdofo:header-level");

  //
  // Image UID
  //
  public static AttrKey FO_XDOFO_IMAGE_UID          = new AttrKey("xdofo:image-uid");

  //
  // The level of list item
  //
  public static AttrKey FO_XDOFO_LIST_LEVEL         = new AttrKey("xdofo:list-level");

  //
  // Whether duplicates the table cells of span height after page-break
  // True / False
  //
  public static AttrKey FO_XDOFO_ROWSPANCELL_REPEAT_NEXTPAGE   = new AttrKey("xdofo:rowspancell-repeat-nextpage");

  //
  // bin-tray specifies the printer input tray.
  //
  public static AttrKey FO_XDOFO_BIN_TRAY           = new AttrKey("xdofo:bin-tray");

  //
  // Alignment of page number
  //
  public static AttrKey FO_XDOFO_ALIGN              = new AttrKey("xdofo:align");

  //
  // Number format separator
  //
  public static AttrKey FO_XDOFO_NFS                = new AttrKey("xdofo:nf-separator");


  //
  // Image type
  //
  public static AttrKey FO_XDOFO_TYPE               = new AttrKey("type");

  //
  // Encoding method of image
  //
  public static AttrKey FO_XDOFO_MODE               = new AttrKey("mode");

  /**
   * Although the field is named FO_XDOFO_*, this key, like several below, is registered under the
   * bare name with no prefix. A lookup of the prefixed spelling therefore computes a different
   * hash and does not reach it.
   */
  public static AttrKey FO_XDOFO_INITIAL_STATE      = new AttrKey("initial-state");

  public static AttrKey FO_XDOFO_REPORT_PAGE_NUMBER = new AttrKey("xdofo:report-page-number");
  public static AttrKey FO_XDOFO_PDF_NAMED_DEST     = new AttrKey("xdofo:pdf-named-destination");
  public static AttrKey FO_XDOFO_LINE_SPACING       = new AttrKey("xdofo:line-spacing");

  //
  // each block is repeated at the top of every page.
  // It is a comma separated list of home template IDs.
  //
  // Default: ""
  //
  public static AttrKey FO_XDOFO_REPEAT             = new AttrKey("xdofo:repeat");

  /**
   * Separate from FO_ROW_HEADER_COUNT, because the prefix changes the hash. The prefixed and
   * unprefixed names map to two different keys.
   */
  public static AttrKey FO_XDOFO_ROW_HEADER_COUNT  = new AttrKey("xdofo:row-header-count");

  public static AttrKey FO_XDOFO_ACC_ROW_HEADER    = new AttrKey("xdofo:acc-row-header");

  //
  // the calculated value
  //
  public static AttrKey FO_XDOFO_STATUS  = new AttrKey("xdofo:status");

  /**
   * The two tab-stop keys differ from the first 'o' onward, so each gets its own hash and its own
   * registration.
   */
  public static AttrKey FO_XDOFO_TAB_STOP_INFO      = new AttrKey("xdofo:tab-stop-info");
  public static AttrKey FO_XDOFO_TAB_STOPS          = new AttrKey("xdofo:tab-stops");

  /**
   * The names from format-code through before-indent are stored without a prefix. Keys are
   * identified only by hash, so an attribute of the same spelling from any namespace resolves to
   * the same key.
   */
  public static AttrKey FO_XDOFO_FORMAT_CODE        = new AttrKey("format-code");
  public static AttrKey FO_XDOFO_HEADER_ALIGN       = new AttrKey("header-align");
  public static AttrKey FO_XDOFO_CHAR_FOLLOW        = new AttrKey("char-follow");
  public static AttrKey FO_XDOFO_START_AT        = new AttrKey("start-at");
  public static AttrKey FO_XDOFO_HEADER_TEXT        = new AttrKey("header-text");
  public static AttrKey FO_XDOFO_FIRST_LINE_INDENT        = new AttrKey("first-line-indent");
  public static AttrKey FO_XDOFO_LEFT_INDENT        = new AttrKey("left-indent");
  public static AttrKey FO_XDOFO_BEFORE_INDENT        = new AttrKey("before-indent");

  public static AttrKey FO_XDOFO_LIST_TAB        = new AttrKey("list-tab");


  /**
   * These two id keys are bare names as well. Any "template-id" or "style-id" attribute maps here
   * whatever its prefix was in the source document.
   */
  public static AttrKey FO_XDOFO_TEMPLATE_ID        = new AttrKey("template-id");
  public static AttrKey FO_XDOFO_STYLE_ID           = new AttrKey("style-id");


  //
  // speicial XDOFO Attributes
  //
  public static AttrKey FO_XDOFO_SPACE              = new AttrKey("space");
  /**
   * "space" and "indent" are short bare names. They have to keep hashing apart from every other
   * registered name, or the constructor will refuse the later one.
   */
  public static AttrKey FO_XDOFO_INDENT             = new AttrKey("indent");

  //
  // List Style
  //
  public static AttrKey FO_XDOFO_LIST_STYLE         = new AttrKey("xdofo:list-style");

  public static AttrKey FO_XDOFO_TABLE_SUMMARY      = new AttrKey("xdofo:table-summary");
  public static AttrKey FO_XDOFO_TARGET_FRAME       = new AttrKey("xdofo:target-frame");
  public static AttrKey FO_XDOFO_USE_ATTRIBUTE_SETS = new AttrKey("xdofo:use-attribute-sets");

  public static AttrKey FO_XDOFO_XLIFF_ID           = new AttrKey("xdofo:xliff-id");
  /**
   * Worked hash: "xdofo:xliff-id" has 14 characters and forms 7 full pairs. "xdofo:xliff-idx" has
   * the same 7 pairs plus a lone trailing 'x', so its hash is exactly 120 above the other's.
   */
  public static AttrKey FO_XDOFO_XLIFF_IDX          = new AttrKey("xdofo:xliff-idx");

  public static AttrKey FO_XDOFO_XLIFF_NOTE         = new AttrKey("xdofo:xliff-note");
  public static AttrKey FO_XDOFO_INITIAL_VALUE      = new AttrKey("initial-value");
  public static AttrKey FO_XDOFO_DISPLAY_CONDITION  = new AttrKey("display-condition");

  public static AttrKey FO_XDOFO_X  = new AttrKey("xdofo:x");
  /**
   * "xdofo:x" and "xdofo:y" share the three pairs of the 6-character prefix and differ only in the
   * last, unpaired character, so their hashes differ by 1 ('x' 120 and 'y' 121).
   */
  public static AttrKey FO_XDOFO_Y  = new AttrKey("xdofo:y");

  /**
   * A bare "style" key. Any attribute spelled "style" resolves to this single key.
   */
  public static AttrKey FO_XDOFO_STYLE = new AttrKey("style");

  public static AttrKey FO_XDOFO_SET_PAGE_NUMBER = new AttrKey("set-page-number");
  public static AttrKey FO_XDOFO_BLANK_ON = new AttrKey("xdofo:blank-on");
  public static AttrKey FO_XDOFO_DIGIT_SUBST = new AttrKey("xdofo:digit-substitution");

  // text-field FO extension, start
  public static AttrKey FO_XDOFO_FIELD_NAME = new AttrKey("xdofo:field-name");
  public static AttrKey FO_XDOFO_TEXT_FIELD = new AttrKey("xdofo:text-field");
  public static AttrKey FO_XDOFO_HELP_TEXT = new AttrKey("xdofo:help-text");
  public static AttrKey FO_XDOFO_DEFAULT_VALUE = new AttrKey("xdofo:default-value");
  public static AttrKey FO_XDOFO_DEFAULT_INDEX = new AttrKey("xdofo:default-index");
  public static AttrKey FO_XDOFO_LOV = new AttrKey("xdofo:lov");
  public static AttrKey FO_XDOFO_WATERMARK = new AttrKey("xdofo:watermark");
  public static AttrKey FO_XDOFO_FIXED_HEIGHT = new AttrKey("xdofo:fixed-height");
  // text-field FO extension, end

  // number-separators FO extension
  public static AttrKey FO_XDOFO_NUM_SEPARATORS = new AttrKey("number-separators");

  public static AttrKey FO_XDOFO_STATIC_ID = new AttrKey("static-id");

  // sheet name
  public static AttrKey FO_XDOFO_SHEET_NAME = new AttrKey("sheet-name");
  public static AttrKey FO_XDOFO_COMMAND = new AttrKey("command");

  //
  // XML specific
  //
  public static AttrKey FO_XML_SPACE = new AttrKey("xml:space");

  //
  // XML name space
  //
  public static AttrKey FO_XMLNS_FO = new AttrKey("xmlns:fo");
  /**
   * Namespace declarations are keyed like ordinary attributes. The colon is just another character
   * in the hashed string.
   */
  public static AttrKey FO_XMLNS_FOX = new AttrKey("xmlns:fox");
  public static AttrKey FO_XMLNS_FSG = new AttrKey("xmlns:fsg");
  public static AttrKey FO_XMLNS_ORA = new AttrKey("xmlns:ora");
  public static AttrKey FO_XMLNS_XDOFO = new AttrKey("xmlns:xdofo");
  public static AttrKey FO_XMLNS_XDOXLIFF = new AttrKey("xmlns:xdoxliff");
  public static AttrKey FO_XMLNS_XDOXSLT = new AttrKey("xmlns:xdoxslt");

  // Atributes for SVG


  public static AttrKey SVG_STROKE = new AttrKey("stroke");
  /**
   * SVG attribute names go into the same shared table, so they must also hash apart from every FO
   * and xdofo name above.
   */
  public static AttrKey SVG_STROKE_WIDTH = new AttrKey("stroke-width");
  public static AttrKey SVG_STROKE_LINE_JOIN = new AttrKey("stroke-line-join");

  public static AttrKey SVG_FILL = new AttrKey("fill");

  /**
   * Worked hashes: "x1" = 120 * 49 = 5880, "x2" = 120 * 50 = 6000, "y1" = 121 * 49 = 5929, "y2" =
   * 121 * 50 = 6050. All four are distinct, so all four register.
   */
  public static AttrKey SVG_X1 = new AttrKey("x1");
  public static AttrKey SVG_X2 = new AttrKey("x2");
  public static AttrKey SVG_Y1 = new AttrKey("y1");
  public static AttrKey SVG_Y2 = new AttrKey("y2");

  /**
   * The hash uses raw character values and is case-sensitive. "viewbox" in lower case would
   * compute a different value and would not find this key.
   */
  public static AttrKey SVG_VIEWBOX = new AttrKey("viewBox");
  public static AttrKey XMLNS_XLINK = new AttrKey("xmlns:xlink");

  // Internal Attr

  public static AttrKey INTERNAL_LAYOUT_COUNT = new AttrKey("LayoutCount");

  //
  // Hash values. This values are used to compare just only int.
  //
  public int mHash = 0;

  //
  // AttrKey
  //
  public String mAttr;


  /**
   * Returns the registered key whose hash equals the hash of key, and creates and registers one on
   * a miss. The lookup uses only the hash, so a name that collides with a registered key gets that
   * key back, and its toString may differ from the argument. A null key throws
   * NullPointerException from the hash routine.
   */
  public static AttrKey getAttrKey(String key)
  {
    // First lookup, taken without the lock. A name that is already registered, such as any
    // constant above, returns from here without synchronizing.
    AttrKey retKey = ATTR_INT_HASH.get(hashCode(key));

    if ( retKey == null )
    {
      // Logged at STATEMENT level on each miss, outside the lock. Two threads racing on the same
      // new name may therefore both log it, while only one of them creates the key.
      Logger.log("WARNING: Found undetermined AttrKey: "+key, Logger.STATEMENT);

      // Look up again under the lock before registering a new key
      synchronized( ATTR_INT_HASH )
      {
        // Second check under the lock. Another thread may have registered the same name between
        // the first lookup and acquiring the monitor. A second instance built here would only have
        // its registration refused as a duplicate.
        retKey = ATTR_INT_HASH.get(hashCode(key));
        if ( retKey == null )
        {
          // The constructor registers the instance itself. It enters the monitor on ATTR_INT_HASH
          // again, which Java permits because intrinsic locks are reentrant.
          retKey = new AttrKey(key);
        }
      }
    }

    // Not null for a non-null key: the result is either the key that was found or the one just
    // built.
    return retKey;
  }

  /**
   * Constructor. Registers the new key in the hash table.
   *
   * @param aKey attribute name
   */
  protected AttrKey(String aKey)
  {
    // Set before any hashing, because hashCode() derives mHash from this field.
    mAttr = aKey;
    // 0 means the hash has not been computed yet, and hashCode() fills it on first use. A name
    // whose sum comes out as 0 is simply recomputed on each call.
    mHash = 0;

    // Checks whether a key with this hash is already registered. An existing entry is never
    // replaced by a later key.
    AttrKey currentKey = ATTR_INT_HASH.get(this);

    // On a collision the new object is still constructed and handed to its caller, but it is not
    // registered, so the table keeps the first key for that hash. For the constants, this shows up
    // at class load as an ERROR log line that names both strings.
    if ( currentKey != null ) {
      // WARNING: Duplicate hash value found
      Logger.log("ERROR: Found duplicate AttrKey '"+currentKey+"' and '"+aKey+
                 "' = "+hashCode()+". RETHINK HASHING ALG.", Logger.ERROR);
    }
    else {
      // Writes to the shared table happen under the same monitor that getAttrKey uses for its
      // re-check and create step.
      synchronized(ATTR_INT_HASH) {
        // hashCode() here computes and caches mHash from mAttr. The key is therefore stored under
        // the same value that getAttrKey later computes from the plain string.
        ATTR_INT_HASH.put(hashCode(), this);
      }
    }
  }

  /**
   * Compare the hash code of aAttr to the hash code of this attr
   *
   * @param aAttr object to compare
   */
  @Override
  public boolean equals(final Object aAttr)
  {
    // Identity shortcut. A key compared with itself returns without touching any hash.
    if ( this == aAttr ) return true;

    // Makes sure mHash is filled before the comparison; otherwise the raw field could still hold
    // the 0 sentinel.
    if ( mHash == 0 ) hashCode();
    // Equality rests on the hash value alone. aAttr must not be null, and any object, AttrKey or
    // not, whose hashCode() returns the same int compares equal. This keeps equals consistent with
    // hashCode, since equal keys always share a hash.
    return ( mHash == aAttr.hashCode() );
  }

  /**
   * Return the hashcode of this attr
   *
   * @return hash code
   */
  @Override
  public final int hashCode()
  {
    // Lazy and cached, so each key computes its hash at most once unless the result is 0. The
    // cached value is what registration and equals both use.
    if ( mHash == 0 ) {
      mHash = hashCode(mAttr);
    }
    return mHash;
  }


  /**
   * Calculate the hash value of specified string.
   */
  private static final int hashCode(final String aAttr)
  {
    // Sums the products of adjacent character pairs. For each pair that starts at an even index i
    // it adds (char[i] + i) * char[i+1], and a trailing unpaired character is added as is. The
    // arithmetic is int and would wrap silently on overflow.
    int result = 0;
    // A null aAttr throws NullPointerException here, which is how a null key fails in getAttrKey.
    int sLen = aAttr.length();
    // The index advances by two for each pair, once in the body and once in the loop header, so
    // every pair starts at an even index.
    for ( int i = 0; i < sLen; i++ )
    {
      // A next character exists, so this position starts a pair rather than ending the name.
      if ( i+1 < sLen ) {
        // Adding i weights later pairs by their position, but at index 0 it adds nothing. A
        // two-letter name and its reverse therefore hash alike: "ab" and "ba" both give 97 * 98 =
        // 9506.
        result += (aAttr.charAt(i) + i) * aAttr.charAt(i+1);
        // Skips the second character of the pair, which the product above has already used.
        i++;
      }
      else {
        // Reached only for the last character of an odd-length name, for example 'p' in "top".
        result += aAttr.charAt(i);
      }
    }

    // The value does not have to be unique across names. Two names with equal sums collide, and
    // the constructor then keeps only the first one.
    return result;
  }

  /**
   * Return original attribute name.
   *
   * @return String
   */
  @Override
  public String toString()
  {
    // Returns the name given at construction. This is also what the constructor's duplicate
    // message prints for the key that is already registered.
    return(mAttr);
  }

}
