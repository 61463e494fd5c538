/*
 * Collects and shares the state needed to build the XSL model instance template for a table or
 * crosstab, and generates the XSL pieces that depend on that state through the template factory.
 * The constructor stores the row, column and measure field maps, the style maps and the outline
 * and indent flags. For crosstabs with column fields it also derives the column context paths.
 * Callers then alternate between setters and generators. Per-level group-by overrides, monotone
 * contexts, unused-predicate maps and the current row and column context paths are recorded by
 * setters or by processLastLevel, and read back when makeMeasure, processSubtotal and
 * applySortIfAny emit value-of, sort, label and width elements. Several generators mutate shared
 * state: the functor index map, the current context paths, the cached subtotal placement and the
 * subtotal-after flag.
 */
package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A data structure to aggregate and track information specific to the context
 * of building a model instance template
 */
public class ModelInstanceContext
{

  /**
   * XPath predicate that keeps only nodes whose string value is non-empty. It is appended to sum
   * selects and functor arguments. Callers check endsWith on it first, so it is never added twice
   * to the same path.
   */
  public static String filterEmptyElement = "[.!='']";
  /**
   * Maps a sort select to a replacement select in applySortIfAny. A lookup that misses leaves the
   * measure's own path in place.
   */
  Map<String, String> mSortFieldMap = new HashMap<String, String>();
  /**
   * Variable name used as "$name/tr" when rows are read from a derived context set.
   */
  String mDerivedCtxSetName = "DERIVED_CTXSET";

  /**
   * Cached by getTotalPlacement on its first non-null lookup. After that it is returned for every
   * axis and level until it is reset.
   */
  String mSubtotalPlacement = null;
  /**
   * Derived in the constructor only for crosstabs with column fields; otherwise stays null.
   */
  String mColumnMaximalContextPath = null;
  String mColumnContextPathClosure = null;
  String mMaxCommonMeasuerCtxPath = null;
  /**
   * Per-level maps keyed by level number. Each put replaces the earlier entry for that level.
   */
  Map<Integer, String> mRowUpdatedGroupBy = new TreeMap<Integer, String>();
  Map<Integer, String> mColUpdatedGroupBy = new TreeMap<Integer, String>();
  Map<Integer, Element> mRowContextIterator = new TreeMap<Integer, Element>();
  Map<Integer, Element> mColContextIterator = new TreeMap<Integer, Element>();

  /**
   * Per-level path fragments. makeMeasure and applyContextIterationIfAny suffix each occurrence of
   * these fragments in a select with "[$iterN]".
   */
  Map<Integer, String> mRowMonotoneContext = new TreeMap<Integer, String>();
  Map<Integer, String> mColMonotoneContext = new TreeMap<Integer, String>();

  Map<String, String> mGlobalTotalColStyle = new HashMap<String, String>();
  Map<String, String> mGlobalTotalRowStyle = new HashMap<String, String>();
  Map<String, String> mGlobalSubtotalColStyle = new HashMap<String, String>();
  Map<String, String> mGlobalSubtotalRowStyle = new HashMap<String, String>();

  /**
   * Column-side predicate map. The row-side map is a separate copy made by setUnusedPredicateMap.
   */
  Map<String, String> mUnusedPredicateMap = null;
  Map<String, String> mRowUnusedPredicateMap = null;

  Map<Integer, Map<String, String>> mColHeaderSubtotalStyle =
                                    new TreeMap<Integer, Map<String, String>>();
  Map<Integer, Map<String, String>> mRowHeaderSubtotalStyle =
                                    new TreeMap<Integer, Map<String, String>>();
  Map<Integer, Map<String, String>> mColHeaderStyle =
                                    new TreeMap<Integer, Map<String, String>>();
  Map<Integer, Map<String, String>> mRowHeaderStyle =
                                    new TreeMap<Integer, Map<String, String>>();
  /**
   * Field maps are read by index 0..count-1, so their keys must run contiguously from 0. A missing
   * key yields null and fails on the next call made on it.
   */
  Map<Integer, XDOFieldInfo> mRowFieldInfoMap = null;
  Map<Integer, XDOFieldInfo> mColFieldInfoMap = null;
  Map<Integer, XDOFieldInfo> mMeasureInfoMap  = null;
  /**
   * All four paths start at the model instance path. updateCurrContextPath and processLastLevel
   * move them deeper as levels are built.
   */
  String                     mModelInstanceContextPath = null;
  String                     mCurrContextPath = null;
  String                     mCurrColumnContextPath = null;
  String                     mCurrRowContextPath = null;
  XslModelContext            mModelContext = null;
  XslTemplateFactory         mTemplateFactory = null;
  boolean                    bSubtotalRowBeforeOutline = false;
  boolean                    bSubtotalRowAfterOutline = false;
  boolean                    bSubtotalColumnBeforeOutline = false;
  boolean                    bSubtotalColumnAfterOutline = false;
  boolean                    bIsSubtotalRowBeforeIndent = false;
  boolean                    bIsSubtotalRowAfterIndent = false;
  boolean                    bIsSubtotalColumnBeforeIndent = false;
  boolean                    bIsSubtotalColumnAfterIndent = false;
  boolean                    bIsSubtotalColumnIndent = false;
  boolean                    bIsSubtotalRowAfter = false;
  boolean                    bIsSubtotalRowOutline = false;
  boolean                    bIsSubtotalColumnOutline = false;
  /**
   * Maps a functor key to its "md[n]" slot. It is created lazily by makeMeasure and kept across
   * calls, so a functor keeps the same slot.
   */
  Map<String, String>        mFunctorIndexMap = null;
  XMLDocument                mXslDoc = null;
  /**
   * Sizes of the three field maps taken at construction. Entries added to those maps later are not
   * counted.
   */
  int                        m_rcnt = 0;
  int                        m_ccnt = 0;
  int                        m_mcnt = 0;

