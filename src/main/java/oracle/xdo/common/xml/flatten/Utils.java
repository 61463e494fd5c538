/*
 * Static helpers for the flattening code: name building, indentation, file base names, CSV field
 * quoting, XML escaping and file-name-to-URL conversion. cvsColumnValue2 uses
 * isExcelTextHasPossibleCodeInj, which scans the text for words from a fixed spreadsheet-function
 * list held in a HashMap built when the class loads.
 */
package oracle.xdo.common.xml.flatten;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

import oracle.xdo.common.formula2.FPData;
import oracle.xdo.common.net.URLEncoder;

public final class Utils 
{
    static public boolean isEmptyNullString(String s) {
        return (s == null || s.length() <= 0);
    }
    
    /**
     * Example: ("urn:po", "Line") gives "urn:po:Line"; a null or empty namespace returns the local
     * name unchanged.
     */
    static public String getQualifiedName(String nsUri, String localName) 
    {
        if(isEmptyNullString(nsUri)) 
            {return localName;}
        else 
            {return nsUri+":"+localName;}
    }
    
    /**
     * Three spaces per level, so level 2 gives six spaces and level 0 gives "".
     */
    static public String getSpaces(int level) 
    {
        String s = "";
        for(int i=0; i<level; i++)
            s += "   ";
        return s;
    }
    
    /** 
     Get base name of a file.<br>
     <code>getBasename("abc/cdef.xml", false) = "abc/cdef"</code><br>
     <code>getBasename("abc/cdef.xml", true) = "cdef"</code><br>
     */
    static public String getBasename(String fname, boolean rmDir) 
    {
        // -- get file extension
        int dotIdx = fname.lastIndexOf('.');
        String basename = fname;
        // Requiring dotIdx > 0 keeps a name starting with its only dot whole: ".profile" stays
        // ".profile", while "a.tar.gz" becomes "a.tar".
        if(dotIdx > 0) 
            basename = fname.substring(0, dotIdx);
        
        if(rmDir) 
        {
            int dirIdx = basename.lastIndexOf(File.separatorChar);
            // Uses the platform separator, so on Windows "dir/file" keeps its "dir/" prefix.
            if(dirIdx > 0) basename = basename.substring(dirIdx+1);
        }
            
        return basename;
    }
    
    /** 
     Return value for a CSV record. When value contains
     quote char, comma or the delimiter, value
     needs to be escaped as per CSV spec.
     */
    static public String cvsColumnValue(String val, char delimiter) 
    {
        String result = val;
        
        if(val == null)
        {
            return "";
        }
    
        // A comma triggers quoting even when another delimiter is in use. With a tab delimiter,
        // a,b becomes "a,b" and say "hi" becomes "say ""hi""" with each inner quote doubled.
        if(val.indexOf(delimiter)>=0 || val.indexOf('"')>=0 || val.indexOf(',')>=0) 
        {
            StringBuilder sb = new StringBuilder(val.length()+10);
            sb.append('"');
            for(int i=0; i<val.length(); i++) 
            {
                char ch = val.charAt(i);
                if(ch == '"') 
                    {sb.append("\"\"");}
                else 
                    {sb.append(ch);}
            }
            sb.append('"');
            result = sb.toString();
        }
        return result;
    }

  /** 
   * Return value for a CSV record. When value contains
   * quote char, field separator, or whitespace/control chars, value
   * needs to be escaped as per CSV spec.
   */
  public static String cvsColumnValue2(String data, char delimiter) 
    {
      if(data == null)
      {
        return "";
      }
      StringBuilder dataBuffer = new StringBuilder();
      int length = data.length();
      boolean needDoubleQuotes = false;
      if (length >= 1)
      {
        // The leading apostrophe is added before the quoting decision. Example: =HYPERLINK(x)
        // becomes '=HYPERLINK(x), which has no space, quote or delimiter and is therefore left
        // unquoted.
        if (isExcelTextHasPossibleCodeInj(data)) 
        {  
          // if the string contains data that may be used for code injection, add '  
          dataBuffer.append('\'');  
        }
      }  
      for (int i = 0; i < length; i++) 
      {
         char ch = data.charAt(i);
         // Appending an extra quote here and the character itself below doubles each quote, and
         // any quote forces the whole field into quotes: a"b becomes "a""b".
         if(ch == '\"')
         {
             dataBuffer.append('\"');
                 needDoubleQuotes = true;
         } 
         else if(ch <= 0x20 || ch == delimiter)  
         {
                // Spaces, tabs, newlines and other characters up to 0x20 also force quoting.
                needDoubleQuotes = true;
         }
         dataBuffer.append(ch);
      }
      if(needDoubleQuotes) 
         {
            StringBuilder resultBuffer = new StringBuilder();
            resultBuffer.append('\"');
            resultBuffer.append(dataBuffer);
            resultBuffer.append('\"');
            return resultBuffer.toString();
      }
           
      return dataBuffer.toString();
    }

