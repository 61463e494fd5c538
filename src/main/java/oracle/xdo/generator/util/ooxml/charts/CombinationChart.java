package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Writes combination charts as DrawingML chart XML: each series drawn as area, bar or line
 * as ChartProps.mCombinationGraphTypes gives it by series id (index), on the secondary value
 * axis where mCombinationGraphAssignedToY2 says so. Data as BarChart.parseData reads it.
 */
public class CombinationChart extends Chart
{
    /**
     * Pairs of axis ids, category then value. The closing tag of each chart group and the
     * printAxes calls in convert must use the same pair.
     */
    private static final int[] Y1 = { 57923456, 57924992 };
    private static final int[] Y2 = { 57926528, 57928064 };

    public static void convert(XMLDocument dvt, Vector series, Vector categories, Vector data,
                               OutputStream out, ChartProps props) throws IOException
    {
        // The secondary axes are written only if at least one series is assigned to them.
        boolean hasY2 = false;
        for (int i = 0; i < series.size(); i++)
            hasY2 |= onY2(props, i);
        PieChart.printHeader(props, out);
        // areas first, so that bars and lines are drawn over them
        int[] types = { AREA_VERT_ABS, BAR_VERT_CLUST, LINE_VERT_ABS };
        for (int t = 0; t < types.length; t++)
        {
            // Each type is written up to twice, first on the primary axes and then on the
            // secondary ones. Output order can therefore differ from index order: with series 0 as
            // a line and series 1 as a bar, the bar group comes first. Each ser keeps its index as
            // idx.
            printGroup(types[t], false, series, categories, data, props, out);
            printGroup(types[t], true, series, categories, data, props, out);
        }
        PieChart.printAxes(Y1[0], Y1[1], "b", "l", "General", false, "autoZero", out);
        // The secondary category axis is deleted, and its value axis crosses at max so that it
        // sits on the right.
        if (hasY2)
            PieChart.printAxes(Y2[0], Y2[1], "b", "r", "General", true, "max", out);
        print("</c:plotArea>", out);
        PieChart.printFooter(props, out);
    }

    /**
     * A series with no entry is drawn as clustered bars. Keys are Integer series indexes and
     * values are Integer types; a type other than bar or line is written as an area.
     */
    private static int typeOf(ChartProps props, int i)
    {
        Object t = props.mCombinationGraphTypes == null ? null
            : props.mCombinationGraphTypes.get(new Integer(i));
        return t == null ? BAR_VERT_CLUST : ((Integer)t).intValue();
    }

    private static boolean onY2(ChartProps props, int i)
    {
        Object y2 = props.mCombinationGraphAssignedToY2 == null ? null
            : props.mCombinationGraphAssignedToY2.get(new Integer(i));
        // A series with no entry stays on the primary axis.
        return y2 != null && ((Boolean)y2).booleanValue();
    }

    // one chart group of the series of a type on one axis; nothing if there are none
    private static void printGroup(int type, boolean y2, Vector series, Vector categories,
                                   Vector data, ChartProps props, OutputStream out)
        throws IOException
    {
        boolean started = false;
        for (int i = 0; i < series.size(); i++)
        {
            if (typeOf(props, i) != type || onY2(props, i) != y2)
                continue;
            // The group's opening tag is written only once a matching series is found, so a
            // type/axis pair with no series produces no element.
            if (!started)
            {
                started = true;
                if (type == BAR_VERT_CLUST)
                    print("<c:barChart><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/>", out);
                else if (type == LINE_VERT_ABS)
                    print("<c:lineChart><c:grouping val=\"standard\"/>", out);
                else
                    print("<c:areaChart><c:grouping val=\"standard\"/>", out);
            }
            PieChart.printSeries(i, series, categories, data, props, "", out);
        }
        if (!started)
            return;
        int[] ax = y2 ? Y2 : Y1;
        String axIds = "<c:axId val=\"" + ax[0] + "\"/><c:axId val=\"" + ax[1] + "\"/>";
        if (type == BAR_VERT_CLUST)
            print(axIds + "</c:barChart>", out);
        else if (type == LINE_VERT_ABS)
            print("<c:marker val=\"1\"/>" + axIds + "</c:lineChart>", out);
        else
            print(axIds + "</c:areaChart>", out);
    }
}