  /**
   * Stores the caller's maps by reference rather than copying them, so processSubtotal's removal
   * of "preview-row" is visible to the caller. templateFactory must be non-null because its XSL
   * document is read at once.
   */
  public ModelInstanceContext(String modelInstancePath,
                              XslModelContext modelContext,
                              XslTemplateFactory templateFactory,
                              Map<Integer, XDOFieldInfo> rowFieldInfoMap,
                              Map<Integer, XDOFieldInfo> colFieldInfoMap,
                              Map<Integer, XDOFieldInfo> measureInfoMap,
                              Map<String, String> functorIndexMap,
                              Map<Integer,
                                  Map<String, String>> rowHeaderStyle,
                              Map<Integer,
                                  Map<String, String>> colHeaderStyle,
                              Map<Integer,
                                  Map<String,
                                      String>> rowHeaderSubtotalStyle,
                              Map<Integer,
                                  Map<String,
                                      String>> colHeaderSubtotalStyle,
                              Map<String,
                                  String> globalTotalColStyle,
                              Map<String,
                                  String> globalTotalRowStyle,
                              Map<String,
                                  String> globalSubtotalColStyle,
                              Map<String,
                                  String> globalSubtotalRowStyle,
                              boolean isSubtotalRowBeforeOutline,
                              boolean isSubtotalRowAfterOutline,
                              boolean isSubtotalColumnBeforeOutline,
                              boolean isSubtotalColumnAfterOutline,
                              boolean isSubtotalRowBeforeIndent,
                              boolean isSubtotalRowAfterIndent,
                              boolean isSubtotalColumnBeforeIndent,
                              boolean isSubtotalColumnAfterIndent
                              )
  {
    bIsSubtotalRowBeforeIndent = isSubtotalRowBeforeIndent;
    bIsSubtotalRowAfterIndent = isSubtotalRowAfterIndent;
    bIsSubtotalColumnBeforeIndent = isSubtotalColumnBeforeIndent;
    bIsSubtotalColumnAfterIndent = isSubtotalColumnAfterIndent;
    
    mGlobalTotalColStyle     = globalTotalColStyle;
    mGlobalTotalRowStyle     = globalTotalRowStyle;
    mGlobalSubtotalColStyle     = globalSubtotalColStyle;
    mGlobalSubtotalRowStyle     = globalSubtotalRowStyle;

    mRowHeaderStyle = rowHeaderStyle;
    mColHeaderStyle = colHeaderStyle;

    mRowHeaderSubtotalStyle = rowHeaderSubtotalStyle;
    mColHeaderSubtotalStyle = colHeaderSubtotalStyle;

    // Row, column and combined current paths all begin at the instance path, so the first level of
    // either axis is relative to it.
    mModelInstanceContextPath = modelInstancePath;
    mCurrContextPath = modelInstancePath;
    mCurrRowContextPath = modelInstancePath;
    mCurrColumnContextPath = modelInstancePath;
    mModelContext = modelContext;
    mTemplateFactory = templateFactory;
    mXslDoc = templateFactory.getXslDocument();
    mRowFieldInfoMap = rowFieldInfoMap;
    mColFieldInfoMap = colFieldInfoMap;
    mMeasureInfoMap = measureInfoMap;
    m_rcnt = (rowFieldInfoMap != null) ? rowFieldInfoMap.size() : 0;
    m_ccnt = (colFieldInfoMap != null) ? colFieldInfoMap.size() : 0;
    m_mcnt = (measureInfoMap != null) ? measureInfoMap.size() : 0;
    mFunctorIndexMap = functorIndexMap;
    bSubtotalRowBeforeOutline = isSubtotalRowBeforeOutline;
    bSubtotalRowAfterOutline = isSubtotalRowAfterOutline;
    bSubtotalColumnBeforeOutline = isSubtotalColumnBeforeOutline;
    bSubtotalColumnAfterOutline = isSubtotalColumnAfterOutline;
    // These combined flags read the four outline fields, so they must be computed after those
    // fields are assigned above.
    bIsSubtotalRowOutline = isSubtotalRowOutline();
    bIsSubtotalColumnOutline = isSubtotalColumnOutline();
    // Column path derivations are only needed for crosstabs that actually have column fields. For
    // tables and column-less crosstabs the three derived paths stay null.
    if (isCrosstab() && mColFieldInfoMap != null && mColFieldInfoMap.size() > 0)
    {
      List<String> fldPaths = new ArrayList<String>();
      List<String> fldCtxPaths = new ArrayList<String>();
      for (Map.Entry<Integer, XDOFieldInfo> ent: mColFieldInfoMap.entrySet())
      {
        String colPath = ent.getValue().getFieldPath();
        fldPaths.add(colPath);
        // Collects the parent path of each column field, e.g. "ROWSET/ROW/DEPT" gives
        // "ROWSET/ROW". A path whose only slash is at position 0 adds nothing because ind must be
        // positive.
        if (colPath != null && colPath.contains("/"))
        {
          int ind = colPath.lastIndexOf("/");
          if (ind > 0)
            fldCtxPaths.add(colPath.substring(0, ind));
        }
        
      }
      // The closure is computed from parent paths, while the maximal common path is computed from
      // the full field paths.
      mColumnContextPathClosure = XDOUtil.deriveMaximalClosureContextPath(fldCtxPaths);
      mColumnMaximalContextPath = XDOUtil.deriveMaximalCommonContextPath(fldPaths);
      List<String> mfldPaths = new ArrayList<String>();
      // Measures are fetched by key i; keys 0..m_mcnt-1 must all be present.
      for (int i = 0; i < m_mcnt; i++)
      {
        String mPath = mMeasureInfoMap.get(i).getFieldPath();
        fldPaths.add(mPath);
        mfldPaths.add(mPath);
      }
      // Common context shared by all measure paths, returned by getMeasureContextPathClosure and
      // compared with the column closure in processLastLevel.
      mMaxCommonMeasuerCtxPath = XDOUtil.deriveMaximalCommonContextPath(mfldPaths);
    }
  }

  public String getMeasureContextPathClosure()
  {
    return mMaxCommonMeasuerCtxPath;
  }

  /**
   * Stores the loop element built for a level of one axis. A second call for the same level
   * replaces the first.
   */
  public void setContextIterator(boolean isRow, int level, Element ctxIterator)
  {
    Map<Integer,Element> iterMap = (isRow)? mRowContextIterator : mColContextIterator;
    iterMap.put(level, ctxIterator);
  }
  
  public Element getContextIterator(boolean isRow, int level)
  {
    Map<Integer,Element> iterMap = (isRow)? mRowContextIterator : mColContextIterator;
    return iterMap.get(level);
  }

  public String getColumnContextPathClosure()
  {
    return mColumnContextPathClosure;
  }

  public String getColumnMaximalContextPath()
  {
    return mColumnMaximalContextPath;
  }

  /**
   * The row map is a fresh HashMap copy, so puts or removes on one map do not show in the other.
   * Passing null clears the column map but leaves any earlier row copy in place.
   */
  public void setUnusedPredicateMap(Map<String, String> unusedPredicateMap)
  {
    mUnusedPredicateMap = unusedPredicateMap;
    if (unusedPredicateMap != null)
      mRowUnusedPredicateMap = new HashMap<String, String>(mUnusedPredicateMap);
  }

  /**
   * Returns the parent path of column field 0, e.g. "A/B/C" gives "A/B". It returns null when
   * there is no field 0, its path is null, or the path has no slash. mColFieldInfoMap must be
   * non-null.
   */
  public String getFirstColumnContextPath()
  {
    XDOFieldInfo fldInfo = mColFieldInfoMap.get(0);
    String ctxPath = null;
    if (fldInfo != null)
    {
      String fldPath = fldInfo.getFieldPath();
      if (fldPath != null)
      {
        int ind = fldPath.lastIndexOf("/");
        if (ind >= 0)
          ctxPath = fldPath.substring(0, ind);
      }
    }
    return ctxPath;
  }

  public Map<String, String> getUnusedPredicateMap()
  {
    return mUnusedPredicateMap;
  }

  public Map<String, String> getRowUnusedPredicateMap()
  {
    return mRowUnusedPredicateMap;
  }

  public void setCurrContextPath(String currContextPath)
  {
    this.mCurrContextPath = currContextPath;
  }

  public String getCurrContextPath()
  {
    return mCurrContextPath;
  }

  public void setDerivedCtxSetName(String derivedCtxSetName)
  {
    this.mDerivedCtxSetName = derivedCtxSetName;
  }

  public String getDerivedCtxSetName()
  {
    return mDerivedCtxSetName;
  }

  public Map<Integer, XDOFieldInfo> getFieldInfoMap(boolean isRow)
  {
    return (isRow) ? mRowFieldInfoMap : mColFieldInfoMap;
  }

  public XslTemplateFactory getTemplateFactory()
  {
    return mTemplateFactory;
  }

