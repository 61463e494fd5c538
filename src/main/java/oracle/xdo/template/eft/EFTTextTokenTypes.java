/*
 * Constants shared by the EFT template code: keyword strings naming settings and definitions,
 * integer codes for parser token holders and template types, names given to generated XSL
 * templates and attributes, and integer ids passed with the document to ContextPool.getContext.
 * EFTTemplate implements this interface. It reads the new record character and both number
 * separators from the global settings Hashtable, using these strings as keys, so changing a value
 * changes which entry is found.
 */
package oracle.xdo.template.eft;

import oracle.xdo.template.rtf.RTFTextTokenTypes;

/**
 * Specialization of the token types for use in the EFT parser.
 */
public interface EFTTextTokenTypes extends RTFTextTokenTypes
{
  static final String EFT_TEMPLATE_TYPE = "TEMPLATE TYPE";
  static final String EFT_INVALID_CHARACTERS = "INVALID CHARACTERS";
  static final String EFT_OUTPUT_CHARACTER_SET = "OUTPUT CHARACTER SET";
  /**
   * EFTTemplate maps a missing value to a newline. The text "carriage return" in any case, or a
   * single CR or LF character, becomes a CR LF pair built by xdoxslt:chr calls. Any other value is
   * used as literal break text.
   */
  static final String EFT_NEW_RECORD_CHARACTER = "NEW RECORD CHARACTER";
  static final String EFT_CASE_CONVERSION = "CASE CONVERSION";
  static final String EFT_LENGTH_MODE = "OUTPUT LENGTH MODE";
  static final String EFT_LEVEL = "LEVEL";
  static final String EFT_SORT_ASCENDING = "SORT ASCENDING";
  static final String EFT_SORT_DESCENDING = "SORT DESCENDING";
  /**
   * Each NUMBER variant's value is its plain key followed by " NUMBER", so "SORT ASCENDING" is
   * also a prefix of "SORT ASCENDING NUMBER".
   */
  static final String EFT_SORT_ASC_NUMBER = "SORT ASCENDING NUMBER";
  static final String EFT_SORT_DESC_NUMBER = "SORT DESCENDING NUMBER";
  static final String EFT_GROUP_SORT_ASCENDING = "GROUP SORT ASCENDING";
  static final String EFT_GROUP_SORT_DESCENDING = "GROUP SORT DESCENDING";
  static final String EFT_GROUP_SORT_ASC_NUMBER = "GROUP SORT ASCENDING NUMBER";
  static final String EFT_GROUP_SORT_DESC_NUMBER = "GROUP SORT DESCENDING NUMBER";
  static final String EFT_POSITION = "POSITION";
  static final String EFT_MAXIMUM_LENGTH = "MAXIMUM LENGTH";
  static final String EFT_NAMESPACE_DEF = "NAMESPACE";
  static final String EFT_LENGTH = "LENGTH";
  static final String EFT_FORMAT = "FORMAT";
  static final String EFT_PAD = "PAD";
  static final String EFT_DATA = "DATA";
  static final String EFT_TAG = "TAG";
  static final String EFT_COMMENTS = "COMMENTS";
  static final String EFT_END_LEVEL = "END LEVEL";
  static final String EFT_RECORD_BREAK = "RECORD BREAK";
  static final String EFT_NEW_RECORD = "NEW RECORD";
  static final String EFT_DISPLAY_CONDITION = "DISPLAY CONDITION";
  static final String EFT_DEFAULT_NAMESPACE = "DEFAULT NAMESPACE";
  static final String EFT_VARIABLE_DEFINITION = "VARIABLE";
  static final String EFT_VALUE = "VALUE";
  static final String EFT_GROUP_BY = "GROUP BY";
  /**
   * Read when the _DECIMALFORMAT element is built; if absent, a comma is used here and a period
   * for the decimal separator below.
   */
  static final String EFT_THOUSANDS_SEPARATOR = "NUMBER THOUSANDS SEPARATOR";
  static final String EFT_DECIMAL_SEPARATOR = "NUMBER DECIMAL SEPARATOR";
  static final String EFT_DEFINE_BLOCK = "BEGIN FILLER BLOCK";
  static final String EFT_END_BLOCK = "END FILLER BLOCK";
  static final String EFT_BLOCK_FILLER_CHARACTER = "FILLER CHARACTER";
  static final String EFT_BLOCK_SIZE = "BLOCK SIZE";
  /**
   * Both this and EFT_DEFINE_END end with a space, so they are prefixes of the multiword keys,
   * e.g. "DEFINE SEQUENCE" and "END FILLER BLOCK".
   */
  static final String EFT_DEFINE_START = "DEFINE ";
  static final String EFT_DEFINE_END = "END ";
  static final String EFT_CASE_CONVERSION_UPPER = "UPPER";
  static final String EFT_CASE_CONVERSION_LOWER = "LOWER";
  static final String EFT_CASE_CONVERSION_NONE = "NONE";
  
