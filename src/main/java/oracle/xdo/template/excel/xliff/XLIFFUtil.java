package oracle.xdo.template.excel.xliff;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.xliff.CommonXLIFFUtil;
import oracle.xdo.common.xliff.TransUnit;
import oracle.xdo.common.xliff.XLIFFHeader;

/**
 * XLIFF of an Excel template: the translatable static texts of its sheets become trans-units,
 * and a translated XLIFF gives back the units (XLIFF2TransUnits, inherited) that the report
 * writer puts in place of the texts.
 */
public class XLIFFUtil extends CommonXLIFFUtil
{
  private static final String DEFAULT_XLIFF_FILENAME = "xdoexcel.xlf";

  public XLIFFUtil()
  {
    setDataType(XLIFFHeader.XLIFF_DATA_TYPE_XLS);
  }

  /**
   * Makes one unit per static text (unit id to text in staticFields), in the order of the unit
   * ids, into units (id to TransUnit) and unitsIndex (the ids in order). staticIndex holds the
   * sheet names by sheet number. The XLIFF header values may come from the properties
   * (XLIFFHeader keys).
   */
  public void createTransUnits(Hashtable units, Vector unitsIndex, Hashtable staticFields,
                               Vector staticIndex, Properties props)
  {
    Vector ids = new Vector(staticFields.keySet());
    // Ids are sorted by their numbers, so S1_R10C1 follows S1_R2C1, where plain string order would
    // put it first.
    Collections.sort(ids, new java.util.Comparator()
    {
      public int compare(Object a, Object b)
      {
        return compareIds((String)a, (String)b);
      }
    });
    for (int i = 0; i < ids.size(); i++)
    {
      String id = (String)ids.elementAt(i);
      String text = (String)staticFields.get(id);
      // Texts for which canTranslate is false get neither a unit nor an index entry.
      if (!xliffProp.canTranslate(text))
        continue;
      units.put(id, new TransUnit(id, text, null, -1, id));
      unitsIndex.addElement(id);
    }
    if (props != null)
    {
      Enumeration e = props.propertyNames();
      while (e.hasMoreElements())
      {
        String key = (String)e.nextElement();
        // Only source language, target language and original file are taken from props; other keys
        // are ignored.
        if (key.equals(XLIFFHeader.XLIFF_SOURCE_LANGUAGE)
            || key.equals(XLIFFHeader.XLIFF_TARGET_LANGUAGE)
            || key.equals(XLIFFHeader.XLIFF_ORIGINAL_FILE))
          xliffProp.setProperty(key, props.getProperty(key));
      }
    }
  }

  /** Orders ids "S&lt;sheet&gt;_R&lt;row&gt;C&lt;col&gt;" by sheet, row and column. */
  private static int compareIds(String a, String b)
  {
    int[] pa = numbers(a), pb = numbers(b);
    for (int i = 0; i < 3; i++)
    {
      if (pa[i] != pb[i])
        return pa[i] < pb[i] ? -1 : 1;
    }
    // Equal numbers fall back to string order, so distinct ids never compare as equal.
    return a.compareTo(b);
  }

  private static int[] numbers(String id)
  {
    int[] n = new int[3];
    // "S2_R10C3" splits into "", "2", "10", "3"; the empty part is skipped, giving {2, 10, 3}.
    // Missing numbers stay 0, and a digit run beyond int range throws NumberFormatException.
    String[] parts = id.split("[^0-9]+");
    int k = 0;
    for (int i = 0; i < parts.length && k < 3; i++)
    {
      if (parts[i].length() > 0)
        n[k++] = Integer.parseInt(parts[i]);
    }
    return n;
  }

  /**
   * Writes the XLIFF of the units, in the order of unitsIndex.
   */
  public void generateXLIFFOutput(OutputStream out, Hashtable units, Vector unitsIndex,
                                  Properties props) throws IOException
  {
    ArrayList list = new ArrayList();
    for (int i = 0; i < unitsIndex.size(); i++)
      list.add(units.get(unitsIndex.elementAt(i)));
    generateXLIFF(list, xliffProp).print(out);
    out.flush();
  }

  public String getDefaultXliffFilename()
  {
    return DEFAULT_XLIFF_FILENAME;
  }
}
