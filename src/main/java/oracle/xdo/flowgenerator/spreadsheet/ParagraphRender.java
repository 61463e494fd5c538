/*
 * Turns one flow Paragraph into spreadsheet cells through an XLSXWriter. render resets the
 * per-call state and prepares the cell style, then parse walks the paragraph's chunks in order.
 * Text-like chunks accumulate in a plain buffer and in a parallel SpreadsheetML rich-text buffer;
 * line breaks and images flush the pending text into a cell and move down rows, and link chunks
 * attach hyperlinks or defined names at the current cell. renderCell writes the cell as a string,
 * rich text, number or date, depending on what parsing detected, and records each range it writes
 * as a CellRange, which render returns. In dry-run mode no cells, images or links are written, but
 * ranges, text lengths and image widths are still gathered, and getAutoColumnWidth reads them
 * after a render call.
 */
package oracle.xdo.flowgenerator.spreadsheet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import oracle.apps.fnd.i18n.common.util.DateFormatMaskConverter;
import oracle.apps.fnd.i18n.common.util.NumberFormatMaskConverter;
import oracle.xdo.common.image.ImageReader;
import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.calcmodel.ValueUtil;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.Color;
import oracle.xdo.excel.xlsx.NameUtil;
import oracle.xdo.excel.xlsx.XLSXImage;
import oracle.xdo.excel.xlsx.XLSXWriter;
import oracle.xdo.flowgenerator.Font;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.chunks.Chunk;
import oracle.xdo.flowgenerator.chunks.Image;
import oracle.xdo.flowgenerator.chunks.LineBreak;
import oracle.xdo.flowgenerator.chunks.LinkDest;
import oracle.xdo.flowgenerator.chunks.LinkSrc;
import oracle.xdo.flowgenerator.chunks.LinkURI;
import oracle.xdo.flowgenerator.chunks.PageNumber;
import oracle.xdo.flowgenerator.chunks.Tab;
import oracle.xdo.flowgenerator.chunks.Text;
import oracle.xdo.flowgenerator.chunks.TotalNumberOfPages;
import oracle.xdo.generator.util.XMLEscape;

public class ParagraphRender {
  private XLSXWriter mOut;
  /**
   * Plain text of the cell being built; initParser clears it after each flush.
   */
  private StringBuffer mText = new StringBuffer();
  /**
   * SpreadsheetML run markup for the same characters as mText, used only when the cell turns out
   * to be rich text.
   */
  private StringBuffer mRichText = new StringBuffer();
  /**
   * Font of the first chunk in the current cell; a later chunk with an unequal font switches mType
   * to rich text.
   */
  private Font mFont;
  private CellStyle mCellStyle;
  private CellStyle mMergedCellStyle;
  /**
   * Current write position; parse moves mRowNo down as lines and images are emitted, while the
   * column stays where render put it.
   */
  private int mColNo;
  private int mRowNo;
  private int mColSpan = 1;
  private int mRowSpan = 1;
  /**
   * Cell kinds chosen while parsing and dispatched on in renderCell.
   */
  private final int TYPE_NORMAL = 0;
  private final int TYPE_RICH_TEXT = 1;
  private final int TYPE_NUMBER = 2;
  private final int TYPE_DATE = 3;
  private int mType = TYPE_NORMAL;
  /**
   * Set only when a text chunk holds exactly one format expression and nothing else; the mask is
   * already converted for Excel and is null for unknown expression types.
   */
  private String mFormatMask = null;
  private String mFormatResult = null;
  private String mFormatValue = null;
  /**
   * Time zone ID taken from a date expression and applied in renderCell when non-empty.
   */
  private String mFormatTZ = null;
  /**
   * Open link destinations keyed by raw link ID, holding their start cell; render never clears
   * this map, so a destination opened in one render call can be closed in a later call on the same
   * object.
   */
  private HashMap<String, CellRange> mLinkDestMap = new HashMap<String, CellRange>();
  private boolean mDryRun = false;
  /**
   * Ranges written during the current render call; render copies them out and clears the list.
   */
  private ArrayList<CellRange> mCellRanges = new ArrayList<CellRange>();
  /**
   * True when render got no cell style, so each written range is also styled through the
   * generator.
   */
  private boolean mNotInCell = false;
  private ColumnPosIntf mColPos;
  /**
   * Horizontal position and width of the paragraph area, used to scale and align images.
   */
  private float mX;
  private float mWidth;
  private SpreadsheetGenerator.TableLayoutAuto mTableLayoutAuto;
  /**
   * Longest plain text, in characters, of any cell flushed since render started; it feeds
   * getAutoColumnWidth.
   */
  private int mTextLength;
  /**
   * Widest image since render started, or -1 when there is none.
   */
  private float mImageMaxWidth;
  SpreadsheetGenerator mGen;

