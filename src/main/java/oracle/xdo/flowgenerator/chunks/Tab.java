package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.flowgenerator.Font;

/**
 * Tab stop: the text after it starts at the next tab position. A null font means the paragraph's default.
 */
public class Tab extends FontChunk {

    /**
     * Without a font argument the font stays null, which means the paragraph's default.
     */
    public Tab() {
        mType = TAB;
    }

    public Tab(Font font) {
        mType = TAB;
        mFont = font;
    }
}