  /**
   * Both axes share one measure map; isRow does not change the result.
   */
  public Map<Integer, XDOFieldInfo> getMeasureInfoMap(boolean isRow)
  {
    return mMeasureInfoMap;
  }

  public String getModelInstanceContextPath()
  {
    return mModelInstanceContextPath;
  }

  /**
   * Moves only the per-axis path; mCurrContextPath is left as it was.
   */
  public void updateCurrContextPath(boolean isRow, String ctxPath)
  {
    if (isRow)
      mCurrRowContextPath = ctxPath;
    else
      mCurrColumnContextPath = ctxPath;
  }

  public String getCurrContextPath(boolean isRow)
  {
    return (isRow) ? mCurrRowContextPath : mCurrColumnContextPath;
  }

  public String getCurrRowContextPath()
  {
    return mCurrRowContextPath;
  }

  public void setCurrRowContextPath(String ctxPath)
  {
    mCurrRowContextPath = ctxPath;
  }

  public String getCurrColumnContextPath()
  {
    return mCurrColumnContextPath;
  }

  public void setCurrColumnContextPath(String ctxPath)
  {
    mCurrColumnContextPath = ctxPath;
  }

  public boolean isSubtotalColumnBeforeIndent()
  {
    return bIsSubtotalColumnBeforeIndent;
  }

  public boolean isSubtotalColumnAfterIndent()
  {
    return bIsSubtotalColumnAfterIndent;
  }

  /**
   * True when either the before or the after column indent flag was set at construction.
   */
  public boolean isSubtotalColumnIndent()
  {
    return (bIsSubtotalColumnBeforeIndent || bIsSubtotalColumnAfterIndent);
  }

  /**
   * Set by processSubtotal once any subtotal with an "after..." placement is built; nothing here
   * resets it.
   */
  public boolean isSubtotalRowAfter()
  {
    return bIsSubtotalRowAfter;
  }

  public boolean isSubtotalColumnBeforeOutline()
  {
    return bSubtotalColumnBeforeOutline;
  }

  public boolean isSubtotalRowBeforeOutline()
  {
    return bSubtotalRowBeforeOutline;
  }

  public boolean isSubtotalColumnAfterOutline()
  {
    return bSubtotalColumnAfterOutline;
  }

  public boolean isSubtotalRowAfterOutline()
  {
    return bSubtotalRowAfterOutline;
  }

  /**
   * Outline holds for an axis when subtotals are outlined either before or after it.
   */
  public boolean isSubtotalColumnOutline()
  {
    return (bSubtotalColumnBeforeOutline || bSubtotalColumnAfterOutline);
  }

  public boolean isSubtotalRowOutline()
  {
    return (bSubtotalRowBeforeOutline || bSubtotalRowAfterOutline);
  }

  public boolean isSubtotalRowBeforeIndent()
  {
    return bIsSubtotalRowBeforeIndent;
  }

  public boolean isSubtotalRowIndent()
  {
    return (bIsSubtotalRowBeforeIndent || bIsSubtotalRowAfterIndent);
  }

  public XslModelContext getModelContext()
  {
    return mModelContext;
  }

  /**
   * Counts are fixed at construction; see m_rcnt.
   */
  public int numRows()
  {
    return m_rcnt;
  }

  public int numColumns()
  {
    return m_ccnt;
  }

  public int numMeasures()
  {
    return m_mcnt;
  }

  /**
   * Requires a non-null model context.
   */
  public boolean isCrosstab()
  {
    return (mModelContext.getModelType() == TagDef.CROSSTAB);
  }

  /**
   * For each measure, appends one "m" element to currDim and fills it with a formula expression, a
   * first-node value-of, or func(select). The func(select) form is skipped only for a column-less
   * crosstab whose function is "string", which leaves "m" empty.
   */
  public void handleBoundaryCase(Element currDim)
  {
    for (int i = 0; i < m_mcnt; i++)
    {
      Element m = mTemplateFactory.createElement("m");
      currDim.appendChild(m);

      Map<Integer, XDOFieldInfo> fldInfoMap = mMeasureInfoMap;

      XDOFieldInfo fldInfo_i = fldInfoMap.get(new Integer(i));
      String bindName = fldInfo_i.getBindField();

      String sel = fldInfo_i.getFieldPath();
      // For XML data the select is rebuilt relative to $ctxSet from the bind name. "AMT" becomes
      // "$ctxSet/AMT", and "./AMT" drops its first character to give "$ctxSet/AMT".
      if (mModelContext.getRenderType() == TagDef.XML_DATA)
      {
        int ind0 = bindName.indexOf(".");
        sel = "$ctxSet" + ((ind0 < 0) ? ("/" + bindName) : bindName.substring(1));
      }
      String func = fldInfo_i.getFormula();
      // Without an explicit formula, a measure falls back to "string" unless it has a formula node
      // and there are no row or column fields at all. Only that dimensionless case evaluates the
      // formula.
      if (func == null)
      {
        XMLElement formulaNode = fldInfo_i.getFormulaNode();
        if (formulaNode == null || (m_ccnt + m_rcnt) != 0)
          func = "string";
        else
        {
          Element expr = null;
          // Assumes sel contains a slash; with none, lastIndexOf returns -1 and substring throws.
          int index = sel.lastIndexOf("/");
          String ctxSel = sel.substring(0, index);
          String currCtxPath = mModelInstanceContextPath;
          // In a crosstab with a non-empty instance path, the formula is evaluated against that
          // path instead of the measure's parent path.
          if (currCtxPath != null && currCtxPath.length() > 0 && isCrosstab())
            ctxSel = currCtxPath;

          XDOFormulaHelper.OP operator =
            XDOFormulaHelper.getFormulaOperatror(formulaNode);
          if (operator != null)
            expr = XDOFormulaHelper.evaluateFormulaExpression(mXslDoc, formulaNode,
                                                        mModelInstanceContextPath,
                                                        ctxSel,
                                                        mFunctorIndexMap);
          // A built expression fully replaces the value-of, so the rest of this measure's handling
          // is skipped.
          if (expr != null)
          {
            m.appendChild(expr);
            continue;
          }
        }
      }
      else if (func.equals("average"))
        func = "sum";

      // Reached only when the formula could not be turned into an expression. It reads the first
      // context node, e.g. "$ctxSet/AMT" gives "$ctxSet[1]/AMT".
      if (func == null)
      {
        int index = sel.lastIndexOf("/");
        String ctxSel = sel.substring(0, index);
        Element expr = mTemplateFactory.createElement("expr");
        expr.appendChild(mTemplateFactory.createXslElement("value-of", "select",
                                                           ctxSel + "[1]/" +
                                                           sel.substring(index +
                                                                         1)));
        m.appendChild(expr);
      }
      else if ((m_ccnt > 0) ||
               !isCrosstab() ||
               !"string".equals(func))
        m.appendChild(mTemplateFactory.createXslElement("value-of", "select",
                                                        func + "(" + sel +
                                                        ")"));
      
    }
  }

