/*
 * Adapts an xlsx CellStyle to the user-level CellStyle interface. Alignment, wrapping, rotation,
 * indent, text direction, border, diagonal and fill properties are forwarded straight to the
 * wrapped style in mCS. Number formats and fonts are exchanged as wrapper objects: the getters
 * build a new XNumberFormatImpl or XFontImpl from the style's current settings, and the setters
 * copy values back into the style. XCellImpl.getStyle wraps a new style built from a cell's style.
 * XCellImpl.setStyle unwraps it through getXCellStyle and installs it on a cell.
 */
package oracle.xdo.excel.user.ximpl;

import oracle.xdo.excel.user.CellStyle;
import oracle.xdo.excel.user.Font;
import oracle.xdo.excel.user.NumberFormat;
import oracle.xdo.excel.xlsx.Color;

public class XCellStyleImpl implements CellStyle {

	/**
	 * Every accessor reads and writes this style, and it is assigned only in the constructor, so
	 * one wrapper always targets the same style object.
	 */
	private oracle.xdo.excel.xlsx.CellStyle mCS = null;	

	public XCellStyleImpl(oracle.xdo.excel.xlsx.CellStyle s)
	{
		mCS = s;
	}

	/**
	 * Protected, so XCellImpl in this package can install the wrapped style on a cell without the
	 * style being exposed through the public interface.
	 */
	protected oracle.xdo.excel.xlsx.CellStyle getXCellStyle()
	{
		return mCS;
	}

	public boolean getLocked()
	{
		return false;
	}

	public void setLocked(boolean bLock)
	{
	}

	public boolean getHidden()
	{
		return false;
	}

	public void setHidden(boolean bHidden)
	{
	}

	public NumberFormat getNumberFormat()
	{
		return new XNumberFormatImpl(mCS.getNumberFormat());
	}

	public void setNumberFormat(NumberFormat nf)
	{
		// Only the format string is taken, so any NumberFormat implementation works here, unlike
		// setFont, which needs an XFontImpl.
		mCS.setNumberFormat(nf.getFormatString());
	}


	public Font getFont()
	{
		// The returned font is a snapshot of six style properties; changing it alters the style
		// only when it is passed to setFont.
		XFontImpl font = new XFontImpl(
					mCS.getFontStyle(), mCS.getFontColorCT(), mCS.getFontFamily(), mCS.getFontSize(), 
					mCS.getFontFamilyType(), mCS.getFontCharset());
		return font;
	}

	public void setFont(Font f)
	{
		// Arguments that are not XFontImpl fail this cast; each of the six properties read by
		// getFont is then written back.
		XFontImpl font = (XFontImpl)f;
		mCS.setFontStyle(font.getFontStyle());
		// getColorCT hands over a new Color built from the font's, so the style and the font do
		// not share one Color object.
		mCS.setFontColorCT(font.getColorCT());
		mCS.setFontFamily(font.getFontName());
		// The Font interface uses double sizes while the style takes a float, so any precision
		// beyond float is dropped here.
		mCS.setFontSize((float)font.getSize());
		mCS.setFontFamilyType(font.getFamily());
		mCS.setFontCharset(font.getCharset());
	}

	public int getHorizontalAlignment() 
	{
		return mCS.getHorizontalAlignment();
	}
	
	public void setHorizontalAlignment(int hAlign) 
	{
		mCS.setHorizontalAlignment(hAlign);
  }

	public boolean getWrapText()
	{
		return mCS.getWrapText();
	}

	public void setWrapText(boolean bWrapText)
	{
		mCS.setWrapText(bWrapText);
	}


	public int getVerticalAlignment()
	{
		return mCS.getVerticalAlignment();
	}

	public void setVerticalAlignment(int vAlign)
	{
		mCS.setVerticalAlignment(vAlign);
	}

	public int getRotation()
	{
		return mCS.getTextRotation();
	}

	public void setRotation(int rotation)
	{
		mCS.setTextRotation(rotation);
	}

	public int getIndentLevel()
	{
		return mCS.getIndent();
	}

	public void setIndentLevel(int level)
	{
		mCS.setIndent(level);	
	}

	public boolean getShrinkToFit()
	{
		return mCS.getShrinkToFit();
	}

	public void setShrinkToFit(boolean bShrinkToFit)
	{
		mCS.setShrinkToFit(bShrinkToFit);
	}


	public int getTextDirection()
	{
		return mCS.getTextDirection();
	}

	public void setTextDirection(int direction)
	{
		mCS.setTextDirection(direction);
	}

	public int getLeftBorderStyle() 
	{
		return mCS.getLeftBorderStyle();
	}

	public void setLeftBorderStyle(int style)
	{
		mCS.setLeftBorderStyle(style);
	}

	/**
	 * Each border side offers an int color and a Color (CT) form, and both are forwarded unchanged
	 * to their own style accessors.
	 */
	public int getLeftBorderColor()
	{
		return mCS.getLeftBorderColor();		
	}
	
