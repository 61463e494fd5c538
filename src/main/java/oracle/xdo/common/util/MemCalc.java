/*
 * Evaluates one formula string with the formula2 parser: the constructor parses it once and keeps
 * its parse errors, doCalculate binds formula variables from a Properties map and computes the
 * value, and validate checks the parsed formula against an expected return type. Errors from
 * parsing, validation, missing variables and computation all collect in one list that getErrors
 * reports, and any entry there makes compute return FPData.NULL_NUMERIC. calculate runs the whole
 * sequence and turns the result into a long.
 */
package oracle.xdo.common.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPContextFactory;
import oracle.xdo.common.formula2.FPData;
import oracle.xdo.common.formula2.FPErrorMsgToken;
import oracle.xdo.common.formula2.FPParsedFormula;
import oracle.xdo.common.formula2.FPParser;
import oracle.xdo.common.formula2.FPParserFactory;
import oracle.xdo.common.formula2.FPVariable;
import oracle.xdo.common.log.Logger;

public class MemCalc 
{
  private FPContext mContext;
  private FPParser mParser;
  private FPParsedFormula mPfml;
  /**
   * Shared error list; entries are never removed, so one recorded error blocks every later compute
   * on this instance.
   */
  private ArrayList<String> mErrors = new ArrayList<String>();

    public MemCalc(String fmlStr)
    {
        this.mContext = FPContextFactory.createDefaultContext((String)null, (String)null);
        this.mParser = FPParserFactory.createFormulaParser();
        this.mPfml = this.mParser.parse(fmlStr);
    
         for (String err : this.mParser.getParseErrors())
              this.mErrors.add(err);
    }

  public String[] getErrors()
  {
    return this.mErrors.toArray(new String[this.mErrors.size()]);
  }

  public boolean validate(int expectedReturnType)
  {
    boolean result = false;
    Vector errors = new Vector();
    try {
      result = this.mPfml.validate(this.mContext, expectedReturnType, errors);
    } catch (Exception e) {
      String errMsg = e.getMessage();
      // A message-less exception falls back to the first non-null message in its cause chain; if
      // none exists the exception is only logged, and the method returns false because result was
      // never assigned.
      if (errMsg == null) {
        // use the first message found in the cause chain
        Throwable t = e;
        while ((t = t.getCause()) != null) {
          errMsg = t.getMessage();
          if (errMsg != null)
            break;
        }
      }
      if (errMsg == null)
        Logger.log(this, e, Logger.EXCEPTION);
      else {
        errors.addElement(errMsg);
      }
    }

    if (errors.size() > 0) { 
      for (int i = 0; i < errors.size(); ++i) {
        this.mErrors.add((String)errors.elementAt(i));
      }
    }
    return result;
  }

  public boolean validate()
  {
    return validate(1);
  }

  private void addVarStr(String name, String value)
  {
    FPVariable var = this.mParser.getOrCreateVariable(name);
    var.setValue(FPData.createFromString(value));
  }

  private FPData compute()
  {
    FPData result;
    if (this.mErrors.size() <= 0) {
      result = this.mPfml.computeValue(this.mContext);
      // Parse errors are read again after computing; if any are present they are copied in and the
      // null numeric value replaces the computed one.
      String[] errors = this.mParser.getParseErrors();
      if ((errors != null) && (errors.length > 0))
      {
        for (String err : errors)
          this.mErrors.add(err);
      }
      else
      {
        return result;
      }
    }
    return FPData.NULL_NUMERIC;
  }

  public FPVariable[] getVariables()
  {
    return this.mPfml.getVariables();
  }

    public static long calculate(Properties props, String formula)
    {
        MemCalc me = new MemCalc(formula);
        FPData result = me.doCalculate(props);
        String[] errors = me.getErrors();
        if (errors.length > 0) {
            for (String err : errors) 
            {
                Logger.log(me,err, Logger.ERROR);
            }
        }
        // A null result, e.g. from a missing variable or any recorded error, comes back as -1.
        if (!result.isNull()) 
        {
            return result.getValueAsLong();
        }
        else
            return -1;
    }

    public FPData doCalculate(Properties props)
    {
        FPData datar = FPData.NULL_NUMERIC;
        if (props == null) {
            props = new Properties();
        }
        FPVariable[] vars = this.mPfml.getVariables();
        for (FPVariable var : vars) {
            String value;
            // Each formula variable without a property adds one error, and the loop keeps going so
            // that every missing name is reported before returning.
            if ((value = props.getProperty(var.getName())) == null) {
                this.mErrors.add(FPErrorMsgToken.ERR_FML_VALID12.getMessage(var.getName()));
            } else {
                var.setValue(FPData.createFromString(value));
            }
        }
        if (this.mErrors.size() > 0) {
            return datar;
        }

        // All property keys, not only those the formula uses, are then set through addVarStr; keys
        // must be Strings or the cast throws ClassCastException.
        Enumeration e = props.keys();
        while(e.hasMoreElements()) 
        {
            String k = (String)e.nextElement();
            String v = props.getProperty(k);
            this.addVarStr(k,v);
        }

        datar = this.compute();
        return datar;
    }
}
