/*
 * Turns a DVT chart XML document into two outputs: DrawingML chart XML and a small XLSX workbook
 * holding the chart's data. convertDVTToDrawingMLChart parses the input with the Oracle DOMParser
 * and then runs parseProps, which fills mChartProps with the graph type, legend and data-label
 * settings. It then runs parseData, which has a chart-specific parser fill the shared mSeries,
 * mCategories and mData vectors. dvtToDrawingML and dvtToXLSX then read that same state, each
 * branching on graph type; the XLSX is built in a temporary file and copied to the caller's
 * stream.
 */
package oracle.xdo.generator.util.ooxml.charts;

import static oracle.xdo.generator.util.ooxml.charts.Chart.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.io.FileUtil;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.excel.xlsx.TableAttribute;
import oracle.xdo.excel.xlsx.XLSXWriter;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ChartConverter 
{
    /**
     * Series names, made unique by makeUnique, since they label the table in the data sheet.
     */
    private Vector mSeries = new Vector();
    /**
     * Category labels; each series has one value per category.
     */
    private Vector mCategories = new Vector();
    /**
     * Double values in series-major order: the value for series s and category c sits at index s *
     * numCategories + c, the layout that dvtToXLSX1 and LineChart.print both read.
     */
    private Vector mData = new Vector();   
    private ChartProps mChartProps = new ChartProps();
    /**
     * Passed on to each XLSXWriter; also supplies the optional system-temp-dir setting.
     */
    private Properties mProps;
    private String mTmpDir ;
    
    public ChartConverter(Properties props)
    {
        mProps = props;
        // A missing or empty system-temp-dir falls back to the JVM's java.io.tmpdir.
        String tmpDir = (String)props.get("system-temp-dir");
        if (tmpDir != null && !tmpDir.equals("") )
        {
            mTmpDir = tmpDir;
        }
        else
        {
            mTmpDir = System.getProperty("java.io.tmpdir");
        }
    }
    
    /**
     * 
     * @param dvtXML The dvt chart xml. 
     * @param drawingMLChart The output stream for the DrawingML common Chart xml.
     * @param chartXLSX The output stream for the XLSX chart data XLSX.
     * @param refID The reference ID (relationship ID).
     * @param chartWidth The chart width.
     * @param chartHeight The chart height.
     * @throws XMLParseException 
     * @throws SAXException 
     * @throws IOException 
     * @throws XSLException 
     */
    public void convertDVTToDrawingMLChart(InputStream dvtXML, OutputStream drawingMLChart, 
                                           OutputStream chartXLSX, String refID, float chartWidth, float chartHeight) 
        throws XMLParseException, SAXException, IOException, XSLException
    {
        // The steps run in a fixed order. parseProps sets mGraphType before parseData and the
        // writers switch on it, and the font size is set before any writer reads mChartProps. The
        // fields are filled here and not reset, so a second call on the same instance adds to what
        // the first one left.
        DOMParser parser = new DOMParser();    
        parser.parse(dvtXML);
        XMLDocument dvt = parser.getDocument();
        parseProps(dvt);
        mChartProps.mFontSize = defaultFontSize(chartWidth, chartHeight);
        parseData(dvt);            
        dvtToDrawingML(dvt, drawingMLChart, refID);
        dvtToXLSX(dvt, chartXLSX);   
    }
    
    public static int n = 0;
    public void convertDVTToDrawingMLChart(String dvtXML, OutputStream drawingMLChart,
                                           OutputStream chartXLSX,
                                           String refID, float chartWidth, float chartHeight) 
        throws XMLParseException, SAXException, IOException, XSLException
    {
        // The string is encoded as UTF-8 before parsing, and the stream is closed once the
        // conversion returns.
        ByteArrayInputStream in = new ByteArrayInputStream(dvtXML.getBytes("UTF-8") );
        convertDVTToDrawingMLChart(in, drawingMLChart, chartXLSX, refID, chartWidth, chartHeight);
        in.close();
    }
    
    private void parseProps(XMLDocument dvt) throws XSLException
    {       
        int type;
        Element root = dvt.getDocumentElement();
        // DOM getAttribute returns an empty string when graphType is absent, so that case falls
        // through to the final branch below.
        String gType = root.getAttribute("graphType");
        
        if ( gType.equals("BAR_VERT_CLUST") )
        {
            type = BAR_VERT_CLUST;          
        }
        else if( gType.equals("BAR_VERT_PERCENT") )
        {
            type = BAR_VERT_PERCENT;
        }
        else if( gType.equals("BAR_VERT_STACK") )
        {
            type = BAR_VERT_STACK;
        }
        else if( gType.equals("BAR_HORIZ_CLUST") )
        {
            type = BAR_HORIZ_CLUST;
        }
        else if( gType.equals("BAR_HORIZ_PERCENT") )
        {
            type = BAR_HORIZ_PERCENT;
        }
        else if( gType.equals("BAR_HORIZ_STACK") )
        {
            type = BAR_HORIZ_STACK;
        }
        else if( gType.equals("PIE") )
        {
            type = PIE;            
        }
        else if ( gType.equals("PIE_MULTI") )
        {
            type = PIE;
        }
        else if ( gType.equals("LINE_VERT_ABS") )
        {
            type = LINE_VERT_ABS;           
        }
        else if ( gType.equals("LINE_VERT_PERCENT") )
        {
            type = LINE_VERT_PERCENT;           
        }
        else if ( gType.equals("LINE_VERT_STACK") )
        {
            type = LINE_VERT_STACK;          
        }
        else if ( gType.equals("AREA_VERT_ABS") )
        {
            type = AREA_VERT_ABS;            
        }
        else if ( gType.equals("AREA_VERT_PERCENT") )
        {
            type = AREA_VERT_PERCENT;           
        }
        else if ( gType.equals("AREA_VERT_STACK") )
        {
            type = AREA_VERT_STACK;            
        }
        else if ( gType.equals("RING") )
        {
            type = RING;
        }
        else if ( gType.equals("RING_MULTI") )
        {
            type = RING;
        }
        else if ( gType.equals("THREED_BAR") )
        {
            type = THREED_BAR;
        }
        else if ( gType.equals("RADAR_LINE") )
        {
            type = RADAR_LINE;
        }
        else if ( gType.equals("PARETO") )
        {
            type = PARETO;
        }
        else if ( gType.equals("SCATTER") )
        {
            type = SCATTER;
        }
        else if ( gType.equals("BUBBLE") )
        {
            type = BUBBLE;
        }
        else if ( gType.equals("STOCK_HILO_CLOSE") )
        {
            type = STOCK_HILO_CLOSE;
        }
        else if ( gType.equals("STOCK_OPEN_HILO_CLOSE") )
        {
            type = STOCK_OPEN_HILO_CLOSE;
        }
        else if ( gType.equals("STOCK_CANDLE") )
        {
            type = STOCK_CANDLE;
        }
        else if ( gType.equals("STOCK_OHLC_CANDLE") )
        {
            type = STOCK_OHLC_CANDLE;
        }
        else if ( gType.equals("STOCK_HILO_CLOSE_VOLUME") )
        {
            type = STOCK_HILO_CLOSE_VOLUME;
        }
        else if ( gType.equals("STOCK_VOLUME") )
        {
            type = STOCK_VOLUME;
        }
        else if ( gType.equals("STOCK_CANDLE_VOLUME") )
        {
            type = STOCK_CANDLE_VOLUME;
        }
        else if ( gType.equals("STOCK_OHLC_CANDLE_VOLUME") )
        {
            type = STOCK_OHLC_CANDLE_VOLUME;
        }
        else
        {
            // Any other graphType name, including an absent one, counts as a combination chart
            // when the document has Series elements under SeriesItems, and as a vertical clustered
            // bar otherwise. Both maps are created even in the bar case.
            mChartProps.mCombinationGraphTypes = new Hashtable();
            mChartProps.mCombinationGraphAssignedToY2 = new Hashtable();
            
            NodeList nl = dvt.selectNodes("//SeriesItems/Series");
            
            int len = nl.getLength();
            if ( len > 0)
            {
                type = COMBINATION;
                for (int i = 0; i < len; i++)
                {
                    XMLElement e = (XMLElement)nl.item(i);
                    // Series ids must be integers, since Integer.parseInt throws
                    // NumberFormatException otherwise; a repeated id overwrites the earlier entry
                    // in both maps.
                    int id = Integer.parseInt( e.getAttribute("id") );
                    String markerType = e.getAttribute("markerType");
                    
                    // MT_MARKER series draw as lines, MT_AREA series as areas, and any other
                    // markerType, including none, as vertical clustered bars.
                    if ( markerType.equals("MT_MARKER") )
                    {
                        mChartProps.mCombinationGraphTypes.put(new Integer(id), new Integer(LINE_VERT_ABS));
                    }
                    else if ( markerType.equals("MT_AREA") )
                    {
                        mChartProps.mCombinationGraphTypes.put(new Integer(id), new Integer(AREA_VERT_ABS));                       
                    }
                    else
                    {
                        mChartProps.mCombinationGraphTypes.put(new Integer(id), new Integer(BAR_VERT_CLUST));                       
                    }
                    
                    String assignedToY2 = e.getAttribute("assignedToY2");
                    // Only the exact string true puts a series on the second value axis; any other
                    // value, or none, maps it to false.
                    if (assignedToY2.equals("true") )
                    {
                        mChartProps.mCombinationGraphAssignedToY2.put(new Integer(id), new Boolean(true));
                    }
                    else
                    {
                        mChartProps.mCombinationGraphAssignedToY2.put(new Integer(id), new Boolean(false));
                    }
                }                
            }
            else
            {
                type = BAR_VERT_CLUST;
            }                 
        }
        
        mChartProps.mGraphType = type;
        
        // Only the first LegendArea is read, and its visible flag is compared ignoring case;
        // without one, mShowLegend keeps its default of true.
        NodeList nl = dvt.selectNodes("//LegendArea");
        
        XMLElement legendArea = (XMLElement)nl.item(0);        
        if (legendArea != null)
        {
            String visible = legendArea.getAttribute("visible");
            if( visible.equalsIgnoreCase("true") )
            {
                mChartProps.mShowLegend = true; 
            }
            else
            {
                mChartProps.mShowLegend = false;
            }
        }
        
        // Same rule for data labels, except that their default is hidden.
        nl = dvt.selectNodes("//MarkerText");
        
        XMLElement markerText = (XMLElement)nl.item(0);
        if (markerText != null)
        {
            String visible = markerText.getAttribute("visible");
            if( visible.equalsIgnoreCase("true") )
            {
                mChartProps.mShowDataValues = true; 
            }
            else
            {
                mChartProps.mShowDataValues = false;
            }
        }       
        
        nl = dvt.selectNodes("//MarkerText/GraphFont");
        
        XMLElement graphFont = (XMLElement)nl.item(0);
        if (graphFont != null)
        {
            String size = graphFont.getAttribute("size");
            if( !size.equals("") )
            {
                // The size is stored in hundredths of a point, the unit of DrawingML sz
                // attributes: a size of 10.5 gives 1050. A missing or empty size leaves -1, and
                // then writers print no data-label font size.
                mChartProps.mDataValueFontSize = (int)(Double.parseDouble(size) * 100);                
            }
        }
    }
    
    private void parseData(XMLDocument dvt) throws XSLException
    {
        // Each chart family has its own parser that appends to the three shared vectors. Every
        // other code, including line, area, 3D bar, radar and combination, goes through
        // BarChart.parseData.
        switch( mChartProps.mGraphType )
        {
            case STOCK_HILO_CLOSE:
            case STOCK_OPEN_HILO_CLOSE:
            case STOCK_CANDLE:
            case STOCK_OHLC_CANDLE:
            case STOCK_HILO_CLOSE_VOLUME:
            case STOCK_VOLUME:
            case STOCK_CANDLE_VOLUME:
            case STOCK_OHLC_CANDLE_VOLUME:
                StockChart.parseData(dvt, mChartProps.mGraphType, mSeries, mCategories, mData);
                break;
                
            case BUBBLE:
            case SCATTER:
                BubbleChart.parseData(dvt, mChartProps.mGraphType, mSeries, mCategories, mData);
                break;
                
            case PIE:
            case RING:
                PieChart.parseData(dvt, mChartProps.mGraphType, mSeries, mCategories, mData);
                break;
             
            case PARETO:  
                ParetoChart.parseData(dvt, mChartProps.mGraphType, mSeries, mCategories, mData);
                break;    
                
            default:
                BarChart.parseData(dvt, mChartProps.mGraphType, mSeries, mCategories, mData);
            
        }
        
        // Series names label the table's header row in dvtToXLSX1 and its first column in
        // dvtToXLSX2, so repeats are renamed.
        makeUnique(mSeries);
    }
    
    /**
     * Appends a counter to repeated strings so that every element is unique.
     */
    private void makeUnique(Vector v)
    {
        // h counts how often each name has been seen, including generated names. Example: A, A, A
        // becomes A, A2, A3. But A, A, A2 becomes A, A2, A22, because the generated A2 is recorded
        // and the later A2 then counts as its repeat.
        Hashtable h = new Hashtable();
        
        for (int i = 0; i < v.size(); i++)
        {
            String s = (String)v.elementAt(i);
            
            Integer count = (Integer)h.get(s);
            if ( count != null )
            {
                int num = count.intValue() + 1;
                String newS = s + num;
                
                v.setElementAt(newS, i);
                h.put(s, new Integer(num));
                h.put(newS, new Integer(1));
            }
            else
            {
                h.put(s, new Integer(1));
            }
        }
    }    
    
    private void dvtToDrawingML(XMLDocument dvt, OutputStream drawingML, String refID) 
        throws IOException
    {
        // Picks the writer by graph type; the bar codes, and any code not listed, go to
        // BarChart.convert.
        switch( mChartProps.mGraphType )
        {
            case STOCK_HILO_CLOSE:
            case STOCK_OPEN_HILO_CLOSE:
            case STOCK_CANDLE:
            case STOCK_OHLC_CANDLE:
            case STOCK_HILO_CLOSE_VOLUME:
            case STOCK_VOLUME:
            case STOCK_CANDLE_VOLUME:
            case STOCK_OHLC_CANDLE_VOLUME:
                StockChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
                break;
                
            case BUBBLE:
            case SCATTER:
                BubbleChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
                break;
                
            case PARETO:
                ParetoChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
                break;   
                
            case COMBINATION:
                CombinationChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
                break;
                
            case RADAR_LINE:
                RadarChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
                break;
                
            case THREED_BAR:
                BarChart3D.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
                break;
                
            case PIE:
            case RING:
                PieChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
                break;

            case LINE_VERT_ABS:
            case LINE_VERT_PERCENT:
            case LINE_VERT_STACK: 
                LineChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
                break;
                
            case AREA_VERT_ABS:
            case AREA_VERT_PERCENT:
            case AREA_VERT_STACK: 
                AreaChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
                break;

            default:
                BarChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
        }
    }
    
    /**
     * Default font size for the chart.
     * @param chartWidth The chart width.
     * @param chartHeight The chart height.
     * @return The default font size.
     */
    private int defaultFontSize( float chartWidth, float chartHeight)
    {
        // Sizes are in hundredths of a point and step up with the smaller chart side. A 300 by 500
        // chart has min 300, which is at least 250 but below 350, so it gets 1400; anything under
        // 150 keeps 800.
        int fontSize = 800;
        
        float min = Math.min(chartWidth, chartHeight);
        
        if ( min >= 400 )
        {
            fontSize = 1800;
        }
        else if ( min >= 350 )
        {
            fontSize = 1600; 
        }
        else if ( min >= 250 )
        {
            fontSize = 1400;
        }
        else if ( min >= 200 )
        {
            fontSize = 1200;
        }
        else if ( min >= 150 )
        {
            fontSize = 900;
        }               
        
        return fontSize;
    }
    
    private void dvtToXLSX(XMLDocument dvt, OutputStream xlsxOut)
        throws XSLException, IOException
    {
        // Scatter and bubble data goes into a transposed sheet; every other type uses one column
        // per series.
        switch( mChartProps.mGraphType )
        {
            case SCATTER:
            case BUBBLE:
                dvtToXLSX2(dvt, xlsxOut);
                break;
            default:
                dvtToXLSX1(dvt, xlsxOut);
                break;
        }
    }
    
    
    private void dvtToXLSX1(XMLDocument dvt, OutputStream xlsxOut)
        throws XSLException, IOException
    {
        int numSeries = mSeries.size();
        int numCategories = mCategories.size();
        
        // The workbook is written to a temporary file in mTmpDir, copied to the caller's stream,
        // then deleted.
        File tmp = TmpFile.
            createTmpFile("xdo", ".xlsx", mTmpDir);
        
        XLSXWriter out = new XLSXWriter(tmp.getCanonicalPath(), mProps);
        out.newSheet("Sheet1");
        // x counts columns and y rows, matching the formulas built by Chart.range and Chart.ref.
        // The corner cell gets a single space.
        out.setCellStringValue(0, 0, " ");
        
        for (int i = 0; i < numSeries; i++)
        {
            String val = (String)mSeries.elementAt(i);
            // Series names fill row 0 from column 1, one column per series, where LineChart's
            // ref(i + 1, 0) expects them.
            out.setCellStringValue(i + 1, 0, val);
        }
        
        for (int i = 0; i < numCategories; i++)
        {
            String val = (String)mCategories.elementAt(i);
            // Category labels fill column 0 from row 1 down.
            out.setCellStringValue(0, i + 1, val);
        }
        
        for (int i = 0; i < mData.size(); i++)
        {
            // Index i maps to series i / numCategories and category i % numCategories. With 3
            // categories, index 7 is series 2, category 1, and lands in column 3, row 2.
            int x = i / numCategories + 1;
            int y = i % numCategories + 1;
            Double val = (Double)mData.elementAt(i);
            out.setCellNumericValue(x, y, val);
        }
        
        TableAttribute ta = new TableAttribute();
        // The table spans the header row and column plus every data cell, so the series names are
        // its header cells.
        ta.setRange(0, 0, mSeries.size(), mCategories.size());
        out.createTable(ta);
        out.close();
        
        FileUtil.writeFile(tmp, xlsxOut);
        
        tmp.delete();
    }
    
    
    
    private void dvtToXLSX2(XMLDocument dvt, OutputStream xlsxOut)
        throws XSLException, IOException
    {
        int numSeries = mSeries.size();
        int numCategories = mCategories.size();
        
        File tmp = TmpFile.
            createTmpFile("xdo", ".xlsx", mTmpDir);
        
        XLSXWriter out = new XLSXWriter(tmp.getCanonicalPath(), mProps);
        out.newSheet("Sheet1");
        out.setCellStringValue(0, 0, " ");
        
        for (int i = 0; i < numSeries; i++)
        {
            String val = (String)mSeries.elementAt(i);
            // Here series names go down column 0 and category labels across row 0, the reverse of
            // dvtToXLSX1.
            out.setCellStringValue(0, i + 1, val);
        }
        
        for (int i = 0; i < numCategories; i++)
        {
            String val = (String)mCategories.elementAt(i);
            out.setCellStringValue(i + 1, 0, val);
        }
        
        for (int i = 0; i < mData.size(); i++)
        {
            // Each series fills one row. With 3 categories, index 7 is series 2, category 1, and
            // lands in column 2, row 3.
            int x = i % numCategories + 1;
            int y = i / numCategories + 1;
            Double val = (Double)mData.elementAt(i);
            out.setCellNumericValue(x, y, val);
        }
        
        TableAttribute ta = new TableAttribute();
        // The range is given as columns then rows, so it mirrors the transposed layout.
        ta.setRange(0, 0, mCategories.size(), mSeries.size());
        out.createTable(ta);
        out.close();
        
        FileUtil.writeFile(tmp, xlsxOut);
        
        tmp.delete();
    }
       
}
