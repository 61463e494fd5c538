/*
 * Emits a call to the xdoxslt:lpadb extension with four arguments: the value and the padding as
 * strings, the length as a number, and the pad characters as a string after
 * UtilFunction.wrapValue. The class also records its RCS_ID with VersionInfo when it is loaded.
 */
package oracle.xdo.template.eft.func;

import oracle.apps.fnd.common.VersionInfo;

public class XSLLpadb extends XSLRpadb {
  public final static String RCS_ID = "$Header: xdo/src/oracle/xdo/template/eft/func/XSLLpadb.java /main/1 2009/11/10 16:28:54 devuser Exp $";
  /**
   * Evaluated during class initialisation, so the header string is recorded under this package
   * name once per class load.
   */
  public final static boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.xdo.template.eft.func");

  protected String makeExpression(SqlExpComponent value, SqlExpComponent length, SqlExpComponent padding, SqlExpComponent padChars) {
    // Only the pad-characters operand passes through UtilFunction.wrapValue before it is placed
    // inside string(); the other three operands are inserted as valueOf returns them.
    String valueOfPadChars = UtilFunction.wrapValue(valueOf(padChars));
    StringBuffer sb = new StringBuffer(30);
    sb.append("xdoxslt:").append("lpadb(")
      .append("string(").append(valueOf(value)).append("),")
      .append("number(").append(valueOf(length)).append("),")
      .append("string(").append(valueOf(padding)).append("),")
      .append("string(").append(valueOfPadChars).append("))");
    return sb.toString();
  }
}