  /**
   * Appends one child per measure to parent for a group at the given level. XML-data crosstabs
   * emit plain measures as M[k] elements plus one "md" element per distinct simple functor inside
   * formulas, with the md elements appended after all plain measures. Every other case emits one
   * M[k] element per measure, holding either a value-of or a formula expression.
   */
  public void makeMeasure(Element parent, String groupCtx, String repeatSelect, boolean isRow, int level)
  {
    if (mModelContext.getRenderType() == TagDef.XML_DATA && isCrosstab())
    {
      int ind = 1;
      List<Element> functorMeasures = null;
      Set<String> pushed = null;
      for (int k = 0; k < m_mcnt; k++)
      {
        XDOFieldInfo fldInfo = mMeasureInfoMap.get(new Integer(k));
        // Per-axis current path in a crosstab; tables use the instance path.
        String currCtxPath = isCrosstab() ? getCurrContextPath(isRow) : mModelInstanceContextPath;
        XMLElement formulaNode = fldInfo.getFormulaNode();
        if (formulaNode != null)
        {
          // Created here when absent, so later callers of getFunctorIndexMap see the slots
          // assigned during this call.
          if (mFunctorIndexMap == null)
            mFunctorIndexMap = new HashMap<String, String>();
          if (functorMeasures == null)
          {
            functorMeasures = new ArrayList<Element>();
            pushed = new HashSet<String>();
          }

          // Each simple functor found inside the formula becomes its own "md" element, so a
          // formula reusing a functor shares one computed value.
          List<XMLElement> simpleFunctors = XDOFormulaHelper.getSimpleFunctors(formulaNode);
          if (simpleFunctors != null && simpleFunctors.size() > 0)
          {
            for (XMLElement fn: simpleFunctors)
            {
              String funcKey = XDOFormulaHelper.getFunctorKey(fn);
              String usedInd = mFunctorIndexMap.get(funcKey);
              // A new key takes the next 1-based slot. With two keys already mapped it becomes
              // "md[3]". The slot is assigned before the duplicate check, so the map grows even
              // for functors skipped below.
              if (usedInd == null)
              {
                int index = mFunctorIndexMap.size() + 1;
                usedInd = "md[" + String.valueOf(index) + "]";
                mFunctorIndexMap.put(funcKey, usedInd);
              }
              // pushed only deduplicates within this call; the slot map persists across calls.
              if (pushed.contains(funcKey))
                continue;

              String funcName = XDOFormulaHelper.getFunctionName(funcKey);
              String fieldPath = XDOFormulaHelper.getFieldPath(funcKey);
              Element m = mTemplateFactory.createElement("md");

              // Functor arguments are filtered from the instance path except below the top level
              // when the group context is something other than $ctxSet. Only in that case is the
              // axis's current path used.
              String currCtxPath1 = mModelInstanceContextPath;
              if (isCrosstab() & level>0 && !"$ctxSet".equals(groupCtx))
                currCtxPath1 = currCtxPath;

              // Rows filter with their own copy of the unused predicates and columns with the
              // shared map.
              Map<String, String> unusedPredMap = isRow? mRowUnusedPredicateMap : mUnusedPredicateMap;
              String argSel = XDOFilterHelper.getFilteredPath(unusedPredMap, fieldPath, false, currCtxPath1, groupCtx);
            
              if (!argSel.endsWith(filterEmptyElement))
                argSel = argSel + filterEmptyElement;

              // count_distinct counts distinct values rather than nodes.
              if (funcKey.startsWith("count_distinct"))
                argSel = "distinct-values(" + argSel + ")";

              String funcSelect = funcName + "(" + argSel + ")";

              // Levels past the row count reuse the last row level's context. With 2 row fields
              // and level 3, the context of level 2 and "$iter2" are used.
              String sliceCtx = getMonotoneContext(isRow, level);
              int lvl = level;
              int numRows = numRows();
              if (numRows > 0 && level >= numRows + 1)
              {
                sliceCtx = getMonotoneContext(isRow, numRows);
                lvl = numRows;
              }
              // String.replace rewrites every occurrence of the context. With context "G1" and lvl
              // 2, "sum(G1/AMT[.!=''])" becomes "sum(G1[$iter2]/AMT[.!=''])". This applies only at
              // or beyond the row count.
              if (sliceCtx != null && sliceCtx.length() > 0 && level >= m_rcnt)
                funcSelect = funcSelect.replace(sliceCtx, sliceCtx + "[$iter"+lvl+"]");

              m.appendChild(mTemplateFactory.createXslElement("value-of", "select",
                                                              funcSelect));
              pushed.add(funcKey);

              // Held back so that all md elements follow the plain M[k] measures in parent.
              functorMeasures.add(m);
            }
          }
        }
        else
        {
          XDOFieldInfo fldInfo1 = mMeasureInfoMap.get(new Integer(k));

          String mfld1 = fldInfo1.getFieldName();
          // Leading "./" is dropped so the field can be appended after "ctxSel/".
          if (mfld1.startsWith("./"))
            mfld1 = mfld1.substring(2);

          String mfldSel = fldInfo1.getSelect();

          // Part of the measure's select that lies beyond the repeat path. It is concatenated
          // straight onto groupCtx with no separator added.
          String ctxSel = (mfldSel == null) ? null : XDOUtil.pathMinus(mfldSel, repeatSelect);
          if (ctxSel != null && ctxSel.length() != 0)
          {
            // When grouping by current-group() and the remainder equals the axis path, the group
            // itself is the context; otherwise the remainder is appended to it.
            if ("current-group()".equals(groupCtx) && ctxSel.equals(currCtxPath))
              ctxSel = groupCtx;
            else
              ctxSel = groupCtx + ctxSel;
          }
          else
            ctxSel = groupCtx;

          String func = fldInfo1.getFuncName();
          // Within this branch the model is always a crosstab, so numeric fields default to sum
          // and all other types to count.
          if (func == null || "text".equals(func))
          {
            String fieldType = fldInfo.getFieldType();
            if ("number".equals(fieldType))
              func = isCrosstab() ? "sum" : "string";
            else
              func = "count";
          }
          else if ("average".equals(func))
            func = "sum";
          String arg = ctxSel + "/" + mfld1;
          // Only sums filter out empty values.
          if ("sum".equals(func))
            arg += filterEmptyElement;
          // Element names come from TagDef.M by measure index, so k must fit that array.
          Element cs = mTemplateFactory.createElement(TagDef.M[k]);
          cs.appendChild(mTemplateFactory.createXslElement("value-of",
                                                           "select",
                                                           func + "(" + arg +
                                                           ")"));
          parent.appendChild(cs);
        }
      }
      if (functorMeasures != null)
      {
        for (Element elem: functorMeasures)
        {
          parent.appendChild(elem);  
        }
      }
    }
    else
    {
      for (int k = 0; k < m_mcnt; k++)
      {
        String currCtxPath = isCrosstab() ? getCurrContextPath(isRow) : mModelInstanceContextPath;
        String mfld = mMeasureInfoMap.get(new Integer(k)).getFieldName();
        String mfldSel = mMeasureInfoMap.get(new Integer(k)).getSelect();
        // Element [2] of the result is used as the context remainder beyond the repeat path.
        // Element [1] is used only when [2] is empty, as a path under current-group().
        String[] offsets = XDOUtil.pathDifferenceOffsets(repeatSelect, mfldSel);
        String ctxSel = offsets[2];
        if (ctxSel != null && ctxSel.length() != 0)
        {
          // A remainder equal to the instance path collapses to current-group(). Other crosstab
          // remainders are rebuilt through the predicate filter, which starts from the instance
          // path at the top level under $ctxSet and from the axis path otherwise.
          if ("current-group()".equals(groupCtx) && ctxSel.equals(mModelInstanceContextPath))
            ctxSel = groupCtx;
          else if (ctxSel.length() > 0 && isCrosstab())
          {
            String ctxSel0 = (level == 0 && "$ctxSet".equals(groupCtx)) ? mModelInstanceContextPath : currCtxPath;
            ctxSel = XDOFilterHelper.getPredicateFilteredPath(mUnusedPredicateMap, ctxSel0, mfldSel, groupCtx);
          }
          else
            ctxSel = groupCtx + ctxSel;
        }
        else
        {
          ctxSel = groupCtx;
          // When there is no remainder, a non-empty offset [1] still points the measure below
          // current-group().
          String offset2 = offsets[1];
          if (offset2.length() > 0)
            ctxSel = "current-group()/" + offset2;
        }

        String func;
        XDOFieldInfo fldInfo = mMeasureInfoMap.get(new Integer(k));
        func = fldInfo.getFuncName();
        XMLElement formulaNode = fldInfo.getFormulaNode();

        // Only the last step of the field name is used, e.g. "ROW/AMT" gives "AMT".
        mfld = mfld.substring(mfld.lastIndexOf("/") + 1);
        Element cs = mTemplateFactory.createElement(TagDef.M[k]);
        // Numeric fields default to sum in crosstabs and to string in tables; other types default
        // to count.
        if (func == null || "text".equals(func))
        {
          String fieldType = fldInfo.getFieldType();
          if ("number".equals(fieldType))
            func = isCrosstab() ? "sum" : "string";
          else
            func = "count";
        }
        else if ("average".equals(func))
          func = "sum";
        // A trailing slash is trimmed so that "current-group()/" plus "/AMT" becomes
        // "current-group()/AMT" rather than a double slash.
        if (ctxSel != null && ctxSel.endsWith("/"))
          ctxSel = ctxSel.substring(0, ctxSel.length() - 1);
        String sliceCtx = getMonotoneContext(isRow, level);
        // Here the iteration suffix is applied only at or above the row count, using this level's
        // own context and $iter number.
        if (sliceCtx != null && sliceCtx.length() > 0 && level <= m_rcnt)
          ctxSel = ctxSel.replace(sliceCtx, sliceCtx + "[$iter"+level+"]");

        String arg = ctxSel + "/" + mfld;
        if (formulaNode != null)
        {
          Element expr = null;
          boolean bIsBinaryFunctor = XDOFormulaHelper.isBinaryFunctor(formulaNode);
          XDOFormulaHelper.OP operator = XDOFormulaHelper.getFormulaOperatror(formulaNode);
          
          if (operator != null)
          {
            if (operator.name().toLowerCase().equals("sum"))
              arg += filterEmptyElement;
            // Top-level groups over $ctxSet evaluate the formula against the instance path.
            if ("$ctxSet".equals(groupCtx))
              currCtxPath = mModelInstanceContextPath;
            // Crosstabs with unused predicates get a filtered expression. The final flag passed is
            // true unless the formula is a binary functor.
            if (isCrosstab() && mUnusedPredicateMap != null)
            {
              expr =
              XDOFormulaHelper.evaluateFilteredFormulaExpression(mXslDoc, formulaNode,
                                                                 currCtxPath, groupCtx,
                                                                 mUnusedPredicateMap, !bIsBinaryFunctor);
            }
            else
              expr = XDOFormulaHelper.evaluateFormulaExpression(mXslDoc, formulaNode, mfldSel, ctxSel, mFunctorIndexMap);
          }
          
          // For XML data the expression is stored in the variable "exprVar" and evaluated by
          // calling the "evalExpr" template with exprNode "$exprVar/expr". Other render types
          // embed the expression directly, and a null expression leaves cs empty.
          if (expr != null && mModelContext.getRenderType() == TagDef.XML_DATA)
          {
            Element exprVar = 
              mTemplateFactory.createVariable("exprVar");
            cs.appendChild(exprVar);
            exprVar.appendChild(expr);
            Element callTemp = 
              mTemplateFactory.createCallTemplate("evalExpr");
            cs.appendChild(callTemp);
            callTemp.appendChild(mTemplateFactory.createWithParam("exprNode",
                                                                  "$exprVar/expr"));
          }
          else
          {
            if (expr != null)
              cs.appendChild(expr);
          }
        }
        else
        {
          if ("sum".equals(func))
            arg += filterEmptyElement;
          cs.appendChild(mTemplateFactory.createXslElement("value-of",
                                                           "select",
                                                           func + "(" + arg +
                                                           ")"));
        }
        parent.appendChild(cs);
      }
    }
  }

