/*
 * Writes a complete DrawingML chartSpace document for a line chart as a sequence of UTF-8 string
 * fragments. convert prints the wrapper, the category and value axes, the legend and the default
 * text size, and calls print for the c:lineChart element, which holds one c:ser per series. Each
 * series carries cell formulas into Sheet1 plus cached copies of its name, labels and values. It
 * therefore expects the one-column-per-series sheet and the series-major data vector that
 * ChartConverter produces.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xml.parser.v2.XMLDocument;

public class LineChart extends Chart
{
    public static void convert(XMLDocument dvt, Vector series, Vector categories, Vector data,
                               OutputStream out, ChartProps props) throws IOException
    {
        int numSeries = series.size();
        int numCategories = categories.size();
        
        print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", out);
        print("<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" " + 
             "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" " + 
             "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><c:lang val=\"en-US\"/>", out );
        print("<c:chart>", out);
        if (!props.mShowLegend)
        {
            // When the legend is hidden, the automatic chart title is turned off as well.
            print("<c:autoTitleDeleted val=\"1\" />", out);
        }
        print("<c:plotArea><c:layout/>", out);
        // These two ids bind the series group to its axes. The first must equal the catAx axId and
        // the valAx crossAx; the second must equal the valAx axId and the catAx crossAx.
        int[] axisIDs = { 57923456, 57924992 };
        print(series, categories, data, props, 0, numSeries-1, axisIDs, out);
        print("<c:catAx><c:axId val=\"57923456\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling>"+
             "<c:axPos val=\"b\"/><c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"57924992\"/>"+
             "<c:crosses val=\"autoZero\"/><c:auto val=\"1\"/><c:lblAlgn val=\"ctr\"/><c:lblOffset val=\"100\"/>"+
             "</c:catAx>", out); 
        print("<c:valAx><c:axId val=\"57924992\"/><c:scaling><c:orientation val=\"minMax\"/>"+
             "</c:scaling><c:axPos val=\"l\"/><c:majorGridlines/>", out );
        
        switch (props.mGraphType)
        {
        case LINE_VERT_PERCENT:
            // Percent-stacked lines label the value axis as whole percentages; the other groupings
            // use General.
            print("<c:numFmt formatCode=\"0%\" sourceLinked=\"1\"/>", out);
            break;
        default:
            print("<c:numFmt formatCode=\"General\" sourceLinked=\"1\"/>", out);
        }                
        
        print("<c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"57923456\"/>"+
             "<c:crosses val=\"autoZero\"/><c:crossBetween val=\"between\"/></c:valAx></c:plotArea>", out);        
        
        if (props.mShowLegend)
        {
            print("<c:legend><c:legendPos val=\"r\"/><c:layout/></c:legend>", out);
        }        
        
        print("<c:plotVisOnly val=\"1\"/></c:chart>", out);
        // Sets the default text size for the whole chart from mFontSize, in hundredths of a point.
        print("<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"" + props.mFontSize + "\"/>" +
             "</a:pPr><a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>", out);
        // Refers to relationship rId1 for the chart's data workbook.
        print("<c:externalData r:id=\"rId1\"/>", out);        
        print("</c:chartSpace>", out);
    }
    
    /**
     * Writes series startSeries through endSeries, both inclusive, which is why convert passes 0
     * and numSeries - 1; axisIDs gives the two axis ids the group is bound to.
     */
    public static void print(Vector series, Vector categories, Vector data, 
                             ChartProps props, int startSeries, int endSeries,
                             int[] axisIDs,                              
                             OutputStream out) throws IOException
    {
        int numSeries = series.size();
        int numCategories = categories.size();
        
        print("<c:lineChart>", out);
        // Any code other than the three line types is written with standard grouping.
        switch (props.mGraphType)
        {
        case LINE_VERT_ABS:
            print("<c:grouping val=\"standard\"/>", out);
            break;
        case LINE_VERT_STACK:
            print("<c:grouping val=\"stacked\"/>", out);
            break;
        case LINE_VERT_PERCENT:
            print("<c:grouping val=\"percentStacked\"/>", out);
            break;
        default:
            print("<c:grouping val=\"standard\"/>", out);
        }

        for (int i = startSeries; i <= endSeries; i++)
        {
            print("<c:ser><c:idx val=\"" + i + "\"/><c:order val=\"" + i + "\"/>", out);
            // Series i's name is in column i + 1, row 0, the cell where dvtToXLSX1 writes it.
            print("<c:tx><c:strRef><c:f>" + ref(i + 1, 0) + "</c:f><c:strCache>", out);
            print("<c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>" + XMLEscape.escape( (String)series.elementAt(i) ), out);
            print("</c:v></c:pt></c:strCache></c:strRef></c:tx>", out);
            
            if (props.mShowDataValues)
            {
                print("<c:dLbls>", out);
                // The data-label text size is written only when one was parsed, since -1 means
                // unset.
                if (props.mDataValueFontSize > 0)
                {
                    print("<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"" + props.mDataValueFontSize + "\"/>" +
                         "</a:pPr><a:endParaRPr/></a:p></c:txPr>", out);
                }                
                print("<c:showVal val=\"1\"/>", out);
                print("</c:dLbls>", out);
            }
            
            // Labels and values share rows 1 to numCategories: category labels are in column 0 and
            // series i's values are in column i + 1.
            print("<c:cat><c:strRef><c:f>" + range(0, 1, 0, numCategories) +
                  "</c:f><c:strCache>", out);
            print("<c:ptCount val=\"" + numCategories + "\"/>", out);            
            for (int j = 0; j < numCategories; j++)
            {
                String catStr = (String)categories.elementAt(j);         
                print("<c:pt idx=\"" + j + "\"><c:v>" + XMLEscape.escape(catStr) + 
                      "</c:v></c:pt>", out);
            }
            print("</c:strCache></c:strRef>", out);
            print("</c:cat>", out);
            
            print("<c:val><c:numRef><c:f>" + range(i+1, 1, i+1, numCategories) +
                  "</c:f><c:numCache>", out);
            print("<c:formatCode>General</c:formatCode>", out);
            print("<c:ptCount val=\"" + numCategories + "\"/>", out);
            
            for (int j = 0; j < numCategories; j++)
            {
                // Data is read in series-major order: with 4 categories, series 2, category 1 is
                // index 9. The value is printed with Java's default double formatting.
                double val = ((Double)data.elementAt(i * numCategories + j)).doubleValue();
                print("<c:pt idx=\"" + j + "\"><c:v>" + val + 
                   "</c:v></c:pt>", out);
            }
            
            print("</c:numCache></c:numRef></c:val>", out);
            print("</c:ser>", out);
        }
        
        print("<c:axId val=\"" + axisIDs[0] + "\"/><c:axId val=\"" + axisIDs[1] + "\"/>", out);
        print("</c:lineChart>", out);
    }
    

}
