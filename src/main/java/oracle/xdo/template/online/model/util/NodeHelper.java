/*
 * Turns a report-layout model of row labels, column labels and data values into XSL and FO element
 * trees for matrix-style items such as charts and crosstabs. populateDimensionInfo and
 * populateMeasureInfo read binding elements into DimensionInfo and MeasureInfo lists. The tuple,
 * grouping and cell builders then read those lists to emit nested for-each-group elements, tuple
 * elements and value-of selects. Call makeTuple before the grouping builders, because they append
 * the shared mTuple at the innermost group level. Other shared state includes the common parent
 * path and its filter predicate, the per-level property maps, and the base-tuple flag that measure
 * population sets and derived-tuple generation reads.
 */
package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.xdo.template.online.model.api.Chart;
import oracle.xdo.template.online.model.dom.XDOColumn;
import oracle.xdo.template.online.model.dom.XDOProperty;
import oracle.xdo.template.online.model.dom.XDORepeatWith;
import oracle.xdo.template.online.model.dom.XDORow;
import oracle.xdo.template.online.model.shared.XDOColLabels;
import oracle.xdo.template.online.model.shared.XDODataValues;
import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.shared.XDORowLabels;
import oracle.xdo.template.online.model.xsl.XslForEachGroup;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;
import oracle.xdo11g.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  Helper class for nodes.
 */
public abstract class NodeHelper extends BaseNodeHelper
{

  // for matrix
  public static final int MATRIX_ROW = 10;
  /**
   * Selectors passed to initProperties to choose whether the new XDODataUtility becomes the row,
   * column or measure format holder.
   */
  public static final int MATRIX_COL = 20;
  public static final int MATRIX_MEASURE = 30;
  // for Rank Chart
  protected String mRankChartMeasure = "";
  /**
   * 1-based position, inside a generated tuple, of the measure whose leaf field ends the rank
   * chart measure URI above; makeTuple updates it and makeVariableForTopElements passes it on as
   * the sort index.
   */
  private int mRankChartMeasureIndex = 1;
  /**
   * Tuple template built by makeTuple; it stays null until makeTuple runs, and the grouping
   * builders append this same element at their innermost level.
   */
  protected Element mTuple = null;

  private double mLengthScalor = 0.75;

  /**
   * One data-value measure: the field path and aggregation function live in an XDODataUtility,
   * beside the sort order, a field type limited to number, date or text, an optional formula
   * element and an optional display label.
   */
  public class MeasureInfo
  {

    String mSortOrder = "none";
    String mFieldType = "text";
    XDODataUtility mXDOData = null;
    XMLElement mFormulaNode = null;
    String mNodeLabel = null;

    /**
     * Only "number" and "date" are kept as field types; any other value, null included, leaves the
     * default "text" and logs two warnings. For example, fldType "string" gives a text measure.
     */
    public MeasureInfo(String field, String funcName, String fldType,
                       String sortOrder)
    {
      mXDOData = new XDODataUtility();
      mXDOData.setFieldPath(field);
      mXDOData.setFormula(funcName);
      mSortOrder = sortOrder;
      if ("number".equals(fldType) || "date".equals(fldType))
      {
        mFieldType = fldType;
      }
      else
      {
        sLog.warning("Unsupported data type: " + fldType);
        sLog.warning("Default data type text has been used.");
      }

    }

    public void setNodeLabel(String nodeLabel)
    {
      mNodeLabel = nodeLabel;
    }

    public String getNodeLabel()
    {
      return mNodeLabel;
    }

    public void setFormulaNode(XMLElement formulaNode)
    {
      mFormulaNode = formulaNode;
    }

    public XMLElement getFormulaNode()
    {
      return mFormulaNode;
    }

    public boolean isFreeFormula()
    {
      return mXDOData.isFreeFormula();
    }

    public boolean isCumSum()
    {
      return mXDOData.isCumSum();
    }

    /**
     * getFuncName and getFormula below both return the same stored formula string.
     */
    public String getFuncName()
    {
      return mXDOData.getFormula();
    }

    public String getFormula()
    {
      return mXDOData.getFormula();
    }

    public String getFieldPath()
    {
      return mXDOData.getFieldPath();
    }

    /**
     * Returns the last path step, for example "/DATA/ROW/AMOUNT" gives "AMOUNT"; a path with no
     * slash is returned unchanged.
     */
    public String getLeafField()
    {
      String leaf = mXDOData.getFieldPath();
      int lastInd = leaf.lastIndexOf("/");
      if (lastInd > -1)
        return leaf.substring(lastInd + 1);
      else
        return leaf;
    }

    public String toString()
    {
      String str = "\nFunction:   " + mXDOData.getFormula();
      str += ("\nPath Field: " + mXDOData.getFieldPath());

      return str;
    }
  }

  /**
   * One grouping level for a row or column axis: the repeat node, the context path the group is
   * drawn from, the relative group-by expression, the bound field and its sort settings.
   */
  class DimensionInfo
  {
    XDOElement mDimNode;
    String mPath;
    String mFieldName;
    String mFieldPath;
    String mGroupBy;
    boolean bForRow;
    String mSortOrder;
    String mFieldType;

    /**
     * The axis comes from the parent's type: an XDOColLabels or XDOColumn parent makes a column
     * dimension, and any other parent a row dimension. When the repeat node has no select, the
     * context path is the binding select up to its last slash. For example, binding "/D/R/REGION"
     * gives path "/D/R" and field name "REGION".
     */
    public DimensionInfo(XDOElement parent, XDOElement dimNode,
                         XDOElement binding, Map<String, String> fieldTypeMap)
    {
      bForRow = !(parent instanceof XDOColLabels) &&
                !(parent instanceof XDOColumn);
      String path = dimNode.getAttribute("select");
      mSortOrder = binding.getAttribute("sortOrder");
      String bindSelect = binding.getAttribute("select");
      mFieldPath = binding.getAttribute("select");
      int ind = bindSelect.lastIndexOf("/");
      mFieldName = bindSelect.substring(ind + 1);
      if (path == null || path.length() == 0)
        path = bindSelect.substring(0, ind);
      // The type lookup uses the full binding select as its key; a field absent from the map gets
      // an empty type, which later becomes the data-type of any generated sort.
      String fldType = fieldTypeMap.get(bindSelect);
      mFieldType = fldType == null ? "" : XDOUtil.getMappedDataType(fldType);

      // Inconsistent paths only log a warning; construction goes on, and the group-by is still
      // derived from whatever the two paths hold.
      if (path == null || bindSelect == null ||
          bindSelect.length() <= path.length())
      {
        sLog.warning("Incorrect dimension paths: " + path + ", " + bindSelect);
      }
      // The group-by is "." prefixed to the result of XDOUtil.pathMinus on the binding select and
      // the context path. The grouping builders use it as a group-by expression relative to each
      // grouped item.
      String groupBy = "." + XDOUtil.pathMinus(bindSelect, path);

      mDimNode = dimNode;
      mPath = path;
      mGroupBy = groupBy;
    }

    public String getFieldType()
    {
      return mFieldType;
    }

    public XDOElement getDimensionNode()
    {
      return mDimNode;
    }

    public String getSelect()
    {
      return mPath;
    }

    public String getFieldName()
    {
      return mFieldName;
    }

    public String getFieldPath()
    {
      return mFieldPath;
    }

    public String getGroupBy()
    {
      return mGroupBy;
    }

    /**
     * Any non-empty sortOrder attribute turns on sorting for this level; its value is emitted as
     * the xsl:sort order.
     */
    public boolean needSort()
    {
      return mSortOrder != null && mSortOrder.length() > 0;
    }

    public String getSortOrder()
    {
      return mSortOrder;
    }

    public boolean isForRow()
    {
      return bForRow;
    }

    public String toString()
    {
      String str = "Select = " + mPath + ", ";
      str += (" groupBy " + mGroupBy);
      return str;
    }
  }

  /**
   * Dimension lists in the order bindings were added. Index 0 is the outermost grouping level, and
   * the get*Dimension* accessors index into these lists.
   */
  List<DimensionInfo> mRowDimInfo = new ArrayList<DimensionInfo>();
  List<DimensionInfo> mColDimInfo = new ArrayList<DimensionInfo>();
  ;
  /**
   * Measures in document order; a measure's index j picks Chart.MEASURE_MEMBER[j] in generated
   * tuples.
   */
  List<MeasureInfo> mMeasureInfo = new ArrayList<MeasureInfo>();
  ;
  IResultNodeFactory mFactory = null;
  String[] mDimVars =
  {
    "$var_0", "$var_1", "$var_2", "$var_3",
  };
  /**
   * Tuple member paths indexed by column-dimension position. makePredict pairs each column
   * group-by with one of them, so at most eight column dimensions can be matched.
   */
  String[] mDimPaths = new String[]
  {
    "$tuple/first", "$tuple/second", "$tuple/third", "$tuple/fourth",
    "$tuple/fifth", "$tuple/sixth", "$tuple/seventh", "$tuple/eighth"
  };

  /**
   * Same member names as mDimPaths but relative to current(), used by makeNodeSetPredict inside a
   * for-each over tuples.
   */
  String[] mPredPaths = new String[]
  {
    "current()/first", "current()/second", "current()/third",
    "current()/fourth", "current()/fifth", "current()/sixth",
    "current()/seventh", "current()/eighth",
  };