  public ParagraphRender(XLSXWriter out, SpreadsheetGenerator gen) {
    mOut = out;
    mGen = gen;
  }

  /**
   * Clears the per-cell state so the next cell starts as plain text with no font or format; called
   * after every flush and at the start of render.
   */
  private void initParser() {
    mText.setLength(0);
    mRichText.setLength(0);
    mFont = null;
    mType = TYPE_NORMAL;
    mFormatResult = null;
    mFormatValue = null;
    mFormatMask = null;
  }

  /**
   * Must run before initParser, because it reads mText before the buffer is cleared.
   */
  private void updateTextWidth() {
    if (mText.length() > mTextLength) {
      mTextLength = mText.length();
    }
  }

  protected void setColumnPos(ColumnPosIntf colPositions) {
    mColPos = colPositions;
  }

  /**
   * Splits on a literal character by turning it into a two-digit \x regex escape, so separators
   * that are regex metacharacters need no quoting; for example '|' gives \x7c and tab is padded to
   * \x09. The limit of -1 keeps trailing empty tokens.
   */
  private static String[] splitStr(String src, char ch) {
    String[] tokens = null;
    String regex = Integer.toHexString(ch);

    if (regex.length() < 2) {
      regex = "0" + regex;
    }

    tokens = src.split("\\x" + (regex), -1);
    return tokens;
  }

  /**
   * The raw value is the first token of the expression body.
   */
  private String formattedGetValue(String[] tokens, String sType) {
    return tokens[0]; //tmp
  }

  /**
   * Returns the preformatted display text: token 3 for N, token 4 for D and C (for D, token 3
   * holds the time zone), and an empty string for any other type.
   */
  private String formattedGetResult(String[] tokens, String sType) {
    switch (sType.charAt(0)) {
    case 'D':
      return tokens[4];
    case 'N':
      return tokens[3];
    case 'C':
      return tokens[4];
    default:
      return "";
    }
  }

  /**
   * Converts token 1 into an Excel format using the dialect named by the first character of token
   * 2: 'M' (also used when token 2 is empty) picks the FromMS converter, 'J' the FromJava one, and
   * 'O' or anything else the FromOracle one. N and C use the number converter, D uses the date
   * converter, and any other type returns null.
   */
  private String formattedGetMask(String[] tokens, String sType) {
    String mask = tokens[1];
    String styleStr = tokens[2];
    char style = (styleStr.length() > 0) ? styleStr.charAt(0) : 'M';
    String excelMask = null;

    if (sType.equals("N") || sType.equals("C")) {
      switch (style) {
      case 'M':
        excelMask = NumberFormatMaskConverter.getExcelNumberFormatFromMS(mask);
        break;
      case 'J':
        excelMask = NumberFormatMaskConverter.getExcelNumberFormatFromJava(mask);
        break;
      case 'O':
        excelMask = NumberFormatMaskConverter.getExcelNumberFormatFromOracle(mask);
        break;
      default:
        excelMask = NumberFormatMaskConverter.getExcelNumberFormatFromOracle(mask);
        break;
      }
    }
    else if (sType.equals("D")) {
      switch (style) {
      case 'M':
        excelMask = DateFormatMaskConverter.getExcelDateFormatFromMS(mask);
        break;
      case 'J':
        excelMask = DateFormatMaskConverter.getExcelDateFormatFromJava(mask);
        break;
      case 'O':
        excelMask = DateFormatMaskConverter.getExcelDateFormatFromOracle(mask);
        break;
      default:
        excelMask = DateFormatMaskConverter.getExcelDateFormatFromOracle(mask);
        break;
      }
    }

    return excelMask;
  }

