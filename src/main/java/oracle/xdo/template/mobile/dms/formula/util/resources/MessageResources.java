/*
 * Default message table: it maps each ResourcesKeys key to a MessageFormat pattern, and
 * MessageUtil.format fills that pattern's numbered placeholders. Locale tables loaded through
 * ResourceBundle.getBundle fall back to it for keys they do not list. A doubled single quote
 * prints as one quote. A choice element picks its text by a numeric argument and formats that text
 * again, so the placeholders nested inside it are filled. The main method prints sample messages
 * to check the patterns.
 */
package oracle.xdo.template.mobile.dms.formula.util.resources;

import java.text.MessageFormat;
import java.util.ListResourceBundle;

import oracle.xdo.template.mobile.dms.formula.util.MessageUtil;
import oracle.xdo.template.mobile.dms.formula.util.ResourcesKeys;

public class MessageResources extends ListResourceBundle 
                              implements ResourcesKeys { 
  public Object[][] getContents() { 
    return contents; 
  } 
  /**
   * In INVALID_OPERAND, argument 2 picks the detail: 0 gives counts, 1 one type, 2 two pairs of
   * types, 3 an empty line. In ILLEGAL_ARG and ILLEGAL_INDEX, argument 3 set to 0 shows {4} alone,
   * 1 shows {4} to {5}, and above 1 shows {4}+.
   */
  static final Object[][] contents = 
  { 
    {PARSE_ERROR, "\nError:  Illegal keyword ''{0}'' in ''{1}''\n"}, 
    {INVALID_VAR, "\nError:  Invalid variable ''{0}'' in ''{1}''\n\tDetails \n{2}\n"}, 
    {UNMATCHED_PAIR, "\nError:  Unmatched ''{0}'' in ''{1}'' \n\tExpected ''{2}'' to match ''{0}''.\n"}, 
    {INVALID_OPERAND, "\nError:  Operator ''{0}'' in ''{1}'' \n\t{2, choice, 0# Operand count: {3}\n\tExpected count: {4}\n|1# Operand type: {3}\n\tExpected type: {4}\n|2# Operand types: {3}, {4}\n\tExpected types: {5}, {6}\n|3#\n}"}, 
    {ILLEGAL_ARG, "\nError:  Function ''{0}'' in ''{1}'' \n\tArgument count: {2} \n\tExpected count: {3, choice, 0#{4}|1#{4} to {5}|1<{4}+ }\n"}, 
    {INVALID_ARG, "\nError:  Function ''{0}'' in ''{1}'' \n\tArgument type: ''{2}''\n\tExpected type: ''{3}'' at position {4}.\n"}, 
    {ILLEGAL_INDEX, "\nError:  Function ''{0}'' in ''{1}'' \n\tIllegal index: {2}\n\t     Expected: {3, choice, 0#{4}|1#{4} to {5}|1<{4}+ }\n"}, 
    {EVAL_ERROR, "\nError:  Evaluating ''{0}'' in ''{1}'' failed.\n "}, 
    {VALIDATION_ERROR, "\nError:  Invalid formula ''{0}''\n\t{1}\n"}, 
    {"CROSSTAB_PREVIEW_SUMMARY", "Pivot Table Preview"},
  }; 
  
  public static void main(String[] args) {
    //Check Operand Exception
    String ftxt=" * 7";
    String p="\nError:  Operator ''{0}'' in ''{1}'' \n\t{2, choice, 0# Operand count: {3}\n\tExpected count: {4}|1# Operand types: {3}, {4}\n\tExpected types: {5}, {6}\n}";
    String f1="\nError:  Function ''{0}'' in ''{1}'' \n\tArgument count: {2} \n\tExpected count: {3, choice, 0#{4}|1#{4} to {5}|1<{4}+ }\n";
    String f2="\nError:  Function ''{0}'' in ''{1}'' \n\tArgument type: ''{2}''\n\tExpected type: ''{3}'' at position {4}.\n";

    System.out.println(MessageFormat.format(p,"*",ftxt,0,1,2));
    String ftxt2=" \"txt\" * 7";

    System.out.println(MessageFormat.format(p,"*",ftxt2,1,"TEXT","NUMBER","NUMBER","NUMBER"));
    
    String f1txt="LOCATE()";
    
    // Argument 3 is 2, which is above 1, so the expected count prints as 2+.
    System.out.println(MessageFormat.format(f1,"LOCATE",f1txt,1,2,2));

    String f2txt="SUM({DEPARTMENT_NAME})";
    System.out.println(MessageFormat.format(f2,"SUM",f2txt,"TEXT","NUMBER",1));

    String f3txt="CASE WHEN {product}== \"A\" THEN 345 ELSE {product}+\"_extend\"";
    String f3txt2="3 * (5-1";

    // This call goes through MessageUtil, so its text comes from the default-locale bundle rather
    // than from this class's contents.
    System.out.println(MessageUtil.format(UNMATCHED_PAIR,CASE,f3txt,END));

    System.out.println(MessageUtil.format(UNMATCHED_PAIR,"(",f3txt2,")"));


  }
}
