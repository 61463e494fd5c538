/*
 * Declares the settings of a cell's format: protection flags, number format, font, alignment, text
 * control, four borders, a diagonal line and a fill. Cells and rows take and return it through
 * getStyle and setStyle. Each border color, the diagonal line color and both fill colors can be
 * read or set either as an int or as a Color object.
 */
package oracle.xdo.excel.user;

import oracle.xdo.excel.xlsx.Color;

/**
 * The format of a cell. Codes are those of oracle.xdo.excel.xlsx.CellStyle (alignment, border
 * styles, fill patterns); colors given as int are 0xRRGGBB.
 */
public interface CellStyle {
    /**
     * Locked and hidden are the two protection flags of the cell.
     */
    public boolean getLocked();

    public void setLocked(boolean bLock);

    public boolean getHidden();

    public void setHidden(boolean bHidden);

    public NumberFormat getNumberFormat();

    public void setNumberFormat(NumberFormat nf);

    /**
     * The font is a Font object of its own, holding size, color, name and emphasis.
     */
    public Font getFont();

    public void setFont(Font f);

    /**
     * Horizontal and vertical alignment each take their own code.
     */
    public int getHorizontalAlignment();

    public void setHorizontalAlignment(int hAlign);

    public boolean getWrapText();

    public void setWrapText(boolean bWrapText);

    public int getVerticalAlignment();

    public void setVerticalAlignment(int vAlign);

    public int getRotation();

    public void setRotation(int rotation);

    public int getIndentLevel();

    public void setIndentLevel(int level);

    public boolean getShrinkToFit();

    public void setShrinkToFit(boolean bShrinkToFit);

    public int getTextDirection();

    public void setTextDirection(int direction);

    public int getLeftBorderStyle();

    public void setLeftBorderStyle(int style);

    public int getLeftBorderColor();

    public void setLeftBorderColor(int color);

    /**
     * The Color form uses the Color type of the xlsx package, beside the int form of the same
     * border.
     */
    public Color getLeftBorderColorCT();

    public void setLeftBorderColorCT(Color color);

    public int getRightBorderStyle();

    public void setRightBorderStyle(int style);

    public int getRightBorderColor();

    public void setRightBorderColor(int color);

    public Color getRightBorderColorCT();

    public void setRightBorderColorCT(Color color);

    public int getTopBorderStyle();

    public void setTopBorderStyle(int style);

    public int getTopBorderColor();

    public void setTopBorderColor(int color);

    public Color getTopBorderColorCT();

    public void setTopBorderColorCT(Color color);

    public int getBottomBorderStyle();

    public void setBottomBorderStyle(int style);

    public int getBottomBorderColor();

    public void setBottomBorderColor(int color);

    public Color getBottomBorderColorCT();

    public void setBottomBorderColorCT(Color color);

    /**
     * The two diagonal flags choose which diagonals are drawn; the single style and color below
     * apply to both.
     */
    public boolean getDiagonalDownLine();

    public void setDiagonalDownLine(boolean bDiagDown);

    public boolean getDiagonalUpLine();

    public void setDiagonalUpLine(boolean bDiagUp);

    public int getDiagonalLineStyle();

    public void setDiagonalLineStyle(int style);

    public int getDiagonalLineColor();

    public void setDiagonalLineColor(int color);

    public Color getDiagonalLineColorCT();

    public void setDiagonalLineColorCT(Color color);

    /**
     * The fill is a pattern code with a foreground and a background color, each again as int or
     * Color.
     */
    public int getFillPattern();

    public void setFillPattern(int pattern);

    public int getForegroundFillColor();

    public void setForegroundFillColor(int color);

    public Color getForegroundFillColorCT();

    public void setForegroundFillColorCT(Color color);

    public int getBackgroundFillColor();

    public void setBackgroundFillColor(int color);

    public Color getBackgroundFillColorCT();

    public void setBackgroundFillColorCT(Color color);

}
