/*
 * Stand-in for the outside class oracle.stellent.ridc.model.DataBinder (the
 * fields, tables and files of a content server request or reply), written
 * from its uses in the content server channel: putLocal, getLocal,
 * getLocalData, getResultSet, addFile. Replies come in the server's HDA text
 * form and are read by read(Reader).
 */
package oracle.stellent.ridc.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Local fields (name to value), result sets (name to table) and files (field name to file).
 */
public class DataBinder
{
  private Map<String, String> mLocal = new LinkedHashMap<String, String>();
  private Map<String, DataResultSet> mResultSets = new HashMap<String, DataResultSet>();
  private Map<String, TransferFile> mFiles = new LinkedHashMap<String, TransferFile>();

  public void putLocal(String pName, String pValue)
  {
    mLocal.put(pName, pValue);
  }

  public String getLocal(String pName)
  {
    return mLocal.get(pName);
  }

  public Map<String, String> getLocalData()
  {
    return mLocal;
  }

  public DataResultSet getResultSet(String pName)
  {
    return mResultSets.get(pName);
  }

  public void addFile(String pName, TransferFile pFile)
  {
    mFiles.put(pName, pFile);
  }

  public Map<String, TransferFile> getFiles()
  {
    return mFiles;
  }

  /**
   * Reads an HDA reply: a "&lt;?hda ...?&gt;" line, then "@Properties LocalData" with name=value
   * lines and "@ResultSet NAME" sections (field count, field names — anything after a space is
   * type information —, then the values row by row, one per line), each closed by "@end".
   * Values escape newlines as \n and backslashes as \\.
   */
  public static DataBinder read(Reader pIn) throws IOException
  {
    DataBinder binder = new DataBinder();
    BufferedReader in = new BufferedReader(pIn);
    String line;
    while ((line = in.readLine()) != null)
    {
      if (line.startsWith("@Properties"))
      {
        while ((line = in.readLine()) != null && !line.equals("@end"))
        {
          int eq = line.indexOf('=');
          if (eq > 0)
          {
            binder.mLocal.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
          }
        }
      }
      else if (line.startsWith("@ResultSet "))
      {
        DataResultSet rs = new DataResultSet();
        binder.mResultSets.put(line.substring(11).trim(), rs);
        int count = Integer.parseInt(in.readLine().trim());
        for (int i = 0; i < count; i++)
        {
          String field = in.readLine();
          int sp = field.indexOf(' ');
          rs.getFields().add(sp < 0 ? field : field.substring(0, sp));
        }
        DataObject row = null;
        while ((line = in.readLine()) != null && !line.equals("@end"))
        {
          if (row == null || row.size() == count)
          {
            row = new DataObject();
            rs.getRows().add(row);
          }
          row.put(rs.getFields().get(row.size()), unescape(line));
        }
      }
    }
    return binder;
  }

  private static String unescape(String pValue)
  {
    if (pValue.indexOf('\\') < 0)
    {
      return pValue;
    }
    StringBuilder sb = new StringBuilder(pValue.length());
    for (int i = 0; i < pValue.length(); i++)
    {
      char c = pValue.charAt(i);
      if (c == '\\' && i + 1 < pValue.length())
      {
        char n = pValue.charAt(++i);
        sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
