/*
 * Expands ${name} placeholders in a string with values from a Properties map, looking each name up
 * in lower case; main and test only log sample expansions.
 */
package oracle.xdo.common.util;

import java.util.Properties;

import oracle.xdo.common.log.Logger;

public class ReplaceStr {

    public static String replaceVars(String originStr, Properties userVars){

        if (originStr == null || userVars == null || userVars.size() == 0 )
            return originStr;

        int length = originStr.length();
        int ii = 0, stUserVar = 0, edUserVar = 0;
        String userVar = null;
        String userVarValue = null;
        StringBuffer strBuffer = new StringBuffer();
        while (true){
            // Reached when the string ends right after a placeholder's closing brace.
            if(ii == length)
                break;
            stUserVar= originStr.indexOf("${", ii);
            // The closing brace is searched from the opening one; with no "${" or no later "}" the
            // rest is copied literally.
            edUserVar= originStr.indexOf("}", stUserVar);
            //if ${ or } not found
            if(stUserVar == -1 || edUserVar == -1){
                strBuffer.append(originStr.substring(ii));
                break;
            }
            else {
                if( stUserVar > ii)
                    strBuffer.append(originStr.substring(ii, stUserVar));
                // Names are lower-cased, so keys must be stored in lower case, e.g. "${OA_MEDIA}"
                // looks up "oa_media"; get reads only the map's own entries, not Properties
                // defaults.
                userVar = originStr.substring(stUserVar+2 , edUserVar).toLowerCase();
                userVarValue = (String)userVars.get(userVar);
                // One unknown name discards all substitutions made so far and returns the original
                // string.
                if (userVarValue == null)
                    return originStr;
                else {
                    strBuffer.append(userVarValue);
                    // Trace: "/root/${OA_MEDIA}/a.pdf" appends "/root/", then "/user/top/media",
                    // moves past the brace, finds no further "${" and appends "/a.pdf".
                    ii = edUserVar +1;
                }// end if
            }// end if
        }// end while
        return strBuffer.toString();
    }


    public static void main(String[] argv)
    {
        Logger.setLevel(Logger.STATEMENT);
        Properties props = new Properties();
        props.put("oa_media", "/user/top/media");
        props.put("oa_home", "/user/top/home");
        props.put("oa_tmp", "/user/top/tmp");

        test("${OA_MEDIA}/a.pdf", props);
        test("/root/${OA_MEDIA}/a.pdf", props);
        test("/root/${OA_MEDIA}/${OA_HOME}/a.pdf", props);
        test("${OA_TMP}", props);
    }

    public static void test(String originStr, Properties userVars) {
        StringBuffer logBuffer = new StringBuffer();
        logBuffer.append("Original String ");
        logBuffer.append("======> ");
        logBuffer.append(originStr);
        logBuffer.append(" :::::::::: ");
        logBuffer.append("Returned String ");
        logBuffer.append("======> ");
        logBuffer.append(replaceVars(originStr, userVars));
        
        Logger.log(logBuffer.toString(), Logger.STATEMENT);
    }
}