  // Resolves "[@?(<type><sep>...<sep>)?]" expressions; a single unmixed one sets the cell type and format
  private String checkDataType(String str) {
    String result = str;
    int idx = 0;
    int idxStart = 0;
    int idxEnd = 0;
    boolean mixed = false;
    int count = 0;

    // The first pass only counts well-formed expressions and decides whether anything else is
    // present. Non-blank text before an expression, or an opening without its separator followed
    // by ")?]", marks the string as mixed. The type character comes right after "[@?(", and the
    // separator right after that.
    while (idx < str.length()) {
      if ((idxStart = str.indexOf("[@?(", idx)) >= 0) {
        String separator = str.substring(idxStart + "[@?(".length() + 1, idxStart + "[@?(".length() + 1 + 1);

        idxEnd = str.indexOf(separator + ")?]", idxStart + "[@?(".length());
        if (idxEnd > 0) {
          count++;
          if (idxStart > idx) {
            String s = str.substring(idx, idxStart).trim();

            if (s.length() > 0) {
              mixed = true; //there is string out of formatted expression
            }
          }

          // Skips the separator and the three-character closing, so idx lands just past ")?]".
          idx = idxEnd + (")?]".length() + 1);
          idxEnd = idx;
        }
        else {
          mixed = true;
          // An unterminated opening is stepped over, so the search continues after it.
          idx = idxStart + "[@?(".length();
          idxEnd = idx;
        }
      }
      else
        break;
    }

    // Non-blank text after the last closed expression also counts as mixed; idxEnd stays 0 when no
    // expression closed.
    if (!mixed && (idxEnd > 0) && (idxEnd < str.length())) {
      String s = str.substring(idxEnd).trim();

      if (s.length() > 0) {
        mixed = true;//there is string out of formatted expression
      }
    }

    // The second pass rebuilds the text. For example, "[@?(N|1234.5|#,##0.00|M|1,234.50|)?]"
    // splits into value 1234.5, a mask, style M and result 1,234.50. On its own it becomes the raw
    // value, with the cell typed as a number; with "Total: " in front, the output is "Total:
    // 1,234.50" and the type is left unchanged.
    if (count > 0) {
      StringBuilder sb = new StringBuilder();

      idx = 0;
      idxEnd = 0;
      while (idx < str.length()) {
        if ((idxStart = str.indexOf("[@?(", idx)) >= 0) {
          String sType = str.substring(idxStart + "[@?(".length(), idxStart + "[@?(".length() + 1);
          String separator = str.substring(idxStart + "[@?(".length() + 1, idxStart + "[@?(".length() + 1 + 1);

          idxEnd = str.indexOf(separator + ")?]", idxStart + "[@?(".length());
          if (idxEnd > 0) {
            String s = str.substring(idxStart + "[@?(".length() + 1 + 1, idxEnd);
            String tokens[] = splitStr(s, separator.charAt(0));

            // Several expressions, or any surrounding text, cannot form one typed cell, so each
            // expression is replaced by its display result and the text between them is copied.
            if (mixed || (count > 1)) {
              //only result copied
              if (idxStart > idx)
                sb.append(str.substring(idx, idxStart));
              sb.append(formattedGetResult(tokens, sType));
            }
            else {
              mFormatMask = formattedGetMask(tokens, sType);
              mFormatValue = formattedGetValue(tokens, sType);
              mFormatResult = formattedGetResult(tokens, sType);
              sb.append(mFormatValue);

              if (sType.equals("N"))
                mType = TYPE_NUMBER;
              else if (sType.equals("D")) {
                mType = TYPE_DATE;
                mFormatTZ = tokens[3];
              }
              else if (sType.equals("C"))
                mType = TYPE_NUMBER;
            }

            idx = idxEnd + (")?]".length() + 1);
            idxEnd = idx;
          }
          else {
            // An unterminated opening is copied through as literal text up to the end of "[@?(".
            idxEnd = idxStart + "[@?(".length();
            if (idxEnd > idx)
              sb.append(str.substring(idx, idxEnd));
            idx = idxEnd;
          }
        }
        else
          break;
      }

      // Copies whatever follows the last processed position.
      if ((idxEnd > 0) && (idxEnd < str.length()))
        sb.append(str.substring(idxEnd));

      result = sb.toString();
    }
    return result;
  }

  /**
   * Only the first font is remembered; any later chunk whose font is not equal to it makes the
   * cell rich text until initParser runs.
   */
  private void checkRichText(Font f) {
    if (mFont == null) {
      mFont = f;
    }
    else {
      if (!mFont.equals(f)) {
        mType = TYPE_RICH_TEXT;
      }
    }
  }

  /**
   * Data-type detection runs on each chunk after the font check, and its output feeds both
   * buffers.
   */
  private void parseText(Text c) {
    Font f = c.getFont();

    checkRichText(f);
    String str = c.getText();

    str = checkDataType(str);
    mText.append(str);
    appendRichText(str, f);
  }

