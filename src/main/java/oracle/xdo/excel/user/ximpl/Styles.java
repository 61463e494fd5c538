/*
 * Reads a workbook styles part with a StAX reader and turns each xf entry of cellXfs into a
 * CellStyle, which getCellStyle later returns by its zero-based position. parse stores the
 * StylesXml target and hands the reader to parseStyles. parseStyles sends each recognised section
 * to its own parser, and each of those reads up to its own end tag. Fonts, fills, borders and
 * number formats are collected into lists and a map first, because each xf resolves its ids
 * against them; after cellXfs those lists are dropped. The first font, the custom indexed palette
 * and the raw dxfs XML are also passed on to StylesXml.
 */
package oracle.xdo.excel.user.ximpl;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.ooxml.CustomXMLStreamWriter;
import oracle.xdo.common.ooxml.Part;
import oracle.xdo.common.ooxml.StAXUtil;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.Color;
import oracle.xdo.excel.xlsx.parts.StylesXml;

public class Styles {

    /**
     * Maps a numFmtId attribute string to its formatCode string. parseNumFmts fills it and
     * parseCellXfs reads it. An id with no entry here is treated as a built-in format number.
     */
    private HashMap mNumFmts=new HashMap();
    /**
     * One font entry from the fonts section. Fields keep these defaults when the font has no
     * matching child element. mStyle is a bit set: 1 bold, 2 italic, 4 single underline, 8 strike,
     * 0x10 double, 0x20 singleAccounting and 0x40 doubleAccounting underline. For example, <b/>
     * with <u val="double"/> gives 1|0x10 = 17. A value of -1 in mFamilyType or mCharset means the
     * attribute was not given.
     */
    public class Font{
        public float mSize=11;
        public Color mColor=new Color();
        public String mName="Calibri";
        public int mStyle=0;
        public int mFamilyType=-1;
        public int mCharset=-1;
        
