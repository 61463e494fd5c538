/*
 * Decodes one Excel string from a byte buffer: a character count, an option flag byte, optional
 * rich-text and far-east size fields, the characters at one byte or two bytes each, then the
 * rich-text and far-east bytes. Each part is clipped at the buffer end, and the amount actually
 * read is kept beside the declared amount. continues() tells a caller the string runs on, and
 * addCONTINUE then reads the rest from the next buffer and joins it on.
 */
package oracle.xdo.excel.biff;

import oracle.xdo.common.io.LE;

public class BIFFString {

  public static final String RCS_ID =
    "$Header: /vob/tmp/xdo/src/oracle/xdo/excel/biff/BIFFString.java,v 1.4 2007/08/08 21:45:58 tlee Exp $";


  private int    mLen;
  private int    mActLen;
  private int    mFlag;
  private String mStr;
  private int    mRichTextSize;
  private int    mActRichTextSize;
  private int    mFarEastSize;
  private int    mActFarEastSize;

  private int mSize;

  /**
   * Construct a String object.
   *
   *
   * @param data
   *
   * @param offset
   *
   * @param strLenSize
   *           Length of Number of characters in the string.
   *           It may be 16 or 8.
   *
   */
  public BIFFString( byte[] data, int offset, int strLenSize ) {
    // The count prefix is one byte when strLenSize is 8 and two bytes otherwise, and strLenSize /
    // 8 skips it. Example: a 16-bit prefix of 3, flag 0 and three one-byte characters give parse 4
    // and mSize 6.
    int len;

    if( strLenSize == 8 ) {
      len = LE.readUInt8( data, offset );
    }
    else {
      len = LE.readUInt16( data, offset );
    }

    mLen    = len;
    int dataLen = parse( len, data, offset + strLenSize / 8 );
    mSize = dataLen + strLenSize / 8;
  }

  /**
   * Used when the character count is already known, so no prefix is read and mSize covers only the
   * flag byte onward.
   */
  public BIFFString( int len, byte[] data, int offset ) {
    mLen = len;
    mSize = parse( len, data, offset );
  }

  /**
   *
   * @return Size of whole records conrresponding to
   *         the string.
   */
  public int parse( int len, byte[] data, int offset ) {
    int pos = offset;
    pos = parseFlagAndSizes( data, pos);
    pos = parseCharArray( data, pos, len, this.isCompressed(mFlag) );

    // If the characters reach the buffer end, the rich-text and far-east bytes are not read. Their
    // actual sizes stay 0 from parseFlagAndSizes, so continues() reports true when either declared
    // size is nonzero.
    if( pos >= data.length ) {
      return( pos - offset);
    }

    if( hasRichText( mFlag ) ) {
      pos = parseRichTextData( data, pos, mRichTextSize );
      if( pos >= data.length ) { return pos - offset; }
    }

    if( hasFarEast( mFlag ) ) {
      pos = parseFarEastData( data, pos, mFarEastSize );
    }
    return( pos - offset );
  }


  /**
   * Add rest String data in following CONTINUE records
   * @param data Data pointed by the offset is CONTINUETaggedBlock.dataPart
   *             area.
   */
  public void addCONTINUE( byte[] data, int offset ) {

    int pos = offset;

    // Only unread parts are taken, in the order characters, rich text, far east. A character
    // remainder starts with its own flag byte, whose bit 0 sets the encoding for that piece only,
    // and mFlag is left as it was. parseCharArray overwrites mStr and mActLen with the new piece,
    // so the saved values are prepended and added back.
    if( mActLen < mLen ) {
      int actLenBack = mActLen;
      String strBack = mStr;

      int flag = LE.readUInt8( data, pos );
      pos++;

      int len = mLen - mActLen;
      pos = parseCharArray( data, pos, len, this.isCompressed(flag) );

      mStr     =  strBack + mStr;
      mActLen += actLenBack;
    }

    // The rich-text and far-east remainders have no leading flag byte; they are skipped, and only
    // their read counts grow.
    if( mActRichTextSize < mRichTextSize ) {
      int actRTSizeBack = mActRichTextSize;
      int size = mRichTextSize - mActRichTextSize;
      pos = parseRichTextData( data, pos, size );
      mActRichTextSize += actRTSizeBack;
    }

    if( mActFarEastSize < mFarEastSize ) {
      int actFESizeBack = mActFarEastSize;
      int size = mFarEastSize - mActFarEastSize;
      pos = parseFarEastData( data, pos, size );
      mActFarEastSize += actFESizeBack;
    }

    // mSize now counts only the bytes used in this buffer, which SST adds to its position to reach
    // the next string.
    mSize = pos - offset;

  }

