package oracle.xdo.template.mobile.dms.formula.util.resources;

import java.text.MessageFormat;
import java.util.ListResourceBundle;

import oracle.xdo.template.mobile.dms.formula.util.MessageUtil;
import oracle.xdo.template.mobile.dms.formula.util.ResourcesKeys;

public class MessageResources_ar extends ListResourceBundle 
                              implements ResourcesKeys { 
  public Object[][] getContents() { 
    return contents; 
  } 
  /**
   * Every pattern keeps the base's slots: {0} is the operator or function, {1} the formula text,
   * and the higher numbers carry counts, types or positions.
   */
  static final Object[][] contents = 
  { 
    {PARSE_ERROR, "\n\u0627\u0644\u062E\u0637\u0623:  \u062A\u0648\u062C\u062F \u0643\u0644\u0645\u0629 \u0623\u0633\u0627\u0633 \u063A\u064A\u0631 \u0645\u0634\u0631\u0648\u0639\u0629 ''{0}'' \u0641\u064A ''{1}''\n"}, 
    {INVALID_VAR, "\n\u0627\u0644\u062E\u0637\u0623:  \u0627\u0644\u0645\u062A\u063A\u064A\u0631 \u063A\u064A\u0631 \u0627\u0644\u0635\u0627\u0644\u062D ''{0}'' \u0641\u064A ''{1}''\n\t\u0627\u0644\u0628\u064A\u0627\u0646\u0627\u062A \n{2}\n"}, 
    {UNMATCHED_PAIR, "\n\u0627\u0644\u062E\u0637\u0623:  ''{0}'' \u063A\u064A\u0631 \u0645\u062A\u0637\u0627\u0628\u0642 \u0641\u064A ''{1}'' \n\t\u0627\u0644\u0645\u062A\u0648\u0642\u0639 ''{2}'' \u0644\u0645\u0637\u0627\u0628\u0642\u0629 ''{0}''.\n"}, 
    {INVALID_OPERAND, "\n\u0627\u0644\u062E\u0637\u0623:  \u0627\u0644\u0639\u0627\u0645\u0644 ''{0}'' \u0641\u064A ''{1}'' \n\t{2, choice, 0# Operand count: {3}\n\tExpected count: {4}\n|1# Operand type: {3}\n\tExpected type: {4}\n|2# Operand types: {3}, {4}\n\tExpected types: {5}, {6}\n|3#\n}"}, 
    {ILLEGAL_ARG, "\n\u0627\u0644\u062E\u0637\u0623:  \u0627\u0644\u062F\u0627\u0644\u0629 ''{0}'' \u0641\u064A ''{1}'' \n\t\u0639\u062F\u062F \u0627\u0644\u0648\u0633\u0627\u0626\u0637: {2} \n\t\u0627\u0644\u0639\u062F\u062F \u0627\u0644\u0645\u062A\u0648\u0642\u0639: {3, choice, 0#{4}|1#{4} to {5}|1<{4}+ }\n"}, 
    {INVALID_ARG, "\n\u0627\u0644\u062E\u0637\u0623:  \u0627\u0644\u062F\u0627\u0644\u0629 ''{0}'' \u0641\u064A ''{1}'' \n\t\u0646\u0648\u0639 \u0627\u0644\u0648\u0633\u064A\u0637\u0629: ''{2}''\n\t\u0627\u0644\u0646\u0648\u0639 \u0627\u0644\u0645\u062A\u0648\u0642\u0639: ''{3}'' \u0641\u064A \u0627\u0644\u0645\u0648\u0636\u0639 {4}.\n"}, 
    {ILLEGAL_INDEX, "\n\u0627\u0644\u062E\u0637\u0623:  \u0627\u0644\u062F\u0627\u0644\u0629 ''{0}'' \u0641\u064A ''{1}'' \n\t\u0627\u0644\u0641\u0647\u0631\u0633 \u063A\u064A\u0631 \u0627\u0644\u0645\u0634\u0631\u0648\u0639: {2}\n\t     \u0627\u0644\u0645\u062A\u0648\u0642\u0639: {3, choice, 0#{4}|1#{4} to {5}|1<{4}+ }\n"}, 
    {EVAL_ERROR, "\n\u0627\u0644\u062E\u0637\u0623:  \u0641\u0634\u0644 \u062A\u0642\u064A\u064A\u0645 ''{0}'' \u0641\u064A ''{1}''.\n "}, 
    {"CROSSTAB_PREVIEW_SUMMARY", "\u0645\u0639\u0627\u064A\u0646\u0629 \u0627\u0644\u062C\u062F\u0648\u0644 \u0627\u0644\u0645\u062D\u0648\u0631\u064A"},
  }; 
  
  /**
   * The patterns p, f1 and f2 below are local English strings, so the MessageFormat calls that use
   * them never read this class's contents.
   */
  public static void main(String[] args) {
    //Check Operand Exception
    String ftxt=" * 7";
    String p="\nError:  Operator ''{0}'' in ''{1}'' \n\t{2, choice, 0# Operand count: {3}\n\tExpected count: {4}|1# Operand types: {3}, {4}\n\tExpected types: {5}, {6}\n}";
    String f1="\nError:  Function ''{0}'' in ''{1}'' \n\tArgument count: {2} \n\tExpected count: {3, choice, 0#{4}|1#{4} to {5}|1<{4}+ }\n";
    String f2="\nError:  Function ''{0}'' in ''{1}'' \n\tArgument type: ''{2}''\n\tExpected type: ''{3}'' at position {4}.\n";

    // Choice value 0 selects the count branch, printing an operand count of 1 against an expected
    // count of 2.
    System.out.println(MessageFormat.format(p,"*",ftxt,0,1,2));
    String ftxt2=" \"txt\" * 7";

    // Choice value 1 selects the branch with two types, giving TEXT, NUMBER against the expected
    // NUMBER, NUMBER.
    System.out.println(MessageFormat.format(p,"*",ftxt2,1,"TEXT","NUMBER","NUMBER","NUMBER"));
    
    String f1txt="LOCATE()";
    
    // The argument count is 1 and the choice value is 2, so the expected count prints as 2+.
    System.out.println(MessageFormat.format(f1,"LOCATE",f1txt,1,2,2));

    String f2txt="SUM({DEPARTMENT_NAME})";
    // Position 1 is an Integer, so the default locale's number format writes it.
    System.out.println(MessageFormat.format(f2,"SUM",f2txt,"TEXT","NUMBER",1));

    String f3txt="CASE WHEN {product}== \"A\" THEN 345 ELSE {product}+\"_extend\"";
    String f3txt2="3 * (5-1";

    // MessageUtil chooses its bundle by the default locale, so this prints this class's text only
    // when that locale is Arabic.
    System.out.println(MessageUtil.format(UNMATCHED_PAIR,CASE,f3txt,END));

    System.out.println(MessageUtil.format(UNMATCHED_PAIR,"(",f3txt2,")"));


  }
}