  /**
   * Emits one M[k] element per measure whose select is func(dir + field). dir is prefixed with no
   * separator, so it must end with one. With dir "current-group()/", field "AMT" and func "sum",
   * the select is "sum(current-group()/AMT[.!=''])".
   */
  public void makeMeasure(Element parent, String dir)
  {
    for (int k = 0; k < m_mcnt; k++)
    {
      String mfld = mMeasureInfoMap.get(new Integer(k)).getFieldName();
      String func = mMeasureInfoMap.get(new Integer(k)).getFuncName();
      mfld = mfld.substring(mfld.lastIndexOf("/") + 1);
      Element cs = mTemplateFactory.createElement(TagDef.M[k]);
      // Defaults: crosstabs use sum for numbers and count otherwise, while tables use string for
      // every type.
      if (func == null || "text".equals(func))
      {
        XDOFieldInfo fldInfo = mMeasureInfoMap.get(new Integer(k));
        String fieldType = fldInfo.getFieldType();
        if ("number".equals(fieldType))
          func = isCrosstab() ? "sum" : "string";
        else
          func = isCrosstab() ? "count" : "string";
      }
      else if ("average".equals(func))
        func = "sum";
      if ("sum".equals(func))
        mfld += filterEmptyElement;
      // The value-of is skipped only for a crosstab with no row fields whose function is "string".
      // In that case an HTML render with a formula gets the evaluated formula instead, and
      // otherwise cs stays empty.
      if ((m_rcnt > 0) || !isCrosstab() || !"string".equals(func))
        cs.appendChild(mTemplateFactory.createXslElement("value-of",
                                                         "select",
                                                         func + "(" + dir +
                                                         mfld + ")"));
      else
      {
        if (m_rcnt == 0 && isCrosstab() && 
            mModelContext.getRenderType() == TagDef.HTML)
        {
          XDOFieldInfo fldInfo = mMeasureInfoMap.get(new Integer(k));
          XMLElement formulaNode = fldInfo.getFormulaNode();
          if (formulaNode != null)
          {
            Element expr = 
              XDOFormulaHelper.evaluateFormulaExpression(mXslDoc, 
                                                         formulaNode,
                                                         mCurrContextPath,
                                                         "$ctxSet",
                                                         null);
            cs.appendChild(expr);
          }
        }
      }
      parent.appendChild(cs);
    }
  }

