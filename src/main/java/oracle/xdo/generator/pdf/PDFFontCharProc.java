/*
 * Writes a Type3 font's CharProcs dictionary, which maps each glyph name /c<code> to its own
 * content stream, and fills those streams while writing. Each glyph stream gets a d1 line with the
 * advance width, a zero vertical width and the shared bounding box. The glyph's path commands and
 * the fill operator f follow it. The names match the /c<code> names that PDFFontEncoding writes
 * for the same characters.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PDFFontCharProc extends PDFObject {
    public static final String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/pdf/PDFFontCharProc.java,v 1.4 2007/08/08 21:45:55 bokim Exp $";
    private char[] mChars;
    private double[] mWidths;    
    private double[] mBBox;
    private String[] mCommands;
    private String mBBoxString;
    private int mFirstChar;
    private PDFStream[] mGlyphs;
    
    private String mMissingGlyphCommand;
    private PDFStream mMissingGlyphStream;
    /**
     * Offset into mWidths. When a missing-glyph stream exists, widths[0] belongs to it, and
     * character i uses widths[i + 1].
     */
    private int mWidthStart;
    
    public PDFFontCharProc(int objNo, int genNo, 
                           double[] widths, char[] chars, double[] bbox, 
                           String[] commands, int first, 
                           PDFStream[] glyphs, String mgCommand, PDFStream mgStream) {
        mObjNo = objNo;
        mGenNo = genNo;        
        mChars = chars;
        mBBox = bbox;
        mWidths = widths;
        mFirstChar = first;
        // The bounding box is formatted once here and reused in every d1 line, so bbox needs at
        // least four entries.
        StringBuffer sb = new StringBuffer(100);
        sb.append(f2s((float)mBBox[0])).append(' ')
            .append(f2s((float)mBBox[1])).append(' ')
            .append(f2s((float)mBBox[2])).append(' ')
            .append(f2s((float)mBBox[3]));
        mBBoxString = sb.toString();
        mMissingGlyphCommand = mgCommand;
        mMissingGlyphStream = mgStream;
        mWidthStart = (mMissingGlyphStream != null ? 1 : 0);
        mCommands = commands;
        mGlyphs = glyphs;
    }

    private String getCommand(int idx) {
        // Characters past the end of mCommands get an empty glyph: a d1 line followed by 'h f',
        // which closes and fills an empty path.
        if (idx < mCommands.length) {
            StringBuffer sb = 
                new StringBuffer(mBBoxString.length() + 
                                 mCommands[idx].length() + 10);
            sb.append(f2s((float)mWidths[idx+mWidthStart]))
                .append(" 0 ");
            sb.append(mBBoxString).append(" d1\n")
                .append(mCommands[idx]).append("f");
            return sb.toString();            
        }
        return f2s((float)mWidths[idx+mWidthStart]) + " 0 " + mBBoxString + " d1 h f";
    }

    private String getMissingGlyphCommand() {
        StringBuffer sb = 
            new StringBuffer(mBBoxString.length() + 
                             mMissingGlyphCommand.length() + 10);
        sb.append(f2s((float)mWidths[0]))
            .append(" 0 ");
        sb.append(mBBoxString).append(" d1\n")
            .append(mMissingGlyphCommand).append("f");
        return sb.toString();
    }
    
    public long output(OutputStream out)
        throws IOException
    {
        long length = 0;
        int c;
        printL(getIDString()+"obj");
        printL("<<");
        if (mMissingGlyphStream != null) {
            printL("/missing_glyph "+mMissingGlyphStream.getIDString()+"R");
            mMissingGlyphStream.appendL(getMissingGlyphCommand());
        }
        for (int i = 0; i < mChars.length; i++) {            
            // Character 'A' gives the key /c65. mGlyphs needs at least as many entries as mChars.
            c = mChars[i];
            printL("/c"+c+" "+mGlyphs[i].getIDString()+"R");
            // Glyph streams are filled as a side effect of writing this dictionary, so they have
            // to be output after it.
            mGlyphs[i].appendL(getCommand(i));
        }
        printL(">>");
        printL("endobj");
        byte[] bytes = getBytes();
        out.write(bytes);
        length = bytes.length;
        return length;
    }
}
