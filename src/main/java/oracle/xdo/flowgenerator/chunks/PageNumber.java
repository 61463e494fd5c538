package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.flowgenerator.Font;

/**
 * The number of the page it is shown on. A null font means the paragraph's default.
 */
public class PageNumber extends FontChunk {

    /**
     * Without a font argument the font stays null, which means the paragraph's default.
     */
    public PageNumber() {
        mType = PAGENUMBER;
    }

    public PageNumber(Font font) {
        mType = PAGENUMBER;
        mFont = font;
    }
}