	public void setLeftBorderColor(int color)
	{
		mCS.setLeftBorderColor(color);
	}

	public Color getLeftBorderColorCT()
	{
		return mCS.getLeftBorderColorCT();
	}
	
	public void setLeftBorderColorCT(Color color)
	{
		mCS.setLeftBorderColorCT(color);
	}
	
	public int getRightBorderStyle()
	{
		return mCS.getRightBorderStyle();	
	}

	public void setRightBorderStyle(int style)
	{
		mCS.setRightBorderStyle(style);	
	}

	public int getRightBorderColor()
	{
		return mCS.getRightBorderColor();		
	}
	
	public void setRightBorderColor(int color)
	{
		mCS.setRightBorderColor(color);	
	}

	public Color getRightBorderColorCT()
	{
		return mCS.getRightBorderColorCT();
	}
	
	public void setRightBorderColorCT(Color color)
	{
		mCS.setRightBorderColorCT(color);
	}
	
	public int getTopBorderStyle()
	{
		return mCS.getTopBorderStyle();
	}

	public void setTopBorderStyle(int style)
	{
		mCS.setTopBorderStyle(style);
	}

	public int getTopBorderColor()
	{
		return mCS.getTopBorderColor();
	}
	
	public void setTopBorderColor(int color)
	{
		mCS.setTopBorderColor(color);
	}
	
	public Color getTopBorderColorCT()
	{
		return mCS.getTopBorderColorCT();
	}
	
	public void setTopBorderColorCT(Color color)
	{
		mCS.setTopBorderColorCT(color);
	}
	
	public int getBottomBorderStyle() 
	{
		return mCS.getBottomBorderStyle();	
	}

	public void setBottomBorderStyle(int style)
	{
		mCS.setBottomBorderStyle(style);	
	}

	public int getBottomBorderColor()
	{
		return mCS.getBottomBorderColor();		
	}
	
	public void setBottomBorderColor(int color)
	{
		 mCS.setBottomBorderColor(color);	
	}

	public Color getBottomBorderColorCT()
	{
		return mCS.getBottomBorderColorCT();
	}
	
	public void setBottomBorderColorCT(Color color)
	{
		mCS.setBottomBorderColorCT(color);
	}

	public boolean getDiagonalDownLine()
	{
		return mCS.getDiagonalDown();
	}
	public void setDiagonalDownLine(boolean bDiagDown)
	{
		mCS.setDiagonalDown(bDiagDown);
	}

	public boolean getDiagonalUpLine()
	{
		return mCS.getDiagonalUp();
	}
	public void setDiagonalUpLine(boolean bDiagUp)
	{
		mCS.setDiagonalUp(bDiagUp);
	}

	public int getDiagonalLineStyle()
	{
		return mCS.getDiagonalBorderStyle();	
	}
	public void setDiagonalLineStyle(int style)
	{
		mCS.setDiagonalBorderStyle(style);
	}

	public int getDiagonalLineColor()
	{
		// Unlike the other sides, the diagonal has no int accessor on the style, so the int color
		// is read as the RGB value of its Color.
		return mCS.getDiagonalBorderColorCT().getRGB();	
	}
	public void setDiagonalLineColor(int color)
	{
		// Only the RGB part changes: the existing Color is fetched, updated and stored back, so
		// its other settings carry over.
		oracle.xdo.excel.xlsx.Color c = mCS.getDiagonalBorderColorCT();
		c.setRGB(color);
		mCS.setDiagonalBorderColorCT(c);	
	}

	public Color getDiagonalLineColorCT()
	{
		return mCS.getDiagonalBorderColorCT();	
	}
	public void setDiagonalLineColorCT(Color color)
	{
		mCS.setDiagonalBorderColorCT(color);	
	}

	/**
	 * The fill pattern and the foreground and background colors are forwarded as they are, with
	 * int and Color forms mapped to separate style accessors.
	 */
	public int getFillPattern()
	{
		return mCS.getFillPattern();	
	}
	public void setFillPattern(int pattern)
	{
		mCS.setFillPattern(pattern);
	}

	public int getForegroundFillColor()
	{
		return mCS.getForegroundFillColor();
	}
	public void setForegroundFillColor(int color)
	{
		mCS.setForegroundFillColor(color);
	}

	public Color getForegroundFillColorCT()
	{
		return mCS.getForegroundFillColorCT();
	}
	public void setForegroundFillColorCT(Color color)
	{
		mCS.setForegroundFillColorCT(color);
	}

	public int getBackgroundFillColor()
	{
		return mCS.getBackgroundFillColor();
	}
	public void setBackgroundFillColor(int color)
	{
		mCS.setBackgroundFillColor(color);
	}

	public Color getBackgroundFillColorCT()
	{
		return mCS.getBackgroundFillColorCT();
	}
	public void setBackgroundFillColorCT(Color color)
	{
		mCS.setBackgroundFillColorCT(color);
	}

}