  // definition keys
  static final String EFT_DEFINE_REPLACE_CHARS = "REPLACE CHARACTERS";
  static final String EFT_DEFINE_SEQUENCE = "DEFINE SEQUENCE";
  static final String EFT_DEFINE_CONCATENATION = "DEFINE CONCATENATION";
  static final String EFT_DEFINE_LEVEL = "DEFINE LEVEL";
  static final String EFT_DEFINE_VARIABLE = "DEFINE VARIABLE";
  /**
   * Unlike most definition keys, this value does not start with EFT_DEFINE_START, and neither does
   * REPLACE CHARACTERS.
   */
  static final String EFT_DEFINE_FIELD_DISPLAY_CONDITION = "FIELD DISPLAY CONDITION";
  
  // end definition keys
  static final String EFT_END_DEFINE_SEQUENCE = "END DEFINE SEQUENCE";
  static final String EFT_END_DEFINE_CONCATENATION = "END DEFINE CONCATENATION";
  static final String EFT_END_DEFINE_LEVEL = "END DEFINE LEVEL";
  static final String EFT_END_DEFINE_REPLACE_CHARS = "END REPLACE CHARACTERS";
  static final String EFT_END_DEFINE_VARIABLE = "END DEFINE VARIABLE";
  static final String EFT_END_DEFINE_FIELD_DISPLAY_CONDITION = "END FIELD DISPLAY CONDITION";

  // specific TOKENS for sequence and level definitions
  static final String EFT_RESET_AT_LEVEL = "RESET AT LEVEL";
  static final String EFT_INCREMENT_BASIS = "INCREMENT BASIS";
  static final String EFT_START_AT = "START AT";
  static final String EFT_MAXIMUM = "MAXIMUM";
  static final String EFT_MINIMUM = "MINIMUM";
  static final String EFT_BASE_LEVEL = "BASE LEVEL";
  static final String EFT_ELEMENT = "ELEMENT";
  static final String EFT_DELIMITER = "DELIMITER";
  static final String EFT_DEFINE_STRUCTURED_CONCATENATION = "DEFINE STRUCTURED CONCATENATION";
  static final String EFT_ELEMENT_TEMPLATE_TYPE = "ELEMENT TEMPLATE TYPE";
  static final String EFT_END_STRUCTURED_CONCATENATION = "END STRUCTURED CONCATENATION";
  static final String EFT_GROUPING_CRITERIA = "GROUPING CRITERIA";

  // data formats
  static final String FORMAT_ALPHA = "ALPHA";
  static final String FORMAT_NUMBER = "NUMBER";
  static final String FORMAT_INTEGER = "INTEGER";
  static final String FORMAT_DECIMAL = "DECIMAL";
  static final String FORMAT_DATE = "DATE";

  // token types for the parser 
  static final int EFT_UNKNOWN_HOLDER = 0;
  /**
   * Codes 0 to 7 each name a different kind of parser token, so the values must stay distinct.
   */
  static final int EFT_STRING_HOLDER = 1;
  static final int EFT_COLUMN_DEF_HOLDER = 2;
  static final int EFT_CONTEXT_HOLDER = 3;
  static final int EFT_SETTING_HOLDER = 4;
  static final int EFT_VALUE_HOLDER = 5;
  static final int EFT_DEFINITION_HOLDER = 6;
  static final int EFT_DEFINITION_ITEM_HOLDER = 7;

