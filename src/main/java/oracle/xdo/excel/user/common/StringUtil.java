/*
 * Splits s into the tokens between any of the separator characters in seps, with runs of
 * separators giving no empty tokens.
 */
package oracle.xdo.excel.user.common;

import java.util.StringTokenizer;
import java.util.Vector;

public class StringUtil {
	public static final String RCS_ID = 
				"$Header: /vob/tmp/xdo/src/oracle/xdo/excel/user/common/StringUtil.java,v 1.4 2007/08/08 21:46:05 jdoe Exp $";

		  public static String[] split(String s, String seps) {
			    Vector v = new Vector();
			    StringTokenizer st = new StringTokenizer(s, seps);
			    while (st.hasMoreTokens()) {
			    	v.addElement(st.nextToken());
			    }
			    String[] result;
			    // When nothing is found the result is {""}, never an empty array: split(",,", ",")
			    // returns one empty string.
			    if (v.size() == 0) {
			    	result = new String[1];
			    	result[0] = "";
			    }
			    else {
			    	result = new String[v.size()];
			    	for (int i = 0; i < v.size(); i++) {
			    		result[i] = (String)v.elementAt(i);
			    	}
			    }
			    return result;
		  }


}