  /**
   * Maps a context variable name or path to the variable reference that stands for it.
   * initContextVariable records "$ctxSet", and pathContainmentDifference reads it to build
   * parent-relative selects.
   */
  protected Map<String, String> mCtxVarMap = new HashMap();
  protected List<XDOElement> mRowRepeaters = new ArrayList();
  protected List<XDOElement> mColRepeaters = new ArrayList();
  /**
   * Filled by init; applyDecorProperties copies only Property keys found in this set onto the
   * target element.
   */
  protected Set<String> mDecorPrpKeys = null;
  /**
   * Set by setCommonPath; it may carry a trailing "[...]" filter predicate, which
   * attachCommonPredicate and getGroupContextPath compare against.
   */
  private String mCommonParentPath = null;
  protected XDODataUtility mDf = null;
  protected XDODataUtility mRowDf = null;
  protected XDODataUtility mColDf = null;
  protected XDODataUtility mMeasureDf = null;
  protected RepeaterHelper mRepeaterHelper = null;

  /**
   * Per-level variable names for row loops; getVarNameAt hands these out for registered row
   * repeaters.
   */
  protected String[] rowLoopVars =
  {
    "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8"
  };
  protected String[] rowSums =
  {
    "RSum1", "RSum2", "RSum3", "RSum4", "RSum5", "RSum6", "RSum7", "RSum8"
  };
  protected String[] rowSpans =
  {
    "RSpan1", "RSpan2", "RSpan3", "RSpan4", "RSpan5", "RSpan6", "RSpan7",
    "RSpan8"
  };
  protected String[] rBndCnts =
  {
    "rbCnt_1", "rbCnt_2", "rbCnt_3", "rbCnt_4", "rbCnt_5", "rbCnt_6",
    "rbCnt_7", "rbCnt_8"
  };
  protected String[] colSums =
  {
    "CSum1", "CSum2", "CSum3", "CSum4", "CSum5", "CSum6", "CSum7", "CSum8"
  };
  protected String[] colSpans =
  {
    "CSpan1", "CSpan2", "CSpan3", "CSpan4", "CSpan5", "CSpan6", "CSpan7",
    "CSpan8"
  };
  protected String[] cBndCnts =
  {
    "cbCnt_1", "cbCnt_2", "cbCnt_3", "cbCnt_4", "cbCnt_5", "cbCnt_6",
    "cbCnt_7", "cbCnt_8"
  };
  /**
   * Per-level defaults that populateProperties overwrites from the row, column and measure format
   * holders, up to eight levels each.
   */
  protected String[] colFontSize =
  {
    "8pt", "8pt", "8pt", "8pt", "8pt", "8pt", "8pt", "8pt"
  };
  protected String[] rowFontSize =
  {
    "8pt", "8pt", "8pt", "8pt", "8pt", "8pt", "8pt", "8pt"
  };
  protected String[] measureFontSize =
  {
    "8pt", "8pt", "8pt", "8pt", "8pt", "8pt", "8pt", "8pt"
  };
  protected String[] color =
  {
    "#000000", "#000000", "#000000", "#000000", "#000000", "#000000",
    "#000000", "#000000"
  };
  protected String[] bg_color =
  {
    "#E4EAF4", "#E4EAF4", "#E4EAF4", "#E4EAF4", "#E4EAF4", "#E4EAF4",
    "#E4EAF4", "#E4EAF4"
  };
  protected String[] rowLabelWidth =
  {
    "75.0px", "75.0px", "75.0px", "75.0px", "75.0px", "75.0px", "75.0px",
    "75.0px"
  };
  public boolean hasValidRows = false;
  protected boolean hasValidCols = false;
  protected boolean hasValidDataValues = false;
  /**
   * Row and column count values default to "1"; the three-argument constructor and
   * setColumnCnt/setRowCnt replace them.
   */
  String colCntVarKey = "colCntVarKey";
  String colCntValue = "1";
  String rowCntVarKey = "rowCntVarKey";
  String rowCntValue = "1";
  String mAltRowColor = null;
  XDOElement mRowRepeater = null;
  XDOElement mColRepeater = null;
  Element mVar_CSUM = null;
  Element mValOf_set_CSUM = null;
  Element mForEachGroup_COL = null;
  Element mVar_CCnt = null;
  int mNumCols = 0;
  int mNumRows = 0;
  int mNumMeasures = 0;
  List mColPahs = new ArrayList();
  XslForEachGroup mGroup = null;
  /**
   * TreeMaps keyed by level number, filled by addPropertyMapAt and read by getPropertyMapAt, so
   * iteration would follow level order.
   */
  Map<Integer, Map<String, String>> mColPrpMap =
    new TreeMap<Integer, Map<String, String>>();
  Map<Integer, Map<String, String>> mRowPrpMap =
    new TreeMap<Integer, Map<String, String>>();
  String mGlobalFontSize = "10pt";
  protected String mHeight = "80%";
  protected String mWidth = "80%";
  protected String mBorder = "1.0px solid #777777";
  /**
   * Variable names that addFieldVariable gives to the group-by variable it appends inside a cloned
   * row or column repeater, chosen by level index.
   */
  protected String[] mBndRowFlds =
  {
    "rf1", "rf2", "rf3", "rf4", "rf5", "rf6", "rf7", "rf8"
  };
  protected String[] mBndColFlds =
  {
    "cf1", "cf2", "cf3", "cf4", "cf5", "cf6", "cf7", "cf8"
  };
  protected String mCellPadStart = "1.0pt";
  protected String mCellPadEnd = "1.0pt";
  protected String mCellPadTop = "0.0pt";
  protected String mCellPadBottom = "0.0pt";
  protected String mDefaultColumnWidth = "100px";

  /**
   * Fixes the decoration property keys that applyDecorProperties may copy onto target elements;
   * both constructors call it.
   */
  private void init()
  {
    mDecorPrpKeys = new HashSet<String>();
    mDecorPrpKeys.add("width");
    mDecorPrpKeys.add("height");
    mDecorPrpKeys.add("margin");
    mDecorPrpKeys.add("border-top");
    mDecorPrpKeys.add("border-bottom");
    mDecorPrpKeys.add("border-left");
    mDecorPrpKeys.add("border-right");
    mDecorPrpKeys.add("summary");
  }


  /**
   * This constructor stores the factory as mFactory, whereas the three-argument constructor stores
   * it as mXslNodeFactory.
   */
  public NodeHelper(IResultNodeFactory factory)
  {
    super(factory);
    init();
    mFactory = factory;
  }

  public boolean needBaseTuple()
  {
    return mNeedBaseTuple;
  }

  public void setLengthScalor(double scalor)
  {
    mLengthScalor = scalor;
  }

  public double getLengthScalor()
  {
    return mLengthScalor;
  }

  public String getAltRowColor()
  {
    return mAltRowColor;
  }

  public void addCtxVar(String key, String val)
  {
    mCtxVarMap.put(key, val);
  }

  public String getCtxVar(String key)
  {
    return mCtxVarMap.get(key);
  }

  /**
   * Joins filters with " and ", for example "a>1" then "b<2" gives "a>1 and b<2"; a null or empty
   * existing filter is simply replaced.
   */
  public void addNodeFilter(String filter)
  {
    if (mNodeFilter == null || mNodeFilter.length() <= 0)
    {
      mNodeFilter = filter;
    }
    else
    {
      mNodeFilter += (" and " + filter);
    }
  }

  public String getTupleDimentionPathAt(int i)
  {
    return mDimPaths[i];
  }

  /**
   * Builds a predicate that matches grouped items to the current tuple's column values. For two
   * column dimensions with group-bys g0 and g1 it yields "[g0=$tuple/first and g1=$tuple/second]";
   * with no column dimensions it returns "".
   */
  public String makePredict()
  {
    int colDim = getColumnDimension();
    String predict = colDim == 0 ? "" : "[";
    for (int i = 0; i < colDim; ++i)
    {
      String fld = getColumnDimensionGroupBy(i);
      predict += (fld + "=" + mDimPaths[i]);
      if (i == colDim - 1)
      {
        predict += "]";
      }
      else
      {
        predict += " and ";
      }
    }
    return predict;
  }

  /**
   * Same construction as makePredict but compares against current()/first and so on, for use
   * inside a for-each whose context node is a tuple; makeTuplesForEach uses it.
   */
  private String makeNodeSetPredict()
  {
    int colDim = getColumnDimension();
    String predict = colDim == 0 ? "" : "[";
    for (int i = 0; i < colDim; ++i)
    {
      String fld = getColumnDimensionGroupBy(i);
      predict += (fld + "=" + mPredPaths[i]);
      if (i == colDim - 1)
      {
        predict += "]";
      }
      else
      {
        predict += " and ";
      }
    }
    return predict;
  }

  /**
   * Seeds the initial row and column count values. The factory goes to mXslNodeFactory only, so
   * mFactory stays null until setFactory is called.
   */
  public NodeHelper(IResultNodeFactory factory, String initRowCnt,
                    String initColCnt)
  {
    super(factory);
    init();
    colCntValue = initColCnt;
    rowCntValue = initRowCnt;
    mXslNodeFactory = factory;
  }

  public void setRepeaterHelper(RepeaterHelper rh)
  {
    mRepeaterHelper = rh;
  }

  public RepeaterHelper getRepeaterHelper()
  {
    return mRepeaterHelper;
  }

