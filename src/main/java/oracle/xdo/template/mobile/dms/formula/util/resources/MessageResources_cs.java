/*
 * Czech message table for the ResourcesKeys keys, which ResourceBundle.getBundle picks for Czech
 * locales. Keys it does not list, VALIDATION_ERROR among them, are read from the base
 * MessageResources table. Each pattern keeps the base's placeholder numbers and choice limits, so
 * the same arguments produce a message in any language. The main method prints English samples
 * from local patterns, plus two messages through MessageUtil.
 */
package oracle.xdo.template.mobile.dms.formula.util.resources;

import java.text.MessageFormat;
import java.util.ListResourceBundle;

import oracle.xdo.template.mobile.dms.formula.util.MessageUtil;
import oracle.xdo.template.mobile.dms.formula.util.ResourcesKeys;

public class MessageResources_cs extends ListResourceBundle 
                              implements ResourcesKeys { 
  public Object[][] getContents() { 
    return contents; 
  } 
  /**
   * Choice limits match the base: a range value of 0 shows one count, 1 shows a range, and 2 or
   * more shows {4} followed by a plus.
   */
  static final Object[][] contents = 
  { 
    {PARSE_ERROR, "\nChyba:  Neplatn\u00E9 kl\u00ED\u010Dov\u00E9 slovo ''{0}'' v ''{1}''\n"}, 
    {INVALID_VAR, "\nChyba:  Neplatn\u00E1 prom\u011Bnn\u00E1 ''{0}'' v ''{1}''\n\tDetaily \n{2}\n"}, 
    {UNMATCHED_PAIR, "\nChyba:  Neodpov\u00EDdaj\u00EDc\u00ED ''{0}'' v ''{1}''\n\tO\u010Dek\u00E1v\u00E1na shoda ''{2}'' s ''{0}''.\n"}, 
    {INVALID_OPERAND, "\nChyba:  Oper\u00E1tor ''{0}'' v ''{1}'' \n\t{2, choice, 0# po\u010Det operand\u016F: {3}\n\tO\u010Dek\u00E1van\u00FD po\u010Det: {4}\n|1# Typ operandu: {3}\n\tO\u010Dek\u00E1van\u00FD typ: {4}\n|2# Typy operand\u016F: {3}, {4}\n\tO\u010Dek\u00E1van\u00E9 typy: {5}, {6}\n|3#\n}"}, 
    {ILLEGAL_ARG, "\nChyba:  Funkce ''{0}'' v ''{1}'' \n\tPo\u010Det argument\u016F: {2} \n\tO\u010Dek\u00E1van\u00FD po\u010Det: {3, choice, 0#{4}|1#{4} do {5}|1<{4}+ }\n"}, 
    {INVALID_ARG, "\nChyba:  Funkce ''{0}'' v ''{1}'' \n\tTyp argumentu: ''{2}''\n\tO\u010Dek\u00E1van\u00FD typ: ''{3}'' v pozici {4}.\n"}, 
    {ILLEGAL_INDEX, "\nChyba:  Funkce ''{0}'' v ''{1}'' \n\tNeplatn\u00FD index: {2} \n\t     O\u010Dek\u00E1v\u00E1no: {3, choice, 0#{4}|1#{4} do {5}|1<{4}+ }\n\n"}, 
    {EVAL_ERROR, "\nChyba:  Vyhodnocen\u00ED ''{0}'' v ''{1}'' selhalo.\n "}, 
    {"CROSSTAB_PREVIEW_SUMMARY", "N\u00E1hled na kontingen\u010Dn\u00ED tabulku"},
  }; 

   
  public static void main(String[] args) {
    //Check Operand Exception
    String ftxt=" * 7";
    String p="\nError:  Operator ''{0}'' in ''{1}'' \n\t{2, choice, 0# Operand count: {3}\n\tExpected count: {4}|1# Operand types: {3}, {4}\n\tExpected types: {5}, {6}\n}";
    String f1="\nError:  Function ''{0}'' in ''{1}'' \n\tArgument count: {2} \n\tExpected count: {3, choice, 0#{4}|1#{4} to {5}|1<{4}+ }\n";
    String f2="\nError:  Function ''{0}'' in ''{1}'' \n\tArgument type: ''{2}''\n\tExpected type: ''{3}'' at position {4}.\n";

    // With choice value 0 the count branch prints an operand count of 1 against an expected count
    // of 2.
    System.out.println(MessageFormat.format(p,"*",ftxt,0,1,2));
    String ftxt2=" \"txt\" * 7";

    System.out.println(MessageFormat.format(p,"*",ftxt2,1,"TEXT","NUMBER","NUMBER","NUMBER"));
    
    String f1txt="LOCATE()";
    
    // Value 2 satisfies 1<, so the expected count comes out as 2+.
    System.out.println(MessageFormat.format(f1,"LOCATE",f1txt,1,2,2));

    String f2txt="SUM({DEPARTMENT_NAME})";
    System.out.println(MessageFormat.format(f2,"SUM",f2txt,"TEXT","NUMBER",1));

    String f3txt="CASE WHEN {product}== \"A\" THEN 345 ELSE {product}+\"_extend\"";
    String f3txt2="3 * (5-1";

    // MessageUtil reads its bundle from the default locale, so these lines show this table only
    // under a Czech default locale.
    System.out.println(MessageUtil.format(UNMATCHED_PAIR,CASE,f3txt,END));

    System.out.println(MessageUtil.format(UNMATCHED_PAIR,"(",f3txt2,")"));


  }
}
