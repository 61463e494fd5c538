/*
 * Checks that XDOFilters.processFilter reads the xdo-filter attribute of a graph's XML, strips it
 * from the returned text, and installs callbacks on the graph that format numbers as times. A
 * CommonGraph subclass records each callback handed to its setters so the tests can inspect and
 * call them.
 */
package oracle.xdo.template.rtf.img.dvt.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import oracle.dss.graph.CommonGraph;
import oracle.dss.graph.CustomMarkerTextCallback;
import oracle.dss.graph.CustomToolTipCallback;
import oracle.dss.graph.DataErrorTextCallback;
import oracle.dss.graph.TickLabelCallback;

import org.junit.Test;

public class XDOFiltersTest {

    static class RecordingGraph extends CommonGraph {
        TickLabelCallback tick;
        /**
         * Starts at -1 so an axis passed to the setter can be told apart from no call at all.
         */
        int tickAxis = -1;
        CustomMarkerTextCallback marker;
        CustomToolTipCallback toolTip;
        DataErrorTextCallback dataError;

        public void setTickLabelCallback(TickLabelCallback c, int axis) {
            tick = c;
            tickAxis = axis;
        }

        public void setCustomMarkerTextCallback(CustomMarkerTextCallback c) {
            marker = c;
        }

        public void setCustomToolTipCallback(CustomToolTipCallback c) {
            toolTip = c;
        }

        public void setDataErrorTextCallback(DataErrorTextCallback c) {
            dataError = c;
        }
    }

    @Test
    public void filterInstallsCallbacksAndIsRemovedFromXml() {
        RecordingGraph g = new RecordingGraph();
        String xml = "<Graph xdo-filter=\"Y1TickLabel:HH:mm;MarkerText:HH:mm:ss\" graphType=\"BAR_VERT_CLUST\"/>";
        String out = new XDOFilters().processFilter(xml, g);
        // Only the attribute is cut out; the space before it stays, which leaves two spaces.
        assertEquals("<Graph  graphType=\"BAR_VERT_CLUST\"/>", out);
        assertEquals(48, g.tickAxis);
        assertNotNull(g.tick);
        assertNotNull(g.toolTip);
        assertNotNull(g.dataError);
        // 3.6K seconds with the K suffix and a thousands comma in the plain form
        assertEquals("01:00:00", g.marker.getMarkerText("3.6K", null));
        // 3661 seconds is 3600 + 60 + 1, giving 01:01:01.
        assertEquals("01:01:01", g.marker.getMarkerText("3,661", null));
        // A null value gives an empty string.
        assertEquals("", g.marker.getMarkerText(null, null));
    }

    @Test
    public void millisecondsAreLeftPadded() {
        RecordingGraph g = new RecordingGraph();
        new XDOFilters().processFilter("<Graph xdo-filter=\"MarkerText:mm:ss.SSS\"/>", g);
        // 61.061 seconds is one minute, one second and 61 milliseconds; SSS always shows three
        // digits, so 5 ms below becomes 005.
        assertEquals("01:01.061", g.marker.getMarkerText("61.061", null));
        assertEquals("00:00.005", g.marker.getMarkerText("0.005", null));
    }

    @Test
    public void xmlWithoutFilterIsLeftAlone() {
        RecordingGraph g = new RecordingGraph();
        String xml = "<Graph graphType=\"PIE\"/>";
        assertEquals(xml, new XDOFilters().processFilter(xml, g));
        // Without the attribute no setter is called, so the recorded callbacks stay null.
        assertNull(g.marker);
        assertNull(g.tick);
    }
}