        /**
         * Copies all six fields onto the style, replacing whatever font settings it already had.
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
     * Fonts in document order, so a font's list index equals the fontId an xf uses. It is set to
     * null once cellXfs has been read.
     */
    private ArrayList mFonts =new ArrayList();
    /**
     * mPatternType is replaced by parsePatternFill with the raw attribute, which is null when the
     * attribute is missing. Fills without a patternFill keep the empty string.
     */
    public class Fill{
        public String mPatternType="";
        public Color mFgColor=new Color();
        public Color mBgColor=new Color();
        /**
         * Only the exact value "solid" gives pattern 1. Every other value, including null, "none",
         * "gray125" and the empty string left by a gradient fill, gives 0. The two colors are
         * copied in every case.
         */
        public void applyTo(CellStyle s) {
            // 1 = solid fill, 0 = no fill
            if("solid".equals(mPatternType))
                s.setFillPattern(1);
            else
                s.setFillPattern(0);
            s.setForegroundFillColorCT(mFgColor);
            s.setBackgroundFillColorCT(mBgColor);
        }
    }
    private ArrayList mFills=new ArrayList();
    /**
     * Edge styles hold the numeric codes from parseBorderStyle, where 0 means no line. The
     * diagonal flags come from attributes on the border element itself.
     */
    public class Border{
        public int mTopStyle=0;
        public int mBottomStyle=0;
        public int mRightStyle=0;
        public int mLeftStyle=0;
        public int mDiagonalStyle=0;
        public Color mTopColor=new Color();
        public Color mBottomColor=new Color();
        public Color mRightColor=new Color();
        public Color mLeftColor=new Color();
        public Color mDiagonalColor=new Color();
        public boolean mDiagonalDown=false;
        public boolean mDiagonalUp=false;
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
     * Borders in document order, indexed by the borderId of an xf. Like mFonts and mFills, it is
     * set to null after cellXfs.
     */
    private ArrayList mBorders=new ArrayList();
    /**
     * One CellStyle per xf of cellXfs, in order, so the list index is the xf number that
     * getCellStyle takes.
     */
    private ArrayList mCellStyles=new ArrayList();
    /**
     * Target for the default style, custom indexed colors and dxfs. It is set at the start of
     * parse, before any parser that writes to it runs.
     */
    private StylesXml mStylesXml=null;
    /**
     * Any exception in parsing is caught and logged rather than thrown, including number format
     * errors and out-of-range ids. This stops parsing at that point, but the styles already built
     * stay usable. The finally block closes the part on both success and failure.
     */
    public void parse(Part styles,StylesXml stylesXml) {
        mStylesXml=stylesXml;
        try{
            XMLStreamReader reader=styles.getXMLStreamReader();
            parseStyles(reader);
        }catch(Exception ex){
            Logger.log(ex);
        }finally {
            styles.close();
        }
    }
    /**
     * Only start elements are acted on here. Each section parser takes over the same reader and
     * returns just after that section's end tag, so this loop then goes on with the next section.
     * Elements that are not listed are skipped, along with their children. This means xf entries
     * under cellStyleXfs never reach parseCellXfs.
     */
    private void parseStyles(XMLStreamReader reader)throws XMLStreamException{
        int eventType;
        String qname = null;

        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("fonts")){
                    parseFonts(reader);
                }else if(qname.equals("numFmts")){
                    parseNumFmts(reader);
                }else if(qname.equals("fills")){
                    parseFills(reader);
                }else if(qname.equals("borders")){
                    parseBorders(reader);
                }else if(qname.equals("cellXfs")){
                    parseCellXfs(reader);
                }else if(qname.equals("colors")){
                    parseColors(reader);
                }else if(qname.equals("dxfs")){
                    parseDxfs(reader);
                }
                break;
            }
        }
    }
    /**
     * Collects the custom number formats until </numFmts>. An entry missing either attribute is
     * skipped. A repeated numFmtId replaces the earlier code.
     */
    private void parseNumFmts(XMLStreamReader reader)throws XMLStreamException{
        int eventType;
        String qname = null;

        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("numFmt")){
                    Properties props=StAXUtil.getAttributes(reader);
                    String numFmtId=props.getProperty("numFmtId");
                    String formatCode=props.getProperty("formatCode");
                    if(numFmtId!=null && formatCode!=null)
                        mNumFmts.put(numFmtId, formatCode);
                }
                break;
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("numFmts"))
                    return;
            }
        }
    }
    /**
     * Calls parseFont once for each font child, in order, which keeps the list index equal to the
     * fontId. It returns on </fonts>.
     */
    private void parseFonts(XMLStreamReader reader)throws XMLStreamException{
        int eventType;
        String qname = null;

        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("font")){
                    parseFont(reader);
                }
                break;
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("fonts"))
                    return;
            }
        }
    }
    /**
     * The reader sits on a <font> start tag. Each child element sets one field, and the Font is
     * appended only when </font> is reached. A font that is never closed is therefore never added.
     */
    private void parseFont(XMLStreamReader reader)throws XMLStreamException{
        Font font=new Font();
        int eventType;
        String qname = null;

        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("b")){
                    font.mStyle|=1;
                }else if(qname.equals("i")){
                    font.mStyle|=2;
                }else if(qname.equals("u")){
                    // An underline with no val counts as single. An unknown val, such as "none",
                    // leaves the bits unchanged.
                    Properties props=StAXUtil.getAttributes(reader);
                    String val=props.getProperty("val");
                    if(val==null || val.equals("single"))
                    	font.mStyle|=4;
                    else if(val.equals("double"))
                    	font.mStyle|=0x10;
                    else if(val.equals("singleAccounting"))
                    	font.mStyle|=0x20;
                    else if(val.equals("doubleAccounting"))
                    	font.mStyle|=0x40;
                }else if(qname.equals("outline")){
                }else if(qname.equals("shadow")){
                }else if(qname.equals("strike")){
                    font.mStyle|=8;
                }else if(qname.equals("sz")){
                    Properties props=StAXUtil.getAttributes(reader);
                    String val=props.getProperty("val");
                    // The size is parsed as a float, so fractional sizes like 10.5 are kept as
                    // they are.
                    font.mSize=Float.parseFloat(val);
                }else if(qname.equals("color")){
                    Properties props=StAXUtil.getAttributes(reader);
                    // A font color may be rgb, theme or indexed. parseColor picks which of these
                    // is used.
                    parseColor(props,font.mColor);
                }else if(qname.equals("name")) {
                	Properties props = StAXUtil.getAttributes(reader);
                	
                	font.mName = props.getProperty("val");
                } else if(qname.equals("family")) {
                	Properties props = StAXUtil.getAttributes(reader);
                	String familyType = props.getProperty("val");
                	// The family and charset fields stay at -1 unless a val is given.
                	if(familyType != null) {
                		font.mFamilyType = Integer.parseInt(familyType);
                	}
                } else if(qname.equals("charset")) {
                	Properties props = StAXUtil.getAttributes(reader);
                	String charset = props.getProperty("val");
                	if(charset != null) {
                		font.mCharset = Integer.parseInt(charset);
                	}
                }
                break;
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("font")){
                    mFonts.add(font);
                    // The first font finished becomes the workbook default style. Only its name,
                    // size, family type and charset are copied; its color and style bits are not.
                    if(mFonts.size()==1){ //Default Style
                        CellStyle c=new CellStyle();
                        c.setFontFamily(font.mName);
                        c.setFontSize(font.mSize);
                        c.setFontFamilyType(font.mFamilyType);
                        c.setFontCharset(font.mCharset);
                        mStylesXml.setDefaultStyle(c);
                    }
                    return;
                }
                break;
            }
        }
    }
    /**
     * The value is parsed as a long because an eight-digit ARGB string such as "FF336699" is
     * larger than the int range. The mask keeps the low 24 bits: 0xFF336699 & 0xFFFFFF = 0x336699
     * = 3368601.
     */
    private int rgbStringToInt(String rgbStr){
    	long val = Long.parseLong(rgbStr,16);
        // NOTE: drop Alpha channel
        val=val&0xFFFFFF;
        
        return (int)val;
    }
    /**
     * The attributes are checked in a fixed order: rgb wins over theme, and theme wins over
     * indexed. A missing tint counts as 0. When none of the three is present, for example a color
     * with only auto, the Color is left unchanged.
     */
    private void parseColor(Properties props,Color c){
        String indexed=props.getProperty("indexed");
        String rgb=props.getProperty("rgb");
        String theme=props.getProperty("theme");
        String tint=props.getProperty("tint");
        if(rgb!=null) {
            c.setRGB(rgbStringToInt(rgb));
        }else if(theme!=null) {
            int themeVal=Integer.parseInt(theme);
            float tintVal=0f;
            if(tint!=null)
                tintVal=Float.parseFloat(tint);
            c.setTheme(themeVal, tintVal);
        }else if(indexed!=null) {
            c.setIndex(Integer.parseInt(indexed));
        }
    }
    /**
     * Calls parseFill once for each fill, in document order, so a fill's list index is the fillId
     * used by xf entries.
     */
    private void parseFills(XMLStreamReader reader)throws XMLStreamException{
        int eventType;
        String qname = null;

        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("fill")){
                    parseFill(reader);
                }
                break;
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("fills"))
                    return;
            }
        }
    }
    /**
     * Gradient fills are recognised but not read, and their Fill keeps its defaults, which gives
     * pattern 0. The fill is appended on </fill>, so even an empty <fill/> still takes up an
     * index.
     */
    private void parseFill(XMLStreamReader reader)throws XMLStreamException{
        Fill fill=new Fill();
        int eventType;
        String qname = null;

        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("gradientFill")){
                    
                }else if(qname.equals("patternFill")){
                    parsePatternFill(reader,fill);
                }
                break;
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("fill")){
                    mFills.add(fill);
                    return;
                }
                break;
            }
        }
    }
    private void parsePatternFill(XMLStreamReader reader,Fill fill)throws XMLStreamException{
        // The attribute is read before the reader moves, while it is still on the patternFill
        // start tag. A self-closing patternFill ends on the very next event.
        Properties props=StAXUtil.getAttributes(reader);
        fill.mPatternType=props.getProperty("patternType");
        int eventType;
        String qname = null;

        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("fgColor")){
                    props=StAXUtil.getAttributes(reader);
                    // The foreground and background colors each go into the Fill's own Color
                    // objects, which were created with the Fill.
                    parseColor(props,fill.mFgColor);
                }else if(qname.equals("bgColor")){
                    props=StAXUtil.getAttributes(reader);
                    parseColor(props,fill.mBgColor);
                }
                break;
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("patternFill"))
                    return;
            }
        }
    }
    /**
     * Calls parseBorder once for each border, in order, so the list index matches borderId. It
     * returns on </borders>.
     */
    private void parseBorders(XMLStreamReader reader)throws XMLStreamException{
        int eventType;
        String qname = null;
        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("border")){
                    parseBorder(reader);
                }
                break;
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("borders"))
                    return;
            }
        }
    }
    private void parseBorder(XMLStreamReader reader)throws XMLStreamException{
        Border border=new Border();
        // The diagonal attributes must be read here, while the reader is still on the border start
        // tag. Only the value "1" sets a flag; any other value leaves it false.
        Properties props=StAXUtil.getAttributes(reader);
        String diagonalDown=props.getProperty("diagonalDown");
        String diagonalUp=props.getProperty("diagonalUp");
        if(diagonalDown!=null && diagonalDown.equals("1"))
            border.mDiagonalDown=true;
        if(diagonalUp!=null && diagonalUp.equals("1"))
            border.mDiagonalUp=true;
        
        int eventType;
        String qname = null;
        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("left")){
                    // The order of these two calls matters. parseBorderStyle reads the edge's
                    // attributes from the current start tag, and parseBorderColor then moves the
                    // reader through to the edge's end tag.
                    border.mLeftStyle=parseBorderStyle(reader);
                    border.mLeftColor=parseBorderColor(reader,"left");
                }else if(qname.equals("right")){
                    border.mRightStyle=parseBorderStyle(reader);
                    border.mRightColor=parseBorderColor(reader,"right");
                }else if(qname.equals("top")){
                    border.mTopStyle=parseBorderStyle(reader);
                    border.mTopColor=parseBorderColor(reader,"top");
                }else if(qname.equals("bottom")){
                    border.mBottomStyle=parseBorderStyle(reader);
                    border.mBottomColor=parseBorderColor(reader,"bottom");
                }else if(qname.equals("diagonal")){
                    border.mDiagonalStyle=parseBorderStyle(reader);
                    border.mDiagonalColor=parseBorderColor(reader,"diagonal");
                }
                break;
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("border")) {
                    // The border is appended only when its end tag is reached. This keeps one
                    // entry per border, including empty ones.
                    mBorders.add(border);
                    return;
                }
            }
        }
    }
    // Maps an OOXML border style name to its numeric border style code
    private int parseBorderStyle(XMLStreamReader reader){
        // The reader must be on the edge's start tag when this runs, because the style is read as
        // an attribute of that element.
        Properties props=StAXUtil.getAttributes(reader);
        String style=props.getProperty("style");
        if(style==null)
            return 0;
        
        if(style.equals("dashDot"))
            return 9;
        if(style.equals("dashDotDot"))
            return 11;
        if(style.equals("dashed"))
            return 3;
        if(style.equals("dotted"))
            return 4;
        if(style.equals("double"))
            return 6;
        if(style.equals("hair"))
            return 7;
        if(style.equals("medium"))
            return 2;
        if(style.equals("mediumDashDot"))
            return 10;
        if(style.equals("mediumDashDotDot"))
            return 12;
        if(style.equals("mediumDashed"))
            return 8;
        if(style.equals("none"))
            return 0;
        if(style.equals("slantDashDot"))
            return 13;
        if(style.equals("thick"))
            return 5;
        if(style.equals("thin"))
            return 1;
        // Any unrecognised style name falls back to 0, the same result as "none" or a missing
        // attribute.
        return 0;
    }
    /**
     * position must be the local name of the edge element being read, because the loop ends only
     * on that end tag. A fresh Color is returned each time, so an edge with no color child, such
     * as <left/>, ends at once with a default Color.
     */
    private Color parseBorderColor(XMLStreamReader reader,String position)throws XMLStreamException{
        Color color=new Color();
        int eventType;
        String qname = null;
        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("color")){
                    Properties props=StAXUtil.getAttributes(reader);
                    parseColor(props, color);
                }
                break;
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals(position)) {
                    return color;
                }
            }
        }
        return color;
    }
    /**
     * Called while the reader is on an xf start tag. It reads the xf's children up to </xf>, so a
     * self-closing xf returns on the first event. Only an alignment child is applied to the style.
     */
    private void parseAlignment(XMLStreamReader reader,CellStyle s)throws XMLStreamException{
        int eventType;
        String qname = null;
        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("alignment")){
                    Properties props=StAXUtil.getAttributes(reader);
                    String horizontal=props.getProperty("horizontal");
                    String vertical=props.getProperty("vertical");
                    String indent=props.getProperty("indent");
                    String textRotation=props.getProperty("textRotation");
                    String wrapText=props.getProperty("wrapText");
                    String shrinkToFit=props.getProperty("shrinkToFit");
                    String readingOrder=props.getProperty("readingOrder");
                    
                    // Each name maps to a numeric horizontal code; for example, "center" gives 2.
                    // "distributed" and unknown names leave the style's alignment unchanged.
                    if(horizontal!=null) {
                        if(horizontal.equals("center"))
                            s.setHorizontalAlignment(2);
                        else if(horizontal.equals("centerContinuous"))
                            s.setHorizontalAlignment(6);
                        else if(horizontal.equals("distributed")) {
                            // NOT Implemented
                        }else if(horizontal.equals("fill"))
                            s.setHorizontalAlignment(4);
                        else if(horizontal.equals("general"))
                            s.setHorizontalAlignment(0);
                        else if(horizontal.equals("justify"))
                            s.setHorizontalAlignment(5);
                        else if(horizontal.equals("left"))
                            s.setHorizontalAlignment(1);
                        else if(horizontal.equals("right"))
                            s.setHorizontalAlignment(3);
                    }
                    // The vertical codes run top 0, center 1, bottom 2, justify 3. "distributed"
                    // and unknown names are ignored.
                    if(vertical!=null) {
                        if(vertical.equals("bottom"))
                            s.setVerticalAlignment(2);
                        else if(vertical.equals("center"))
                            s.setVerticalAlignment(1);
                        else if(vertical.equals("distributed")) {
                        }else if(vertical.equals("justify"))
                            s.setVerticalAlignment(3);
                        else if(vertical.equals("top"))
                            s.setVerticalAlignment(0);
                    }
                    if(indent!=null)
                        s.setIndent(Integer.parseInt(indent));
                    if(textRotation!=null)
                        s.setTextRotation(Integer.parseInt(textRotation));
                    // Only "1" turns on wrapping or shrinking. The value "0" and missing
                    // attributes leave the style's defaults in place.
                    if(wrapText!=null && wrapText.equals("1"))
                        s.setWrapText(true);
                    if(shrinkToFit!=null&& shrinkToFit.equals("1"))
                        s.setShrinkToFit(true);
                    // A readingOrder outside 0 to 2 is parsed but ignored, and it leaves the text
                    // direction unchanged.
                    if(readingOrder!=null) {
                        int ro=Integer.parseInt(readingOrder);
                        switch(ro) {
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
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("xf"))
                return;
            }
        }
    }
    /**
     * Builds one CellStyle for each xf in cellXfs. Ids are resolved against the fonts, fills,
     * borders and numFmts read earlier in the stream. An id past the end of its list throws, and
     * parse then logs the error and stops.
     */
    private void parseCellXfs(XMLStreamReader reader)throws XMLStreamException{
        int eventType;
        String qname = null;

        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("xf")){
                    CellStyle s=new CellStyle();
                    Properties props=StAXUtil.getAttributes(reader);
                    String numFmtId=props.getProperty("numFmtId");
                    String fontId=props.getProperty("fontId");
                    String fillId=props.getProperty("fillId");
                    String borderId=props.getProperty("borderId");
                    
                    // A custom code wins over a built-in id. With numFmt 164 defined as "0.00%",
                    // numFmtId="164" sets that code; numFmtId="14" has no entry, so the number 14
                    // is set.
                    if(numFmtId!=null) {
                        String fmtCode=(String)mNumFmts.get(numFmtId);
                        if(fmtCode==null) {
                            s.setNumberFormatId(Integer.parseInt(numFmtId));
                        }else {
                            s.setNumberFormat(fmtCode);
                        }
                    }
                    
                    if(fontId!=null){
                        // The font, fill and border ids are zero-based positions in their lists.
                        // Each applyTo overwrites that part of the style.
                        Font font=(Font)mFonts.get(Integer.parseInt(fontId));
                        font.applyTo(s);
                    }
                    if(fillId!=null){
                        Fill fill=(Fill)mFills.get(Integer.parseInt(fillId));
                        fill.applyTo(s);
                    }
                    if(borderId!=null) {
                        Border border=(Border)mBorders.get(Integer.parseInt(borderId));
                        border.applyTo(s);
                    }
                    // This must come after the attribute reads, because it moves the reader past
                    // the xf start tag. Only then is the finished style added.
                    parseAlignment(reader,s);
                    mCellStyles.add(s);
                }
                break;
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("cellXfs")){
                    // Once cellXfs is done the three lists are no longer needed and are dropped.
                    // Any fonts, fills or borders section that came after this point would find
                    // them null.
                    mFonts=null;
                    mFills=null;
                    mBorders=null;
                    return;
                }
            }
        }
    }
    /**
     * Only the indexedColors child is handled. Other children of colors are skipped. It returns on
     * </colors>.
     */
    private void parseColors(XMLStreamReader reader)throws XMLStreamException{
        int eventType;
        String qname = null;

        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("indexedColors")){
                    parseIndexedColors(reader);
                } //TODO MRUColors
                break;
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("colors"))
                    return;
            }
        }
    }
    /**
     * The rgb strings are kept exactly as written, in order, so each string's position is its
     * palette index. An rgbColor without rgb is skipped, which moves every later color down one
     * index. The list is handed to StylesXml only when </indexedColors> is reached.
     */
    private void parseIndexedColors(XMLStreamReader reader)throws XMLStreamException{
        ArrayList indexedColors=new ArrayList();
        int eventType;
        String qname = null;
        //Read to EOF supposing it to be wrong
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("rgbColor")){
                    Properties props=StAXUtil.getAttributes(reader);
                    String rgb=props.getProperty("rgb");
                    if(rgb!=null)
                        indexedColors.add(rgb);
                }
                break;
            case XMLEvent.END_ELEMENT:
                qname = reader.getName().getLocalPart();
                if(qname.equals("indexedColors")){
                    mStylesXml.setCustomIndexedColors(indexedColors);
                    return;
                }
            }
        }
    }
    /**
     * The dxfs subtree is written back out as XML text starting at the current element, and that
     * text is stored unparsed in StylesXml. An IOException is logged here, while an
     * XMLStreamException goes up to parse.
     */
    private void parseDxfs(XMLStreamReader reader)throws XMLStreamException{
        StringWriter tmp=new StringWriter();
        CustomXMLStreamWriter csw=new CustomXMLStreamWriter(tmp);
        try{
            csw.writeNode(reader);
            mStylesXml.setDxfs(tmp.toString());
        }catch(IOException ex){
            Logger.log(ex);
        }
    }
    /**
     * xfno is the zero-based position of an xf within cellXfs. Results exist only after parse has
     * run, and a number past the last style throws IndexOutOfBoundsException.
     */
    public CellStyle getCellStyle(int xfno) {
        return (CellStyle)mCellStyles.get(xfno);
    }
}
