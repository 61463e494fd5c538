package oracle.xdo.template.rtf;

/**
 * Ids of the contexts the RTF template builder keeps on its document in the ContextPool (the
 * eText builder adds its own from 101 on, see EFTTextTokenTypes).
 */
public interface RTFTextTokenTypes
{
  /** Hashtable: table of contents entries */
  static final int TOC_MAP = 2;
  /** RTFAnnotation being read */
  static final int CURRENT_ANNOTATION = 4;
  /** RTFParagraph: formatting in force when the annotation started */
  static final int ANNOTATION_PARAGRAPH = 5;
  /** Hashtable: global template settings */
  static final int GLOBAL_SETTINGS = 7;
  /** Hashtable: objects of the run (parser, paragraph, line, lastblock) */
  static final int RUNTIME_OBJECTS = 8;
  /** Properties: configuration of the template processor */
  static final int CONFIG_PROPERTIES = 15;
  /** String: sequence id of the template being built */
  static final int SECTION_ID = 18;
  /** Vector of TransUnit: the template's translatable texts */
  static final int TRANS_UNITS = 43;
  /** RTFAttributeSetCollection: attribute sets of sub templates */
  static final int SUB_ATTRIBUTE_SETS = 44;
  /** Float: shape scale ratios */
  static final int SHAPE_RATIO_X = 61;
  /**
   * A new id must differ from these and stay below 101, where the eText builder's own ids begin.
   */
  static final int SHAPE_RATIO_Y = 62;
}
