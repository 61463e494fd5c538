package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.flowgenerator.Font;

/**
 * The number of pages of the document. A null font means the paragraph's default.
 */
public class TotalNumberOfPages extends FontChunk {

    /**
     * Without a font argument the font stays null, which means the paragraph's default.
     */
    public TotalNumberOfPages() {
        mType = TOTALNUMPAGES;
    }

    public TotalNumberOfPages(Font font) {
        mType = TOTALNUMPAGES;
        mFont = font;
    }
}