  /**
   * Page numbers enter as the literal text "1", through the same font check and both buffers as a
   * text chunk.
   */
  private void parsePageNumber(PageNumber c) {
    Font f = c.getFont();

    checkRichText(f);
    String str = "1"; //tmp
    mText.append(str);
    appendRichText(str, f);
  }

  private void parseTotalNumberOfPages(TotalNumberOfPages c) {
    Font f = c.getFont();

    checkRichText(f);
    String str = "1"; //tmp
    mText.append(str);
    appendRichText(str, f);
  }

  private void parseTab(Tab c) {
    Font f = c.getFont();

    checkRichText(f);
    // A tab becomes a single space.
    String str = " "; //tmp
    mText.append(str);
    appendRichText(str, f);
  }

  /**
   * Adds nothing by itself; parse flushes the current cell when it sees a line break.
   */
  private void parseLineBreak(LineBreak c) {

  }

  /**
   * Builds one SpreadsheetML run: the style bits become empty b, i, u and strike elements,
   * followed by size, color and font name, then the escaped text.
   */
  private void appendRichText(String str, Font f) {
    mRichText.append("<r>");
    mRichText.append("<rPr>");

    int fontStyle = f.getStyle();
    if ((fontStyle & Font.BOLD) != 0) {
      mRichText.append("<b/>");
    }
    if ((fontStyle & Font.ITALIC) != 0) {
      mRichText.append("<i/>");
    }
    if ((fontStyle & Font.UNDERLINE) != 0) {
      mRichText.append("<u/>");
    }
    if ((fontStyle & Font.STRIKETHROUGH) != 0) {
      mRichText.append("<strike/>");
    }
    float size = f.getSize();
    mRichText.append("<sz val=\"" + size + "\"/>");
    int color = f.getColor();
    // A color of -1 or 0 falls back to theme color 1 instead of an explicit RGB value.
    if (color != -1 && color != 0) {
      String colorStr = this.colorString(color);
      mRichText.append("<color rgb=\"" + colorStr + "\"/>");
    } else {
      mRichText.append("<color theme=\"1\"/>");
    }
    String name = f.getFamily();
    mRichText.append("<rFont val=\"" + name + "\"/>");
    mRichText.append("</rPr>");
    // Leading or trailing spaces and tabs need xml:space="preserve", or XML readers may drop them.
    if (str.startsWith(" ") || str.endsWith(" ")
        || str.startsWith("\t") || str.endsWith("\t")) {
      mRichText.append("<t xml:space=\"preserve\">");
    } else {
      mRichText.append("<t>");
    }
    mRichText.append(XMLEscape.escape(str));
    mRichText.append("</t>");
    mRichText.append("</r>");
  }

  /**
   * Makes an opaque ARGB string by left-padding the hex value to six digits and prefixing FF; for
   * example 0xFF gives "FF0000FF" and 0xFF0000 gives "FFFF0000".
   */
  public String colorString(int color) {
    String pad = "000000";
    String colStr = Integer.toHexString(color).toUpperCase();
    String val = pad.substring(colStr.length()) + colStr;
    return "FF" + val;
  }

