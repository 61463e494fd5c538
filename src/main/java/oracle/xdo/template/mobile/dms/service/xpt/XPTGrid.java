/*
 * Abstract grid component that keeps three parallel groups of fields (rows, columns and measures),
 * each as a list of field IDs, a count and a list of binding infos. Subclasses implement init.
 * updateBindingInfoMap fills the binding lists from data-field lists. getFieldIDs flattens the
 * three ID lists into one cached list in row, column, measure order.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.mobile.dms.api.DataQueryRequest;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xml.parser.v2.XMLElement;

public abstract class XPTGrid extends XPTComponent
{
  boolean bDebugMode        = false;

  /**
   * Field ID lists, one per axis. The getters hand out these lists themselves, so a change made by
   * a caller is seen here too.
   */
  List<String> mRowFieldIDs       = null;
  List<String> mColumnFieldIDs    = null;
  List<String> mMeasureFieldIDs   = null;
  /**
   * Counts per axis. getFieldIDs uses their sum to decide whether any IDs exist, and uses mNumRows
   * alone to decide whether row IDs are included.
   */
  int          mNumMeasures       = 0;
  int          mNumColumns        = 0;
  int          mNumRows           = 0;
  
  List<BindingInfo> mRowFieldBindingInfoList     = null;
  List<BindingInfo> mColumnFieldBindingInfoList  = null;
  List<BindingInfo> mMeasureFieldBindingInfoList = null;
  
  public XPTGrid(XMLElement xptElement, BusinessContext businessContext)
  {
    super(xptElement, businessContext);
  }

  public XPTGrid(XMLElement xptElement, BusinessContext businessContext, DataQueryRequest dataRequest)
  {
     super(xptElement, businessContext,dataRequest);
  }
  public XPTGrid(XMLElement xptElement, ReportTemplate reportTemplate)
  {
    super(xptElement, reportTemplate);
  }


  /**
   * Each binding list is created on first use, with the source list's size as capacity, and is
   * then passed to updateBindingInfos. A null or empty source leaves its list untouched, so a list
   * stays null until its group has had fields.
   */
  void updateBindingInfoMap(List<? extends XPTDataField> srcRowFields,
                            List<? extends XPTDataField> srcColFields, 
                            List<? extends XPTDataField> srcMeasureFields)
  {
    if(srcRowFields != null && srcRowFields.size() > 0)
    {
      if(mRowFieldBindingInfoList == null)
        mRowFieldBindingInfoList = new ArrayList<BindingInfo>(srcRowFields.size());

      updateBindingInfos(srcRowFields,mRowFieldBindingInfoList);
    }

    if(srcColFields != null && srcColFields.size() > 0)
    {
      if(mColumnFieldBindingInfoList == null)
        mColumnFieldBindingInfoList = new ArrayList<BindingInfo>(srcColFields.size());

      updateBindingInfos(srcColFields,mColumnFieldBindingInfoList);
    }

    if(srcMeasureFields != null && srcMeasureFields.size() > 0)
    {
      if(mMeasureFieldBindingInfoList == null)
        mMeasureFieldBindingInfoList = new ArrayList<BindingInfo>(srcMeasureFields.size());

      updateBindingInfos(srcMeasureFields,mMeasureFieldBindingInfoList);
    }
  }


  abstract void init(boolean debug);
  
  public List<BindingInfo> getRowFieldBindingInfoList()
  {
    return mRowFieldBindingInfoList;
  }

  public List<BindingInfo> getColumnFieldBindingInfoList()
  {
    return mColumnFieldBindingInfoList;
  }
  
  public int getColumnFieldCount()
  {
    return mNumColumns;
  }
  
  public int getRowFieldCount()
  {
    return mNumRows;
  }
  
  public int getMeasureFieldCount()
  {
    return mNumMeasures;
  }

  public List<String> getColumnFieldIDs()
  {
    return mColumnFieldIDs;
  }   
  
  public List<String> getMeasureFieldIDs()
  {
    return mMeasureFieldIDs;
  }

  public List<String> getRowFieldIDs()
  {
    return mRowFieldIDs;
  }   

  @Override
  public List<String> getFieldIDs()
  { 
     // The list is built only once. After mFieldIDs is set, later changes to the counts or ID
     // lists are not reflected. With all three counts zero and nothing cached, null is returned.
     if(mFieldIDs == null && (mNumRows + mNumColumns + mNumMeasures > 0))
     {
       mFieldIDs = new ArrayList<String>();
       // Rows are taken when mNumRows is positive; columns and measures are taken when their ID
       // list is non-null. For example, one row, two columns and one measure give [row, col1,
       // col2, measure].
       if(mNumRows > 0)
         mFieldIDs.addAll(getRowFieldIDs());
       if(mColumnFieldIDs != null)
         mFieldIDs.addAll(getColumnFieldIDs());       
       if(mMeasureFieldIDs != null)
         mFieldIDs.addAll(getMeasureFieldIDs());
     }
     return mFieldIDs;
  }
  
}
