package oracle.xdo.generator.util.ooxml.charts;

import java.util.Hashtable;

public class ChartProps
{
    public int mGraphType;
    public Hashtable mCombinationGraphTypes; // maps series id to graph type
    /**
     * Maps a series id to whether it is plotted on the secondary Y axis.
     */
    public Hashtable mCombinationGraphAssignedToY2; 
    public boolean mShowLegend = true;
    public int mFontSize = 1800;
    /**
     * -1 means no size was given; LineChart writes a label size only when this is positive.
     */
    public int mDataValueFontSize = -1;
    public boolean mShowDataValues = false;
}
