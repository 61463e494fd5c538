package oracle.xdo.template.eft.func;

import oracle.apps.fnd.common.VersionInfo;

/**
 * Utility class for common functions used in translation :
 *			- isNumber(String str) : check if the input string is a number.
 *			- wrapValue(String str) : Wrap a value with quotes unless it is already quoted or is a column name.
 *			- replaceAll(String orig, String srcPattern, String destPattern) : search the orignial string and replace srcPattern with destPattern.
 */
public class UtilFunction 
		{
	  public static final String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/template/eft/func/UtilFunction.java,v 1.1 2008/01/03 02:07:47 devuser Exp $";
		public static final boolean RCS_ID_RECORDED =
		VersionInfo.recordClassVersion(RCS_ID, "oracle.xdo.template.eft.func");
			/**
			 * Check if the input string is a number.
			 * - "23" is a number, while "2 dsds 3" is not.
			 *
			 * @param value
			 *		-- the string to be checked
			 */
			 public static boolean isNumber(String value)
					{
		             // Any character that is not a digit fails, so "-1", "2.5" and " 3" are not
		             // numbers. Character.isDigit also accepts non-ASCII digits. An empty string
		             // passes, and null throws NullPointerException.
		             for(int i=0; i<value.length(); i++)
			          {
		              if(!(Character.isDigit(value.charAt(i))))
		                   return false;
				      }
		            return true;
			}

				/**
				 * Add a quote before and after the input string if it's not already wrapped
				 * and it's not a column name.
				 *
				 * @param value
				 *			-- the string to be wrapped.
				 */
				public static String wrapValue(String value) 
					{
						    // A value starting with "$" is left as is. So is a value that starts
						    // or ends with a quote. Example: abc becomes 'abc', while $col and
						    // 'abc stay unchanged.
						    String FormattedValue=value;
						    //put quotes around the input string if it doesn't begin nor end with quotes and if
						    //it's not a column name
						    if(!FormattedValue.startsWith("'") && !FormattedValue.endsWith("'") &&
								                           !value.startsWith("$"))
						        FormattedValue="'"+FormattedValue+"'";
						    return FormattedValue;
					}

				/**
				 * Replaces all occurrences of srcPattern with destPattern in orig
				 * orig - the input string.
				 * srcPattern - the string to look for.
				 * destPattern - the string to replace srcPattern with.
				 */
				public static String replaceAll (String orig, String srcPattern, String destPattern) 
					{
					        int index     = 0;
					        int len_s     = 0;
					        int len_rep   = 0;
					        int startPos  = 0;
					        String result = "";
					        if (orig == null || orig == "")
					            return "";

					        // A null pattern or replacement yields "" rather than the original
					        // text.
					        if (srcPattern == null || destPattern == null)
					            return "";

					        len_s    = srcPattern.length();
					        len_rep  = destPattern.length();
					        result = "";

					        while ((index = orig.indexOf(srcPattern, startPos)) >= 0) 
								{
					           result = result + orig.substring(startPos, index) + destPattern;
					           // The search resumes after the match, so matches never overlap and
					           // inserted text is not rescanned. Example: replaceAll("aaa", "aa",
					           // "a") gives "aa".
					           startPos = index + len_s;
							}
					        // After the loop index is -1, so the text after the last match is
					        // always appended.
					        if (index < orig.length())
						           result = result + orig.substring(startPos, orig.length());
					        return result;
				}
		}
