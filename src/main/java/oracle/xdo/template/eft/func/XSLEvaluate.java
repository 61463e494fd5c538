/*
 * Emits XSL for an evaluate call with three arguments, choosing a builder by the subtype of the
 * third argument. Subtype 100 goes to create1 and 300 goes to create2. Both record a boolean per
 * column in the _XDOCTX store through xdoxslt:set_variable before declaring the variable. Every
 * other subtype goes to create0, which wraps a null check in xsl:choose. Values set inside the
 * choose or if branches are carried outward through set_variable and get_variable, because an XSL
 * variable declared inside such a branch is not visible after it.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/* ***********************************************************************
   class XSLEvaluate

   description : evaluate
   ***********************************************************************/

public class XSLEvaluate extends XSLFunction
{
    public Element create( XMLDocument doc,
                           Element     context,
                           Vector      parameters,
                           String      name) throws ParseException
    {
        // The first argument is used by create1 and create2, the second only by create0, and the
        // third by all three builders.
        if (parameters.size() != 3)
            throw new ParseException("Evaluate needs 3 parameters");

        //copy _1
        if ( ((SqlExpComponent)parameters.elementAt(2)).getSubType() ==
             100)
        {
            // create1 returns context itself, so this path returns the element that was passed in.
            return create1(doc, context,
                           (SqlExpComponent)parameters.elementAt(0),
                           (SqlExpComponent)parameters.elementAt(2), name);
        }
        //copy original column
        if ( ((SqlExpComponent)parameters.elementAt(2)).getSubType() ==
             300)
        {
            create2(doc, context,
                    (SqlExpComponent)parameters.elementAt(0),
                    (SqlExpComponent)parameters.elementAt(2), name);
            // create2's return value is discarded; context is returned directly, which is the same
            // element create2 returns.
            return context;
        }

        // context is reassigned to create0's result. That result is the otherwise element, or for
        // subtype 200 the parent of the choose, so callers may get a different element than they
        // passed in.
        context = create0(doc, context,
                       (SqlExpComponent)parameters.elementAt(1),
                       (SqlExpComponent)parameters.elementAt(2), name);
        return context;
    }


    //v1 is column id
    //v2 is old
    public Element create0( XMLDocument doc,
                           Element     context,
                           SqlExpComponent  v1,
                           SqlExpComponent  v2,
                           String      name) throws ParseException
    {
        Element call = null;
        Element call1 = null;
        Element call2 = null;
        Element call3 = null;

        // The subtype of v2 selects the path in each of the three steps below: null branch, data
        // branch, and the final variable after the choose.
        int subType = v2.getSubType();
        try
        {
            // Builds xsl:choose with a when branch for the case where v2's XPath yields nothing,
            // and an otherwise branch for data; call1 keeps the when element.
            call = appendChoose(doc, context);

            //first check column's null-indicator
            call1 = appendWhen(doc, call,
                               new String("not(" + valueXPath(v2) + ")"));


            // From here on, call refers to the otherwise element; the when branch is reachable
            // only through call1.
            call = appendOtherwise(doc, call);


            //check this column's value is '?' or not such as group function
            call3 = context;
            // For subtype 200, the null branch stores the string ? under name in the _XDOCTX store
            // instead of declaring a variable.
            if(subType == 200 )
            {
                StringBuffer sb = new StringBuffer();

                sb.append("xdoxslt:").append("set_variable").
                   append("($").append("_XDOCTX").
                   append(", '").append(name).append("', ").
                   append("string('?'))");

                appendValueOf(doc, call1, sb.toString());

            }
            else if(subType != 200 && subType != 300 ||
                    subType != 400)
            {
                // A column id of -1 falls back to questionMark(1); otherwise the id is passed
                // through. A non-integer id makes parseInt throw NumberFormatException, which the
                // catch below turns into ParseException.
                if(Integer.parseInt(v1.getComponent()) == -1)
                    appendVariable(doc, call1,
                                   name,
                                   new String("xdoxslt:"+
                                              "questionMark(1)"));
                else
                    appendVariable(doc, call1,
                                   name,
                                   new String("xdoxslt:"+
                                              "questionMark(" + v1.getComponent() +
                                              ")"));

                // context must lie inside an xsl:template element, because this loop has no other
                // stop condition.
                while(!"xsl:template".
                      equals(call3.getTagName()))
                {
                    call3 = (Element)call3.getParentNode();
                }
                String tmplName = call3.getAttribute("name");
                //<set_variable(template name)>
                StringBuffer sb = new StringBuffer();

                // Stores the null-branch variable under the template's name attribute; for
                // example, template T and name x give xdoxslt:set_variable($_XDOCTX, 'T', $x).
                sb.append("xdoxslt:").append("set_variable").
                   append("($").append("_XDOCTX").
                   append(", '").append(tmplName).append("', $").append(name).append(")");
                appendValueOf(doc, call1, sb.toString());
            }
            //the data is not null
            if(subType == 200 )
            {
                // For subtype 200, the data branch declares name_1 from v2's value and copies it
                // into the store under name, so that key holds either ? or the data.
                appendVariable(doc, call,
                               new String(name + "_1"),
                               valueOf(v2));

                StringBuffer sb = new StringBuffer();
                sb.append("xdoxslt:").append("set_variable").
                   append("($").append("_XDOCTX").
                   append(", '").append(name).append("', ").
                   append("$").append(name).append("_1)");
                appendValueOf(doc,call,sb.toString());
            }
            else if(v2.getComponent() != v2.getAggregateColumn())
                //check the v2 is not an aggregate function, like max,min
            {
                // The otherwise branch declares a variable named name, matching the variable of
                // the same name in the when branch.
                call2 = appendVariable(doc, call,
                                       name,
                                       new String(valueOf(v2)));
            }



            //append this variable on the top context
            if(subType == 200 )
            {
                // Climbs from the otherwise element to xsl:choose and then one level higher, so
                // the final variable becomes a sibling of the choose. It reads back whichever
                // value the taken branch stored under name.
                while(!"xsl:choose".equals(call.getTagName()))
                {
                    call = (Element)call.getParentNode();
                }
                call = (Element)call.getParentNode();

                StringBuffer sb = new StringBuffer();

                sb.append("xdoxslt:").append("get_variable").
                   append("($").append("_XDOCTX").
                   append(", '").append(name).append("')");

                appendVariable(doc, call, name, sb.toString());
            }



        }
        catch (Exception e)
        {
            // Any exception above, including NumberFormatException and DOM errors, is rethrown as
            // ParseException with only its message.
            throw new ParseException(e.getMessage());
        }

        return call;
    }



