/*
 * Writes an Office Open XML chart part for an area chart to a stream as text. convert emits the
 * chartSpace wrapper, the legend, the axes and the shared text size, and it calls the static print
 * overload to emit the areaChart element for a range of series. That element names the same two
 * axis IDs that the category and value axes declare. Series names, category labels and values come
 * from three parallel vectors; data holds one Double per series and category, stored series by
 * series.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xml.parser.v2.XMLDocument;

public class AreaChart extends Chart {

  /**
   * A convenience method that writes the chart xml to the stream
   * for the given values.
   */
  public static void convert(XMLDocument dvt, Vector series, 
                             Vector categories, Vector data, OutputStream out,
                             ChartProps props) throws IOException {
    int numSeries = series.size();
    int numCategories = categories.size();
    
    print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", out);
    print("<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><c:lang val=\"en-US\"/>", out);
    print("<c:chart>", out);
    // The autoTitleDeleted flag is written only when the legend is hidden.
    if (!props.mShowLegend)
      print("<c:autoTitleDeleted val=\"1\" />", out);
    print("<c:plotArea><c:layout/>", out);
    // These two IDs tie the plot to its axes: areaChart lists both, catAx declares the first and
    // crosses the second, and valAx does the reverse, so changing one means changing every
    // occurrence below.
    int[] axisIDs = new int[] {
      57923456,
      57924992
    };
    // Passes every series, 0 through numSeries-1; with an empty series vector, the loop in print
    // writes no series.
    print(series, categories, data, props, 0, numSeries-1, axisIDs, out);
    print("<c:catAx><c:axId val=\"57923456\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:axPos val=\"b\"/><c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"57924992\"/><c:crosses val=\"autoZero\"/><c:auto val=\"1\"/><c:lblAlgn val=\"ctr\"/><c:lblOffset val=\"100\"/></c:catAx>", out);
    print("<c:valAx><c:axId val=\"57924992\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:axPos val=\"l\"/><c:majorGridlines/>", out);
    // Graph type 12 is the percent-stacked grouping in print, so its value axis is formatted as
    // percentages.
    if (props.mGraphType == 12) {
      print("<c:numFmt formatCode=\"0%\" sourceLinked=\"1\"/>", out);
    } else {
      print("<c:numFmt formatCode=\"General\" sourceLinked=\"1\"/>", out);
    }
    print("<c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"57923456\"/><c:crosses val=\"autoZero\"/><c:crossBetween val=\"midCat\"/></c:valAx></c:plotArea>", out);
    if (props.mShowLegend) {
      print("<c:legend><c:legendPos val=\"r\"/><c:layout/></c:legend>", out);
    }
    print("<c:plotVisOnly val=\"1\"/></c:chart>", out);
    // Sets the default text size for the whole chart, taken unchanged from the props.
    print("<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"" + props.mFontSize + "\"/></a:pPr><a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>", out);
    print("<c:externalData r:id=\"rId1\"/>", out);
    print("</c:chartSpace>", out);
    
  }

  /**
   * Writes one areaChart element for series startSeries through endSeries inclusive, so a caller
   * can write only part of the series; axisIDs needs two entries, the category axis ID and then
   * the value axis ID.
   */
  public static void print(Vector series, Vector categories, Vector data,
                           ChartProps props,
                           int startSeries, int endSeries,
                           int[] axisIDs,
                           OutputStream out) throws IOException {
    int numSeries = series.size();
    int numCategories = categories.size();
    
    print("<c:areaChart>", out);
    // Types 12 and 13 select percent-stacked and stacked areas; 11 and any other value draw
    // standard overlapping areas.
    switch (props.mGraphType) {
    case 11:
      print("<c:grouping val=\"standard\"/>", out);
      break;
    case 12:
      print("<c:grouping val=\"percentStacked\"/>", out);
      break;
    case 13:
      print("<c:grouping val=\"stacked\"/>", out);
      break;
    default:
      print("<c:grouping val=\"standard\"/>", out);
    }    
    for (int i = startSeries; i <= endSeries; i++) {
      // Both idx and order follow the series position in the vectors.
      print("<c:ser><c:idx val=\"" + i + "\"/><c:order val=\"" + i + "\"/>", out);
      // The name reference is built by ref from i+1 and 0, offset by one from the series index.
      print("<c:tx><c:strRef><c:f>" + ref(i+1,0) + "</c:f><c:strCache>", out);
      print("<c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>" + XMLEscape.escape((String)series.elementAt(i)), out);
      print("</c:v></c:pt></c:strCache></c:strRef></c:tx>", out);
      if (props.mShowDataValues) {
        print("<c:dLbls>", out);
        // A size of zero or less leaves data labels at the chart's default text size.
        if (props.mDataValueFontSize > 0) {
          print("<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"" + 
                props.mDataValueFontSize + "\"/></a:pPr><a:endParaRPr/></a:p></c:txPr>", out);
        }
        print("<c:showVal val=\"1\"/>", out);
        print("</c:dLbls>", out);
      }
      // Every series repeats the same category labels and the same category reference.
      print("<c:cat><c:strRef><c:f>" + range(0, 1, 0, numCategories) + "</c:f><c:strCache>", out);
      print("<c:ptCount val=\"" + numCategories + "\"/>", out);
      for (int j = 0; j < numCategories; j++) {
        String catStr = (String)categories.elementAt(j);
        print("<c:pt idx=\"" + j + "\"><c:v>" +
              XMLEscape.escape(catStr) + "</c:v></c:pt>", out);
      }
      print("</c:strCache></c:strRef>", out);
      print("</c:cat>", out);

      // The value reference is built by range from i+1 and numCategories, with the same offset by
      // one as the name.
      print("<c:val><c:numRef><c:f>" + range(i+1,1,i+1,numCategories) + "</c:f><c:numCache>", out);
      print("<c:formatCode>General</c:formatCode>", out);
      print("<c:ptCount val=\"" + numCategories + "\"/>", out);
      for (int j = 0; j < numCategories; j++) {
        // data is series-major: with 4 categories, series 1, category 2 is element 1*4+2 = 6; each
        // element must be a Double or the cast fails.
        double val = ((Double)data.elementAt(i*numCategories+j)).doubleValue();
        // Values are written with Double.toString, so 5 appears as 5.0.
        print("<c:pt idx=\"" + j + "\"><c:v>" + val + "</c:v></c:pt>", out);
      }
      print("</c:numCache></c:numRef></c:val>", out);      
      print("</c:ser>", out);
    }
    print("<c:axId val=\"" + axisIDs[0] + "\"/><c:axId val=\"" + axisIDs[1] + "\"/>", out);
    print("</c:areaChart>", out);
  }
  
}
