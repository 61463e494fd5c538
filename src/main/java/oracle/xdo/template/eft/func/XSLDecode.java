/*
 * Translates DECODE(src, search1, result1, ..., [default]) into XSL variables. create0 emits one
 * temporary per search/result pair that holds the result when src equals the search value and an
 * empty string otherwise. When the operand count is even it adds one more temporary for the
 * default. It then either renames a lone temporary to vnInto or concatenates all temporaries into
 * vnInto, so if several search values equal src, all their results appear together.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLDecode extends XSLFunction
{


 /**
  * Returns true only when every character is a digit, so -5 and 1.5 count as not numeric.
  */
 public boolean isNumber(String value)
                {
             for(int i=0; i<value.length(); i++)
                  {
              if(!(Character.isDigit(value.charAt(i))))
                   return false;
                     }
            return true;
      }

    public String FormatValue(String value)
    {
            // Only all-digit search values get quoted, so 10 is compared as '10' while any other
            // text is used as it is.
            String FormattedValue=value;
            //put quotes around the input string if it doesn't begin nor end with quotes and if
            //it's a number
            if(!FormattedValue.startsWith("'") && !FormattedValue.endsWith("'") &&
                                   isNumber(value))
               FormattedValue="'"+FormattedValue+"'";
           return FormattedValue;
    }							

  public Element create(XMLDocument xsl, Element curElm, Vector vFunc,
                        String vnInto) throws ParseException {

    // At least three operands are needed: the source plus one search/result pair.
    if (vFunc.size() < 3)
      throw new ParseException("Decode needs more than 3 parameters" );

    return create0(xsl, curElm, vFunc, vnInto);
  }

  protected String makeExpression (SqlExpComponent v1, SqlExpComponent v2,
                                                SqlExpComponent v3)
  {
    StringBuffer sb = new StringBuffer(100);
    String ValueOfV2=FormatValue(valueOf(v2));
    // Picks the result by length: the equality test becomes 1 or 0 and scales the result's length,
    // so substring returns the whole result on a match and an empty string otherwise.
    sb.append("substring(string(").append(valueOf(v3)).append("), 1, ");
    sb.append("number(string(").append(valueOf(v1)).append(")=").append(ValueOfV2)
      .append(")*string-length(string(").append(valueOf(v3)).append(")))");

    return sb.toString();
  }

  protected String makeDefaultExpression (SqlExpComponent v1, SqlExpComponent v2)
  {
    StringBuffer sb = new StringBuffer(100);
 String ValueOfV2=FormatValue(valueOf(v2));
    // Evaluates to 1 when src differs from this search value and to 0 when it matches.
    sb.append("number(string(").append(valueOf(v1)).append(")!=").append(ValueOfV2)
      .append(")");

    return sb.toString();
  }

  public Element create0(XMLDocument xsl, Element curElm, Vector vFunc,
                       String vnInto)
   throws ParseException {

    Element call = null;
    SqlExpComponent src = (SqlExpComponent) vFunc.elementAt(0);
    // Generated xsl to do the operation
    try {
  
   int i =1;
   int indx = 0;
   int size = vFunc.size();

   // Stepping i by two while i is below size-1 pairs element i with element i+1 and leaves the
   // last element unpaired when the count is even; with 4 operands only the pair (1,2) is built.
   for(i=1; i<size-1; i+=2)
   {
    call = appendVariable(xsl, curElm, makeTempName(vnInto, indx++),
                           makeExpression(src,
                                  (SqlExpComponent) vFunc.elementAt(i),
                                 (SqlExpComponent) vFunc.elementAt(i+1)));
   }
   // an even number of parameters means we have a default value
   if(size%2 ==0)
   {
     StringBuffer sb = new StringBuffer(300);

     call = appendVariable(xsl, curElm, makeTempName(vnInto, indx++));
     String defaultValue = valueOf((SqlExpComponent) vFunc.elementAt(size-1));
     // The default's length is multiplied by one not-equal factor per search value, so the default
     // survives only when src matches none of them; with 6 operands the factors come from elements
     // 1 and 3, and element 5 is the default.
     sb.append("substring(string(").append(defaultValue).append("), 1,")
       .append("string-length(string(").append(defaultValue).append("))*");
     sb.append(makeDefaultExpression(src, (SqlExpComponent) vFunc.elementAt(1)));

     for(i=3; i<size-1; i+=2)
     {
       sb.append("*").append(makeDefaultExpression(src, 
                             (SqlExpComponent) vFunc.elementAt(i)));
     }
     sb.append(")");
     call.setAttribute("select", sb.toString());

   }
   // Only one temporary variable was created: give it the target name
   if(indx < 2)
   {
      // With 3 operands indx is 1, and that single temporary keeps its select but takes the name
      // vnInto.
      call.setAttribute("name", vnInto);
   }
   else
   {
     // With 4 or more operands indx is at least 2, and a new vnInto variable concatenates
     // temporaries 0 to indx-1 in the order they were created.
     call = appendVariable(xsl, curElm, vnInto);
     StringBuffer sb = new StringBuffer(300);
    
    sb.append("concat($").append(makeTempName(vnInto, 0));

    for(i=1; i<indx; i++)
    sb.append(", $").append(makeTempName(vnInto, i));
  
    sb.append(")");

    call.setAttribute("select", sb.toString());
   }

   return call;
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }	    
  }

  protected boolean validate(SqlExpComponent v1, SqlExpComponent v2) throws ParseException {
    return true;
  }

}
