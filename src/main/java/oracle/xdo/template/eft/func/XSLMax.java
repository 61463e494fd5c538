/*
 * Generates XSL for MAX, and, through the operator field, for MIN in a subclass. The vector-based
 * create dispatches in one of two ways. In aggregate mode with one parameter, it builds a running
 * comparison through createAggregate. Otherwise, one or two parameters go to makeExpression, and
 * appendVariable binds the resulting xdoxslt call to a variable named by name. The aggregate path
 * keeps its running value in a holder created by createAggregateCall. That holder is set at the
 * first position and is overwritten whenever the current value compares against it with _operator.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xdo.template.eft.def.EFTDefinition;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLMax extends XSLAggregateFunction {
  /**
   * Operator placed between the current value and the stored running value in createAggregate.
   * With ">", the holder ends with the largest value seen.
   */
  protected String    _operator;

  public XSLMax() {
    this(">");
  }

  public XSLMax(String op) {
    super();
    _operator = op;
  }

  public Element create(XMLDocument doc, Element context, Vector parameters, String name)
    throws ParseException {
    int size = parameters.size();


    // Aggregate mode takes priority only for a single argument; two arguments always produce a
    // pairwise comparison.
    if (isAggregateMode() && size == 1) {
      return createAggregate(doc, context,
                             (SqlExpComponent) parameters.elementAt(0), name);
    }

    // Checked after the aggregate branch, so this message is reached only outside that
    // one-argument aggregate case.
    if (size != 1 && size != 2) {
      throw new ParseException("MAX,MIN operation only accept 1 or 2 parameters");
    }

    if (size == 1) {
      // A single non-aggregate argument passes null as the second operand, and makeExpression
      // reads that as the one-argument maximum or maximum_date form.
      return create(doc, context, (SqlExpComponent) parameters.elementAt(0),
                    null, name);
    } else {
      return create(doc, context, (SqlExpComponent) parameters.elementAt(0),
                    (SqlExpComponent) parameters.elementAt(1), name);
    }
  }

  protected String makeExpression(SqlExpComponent first,
                                  SqlExpComponent second) {
    StringBuffer sb = new StringBuffer(100);
    if (second != null) {
      sb.append("xdoxslt:").append("max(").append(valueOf(first)).append(",")
        .append(valueOf(second)).append(")");
    } else {
      // A lone date-typed operand uses maximum_date instead of maximum; the two-argument max call
      // has no date variant.
      if (first.isDateType())
        sb.append("xdoxslt:").append("maximum_date(").append(valueOf(first))
          .append(")");
      else
        sb.append("xdoxslt:").append("maximum(").append(valueOf(first))
          .append(")");
    }

    return sb.toString();
  }

  public Element create(XMLDocument doc, Element context, SqlExpComponent first, SqlExpComponent second, String name)
    throws ParseException {
    Element call = null;

    try {
      // Any failure while building or appending is rethrown as a ParseException carrying the same
      // message.
      call = appendVariable(doc, context, name, makeExpression(first, second));
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }

    return call;
  }

  public Element createAggregate(XMLDocument doc, Element context,
                                 SqlExpComponent expr, String name)
    throws ParseException {
    // Creates the running-value holder, initialised to "0", and returns its name. gets and getsv
    // below are the read and write expressions for that holder.
    String tv = createAggregateCall(doc, context, name, "0");
    String gets = EFTDefinition.getGVString(tv);
    String compv = valueOf(expr);
    if (expr.isDateType()) {
      // Dates are converted to millisecond counts, and both the stored value and the comparison
      // then use that number.
      compv = "xdoxslt:time_in_millis(" + compv + ")";
    }

    Element choose = appendChoose(doc, context);
    // The first node always stores its own value, so the initial 0 never wins. For example, the
    // values -5 then -2 keep -2, not 0.
    Element w1 = appendWhen(doc, choose, "position()=1");
    Element w2 = null;
    String getsv = EFTDefinition.getSVString(tv, compv);
    appendValueOf(doc, w1, getsv);

    // Outside BigDecimal mode, the stored value is wrapped in number() before the comparison. In
    // BigDecimal mode, the getter expression is compared as it is.
    if (!mBigDecimalMode) {
      w2 = appendWhen(doc, choose,
                      compv + _operator + "number(" + gets + ")");
    } else {
      w2 = appendWhen(doc, choose, compv + _operator + gets);
    }

    appendValueOf(doc, w2, getsv);
    return choose;
  }
}
