/*
 * Writes a radar chart: one marker-style radarChart group holding every series in order, tied to a
 * single axis pair, with the header, series, axes and footer all written by the PieChart helpers.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Writes radar (line) charts as DrawingML chart XML; data as BarChart.parseData reads it.
 */
public class RadarChart extends Chart
{
    public static void convert(XMLDocument dvt, Vector series, Vector categories, Vector data,
                               OutputStream out, ChartProps props) throws IOException
    {
        PieChart.printHeader(props, out);
        print("<c:radarChart><c:radarStyle val=\"marker\"/>", out);
        for (int i = 0; i < series.size(); i++)
        {
            PieChart.printSeries(i, series, categories, data, props, "", out);
        }
        // These axis ids must match the pair passed to printAxes below, which ties the group to
        // its axes.
        print("<c:axId val=\"57923456\"/><c:axId val=\"57924992\"/></c:radarChart>", out);
        PieChart.printAxes(57923456, 57924992, "b", "l", "General", false, "autoZero", out);
        print("</c:plotArea>", out);
        PieChart.printFooter(props, out);
    }
}
