/*
 * Holds the message texts of the formula parser and evaluator as enum constants and formats them
 * on demand with java.text.MessageFormat, filling the numbered placeholders from the arguments
 * given.
 */
package oracle.xdo.common.formula2;

import java.text.MessageFormat;

/**
 * Messages of the formula parser (PARSE) and of validation and computing (VALID).
 */
public enum FPErrorMsgToken
{
  /**
   * In these patterns a doubled single quote prints one quote around the value; a lone quote would
   * open a quoted section, and {0} would then print literally instead of being replaced.
   */
  ERR_FML_PARSE1("Unexpected character ''{0}'' at position {1}."),
  ERR_FML_PARSE2("Unterminated string or name starting at position {0}."),
  ERR_FML_PARSE3("Unexpected ''{0}'' at position {1}."),
  ERR_FML_PARSE4("Unexpected end of formula ''{0}''."),
  ERR_FML_PARSE5("Unknown function ''{0}''."),
  ERR_FML_PARSE6("Function ''{0}'' takes {1} argument(s), {2} given."),
  ERR_FML_PARSE7("The formula is empty."),
  ERR_FML_VALID1("The formula returns a {0}, a {1} is expected."),
  ERR_FML_VALID2("Operator ''{0}'' cannot take a {1} operand."),
  ERR_FML_VALID3("Argument {1} of function ''{0}'' must be a {2}."),
  ERR_FML_VALID4("Division by zero."),
  ERR_FML_VALID5("Value ''{0}'' is not a number."),
  ERR_FML_VALID6("Value ''{0}'' is not a date."),
  ERR_FML_VALID7("Value ''{0}'' is not a boolean."),
  ERR_FML_VALID8("Invalid argument for function ''{0}'': {1}."),
  ERR_FML_VALID9("The formula could not be parsed."),
  ERR_FML_VALID10("The result of ''{0}'' is not a finite number."),
  ERR_FML_VALID11("Unknown type code {0}."),
  ERR_FML_VALID12("Variable ''{0}'' has no value.");

  private final String mText;

  FPErrorMsgToken(String text)
  {
    mText = text;
  }

  /**
   * MessageFormat formats number arguments with the default locale, so position 1234 may print as
   * 1,234. A placeholder with no matching argument stays as literal text such as {1}.
   */
  public String getMessage(Object... args)
  {
    return MessageFormat.format(mText, args);
  }
}
