/*
 * Holds string keys for diagnostic milestones: the start and end of the whole FO run, of its XSLT
 * step and of FO generation. Each value equals its constant's name.
 */
package oracle.xdo.template;

/**
 * Diagnostic property name constants
 */
public class DiagnosticsConstants
{
  public static final String FO_PROCESS_STARTED = "FO_PROCESS_STARTED";
  public static final String  FO_PROCESS_COMPLETED = "FO_PROCESS_COMPLETED";
  
  public static final String  FO_PROCESS_XSLT_STARTED = "FO_PROCESS_XSLT_STARTED";
  public static final String  FO_PROCESS_XSLT_COMPLETED = "FO_PROCESS_XSLT_COMPLETED";
  public static final String  FO_PROCESS_FO_GEN_STARTED = "FO_PROCESS_FO_GEN_STARTED";
  public static final String  FO_PROCESS_FO_GEN_COMPLETED = "FO_PROCESS_FO_GEN_COMPLETED";
}
