package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;

/**
 * Writes bubble charts, and scatter charts for any other type. Each series is a single point made
 * of X, Y and, for bubbles, a size.
 */
public class BubbleChart extends Chart {

  public static void convert(XMLDocument dvt, Vector series, Vector categories,
                             Vector data, OutputStream out, ChartProps props) 
      throws IOException {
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

    // <c:bubbleChart> for bubble, <c:scatterChart> otherwise
    print("<c:plotArea><c:layout/>", out);
    // Any type other than BUBBLE produces a scatter chart, including types that are neither.
    if(props.mGraphType == ChartProps.BUBBLE)
      print("<c:bubbleChart>", out);
    else
      // <c:scatterStyle val="lineMarker" />
      print("<c:scatterChart><c:scatterStyle val=\"lineMarker\" /> ", out);
      

    // Bubble chart - data point = series + 3 categories
    // Scatter plot - data point = series + 2 categories
    final int numDataItems = 
      (props.mGraphType == ChartProps.BUBBLE)? 3:2;


    // series
    // <c:ser>
    for(int i = 0; i < numSeries; i++) {
      // Each series needs at least three values in data, the layout parseData produces. sizeIndex
      // is read even for scatter, so reading data that has only two values per series would fail.
      final int xIndex = i * numCategories + 0;
      final int yIndex = i * numCategories + 1;
      final int sizeIndex = i * numCategories + 2;
      
      final double x = ((Double)data.elementAt(xIndex)).doubleValue();
      final double y = ((Double)data.elementAt(yIndex)).doubleValue();
      final double size = ((Double)data.elementAt(sizeIndex)).doubleValue();

      print("<c:ser><c:idx val=\"" + i + "\"/><c:order val=\"" + i + "\"/>", out);

      // series title
      // <c:tx><c:strRef><c:f>Sheet1!$A$2</c:f><c:strCache>
      // <c:ptCount val="1"/><c:pt idx="0"><c:v>Series1</c:v></c:pt>
      // </c:strCache></c:strRef></c:tx>

      // Series names are placed vertically in column 0, row index + 1
      print("<c:tx><c:strRef><c:f>" + ref(0, i + 1) +  "</c:f><c:strCache>", out);

      print("<c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>" + XMLEscape.escape((String)series.elementAt(i)), out);
      print("</c:v></c:pt></c:strCache></c:strRef></c:tx>", out);


      // hide lines for other than first series
      if(props.mGraphType == ChartProps.BUBBLE && i != 0) {
        print("<c:spPr><a:ln w=\"25400\"><a:noFill/></a:ln></c:spPr>", out);
      }
      // scatter plot
      else if(props.mGraphType == ChartProps.SCATTER) {
        print("<c:spPr><a:ln w=\"28575\"><a:noFill/></a:ln></c:spPr>", out);
      }


      //
      // Values
      //

      // For each defined data point
      // index 0 = x values
      // index 1 = y values
      // index 2 = size (bubble only)
      for(int j = 0; j < numDataItems; j++) {
        final String const_element = 
          (j == 0)? "c:xVal":    // X
          (j == 1)? "c:yVal":    //Y
          "c:bubbleSize";        //size

        // values start in column 1, after the series name
        final int column = j + 1;
        print("<" + const_element + "><c:numRef>" +
              "<c:f>" +
              ref(column, i + 1) +  "</c:f>" + 


            "<c:numCache>", out);

        print("<c:formatCode>General</c:formatCode>", out);
        print("<c:ptCount val=\"1\"/>", out);

        final double val = (j == 0)? x:
          (j == 1)? y:
          size;

        print("<c:pt idx=\"0\"><c:v>" + val + "</c:v></c:pt>", out);

        print("</c:numCache></c:numRef></" + const_element + ">", out);
      }
      print("</c:ser>", out);

    }


    // A bubbleScale of 100 keeps bubbles at their default size. It is written for bubble only.
    if(props.mGraphType == ChartProps.BUBBLE)
      print("<c:bubbleScale val=\"100\"/>", out);

    // axis ids, shared by bubble and scatter
    // <c:axId val="12345"/>
    // <c:axId val="4567"/>
    print("<c:axId val=\"117118080\"/>", out);
    print("<c:axId val=\"100118528\"/>", out);

    if(props.mGraphType == ChartProps.BUBBLE)
      print("</c:bubbleChart>", out);
    else
      print("</c:scatterChart>", out);




    //
    // Axis (vertical/horizontal) 
    //
    // Both axis types are printed out here
    //


    // X axis (bottom)
    // <c:valAx>
    // <c:axId val="117118080"/>
    // <c:scaling><c:orientation val="minMax"/></c:scaling>
    // <c:axPos val="b"/>
    // <c:numFmt formatCode="General" sourceLinked="1"/>
    // <c:tickLblPos val="nextTo"/>
    // <c:crossAx val="100118528"/>
    // <c:crosses val="autoZero"/>
    // <c:crossBetween val="midCat"/>
    // </c:valAx>
    print("<c:valAx>", out);
    print("<c:axId val=\"117118080\"/>", out);
    print("<c:scaling><c:orientation val=\"minMax\"/></c:scaling>", out);
    print("<c:axPos val=\"b\"/>", out);
    print("<c:numFmt formatCode=\"General\" sourceLinked=\"1\"/>", out);
    print("<c:tickLblPos val=\"nextTo\"/>", out);
    print("<c:crossAx val=\"100118528\"/>", out);
    print("<c:crosses val=\"autoZero\"/>", out);
    // Both axes are value axes, and midCat puts the crossing at the data point rather than between
    // categories.
    print("<c:crossBetween val=\"midCat\"/>", out);
    print("</c:valAx>", out);


    // Y axis (left)
    // <c:valAx>
    // <c:axId val="100118528"/>
    // <c:scaling>
    // <c:orientation val="minMax"/>
    // </c:scaling>
    // <c:axPos val="l"/>
    // <c:majorGridlines/>
    // <c:numFmt formatCode="General" sourceLinked="1"/>
    // <c:tickLblPos val="nextTo"/>
    // <c:crossAx val="117118080"/>
    // <c:crosses val="autoZero"/>
    // <c:crossBetween val="midCat"/>
    // </c:valAx>
    print("<c:valAx>", out);
    print("<c:axId val=\"100118528\"/>", out);
    print("<c:scaling><c:orientation val=\"minMax\"/></c:scaling>", out);
    print("<c:axPos val=\"l\"/>", out);
    print("<c:majorGridlines/>", out);
    print("<c:numFmt formatCode=\"General\" sourceLinked=\"1\"/>", out);
    print("<c:tickLblPos val=\"nextTo\"/>", out);
    print("<c:crossAx val=\"117118080\"/>", out);
    print("<c:crosses val=\"autoZero\"/>", out);
    print("<c:crossBetween val=\"midCat\"/>", out);
    print("</c:valAx>", out);


    print("</c:plotArea>", out);


    // legend
    if(props.mShowLegend) {
      print("<c:legend><c:legendPos val=\"r\"/><c:layout/></c:legend>", out);
    }

    print("<c:plotVisOnly val=\"1\"/>", out);

    print("</c:chart>", out); // </c:chart>


    // fonts
    // <c:txPr><a:bodyPr/><a:lstStyle/>
    // <a:p><a:pPr><a:defRPr sz="1200"/></a:pPr><a:endParaRPr lang="en-US"/></a:p>
    // </c:txPr>

    print("<c:txPr><a:bodyPr/><a:lstStyle/>" + 
          "<a:p><a:pPr><a:defRPr sz=\"" + props.mFontSize + "\"/></a:pPr>" + 
          "<a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>", out);


    print("<c:externalData r:id=\"rId1\"/>", out);

    // finish off
    print("</c:chartSpace>", out);
  }

