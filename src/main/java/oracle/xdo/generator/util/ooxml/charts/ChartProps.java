/*
 * Mutable settings that ChartConverter fills from the DVT document and hands to each chart writer,
 * plus aliases for some of Chart's graph-type codes.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.util.Hashtable;

public class ChartProps
{
    // the chart writers' names of Chart's graph types
    public static final int BAR_VER_CLUSTER = Chart.BAR_VERT_CLUST;
    public static final int BAR_VER_STACK = Chart.BAR_VERT_STACK;
    public static final int BAR_VER_STACK_PER = Chart.BAR_VERT_PERCENT;
    public static final int BAR_HOR_CLUSTER = Chart.BAR_HORIZ_CLUST;
    public static final int BAR_HOR_STACK = Chart.BAR_HORIZ_STACK;
    public static final int BAR_HOR_STACK_PER = Chart.BAR_HORIZ_PERCENT;
    public static final int BUBBLE = Chart.BUBBLE;
    public static final int SCATTER = Chart.SCATTER;

    public int mGraphType;
    public Hashtable mCombinationGraphTypes; // maps series id to graph type
    /**
     * Maps a series id to Boolean true when that series belongs on the second value axis.
     */
    public Hashtable mCombinationGraphAssignedToY2; 
    public boolean mShowLegend = true;
    public int mFontSize = 1800;
    /**
     * Hundredths of a point; -1 means no data-label font size was given.
     */
    public int mDataValueFontSize = -1;
    public boolean mShowDataValues = false;
}
