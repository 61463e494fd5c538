/*
 * Holds a space specifier as minimum, optimum and maximum lengths plus conditionality and
 * precedence, filled by parsing one string. A string containing a comma is split into entries,
 * each lowercased and matched by processEntry on a keyword, and the text after '=' is converted by
 * Convert. A string without a comma gives the same length to all three lengths. Anything not set
 * keeps its default: lengths 0, DISCARD and precedence 0.
 */
package oracle.xdo.template.fo.datatype;

import java.io.Serializable;
import java.util.StringTokenizer;

import oracle.xdo.template.fo.util.Convert;

/**
 * This class represents the length qualified and conditions, as defined the
 * fop speciication:
 * [length-range|length|percentage][,[priority][,conditionality]]?
 */
public final class Space implements Serializable {
  public final static byte RETAIN = 0;
  public final static byte DISCARD = 1;
  public final static byte FORCE = -1;

  public int mMinimum = 0;
  public int mOptimum = 0;
  public int mMaximum = 0;
  public byte mConditionality = DISCARD;
  public int mPrecedence = 0;
  
  public Space() {
  }

  public Space(String valStr) {
    this();
    if (valStr == null) {
      return;
    }
    //first check for comma seperated String
    if (valStr.indexOf(",") != -1) {
      // E.g. "minimum=2pt,maximum=5pt" sets the minimum and maximum only; the optimum stays 0.
      StringTokenizer tokenizer = new StringTokenizer(valStr,",");
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        token = token.toLowerCase();
        processEntry(token);
      }
    } else {
      // This branch does not lowercase the string before conversion.
      setMinimum(valStr);
      setMaximum(valStr);
      setOptimum(valStr);
    }  
  }
  
  public void processEntry(String entry) {
    // The first keyword found in this order wins; an entry with no '=' gives indexOf -1, so
    // substring(0) passes the whole entry on.
    if (entry.indexOf("minimum") != -1) {
      setMinimum(entry.substring(entry.indexOf("=")+1));
    } else if (entry.indexOf("maximum") != -1) {
      setMaximum(entry.substring(entry.indexOf("=")+1));
    } else if (entry.indexOf("optimum") != -1) {
      setOptimum(entry.substring(entry.indexOf("=")+1));
    } else if (entry.indexOf("conditionality") != -1) {
      setConditionality(entry.substring(entry.indexOf("=")+1));
    } else if (entry.indexOf("precedence") != -1) {
      setPrecedence(entry.substring(entry.indexOf("=")+1));
    }
  }

  public void setMinimum(String size) {
    if (size != null) {
      mMinimum = Convert.convertLength(size);
    }
  }
  
  public void setMaximum(String size) {
    if (size != null) {
      mMaximum = Convert.convertLength(size);
    }
  }
  
  public void setOptimum(String size) {
    if (size != null) {
      mOptimum = Convert.convertLength(size);
    }
  }
 
  public void setConditionality(String val) {
    if (val == null) {
      return;
    }
    // Any other value, including an unrecognised one, yields DISCARD.
    if (val.equalsIgnoreCase("retain")) {
      mConditionality = RETAIN;
    }
    else {
      mConditionality = DISCARD;
    }  
  }
 
  public void setPrecedence(String val) {
    if (val == null) {
      return;
    }
    // "force" stores FORCE (-1) in the int field; any other text goes through integer conversion.
    if (val.equalsIgnoreCase("force")) {
      mPrecedence = FORCE;
    }
    else {
      mPrecedence = Convert.convertInt(val);
    }  
   }
}
