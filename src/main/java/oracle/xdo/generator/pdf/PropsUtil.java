/*
 * Stores typed values in a Properties object as strings and reads them back with defaults. It also
 * prints or logs every entry in ascending key order. The put methods write text that the get
 * methods parse, and sort supplies the key order for the dump and log methods.
 */
package oracle.xdo.generator.pdf;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.log.Logger;

/**
 * Utility methods for properties object.
 */
public class PropsUtil {
  public static final String RCS_ID = 
  "$Header: xdo/src/oracle/xdo/generator/pdf/PropsUtil.java /main/5 2008/10/24 13:14:23 asmith Exp $";
 
  public static void putBoolean(Properties props,String name,boolean val) {
    props.put(name,val ? "true":"false");
  }
  
  public static void putString(Properties props,String name,String val) {
    // A null value is stored as the marker text null(not set), because a Properties table cannot
    // hold null. getString later returns that marker, not the default.
    if(val == null){
      props.put(name,"null(not set)");
    } else {
      props.put(name,val);
    }
  }

  public static void putInt(Properties props,String name,int val) {
    props.put(name,""+val);
  }

  public static void putFloat(Properties props,String name,float val) {
    props.put(name,""+val);
  }

  public static boolean getBoolean(Properties props,String name,boolean defval) {
    String val = (String) props.get(name);
    if(val == null) return defval;
    // Only the exact lowercase text true gives true. Any other stored text, such as TRUE or yes,
    // gives false, and the default applies only when the key is missing.
    if(val.equals("true")) {
      return true;
    } else {
      return false;
    }
  }

  public static String getString(Properties props,String name,String defval) {
    String val = (String) props.get(name);
    if(val == null) return defval;
    return val;
  }
  
  public static int getInt(Properties props,String name,int defval) {
    String val = (String) props.get(name);
    if(val == null) return defval;
    // Text that is not a decimal integer makes parseInt throw NumberFormatException, which reaches
    // the caller.
    return Integer.parseInt(val);
  }
  
  
  public static void dump(Properties props,String title,OutputStream out) {
    PrintWriter w = new PrintWriter(out);
    w.println("[" + title + "]----------------------------------");
    
    String[] keys = sort(props);
    
    for(int i=0 ; i < keys.length ; i++) {
        String key = keys[i];
        String val = (String) props.get(key);
        w.println(key + "=" + val);
    }

    w.println("");
    // The writer is flushed but not closed, so the caller's stream stays open.
    w.flush();
  }

  public static void dump(Properties props,String title,PrintWriter w) {
    w.println("[" + title + "]----------------------------------");
    
    String[] keys = sort(props);
    
    for(int i=0 ; i < keys.length ; i++) {
        String key = keys[i];
        String val = (String) props.get(key);
        w.println(key + "=" + val);
    }

    w.println("");
    w.flush();
  }
  
  public static void log(Properties props,String title) {
    Logger.log("[" + title + "]----------------------------------",Logger.STATEMENT);
    String[] keys = sort(props);
    for(int i=0 ; i < keys.length ; i++) {
        String key = keys[i];
        String val = (String) props.get(key);
      Logger.log(key + "=" + val,Logger.STATEMENT);
    }
    Logger.log("------------------------------------------------------",Logger.STATEMENT);
  }
  
  public static String[] sort(Properties props) {
      Vector v = new Vector();
      for(Enumeration e = props.keys() ; e.hasMoreElements() ;) {
          String key = (String)e.nextElement();
          v.addElement(key);
      }
      String[] a = new String[v.size()];
      for(int i=0;i<v.size();i++) {
          a[i] = (String)v.elementAt(i);
      }

      // This is a bubble sort: each pass carries the smallest remaining key down to position i.
      // For keys c, a, b, the first pass gives a, c, b and the second gives a, b, c. Order follows
      // String.compareTo, so uppercase keys sort before lowercase ones.
      for(int i=0;i<a.length;i++) {
          for(int j=a.length-1;j>i;j--) {
              if(a[j].compareTo(a[j-1]) < 0) {
                  String tmp = a[j];a[j]=a[j-1];a[j-1] = tmp;
              }
          }
      }
      
      return a;
  }

}
