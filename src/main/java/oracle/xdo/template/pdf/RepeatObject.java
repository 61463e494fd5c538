package oracle.xdo.template.pdf;

import java.util.Vector;

import oracle.xdo.template.pdf.util.XDOTable;

/**
 *  What a repeating block of a PDF form template is made of, for RepeatEngine: the repeatable
 *  field information ("BODY_START" and "BODY_END" -> the fields marking the top and bottom of
 *  the body, "T1_G1", "T1_G2"... -> the fields of each group), the data (field name -> value,
 *  in data order) and the fields after which a new page is started.
 */
public class RepeatObject
{
  private XDOTable mFieldInfo;
  private XDOTable mFieldData;
  private Vector mPageBreakFields;

  /**
   * The tables and vector are kept as given, not copied, and the getters return the same objects,
   * so a change made through one getter is seen by every holder of this object.
   */
  public RepeatObject(XDOTable repeatableFieldInfo, XDOTable repeatableFieldData,
                      Vector pageBreakFields)
  {
    mFieldInfo = repeatableFieldInfo;
    mFieldData = repeatableFieldData;
    mPageBreakFields = pageBreakFields;
  }

  public XDOTable getRepeatableFieldInfo()
  {
    return mFieldInfo;
  }

  public XDOTable getRepeatableFieldData()
  {
    return mFieldData;
  }

  public Vector getPageBreakFields()
  {
    return mPageBreakFields;
  }
}
