/*
 * Maps each form field's full dotted name to its object number when constructed, by walking the
 * AcroForm /Fields array and every /Kids array below it. The tooltip methods look fields up by
 * that name. setTooltipText rewrites the field's object text in the parser's storage, so
 * generatePDF writes the changed dictionary.
 */
package oracle.xdo.template.pdf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.PDFString;
import oracle.xdo.template.pdf.scalable.PDFObjectUtil;
import oracle.xdo.template.pdf.util.FormUtil;

/**
 *  Reads and changes the tooltip (/TU) of the form fields of a parsed PDF, found by their full
 *  names ("parent.child").
 */
public class FieldEditor
{
  /**
   * Matches an indirect reference such as "12 0 R" and captures only the object number.
   */
  private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

  private PDFParser mParser;
  /** full field name -> object number */
  private Hashtable mFields = new Hashtable();

  public FieldEditor(PDFParser parser)
  {
    mParser = parser;
    // Each step gives null when absent, so without AcroForm or Fields the map stays empty and
    // every lookup throws.
    Hashtable root = dictionary(mParser.getRootKey());
    String acroForm = root == null ? null : (String)root.get("/AcroForm");
    Hashtable form = acroForm == null ? null : resolve(acroForm);
    String fields = form == null ? null : (String)form.get("/Fields");
    if (fields != null)
      collect(fields, null);
  }

  public String getTooltipText(String fieldName) throws IOException
  {
    Hashtable field = dictionary(field(fieldName));
    String tu = (String)field.get("/TU");
    return tu == null ? null : FormInfoCollector.text(tu.trim());
  }

  public void setTooltipText(String fieldName, String value) throws IOException
  {
    Integer key = field(fieldName);
    Hashtable field = dictionary(key);
    // Converts the value to PDF text, escapes it and wraps it as a literal string; ISO-8859-1
    // keeps each byte as one char.
    field.put("/TU", "(" + new String(PDFString.escape(PDFString.convertToPDFText(value)), "ISO-8859-1") + ")");
    String text = (String)mParser.getObjectStorage().get(key);
    // Keeps the header up to and including "obj", then replaces the body with the rebuilt
    // dictionary.
    mParser.getObjectStorage().put(key, text.substring(0, text.indexOf("obj") + 3) + "\r\n"
                                   + PDFObjectUtil.makeDictionary(field) + "\r\nendobj\r\n");
  }

  /**
   *  Write the document to path; false when it could not be written.
   */
  public boolean generatePDF(String path)
  {
    try
    {
      OutputStream out = new FileOutputStream(path);
      try
      {
        new PDFWriter(mParser).generate(out);
      } finally
      {
        out.close();
      }
      return true;
    } catch (IOException e)
    {
      Logger.log(e);
      return false;
    }
  }

  // ---------------------------------------------------------------------------

  private Integer field(String fieldName) throws IOException
  {
    Integer key = (Integer)mFields.get(fieldName);
    if (key == null)
      throw new IOException("No form field named " + fieldName);
    return key;
  }

  /** Record the fields of the array text (references) and their kids with names. */
  private void collect(String array, String parentName)
  {
    Matcher m = REF.matcher(FormUtil.resolve(array, mParser.getObjectStorage()));
    while (m.find())
    {
      Integer key = new Integer(m.group(1));
      Hashtable field = dictionary(key);
      if (field == null)
        continue;
      String t = (String)field.get("/T");
      // A kid without /T takes its parent's name; kid "b" under "a" becomes "a.b".
      String name = t == null ? parentName
        : (parentName == null ? "" : parentName + ".") + FormInfoCollector.text(t.trim());
      // The first field found under a name keeps it; top-level entries without /T get no name.
      if (name != null && !mFields.containsKey(name))
        mFields.put(name, key);
      String kids = (String)field.get("/Kids");
      // Does not recurse when /Kids is the same text as the array being walked.
      if (kids != null && !kids.trim().equals(array.trim()))
        collect(kids, name);
    }
  }

  private Hashtable dictionary(Integer key)
  {
    Object text = key == null ? null : mParser.getObjectStorage().get(key);
    if (!(text instanceof String) || ((String)text).length() == 0)
      return null;
    String s = (String)text;
    return PDFObjectUtil.parseDictionary(s.substring(s.indexOf("obj") + 3, s.lastIndexOf("endobj")));
  }

  private Hashtable resolve(String value)
  {
    Matcher m = REF.matcher(value.trim());
    // A leading reference is loaded from storage; otherwise the value is parsed as an inline
    // dictionary.
    if (m.lookingAt())
      return dictionary(new Integer(m.group(1)));
    return PDFObjectUtil.parseDictionary(value);
  }
}
