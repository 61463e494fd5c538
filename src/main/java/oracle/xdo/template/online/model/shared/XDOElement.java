package oracle.xdo.template.online.model.shared;

import oracle.xdo11g.parser.v2.XMLElement;

/**
 * An element of the layout model; besides the DOM it carries the sort and the position
 * predicate that the filters of its report item ask for.
 */
public class XDOElement extends XMLElement {

    /**
     * All four stay null until set.
     */
    private String mSortField = null;
    private String mSortDirection = null;
    private String mSortType = null;
    private String mPredicate = null;

    public XDOElement(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname, localName(qname));
    }

    /**
     * The part after the first colon: "fo:table" gives "table", and "Row" stays "Row".
     */
    static String localName(String qname) {
        int colon = qname.indexOf(':');
        return colon < 0 ? qname : qname.substring(colon + 1);
    }

    public String getSortField() {
        return mSortField;
    }

    public void setSortField(String sortField) {
        mSortField = sortField;
    }

    public String getSortDirection() {
        return mSortDirection;
    }

    public void setSortDirection(String sortDirection) {
        mSortDirection = sortDirection;
    }

    public String getSortType() {
        return mSortType;
    }

    public void setSortType(String sortType) {
        mSortType = sortType;
    }

    public String getPredicate() {
        return mPredicate;
    }

    public void setPredicate(String predicate) {
        mPredicate = predicate;
    }
}
