/*
 * Holds a single constant or computed value as an identity expression in the expression tree, and
 * tracks whether that value counts as missing.
 */
package oracle.xdo.template.online.dms.service.xpt;

import oracle.xdo.template.online.dms.common.IData;

public abstract class XPTValueExpression extends XPTExpression
{
    private Object mValue = null;
    public XPTValueExpression(IData.TYPE      argType,
                              IData.TYPE      resultType,
                              String          constant ) {
        super(IData.FUNC_TYPE.IDENTITY, argType, resultType, constant);

        // A DOUBLE result parses "2.5" to 2.5 and an INTEGER result parses "7" to 7. Any other
        // type keeps the text, and a null constant leaves the value null.
        if (constant != null) {

            if (resultType == IData.TYPE.DOUBLE)
                mValue = Double.parseDouble(constant);
            else
                if (resultType == IData.TYPE.INTEGER)
                    mValue = Integer.parseInt(constant);
                else
                    mValue = constant;
        }
    }

    public XPTValueExpression(IData.TYPE resultType) {
        super(IData.FUNC_TYPE.IDENTITY, resultType, resultType);
    }

    public boolean isExpressionValue() {
        return true;
    }

    public boolean isNaN() {
        return bIsNaN;
    }


    public void setValue(Object value) {

        // Null and a Double NaN both mark the value as NaN; an Integer or a String never does.
        if (value == null ||
            (value instanceof Double && ((Double)value).isNaN()))
            bIsNaN = true;
        else
            bIsNaN = false;
        mValue = value;
    }


    public Object getValue() {
        return mValue;
    }

    public String toString() {
        return mValue.toString();
    }
}
