package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.io.IOException;

/**
 * Tells the PCL writer which font ID to select and which character code to send for each glyph.
 * Both calls are made for the same glyph.
 */
public interface PDFFontHandler {
    // maps <glyphID> to <PCL bitmap font> + <charcode>
    // and <PCL built-in font> + <charcode>

    /** returns charcode */
    public int getCharcode(int glyphID) throws IOException;

    /** return PCL activated font ID */
    public int getFontID(int glyphID) throws IOException;

    public boolean isScalable();
    public float getAdvanceWidth(int charcode, float fontSize);

    public String getSymbolSet();

    public boolean isFixedPitch();
}