  /**
  *
  * @return number of rows spanned
  */
  private int parseImage(Image image) {
    // Pending text goes into its own single, unspanned cell first, and the image starts on the
    // next row.
    if (mText.length() > 0) {
      renderCell(mColNo, mRowNo, mCellStyle, -1, -1);
      mRowNo++;
      updateTextWidth();
      initParser();
    }

    float width = image.getDestinationWidth();
    float height = image.getDestinationHeight();
    int col = mColNo;
    int row = mRowNo;
    float xOffset = 0;
    // ColumnPos2 layouts place the image with a vertical offset of 0.5.
    float yOffset = (mColPos instanceof ColumnPos2) ? (float) 0.5 : 0;

    // Without a positive destination size, the image is loaded to read its pixel size, which is
    // converted to points at the image's own resolution, or at 96 dpi when none is given; 192 px
    // at 96 dpi gives 144. A failed load logs an error and returns 0 rows.
    if ((width <= 0) || (height <= 0)) {
      ImageReader im = new ImageReader();
      boolean ret;

      if (image.getURI() != null)
        ret = im.load(image.getURI());
      else
        ret = im.load(image.getData());

      if (!ret) {
        Logger.log(this, "Failed to load image.", Logger.ERROR);
        return 0;
      }

      int xres = im.getXResolution();
      int yres = im.getYResolution();

      if (xres <= 0)
        xres = 96;
      if (yres <= 0)
        yres = 96;
      width = ((float)im.getWidth() / xres) * 72;
      height = ((float)im.getHeight() / yres) * 72;
    }

    // Images wider than the paragraph are scaled down with their aspect ratio kept; 300 by 100 in
    // a width of 150 becomes 150 by 50.
    if ((width > 0) && (width > mWidth)) {
      float scale = mWidth / width;

      height = scale * height;
      width = mWidth;
    }

    // The widest image is kept for getAutoColumnWidth, in dry runs as well.
    if (width > mImageMaxWidth)
      mImageMaxWidth = width;

    // Alignment 2 centers the image and alignment 3 right-aligns it, judging by the offsets
    // computed; any other value leaves it at the first column with no offset.
    if (!mDryRun && (width > 0)) {
      switch (mCellStyle.getHorizontalAlignment()) {
      case 2:
      {
        // With ColumnPos the target x is absolute, measured from the paragraph's x, and the image
        // moves to the column containing that x, with the remainder used as the offset.
        if (mColPos instanceof ColumnPos) {
          float newx = mX + ((mWidth - width) / 2);
          ColumnPos.ColInfo cinfo = mColPos.calcColInfo(newx, width);

          if (cinfo.getCol() >= 0) {
            col = cinfo.getCol();

            Number[] colXPos = mColPos.getNumbers();
            float offset = newx - colXPos[col].floatValue();

            if (offset > 0)
              xOffset = offset;
          }
        }
        else {
          // Other layouts center the image within the columns from col to col + mColSpan, or
          // within mWidth when that span reaches past the last known column position.
          Number[] colXPos = mColPos.getNumbers();
          float offset;

          if (col + mColSpan < colXPos.length)
            offset = (colXPos[col + mColSpan].floatValue() - colXPos[col].floatValue() - width) / 2;
          else
            offset = (mWidth - width) / 2;
          float newx = colXPos[col].floatValue() + offset;
          ColumnPos.ColInfo cinfo = mColPos.calcColInfo(newx, width);

          if (cinfo.getCol() >= 0) {
            col = cinfo.getCol();
            offset = newx - colXPos[col].floatValue();
          }

          if (offset > 0)
            xOffset = offset;
        }
      }
        break;
      case 3:
      {
        // Same column search as centering, but the target x puts the image's right edge at the
        // paragraph's right edge.
        if (mColPos instanceof ColumnPos) {
          float newx = mX + (mWidth - width);
          ColumnPos.ColInfo cinfo = mColPos.calcColInfo(newx, width);

          if (cinfo.getCol() >= 0) {
            col = cinfo.getCol();

            Number[] colXPos = mColPos.getNumbers();
            float offset = newx - colXPos[col].floatValue();

            if (offset > 0)
              xOffset = offset;
          }
        }
        else {
          Number[] colXPos = mColPos.getNumbers();
          float offset;

          if (col + mColSpan < colXPos.length)
            offset = colXPos[col + mColSpan].floatValue() - colXPos[col].floatValue() - width;
          else
            offset = mWidth - width;
          float newx = colXPos[col].floatValue() + offset;
          ColumnPos.ColInfo cinfo = mColPos.calcColInfo(newx, width);

          if (cinfo.getCol() >= 0) {
            col = cinfo.getCol();
            offset = newx - colXPos[col].floatValue();
          }

          if (offset > 0)
            xOffset = offset;
        }
      }
        break;
      }
    }

    // Dry runs skip drawing. A URI image uses the URI as both source and ID, while embedded data
    // uses the image's ID.
    try {
      if (image.getURI() != null) {
        if (!mDryRun) {
          XLSXImage xImg = new XLSXImage(image.getURI(), null, width, height, image.getURI());
          mOut.drawImage(col, row, xOffset, yOffset, xImg);
        }
      }
      else {
        if (!mDryRun) {
          XLSXImage xImg = new XLSXImage(null, image.getData(), width, height, image.getID());
          mOut.drawImage(col, row, xOffset, yOffset, xImg);
        }
      }
    }
    catch (IOException e) {
      Logger.log("Failed to draw image.", Logger.ERROR);
    }
    // The row count rounds up: height 40 with a default row height of 15 covers 3 rows.
    return (int)Math.ceil(height / mOut.getDefaultRowHeight());
  }

  /**
   * Only the start marker acts: it links the current cell to the escaped link ID.
   */
  private void parseLinkSrc(LinkSrc c) {
    if ((c.getLinkType() == LinkSrc.START) && !mDryRun) {
      mOut.setLink(mColNo, mRowNo, NameUtil.escape(c.getLinkID()));
    }
  }

