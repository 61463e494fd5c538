/*
 * Danish message table for the ResourcesKeys keys, which ResourceBundle.getBundle picks for Danish
 * locales. Keys it does not list, such as VALIDATION_ERROR, come from the base MessageResources
 * table. Placeholder numbers and choice branches match the base patterns, so one argument list
 * serves every language. The main method formats English sample patterns and two MessageUtil
 * messages.
 */
package oracle.xdo.template.mobile.dms.formula.util.resources;

import java.text.MessageFormat;
import java.util.ListResourceBundle;

import oracle.xdo.template.mobile.dms.formula.util.MessageUtil;
import oracle.xdo.template.mobile.dms.formula.util.ResourcesKeys;

public class MessageResources_da extends ListResourceBundle 
                              implements ResourcesKeys { 
  public Object[][] getContents() { 
    return contents; 
  } 
  /**
   * INVALID_OPERAND branches by argument 2 (0 counts, 1 one type, 2 two type pairs, 3 blank). The
   * count lines branch by argument 3 (0 exact, 1 range, above 1 open-ended).
   */
  static final Object[][] contents = 
  { 
    {PARSE_ERROR, "\nFejl: Ulovligt n\u00F8gleord ''{0}'' i ''{1}''\n"}, 
    {INVALID_VAR, "\nFejl: Ugyldig variabel ''{0}'' i ''{1}''\n\tDetaljer \n{2}\n"}, 
    {UNMATCHED_PAIR, "\nFejl: Umatchet ''{0}'' i ''{1}'' \n\tForventede, at ''{2}'' matchede ''{0}''.\n"}, 
    {INVALID_OPERAND, "\nFejl: Operatoren ''{0}'' i ''{1}'' \n\t{2, choice, 0# Operandantal: {3}\n\tForventet antal: {4}\n|1# Operandtype: {3}\n\tForventet type: {4}\n|2# Operandtyper: {3}, {4}\n\tForventede typer: {5}, {6}\n|3#\n}"}, 
    {ILLEGAL_ARG, "\nFejl: Funktionen ''{0}'' i ''{1}'' \n\tArgumentantal: {2} \n\tForventet antal: {3, choice, 0#{4}|1#{4} til {5}|1<{4}+ }\n"}, 
    {INVALID_ARG, "\nFejl: Funktionen ''{0}'' i ''{1}'' \n\tArgumenttype: ''{2}''\n\tForventet: ''{3}'' p\u00E5 positionen {4}.\n"}, 
    {ILLEGAL_INDEX, "\nFejl: Funktionen ''{0}'' i ''{1}'' \n\tUlovligt indeks: {2}\n\t     Forventede: {3, choice, 0#{4}|1#{4} til {5}|1<{4}+ }\n"}, 
    {EVAL_ERROR, "\nFejl: Evaluering af ''{0}'' i ''{1}'' fejlede.\n "}, 
    {"CROSSTAB_PREVIEW_SUMMARY", "Pivottabel - Eksempel"},
  }; 
  
  public static void main(String[] args) {
    //Check Operand Exception
    String ftxt=" * 7";
    String p="\nError:  Operator ''{0}'' in ''{1}'' \n\t{2, choice, 0# Operand count: {3}\n\tExpected count: {4}|1# Operand types: {3}, {4}\n\tExpected types: {5}, {6}\n}";
    String f1="\nError:  Function ''{0}'' in ''{1}'' \n\tArgument count: {2} \n\tExpected count: {3, choice, 0#{4}|1#{4} to {5}|1<{4}+ }\n";
    String f2="\nError:  Function ''{0}'' in ''{1}'' \n\tArgument type: ''{2}''\n\tExpected type: ''{3}'' at position {4}.\n";

    // Choice 0 prints the count branch, an operand count of 1 against an expected count of 2.
    System.out.println(MessageFormat.format(p,"*",ftxt,0,1,2));
    String ftxt2=" \"txt\" * 7";

    System.out.println(MessageFormat.format(p,"*",ftxt2,1,"TEXT","NUMBER","NUMBER","NUMBER"));
    
    String f1txt="LOCATE()";
    
    // Argument 3 is 2, so the open-ended branch prints 2+.
    System.out.println(MessageFormat.format(f1,"LOCATE",f1txt,1,2,2));

    String f2txt="SUM({DEPARTMENT_NAME})";
    System.out.println(MessageFormat.format(f2,"SUM",f2txt,"TEXT","NUMBER",1));

    String f3txt="CASE WHEN {product}== \"A\" THEN 345 ELSE {product}+\"_extend\"";
    String f3txt2="3 * (5-1";

    // This message is loaded through MessageUtil's default-locale bundle, not from this class
    // directly.
    System.out.println(MessageUtil.format(UNMATCHED_PAIR,CASE,f3txt,END));

    System.out.println(MessageUtil.format(UNMATCHED_PAIR,"(",f3txt2,")"));


  }
}
