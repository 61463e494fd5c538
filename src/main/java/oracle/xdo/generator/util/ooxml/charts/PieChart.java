/*
 * Turns parsed chart data into DrawingML chart XML written straight to the stream, and holds the
 * writing helpers that the other chart writers here share. A chart is built by calling
 * printHeader, which leaves c:chart and c:plotArea open. The caller then prints one or more chart
 * groups made of printSeries calls, any axes through printAxes, the closing plot area tag, and
 * last printFooter. The Vectors come from parseData: series names, category labels and a flat list
 * of Doubles, series after series.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

/**
 * Writes pie and ring (doughnut) charts as DrawingML chart XML. A DVT pie has one slice per
 * row and one pie per column, so the grid is read transposed: the slices become the
 * categories and each pie one series.
 */
public class PieChart extends Chart
{
    /**
     * Pie and doughnut groups carry no axis ids, so unlike the other writers nothing is printed
     * between the group and the end of the plot area.
     */
    public static void convert(XMLDocument dvt, Vector series, Vector categories, Vector data,
                               OutputStream out, ChartProps props) throws IOException
    {
        printHeader(props, out);
        if (props.mGraphType == RING)
            print("<c:doughnutChart><c:varyColors val=\"1\"/>", out);
        else
            print("<c:pieChart><c:varyColors val=\"1\"/>", out);
        for (int i = 0; i < series.size(); i++)
        {
            printSeries(i, series, categories, data, props, "", out);
        }
        // The same RING test as above picks the closing tag, so the opening and closing elements
        // match.
        if (props.mGraphType == RING)
            print("<c:firstSliceAng val=\"0\"/><c:holeSize val=\"50\"/></c:doughnutChart>", out);
        else
            print("<c:firstSliceAng val=\"0\"/></c:pieChart>", out);
        print("</c:plotArea>", out);
        printFooter(props, out);
    }

    public static void parseData(XMLDocument dvt, int type, Vector series, Vector categories,
                                 Vector data) throws XSLException
    {
        Vector rows = new Vector();
        Vector cols = new Vector();
        Vector grid = new Vector();
        // BarChart.parseData returns the grid row after row, cols.size() values per row; the loops
        // below rewrite it column after column, as printSeries expects. With 2 rows and 3 columns,
        // row 1 of column 1 is grid element 1 * 3 + 1 = 4 and becomes data element 1 * 2 + 1 = 3.
        BarChart.parseData(dvt, type, rows, cols, grid);
        // the pies (columns) become the series, the slices (rows) the categories
        series.addAll(cols);
        categories.addAll(rows);
        for (int s = 0; s < cols.size(); s++)
        {
            for (int c = 0; c < rows.size(); c++)
            {
                data.addElement(grid.elementAt(c * cols.size() + s));
            }
        }
    }

    /** The chartSpace start up to the open plot area. */
    static void printHeader(ChartProps props, OutputStream out) throws IOException
    {
        print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", out);
        print("<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" " +
              "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" " +
              "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">" +
              "<c:lang val=\"en-US\"/>", out);
        print("<c:chart>", out);
        if (!props.mShowLegend)
            print("<c:autoTitleDeleted val=\"1\" />", out);
        print("<c:plotArea><c:layout/>", out);
    }

    /** Legend, fonts and the external data link after the closed plot area. */
    static void printFooter(ChartProps props, OutputStream out) throws IOException
    {
        if (props.mShowLegend)
            print("<c:legend><c:legendPos val=\"r\"/><c:layout/></c:legend>", out);
        print("<c:plotVisOnly val=\"1\"/></c:chart>", out);
        // mFontSize goes into sz unconverted, and DrawingML reads sz in hundredths of a point.
        print("<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"" + props.mFontSize +
              "\"/></a:pPr><a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>", out);
        print("<c:externalData r:id=\"rId1\"/>", out);
        print("</c:chartSpace>", out);
    }