  public static void parseData(XMLDocument dvt, int type, Vector series,
                               Vector categories,
                               Vector data) 
    throws XSLException 
  {
    NodeList nl = dvt.selectNodes("//LocalGridData");
    XMLElement localGridData = (XMLElement)nl.item(0);
    // Always three columns (X, Y, Size), whatever colCount says; extra cells are ignored, and a
    // missing label falls back to the names in cLabels.
    int numCols = 3;
    int numRows = Integer.parseInt(localGridData.getAttribute("rowCount"));

    nl = dvt.selectNodes("//RowLabels/Label");
    for(int i = 0; i < numRows; i++) {
      if(i < nl.getLength()) {
        XMLElement e = (XMLElement)nl.item(i);
        series.addElement(e.getText());
      }
      else {
        series.addElement("Series" + (i + 1));
      }
    }

    final String cLabels[] = {
      "X",
      "Y",
      "Size"
    };

    nl = dvt.selectNodes("//ColLabels/Label");
    for(int i = 0; i < numCols; i++) {
      if(i < nl.getLength()) {
        XMLElement e = (XMLElement)nl.item(i);
        categories.addElement(e.getText());
      }
      else {
        categories.addElement(cLabels[i]);
      }
    }

    nl = dvt.selectNodes("//RowData");
    int numRowData = nl.getLength();
    for(int i = 0; i < numRowData; i++) {
      XMLElement rowData = (XMLElement)nl.item(i);
      NodeList cells = rowData.selectNodes(".//Cell");
      int numColData = cells.getLength();
      for(int j = 0; j < 3; j++) {
        if(j < numColData) {
          XMLElement cell = (XMLElement)cells.item(j);
          double val = Double.parseDouble(cell.getText());
          data.addElement(new Double(val));
        }
        else {
          data.addElement(new Double(0));
        }
      }
    }

    // Pads with 0 when there are fewer rows than rowCount, so that the three lookups per series in
    // convert stay in range.
    if(data.size() < numRows * numCols) {
      final int num = numRows * numCols - data.size();
      for(int i = 0; i < num; i++) {
        data.addElement(new Double(0));
      }
    }
  }
}
