package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

/**
 * Writes stock charts as DrawingML chart XML. The grid has one row per price series in the
 * order [open,] high, low, close (open and close only for the open-close candle types),
 * followed by volume for the volume types, and one column per date. High-low lines join
 * high and low; candle types draw up-down bars between open and close; volume is drawn as
 * bars on the primary axis with the prices on a secondary one.
 */
public class StockChart extends Chart
{
    public static void convert(XMLDocument dvt, Vector series, Vector categories, Vector data,
                               OutputStream out, ChartProps props) throws IOException
    {
        int type = props.mGraphType;
        boolean volume = hasVolume(type);
        // When there is volume, it is the last series and everything before it is a price.
        int numPrices = volume ? series.size() - 1 : series.size();
        // With volume, the prices use the secondary pair because the primary pair belongs to the
        // volume bars.
        int[] priceAxes = volume ? new int[] { 57926528, 57928064 } : new int[] { 57923456, 57924992 };
        PieChart.printHeader(props, out);
        // The volume bars are written before the stock chart and on the primary axes.
        if (volume)
        {
            print("<c:barChart><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/>", out);
            PieChart.printSeries(numPrices, series, categories, data, props, "", out);
            print("<c:axId val=\"57923456\"/><c:axId val=\"57924992\"/></c:barChart>", out);
        }
        print("<c:stockChart>", out);
        // prices are shown by the lines and bars below, not as lines of their own
        String noLine = "<c:spPr><a:ln w=\"28575\"><a:noFill/></a:ln></c:spPr>" +
            "<c:marker><c:symbol val=\"none\"/></c:marker>";
        for (int i = 0; i < numPrices; i++)
        {
            PieChart.printSeries(i, series, categories, data, props, noLine, out);
        }
        print("<c:hiLowLines/>", out);
        // The open-high-low-close type also gets up-down bars.
        if (isCandle(type))
            print("<c:upDownBars><c:gapWidth val=\"150\"/><c:upBars/><c:downBars/></c:upDownBars>", out);
        print("<c:axId val=\"" + priceAxes[0] + "\"/><c:axId val=\"" + priceAxes[1] + "\"/></c:stockChart>", out);
        PieChart.printAxes(57923456, 57924992, "b", "l", "General", false, "autoZero", out);
        // The secondary category axis is deleted, and its value axis crosses at max.
        if (volume)
            PieChart.printAxes(57926528, 57928064, "b", "r", "General", true, "max", out);
        print("</c:plotArea>", out);
        PieChart.printFooter(props, out);
    }

    private static boolean hasVolume(int type)
    {
        return type == STOCK_HILO_CLOSE_VOLUME || type == STOCK_VOLUME ||
            type == STOCK_CANDLE_VOLUME || type == STOCK_OHLC_CANDLE_VOLUME;
    }

    private static boolean isCandle(int type)
    {
        return type == STOCK_CANDLE || type == STOCK_OHLC_CANDLE || type == STOCK_OPEN_HILO_CLOSE ||
            type == STOCK_CANDLE_VOLUME || type == STOCK_OHLC_CANDLE_VOLUME;
    }

    /** The names of the rows of a stock type, in grid order. */
    static String[] seriesNames(int type)
    {
        String[] names;
        switch (type)
        {
            case STOCK_CANDLE:
            case STOCK_CANDLE_VOLUME:
                names = new String[] { "Open", "Close" };
                break;
            case STOCK_OPEN_HILO_CLOSE:
            case STOCK_OHLC_CANDLE:
            case STOCK_OHLC_CANDLE_VOLUME:
                names = new String[] { "Open", "High", "Low", "Close" };
                break;
            default:
                names = new String[] { "High", "Low", "Close" };
        }
        // Volume is appended last, matching convert, which takes the last series as volume.
        if (hasVolume(type))
        {
            String[] v = new String[names.length + 1];
            System.arraycopy(names, 0, v, 0, names.length);
            v[names.length] = "Volume";
            names = v;
        }
        return names;
    }

    /**
     * Reads the grid as BarChart.parseData does; rows without a label are named after what
     * they hold (Open, High, Low, Close, Volume).
     */
    public static void parseData(XMLDocument dvt, int type, Vector series, Vector categories,
                                 Vector data) throws XSLException
    {
        BarChart.parseData(dvt, type, series, categories, data);
        String[] names = seriesNames(type);
        for (int i = 0; i < series.size() && i < names.length; i++)
        {
            // Only default names of the form "Series1", "Series2" and so on are replaced. Labelled
            // rows, and rows beyond the names for the type, keep their names.
            if (("Series" + (i + 1)).equals(series.elementAt(i)))
                series.setElementAt(names[i], i);
        }
        // Example: with n = 2, open [10, 12] and close [11, 9] give high [11, 12] and low [10, 9].
        // Inserting low and then high at n gives the data order open, high, low, close, with
        // volume still last. The series names are inserted the same way, so they follow that
        // order.
        if ((type == STOCK_CANDLE || type == STOCK_CANDLE_VOLUME) && series.size() >= 2)
        {
            // a stock chart needs high and low: an open-close candle gets the higher and the
            // lower of its two prices, so the candle shows no wick
            int n = categories.size();
            Vector high = new Vector(), low = new Vector();
            for (int j = 0; j < n; j++)
            {
                double open = ((Double)data.elementAt(j)).doubleValue();
                double close = ((Double)data.elementAt(n + j)).doubleValue();
                high.addElement(new Double(Math.max(open, close)));
                low.addElement(new Double(Math.min(open, close)));
            }
            data.addAll(n, low);
            data.addAll(n, high);
            series.insertElementAt("Low", 1);
            series.insertElementAt("High", 1);
        }
    }
}
