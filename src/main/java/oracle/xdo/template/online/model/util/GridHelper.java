package oracle.xdo.template.online.model.util;

import oracle.xdo.template.online.model.dom.XDOColumn;
import oracle.xdo.template.online.model.dom.XDOGrid;
import oracle.xdo11g.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * Helper class to process Grids and Cross Tabs
 * Inherits from TableHelper
 **/
public class GridHelper extends TableHelper {

    /**
     * Create a grid helper with a result node factory
     * @param factory
     */
    public GridHelper(IResultNodeFactory factory) {
        super(factory);
    }

    public int getHelperType () {
        // Fixed type code identifying this helper as the grid helper.
        return 160;
    }

    /**
     * Process the initial Grid tag
     *
     * @param tGrid the &lt;grid&gt; node
     * @param foFactory the DOM Node factory
     */
    public void processGridColumns (XDOGrid tGrid,
                                    IResultNodeFactory foFactory) {

        // Any failure, such as a Column child that is not an XDOColumn, is logged and ends the
        // loop; columns already appended stay in mTable.
        try {
            NodeList cList = tGrid.getChildrenByTagName ("Column");
            int colCnt = cList.getLength ();
            for (int i = 0; i < colCnt; i++) {
                // Columns are appended in document order, so the table-column order follows the
                // Column order in the grid.
                XDOColumn col = (XDOColumn) (cList.item (i));
                String width = getPropertyValue (col, "column-width");
                XMLElement tcol = foFactory.createElement ("table-column");
                // The width is passed through dpiConversion before it is written as the fo
                // column-width.
                tcol.setAttribute ("column-width", dpiConversion(width));
                mTable.appendChild (tcol);
            }
        } catch (Exception e) {
            sLog.severe ("Processing Grid columns failed!");
        }
    }
}