  /**
   * A start marker remembers the current cell. The matching end defines a name from that cell to
   * the current one and removes the entry; an end with no start names just the current cell.
   */
  private void parseLinkDest(LinkDest c) {
    if (c.getLinkType() == LinkDest.START) {
      if (!mDryRun) {
        CellRange crg = new CellRange(mColNo, mRowNo, -1, -1, null, 1, 1, null);

        mLinkDestMap.put(c.getLinkID(), crg);
      }
    }
    else {
      if (!mDryRun) {
        CellRange crg = mLinkDestMap.get(c.getLinkID());

        if (crg != null) {
          mLinkDestMap.remove(c.getLinkID());
          mOut.defineName(crg.getStartCol(), crg.getStartRow(), mColNo, mRowNo, NameUtil.escape(c.getLinkID()));
        }
        else {
          mOut.defineName(mColNo, mRowNo, mColNo, mRowNo, NameUtil.escape(c.getLinkID()));
        }
      }
    }
  }

  /**
   * The start marker links the current cell to the escaped URI.
   */
  private void parseLinkURI(LinkURI c) {
    if ((c.getLinkType() == LinkURI.START) && !mDryRun) {
      mOut.setLink(mColNo, mRowNo, NameUtil.escapeURL(c.getURI()));
    }
  }

  /**
   * Walks the chunks in order: text-like chunks accumulate, while line breaks and images flush the
   * current cell and move mRowNo down.
   */
  private void parse(Paragraph para) {
    boolean renderText = false;
    int renderCount = 0;
    int numRows = 1;

    Vector contents = para.getContents();

    for (int i = 0; i < contents.size(); i++) {
      // Reset for every chunk, so after the loop numRows reflects only the last chunk.
      numRows = 1;
      Chunk c = (Chunk) contents.elementAt(i);

      switch (c.getType()) {
      case Chunk.TEXT:
        parseText((Text) c);
        break;
      case Chunk.PAGENUMBER:
        parsePageNumber((PageNumber) c);
        break;
      case Chunk.TOTALNUMPAGES:
        parseTotalNumberOfPages((TotalNumberOfPages) c);
        break;
      case Chunk.TAB:
        parseTab((Tab) c);
        break;
      case Chunk.LINEBREAK:
        parseLineBreak((LineBreak) c);
        renderText = true;
        break;
      case Chunk.IMAGE:
        numRows = parseImage((Image) c);
        // Rows covered by an image are reserved before any following content.
        if (i < contents.size() - 1)
          mRowNo += numRows;
        renderText = (mText.length() > 0);
        break;
      case Chunk.LINKSRC:
        parseLinkSrc((LinkSrc) c);
        break;
      case Chunk.LINKDEST:
        parseLinkDest((LinkDest) c);
        break;
      case Chunk.LINKURI:
        parseLinkURI((LinkURI) c);
        break;
      default:
        break;
      }

      // Only the first flushed line gets the requested row span; later lines use 1. For example,
      // with a row span of 2 the second line starts two rows down.
      if (renderText) {
        renderCell(mColNo, mRowNo, mCellStyle, mColSpan, mRowSpan);
        mRowNo += Math.max(mRowSpan, numRows);
        mRowSpan = 1;
        renderCount++;
        updateTextWidth();
        initParser();
        renderText = false;
      }
    }

    // The final flush writes leftover text or, when nothing has been rendered yet, an empty cell
    // that keeps a requested column or row span or the height of a trailing image.
    if ((mText.length() > 0)
        || ((renderCount <= 0)
    /* if content has nothing but nothing else to render */                         && ((mColSpan > 1) || Math.max(mRowSpan, numRows) > 1))) {
      int colSpan = mColSpan;

      // With the generator's avoid-merge option, an empty one-row span whose merged style has no
      // borders or fill is written as a single cell, so a blank colSpan of 3 becomes one cell.
      if ((mRowSpan == 1) && (colSpan > 1) && (mText.length() <= 0) && (mMergedCellStyle.getLeftBorderStyle() == 0)
          && (mMergedCellStyle.getRightBorderStyle() == 0) && (mMergedCellStyle.getTopBorderStyle() == 0)
          && (mMergedCellStyle.getBottomBorderStyle() == 0) && (mMergedCellStyle.getFillPattern() == 0)
          && (mGen.isAvoidMerged())) {
        colSpan = 1;//avoid single cell with blank text should be merged
      }

      renderCell(mColNo, mRowNo, mCellStyle, colSpan, mRowSpan);
      mRowNo += Math.max(mRowSpan, numRows);
      updateTextWidth();
      initParser();
    }
  }