  public XDODataUtility getRowProperties()
  {
    return mRowDf;
  }

  public XDODataUtility getColProperties()
  {
    return mColDf;
  }

  public XDODataUtility getMeasureProperties()
  {
    return mMeasureDf;
  }

  /**
   * Creates a fresh XDODataUtility and installs it in the slot chosen by mat_component before any
   * properties are read, so the slot is replaced even when the node has no properties. An unknown
   * component only logs a warning, and the new holder is then filled but stored nowhere.
   */
  public void initProperties(int mat_component, Set prpKeys, XDOElement node)
  {

    XDODataUtility df = new XDODataUtility();

    switch (mat_component)
    {
      case MATRIX_ROW:
        mRowDf = df;
        break;
      case MATRIX_COL:
        mColDf = df;
        break;
      case MATRIX_MEASURE:
        mMeasureDf = df;
        break;
      default:
        sLog.warning("Illegal input type: " + mat_component +
                     " is encountered!");
    }

    // Row and column settings are direct Property children of node. Measure settings come from the
    // Property children of node's first RowData child, and a measure node without RowData yields
    // no properties.
    NodeList properties = null;
    if (mat_component != MATRIX_MEASURE)
    {
      properties = node.getChildrenByTagName("Property");
    }
    else
    {
      NodeList chds = node.getChildrenByTagName("RowData");
      if (chds != null && chds.getLength() > 0)
      {
        properties = ((XDOElement)chds.item(0)).getChildrenByTagName("Property");
      }
    }

    if (properties == null || properties.getLength() <= 0)
      return;

    Map<String, String> formatMap = new HashMap();
    int len = properties.getLength();

    // Only keys listed in prpKeys are used. Keys that start with "format" and are longer than
    // seven characters, such as "formatType" or "formatMask", go to a separate map; other accepted
    // keys become plain properties.
    for (int i = 0; i < len; ++i)
    {
      XDOProperty prop = (XDOProperty)properties.item(i);
      String name = prop.getAttribute("key");
      String val = prop.getAttribute("value");
      if (prpKeys.contains(name))
      {
        if (name.length() > 7 && name.substring(0, 6).equals("format"))
        {
          formatMap.put(name, val);
        }
        else
        {
          df.addProperty(name, val);
        }
      }
    }

    if (formatMap.size() <= 0)
      return;

    int fsz = formatMap.size();
    // Data formatting is applied only when exactly three format keys were collected; any other
    // count logs a warning and leaves the holder without format settings.
    if (fsz != 3)
    {
      sLog.warning("The number of data formatting properties is not 3!");
    }
    else
    {
      Iterator it = formatMap.entrySet().iterator();
      String type = formatMap.get("formatType");
      String mask = formatMap.get("formatMask");
      String txt = "text";
      
      
      // A format type or mask of "text" means no conversion, so the method returns before any
      // format entry is applied.
      if(txt.equals(type) || txt.equals(mask)){
        return;
      }
          
        
      // Feeds each format entry to setDataFormat in map iteration order. The first one rejected
      // switches formatting off for the whole holder and stops the loop, so one bad entry cancels
      // the others.
      while (it.hasNext())
      {
        Map.Entry ent = (Map.Entry)it.next();
        String key = (String)ent.getKey();
        String val = (String)ent.getValue();
        if (!key.equals("text-align"))
        {
          if (!setDataFormat(df, key, val))
          {
            df.setNeedFormat(false);
            break;
          }
        }
      }
    }
  }

  public void setHasValidRows(boolean b)
  {
    hasValidRows = b;
  }

  public void setHasValidCols(boolean b)
  {
    hasValidCols = b;
  }

  public void setHasValidMeasures(boolean b)
  {
    hasValidDataValues = b;
  }

  public boolean hasValidRows()
  {
    return hasValidRows;
  }

  public boolean hasValidCols()
  {
    return hasValidCols;
  }

  public boolean hasValidMeasures()
  {
    return hasValidDataValues;
  }

  /**
   * Collects every Property key/value under node into a new map and stores it for the level,
   * replacing any earlier map at that level. A repeated key keeps the last value.
   */
  public void addPropertyMapAt(int level, XDOElement node, boolean isRow)
  {
    NodeList prps = node.getChildrenByTagName("Property");
    Map<String, String> prpMap = new HashMap();
    int len = prps.getLength();
    for (int i = 0; i < len; ++i)
    {
      Element elem = (Element)prps.item(i);
      String key = elem.getAttribute("key");
      String val = elem.getAttribute("value");
      prpMap.put(key, val);
    }
    if (!isRow)
    {
      mColPrpMap.put(new Integer(level), prpMap);
    }
    else
    {
      mRowPrpMap.put(new Integer(level), prpMap);
    }
  }

  /**
   * Returns null when no map was recorded for the level on that axis.
   */
  public Map getPropertyMapAt(int level, boolean isRow)
  {
    Map m = isRow ? mRowPrpMap : mColPrpMap;
    return (Map)m.get(new Integer(level));
  }