  /**
   * Check if data contains text that may be used for code injection, if so, return true;, otherwise return false. 
   * 
   * @param data   the data is a non-space String
   */
  public static boolean isExcelTextHasPossibleCodeInj(String data) 
  {
    if (data == null || data.length() < 1) 
    {
      return false;
    }

    char firstChar = data.charAt(0);
    // Only the first character is inspected, so text with a leading space is never flagged. Text
    // starting with '=' or '@' is flagged when it contains a listed word.
    if ((firstChar == '=') || (firstChar == '@')) 
    {
      return isTextInExcelBlacklist(data);
    }

    if ((firstChar == '+') || (firstChar == '-')) 
    {
      // Text starting with '+' or '-' goes to the word check only when FPData.checkIsNumber
      // returns 0 for it; otherwise it is not flagged.
      if (FPData.checkIsNumber(data) == 0) 
      {
        return isTextInExcelBlacklist(data);
      }
      return false;
    }
    return false;
  }

  // excel function blacklist
  private static String[] sExcelBlackList = 
    {  
      "ADDRESS",    
      "AREAS",    
      "CALL",    
      "CELL",    
      "CHOOSE",    
      "COLUMNS",    
      "COLUMN",    
      "ENCODEURL",    
      "FILTER",    
      "FILTERXML",    
      "FORMULATEXT",    
      "GETPIVOTDATA",    
      "HLOOKUP",    
      "HYPERLINK",    
      "INDEX",    
      "INDIRECT",    
      "INFO",    
      "LOOKUP",    
      "MATCH",    
      "OFFSET",    
      "REGISTER.ID",    
      "ROW",    
      "ROWS",    
      "RTD",    
      "SORT",    
      "SORTBY",    
      "T",    
      "TRANSPOSE",    
      "VLOOKUP",    
      "WEBSERVICE",    
      "UNIQUE",    
      "CMD",    
      "SHELL",    
      "COMMAND"
    };

  /**
   * Declared after sExcelBlackList because static fields initialize in textual order and the
   * builder reads that array.
   */
  private static HashMap<String, String> sExcelBlackListMap = buildExcelBlackListMap(Utils.sExcelBlackList);
  
  private static HashMap<String, String> buildExcelBlackListMap(String[] list)
  {
    // The capacity of twice the entry count leaves room under the default load factor, so the map
    // does not need to resize while it is filled.
    HashMap<String,String> result = new HashMap<String, String>(2 * Utils.sExcelBlackList.length);
    for(String s : list)
    {
      s = s.toUpperCase();
      result.put(s, s);
    }
    return result;
  }

  // checks each letter/digit word of the text against the blacklist
  private static boolean isTextInExcelBlacklist(String src) 
  {
    // maximum word length that is collected
    int limit = 32;  
    if (src == null || src.length() <= 0 ) 
    {
      return false;
    }
    StringBuilder sb = new StringBuilder(32);
    char ch = 0;
    for (int i = 0; i < src.length(); i++) 
    {
      ch = src.charAt(i);
      // A word is a run of letters or digits capped at 32 characters. A character past the cap
      // ends the word and is itself dropped, like any separator.
      if (Character.isLetterOrDigit(ch) && sb.length() < limit) 
      {
        sb.append(ch);
      } 
      else if (sb.length() > 0) 
      {
        // Example: =SUM(A1) yields SUM and A1, neither listed, so the result is false;
        // =HYPERLINK("x") yields HYPERLINK, which is listed, so the result is true.
        String word = sb.toString().toUpperCase();
        if (sExcelBlackListMap.get(word) !=null )
        {  
          return true;
        }
        sb.setLength(0);
      }
    }
    // The last word has no trailing separator and is checked here.
    if (sb.length() > 0) 
    {
      String word = sb.toString().toUpperCase();  
      if (sExcelBlackListMap.get(word) !=null ) 
      {  
        return true;  
      }
    }
    return false;
  }  
    
    static public URL fileNameToURL(String name) 
    {
        URL url = null;
        
        File f = new File(name);
        if(f.exists()) {
            try {
                String fname = f.getCanonicalPath();
                String newfName = URLEncoder.encode2(fname.replace('\\', '/'), "UTF-8");
                url = new URL("file:///"+newfName);
                return url;
            } catch(MalformedURLException ex) {
                ex.printStackTrace();
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached when the name is not an existing file or conversion failed; the name is then
        // tried as a URL, and null is returned if it is malformed.
        try {
            url = new URL(name);
            return url;
        } catch(MalformedURLException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    static public String escapeXML(String s) 
    {
        if (s==null) return "";
        StringBuffer sb = new StringBuffer();
        String token;
        // Returning delimiters makes each of the five special characters its own token, while
        // other tokens are runs that cannot start with one. Example: a<b yields "a", "<" and "b",
        // giving a&lt;b.
        StringTokenizer st = new StringTokenizer(s,"<>&\"\'",true);
        while (st.hasMoreTokens()) 
        {
            token = st.nextToken();
            switch (token.charAt(0)) 
            {
            case '&': sb.append("&amp;"); continue;
            case '<': sb.append("&lt;"); continue;
            case '>': sb.append("&gt;"); continue;
            case '\"': sb.append("&quot;"); continue;
            case '\'': sb.append("&apos;"); continue;
            default: sb.append(token);
            }
       }
       return sb.toString();
    }

}
