/*
 * Shared base for the chart writers. It holds the integer graph-type codes that ChartConverter
 * maps DVT graphType names to. It also has static helpers that write UTF-8 text to the output and
 * build absolute Sheet1 cell formulas pointing into the chart's data workbook.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.excel.xlsx.CellRef;

public class Chart
{
    /**
     * Graph-type codes stored in ChartProps.mGraphType; ChartConverter's dispatch switches and the
     * writers compare against them, so each value must stay distinct.
     */
    public final static int BAR_VERT_CLUST=1; 
    public final static int BAR_VERT_PERCENT=2; 
    public final static int BAR_VERT_STACK=3; 
    public final static int BAR_HORIZ_CLUST=4; 
    public final static int BAR_HORIZ_PERCENT=5; 
    public final static int BAR_HORIZ_STACK=6; 
    public final static int PIE=7;    
    public final static int LINE_VERT_ABS=8; 
    public final static int LINE_VERT_PERCENT=9; 
    public final static int LINE_VERT_STACK=10; 
    public final static int AREA_VERT_ABS=11; 
    public final static int AREA_VERT_PERCENT=12; 
    public final static int AREA_VERT_STACK=13;
    public final static int RING=14;
    public final static int THREED_BAR=15;
    public final static int RADAR_LINE=16;
    public final static int PARETO=17;
    public final static int COMBINATION=18;
    public final static int SCATTER=19;
    public final static int BUBBLE=20;
    public final static int STOCK_HILO_CLOSE=21;
    public final static int STOCK_OPEN_HILO_CLOSE=22;
    public final static int STOCK_CANDLE=23;
    public final static int STOCK_OHLC_CANDLE=24;    
    public final static int STOCK_HILO_CLOSE_VOLUME=25;
    public final static int STOCK_VOLUME=26;
    public final static int STOCK_CANDLE_VOLUME=27;
    public final static int STOCK_OHLC_CANDLE_VOLUME=28;
    
    public Chart()
    {
    }
    
    /**
     * Print to OutputStream
     * @param s 
     * @param out OutputStream
     * @throws IOException 
     */
    public static void print(String s, OutputStream out) throws IOException
    {
        // Every fragment is encoded as UTF-8, matching the encoding that the writers declare in
        // the XML prolog they print first.
        out.write(s.getBytes("UTF-8"));
    }
    

    /**
     * Generate range string
     * @param x1 
     * @param y1 
     * @param x2 
     * @param y2 
     * @return Generated range string
     */
    public static String range(int x1, int y1, int x2, int y2)
    {
        // x is a zero-based column passed through CellRef.colString; y is a zero-based row, so 1
        // is added to give the one-based sheet row. Both ends use $ so the formula names fixed
        // cells.
        return "Sheet1!$" + CellRef.colString(x1) + "$" + (y1 + 1) +
            ":$" + CellRef.colString(x2) + "$" + (y2 + 1);   
    }
    
    /**
     * Generate reference string
     * @param x 
     * @param y 
     * @return Generated reference string.
     */
    public static String ref(int x, int y)
    {
        return "Sheet1!$" + CellRef.colString(x) + "$" + (y + 1);   
    }       
}
