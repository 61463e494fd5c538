/*
 * Generates XSL for a sequence-number call and records which sequences are referenced. create
 * registers the sequence name, taken from the last argument's raw text, in per-document state kept
 * by ContextPool: definitions, a reference list and a level stack. It then passes the component to
 * the inherited create, and this class's makeExpression override builds xdoxslt:sequence_number.
 * With two arguments and a second-argument subtype other than 500, create0 first adds an
 * xsl:choose: its when branch stores the first argument's value under the enclosing template's
 * name, and the number is emitted inside the otherwise branch.
 */
package oracle.xdo.template.eft.func;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import oracle.xdo.template.eft.EFTTextTokenTypes;
import oracle.xdo.template.eft.def.EFTSeqDefinition;
import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLSequenceNumber extends XSLNot
{

public XSLSequenceNumber()
{
    super();
}
public Element create(XMLDocument opdoc, Element context, Vector text,
                            String variableName) throws ParseException
{
    // Only one or two arguments are allowed; otherwise ParseException.
    if(text.size() != 2 && text.size() != 1)
        throw new ParseException("Sequence number operation don't accept " +
                                 text.size() + " parameters");

    if(text.size() == 1) {
        // With one argument, that argument supplies both the registered name (its raw component
        // text) and the value passed on.
        registerReference(opdoc, ((SqlExpComponent)text.elementAt(0)).getComponent());
        create(opdoc, context, (SqlExpComponent)text.elementAt(0), variableName);
    }else  {
        registerReference(opdoc, ((SqlExpComponent)text.elementAt(1)).getComponent());
        // When the second argument's subtype is 500 the choose wrapper is skipped, and the number
        // goes straight into the original context.
        if ((((SqlExpComponent)text.elementAt(1)).getSubType() !=   500)){
            // context is replaced by the xsl:otherwise element that create0 returns, so the
            // following create and the return value both target that branch.
            context = create0(opdoc, context, (SqlExpComponent)text.elementAt(0),  (SqlExpComponent)text.elementAt(1), variableName );
        }
        create(opdoc, context, (SqlExpComponent)text.elementAt(1), variableName);
    }
    // Returns the element the output went into (the original context or the otherwise branch), not
    // the element that create appended.
    return context;
}

/**
 * Looks up three per-document objects from ContextPool keyed by obj; nothing is registered when no
 * definition table exists. The definition key is the name followed by "12", so name SEQ1 is looked
 * up as SEQ112.
 */
protected final static void registerReference(Object obj, String name){
	Hashtable snDefs     = (Hashtable)ContextPool.getContext(obj, EFTTextTokenTypes.SEQ_DEFS);
	Vector    snRefs     = (Vector)ContextPool.getContext(obj, EFTTextTokenTypes.SEQ_REFS);  // The global variables
        Stack     lstack     = (Stack)ContextPool.getContext(obj, EFTTextTokenTypes.LEVEL_STACK);
    String    levelName = null;

    // The innermost level name is the top of the stack; with a missing or empty stack it stays
    // null.
    if (lstack != null && lstack.size() > 0){
        levelName = (String)lstack.peek();
    }

    EFTSeqDefinition seqDef = null;
    if(snDefs != null) {
        if(snDefs.get(name + String.valueOf(12)) != null)
            seqDef = (EFTSeqDefinition)snDefs.get(name + String.valueOf(12));	// The definition of global variables

        boolean needRegister = true;
        if (seqDef != null) {
            // A definition without a level takes the current one; once a level is set, a reference
            // made from a different level is not added.
            if (seqDef.getIncreLevelName() == null) {
                seqDef.setIncreLevelName(levelName);
            } else {
                needRegister = seqDef.getIncreLevelName().equals(levelName);
            }
        }
        // Each name is added at most once; snRefs is dereferenced without a null check, so it must
        // exist whenever snDefs does.
        if(!snRefs.contains(name) && needRegister ) {
            snRefs.addElement(name);
        } 
    }
}

protected String makeExpression(SqlExpComponent v1)
{
    return makeExpression(seqValueOf(v1));
}

public final static String makeExpression(String s)
{
    StringBuffer buff = new StringBuffer(100);
    // For sequence S the result is xdoxslt:sequence_number($_XDOCTX, 'S'); the name is placed
    // between single quotes without escaping.
    buff.append("xdoxslt:").append("sequence_number($").append("_XDOCTX").append(", '").append(s).append("')");
    return buff.toString();
}

public final static String makeExpression1(String s)
{
    StringBuffer buff = new StringBuffer(100);
    // For S the result is not(xdoxslt:get_variable($_XDOCTX, 'SEQ_START_S_V1')), which is true
    // while nothing is stored under that key.
    buff.append("not(").append("xdoxslt:").append("get_variable($").append("_XDOCTX").append(", 'SEQ_START_").append(s).append("_V1'))");   
    return buff.toString();
}

protected String seqValueOf(SqlExpComponent comp) {
    // Components of type 2000 contribute their raw text as the sequence name; all others go
    // through valueOf.
    return comp.getType()==2000? comp.getComponent(): valueOf(comp);
}

protected Element create0(XMLDocument opdoc, Element Context,
            SqlExpComponent sec, SqlExpComponent sec1, String vname)
{
    // First binds vname to the not(...) test, then adds a choose whose when branch tests $vname.
    appendVariable(opdoc, Context, vname, makeExpression1(sec1.getComponent()));
    Context = appendChoose(opdoc, Context);
    Element    call1   = appendWhen(opdoc, Context, new String("$" + vname) );
    Element    call    = call1;
    // Inside the when branch, vname is rebound to xdoxslt:questionMark applied to the first
    // argument's raw text.
    appendVariable(opdoc, call1, vname, new String("xdoxslt:questionMark(" + sec.getComponent() +")") );

    // walk up to the enclosing template to get its name
    while (! "xsl:template".equals(call.getTagName()))
            call = (Element)call.getParentNode();

    // The loop above needs an enclosing xsl:template; its name attribute becomes the key under
    // which set_variable stores $vname in the when branch.
    String tmplName = call.getAttribute("name");
    StringBuffer buff = new StringBuffer();
    buff.append("xdoxslt:").append("set_variable($").append("_XDOCTX")
                            .append(", '")
                            .append(tmplName)
                            .append("', ")
                            .append("$")
                            .append(vname)
                            .append(")");

    appendValueOf (opdoc, call1, buff.toString()); 
    // The otherwise element is returned so that the caller emits the sequence number there.
    call = appendOtherwise(opdoc, Context);

    return call;
}

}