  /**
   * Copies each entry as an attribute on node, overwriting existing attributes of the same name; a
   * null map or node does nothing.
   */
  public void applyProperties(Map prpMap, Element node)
  {
    if (prpMap == null || node == null)
      return;
    Iterator it = prpMap.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry ent = (Map.Entry)it.next();
      node.setAttribute((String)ent.getKey(), (String)ent.getValue());
    }
  }

  public void setGlobalFontSize(String size)
  {
    mGlobalFontSize = size;
  }

  public String getGlobalFontSize()
  {
    return mGlobalFontSize;
  }

  public void setXslNodeFactory(IResultNodeFactory factory)
  {
    mXslNodeFactory = factory;
  }

  public String getCommonPath()
  {
    return mCommonParentPath;
  }

  /**
   * Rewrites a path whose parent equals the common path so that it reads from the current group,
   * for example common "/D/R" and currPath "/D/R/AMT" give "current-group()/AMT". Other paths, or
   * a common path that carries a filter predicate, leave currPath unchanged.
   */
  public String getGroupContextPath(String currPath)
  {
    String ctxPath = null;
    if (currPath == null || currPath.length() == 0)
    {
      sLog.warning("currPath is invalid input for getGroupContextPath()!");
      return null;
    }
    String pnt = parentPath(currPath);
    if (mCommonParentPath != null && mCommonParentPath.equals(pnt))
    {
      ctxPath = "current-group()/" + getPathEnd(currPath);
    }
    else
    {
      ctxPath = currPath;
    }
    return ctxPath;
  }

  public void setSharedNodeFactory(IResultNodeFactory factory)
  {
    mSharedNodeFactory = factory;
  }

  public void setFoNodeFactory(IResultNodeFactory factory)
  {
    mFoNodeFactory = factory;
  }

  public void setGroupContext(XslForEachGroup group)
  {
    mGroup = group;
  }

  public String getRowFieldVarAt(int i)
  {
    return mBndRowFlds[i];
  }

  public XslForEachGroup getGroupContext()
  {
    return mGroup;
  }

  public abstract int getHelperType();

  /**
   * Returns the text after the last slash, or the whole string when there is no slash, since
   * lastIndexOf gives -1 and the substring then starts at 0.
   */
  public static String getPathEnd(String path)
  {
    return path.substring(1 + path.lastIndexOf("/"));
  }

  /**
   * Precondition: path must contain a slash; the result excludes the slash itself, so "/D/R/AMT"
   * gives "/D/R".
   */
  public static String parentPath(String path)
  {
    return path.substring(0, path.lastIndexOf("/"));
  }


  public void setColumnCnt(String colCnt)
  {
    colCntValue = colCnt;
  }

  public void setRowCnt(String rowCnt)
  {
    rowCntValue = rowCnt;
  }

  public String getColumnCnt()
  {
    return colCntValue;
  }

  public String getRowCnt()
  {
    return rowCntValue;
  }

  public void setRowRepeater(XDOElement repeater)
  {
    mRowRepeater = repeater;
  }

  public void setColRepeater(XDOElement repeater)
  {
    mColRepeater = repeater;
  }

  public XDOElement getCachedRowRepeater()
  {
    return mRowRepeater;
  }

  public XDOElement getCachedColumnRepeater()
  {
    return mColRepeater;
  }

  /**
   * Appends, as the repeater's last child, a variable named rf<n> or cf<n> for the given
   * zero-based level, whose select copies the repeater's own group-by expression.
   */
  public void addFieldVariable(XDOElement repeater, int index, boolean isRow)
  {
    XDOElement fldVar = mXslNodeFactory.createElement("variable");
    String[] fields = isRow ? mBndRowFlds : mBndColFlds;
    fldVar.setAttribute("name", fields[index]);
    String sel = repeater.getAttribute("group-by");
    fldVar.setAttribute("select", sel);
    repeater.appendChild(fldVar);
  }

  /**
   * Deep-clones the cached row repeater and adds its field variable, so the cached original is
   * never changed; returns null if no row repeater was cached.
   */
  public XDOElement getCloneOfRowRepeater(int index)
  {

    if (mRowRepeater == null)
      return null;
    XDOElement repeater = deepCloneXslNode(mRowRepeater);
    addFieldVariable(repeater, index, true);
    return repeater;
  }

  /**
   * Unlike the row version, this clone gets no field variable.
   */
  public XDOElement getCloneOfColumnRepeater()
  {
    return deepCloneXslNode(mColRepeater);
  }

  public String getDefaultColumnWidth()
  {
    return mDefaultColumnWidth;
  }

  public void setDefaultColumnWidth(String val)
  {
    mDefaultColumnWidth = val;
  }

  public String getCellPaddingStart()
  {
    return mCellPadStart;
  }

  public void setCellPaddingStart(String val)
  {
    mCellPadStart = val;
  }

  public String getCellPaddingEnd()
  {
    return mCellPadEnd;
  }

  public void setCellPaddingEnd(String val)
  {
    mCellPadEnd = val;
  }

  public String getCellPaddingTop()
  {
    return mCellPadTop;
  }

  public void setCellPaddingTop(String val)
  {
    mCellPadTop = val;
  }

  public String getCellPaddingBottom()
  {
    return mCellPadBottom;
  }

  public void setCellPaddingBottom(String val)
  {
    mCellPadBottom = val;
  }

  public String getBorder()
  {
    return mBorder;
  }

  public void setBorder(String borderDecor)
  {
    mBorder = borderDecor;
  }

  /**
   * Wraps an xsl:value-of of path in a shared-model Cell; xslFactory must be an XslNodeFactory
   * because of the cast.
   */
  public XDOElement makeDataCell(IResultNodeFactory sharedFactory,
                                 IResultNodeFactory xslFactory, String path)
  {
    XDOElement dataCell = sharedFactory.createElement("Cell");
    XDOElement elem =
      ((XslNodeFactory)xslFactory).createElementWithSelect("value-of",
                                                                       path);
    dataCell.appendChild(elem);
    return dataCell;
  }

  public XDOElement makeDataLabel(IResultNodeFactory sharedFactory,
                                  IResultNodeFactory xslFactory, String path)
  {
    XDOElement label = sharedFactory.createElement("Label");
    XDOElement elem =
      ((XslNodeFactory)xslFactory).createElementWithSelect("value-of",
                                                                       path);
    label.appendChild(elem);
    return label;
  }

  /**
   * Always names the variable "cols", which makeSimpleForEachWithSort and makeForEach then select
   * as "$cols".
   */
  public XDOElement makeDistinctValues(XslNodeFactory xslFac, String path)
  {
    String sel = "xdoxslt:distinct_values(" + path + ")";
    return xslFac.createVariableWithNameAndSelect("cols", sel);
  }

  /**
   * The sort on "." orders the iterated values by their own string value.
   */
  public XDOElement makeSimpleForEachWithSort(XslNodeFactory xslFac,
                                              String selVarName)
  {
    XDOElement forEach =
      xslFac.createElementWithSelect("for-each", selVarName);
    XDOElement sort =
      xslFac.createElementWithSelect("sort", ".");
    forEach.appendChild(sort);
    return forEach;
  }

  /**
   * Loops over the sorted distinct values in $cols. When dataField is given, cf1 holds the current
   * value and ArgVar1 selects the matching data, for example setName "rows", bindField "YEAR" and
   * dataField "/D/R/AMT" give "$rows[YEAR=$cf1]/AMT". A setName that starts with "/" or is
   * current() or current-group() is used as is, without a "$" prefix.
   */
  public XDOElement makeForEach(XslNodeFactory xslFac, Element parentNode,
                                String setName, String bindField,
                                String dataField)
  {
    XDOElement forEach = makeSimpleForEachWithSort(xslFac, "$cols");
    parentNode.appendChild(forEach);
    if (dataField != null)
    {
      forEach.appendChild(xslFac.createVariableWithNameAndSelect("cf1", "."));
      String dfld = getPathEnd(dataField);
      String tmp = setName;
      if (!setName.substring(0, 1).equals("/") && !tmp.equals("current()") &&
          !tmp.equals("current-group()"))
      {
        tmp = "$" + tmp;
      }

      String dset = tmp + "[" + bindField + "=$cf1]/" + dfld;
      forEach.appendChild(xslFac.createVariableWithNameAndSelect("ArgVar1",
                                                                 dset));
    }
    return forEach;
  }

  /**
   * Outputs the aggregate of $ArgVar1 under data and then appends data to loop. An average is
   * wrapped in an if on count(...)!=0, so an empty argument set produces no output rather than an
   * average over nothing.
   */
  public void appendLoopData(XslNodeFactory xslFac, Element loop, Element data,
                             String func)
  {
    String argName = "$ArgVar1";
    String func1 = getFunction(func, argName, false);
    XDOElement elm = xslFac.createValueOfElement(func1, false);
    XDOElement tmpData = elm;
    if (func.equals("average"))
    {
      tmpData =
          xslFac.createIfElementWithTestAndChild("count(" + argName + ")!=0",
                                                 elm);
    }
    data.appendChild(tmpData);
    loop.appendChild(data);
  }

  public void addRowRepeater(XDOElement repeater)
  {
    mRowRepeaters.add(repeater);
  }

  /**
   * The bound is the number of row repeaters registered through addRowRepeater, not the name array
   * length; an out-of-range index logs a severe message and returns null.
   */
  public String getVarNameAt(int index)
  {
    if (index >= mRowRepeaters.size() || index < 0)
    {
      sLog.severe("Index = " + index + " Out of range!");
      return null;
    }
    return rowLoopVars[index];
  }

  /**
   * Stores the common path and, when filters are given, appends a predicate built from them. Each
   * key is cut to its last step, so {"/D/R/REGION": "East"} on "/D/R" gives
   * "/D/R[.//REGION='East']". Multiple entries are joined with " and " in map iteration order.
   * With no filters mPredicate keeps its previous value.
   */
  public void setCommonPath(String path, Map filterMap)
  {
    mCommonParentPath = path;
    if (filterMap == null || filterMap.size() <= 0)
      return;

    Iterator it = filterMap.entrySet().iterator();
    String pred = "[";
    while (it.hasNext())
    {
      Map.Entry ent = (Map.Entry)it.next();
      String k = (String)ent.getKey();
      k = BaseNodeHelper.getPathEnd(k);
      String v = (String)ent.getValue();
      if (pred.length() > 1)
      {
        pred += " and ";
      }
      pred += (".//" + k + "='" + v + "'");
    }
    mCommonParentPath += (pred + "]");
    mPredicate = pred + "]";
  }

  String mPredicate = null;

  public String getPredicate()
  {
    return mPredicate;
  }
  
  protected String[] posVars = 
  {
    "Pos1", "Pos2", "Pos3", "Pos4", "Pos5", "Pos6", "Pos7", "Pos8"
  };

  /**
   * Precondition: setCommonPath has run. If the common path has a predicate at position ind and
   * tgtPath shares the first ind characters, the filtered common path replaces that prefix. For
   * example common "/D/R[.//X='a']" (ind 4) and "/D/R/AMT" give "/D/R[.//X='a']/AMT"; otherwise
   * tgtPath is returned unchanged.
   */
  public String attachCommonPredicate(String tgtPath)
  {
    String tmpPath = tgtPath;
    int ind = mCommonParentPath.indexOf('[');
    
    if (ind > 0 &&
        mCommonParentPath.substring(0, ind).equals(tgtPath.substring(0, ind)))
    {
      tmpPath = mCommonParentPath + tgtPath.substring(ind);
    }
    return tmpPath;
  }

  /**
   * A null function name yields an empty fo:inline. Otherwise the inline holds a value-of of the
   * aggregate over argName, and an average is guarded by an if on a non-zero count so empty sets
   * print nothing.
   */
  public XDOElement makeFormattedInlineElement(String funcName, String argName,
                                               XDODataUtility df)
  {
    if (funcName == null)
    {
      return mFoNodeFactory.createElement("inline");
    }


    String func =
      getFunction(funcName, argName, false);

    XslNodeFactory xslNodeFactory = (XslNodeFactory)mXslNodeFactory;
    XDOElement elm =
      xslNodeFactory.createElementWithSelect("value-of", func);

    XDOElement tmpData = elm;
    if (funcName.equals("average"))
    {
      tmpData =
          xslNodeFactory.createIfElementWithTestAndChild("count(" + argName +
                                                         ")!=0", elm);
    }


    XDOElement inline =
      mFoNodeFactory.createElement("inline");

    boolean bFormattingOff = true;

    if (bFormattingOff || df == null || !df.needFormat())
    {
      inline.appendChild(tmpData);
    }
    else
    {
      dataFormatting(mXslNodeFactory, df, inline, tmpData);
    }
    // The font size comes from df and falls back to the global size; a null df leaves font-size
    // unset.
    if (df != null)
    {
      String fz = df.getFontSize();
      if (fz == null)
        fz = getGlobalFontSize();
      inline.setAttribute("font-size", fz);
    }
    return inline;
  }

  public void setDataFormatAndStyle(XDODataUtility df)
  {
    mDf = df;
  }

  public XDODataUtility getDataFormatAndStyle()
  {
    return mDf;
  }

  /**
   * Declares $cols as the distinct values of the first column path. When a common path exists, the
   * path is first made relative to the current group through getGroupContextPath.
   */
  public void makeColsChildVariable(XDOElement parent, XslNodeFactory xslFac)
  {

    String commonPath = getCommonPath();
    String str = null;
    if (commonPath == null)
    {
      commonPath = getColumnPathAt(0);
    }
    else
    {
      commonPath = getGroupContextPath(getColumnPathAt(0));
    }

    str = "xdoxslt:distinct_values(" + commonPath + ")";
    XDOElement var = xslFac.createElementWithSelect("variable", str);
    var.setAttribute("name", "cols");
    parent.appendChild(var);
  }

  /**
   * Copies the format holders' values into the per-level arrays, so the matching holder must be
   * set whenever its count is above zero, and no count may exceed eight. color and bg_color are
   * shared by rows and columns, so the column loop, which runs second, wins at indexes both cover.
   */
  public void populateProperties(int ncol, int nrow, int nmeasure)
  {
    mNumCols = ncol;
    mNumRows = nrow;
    mNumMeasures = nmeasure;
    for (int i = 0; i < mNumRows; ++i)
    {
      rowFontSize[i] = mRowDf.getFontSize();
      color[i] = mRowDf.getColor();
      bg_color[i] = mRowDf.getColor();
      rowLabelWidth[i] = mRowDf.getWidth();
    }
    for (int i = 0; i < mNumCols; ++i)
    {
      colFontSize[i] = mColDf.getFontSize();
      color[i] = mColDf.getColor();
      bg_color[i] = mColDf.getColor();
    }
    for (int i = 0; i < mNumMeasures; ++i)
    {
      measureFontSize[i] = mMeasureDf.getFontSize();
    }
  }

  /**
   * Each source Property is handled in one way only: "filter" replaces the node filter,
   * "altRowColor" is cached for getAltRowColor, keys in the decoration set become attributes on
   * tgt, and all other keys are ignored.
   */
  public void applyDecorProperties(XMLElement src, XMLElement tgt)
  {
    NodeList prps = src.getChildrenByTagName("Property");

    if (prps == null || prps.getLength() <= 0)
    {
      return;
    }

    int len = prps.getLength();
    for (int i = 0; i < len; ++i)
    {
      XDOProperty prop = (XDOProperty)prps.item(i);
      String name = prop.getAttribute("key");
      String val = prop.getAttribute("value");
      if ("filter".equals(name))
      {
        setNodeFilter(val);
      }
      else if ("altRowColor".equals(name))
      {
        mAltRowColor = val;
      }
      else if (mDecorPrpKeys.contains(name))
      {
        tgt.setAttribute(name, val);
      }
    }
  }

  /**
   * Gathers column selects, row selects and measure field paths, in that order and empty ones
   * included, and lets XDOUtil.extractMaximalPath derive the path they share.
   */
  public String getMaximalCommonPath(RepeaterHelper rh)
  {
    List<String> pathList = new ArrayList();

    Iterator it = mColDimInfo.iterator();
    while (it.hasNext())
    {
      DimensionInfo obj = (DimensionInfo)it.next();
      pathList.add(obj.getSelect());
    }

    it = mRowDimInfo.iterator();
    while (it.hasNext())
    {
      DimensionInfo obj = (DimensionInfo)it.next();
      pathList.add(obj.getSelect());
    }

    it = mMeasureInfo.iterator();
    while (it.hasNext())
    {
      MeasureInfo obj = (MeasureInfo)it.next();
      String path = obj.getFieldPath();
      pathList.add(path);
    }
    return XDOUtil.extractMaximalPath(pathList);
  }

  /**
   * A name that does not start with "$", "/" or ".//" is turned into a variable reference, so
   * "rows" becomes "$rows", and any filter predicate built for ctxNode is appended. The original
   * name is then registered against "$ctxSet", which is what pathContainmentDifference later uses
   * for it.
   */
  public void initContextVariable(XDOElement ctxVar, String varName,
                                  XDOElement ctxNode,
                                  Map<String, String> fieldTypeMap)
  {

    if (ctxVar == null || varName == null || varName.length() <= 0)
    {
      sLog.warning("Invalid context variable or its name!");
      return;
    }
    String var = varName;
    
    if (var.charAt(0) != '$' && var.charAt(0) != '/' && !var.startsWith(".//"))
      var = "$" + var;
    String pred =
      XDOFilterHelper.createFilterPredict(ctxNode, var, fieldTypeMap);
    
    if (pred != null && pred.length() > 0)
      var += pred;
    ctxVar.setAttribute("select", var);
    addCtxVar(varName, "$ctxSet");
  }

  /**
   * Expresses path1 relative to path2. When either is null the other is returned, and two nulls
   * give null.
   */
  public String pathContainmentDifference(String path1, String path2)
  {
    if (path1 == null || path2 == null)
    {
      if (path1 == null)
        return path2;
      if (path2 == null)
        return path1;
    }
    int len = path2.length();
    int plen = parentPath(path2).length();
    // path1 must reach past path2's parent. When path1 is longer than plen but shorter than len,
    // only the parent comparison below applies.
    if (path1.length() <= plen)
      return null;
    // When path1 extends path2 the result is context-relative, for example path2 "/D/R" and path1
    // "/D/R/AMT" give "./AMT". When only the parent prefix matches, the select climbs one level
    // from path2's context variable: path1 "/D/S/X" gives "./parent::* //S/X" with the default
    // ".".
    if (path1.length() >= len &&
        path1.substring(0, len).equals(path2.substring(0, len)))
    {
      return "." + path1.substring(len);
    }
    else if (path1.substring(0, plen).equals(path2.substring(0, plen)))
    {
      String v = mCtxVarMap.get(path2);
      if (v == null || v.length() == 0)
        v = ".";
      else if (v.charAt(0) != '$')
        v = "$" + v;
      return v + "/parent::* /" + path1.substring(plen);
    }
    return null;
  }


  /**
   * Row or column placement follows the parent node's type, and the field type comes from the
   * field type map.
   */
  public void addDimensionalInfo(XDOElement parent, XDOElement dimNode,
                                 XDOElement binding)
  {

    DimensionInfo dimInfo =
      new DimensionInfo(parent, dimNode, binding, getFieldTypeMap());
    if (dimInfo.isForRow())
    {
      mRowDimInfo.add(dimInfo);
    }
    else
    {
      mColDimInfo.add(dimInfo);
    }
  }

  /**
   * The row accessors below return "", null or false when no row dimension exists; otherwise index
   * must be within the list.
   */
  public int getRowDimension()
  {
    return mRowDimInfo.size();
  }

  public XDORepeatWith getRowDimensionNode(int index)
  {
    if (getRowDimension() == 0)
    {
      return null;
    }
    DimensionInfo dim = mRowDimInfo.get(index);
    return (XDORepeatWith)dim.getDimensionNode();
  }

  public String getRowDimensionSelect(int index)
  {
    if (getRowDimension() == 0)
    {
      return "";
    }
    DimensionInfo dim = mRowDimInfo.get(index);
    return dim.getSelect();
  }

  public String getRowDimensionGroupBy(int index)
  {
    if (getRowDimension() == 0)
    {
      return "";
    }
    DimensionInfo dim = mRowDimInfo.get(index);
    return dim.getGroupBy();
  }

  public boolean needRowDimSort(int index)
  {
    if (getRowDimension() == 0)
    {
      return false;
    }
    DimensionInfo dim = mRowDimInfo.get(index);
    return dim.needSort();
  }

  /**
   * The column accessors mirror the row ones and give the same empty results when no column
   * dimension exists.
   */
  public XDORepeatWith getColumnDimensionNode(int index)
  {
    if (getColumnDimension() == 0)
    {
      return null;
    }
    DimensionInfo dim = mColDimInfo.get(index);
    return (XDORepeatWith)dim.getDimensionNode();
  }

  public int getColumnDimension()
  {
    return mColDimInfo.size();
  }

  public String getColumnDimensionSelect(int index)
  {
    if (getColumnDimension() == 0)
    {
      return "";
    }
    DimensionInfo dim = mColDimInfo.get(index);
    return dim.getSelect();

  }

  public String getColumnDimensionGroupBy(int index)
  {
    if (getColumnDimension() == 0)
    {
      return "";
    }
    DimensionInfo dim = mColDimInfo.get(index);
    return dim.getGroupBy();
  }

  public boolean needColDimSort(int index)
  {
    if (getColumnDimension() == 0)
    {
      return false;
    }
    DimensionInfo dim = mColDimInfo.get(index);
    return dim.needSort();
  }

  public int getNumMeasures()
  {
    return mMeasureInfo.size();
  }

  /**
   * Returns "" when there are no measures, and for a formula measure created without a field path.
   */
  public String getMeasureField(int index)
  {

    if (mMeasureInfo.size() == 0)
    {
      return "";
    }
    MeasureInfo mi = mMeasureInfo.get(index);
    return mi.getFieldPath();
  }


  /**
   * Accepts only row-label, column-label, column or row nodes. Every descendant binding with a
   * non-empty select becomes a dimension whose repeat node is the binding's parent, which must
   * therefore be an XDORepeatWith. For chart helpers, isRow decides only which chart path list
   * receives the select; the DimensionInfo axis still follows the parent's type.
   */
  public void populateDimensionInfo(XDOElement parent, boolean isRow)
  {
    if (!(parent instanceof XDORowLabels) &&
        !(parent instanceof XDOColLabels) &&
        !(parent instanceof XDOColumn) && !(parent instanceof XDORow))
    {
      sLog.warning("Input node must be either XDOColLabels or " +
                   "XDORowLabelsor XDOColumn!");
      return;
    }

    NodeList li = parent.getElementsByTagName("binding");
    int len = li != null ? li.getLength() : 0;

    for (int j = 0; j < len; ++j)
    {
      XDORepeatWith rept = (XDORepeatWith)(li.item(j).getParentNode());
      XDOElement binding = (XDOElement)li.item(j);
      String sel = binding.getAttribute("select");
      if (sel == null || sel.length() <= 0)
        continue;
      if (this instanceof ChartHelper)
      {
        if (isRow)
          ((ChartHelper)this).addRowPath(sel);
        else
          ((ChartHelper)this).addColPath(sel);
      }

      addDimensionalInfo(parent, rept, binding);
    }

  }

  /**
   * Helper type 120 reads measures from Field elements whose text is the field path, with the
   * function fixed at "sum". Other helpers read binding elements, taking formula, falling back to
   * funcSelect, plus select and sortOrder. For pie-style charts, a non-empty pie label text
   * overrides each measure label.
   */
  public void populateMeasureInfo(XDOElement dataValues)
  {
    if (!(dataValues instanceof XDODataValues))
    {
      sLog.warning("Input node must be XDODataValues!");
      return;
    }

    // helper type 120 is the crosstab helper
    boolean bIsCrosstab = getHelperType() == 120;
    String measureTag = bIsCrosstab ? "Field" : "binding";

    NodeList li = dataValues.getElementsByTagName(measureTag);
    int len = li != null ? li.getLength() : 0;

    for (int j = 0; j < len; ++j)
    {
      String func = "sum";
      String sel = null;
      XDOElement elem = (XDOElement)li.item(j);
      String label = elem.getAttribute("label");

      if (this instanceof ChartHelper)
      {
        ChartHelper ch = (ChartHelper)this;
        String ctype = ch.getChartType();
        String txt;
        if (ctype.equals("PIE") || ctype.equals("RING") ||
            ctype.equals("PIE_MULTI"))
        {
          if ((txt = ch.getPieLabelText()) != null && txt.length() > 0)
            label = txt;
        }
      }

      String sortOrder = "none";
      if (!bIsCrosstab)
      {
        XDOElement binding = elem;
        String order = binding.getAttribute("sortOrder");
        // Only "ascending" and "descending" are kept; anything else leaves "none".
        if ("ascending".equals(order) || "descending".equals(order))
        {
          sortOrder = order;
        }
        func = binding.getAttribute("formula");
        if (func == null || func.length() == 0)
        {
          func = binding.getAttribute("funcSelect");
        }

        sel = binding.getAttribute("select");
      }
      else
      {
        sel = elem.getText();
      }
      NodeList formulaNodes = elem.getChildrenByTagName("formula");
      boolean bUseFormula = formulaNodes != null && formulaNodes.getLength() > 0;

      // A measure is kept when it has a field path or a formula child; bindings with neither are
      // skipped.
      if ((sel != null && sel.length() > 0) || bUseFormula)
      {

        MeasureInfo mi = null;
        if (!bUseFormula)
        {
          String ftype = mFieldTypesMap.get(sel);
          mi = new MeasureInfo(sel, func, ftype, sortOrder);
        }
        else
        {
          if (bUseFormula)
          {
            // With a formula child, the function becomes "runningTotal" when runningTotal="true"
            // and "" otherwise. Chart helpers keep the field path, other helpers use an empty one,
            // and the type is forced to number.
            XMLElement formulaNode = (XMLElement)formulaNodes.item(0);
            String rt = formulaNode.getAttribute("runningTotal").equals("true") ?
                        "runningTotal" : "";
            func = rt;              
          }
          if (this instanceof ChartHelper)
          {
            mi = new MeasureInfo(sel,func,  "number", sortOrder);
          }
          else
          {
            mi = new MeasureInfo("",func, "number", sortOrder);
          }
         
        }
       
        if(label != null && label.length() > 0)
        mi.setNodeLabel(label);
        if(this instanceof ChartHelper){
            if(bUseFormula){
              mi.setFormulaNode((XMLElement)formulaNodes.item(0));
          }  
        }


        // Once any measure is a cumulative sum or running total, the flag stays set;
        // attachForEachDerivedTuple then adds the pos variable that running sums need.
        if (!mNeedBaseTuple && (mi.isCumSum() || "runningTotal".equals(func)))
        {
          mNeedBaseTuple = true;
        }
        mMeasureInfo.add(mi);
      }
    }
  }

  /**
   * Builds the tuple template from dim dimension members, each the first value of $var_k, followed
   * by one member per measure aggregating current-group()/leaf. Records the rank measure's 1-based
   * position, for example dim 1 with measures SALES and COST and rank URI ending "COST" gives 1 +
   * 1 + 1 = 3. Returns the stored index, which keeps its earlier value when no measure matches.
   */
  public int makeTuple(IResultNodeFactory xslNodeFactory, int dim)
  {
    int nMeasures = mMeasureInfo.size();

    XDODocument doc = xslNodeFactory.getDocumentNode();
    Element v, val;
    Element tuple = doc.createElement("tuple");

    for (int k = 0; k < dim; ++k)
    {
      v = doc.createElement(Chart.TUPLE_MEMBER[k]);
      val = xslNodeFactory.createElement("value-of");
      val.setAttribute("select", "$var_" + k + "[1]");
      v.appendChild(val);
      tuple.appendChild(v);
    }

    for (int j = 0; j < nMeasures; ++j)
    {
      MeasureInfo measure = mMeasureInfo.get(j);
      String fld = measure.getLeafField();
      if (mRankChartMeasure.endsWith(fld))
      {
        mRankChartMeasureIndex = dim + j + 1;
      }
      v = doc.createElement(Chart.MEASURE_MEMBER[j]);
      val = xslNodeFactory.createElement("value-of");
      String func = measure.getFormula();
      val.setAttribute("select", func + "(current-group()/" + fld + ")");
      v.appendChild(val);
      tuple.appendChild(v);
    }
    mTuple = tuple;
    return this.mRankChartMeasureIndex;
  }


  /**
   * Same tuple construction as makeTuple(factory, dim) with dim set to the column dimension count;
   * the rank index is updated but not returned.
   */
  public void makeTuple(IResultNodeFactory xslNodeFactory)
  {

    int colDim = mColDimInfo.size();
    int nMeasures = mMeasureInfo.size();
    int k, j;
    XDODocument doc = xslNodeFactory.getDocumentNode();
    Element v, val;
    Element tuple = doc.createElement("tuple");

    for (k = 0; k < colDim; ++k)
    {
      v = doc.createElement(Chart.TUPLE_MEMBER[k]);
      val = xslNodeFactory.createElement("value-of");
      val.setAttribute("select", "$var_" + k + "[1]");
      v.appendChild(val);
      tuple.appendChild(v);
    }

    for (j = 0; j < nMeasures; ++j)
    {
      MeasureInfo measure = mMeasureInfo.get(j);
      String fld = measure.getLeafField();
      if (mRankChartMeasure.endsWith(fld))
      {
        mRankChartMeasureIndex = colDim + j + 1;
      }
      v = doc.createElement(Chart.MEASURE_MEMBER[j]);
      val = xslNodeFactory.createElement("value-of");
      String func = measure.getFormula();
      val.setAttribute("select", func + "(current-group()/" + fld + ")");

      v.appendChild(val);
      tuple.appendChild(v);
    }
    mTuple = tuple;
  }

  /**
   * Needs at least one column dimension and a built mTuple, since the nested groups start at
   * column level 0 and end with the tuple.
   */
  public Element createTupleTree(IResultNodeFactory factory, XDOElement ctx,
                                 String varName)
  {
    Element tupleTree = factory.createElement("variable");
    tupleTree.setAttribute("name", varName);
    Element fg = makeForEachGroupForColumns(0, factory, ctx);
    tupleTree.appendChild(fg);
    return tupleTree;
  }

  public void attachTupleTree(IResultNodeFactory factory, Element parent,
                              XDOElement ctx, String varName)
  {
    Element tupleTree = factory.createElement("variable");
    tupleTree.setAttribute("name", varName);
    Element fg = makeForEachGroupForColumns(0, factory, ctx);
    tupleTree.appendChild(fg);
    parent.appendChild(tupleTree);
  }

  /**
   * A non-null selVar adds "0" to the variable name and is appended after the tuple tree. This
   * matches makeVariableForTopElements, which reads "$" + varName + "0/tuple".
   */
  public void attachTupleTree(IResultNodeFactory factory, Element parent,
                              XDOElement ctx,
                              Element selVar, String varName)
  {
    Element tupleTree = factory.createElement("variable");
    if (selVar != null)
      varName += "0";
    tupleTree.setAttribute("name", varName);
    Element fg = makeForEachGroupForColumns(0, factory, ctx);
    tupleTree.appendChild(fg);
    parent.appendChild(tupleTree);
    if (selVar != null)
      parent.appendChild(selVar);
  }

  /**
   * Returns null unless some filter uses top_n or bottom_n with a non-empty first value. For such
   * a filter the rank measure is set from the filter's column, a one-dimension tuple is rebuilt,
   * and a call to generateTopElements is wrapped in a variable. top_n sorts descending and
   * bottom_n ascending, and the data type defaults to number. With several such filters the
   * variable from the last one is returned.
   */
  public Element makeVariableForTopElements(Element reportItem,
                                            String startContext,
                                            String varName,
                                            XslTemplateFactory fac,
                                            XDOModelStateManager modelMgr)
  {
    List<Element> varList = null;
    NodeList filterList = XDOFilterHelper.getFilterList(reportItem);
    Element fTemp = null;
    Element xslVar = null;
    String currContext = startContext;
    if (filterList == null || filterList.getLength() <= 0)
      return xslVar;
    int fLen = filterList.getLength();
    Map<String, String> fldTypeMap = modelMgr.getFieldTypeMap();
    varList = (fLen > 0 ? new ArrayList() : null);
    for (int j = 0; j < fLen; ++j)
    {
      Element filter = (Element)filterList.item(j);
      NodeList vList = filter.getElementsByTagName("Value");
      if (vList == null || vList.getLength() < 1)
      {
        vList = filter.getElementsByTagName("value");
      }
      if (vList == null || vList.getLength() < 1)
      {
        sLog.warning("The number of Value's for the filter must at least one!");
        continue;
      }
      String op = filter.getAttribute("operator");
      String uri = filter.getAttribute("column");
      if (uri == null || uri.length() == 0)
        uri = filter.getAttribute("field");
      String type = fldTypeMap.get(uri);
      if ("top_n".equalsIgnoreCase(op) || "bottom_n".equalsIgnoreCase(op))
      {
        modelMgr.setNeedForTopElementsTemplate();
        mRankChartMeasure = uri;
        // Rebuilding with one dimension both replaces mTuple and refreshes mRankChartMeasureIndex,
        // which is read just below as sortSelectIndex.
        makeTuple(mXslNodeFactory, 1);
        String val0 = ((XMLElement)vList.item(0)).getText();
        if (val0 != null && val0.length() > 0)
        {
          fTemp = fac.createCallTemplate("generateTopElements");
          String order;
          if ("top_n".equalsIgnoreCase(op))
            order = "descending";
          else
            order = "ascending";

          currContext = "$" + varName + "0/tuple";

          fTemp.appendChild(fac.createWithParam("contextSet", currContext));
          fTemp.appendChild(fac.createWithParam("topCnt", "number(" + val0 +
                                                ")"));
          int index = mRankChartMeasureIndex;
          fTemp.appendChild(fac.createWithParam("sortSelectIndex",
                                                "number(" + index + ")"));
          fTemp.appendChild(fac.createWithParam("sortOrder", "'" + order + "'"));
          if (type == null)
            type = "number";
          fTemp.appendChild(fac.createWithParam("dataType", "'" + type + "'"));
        }
        if (fTemp != null)
        {

          xslVar = fac.createVariable(varName);
          xslVar.appendChild(fTemp);
        }
      }
    }
    return xslVar;
  }

  /**
   * Wraps a for-each over $base-tuples/tuple in a variable, so a variable named base-tuples must
   * be in scope where the result is placed.
   */
  public Element makeDerivedTupleTree(IResultNodeFactory factory,
                                      XDOElement ctx, String tuplesName)
  {
    Element tupleTree = factory.createElement("variable");
    tupleTree.setAttribute("name", tuplesName);
    attachForEachDerivedTuple(factory, ctx, tupleTree);
    return tupleTree;
  }

  public Element makeDerivedTupleTree(IResultNodeFactory factory,
                                      XDOElement ctx)
  {
    return makeDerivedTupleTree(factory, ctx, "tuples");
  }

  /**
   * Copies each column member from the base tuple. A cumulative-sum measure becomes a running
   * total: a sibling variable holds that member across all base tuples, and the value sums items
   * whose position is at most $pos, so values 5, 3, 2 give 5, 8, 10. Other measures are copied,
   * and a filter sort field equal to a measure's leaf name is renamed to that measure's member
   * name.
   */
  private void attachForEachDerivedTuple(IResultNodeFactory xslNodeFactory,
                                         XDOElement ctx, Element tupleTree)
  {

    XDODocument doc = xslNodeFactory.getDocumentNode();
    XDOElement forEach =
      xslNodeFactory.createElement("for-each");
    String sel = "$base-tuples/tuple";
    forEach.setAttribute("select", sel);
    Element v, val;
    Element tuple = doc.createElement("tuple");
    int colDim = mColDimInfo.size();
    int k;
    for (k = 0; k < colDim; ++k)
    {
      v = doc.createElement(Chart.TUPLE_MEMBER[k]);
      val = xslNodeFactory.createElement("value-of");
      val.setAttribute("select", "./" + Chart.TUPLE_MEMBER[k]);
      v.appendChild(val);
      tuple.appendChild(v);
    }
    int nMeasures = mMeasureInfo.size();
    String sortField = mFilterElement != null ? mFilterElement.getSortField() : "";
    for (int j = 0; j < nMeasures; ++j)
    {
      MeasureInfo minfo = mMeasureInfo.get(j);
      v = doc.createElement(Chart.MEASURE_MEMBER[j]);
      tuple.appendChild(v);
      if (minfo.isCumSum())
      {
        XDOElement tmpVar =
          xslNodeFactory.createElement("variable");
        String valSetName = "var_" + Chart.MEASURE_MEMBER[j];
        tmpVar.setAttribute("name", valSetName);
        tmpVar.setAttribute("select", sel + "/" + Chart.MEASURE_MEMBER[j]);
        tupleTree.appendChild(tmpVar);
        val = xslNodeFactory.createElement("value-of");
        val.setAttribute("select",
                         "sum( $" + valSetName + "[$pos >= position()] )");
        v.appendChild(val);
      }
      else
      {
        String p = getPathEnd(minfo.getFieldPath());
        if (p.equals(sortField))
        {
          sortField = Chart.MEASURE_MEMBER[j];

        }
        val = xslNodeFactory.createElement("value-of");
        val.setAttribute("select", "./" + Chart.MEASURE_MEMBER[j]);
        v.appendChild(val);

      }
    }
    // The sort is appended before the pos variable because xsl:sort must come first in a for-each;
    // position() then counts in sorted order.
    if (sortField != null && sortField.length() > 0 && mFilterElement != null )
    {
      String sortDirection = mFilterElement.getSortDirection();
      String sortType = mFilterElement.getSortType();
      XDOElement sort =
        xslNodeFactory.createElement("sort");
      sort.setAttribute("select", sortField);
      sort.setAttribute("data-type", sortType);
      sort.setAttribute("order", sortDirection);
      forEach.appendChild(sort);
    }
    if (mNeedBaseTuple)
    {
      XDOElement posVar = xslNodeFactory.createElement("variable");
      posVar.setAttribute("name", "pos");
      posVar.setAttribute("select", "position()");
      forEach.appendChild(posVar);
    }
    // With a filter element, each tuple is emitted only when the filter predicate holds; without
    // one, every base tuple is copied.
    if(mFilterElement != null ){
        String predicate = mFilterElement.getPredicate();
        Element testIf = xslNodeFactory.createElement("if");
        testIf.setAttribute("test", predicate);
        testIf.appendChild(tuple);
        forEach.appendChild(testIf);
      } else {
        forEach.appendChild(tuple);
      }
    

   
    tupleTree.appendChild(forEach);
  }

  /**
   * Builds a single group level for either axis without nesting. Level 0 groups the context
   * variable's items and deeper levels group current-group(). The group-by is cut to its last
   * step, so "./R/REGION" gives "/REGION" for the sort and the var_<index> variable. mTuple is
   * appended only at the axis's last level.
   */
  public Element makeForEachGroupForChartDimension(int index,
                                                   IResultNodeFactory xslNodeFactory,
                                                   Element ctx, boolean isRow)
  {
    List<DimensionInfo> dimInfoList = isRow ? mRowDimInfo : mColDimInfo;
    DimensionInfo dimInfo = dimInfoList.get(index);

    Element forEachGroup = xslNodeFactory.createElement("for-each-group");
    String gb = dimInfo.getGroupBy();
    String sel = index == 0 ? "$" + ctx.getAttribute("name") : "current-group()";
    forEachGroup.setAttribute("select", sel);
    forEachGroup.setAttribute("group-by", gb);

    int lastInd = gb.lastIndexOf("/");
    if (lastInd > -1)
    {
      gb = gb.substring(lastInd);
    }

    if (dimInfo.needSort())
    {
      Element sort = xslNodeFactory.createElement("sort");
      sort.setAttribute("select", "current-group()[1]" + gb);
      String data_type = dimInfo.getFieldType();
      String sortOrder = dimInfo.getSortOrder();
      sort.setAttribute("data-type", data_type);
      sort.setAttribute("order", sortOrder);
      forEachGroup.appendChild(sort);
    }

    Element var = xslNodeFactory.createElement("variable");
    var.setAttribute("name", "var_" + index);
    var.setAttribute("select", "current-group()" + gb);

    forEachGroup.appendChild(var);

    if (index == dimInfoList.size() - 1)
    {
      forEachGroup.appendChild(mTuple);
    }
    return forEachGroup;
  }

  /**
   * Recursively nests one group per column dimension, outermost first, and places mTuple inside
   * the innermost group; mColDimInfo must be non-empty.
   */
  private Element makeForEachGroupForColumns(int index,
                                             IResultNodeFactory xslNodeFactory,
                                             XDOElement ctx)
  {

    DimensionInfo dimInfo = mColDimInfo.get(index);
    Element forEachGroup = xslNodeFactory.createElement("for-each-group");
    String gb = dimInfo.getGroupBy();
    String sel = index == 0 ? "$" + ctx.getAttribute("name") : "current-group()";
    forEachGroup.setAttribute("select", sel);
    forEachGroup.setAttribute("group-by", gb);

    int lastInd = gb.lastIndexOf("/");
    if (lastInd > -1)
    {
      gb = gb.substring(lastInd);
    }

    if (dimInfo.needSort())
    {
      Element sort = xslNodeFactory.createElement("sort");
      sort.setAttribute("select", "current-group()[1]" + gb);
      String data_type = dimInfo.getFieldType();
      String sortOrder = dimInfo.getSortOrder();
      sort.setAttribute("data-type", data_type);
      sort.setAttribute("order", sortOrder);
      forEachGroup.appendChild(sort);
    }

    Element var = xslNodeFactory.createElement("variable");
    var.setAttribute("name", "var_" + index);
    var.setAttribute("select", "current-group()" + gb);

    forEachGroup.appendChild(var);

    if (index == mColDimInfo.size() - 1)
    {
      forEachGroup.appendChild(mTuple);
    }
    else
    {
      // nest the group for the next column dimension
      Element rep =
        makeForEachGroupForColumns(index + 1, xslNodeFactory, ctx);
      forEachGroup.appendChild(rep);

    }
    return forEachGroup;
  }

  /**
   * Generic nested grouping over listInfo. With labelOrRowData null, no sort or var_ variables are
   * emitted and the innermost level outputs the offset value of cumVar. Otherwise each level gets
   * its sort and variable, and the single labelOrRowData element is placed once at the innermost
   * level.
   */
  public Element createForEachGroup(int index, List listInfo,
                                    IResultNodeFactory xslNodeFactory,
                                    XDOElement ctx, String cumVar,
                                    Element labelOrRowData)
  {
    DimensionInfo dimInfo = (DimensionInfo)listInfo.get(index);
    Element forEachGroup = xslNodeFactory.createElement("for-each-group");
    String gb = dimInfo.getGroupBy();
    String sel = index == 0 ? "$" + ctx.getAttribute("name") : "current-group()";
    forEachGroup.setAttribute("select", sel);
    forEachGroup.setAttribute("group-by", gb);

    int lastInd = gb.lastIndexOf("/");
    if (lastInd > -1)
    {
      gb = gb.substring(lastInd);
    }

    if (labelOrRowData != null)
    {
      if (dimInfo.needSort())
      {
        String sortOrder = dimInfo.getSortOrder();
        String data_type = dimInfo.getFieldType();
        Element sort = xslNodeFactory.createElement("sort");
        sort.setAttribute("select", "current-group()[1]" + gb);
        sort.setAttribute("data-type", data_type);
        sort.setAttribute("order", sortOrder);
        forEachGroup.appendChild(sort);
      }
      Element var = xslNodeFactory.createElement("variable");
      var.setAttribute("name", "var_" + index);
      var.setAttribute("select", "current-group()" + gb);

      forEachGroup.appendChild(var);
    }
    if (index == listInfo.size() - 1)
    {
      if (labelOrRowData == null)
      {
        String sel1 =
          "xdoxslt:offset_variable($_XDOCTX, '" + cumVar + "', '1' )";
        Element v =
          ((XslNodeFactory)xslNodeFactory).createValueOfElement(sel1, false);
        forEachGroup.appendChild(v);
      }
      else
        forEachGroup.appendChild(labelOrRowData);
    }
    else
    {
      Element rep =
        createForEachGroup(index + 1, listInfo, xslNodeFactory, ctx, cumVar,
                           labelOrRowData);
      forEachGroup.appendChild(rep);

    }
    return forEachGroup;
  }

  public void setFactory(IResultNodeFactory factory)
  {
    mFactory = factory;
  }

  /**
   * Adds only non-empty context paths, in list order.
   */
  private void collectDimensionInfo(List<DimensionInfo> dimInfoList,
                                    List<String> pathList)
  {
    DimensionInfo dimInfo;
    for (int i = 0; i < dimInfoList.size(); ++i)
    {
      dimInfo = dimInfoList.get(i);
      String path = dimInfo.getSelect();
      if (path != null && path.length() > 0)
      {
        pathList.add(path);
      }
    }

  }

  /**
   * Unlike getMaximalCommonPath, empty paths are skipped and null is returned when nothing
   * remains.
   */
  public String getLocalMaximalCommonPath()
  {
    List<String> pathList = new ArrayList();
    collectDimensionInfo(mRowDimInfo, pathList);
    collectDimensionInfo(mColDimInfo, pathList);

    for (int i = 0; i < mMeasureInfo.size(); ++i)
    {
      String path = getMeasureField(i);
      if (path != null && path.length() > 0)
      {
        pathList.add(path);
      }
    }
    if (pathList.size() == 0)
      return null;
    return XDOUtil.extractMaximalPath(pathList);
  }

  public void printChartInfo()
  {
    System.out.println(mRowDimInfo);
    System.out.println(mColDimInfo);
    System.out.println(mMeasureInfo);
  }

  /**
   * Builds the aggregate call for measure idx, for example "sum" over ctx "current-group()" with
   * leaf "AMT" gives "sum(current-group()/AMT)", or "sum(current-group())" when useField is false.
   */
  protected String getMeasureValueOfSelect(String ctx, int idx,
                                           boolean useField)
  {
    MeasureInfo measure;
    measure = mMeasureInfo.get(idx);
    String arg = useField ? ctx + "/" + measure.getLeafField() : ctx;
    return measure.getFuncName() + "(" + arg + ")";
  }

  /**
   * Iterates $tuples/tuple and, for each tuple, binds argv to the current group's items whose
   * column values match that tuple, down to the measure's leaf field. child then receives a
   * value-of that aggregates $argv.
   */
  protected Element makeTuplesForEach(XslNodeFactory factory,
                                      Element parent, Element child,
                                      int measureIndex)
  {

    XDOElement velem =
      mXslNodeFactory.createElement("value-of");
    String func = getMeasureValueOfSelect("$argv", measureIndex, false);
    velem.setAttribute("select", func);
    XDOElement forEach =
      factory.createElementWithSelect("for-each",
                                                                          "$tuples/tuple");

    String predict = makeNodeSetPredict();
    MeasureInfo measure = mMeasureInfo.get(measureIndex);
    String mfld = measure.getLeafField();
    String sel2 = "current-group()" + predict + "/" + mfld;
    XDOElement var2 =
      factory.createVariableWithNameAndSelect("argv", sel2);
    forEach.appendChild(var2);
    // velem, the value-of built above, goes into the child, which is added to the returned
    // for-each under the parent.
    child.appendChild(velem);
    forEach.appendChild(child);
    parent.appendChild(forEach);
    return forEach;
  }

  /**
   * Column measures with column dimensions read precomputed tuple members, from $c-tuples for
   * charts and from $tuples otherwise, and return the for-each instead of a cell. Row measures
   * aggregate over current-group() when row dimensions exist and over $ctxSet otherwise.
   */
  public Element makeAxisMeasure(XslNodeFactory factory, int j, boolean isRow)
  {
    int dim = isRow ? mRowDimInfo.size() : mColDimInfo.size();

    XDODocument doc = mXslNodeFactory.getDocumentNode();
    Element cell = doc.createElement("Cell");
    Element val = factory.createElement("value-of");

    if (!isRow && dim > 0)
    {
      String select = "$tuples/tuple";
      if (this instanceof ChartHelper)
        select = "$c-tuples/tuple";
      XDOElement forEach =
        factory.createElementWithSelect("for-each",
                                                                            select);

      val.setAttribute("select", "current()/" + Chart.MEASURE_MEMBER[j]);
      cell.appendChild(val);
      forEach.appendChild(cell);
      return forEach;
    }

    if (isRow)
    {
      String rCtx = dim > 0 ? "current-group()" : "$ctxSet";

      String func = getMeasureValueOfSelect(rCtx, j, true);
      val.setAttribute("select", func);
      cell.appendChild(val);

    }
    else
    {
      // Without column dimensions, a chart measure whose formula is a real-valued function uses
      // the first xsl:value-of of the generated expression over $ctxSet/leaf; all other measures
      // fall back to a plain aggregate over $ctxSet.
      String func = null;
      String rCtx = "$ctxSet";
      boolean isChartSimpleFormula = false;
      XMLElement formulaNode = null;
      if (mMeasureInfo != null && mMeasureInfo.size() > 0)
      {
        formulaNode = mMeasureInfo.get(j).getFormulaNode();
        if (formulaNode != null)
        {
          isChartSimpleFormula = (this instanceof ChartHelper &&
                                  formulaNode != null &&
                                  XDOFormulaHelper.isRealValuedFunction(formulaNode));
        }
      }

      if (isChartSimpleFormula)
      {
         String argv = rCtx + "/" + mMeasureInfo.get(j).getLeafField(); 
         XMLElement expr = (XMLElement)XDOFormulaHelper.makeSimpleExpressionNode(doc, formulaNode, argv);
         cell.appendChild(expr.getChildrenByTagName("xsl:value-of").item(0));
      }
      else
      {
        func = getMeasureValueOfSelect(rCtx, j, true);
        val.setAttribute("select", func);
        cell.appendChild(val);
      }
    }

    return cell;
  }

  /**
   * Same iteration source as makeTuplesForEach, but child is inserted as is, with no argv
   * variable.
   */
  public Element createForEachWithChild(XslNodeFactory factory, Element child)
  {

    Element forEach =
      factory.createElementWithSelect("for-each", "$tuples/tuple");
    forEach.appendChild(child);
    return forEach;
  }

}