  /**
   * Non-positive spans mean no merge and a one-cell range. Values go to mColNo and mRowNo, which
   * each caller here also passes as colNo and rowNo, while the spans come from the parameters.
   */
  private void renderCell(int colNo, int rowNo, CellStyle cstyle, int colSpan, int rowSpan) {
    int lastColNo = (colSpan > 0) ? colNo + colSpan - 1 : colNo;
    int lastRowNo = (rowSpan > 0) ? rowNo + rowSpan - 1 : rowNo;
    String numVal;
    switch (mType) {
    case TYPE_NORMAL:
      setFont(cstyle, mFont);
      if (!mDryRun) {
        mOut.setCellStringValue(mColNo, mRowNo, mText.toString());
        if ((colSpan > 0) && (rowSpan > 0)) {
          mOut.setCellSpans(colNo, rowNo, colSpan, rowSpan);

          if (mGen.isDebugMode())
            mGen.getCheckCell().addCell(colNo, rowNo, colSpan, rowSpan);
        }
        else {
          if (mGen.isDebugMode())
            mGen.getCheckCell().addCell(colNo, rowNo, 1, 1);
        }
      }
      break;
    // Rich-text runs carry their own fonts, so setFont is skipped for them.
    case TYPE_RICH_TEXT:
      if (!mDryRun) {
        mOut.setCellRichText(mColNo, mRowNo, mRichText.toString());
        if ((colSpan > 0) && (rowSpan > 0)) {
          mOut.setCellSpans(colNo, rowNo, colSpan, rowSpan);

          if (mGen.isDebugMode())
            mGen.getCheckCell().addCell(colNo, rowNo, colSpan, rowSpan);
        }
        else {
          if (mGen.isDebugMode())
            mGen.getCheckCell().addCell(colNo, rowNo, 1, 1);
        }
      }
      break;
    case TYPE_NUMBER: //N
      setFont(cstyle, mFont);
      if (!mDryRun) {
        cstyle.setNumberFormat(mFormatMask);
        numVal = mText.toString();
        // Empty text writes no number; unparsable text is logged, and the cell is still spanned.
        if (numVal != null && numVal.length() > 0){
          try{
            mOut.setCellNumericValue(mColNo, mRowNo, Double.parseDouble(numVal));
          }catch(Exception eParseDouble){
            Logger.log(this, "Failed to parse '" + numVal + "' to a number.", Logger.EXCEPTION);
          }
        }
        if ((colSpan > 0) && (rowSpan > 0)) {
          mOut.setCellSpans(colNo, rowNo, colSpan, rowSpan);

          if (mGen.isDebugMode())
            mGen.getCheckCell().addCell(colNo, rowNo, colSpan, rowSpan);
        }
        else {
          if (mGen.isDebugMode())
            mGen.getCheckCell().addCell(colNo, rowNo, 1, 1);
        }
      }
      break;
    case TYPE_DATE://D
      setFont(cstyle, mFont);
      if (!mDryRun) {
        cstyle.setNumberFormat(mFormatMask);
        try {
            Calendar cal = Calendar.getInstance();
            // The raw value is read as epoch milliseconds, in the expression's time zone when one
            // was given and otherwise in the default one, then turned into a spreadsheet numeric
            // date by ValueUtil.
            Long lTime = Long.parseLong(mFormatValue);
            if(mFormatTZ != null && mFormatTZ.length() > 0) {
                TimeZone tz = TimeZone.getTimeZone(mFormatTZ);
                cal.setTimeZone(tz);
            }
            cal.setTimeInMillis(lTime);
            double dTime = ValueUtil.calendarToDouble(cal);
            mOut.setCellNumericValue(mColNo, mRowNo, dTime);
        }catch(Exception e) {
            Logger.log(this, "Failed to parse '" + mFormatValue + "' to a long number as date.", Logger.EXCEPTION);
        }
        if ((colSpan > 0) && (rowSpan > 0)) {
          mOut.setCellSpans(colNo, rowNo, colSpan, rowSpan);

          if (mGen.isDebugMode())
            mGen.getCheckCell().addCell(colNo, rowNo, colSpan, rowSpan);
        }
        else {
          if (mGen.isDebugMode())
            mGen.getCheckCell().addCell(colNo, rowNo, 1, 1);
        }
      }
      break;
    default:
      break;
    }
    // Paragraphs outside a table cell have no existing style, so the generator applies this style
    // to the written range.
    if (mNotInCell && !mDryRun)
      mGen.filterSetCellStyle(colNo, rowNo, lastColNo, lastRowNo, mCellStyle);
    // The range is recorded in dry runs too, which is how layout passes learn where cells fall.
    mCellRanges.add(new CellRange(colNo, rowNo, lastColNo, lastRowNo, mCellStyle, colSpan, rowSpan, mText.toString()));
  }

