package oracle.xdo.pdf2x.common.fonts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import oracle.xdo.common.util.Hex;
import oracle.xdo.pdf2x.pdf.parser.ContentStreamParser;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;

/**
 *  A ToUnicode table parser / mapper
 */
public class ToUnicodeTable {

    // char code (int) to unicode code point (int).
    public Hashtable<Integer, Integer> mToUnicodeMap = new Hashtable<Integer, Integer>();

    // bfranges spanning more than the last byte of the code:
    // {start, end, first unicode code point}, looked up on demand.
    private final List<int[]> mRanges = new ArrayList<int[]>();
   
    /**
     * Each instruction from the parser is its operands followed by the operator. The pairs of a
     * bfchar or bfrange block therefore arrive as one instruction ending in endbfchar or
     * endbfrange. Only instructions between begincmap and endcmap are read.
     */
    public ToUnicodeTable(byte [] tableData) throws IOException {
        String tableStr = null;
        ContentStreamParser csp = new ContentStreamParser(tableData);
        Vector inst = null;
        boolean begincmap = false;
        boolean beginbfrange = false;
        int numbfranges = 0;
        boolean beginbfchar = false;
        int numbfchars = 0;

        while ((inst = csp.getNextInstruction()) != null) {

            if ("endcmap".equals(inst.elementAt(0).toString())) {
                begincmap = false;
            } else if ("begincmap".equals(inst.elementAt(0).toString())) {
                begincmap = true;
            }

            if (begincmap) {

                // Data is handled before the begin test so the instruction carrying "N
                // beginbfchar" is not itself read as pairs. The flag makes the next instruction
                // the data.
                if (beginbfchar) {
                    // handle the bfchar data
                    if (numbfchars > 0) {    
                        // Stops before the trailing operator. The ++i steps from the source code
                        // to its destination.
                        for (int i = 0; i < (inst.size() - 1); i++) {
                            mToUnicodeMap.put(hexToInt(inst.elementAt(i).toString()), 
                                              hexToInt(inst.elementAt(++i).toString()));
                        }
                    }
                    beginbfchar = false;
                }

                // begin beginbfchar ?
                if ("beginbfchar".equals(inst.elementAt(inst.size() - 1).toString())) {
                    numbfchars = new Double(((PDFNumber) inst.elementAt(inst.size() - 2)).getValue()).intValue();
                    beginbfchar = true;
                }

                // handle the bfrange data
                if (beginbfrange) {
                    if (numbfranges > 0) {
                        int start = 0;
                        int end = 0;
                        int  charcode = 0;                       
                        
                        for (int i = 0; i < (inst.size() -1) ; i++) {
                            start = hexToInt(inst.elementAt(i).toString());
                            end = hexToInt(inst.elementAt(++i).toString());
                            charcode = hexToInt(inst.elementAt(++i).toString());
                            
                            // Ranges whose start and end differ above the last byte, such as
                            // <00F0> to <0110>, are kept whole and resolved in lookupRange instead
                            // of being expanded.
                            if ((start >> 8) != (end >> 8) && end > start) {
                                mRanges.add(new int[] { start, end, charcode });
                                continue;
                            }

                            // Each code is entered: <0041> <0043> <0061> maps 0x41, 0x42 and 0x43
                            // to 0x61, 0x62 and 0x63. An end below start adds nothing, and later
                            // entries overwrite earlier ones.
                            for (int j=start; j<end+1; j++) {
                                mToUnicodeMap.put(j, charcode++);
                            }
                        }
                    }
                    beginbfrange = false;
                }

                // begin beginbfrange ?
                if ("beginbfrange".equals(inst.elementAt(inst.size() - 1).toString())) {
                    numbfranges = new Double(((PDFNumber) inst.elementAt(inst.size() - 2)).getValue()).intValue();
                    beginbfrange = true;
                }
            }
        }
    }
    /**
     * Returns a string of the unicode characters mapped from
     * the given array of int charcodes. Charcodes without a
     * mapping become U+0000.
     */

    public String toUnicode(int[] gidArray)
    {
        StringBuffer buf = new StringBuffer();

	int i;
	for (i = 0; i < gidArray.length; i++)
	{
            // Exact entries take precedence over kept ranges.
            Integer val = mToUnicodeMap.get(gidArray[i]);
            if (val == null)
                val = lookupRange(gidArray[i]);
            if (val != null)
            {
                // A destination of two UTF-16 units is packed high unit first.
                int v = val.intValue();
                if ((v >>> 16) != 0)
                    buf.append((char) (v >>> 16));
                buf.append((char) v);
            }
            else
            {
                buf.append((char) 0x0000);
            }
        }
        return buf.toString();
    }

    /**
     * Looks up a charcode in the bfranges kept as ranges,
     * later ranges taking precedence.
     */
    private Integer lookupRange(int code) {
        // Searched newest first so the later of two overlapping ranges wins.
        for (int k = mRanges.size() - 1; k >= 0; k--) {
            int[] r = mRanges.get(k);
            if (code >= r[0] && code <= r[1]) {
                // With {0x00F0, 0x0110, 0x4E00}, code 0x0100 gives 0x4E10.
                return Integer.valueOf(r[2] + (code - r[0]));
            }
        }
        return null;
    }

    /**
     * Utility routine to convert a <> enclosed hex string to
     * a corresponding int value.
     */
    private int hexToInt(String hexStr) {
        if (hexStr.charAt(0) == '<') {
            hexStr = hexStr.substring(1);
        }
        
        if (hexStr.charAt(hexStr.length() -1) ==  '>') {
            hexStr = hexStr.substring(0, hexStr.length() -1);
        }
 
        // Bytes are read big-endian, so <0102> gives 0x0102. More than four bytes shift the
        // leading ones out of the int.
        byte[] b = Hex.parse(hexStr);
        int val = 0;
        for( int i=0; i<b.length; i++ ) {
            val = (val << 8) | (b[i] & 0xff);
        }
        return val;
    }

}