  /**
   * Adds one xsl:sort per measure that has a sort order, then appends tr. The sorts go first
   * because XSLT requires xsl:sort to precede the other content of xsl:for-each.
   */
  public void applySortIfAny(Element forEach, Element tr, boolean hasContextVar, int level)
  {
    // Keys pack priority into the high 32 bits and the measure index into the low bits, so
    // ascending key order means by priority, then by measure index.
    TreeMap<Long, XDOFieldInfo> sorts = new TreeMap<Long, XDOFieldInfo>();
    int numMeasure = mMeasureInfoMap.size();
    for (int i = 0; i < numMeasure; i++)
    {
      XDOFieldInfo mf = mMeasureInfoMap.get(new Integer(i));
      String sortOrder = mf.getSortOrder();
      if (sortOrder != null && sortOrder.length() > 0)
      {
        Integer pri = Integer.valueOf("0");
        String sortPriority = mf.getSortPriority();
        int intPri = 0;
        // A missing priority becomes -1 + 1000 + i, so measure 2 gets 1001. Any negative value,
        // e.g. "-5", is shifted to 995 + i. This places such measures after most explicit
        // priorities. A non-numeric priority makes parseInt throw NumberFormatException.
        if (sortPriority == null || sortPriority.length() == 0)
          intPri = -1;
        else
        {
          intPri = Integer.parseInt(sortPriority);
          pri = intPri;
        }
        if (intPri < 0)
        {
          intPri += 1000 + i;
          pri = intPri;
        }
        // Measures with the same priority are sorted on in measure order.
        sorts.put(((long)pri << 32) + i, mf);
      }
    }
    for (Map.Entry<Long, XDOFieldInfo> ent: sorts.entrySet())
    {
      String order = ent.getValue().getSortOrder();
      // Sort key is the derived path when present, else the field name, then remapped through
      // mSortFieldMap if an entry exists.
      String sel0 = ent.getValue().getDerivedPath();
      if (sel0 == null || sel0.length() == 0)
        sel0 = ent.getValue().getFieldName();
      String sel1 = mSortFieldMap.get(sel0);
      if (sel1 != null)
        sel0 = sel1;
      String fType = ent.getValue().getFieldType();
      Element sortElem =
        mTemplateFactory.createXslElement("sort", "select", sel0);
      if (order != null)
        sortElem.setAttribute("order", order);
      // data-type is only written for non-text types, so text fields use XSLT's default text sort.
      if (fType != null && !"text".equals(fType))
        sortElem.setAttribute("data-type", fType);
      forEach.appendChild(sortElem);
    }
    forEach.appendChild(tr);
  }

  /**
   * Adds an xsl:sort on the loop's own group-by expression when the field has a non-empty sort
   * order. Text or empty field types get no data-type.
   */
  public void applySortIfAny(Element currLoop, XDOFieldInfo fldInfo)
  {
    String order = fldInfo.getSortOrder();
    String fType = fldInfo.getFieldType();
    if (order != null && order.length() > 0)
    {
      String sortField = currLoop.getAttribute("group-by");
      Element sort =
        mTemplateFactory.createXslElement("sort", "select", sortField);
      sort.setAttribute("order", order);
      if (fType != null && fType.length() > 0 && !"text".equals(fType))
        sort.setAttribute("data-type", fType);
      currLoop.appendChild(sort);
    }
  }

  /**
   * Completes the innermost level of an axis. dd is attached to currLoop first. If the longest
   * data path extends the current path, the group context is deepened and the current paths
   * advanced. Rows then get a tr with column value cells and M[i+1] measure cells inside a
   * for-each, or a bare tr when there are no measures. Columns get a width child.
   */
  public void processLastLevel(boolean isRow, Element currLoop, Element dd,
                               int level, String repeatSelect)
  {
    List<String> fldPaths = new ArrayList<String>(); 
    for (Map.Entry<Integer, XDOFieldInfo> ent: mColFieldInfoMap.entrySet())
    {
      String colPath = ent.getValue().getFieldPath();
      fldPaths.add(colPath);
    }
    String colCtxPath = getColumnMaximalContextPath();
    String ctxGroup = "current-group()";
    // Crosstabs use the common column path from the constructor; tables use the longest path among
    // column fields.
    String longestCtxPath =
      isCrosstab() ? colCtxPath : XDOUtil.deriveLongestContextPath(fldPaths);

    if ((longestCtxPath == null || longestCtxPath.length() == 0) &&
        repeatSelect != null && repeatSelect.length() > 0)
      longestCtxPath = repeatSelect;

    // For non-XML-data row levels with both axes, the column closure takes over when the measure
    // context is not monotone increasing toward it.
    if (isRow && m_ccnt > 0 && m_rcnt > 0 && getModelContext().getRenderType() != TagDef.XML_DATA)
    {
      String maxClosure = getColumnContextPathClosure();
      if (!XDOUtil.isMonotoneIncreasing(mMaxCommonMeasuerCtxPath, maxClosure))
        longestCtxPath = maxClosure;
    }

    String currCtxPath = isCrosstab() ? getCurrContextPath(isRow) : mModelInstanceContextPath;
    String extPath;

    currLoop.appendChild(dd);

    Element ctxVar0 = null;
    // When the longest path extends the current one, the extra steps are appended to
    // current-group(). Both the axis path and mCurrContextPath then move to the longest path,
    // which later levels and calls read.
    if (XDOUtil.isMonotoneIncreasing(currCtxPath, longestCtxPath))
    {
      String[] pathOffsets = XDOUtil.pathDifferenceOffsets(currCtxPath, longestCtxPath);
      extPath = pathOffsets[2];
      ctxGroup += extPath;

      updateCurrContextPath(isRow, longestCtxPath);
      currCtxPath = getCurrContextPath(isRow);
      mCurrContextPath = longestCtxPath;
      Map<String, String> predicateMap = isRow? mRowUnusedPredicateMap : mUnusedPredicateMap;
      ctxGroup = XDOFilterHelper.getFilteredContextualPath(predicateMap, currCtxPath, true,
                                                           longestCtxPath, ctxGroup);
    }

    if (isRow)
    {
      Element tr = mTemplateFactory.createElement("tr");
      // With measures, rows are repeated by an xsl:for-each over the group context. Without
      // measures, the bare tr goes straight into dd.
      if (m_mcnt > 0)
      {
        String ctxGroupSel =
          (ctxVar0 == null) ? ctxGroup : ("$" + mDerivedCtxSetName + "/tr");
        Element f =
          mTemplateFactory.createXslElement("for-each",
                                          "select", ctxGroupSel);
        dd.appendChild(f);

        if (mColFieldInfoMap != null && mColFieldInfoMap.size() > 0)
        {
          ctxGroupSel = ctxGroup;
          longestCtxPath = currCtxPath;
          // One "c" cell per column field, bound relative to the axis's current path.
          for (Map.Entry<Integer, XDOFieldInfo> ent: mColFieldInfoMap.entrySet())
          {
            Element c = mTemplateFactory.createElement("c");
            tr.appendChild(c);
            String cpath = ent.getValue().getFieldPath();
            String contextualBinding =
              XDOUtil.getContextualBinding(currCtxPath, cpath);
            c.appendChild(mTemplateFactory.createXslElement("value-of",
                                                            "select",
                                                            contextualBinding));
          }
        }
        if (ctxVar0 == null)
        {
          for (int i = 0; i < m_mcnt; i++)
          {
            // Measure cells use TagDef.M[i+1], one past the measure index, so M needs at least
            // m_mcnt+1 entries.
            Element m = mTemplateFactory.createElement(TagDef.M[i+1]);
            tr.appendChild(m);
            XDOFieldInfo mf = mMeasureInfoMap.get(new Integer(i));
            XMLElement formulaNode = mf.getFormulaNode();
            String fldName = mf.getBindField();
            String cpath = mf.getFieldPath();
            // The binding is made relative to mCurrContextPath, which may just have moved to the
            // longest path above.
            fldName = XDOUtil.getContextualBinding(mCurrContextPath, cpath);
            fldName += filterEmptyElement;
            if (formulaNode == null)
            {
              XDODataUtility du = mf.getDataUtility();
              // Cumulative-sum measures have their select wrapped by the data utility.
              if (du != null && du.isCumSum())
                fldName = du.getCumsumSelect(fldName);
              m.appendChild(mTemplateFactory.createXslElement("value-of", "select", fldName));
            }
            else
            {
              XDOFormulaHelper.OP operator = XDOFormulaHelper.getFormulaOperatror(formulaNode);
              if (operator != null)
              {
                Element expr = null;
                if (isCrosstab())
                {
                  Map<String, String> predMap = isRow? mRowUnusedPredicateMap : mUnusedPredicateMap;
                  expr = XDOFormulaHelper.evaluateFilteredFormulaExpression(mXslDoc, formulaNode,
                                                                          currCtxPath, "current()",
                                                                          predMap, false);
                  // Iteration suffixes are applied only when the next level is still within the
                  // row count.
                  if (level+1 <= m_rcnt)
                    applyContextIterationIfAny(isRow, level +1, expr);
                }
                else
                  expr = XDOFormulaHelper.evaluateFormulaExpression(mXslDoc, formulaNode, currCtxPath,
                                                                    "current()", null);
                // If the formula yields no expression, the plain filtered binding is used instead.
                if (expr != null)
                  m.appendChild(expr);
                else
                  m.appendChild(mTemplateFactory.createXslElement("value-of", "select", fldName));
              }
              else
              {
                m.appendChild(mTemplateFactory.createXslElement("value-of", "select", fldName));
              }
            }
          }
        }
        else
          for (int i = 0; i < m_mcnt; i++)
          {
            Element m = mTemplateFactory.createElement(TagDef.M[i+1]);
            tr.appendChild(m);
            String m_sel = "m[" + (i+1) + "]";
            m.appendChild(mTemplateFactory.createXslElement("value-of",
                                                      "select", m_sel));
          }

        applySortIfAny(f, tr, ctxVar0 != null, level);
      }
      else
        dd.appendChild(tr);
    }
    else // column
    {
      // Column levels get one width equal to the sum of the measure widths; addWidthChild adds the
      // borders and the zero default.
      int cumWidth = 0;
      for (int i = 0; i < m_mcnt; i++)
      {
        XDOFieldInfo mf = mMeasureInfoMap.get(new Integer(i));
        cumWidth += mf.getFieldWidth();
      }
      addWidthChild(dd, cumWidth);
    }
  }

