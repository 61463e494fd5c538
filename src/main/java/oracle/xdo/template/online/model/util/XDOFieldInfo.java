/*
 * Holds the settings of one field of a crosstab or table. Its absolute path is split once, at
 * construction, into the select of its parent nodes and its own name. Path, name, select and type
 * are fixed from then on. Formula, function, sort, widths and data utility are set later and stay
 * null or 0 until then.
 */
package oracle.xdo.template.online.model.util;

import oracle.xdo11g.parser.v2.XMLElement;

/**
 * A field of a crosstab or table model: its absolute xpath ("/R/G/AMOUNT"), the path of the
 * nodes that hold it (select, "/R/G"), its name there, type ("number", "date", "text"),
 * aggregate function or formula, sort and widths (in pixels).
 */
public class XDOFieldInfo {

    private final String mFieldPath;
    private final String mFieldName;
    private final String mSelect;
    private final String mFieldType;
    private String mDerivedPath = null;
    private String mFormula = null;
    private XMLElement mFormulaNode = null;
    private String mFuncName = null;
    private String mSortOrder = null;
    private String mSortPriority = null;
    private int mFieldWidth = 0;
    private int mSubtotalWidth = 0;
    private int mTotalWidth = 0;
    private XDODataUtility mDataUtility = null;

    /**
     * fieldPath must not be null, because lastIndexOf is called on it; fieldType is stored as
     * given.
     */
    public XDOFieldInfo(String fieldPath, String fieldType) {
        mFieldPath = fieldPath;
        mFieldType = fieldType;
        // For "/R/G/AMOUNT", ind is 4, which gives select "/R/G" and name "AMOUNT". "/AMOUNT"
        // gives ind 0 and select "". A path without '/' gives ind -1, and Math.max keeps substring
        // from receiving -1, so select is "" and the name is the whole path.
        int ind = fieldPath.lastIndexOf('/');
        mSelect = fieldPath.substring(0, Math.max(ind, 0));
        mFieldName = fieldPath.substring(ind + 1);
    }

    public String getFieldName() { return mFieldName; }
    public String getFieldPath() { return mFieldPath; }
    public String getFieldType() { return mFieldType; }
    public String getSelect() { return mSelect; }

    /** The name the field is bound by, relative to its nodes. */
    public String getBindField() { return "./" + mFieldName; }

    public String getDerivedPath() { return mDerivedPath; }
    public void setDerivedPath(String path) { mDerivedPath = path; }
    public String getFormula() { return mFormula; }
    public void setFormula(String formula) { mFormula = formula; }
    public XMLElement getFormulaNode() { return mFormulaNode; }
    public void setFormulaNode(XMLElement formulaNode) { mFormulaNode = formulaNode; }
    public String getFuncName() { return mFuncName; }
    public void setFuncName(String funcName) { mFuncName = funcName; }
    public String getSortOrder() { return mSortOrder; }
    public String getSortPriority() { return mSortPriority; }

    /**
     * Order and priority are set together and kept as the strings given, without parsing.
     */
    public void setSort(String order, String priority) {
        mSortOrder = order;
        mSortPriority = priority;
    }

    public int getFieldWidth() { return mFieldWidth; }
    public int getSubtotalWidth() { return mSubtotalWidth; }
    public int getTotalWidth() { return mTotalWidth; }

    /**
     * The three widths are set together in one call; each one stays 0 until this is called.
     */
    public void setWidths(int fieldWidth, int subtotalWidth, int totalWidth) {
        mFieldWidth = fieldWidth;
        mSubtotalWidth = subtotalWidth;
        mTotalWidth = totalWidth;
    }

    public XDODataUtility getDataUtility() { return mDataUtility; }
    public void setDataUtility(XDODataUtility du) { mDataUtility = du; }
}