    //v1 is old,v2 as having null value
    public Element create1( XMLDocument doc,
                           Element     context,
                           SqlExpComponent  v1,
                           SqlExpComponent  v2,
                           String      name) throws ParseException
    {

        //name + "t" means output data, else it is null data
        StringBuffer sb = new StringBuffer();

        // sb holds the shared prefix xdoxslt:set_variable($_XDOCTX, ' and is reused for three
        // calls. The first call stores boolean(v2) under v1's component plus 1; for example,
        // component 7 gives key 71.
        sb.append("xdoxslt:").append("set_variable").
           append("($").append("_XDOCTX").
           append(", '");
        //<set_variable(column-id + "1")>
        appendValueOf(doc, context, new String(sb.toString() +
                                               v1.getComponent() + "1', boolean(" +
                                               v2.getComponent() + "))"));

        //<set_variable(name + "t")>
        appendValueOf(doc, context, new String(sb.toString() +
                                               name + "t', " + "number(0))"));
        //if is output
        Element call = appendIf(doc, context, new String("boolean("+
                                                         v2.getComponent() + ")"));

        // Inside the xsl:if on boolean(v2), the key name plus t is overwritten with number of v2's
        // value. Without output it keeps the number(0) set just before; for example, for name x
        // the key xt is 0 unless the component is true.
        appendValueOf(doc, call,
                      new String(sb.toString() +
                                 name + "t', number(" + valueOf(v2) + "))"));

        // Reads the stored value back into a variable at context level, because a variable set
        // inside the xsl:if would not be visible here.
        appendVariable(doc, context,
                       name,
                       new String("xdoxslt:" + "get_variable($_XDOCTX,'"+
                                  name + "t" + "')"));

        return context;
    }

    //v1 is old,v2 as having null value
    public Element create2( XMLDocument doc,
                            Element     context,
                            SqlExpComponent  v1,
                            SqlExpComponent  v2,
                            String      name) throws ParseException
    {
        // Records boolean(v2) under v1's component plus 1, the same key create1 writes; for
        // example, component 7 gives key 71.
        StringBuffer sb = new StringBuffer();

        sb.append("xdoxslt:").append("set_variable").
           append("($").append("_XDOCTX").
           append(", '").append(v1.getComponent()).append("1', ").
           append("boolean(").append(v2.getComponent() + "))");


        //<set_variable(column-id + "1")>
        appendValueOf(doc, context, sb.toString());

        // The variable takes v2's value directly, with no null check or choose around it.
        appendVariable(doc, context,
                       name,
                       new String(valueOf(v2)));

        return context;
    }


}