  /**
   * Looks up the "subtotal" style for the level only while the cache is null. The first non-null
   * answer is then returned for every later axis and level.
   */
  public String getTotalPlacement(boolean isRow, int level)
  {
    if (mSubtotalPlacement == null)
    {
      Integer key = new Integer(level);
      Map<String, String> prpMap =
        (isRow) ? mRowHeaderSubtotalStyle.get(key) : mColHeaderSubtotalStyle.get(key);
      mSubtotalPlacement = (prpMap == null) ? null : prpMap.get("subtotal");
    }
    return mSubtotalPlacement;
  }

  /**
   * Builds the subtotal for a level and places it before or after dd in currLoop according to the
   * "subtotal" style. It returns the new D element, or null when the placement is empty or "none",
   * in which case only dd is appended.
   */
  public Element processSubtotal(boolean isRow, Element currLoop, Element dd, int level)
  {
    Element d = null;
    int lvlCnt = isRow ? m_rcnt : m_ccnt;

    Integer key = new Integer(level);
    Map<String, String> prpMap =
      isRow ? mRowHeaderSubtotalStyle.get(key) : mColHeaderSubtotalStyle.get(key);
    // With no style for this level and level at or past the row count, the column subtotal style
    // of level minus the row count is used. With 2 row fields and level 3, that is column key 1.
    if (prpMap == null && level >= m_rcnt)
      prpMap = mColHeaderSubtotalStyle.get(level - m_rcnt);
    
    // A missing style map means "none". A map without a "subtotal" key gives null, which is also
    // treated as no subtotal.
    String total_placement = (prpMap != null) ? prpMap.get("subtotal") : "none";
    boolean columnTestForNoSubtotal = false;
    if (!isRow && prpMap != null && "none".equals(total_placement))
      columnTestForNoSubtotal = true;
      
    if (total_placement == null || total_placement.length() == 0 || "none".equals(total_placement)
        || columnTestForNoSubtotal)
      currLoop.appendChild(dd);
    else
    {
      d = mTemplateFactory.createElement(TagDef.D[level+1]);
      XMLElement label = 
        (XMLElement) mTemplateFactory.createElement("label");
      boolean bDispOutline = (isRow && bIsSubtotalRowOutline) || (!isRow && bIsSubtotalColumnOutline);
      // Outlined subtotals below the last level show the group's value, or the updated group-by
      // recorded for the next level.
      if (level < lvlCnt - 1 && bDispOutline)
      {
        String fld = currLoop.getAttribute("group-by");
        String updatedGroupBy = getUpdatedGroupBy(isRow, level+1);
        if (updatedGroupBy != null && updatedGroupBy.length() > 0)
          fld = updatedGroupBy;
        label.appendChild(mTemplateFactory.createXslElement("value-of", "select",
                                                         fld));
      }
      // For XML-data rows indented before, the label goes into dd; otherwise into d.
      if (isRow && isSubtotalRowBeforeIndent() && mModelContext.getRenderType() == TagDef.XML_DATA)
        dd.appendChild(label);
      else
        d.appendChild(label);
      
      // prpMap is non-null here, because a null map gives placement "none" and takes the other
      // branch.
      String totalText = prpMap.get("text");
      if (totalText != null)
      {
        label.addText(totalText);
        // Rows carry the text as an attribute. Columns re-append the label, which DOM moves to the
        // end of d.
        if (isRow)
          d.setAttribute("subtotalText", totalText);
        else
          d.appendChild(label);
      }
       
      if (mModelContext.getRenderType() == TagDef.XML_DATA && 
          (isRow && isSubtotalRowIndent() || !isRow && isSubtotalColumnIndent()))
        d.appendChild(mTemplateFactory.createElement("indent"));
      
      // Nests one D element per remaining level inside d. With level 0 and 3 levels this gives
      // D[1] > D[2] > D[3]. For columns, the innermost element gets the summed subtotal widths.
      if (level < lvlCnt - 1)
      {
        Element dTmp = d;
        for (int k = level+1; k < lvlCnt; k++)
        {
          Element tmp =
            mTemplateFactory.createElement(TagDef.D[k+1]);
          dTmp.appendChild(tmp);
          dTmp = tmp;
        }
        if (!isRow)
        {
          int cumSubWidth = 0;
          for (int k = 0; k < m_mcnt; k++)
          {
            XDOFieldInfo mf = mMeasureInfoMap.get(new Integer(k));
            cumSubWidth += mf.getSubtotalWidth();
          }
          
          addWidthChild(dTmp, cumSubWidth);
        }
      }
      // XML-data row indent also places the group's value as a "v" element in dd.
      if (mModelContext.getRenderType() == TagDef.XML_DATA && 
          isSubtotalRowIndent() && isRow)
      {
        XMLElement vElem = (XMLElement) mTemplateFactory.createElement("v");
        String sel = currLoop.getAttribute("group-by");
        vElem.appendChild(mTemplateFactory.createXslElement("value-of", 
                                                            "select", sel));
        dd.appendChild(vElem);
      }
      
      // Any placement not starting with "after", e.g. "before", puts d ahead of dd; "after-indent"
      // puts dd first.
      if (total_placement == null || total_placement.startsWith("after") == false)
      {
        currLoop.appendChild(d);
        currLoop.appendChild(dd);
      }
      else
      {
        currLoop.appendChild(dd);
        currLoop.appendChild(d);
      }
        
      // Column placements ending in "indent" add a text label to dd, defaulting to "Subtotal", but
      // only when the render type is not XML data.
      if (!isRow && total_placement != null &&
          total_placement.endsWith("indent"))
      {
        String labelTag = "label";
        if (totalText == null)
          totalText = "Subtotal";
        if (isSubtotalColumnIndent() &&
            mModelContext.getRenderType() == TagDef.XML_DATA)
          labelTag = "subtotalLabel";
        if (mModelContext.getRenderType() != TagDef.XML_DATA)
        {
          XMLElement colLabel =
            (XMLElement) mTemplateFactory.createElement(labelTag);
          colLabel.addText(totalText);
          dd.appendChild(colLabel);
        }
      }
      if (total_placement != null &&
          total_placement.startsWith("after"))
        bIsSubtotalRowAfter = true;
      // Removes "preview-row" from the caller's style map itself, so later lookups of that level
      // no longer see it.
      if (prpMap != null)
        prpMap.remove("preview-row");
    }
    return d;
  }