  /**
   * A null font, meaning no text chunk was seen, leaves the style unchanged.
   */
  private void setFont(CellStyle s, Font font) {
    if (font == null)
      return;
    s.setFontStyle(font.getStyle());
    s.setFontColor(font.getColor());
    s.setFontFamily(font.getFamily());
    s.setFontSize(font.getSize());
  }

  /**
   * Renders para from startCol and startRow and returns the ranges written. A null s means the
   * paragraph is outside a cell and gets a fresh style; pX and pWidth bound image placement and
   * scaling.
   */
  public CellRange[] render(Paragraph para, int startCol, int startRow,
                            CellStyle s, int colSpan, int rowSpan, boolean dryRun, float pX, float pWidth) {
    mTextLength = 0;
    mImageMaxWidth = -1;
    mColNo = startCol;
    mRowNo = startRow;
    mCellStyle = (s == null) ? new CellStyle() : s;
    mDryRun = dryRun;
    mColSpan = colSpan;
    mRowSpan = rowSpan;
    mX = pX;
    mWidth = pWidth;
    mNotInCell = (s == null);
    mCellRanges.clear();

    initParser();

    SpreadsheetGenerator.setCellStyleHAlign(mCellStyle, para.getAlignment());
    mCellStyle.setTextDirection(SpreadsheetGenerator.convertDirection(para.getDirection()));
    // The indent is the start margin divided by 6 and truncated, so 20 gives 3.
    mCellStyle.setIndent((int) (para.getStartMargin() / 6F));

    // -1 means the paragraph has no background color.
    if (para.getBackgroundColor() != -1) {
      if (s == null) {
        Color bckGrndColor = new Color(para.getBackgroundColor());

        mCellStyle.setForegroundFillColorCT(bckGrndColor);
        mCellStyle.setFillPattern(1);
      }
      else {
         Color bckGrndColor = new Color(para.getBackgroundColor());

        if (!bckGrndColor.equals(mCellStyle.getBackgroundFillColorCT())) {
          // A differing color is applied only when the fill pattern is not already 1. mCellStyle
          // is first replaced by a new CellStyle built from it, so these setters do not touch the
          // caller's object s.
          if (mCellStyle.getFillPattern() != 1) {
            mCellStyle = new CellStyle(mCellStyle);
            mCellStyle.setForegroundFillColorCT(bckGrndColor);
            mCellStyle.setFillPattern(1);
          }
        }
      }
    }

    int endCol = (colSpan > 0) ? mColNo + colSpan - 1 : mColNo;
    int endRow = (rowSpan > 0) ? mRowNo + rowSpan - 1 : mRowNo;

    // The generator's merged style for the whole span is used only by the avoid-merge check in
    // parse; without one, the paragraph style is used.
    CellStyle newCStyle = mGen.mergedCellStyle(mColNo, mRowNo, endCol, endRow, mCellStyle);
    if (newCStyle != null) {
      mMergedCellStyle = newCStyle;
    }
    else {
      mMergedCellStyle = mCellStyle;
    }

    parse(para);

    CellRange[] crs = mCellRanges.toArray(new CellRange[mCellRanges.size()]);

    mCellRanges.clear();

    return crs;
  }

  public void setTableLayoutAuto(SpreadsheetGenerator.TableLayoutAuto tlo) {
    mTableLayoutAuto = tlo; //store to get column width according to content length
  }

  /**
   * Width comes from the longest text: its character count times the layout's ratio, capped at the
   * layout's maximum, or -1 without a layout; a wider image wins. For example, 20 characters at
   * ratio 6 give 120, capped to 100 when the maximum is 100, and a 130-wide image returns 130.
   */
  public float getAutoColumnWidth() {
    float result = -1;

    if (mTableLayoutAuto != null) {
      result = mTextLength * mTableLayoutAuto.getLng2WidthRatio();
      if (result > mTableLayoutAuto.getMaxWidth())
        result = mTableLayoutAuto.getMaxWidth();
    }
    if (mImageMaxWidth > result)
      return mImageMaxWidth;
    else
      return result;
  }
}