  // template type constants
  static final int TEMPLATE_TYPE_DELIMITER = 1;
  /**
   * Both formats share the record break, decimal format and block filler templates built in
   * EFTTemplate's finalization.
   */
  static final int TEMPLATE_TYPE_FIXED_POSITION = 2;

  /* Extra namespaces */
  static final String EFT_NAMESPACE = "xdoeft";
  /**
   * These attribute names use the xdoeft prefix, which EFTTemplate binds on the stylesheet root
   * through its NAMESPACES pairs.
   */
  static final String EFT_TYPE = EFT_NAMESPACE + ":" + "type";
  static final String ATTR_LEVEL_NAME = EFT_NAMESPACE + ":" + "level-name";

  /**
   * Template holding the RECORDBREAK variable. EFTTemplate finds it by matching names against this
   * value ignoring case, then reuses its select, or its text wrapped in string('...'), for the
   * block filler.
   */
  static final String RECORD_BREAK_TEMPLATE_NAME = "_RECORDBREAK";
  /**
   * The main template calls this counter init template at startup, so anything placed in it runs
   * before any record is produced.
   */
  static final String RECORD_INIT_TEMPLATE_NAME = "_RECORDCOUNTER";
  static final String RECORD_COUNTER_SUFFIX = "_RC";
  static final String BLOCK_COUNTER_SUFFIX = "_BC";

  // a decimal format constant will be defined
  static final String EFT_GLOBAL_DECIMAL_FORMAT = "_DECIMALFORMAT";

  // sequence definitions will be created with this prefix
  static final String SEQUENCE_DEF_TEMPLATE_PREFIX = "SEQ_START_";

  // ghost markers 
  static final String ATTR_MESSAGE_LENGTH_MARKER = "xdoxslt:ml";
  
  // context holder ids
  static final int LEVEL_COUNTER = 101;
  /**
   * The context ids run from 101 to 127 with 113 left out. Each one is passed together with the
   * document to ContextPool.getContext.
   */
  static final int RECORD_COUNTER = 102;
  static final int CONCAT_DEFS = 103;
  static final int LEVEL_DEFS = 104;
  static final int SEQ_DEFS = 105;
  static final int SEQ_REFS = 106;
  static final int LEVEL_STACK = 107;
  static final int RECORD_SIGN = 108;
  static final int COUNTER_INIT_TEMPLATE = 109;
  static final int SFC_PARSER = 110;
  static final int SEQUENCE_COUNTER = 111;
  static final int BLOCK_RECORD_LENGTH = 112;
  static final int DISPLAY_CONDITIONS = 114;

  static final int LEVEL_LENGTHS = 115;
  static final int LEVEL_LENGTH_COUNTER = 116;
  static final int CURRENT_DEFINITION = 117;
  static final int SPECIAL_SEQ_DEFINITIONS = 118;
  static final int PARSER_DEBUG_MODE = 119;
  static final int DEFAULT_CHARSET_LENGTH = 120;
  static final int DEFFERED_CALL_TEMPLATES = 121;
  
  static final int ROOT_TEMPLATE = 122;
  static final int CASE_CONVERSION = 123;
  /**
   * EFTTemplate reads a Hashtable of prefix to namespace URI under this id and adds each pair as
   * an xmlns attribute on the root. Its size is read without a null check, so the table must exist
   * before the template is finalized.
   */
  static final int ADDITIONAL_NAMESPACES = 124;
  static final int VARIABLE_DEFINITIONS= 125;
  static final int STRCUTURED_CONCATENATIONS=126;
  
  /**
   * Interface fields are implicitly public, static and final, so this modifier changes nothing.
   * Every constant here is equally visible to implementers and callers.
   */
  public static final int ETEXT_SEQUENCE_ID = 127;
}