    /**
     * One ser element for series i (sheet column i + 1): name, data labels, categories (sheet
     * column 0) and values; extra is written after the name (e.g. marker settings).
     */
    static void printSeries(int i, Vector series, Vector categories, Vector data,
                            ChartProps props, String extra, OutputStream out) throws IOException
    {
        int numCategories = categories.size();
        // idx and order are both the position in series, so the series are drawn and listed in
        // Vector order.
        print("<c:ser><c:idx val=\"" + i + "\"/><c:order val=\"" + i + "\"/>", out);
        print("<c:tx><c:strRef><c:f>" + ref(i + 1, 0) + "</c:f><c:strCache>" +
              "<c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>" +
              XMLEscape.escape((String)series.elementAt(i)) +
              "</c:v></c:pt></c:strCache></c:strRef></c:tx>", out);
        // extra lands right after c:tx, where the schema places spPr and marker, before dLbls;
        // callers with nothing to add pass an empty string.
        print(extra, out);
        if (props.mShowDataValues)
        {
            print("<c:dLbls>", out);
            // A data value font size of zero or less leaves the label font at its default.
            if (props.mDataValueFontSize > 0)
                print("<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"" +
                      props.mDataValueFontSize + "\"/></a:pPr><a:endParaRPr/></a:p></c:txPr>", out);
            print("<c:showVal val=\"1\"/></c:dLbls>", out);
        }
        // Every series writes the same category labels and the same column-0 range.
        print("<c:cat><c:strRef><c:f>" + range(0, 1, 0, numCategories) + "</c:f><c:strCache>" +
              "<c:ptCount val=\"" + numCategories + "\"/>", out);
        for (int j = 0; j < numCategories; j++)
        {
            print("<c:pt idx=\"" + j + "\"><c:v>" +
                  XMLEscape.escape((String)categories.elementAt(j)) + "</c:v></c:pt>", out);
        }
        print("</c:strCache></c:strRef></c:cat>", out);
        print("<c:val><c:numRef><c:f>" + range(i + 1, 1, i + 1, numCategories) + "</c:f>" +
              "<c:numCache><c:formatCode>General</c:formatCode><c:ptCount val=\"" +
              numCategories + "\"/>", out);
        for (int j = 0; j < numCategories; j++)
        {
            // Values are stored series after series: with 3 categories, value 1 of series 2 is
            // data element 2 * 3 + 1 = 7. data must hold a Double for every series and category,
            // or elementAt or the cast throws.
            double val = ((Double)data.elementAt(i * numCategories + j)).doubleValue();
            // The value is written in Double's string form, so 10000000 appears as 1.0E7.
            print("<c:pt idx=\"" + j + "\"><c:v>" + val + "</c:v></c:pt>", out);
        }
        print("</c:numCache></c:numRef></c:val></c:ser>", out);
    }

    /** A category axis and a value axis crossing it; pos is the category axis position. */
    static void printAxes(int catID, int valID, String catPos, String valPos, String numFmt,
                          boolean deleteCat, String valCrosses, OutputStream out) throws IOException
    {
        // deleteCat hides the category axis and also drops the value axis gridlines; callers use
        // it for a secondary axis pair so that no second grid is drawn, and pass valCrosses "max"
        // for that pair and "autoZero" for the primary one.
        print("<c:catAx><c:axId val=\"" + catID + "\"/><c:scaling><c:orientation val=\"minMax\"/>" +
              "</c:scaling>" + (deleteCat ? "<c:delete val=\"1\"/>" : "") +
              "<c:axPos val=\"" + catPos + "\"/><c:tickLblPos val=\"nextTo\"/>" +
              "<c:crossAx val=\"" + valID + "\"/><c:crosses val=\"autoZero\"/><c:auto val=\"1\"/>" +
              "<c:lblAlgn val=\"ctr\"/><c:lblOffset val=\"100\"/></c:catAx>", out);
        print("<c:valAx><c:axId val=\"" + valID + "\"/><c:scaling><c:orientation val=\"minMax\"/>" +
              "</c:scaling><c:axPos val=\"" + valPos + "\"/>" +
              (deleteCat ? "" : "<c:majorGridlines/>") +
              "<c:numFmt formatCode=\"" + numFmt + "\" sourceLinked=\"1\"/>" +
              "<c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"" + catID + "\"/>" +
              "<c:crosses val=\"" + valCrosses + "\"/><c:crossBetween val=\"between\"/></c:valAx>", out);
    }
}
