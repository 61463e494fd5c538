package oracle.xdo.excel.user.ximpl;

import oracle.xdo.excel.user.Hyperlink;

/**
 * The hyperlink of an xlsx cell; the address is kept in the cell and written with its sheet.
 */
public class XHyperlinkImpl implements Hyperlink {
    private oracle.xdo.excel.xlsx.objects.Cell mCell;

    public XHyperlinkImpl(oracle.xdo.excel.xlsx.objects.Cell cell) {
        mCell = cell;
    }

    public void setURL(String url) {
        // Nothing is kept in this object; the cell holds the address.
        mCell.setLink(url);
    }
}
