/*
 * Builds the DrawingML chart part for two-dimensional bar and column charts and writes it as XML
 * text through the inherited print helper. parseData first fills three caller-supplied vectors
 * from a grid document: series names, category names, and a flat row-major list of Double values
 * padded with zeros to at least series times categories entries. convert then writes the
 * chartSpace wrapper and hands the barChart element and its series to print. It follows with
 * category and value axes whose ids must agree with the ids print writes. ChartProps supplies the
 * graph type and the legend, data-label and font settings.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;

public class BarChart extends Chart {

  /**
   * Writes the whole chart document in a fixed element order: the chart header, then the plot area
   * with the bar chart and its two axes, then the optional legend, the shared text properties and
   * the external data link. series and categories must hold Strings, and data must hold at least
   * numSeries times numCategories Doubles, as parseData leaves them.
   */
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

    // chart data
    // <c:barChart>
    // <c:ser>
    // Chart data (series, categories, data) are printed out here
    print("<c:plotArea><c:layout/>", out);
    // These two ids go into the barChart through print and must equal the ids hard-coded in catAx
    // and valAx below, which also name each other through crossAx; changing one without the others
    // breaks the axis links.
    final int[] axisIDs = new int[]{ 57923456, 57924992 };
    // The end index is inclusive, so numSeries - 1 covers every series; with no series the loop in
    // print writes no ser elements.
    print(series, categories, data, props, 0, numSeries -1, axisIDs, out);


    // axis
    // <c:axId val="1234"/>
    // <c:axId val="4567"/>
    // <c:valAx>
    // axisIDs contain ids

    // x/y axis depends on chart type.  This only matters for position
    String catAxPos = "b"; // x
    String valAxPos = "l"; // y
    // Only placement differs by type: the horizontal bar types put categories on the left and
    // values along the bottom, and every other type, including unknown ones, keeps categories at
    // the bottom.
    switch(props.mGraphType) {
    case ChartProps.BAR_VER_CLUSTER:
      catAxPos = "b"; // x
      valAxPos = "l"; // y
      break;
    case ChartProps.BAR_VER_STACK:
      catAxPos = "b"; // x
      valAxPos = "l"; // y
      break;
    case ChartProps.BAR_VER_STACK_PER:
      catAxPos = "b"; // x
      valAxPos = "l"; // y
      break;
    case ChartProps.BAR_HOR_CLUSTER:
      catAxPos = "l"; // x
      valAxPos = "b"; // y
      break;
    case ChartProps.BAR_HOR_STACK:
      catAxPos = "l"; // x
      valAxPos = "b"; // y
      break;
    case ChartProps.BAR_HOR_STACK_PER:
      catAxPos = "l"; // x
      valAxPos = "b"; // y
      break;
    default:
      catAxPos = "b"; // x
      valAxPos = "l"; // y
      break;
    }

    // X axis (catAx) first
    print("<c:catAx><c:axId val=\"57923456\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling>", out);
    // crossAx names the value axis id, so the category axis crosses it at the value zero point.
    print("<c:axPos val=\"" + catAxPos +
          "\"/>" + // b = bottom, l =left
          "<c:tickLblPos val=\"nextTo\"/>" +
          "<c:crossAx val=\"57924992\"/>" +
          "<c:crosses val=\"autoZero\"/>" +
          "<c:auto val=\"1\"/>" +
          "<c:lblAlgn val=\"ctr\"/>" +
          "<c:lblOffset val=\"100\"/>" +
          "</c:catAx>", out);


    print("<c:valAx><c:axId val=\"57924992\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling>", out);
    print("<c:axPos val=\"" + valAxPos + "\"/>" + // b = bottom, l =left
          "<c:majorGridlines/>", out);

    // numbers
    // <c:numFmt formatCode="General" sourceLinked="1"/>
    // <c:numFmt formatCode="0%" sourceLinked="1"/> (for percent)

    switch(props.mGraphType) {
    // Both percent-stacked directions label the value axis as percentages; every other type uses
    // the General format.
    case ChartProps.BAR_VER_STACK_PER :
    case ChartProps.BAR_HOR_STACK_PER :
      print("<c:numFmt formatCode=\"0%\" sourceLinked=\"1\"/>", out);
      break;
    default:
      print("<c:numFmt formatCode=\"General\" sourceLinked=\"1\"/>", out);
      break;
    }


    print("<c:tickLblPos val=\"nextTo\"/>" +
          "<c:crossAx val=\"57923456\"/>" +
          "<c:crosses val=\"autoZero\"/>" +
          "<c:crossBetween val=\"between\"/>" +
          "</c:valAx>" +
          "</c:plotArea>", out);


    // legend
    if(props.mShowLegend) {
      print("<c:legend><c:legendPos val=\"r\"/><c:layout/></c:legend>", out);
    }

    print("<c:plotVisOnly val=\"1\"/>", out);


    // disp blank as
    switch(props.mGraphType) {
    // Only the vertical percent-stacked type writes dispBlanksAs; the horizontal one and all
    // others omit it.
    case ChartProps.BAR_VER_STACK_PER:
      // show blank values as gaps
      print("<c:dispBlanksAs val=\"gap\" />", out);
      break;
    default:
      break;
    }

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


  // prints the barChart element for the series from startSeries to endSeries
  public static void print(Vector series, Vector categories, Vector data,
                           ChartProps props, int startSeries, int endSeries,
                           int[] axisIDs, OutputStream out) 
      throws IOException {

    final int numSeries = series.size();
    final int numCategories = categories.size();

    print("<c:barChart>", out);

    // type
    // <c:barDir val="bar"/>

    // grouping
    // <c:grouping val="clustered"/>
    // <c:grouping val="percentStacked"/>
    switch(props.mGraphType) {
    // Each type sets the direction (col for vertical, bar for horizontal) and the grouping; an
    // unknown type falls back to clustered columns.
    case ChartProps.BAR_VER_CLUSTER :
      print("<c:barDir val=\"col\"/>", out);
      print("<c:grouping val=\"clustered\"/>", out);
      break;
    case ChartProps.BAR_VER_STACK_PER :
      print("<c:barDir val=\"col\"/>", out);
      print("<c:grouping val=\"percentStacked\"/>", out);
      break;
    case ChartProps.BAR_VER_STACK :
      print("<c:barDir val=\"col\"/>", out);
      print("<c:grouping val=\"stacked\"/>", out);
      break;
    case ChartProps.BAR_HOR_CLUSTER :
      print("<c:barDir val=\"bar\"/>", out);
      print("<c:grouping val=\"clustered\"/>", out);
      break;
    case ChartProps.BAR_HOR_STACK_PER :
      print("<c:barDir val=\"bar\"/>", out);
      print("<c:grouping val=\"percentStacked\"/>", out);
      break;
    case ChartProps.BAR_HOR_STACK :
      print("<c:barDir val=\"bar\"/>", out);
      print("<c:grouping val=\"stacked\"/>", out);
      break;
    default:
      print("<c:barDir val=\"col\"/>", out);
      print("<c:grouping val=\"clustered\"/>", out);
      break;
    }

    // series
    // <c:ser>

    for(int i = startSeries; i <= endSeries; i++) {
      // idx and order use the absolute series index i rather than a count from startSeries, so a
      // later slice keeps the same numbering as the full chart.
      print("<c:ser><c:idx val=\"" + i + "\"/><c:order val=\"" + i + "\"/>", out);

      // series title
      // <c:tx><c:strRef><c:f>Sheet1!$A$2</c:f><c:strCache>
      // <c:ptCount val="1"/><c:pt idx="0"><c:v>Series1</c:v></c:pt>
      // </c:strCache></c:strRef></c:tx>

      print("<c:tx><c:strRef><c:f>" + ref(i + 1, 0) +  "</c:f><c:strCache>", out);

      // The name is XML-escaped before it enters the cache; a non-String element fails the cast
      // with ClassCastException.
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
        // With a font size of zero or less, the label text properties are left out and only
        // showVal is written.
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

      // Every series repeats the same cache of numCategories category points, so all series share
      // one category list.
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
        // data is flat and ordered series by series: with 3 categories, series 1 category 2 reads
        // index 1*3+2 = 5. Fewer than (endSeries+1)*numCategories entries makes elementAt throw
        // ArrayIndexOutOfBoundsException.
        final int index = i * numCategories + j;
        double val = ((Double)data.elementAt(index)).doubleValue();

        // The value uses Java's default double formatting, so 3 appears as 3.0.
        print("<c:pt idx=\"" + j + "\"><c:v>" + val + "</c:v></c:pt>", out);
      }
      print("</c:numCache></c:numRef></c:val>", out);

      print("</c:ser>", out); // </c:ser>

    }

    switch(props.mGraphType) {
    // Applies to the four stacked types only; clustered and unknown types write no overlap
    // element.
    case ChartProps.BAR_HOR_STACK_PER:
    case ChartProps.BAR_HOR_STACK:
    case ChartProps.BAR_VER_STACK_PER:
    case ChartProps.BAR_VER_STACK:
      // stacked bars overlap completely
      print("<c:overlap val=\"100\" />", out);
      break;
    default:
      break;
    }


    // Links this bar chart to the axes that convert writes; axisIDs must hold at least two
    // entries.
    print("<c:axId val=\"" + axisIDs[0] + "\"/>" +
          "<c:axId val=\"" + axisIDs[1] + "\"/>", out);


    print("</c:barChart>", out);
  }

  /**
   * Appends to the three vectors rather than clearing them, so they should start empty for their
   * indexes to line up with what convert reads.
   */
  public static void parseData(XMLDocument dvt, int type, Vector series,
                               Vector categories,
                               Vector data) 
    throws XSLException 
  {
    NodeList nl = dvt.selectNodes("//LocalGridData");
    XMLElement localGridData = (XMLElement)nl.item(0);
    // colCount and rowCount set the category and series counts; a missing or non-numeric attribute
    // makes parseInt throw NumberFormatException.
    int numCols = Integer.parseInt(localGridData.getAttribute("colCount"));
    int numRows = Integer.parseInt(localGridData.getAttribute("rowCount"));

    nl = dvt.selectNodes("//RowLabels/Label");
    // Missing row labels get generated names: with rowCount 3 and one label, the series are that
    // label, Series2 and Series3. Column labels are filled the same way with Category names.
    for(int i = 0; i < numRows; i++) {
      if(i < nl.getLength()) {
        XMLElement e = (XMLElement)nl.item(i);
        series.addElement(e.getText());
      }
      else {
        series.addElement("Series" + (i + 1));
      }
    }

    nl = dvt.selectNodes("//ColLabels/Label");
    for(int i = 0; i < numCols; i++) {
      if(i < nl.getLength()) {
        XMLElement e = (XMLElement)nl.item(i);
        categories.addElement(e.getText());
      }
      else {
        categories.addElement("Category" + (i + 1));
      }
    }

    nl = dvt.selectNodes("//RowData");
    int numRowData = nl.getLength();
    for(int i = 0; i < numRowData; i++) {
      XMLElement rowData = (XMLElement)nl.item(i);
      // Cells are taken in document order from anywhere below the row. Cells beyond colCount are
      // ignored and missing ones become 0, so each RowData adds exactly colCount values; cell text
      // that is not a number makes parseDouble throw.
      NodeList cells = rowData.selectNodes(".//Cell");
      int numColData = cells.getLength();
      for(int j = 0; j < numCols; j++) {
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
    // Pads with zeros when there are fewer RowData elements than rows: rowCount 2, colCount 3 and
    // one RowData give 3 values, then 3 zeros for 6. RowData elements beyond rowCount are kept,
    // not trimmed.
    if(data.size() < numRows * numCols) {
      int num = numRows * numCols - data.size();
      for(int i = 0; i < num; i++) {
        data.addElement(new Double(0));
      }
    }
  }
}
