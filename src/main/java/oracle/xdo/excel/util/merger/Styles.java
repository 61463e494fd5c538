/*
 * Turns a workbook styles part into CellStyle objects, one for each xf entry under cellXfs, looked
 * up by that entry's position. Number formats, fonts, fills and borders are first gathered into a
 * map and lists. Each xf then looks up its components by id and applies them onto a new CellStyle,
 * so those sections must come before cellXfs in the stream. The first font also yields a default
 * style. Each section parser reads forward on the shared StAX reader until its own closing tag and
 * then hands control back to parseStyles.
 */
package oracle.xdo.excel.util.merger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.ooxml.Part;
import oracle.xdo.common.ooxml.StAXUtil;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.Color;

public class Styles {
	/**
	 * Maps a custom numFmtId, as it appears in the attribute text, to its format code.
	 */
	private HashMap<String, String> mNumFmts = new HashMap<String, String>();
	/**
	 * Font settings from one font element, with Calibri 11 as the defaults when a child element is
	 * absent.
	 */
	public class Font {
		public float mSize = 11f;
		public Color mColor = new Color();
		public String mName = "Calibri";
		/**
		 * Bit set built in parseFont from b, i, u and strike, using the bit values listed there.
		 */
		public int mStyle = 0;
		/**
		 * Stays -1, along with mCharset, when the font element has no family or charset child.
		 */
		public int mFamilyType = -1;
		public int mCharset = -1;
		public Font() {
		}
		/**
		 * Copies every font field onto the style, so an xf takes all of its font's settings at
		 * once.
		 */
		public void applyTo(CellStyle s) {
			s.setFontSize(mSize);
			s.setFontColorCT(mColor);
			s.setFontFamily(mName);
			s.setFontStyle(mStyle);
			s.setFontFamilyType(mFamilyType);
			s.setFontCharset(mCharset);
		}
	}
	/**
	 * Fonts in document order; a fontId attribute is a zero-based index into this list.
	 */
	private ArrayList<Font> mFonts = new ArrayList<Font>();
	/**
	 * Pattern type and colors of one fill; gradient fills leave all fields at their defaults.
	 */
	public class Fill {
		/**
		 * Becomes null when patternFill has no patternType attribute; applyTo then sets pattern 0.
		 */
		public String mPatternType = "";
		public Color mFgColor = new Color();
		public Color mBgColor = new Color();
		public Fill() {
		}
		/**
		 * Only the solid pattern is passed on; any other pattern type counts as no fill, though
		 * its colors are still applied.
		 */
		public void applyTo(CellStyle s) {
			// 1 = solid fill, 0 = no fill
			if ("solid".equals(mPatternType)) {
				s.setFillPattern(1);
			} else {
				s.setFillPattern(0);
			}
			s.setForegroundFillColorCT(mFgColor);
			s.setBackgroundFillColorCT(mBgColor);
		}
	}
	private ArrayList<Fill> mFills = new ArrayList<Fill>();
	/**
	 * Style code and color for each side and diagonal, plus the diagonal direction flags, filled
	 * by parseBorder.
	 */
	public class Border {
		public int mTopStyle = 0;
		public int mBottomStyle = 0;
		public int mRightStyle = 0;
		public int mLeftStyle = 0;
		public int mDiagonalStyle = 0;
		public Color mTopColor = new Color();
		public Color mBottomColor = new Color();
		public Color mRightColor = new Color();
		public Color mLeftColor = new Color();
		public Color mDiagonalColor = new Color();
		public boolean mDiagonalDown = false;
		public boolean mDiagonalUp = false;
		public Border() {
		}
		public void applyTo(CellStyle s) {
			s.setTopBorderStyle(mTopStyle);
			s.setBottomBorderStyle(mBottomStyle);
			s.setRightBorderStyle(mRightStyle);
			s.setLeftBorderStyle(mLeftStyle);
			s.setDiagonalBorderStyle(mDiagonalStyle);
			s.setTopBorderColorCT(mTopColor);
			s.setBottomBorderColorCT(mBottomColor);
			s.setRightBorderColorCT(mRightColor);
			s.setLeftBorderColorCT(mLeftColor);
			s.setDiagonalBorderColorCT(mDiagonalColor);
			s.setDiagonalDown(mDiagonalDown);
			s.setDiagonalUp(mDiagonalUp);
		}
	}
	/**
	 * Fills and borders, like fonts, are indexed by the zero-based fillId and borderId of an xf.
	 */
	private ArrayList<Border> mBorders = new ArrayList<Border>();
	/**
	 * One style for each xf in cellXfs, in order; getCellStyle reads by that position.
	 */
	private ArrayList<CellStyle> mCellStyles = new ArrayList<CellStyle>();
	/**
	 * Stays null when the part has no font; otherwise it is built from the first font only.
	 */
	private CellStyle mDefaultCellStyle;
	
