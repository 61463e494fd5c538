package oracle.xdo.common.util;

import java.util.HashMap;

/**
 * the id for the context is type+"_"+key 
 * e.g. 16_1014848
 * */
 
public interface ContextProvider
{
  /**
   * ContextCache stores and looks up this object's contexts in the returned map, keyed type + "_"
   * + key.
   */
  public HashMap getContext();  
}
