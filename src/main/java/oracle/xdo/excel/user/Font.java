package oracle.xdo.excel.user;

import oracle.xdo.excel.xlsx.Color;

/**
 * The font of a cell style. Colors are 0xRRGGBB; underline styles are 0 none, 1 single, 2 double,
 * 0x21 single accounting, 0x22 double accounting.
 */
public interface Font {
    public double getSize();

    public void setSize(double size);

    public int getColor();

    /**
     * rgb is 0xRRGGBB, e.g. 0x0000FF for blue.
     */
    public void setColor(int rgb);

    public Color getColorCT();

    public void setColorCT(Color color);

    public String getFontName();

    public int getCharset();

    public int getFamily();

    /**
     * Name, family and charset are set together; none has a setter of its own.
     */
    public void setFontNameAndFamily(String fontName, int family, int charset);

    public boolean isBold();

    public void setBold(boolean isBold);

    public boolean isItalic();

    public void setItalic(boolean isItalic);

    public boolean isStrikeThrough();

    public void setStrikeThrough(boolean isStrikeThrough);

    public boolean isOutline();

    public void setOutline(boolean isOutline);

    public boolean isShadow();

    public void setShadow(boolean isShadow);

    public int getUnderlineStyle();

    /**
     * One of the underline codes above, e.g. 0x21 for single accounting.
     */
    public void setUnderlineStyle(int underlineStyle);
}
