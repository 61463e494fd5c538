/*
 * Writes the DrawingML chart part for a three-dimensional column chart from series, category and
 * data vectors laid out as BarChart.parseData produces them. It ignores the graph type: it always
 * writes vertical columns with standard grouping, a perspective of 30 and box shapes. It also adds
 * a series axis as a third axis. The single convert method writes the series inline, then the
 * category, value and series axes, whose ids must match the three ids listed inside bar3DChart.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xml.parser.v2.XMLDocument;

public class BarChart3D extends Chart {
  /**
   * Writes every series from 0 to numSeries - 1 in one pass. data must hold numSeries times
   * numCategories Doubles in series order, or elementAt throws ArrayIndexOutOfBoundsException;
   * series and categories must hold Strings.
   */
  public static void convert(XMLDocument dvt, Vector series, Vector categories,
                             Vector data, OutputStream out,
                             ChartProps props) throws IOException {



    final int numSeries = series.size();
    final int numCategories = categories.size();

    // XML data
    print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", out);
    print("<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" " +
          "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" " +
          "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">" +
          "<c:lang val=\"en-US\"/>", out);
    print("<c:chart>", out);


    // autoTitleDeleted - hide the automatic title when there is no legend
    if(!props.mShowLegend) {
      print("<c:autoTitleDeleted val=\"1\" />", out);
    }

    // <c:view3D>
    // <c:perspective val="30" />
    // </c:view3D>
    print("<c:view3D>", out);
    // The perspective is fixed and not taken from ChartProps.
    print("<c:perspective val=\"30\" />", out);
    print("</c:view3D>", out);

    // chart data
    // <c:bar3DChart>
    // <c:ser>
    // <c:ser>
    // Chart data (series, categories, data) are printed out here
    print("<c:plotArea><c:layout/>", out);
    print("<c:bar3DChart>", out);

    // type
    // <c:barDir val="bar"/>

    // grouping
    // <c:grouping val="standard"/>

    print("<c:barDir val=\"col\"/>", out);
    // Direction and grouping are written the same way whatever props.mGraphType holds.
    print("<c:grouping val=\"standard\"/>", out);

    // series
    // <c:ser>

    for(int i = 0; i < numSeries; i++) {
      // idx and order follow the series position, starting at 0 for the first series.
      print("<c:ser><c:idx val=\"" + i + "\"/><c:order val=\"" + i + "\"/>", out);

      // series title
      // <c:tx><c:strRef><c:f>Sheet1!$A$2</c:f><c:strCache>
      // <c:ptCount val="1"/><c:pt idx="0"><c:v>Series1</c:v></c:pt>
      // </c:strCache></c:strRef></c:tx>

      print("<c:tx><c:strRef><c:f>" + ref(i + 1, 0) +  "</c:f><c:strCache>", out);

      // The series name is XML-escaped; a non-String element fails the cast with
      // ClassCastException.
      print("<c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>" + XMLEscape.escape((String)series.elementAt(i)), out);
      print("</c:v></c:pt></c:strCache></c:strRef></c:tx>", out);

      // Add in data labels
      // <c:dLbls>
      // <c:txPr><a:bodyPr/><a:lstStyle/>
      // <a:p><a:pPr><a:defRPr sz="1200"/></a:pPr><a:endParaRPr/></a:p>
      // </c:txPr>
      // <c:showVal val="1"/>
      // </c:dLbls>
      if(props.mShowDataValues) {
        print("<c:dLbls>", out);
        // With a data label font size of zero or less, only showVal is written and the label text
        // keeps its default properties.
        if(props.mDataValueFontSize > 0) {
          print("<c:txPr><a:bodyPr/><a:lstStyle/>" +
                "<a:p><a:pPr><a:defRPr sz=\"" + props.mDataValueFontSize + "\"/></a:pPr>" +
                "<a:endParaRPr/></a:p></c:txPr>", out);
        }
        print("<c:showVal val=\"1\"/>", out);
        print("</c:dLbls>", out);
      }


      // categories
      // <c:cat><c:strRef><c:f>Sheet1!$B$1:$D$1</c:f><c:strCache>
      // <c:ptCount val="3"/><c:pt idx="0"><c:v>Cat1</c:v></c:pt>
      print("<c:cat><c:strRef><c:f>" + range(0, 1, 0, numCategories) +  "</c:f>" + 
            "<c:strCache>", out);
      print("<c:ptCount val=\"" + numCategories + "\"/>", out);

      // The same category cache is repeated inside every series.
      for(int j = 0; j < numCategories; j++) {
        String catStr = (String)categories.elementAt(j);
        print("<c:pt idx=\"" + j + "\"><c:v>" + XMLEscape.escape(catStr) + "</c:v></c:pt>", out);
      }
      print("</c:strCache></c:strRef>", out);
      print("</c:cat>", out);

      // values
      // <c:val><c:numRef><c:f>Sheet1!$B$2:$D$2</c:f><c:numCache>
      // <c:formatCode>General</c:formatCode>
      // <c:ptCount val="3"/><c:pt idx="0"><c:v>1</c:v></c:pt>
      print("<c:val><c:numRef>" +
            "<c:f>" +
            range(i+1, 1, i+1, numCategories) +  "</c:f>" + 
            "<c:numCache>", out);

      print("<c:formatCode>General</c:formatCode>", out);
      print("<c:ptCount val=\"" + numCategories + "\"/>", out);

      for(int j = 0; j < numCategories; j++) {
        // data is flat and ordered series by series: with 4 categories, series 2 category 1 reads
        // index 2*4+1 = 9.
        final int index = i * numCategories + j;
        double val = ((Double)data.elementAt(index)).doubleValue();

        print("<c:pt idx=\"" + j + "\"><c:v>" + val + "</c:v></c:pt>", out);
      }
      print("</c:numCache></c:numRef></c:val>", out);



      print("</c:ser>", out); // </c:ser>

    }

    // The box shape comes after all series and before the three axis ids below, which must equal
    // the ids given to catAx, valAx and serAx in that order.
    print("<c:shape val=\"box\" />", out);

    // axis
    // <c:axId val="1234"/>
    // <c:axId val="4567"/>
    // <c:axId val="89"/>
    print("<c:axId val=\"95387648\"/>", out);
    print("<c:axId val=\"95389184\"/>", out);
    print("<c:axId val=\"107515392\"/>", out);


    print("</c:bar3DChart>", out); // </c:bar3DChart>



    // X axis (catAx) first
    print("<c:catAx><c:axId val=\"95387648\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling>", out);
    // The category axis crosses the value axis through its id, at the value zero point.
    print("<c:axPos val=\"b\"/>" + // b = bottom, l =left
          "<c:tickLblPos val=\"nextTo\"/>" +
          "<c:crossAx val=\"95389184\"/>" +
          "<c:crosses val=\"autoZero\"/>" +
          "<c:auto val=\"1\"/>" +
          "<c:lblAlgn val=\"ctr\"/>" +
          "<c:lblOffset val=\"100\"/>" +
          "</c:catAx>", out);


    // The value axis always uses the General number format and points back to the category axis
    // through crossAx.
    print("<c:valAx><c:axId val=\"95389184\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling>", out);
    print("<c:axPos val=\"l\"/>" + // b = bottom, l =left
          "<c:majorGridlines/>", out);
    // <c:numFmt formatCode="General" sourceLinked="1"/>
    print("<c:numFmt formatCode=\"General\" sourceLinked=\"1\"/>", out);

    print("<c:tickLblPos val=\"nextTo\"/>" +
          "<c:crossAx val=\"95387648\"/>" +
          "<c:crosses val=\"autoZero\"/>" +
          "<c:crossBetween val=\"between\"/>" +
          "</c:valAx>", out);

    // The series axis carries the depth dimension. It names the value axis in crossAx and, unlike
    // the other two axes, writes no crosses element.
    print("<c:serAx><c:axId val=\"107515392\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling>", out);
    print("<c:axPos val=\"b\"/>", out); // b = bottom, l =left
    print("<c:tickLblPos val=\"nextTo\"/>" +
          "<c:crossAx val=\"95389184\"/>" +
          "</c:serAx>", out);


    print("</c:plotArea>", out);


    // legend
    if(props.mShowLegend) {
      print("<c:legend><c:legendPos val=\"r\"/><c:layout/></c:legend>", out);
    }

    // The legend and plotVisOnly come after the plot area closes, and a legend is written only
    // when mShowLegend is set.
    print("<c:plotVisOnly val=\"1\"/>", out);

    print("</c:chart>", out); // </c:chart>


    // fonts
    // <c:txPr><a:bodyPr/><a:lstStyle/>
    // <a:p><a:pPr><a:defRPr sz="1200"/></a:pPr><a:endParaRPr lang="en-US"/></a:p>
    // </c:txPr>

    print("<c:txPr><a:bodyPr/><a:lstStyle/>" +
          "<a:p><a:pPr><a:defRPr sz=\"" + props.mFontSize + "\"/></a:pPr>" +
          "<a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>", out);


    // External data ID
    print("<c:externalData r:id=\"rId1\"/>", out);

    // finish off
    print("</c:chartSpace>", out);
  }
}