  /**
   * Writes a "width" child holding the width plus one border per measure. 120 with 3 measures
   * gives "123". A zero width counts as 50, so 0 with 2 measures gives "52".
   */
  public void addWidthChild(Element parent, int width)
  {
    int mBorderWidth = 1;
    int numMeasure = m_mcnt;
    if (width == 0)
      width = 50;
    int w = width + mBorderWidth * numMeasure;
    String widthStr = "" + w;
    Element we =
      mTemplateFactory.createElement("width");
    ((XMLElement) we).addText(widthStr);
    parent.appendChild(we);
  }

  public void applyGlobalTotalProperty(Element parent, boolean isRow)
  {
    // The placement key is "total-row" for rows and "total-column" for columns. Only "before" or
    // "after" adds a "v" label, defaulting to "Global Total".
    String key = (isRow) ? "total-row" : "total-column";
    Map<String, String> globalPropMap = 
      (isRow)? mGlobalTotalRowStyle : mGlobalTotalColStyle;
    String val = globalPropMap.get(key);
    if (val != null && ("before".equals(val) || "after".equals(val)))
    {
      XMLElement v = 
        (XMLElement) mTemplateFactory.createElement("v");
      String textVal = globalPropMap.get("text");
      if (textVal == null || textVal.length() == 0)
        textVal = "Global Total";
      v.addText(textVal);
      parent.appendChild(v);
    }
    // width
    if (isRow)
    {
      // Row totals span the whole row header section. Column-less HTML crosstabs also get one
      // width per measure.
      int cumWidth = getRowSectionWidth();
      addWidthChild(parent, cumWidth);
      if (m_ccnt == 0 && isCrosstab() &&
          mModelContext.getRenderType() == TagDef.HTML)
      {
        for (int i = 0; i < m_mcnt; i++)
        {
          XDOFieldInfo fldInfo =
            mMeasureInfoMap.get(new Integer(i));
          int w = fldInfo.getFieldWidth();
          addWidthChild(parent, w);
        }
      }
    }
    else
    {
      int cumWidth = 0;
      for (int i = 0; i < m_mcnt; i++)
      {
        XDOFieldInfo fldInfo =
            mMeasureInfoMap.get(new Integer(i));
        int w = fldInfo.getTotalWidth();
        cumWidth += w;
      }
      // With no measures the column total is as wide as the row header section. A width is added
      // unless the placement is exactly "none", including when it is missing.
      cumWidth = (m_mcnt == 0) ? getRowSectionWidth() : cumWidth;
      if (!"none".equals(val))
        addWidthChild(parent, cumWidth);
    }
  }

  /**
   * Sums the "width" style of every row header level in key order. Text from the first "p" on is
   * dropped, so "80px" counts 80. A missing width counts 50, so "80px" plus one unset level gives
   * 130. A value with no digits before "p", such as "2em", makes parseInt throw.
   */
  public int getRowSectionWidth()
  {
    int cumWidth = 0;
    for (Map.Entry<Integer, Map<String, String>> ent : mRowHeaderStyle.entrySet())
    {
      String wstr = ent.getValue().get("width");
      if (wstr == null || wstr.length() == 0)
        wstr = "50px";
      int ind = wstr.indexOf("p");
      if (ind >=0)
        wstr = wstr.substring(0, ind);
      cumWidth += Integer.parseInt(wstr);
    }
    return cumWidth;
  }

  public Map<String, String> getFunctorIndexMap()
  {
    return mFunctorIndexMap;
  }

  /**
   * Records a group-by override per axis and level; processSubtotal reads it for the outline label
   * of the next level.
   */
  public void setUpdatedGroupBy(boolean isRow, int level, String fieldName)
  {
    Map<Integer, String> updatedGroupBy = (isRow)? mRowUpdatedGroupBy : mColUpdatedGroupBy;
    updatedGroupBy.put(level, fieldName);
  }

  public String getUpdatedGroupBy(boolean isRow, int level)
  {
    Map<Integer, String> updatedGroupBy = (isRow)? mRowUpdatedGroupBy : mColUpdatedGroupBy;
    return updatedGroupBy.get(level);
  }

  /**
   * Records the path fragment that receives the "[$iterN]" suffix at a level of one axis.
   */
  public void setMonotoneContext(boolean isRow, int level, String fieldName)
  {
    Map<Integer, String> monotoneContext = (isRow)? mRowMonotoneContext : mColMonotoneContext;
    monotoneContext.put(level, fieldName);
  }

  public String getMonotoneContext(boolean isRow, int level)
  {
    Map<Integer, String> monotoneContext = (isRow)? mRowMonotoneContext : mColMonotoneContext;
    return monotoneContext.get(level);
  }
  /**
   * Rewrites the select of the first xsl:copy-of element found in expr. Every occurrence of the
   * level's monotone context is suffixed with its iterator, e.g. context "G2" at level 2 turns
   * "G2/AMT" into "G2[$iter2]/AMT". The lookup matches the qualified tag name "xsl:copy-of", so
   * only elements created with that prefix are found.
   */
  private void applyContextIterationIfAny(boolean isRow, int level, Element expr)
  {
    String monotoneContext = getMonotoneContext(isRow, level);
    if (monotoneContext != null && monotoneContext.length() > 0)
    {
      NodeList els = expr.getElementsByTagName("xsl:copy-of");
      if ( els != null && els.getLength() > 0 )
      {
        Element cp = (Element)(els.item(0));
        String attr = cp.getAttribute("select");
        String attr1 = 
          attr.replace(monotoneContext, monotoneContext + "[$iter"+ level + "]");
        cp.setAttribute("select", attr1);
      }
    }
  }
}