	public Styles() {
	}

	/**
	 * Parse errors are logged and rethrown unchecked, and the part is closed either way.
	 */
	public void parse(Part styles) {
		try {
			XMLStreamReader reader = styles.getXMLStreamReader();
			parseStyles(reader);
		} catch (Exception e) {
			Logger.log(e);
			throw new RuntimeException(e);
		} finally {
			styles.close();
		}
	}
	/**
	 * Dispatches on top-level section names only. Inner parsers consume their section up to its
	 * closing tag, so their children are not seen by this loop.
	 */
	private void parseStyles(XMLStreamReader reader) throws XMLStreamException {
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("fonts")) {
					parseFonts(reader);
				} else if (qname.equals("numFmts")) {
					parseNumFmts(reader);
				} else if (qname.equals("fills")) {
					parseFills(reader);
				} else if (qname.equals("borders")) {
					parseBorders(reader);
				} else if (qname.equals("cellXfs")) {
					parseCellXfs(reader);
				} else if (qname.equals("colors")) {
					parseColors(reader);
				} else if (qname.equals("dxfs")) {
					parseDxfs(reader);
				}
				break;
			}
		}
	}
	/**
	 * Entries missing either attribute are skipped, so an xf that refers to them falls back to a
	 * built-in numeric format id.
	 */
	private void parseNumFmts(XMLStreamReader reader) throws XMLStreamException {
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("numFmt")) {
					Properties props = StAXUtil.getAttributes(reader);
					String numFmtId = props.getProperty("numFmtId");
					String formatCode = props.getProperty("formatCode");
					if (numFmtId != null && formatCode != null) {
						mNumFmts.put(numFmtId, formatCode);
					}
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("numFmts")) {
					return;
				}
				break;
			}
		}
	}
	/**
	 * Returns at the closing fonts tag, so the reader continues in parseStyles right after this
	 * section.
	 */
	private void parseFonts(XMLStreamReader reader) throws XMLStreamException {
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("font")) {
					parseFont(reader);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("fonts")) {
					return;
				}
				break;
			}
		}
	}
	/**
	 * Called with the reader on a font start tag. It collects the children and appends the font at
	 * the closing font tag.
	 */
	private void parseFont(XMLStreamReader reader) throws XMLStreamException {
		Font font = new Font();
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				// font style bits: 1 bold, 2 italic, 4 underline, 8 strike,
				// 0x10 double, 0x20 single accounting, 0x40 double accounting underline
				if (qname.equals("b")) {
					font.mStyle |= 1;
				} else if (qname.equals("i")) {
					font.mStyle |= 2;
				} else if (qname.equals("u")) {
					Properties props = StAXUtil.getAttributes(reader);
					String val = props.getProperty("val");
					// A u element with no val counts as a single underline; an unknown val adds no
					// bit. For example, b, i and u with val double give 1 | 2 | 0x10 = 0x13.
					if (val == null || val.equals("single")) {
						font.mStyle |= 4;
					} else if (val.equals("double")) {
						font.mStyle |= 0x10;
					} else if (val.equals("singleAccounting")) {
						font.mStyle |= 0x20;
					} else if (val.equals("doubleAccounting")) {
						font.mStyle |= 0x40;
					}
				} else if (qname.equals("outline")) {
				} else if (qname.equals("shadow")) {
				} else if (qname.equals("strike")) {
					font.mStyle |= 8;
				} else if (qname.equals("sz")) {
					Properties props = StAXUtil.getAttributes(reader);
					String val = props.getProperty("val");
					font.mSize = Float.parseFloat(val);
				} else if (qname.equals("color")) {
					Properties props = StAXUtil.getAttributes(reader);
					parseColor(props, font.mColor);
				} else if (qname.equals("name")) {
					Properties props = StAXUtil.getAttributes(reader);
					font.mName = props.getProperty("val");
				} else if (qname.equals("family")) {
					Properties props = StAXUtil.getAttributes(reader);
					String familyType = props.getProperty("val");
					// Without a val, the -1 default is kept.
					if (familyType != null)
						font.mFamilyType = Integer.parseInt(familyType);
				} else if (qname.equals("charset")) {
					Properties props = StAXUtil.getAttributes(reader);
					String charset = props.getProperty("val");
					if (charset != null)
						font.mCharset = Integer.parseInt(charset);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("font")) {
					mFonts.add(font);
					// Only the first font builds the default style, from its name, size, family
					// type and charset; its color and style bits are not used.
					if (mFonts.size() == 1) {
						CellStyle c = new CellStyle();
						c.setFontFamily(font.mName);
						c.setFontSize(font.mSize);
						c.setFontFamilyType(font.mFamilyType);
						c.setFontCharset(font.mCharset);
						mDefaultCellStyle = c;
					}
					return;
				}
				break;
			}
		}
	}
	public CellStyle getDefaultCellStyle() {
		return mDefaultCellStyle;
	}
	/**
	 * Parses as a long because eight hex digits can exceed int range. The mask keeps the low 24
	 * bits, dropping the alpha byte: "FFFF0000" becomes 0xFF0000, which is 16711680.
	 */
	private int rgbStringToInt(String rgbStr) {
		long val = Long.parseLong(rgbStr, 16) & 0xFFFFFFL;
		return (int)val;
	}
	/**
	 * Takes the first attribute present, in the order rgb, theme, indexed. If none is present, the
	 * color is left as it was.
	 */
	private void parseColor(Properties props, Color c) {
		String indexed = props.getProperty("indexed");
		String rgb = props.getProperty("rgb");
		String theme = props.getProperty("theme");
		String tint = props.getProperty("tint");
		if (rgb != null) {
			c.setRGB(rgbStringToInt(rgb));
		} else if (theme != null){
			int themeVal = Integer.parseInt(theme);
			// A theme color with no tint attribute uses tint 0.
			float tintVal = 0;
			if (tint != null) {
				tintVal = Float.parseFloat(tint);
			}
			c.setTheme(themeVal, tintVal);
		} else if (indexed != null) {
			c.setIndex(Integer.parseInt(indexed));
		}
	}
	private void parseFills(XMLStreamReader reader) throws XMLStreamException {
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("fill")) {
					parseFill(reader);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("fills")) {
					return;
				}
				break;
			}
		}
	}
	
	/**
	 * Called on a fill start tag; the fill is appended at its closing tag, even when it held no
	 * patternFill.
	 */
	private void parseFill(XMLStreamReader reader) throws XMLStreamException {
		Fill fill = new Fill();
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("gradientFill")) {
					// gradient fills are ignored
				} else if (qname.equals("patternFill")) {
					parsePatternFill(reader, fill);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("fill")) {
					mFills.add(fill);
					return;
				}
				break;
			}
		}
	}

	private void parsePatternFill(XMLStreamReader reader, Fill fill) throws XMLStreamException {
		// Attributes are read before the loop while the reader still sits on the patternFill start
		// tag.
		Properties props = StAXUtil.getAttributes(reader);
		fill.mPatternType = props.getProperty("patternType");
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("fgColor")) {
					props = StAXUtil.getAttributes(reader);
					parseColor(props, fill.mFgColor);
				} else if (qname.equals("bgColor")) {
					props = StAXUtil.getAttributes(reader);
					parseColor(props, fill.mBgColor);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("patternFill")) {
					return;
				}
				break;
			}
		}
	}

	/**
	 * Collects border elements in document order into mBorders until the closing borders tag.
	 */
	private void parseBorders(XMLStreamReader reader) throws XMLStreamException {
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("border")) {
					parseBorder(reader);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("borders")) {
					return;
				}
				break;
			}
		}
	}
	
	private void parseBorder(XMLStreamReader reader) throws XMLStreamException {
		Border border = new Border();
		// The diagonal flags are attributes of the border start tag, so they are read before
		// moving on. Only the value 1 sets a flag.
		Properties props = StAXUtil.getAttributes(reader);
		String diagonalDown = props.getProperty("diagonalDown");
		String diagonalUp = props.getProperty("diagonalUp");
		if (diagonalDown != null && diagonalDown.equals("1"))
			border.mDiagonalDown = true;
		if (diagonalUp != null && diagonalUp.equals("1"))
			border.mDiagonalUp = true;
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("left")) {
					// parseBorderStyle reads the side's start tag attributes. parseBorderColor
					// then advances to that side's closing tag, so the next iteration sees the
					// following side.
					border.mLeftStyle = parseBorderStyle(reader);
					border.mLeftColor = parseBorderColor(reader, "left");
				} else if (qname.equals("right")) {
					border.mRightStyle = parseBorderStyle(reader);
					border.mRightColor = parseBorderColor(reader, "right");
				} else if (qname.equals("top")) {
					border.mTopStyle = parseBorderStyle(reader);
					border.mTopColor = parseBorderColor(reader, "top");
				} else if (qname.equals("bottom")) {
					border.mBottomStyle = parseBorderStyle(reader);
					border.mBottomColor = parseBorderColor(reader, "bottom");
				} else if (qname.equals("diagonal")) {
					border.mDiagonalStyle = parseBorderStyle(reader);
					border.mDiagonalColor = parseBorderColor(reader, "diagonal");
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("border")) {
					mBorders.add(border);
					return;
				}
				break;
			}
		}
	}
	
	// maps the OOXML border style name to the CellStyle border style code
	private int parseBorderStyle(XMLStreamReader reader) {
		Properties props = StAXUtil.getAttributes(reader);
		String style = props.getProperty("style");
		// A missing or unknown style gives 0, the same as none. For example, thin gives 1 and
		// slantDashDot gives 13.
		if (style == null)
			return 0;
		if (style.equals("dashDot")) {
			return 9;
		} else if (style.equals("dashDotDot")) {
			return 11;
		} else if (style.equals("dashed")) {
			return 3;
		} else if (style.equals("dotted")) {
			return 4;
		} else if (style.equals("double")) {
			return 6;
		} else if (style.equals("hair")) {
			return 7;
		} else if (style.equals("medium")) {
			return 2;
		} else if (style.equals("mediumDashDot")) {
			return 10;
		} else if (style.equals("mediumDashDotDot")) {
			return 12;
		} else if (style.equals("mediumDashed")) {
			return 8;
		} else if (style.equals("none")) {
			return 0;
		} else if (style.equals("slantDashDot")) {
			return 13;
		} else if (style.equals("thick")) {
			return 5;
		} else if (style.equals("thin")) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Returns a fresh Color for each side. If the side has no color child, the default Color is
	 * returned once the side's closing tag is reached.
	 */
	private Color parseBorderColor(XMLStreamReader reader, String position) throws XMLStreamException {
		Color color = new Color();
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("color")) {
					Properties props = StAXUtil.getAttributes(reader);
					parseColor(props, color);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				// Matches on the side's own element name, so the scan stops at the end of this
				// side and not at a later one.
				if (qname.equals(position)) {
					return color;
				}
				break;
			}
		}
		// Reached only if the stream ends before the side's closing tag.
		return color;
	}
	/**
	 * Called right after an xf start tag. It reads up to that xf's closing tag, so a self-closing
	 * xf returns at once with the alignment unchanged.
	 */
	private void parseAlignment(XMLStreamReader reader, CellStyle s) throws XMLStreamException {
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("alignment")) {
					Properties props = StAXUtil.getAttributes(reader);
					String horizontal = props.getProperty("horizontal");
					String vertical = props.getProperty("vertical");
					String indent = props.getProperty("indent");
					String textRotation = props.getProperty("textRotation");
					String wrapText = props.getProperty("wrapText");
					String shrinkToFit = props.getProperty("shrinkToFit");
					String readingOrder = props.getProperty("readingOrder");
					// Horizontal codes are general 0, left 1, center 2, right 3, fill 4, justify
					// 5, centerContinuous 6. distributed and unknown values leave the style's
					// current setting.
					if (horizontal != null) {
						if (horizontal.equals("center")) {
							s.setHorizontalAlignment(2);
						} else if (horizontal.equals("centerContinuous")) {
							s.setHorizontalAlignment(6);
						} else if (horizontal.equals("distributed")) {
						} else if (horizontal.equals("fill")) {
							s.setHorizontalAlignment(4);
						} else if (horizontal.equals("general")) {
							s.setHorizontalAlignment(0);
						} else if (horizontal.equals("justify")) {
							s.setHorizontalAlignment(5);
						} else if (horizontal.equals("left")) {
							s.setHorizontalAlignment(1);
						} else if (horizontal.equals("right")) {
							s.setHorizontalAlignment(3);
						}
					}
					// Vertical codes are top 0, center 1, bottom 2, justify 3; distributed and
					// unknown values leave the style unchanged.
					if (vertical != null) {
						if (vertical.equals("bottom")) {
							s.setVerticalAlignment(2);
						} else if (vertical.equals("center")) {
							s.setVerticalAlignment(1);
						} else if (vertical.equals("distributed")) {
						} else if (vertical.equals("justify")) {
							s.setVerticalAlignment(3);
						} else if (vertical.equals("top")) {
							s.setVerticalAlignment(0);
						}
					}
					if (indent != null) {
						s.setIndent(Integer.parseInt(indent));
					}
					if (textRotation != null) {
						s.setTextRotation(Integer.parseInt(textRotation));
					}
					// Only the value 1 turns wrapping or shrinking on; other values leave the
					// style's current setting.
					if (wrapText != null && wrapText.equals("1")) {
						s.setWrapText(true);
					}
					if (shrinkToFit != null && shrinkToFit.equals("1")) {
						s.setShrinkToFit(true);
					}					
					// readingOrder 0, 1 and 2 map to context, left-to-right and right-to-left;
					// other numbers change nothing.
					if (readingOrder != null) {
						int ro = Integer.parseInt(readingOrder);
						switch (ro) {
						case 0:
							s.setTextDirection(CellStyle.DIR_CONTEXT);
							break;
						case 1:
							s.setTextDirection(CellStyle.DIR_LEFT_TO_RIGHT);
							break;
						case 2:
							s.setTextDirection(CellStyle.DIR_RIGHT_TO_LEFT);
							break;
						}
					}
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("xf")) {
					return;
				}
				break;
			}
		}
	}
	/**
	 * Needs fonts, fills, borders and numFmts parsed first, because each xf resolves its ids
	 * against them as it is read.
	 */
	private void parseCellXfs(XMLStreamReader reader) throws XMLStreamException {
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("xf")) {
					CellStyle s = new CellStyle();
					Properties props = StAXUtil.getAttributes(reader);
					String numFmtId = props.getProperty("numFmtId");
					String fontId = props.getProperty("fontId");
					String fillId = props.getProperty("fillId");
					String borderId = props.getProperty("borderId");
					// A custom id found in mNumFmts gives a format code string; any other id is
					// passed on as a number. For example, numFmtId 164 defined as 0.00% sets that
					// code, while numFmtId 14 with no entry sets id 14.
					if (numFmtId != null) {
						String fmtCode = mNumFmts.get(numFmtId);
						if (fmtCode == null) {
							s.setNumberFormatId(Integer.parseInt(numFmtId));
						} else {
							s.setNumberFormat(fmtCode);
						}
					}
					if (fontId != null) {
						// An id at or past the list size throws IndexOutOfBoundsException, which
						// parse rethrows as a RuntimeException.
						Font font = mFonts.get(Integer.parseInt(fontId));
						font.applyTo(s);
					}
					if (fillId != null) {
						Fill fill = mFills.get(Integer.parseInt(fillId));
						fill.applyTo(s);
					}
					if (borderId != null) {
						Border border = mBorders.get(Integer.parseInt(borderId));
						border.applyTo(s);
					}
					// Alignment is read after the components because parseAlignment consumes the
					// rest of this xf element.
					parseAlignment(reader, s);
					// Appended in cellXfs order, so the list index matches the xf index that cells
					// refer to.
					mCellStyles.add(s);
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("cellXfs")) {
					// After cellXfs, only the built styles and mNumFmts are kept; the component
					// lists are released because every xf has already applied its components.
					mFonts = null;
					mFills = null;
					mBorders = null;
					return;
				}
				break;
			}
		}
	}
	/**
	 * Reads up to the closing colors tag; indexedColors is matched but nothing is recorded.
	 */
	private void parseColors(XMLStreamReader reader) throws XMLStreamException {
		String qname = null;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("indexedColors")) {
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("colors")) {
					return;
				}
				break;
			}
		}
	}
	
	/**
	 * Returns without reading. The dxf children are then seen by parseStyles, whose names match
	 * none of theirs.
	 */
	private void parseDxfs(XMLStreamReader reader) throws XMLStreamException {
	}
	
	/**
	 * xfno is the zero-based xf index; an out-of-range value throws IndexOutOfBoundsException from
	 * the list.
	 */
	public CellStyle getCellStyle(int xfno) {
		return mCellStyles.get(xfno);
	}
}