  /**
   * Bit 0 clear means one byte per character; set means two-byte UTF-16LE characters.
   */
  private boolean isCompressed(int flag) {
    return( !(( flag & 0x01 ) == 0x01 ) );
  }

  private boolean hasFarEast( int flag ) {
    return( (flag & 0x04) == 0x04 );
  }

  private boolean hasRichText( int flag ) {
    return( (flag & 0x08) == 0x08 );
  }

  private int parseFlagAndSizes( byte data[], int pos ) {
    mFlag = LE.readUInt8( data, pos );
    pos++;

    if( hasRichText( mFlag ) ) {
      // The field holds a run count and each run takes four bytes, so a count of 2 gives
      // mRichTextSize 8.
      mRichTextSize = LE.readUInt16( data, pos ) * 4;
      pos+=2;
    }
    else {
      mRichTextSize = 0;
    }

    if( hasFarEast( mFlag ) ) {
      // The size comes from the first two bytes of a four-byte field, and pos moves past all four.
      mFarEastSize = LE.readUInt16( data, pos );
      pos+=4;
    }
    else {
      mFarEastSize = 0;
    }

    // Actual sizes restart at zero because they are set only when the trailing data is read.
    mActRichTextSize = 0;
    mActFarEastSize  = 0;

    return pos;
  }

  private int parseCharArray(byte data[], int pos, int len, boolean isCompressed) {
    // Reads are clipped to the bytes left, and for two-byte characters an odd last byte stays
    // unread. Example: len 4 with 5 bytes left gives mActLen 2, and pos advances 4.
    if( isCompressed ) {
      mActLen = Math.min( len, data.length - pos );
      mStr = CompressedToString( data, pos, mActLen );
      pos+=mActLen;
    }
    else{
      mActLen = Math.min( len, (data.length - pos)/2 );
      mStr = UTF16LEToString( data, pos, mActLen );
      pos+=(mActLen * 2);
    }
    return pos;
  }



  private int parseRichTextData( byte[] data, int pos, int richTextSize ) {

    mActRichTextSize = Math.min( richTextSize, data.length - pos );
    pos+=mActRichTextSize;

    return pos;
  }


  private int parseFarEastData( byte[] data, int pos, int farEastSize ) {

    mActFarEastSize = Math.min( farEastSize, data.length - pos );
    pos+=mActFarEastSize;

    return pos;
  }

  public boolean continues() {
    if( mActLen < mLen ) {
      return true;
    }

    if( mActRichTextSize < mRichTextSize ) {
      return true;
    }

    if( mActFarEastSize < mFarEastSize ) {
      return true;
    }

    return false;
  }


  public String toString() {
    return( mStr );
  }

  /**
   *
   * @return Size of whole records conrresponding to
   *         the string.
   */
  public int size() {
    return( mSize );
  }

  public int getOptionFlags() {
    return( mFlag );
  }

  /**
   *
   * @return Length of Number of characters in the string.
   */
  public int getLength() {
    return( mLen );
  }

  /**
   * @return actually read character data length.
   */
  public int getActualLength() {
    return( mActLen );
  }



  /**
   *
   * @return Length of formatting information. 0 if no formatting information.
   */
  public int getRichTextSize() {

    return( mRichTextSize );
  }

  /**
   * @return Actually read length of formatting information.
   */
  public int getActualRichTextSize() {
    return( mActRichTextSize );
  }


  public int getFarEastSize() {
    return( mFarEastSize );
  }

  public int getActualFarEastSize() {
    return( mActFarEastSize );
  }


  /**
   * Each two-byte pair becomes one char as is, so surrogate pairs pass through as two chars.
   */
  public static String UTF16LEToString( byte[] data, int offset, int len ) {
    StringBuffer buf = new StringBuffer();
    for( int i = 0; i < len; i ++ ) {
      char ch = (char)LE.readUInt16( data, offset + i * 2);
      buf.append(ch);
    }
    return buf.toString();
  }

  /**
   * Each byte becomes the char with the same value from 0 to 255, which matches Latin-1.
   */
  public static String CompressedToString( byte[] data, int offset, int len ) {
    StringBuffer buf = new StringBuffer();

    for( int i = 0; i < len; i ++ ) {
      char ch = (char)LE.readUInt8( data, offset + i );
      buf.append(ch);
    }

    return buf.toString();
  }
}
