/*
 * Checks the for-each sort order TableSortInfo derives from column bindings carrying sort
 * priorities.
 */
package oracle.xdo.template.online.model.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;

import org.junit.Test;

public class TableSortInfoTest {

    @Test
    public void columnsOfEqualPriorityAreAllSortedInColumnOrder() {
        XDODocument doc = new XDODocument();
        TableSortInfo info = new TableSortInfo();
        String[][] cols = { { "/R/G/A", "2" }, { "/R/G/B", "" }, { "/R/G/C", "2" }, { "/R/G/D", "" } };
        for (int i = 0; i < cols.length; i++) {
            XDOElement binding = (XDOElement)doc.createElement("binding");
            binding.setAttribute("select", cols[i][0]);
            binding.setAttribute("sortOrder", "ascending");
            binding.setAttribute("sortPriority", cols[i][1]);
            info.addColumnSortInfo(i, binding, false);
        }
        info.populateSortInfo(new HashMap<String, String>());
        // Calling populateSortInfo a second time leaves the result unchanged.
        info.populateSortInfo(new HashMap<String, String>());
        // Values are column indices: columns 0 and 2 share priority 2 and come first in column
        // order, then 1 and 3, whose priority is blank.
        assertEquals("[0, 2, 1, 3]", new ArrayList<Object>(info.getForEachSortMap().values()).toString());
    }
}
