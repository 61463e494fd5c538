package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

/**
 * Writes Pareto charts as DrawingML chart XML: the categories sorted by the total of their
 * values, largest first, as clustered bars, and the cumulative share of the total as a line
 * on a secondary percent axis.
 */
public class ParetoChart extends Chart
{
    public static final String CUMULATIVE = "Cumulative %";

    public static void convert(XMLDocument dvt, Vector series, Vector categories, Vector data,
                               OutputStream out, ChartProps props) throws IOException
    {
        // The last series is the cumulative one that parseData appends. All earlier series become
        // bars.
        int last = series.size() - 1;
        PieChart.printHeader(props, out);
        print("<c:barChart><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/>", out);
        for (int i = 0; i < last; i++)
        {
            PieChart.printSeries(i, series, categories, data, props, "", out);
        }
        print("<c:gapWidth val=\"0\"/><c:axId val=\"57923456\"/><c:axId val=\"57924992\"/></c:barChart>", out);
        print("<c:lineChart><c:grouping val=\"standard\"/>", out);
        PieChart.printSeries(last, series, categories, data, props, "", out);
        print("<c:marker val=\"1\"/><c:axId val=\"57926528\"/><c:axId val=\"57928064\"/></c:lineChart>", out);
        PieChart.printAxes(57923456, 57924992, "b", "l", "General", false, "autoZero", out);
        // The secondary axis uses a percent format because the cumulative values are shares from 0
        // to 1.
        PieChart.printAxes(57926528, 57928064, "b", "r", "0%", true, "max", out);
        print("</c:plotArea>", out);
        PieChart.printFooter(props, out);
    }

    /**
     * Reads the grid as BarChart.parseData does, sorts the categories by their total, largest
     * first, and adds the cumulative share (0 to 1) as the last series.
     */
    public static void parseData(XMLDocument dvt, int type, Vector series, Vector categories,
                                 Vector data) throws XSLException
    {
        Vector cats = new Vector();
        Vector grid = new Vector();
        BarChart.parseData(dvt, type, series, cats, grid);
        int numSeries = series.size();
        int numCats = cats.size();
        double[] totals = new double[numCats];
        double sum = 0;
        for (int c = 0; c < numCats; c++)
        {
            for (int s = 0; s < numSeries; s++)
            {
                // The grid is series-major: series s in category c is at s * numCats + c.
                totals[c] += ((Double)grid.elementAt(s * numCats + c)).doubleValue();
            }
            sum += totals[c];
        }
        Integer[] order = new Integer[numCats];
        for (int c = 0; c < numCats; c++)
            order[c] = Integer.valueOf(c);
        final double[] t = totals;
        // stable, so equal totals keep their order
        java.util.Arrays.sort(order, (a, b) -> Double.compare(t[b], t[a]));
        for (int c = 0; c < numCats; c++)
            categories.addElement(cats.elementAt(order[c]));
        for (int s = 0; s < numSeries; s++)
        {
            for (int c = 0; c < numCats; c++)
                data.addElement(grid.elementAt(s * numCats + order[c]));
        }
        series.addElement(CUMULATIVE);
        double run = 0;
        for (int c = 0; c < numCats; c++)
        {
            run += totals[order[c]];
            // Example: sorted totals of 5, 3 and 2 (sum 10) give 0.5, 0.8 and 1.0. When every
            // total is zero, the result is 0 rather than NaN.
            data.addElement(new Double(sum == 0 ? 0 : run / sum));
        }
    }
}
