package oracle.xdo.common.lang;

import java.text.MessageFormat;

/**
 * <code>MessageTranslator</code> provides a default and overridable method <code>getString(String key,String defaultString)</code>
 * which can be overridden by any class.  The default implementation is to just return the default string. <br>
 * <br>
 * Does not create or set any state.  Just returns (or overrides if a subclass) the default string. <br>
 * @see     oracle.xdo.common.lang.MessageDictionary
 */

public class MessageTranslator {

  /**
   * Returns the string for the key. The default implementation just
   * returns the default string.
   *
   * @param	key		the lookup key
   * @param	defautString	the default string
   * @return			the default string
   */
  public String getString(String key, String defautString) {
	// Subclasses override this method to supply real translations.
	return defautString;
  }

  /**
   * Looks up the string for the key and replaces its tokens.
   *
   * @param	key		the lookup key in the lookup table
   * @param	defaultString	the default string to use if the key is not in the table.
   * @param	tokens		values to insert into the string.
   * @return			string with the tokens replaced and translation done
   */
  public String getMessage(String key, String defaultString, Object tokens[]) {
	String stringToUse = getString(key, defaultString);
	// Without tokens the text is returned unformatted, so quotes and braces in it stay as written.
	// With tokens, MessageFormat quoting rules apply.
	if ((tokens != null) && (tokens.length > 0) && (stringToUse != null))
	{
	    return MessageFormat.format(stringToUse, tokens);
	}
	return stringToUse;
  }
}
