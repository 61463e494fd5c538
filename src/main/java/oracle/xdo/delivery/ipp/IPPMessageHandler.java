/*
 * Reads and writes binary IPP messages. generateIPPMessage reads a fixed header (2-byte version,
 * 2-byte operation id, 4-byte request id) and then a run of one-byte tags: delimiter tags choose
 * the attribute group that later values join, and value tags carry a length-prefixed name and
 * value that the read helpers decode big-endian. writeMessage emits the same header and then the
 * operation, job and printer groups, sending each attribute through writeAttribute, which picks an
 * encoder by value tag. getMessageLength sizes a message by writing it into memory.
 */
package oracle.xdo.delivery.ipp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import oracle.xdo.common.lang.StringUtil;

/**
 * Class to handle (compose and parse) IPP protocol messages.
 *
 */
class IPPMessageHandler implements IPPConstants {
	public static final String RCS_ID = 
		"$Header: xdo/src/oracle/xdo/delivery/ipp/IPPMessageHandler.java /main/5 2010/09/28 15:16:43 jsmith Exp $";
	
	/**
	 * Every member is static, so the private constructor keeps instances from being made.
	 */
	private IPPMessageHandler() {
		super();
	}
	
	/**
	 * Generates an IPP message from the supplied stream and returns it.
	 *
	 */
	protected static IPPMessage generateIPPMessage(InputStream in)  
		throws IOException {
		IPPMessage data = new IPPMessage();
		// The set ids count how often each group delimiter has appeared, so attributes after a
		// second job delimiter get set id 2. attrType starts at 1, so values that come before any
		// delimiter join the operation group.
		int tag = 0, jobAttrSetId = 0, printerAttrSetId = 0, operationAttrSetId = 0, 
			attrType = 1;
		// enc decodes text and name values. It stays UTF-8 until an accepted attributes-charset
		// value replaces it.
		String enc = "UTF-8", name = null, lang = null;
		String[] sarr = null;
		Object value = null;
		Vector v = null;
		
		// The header fields must be read in this order, before any tag, because the tag loop
		// assumes the stream is positioned just past the 8-byte header.
		data.setVersionNo(read2Bytes(in));
		data.setOperationId(read2Bytes(in));
		// now read the request id
		data.setRequestId(read4Bytes(in));
		while (true) {
			// read the first byte, to read the tag and/or delimiter
			tag = readTag(in);
			// Tag 3 marks the end of the attributes, and -1 means the stream ended. An end of
			// stream between attributes therefore finishes the parse quietly, while a short read
			// inside a value throws EOFException.
			if (tag == 3 || tag == -1) {
				// this is end of stream/message
				break;
			}
			// does value exists after this?
			switch (tag) {
			case 2: // job attributes delimiter
				jobAttrSetId ++;
				attrType = 2;
				break;
			case 1: // operation attributes delimiter
				operationAttrSetId ++;
				attrType = 1;
				break;
			case 4: // printer attributes delimiter
				printerAttrSetId ++;
				attrType = 4;
				break;
			// The unsupported group gets no set id, and the dispatch below has no branch for
			// attrType 5, so values in that group are read and then dropped.
			case 5: // unsupported attributes delimiter
				attrType = 5;
				break;
			// Attribute names are always decoded as UTF-8 by the one-argument readString, whatever
			// charset the message declares.
			case 33: // integer
				name = readString(in);
				value = new Integer(readInteger(in));
				break;
			case 34: // boolean
				name = readString(in);
				value = new Boolean(readBoolean(in));
				break;
			case 35: // enum
				name = readString(in);
				value = new Integer(readInteger(in));
				break;
			case 49: // dateTime
				name = readString(in);
				value = readDateTime(in);
				break;
			case 51: // rangeOfInteger
				name = readString(in);
				value = readRangeOfInteger(in);
				break;
			case 53: // textWithLanguage
				name = readString(in);
				sarr = readStringWithLang(in, enc);
				lang = sarr[0];
				value = sarr[1];
				break;
			case 54: // nameWithLanguage
				name = readString(in);
				sarr = readStringWithLang(in, enc);
				lang = sarr[0];
				value = sarr[1];
				break;
			case 65: // textWithoutLanguage
				name = readString(in);
				// Text and name values use enc, so they follow an attributes-charset that came
				// earlier in the stream.
				value = readString(in, enc);
				break;
			case 66: // nameWithoutLanguage
				name = readString(in);
				value = readString(in, enc);
				break;
			case 68: // keyword
				name = readString(in);
				value = readString(in);
				break;
			case 71: // charset
				name = readString(in);
				value = readString(in);
				// Only the attribute named attributes-charset can switch enc, and only when
				// StringUtil accepts the value as an encoding; other charset attributes are stored
				// unchanged.
				if (name.equalsIgnoreCase("attributes-charset") && StringUtil.checkCharacterEncoding((String)value)) {
					enc = (String)value;
				}
				break;
			case 72: // naturalLanguage
				name = readString(in);
				value = readString(in);
				break;
			case 69: // uri
				name = readString(in);
				value = readString(in);
				break;
			// Any tag not listed above, including mimeMediaType, is read as a plain UTF-8 string.
			default:
				name = readString(in);
				value = readString(in);
			}
			// check whether this is a normal attribute or a one of multivalued intergers/textlanguage
			if (tag == 2 || tag == 1 || tag == 5 || tag == 4) {
				// not an attribute so ignore
				continue;
			}
			// An empty name marks an additional value of the previous attribute in the same group.
			// The values fold into a Vector, so keyword "a" followed by nameless "b" and "c"
			// becomes Vector[a, b, c].
			if (attrType == 2) {
				if (name != null && name.length() > 0) {
					data.addJobAttribute(new IPPAttribute(tag, name, value, jobAttrSetId));
				}
				else {
					// A nameless value with no earlier attribute in the group has nothing to
					// attach to, so the message is rejected.
					if (data.getCurrentJobAttribute() == null) {
						throw new IOException("Additional value without a preceding job attribute");
					}
					if (data.getCurrentJobAttribute().getValue() instanceof Vector) {
						((Vector)data.getCurrentJobAttribute().getValue()).addElement(value);
					}
					else {
						// On the first additional value the single value is replaced by a Vector
						// holding the old value and then the new one; later values append to it.
						v = new Vector();
						v.addElement(data.getCurrentJobAttribute().getValue());
						v.addElement(value);
						data.getCurrentJobAttribute().setValue(v);
					}
				}
			}
			else if (attrType == 1) {
				if (name != null && name.length() > 0) {
					data.addOperationAttribute(new IPPAttribute(tag, name, value, operationAttrSetId));
				}
				else {
					if (data.getCurrentOperationAttribute() == null) {
						throw new IOException("Additional value without a preceding operation attribute");
					}
					if (data.getCurrentOperationAttribute().getValue() instanceof Vector) {
						((Vector)data.getCurrentOperationAttribute().getValue()).addElement(value);
					}
					else {
						v = new Vector();
						v.addElement(data.getCurrentOperationAttribute().getValue());
						v.addElement(value);
						data.getCurrentOperationAttribute().setValue(v);
					}
				}
			}
			else if (attrType == 4) {
				// The test here is inverted compared with the job and operation branches, but the
				// effect is the same: a named value adds a new attribute, and a nameless value
				// extends the current one.
				if (name == null || name.length() == 0) {
					if (data.getCurrentPrinterAttribute() == null) {
						throw new IOException("Additional value without a preceding printer attribute");
					}
					if (data.getCurrentPrinterAttribute().getValue() instanceof Vector) {
						((Vector)data.getCurrentPrinterAttribute().getValue()).addElement(value);
					}
					else {
						v = new Vector();
						v.addElement(data.getCurrentPrinterAttribute().getValue());
						v.addElement(value);
						data.getCurrentPrinterAttribute().setValue(v);
					}
				}
				else {
					data.addPrinterAttribute(new IPPAttribute(tag, name, value, printerAttrSetId));
				}
			}
		}
		// The message is returned after tag 3 or after the stream ends between attributes.
		return data;
	}
	
	/**
	 * Reads the tag(s) from the message stream. 
	 *
	 */
	protected static int readTag(InputStream in) throws IOException {
		// At end of stream InputStream.read returns -1, which generateIPPMessage treats as the end
		// of the message.
		return in.read();
	}
	
	protected static int readValueTag(InputStream in) throws IOException {
		return in.read();
	}
	
	/**
	 * Big-endian: the bytes 0x01 0x02 give 258. OR-ing the two reads is negative only if either
	 * one returned -1.
	 */
	private static int read2Bytes(InputStream in) throws IOException {
		int b1 = in.read(), b2 = in.read();
		if ((b1 | b2) < 0) {
			throw new EOFException();
		}
		return (b1 << 8 | b2);
	}
	private static int read4Bytes(InputStream in) throws IOException {
		int b1 = in.read(), b2 = in.read(), b3 = in.read(), b4 = in.read();
		if ((b1 | b2 | b3 | b4) < 0) {
			throw new EOFException();
		}
		// A first byte of 0x80 or higher gives a negative int, since the shift fills the sign bit.
		return (b1 << 24 | b2 << 16 | b3 << 8 | b4);
	}
	/**
	 * A single read may return fewer bytes than asked, so the loop keeps reading until buf is full
	 * or the stream ends.
	 */
	private static void readFully(InputStream in, byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = in.read(buf, off, buf.length - off);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
		}
	}
	
	protected static String readString(InputStream in) throws UnsupportedEncodingException, IOException {
		return readString(in, "UTF-8");
	}
	/**
	 * Reads the 11-byte dateTime layout: a 2-byte year, then one byte each for month, day, hour,
	 * minute, second, deci-second, a direction character and the hours and minutes from UTC.
	 */
	protected static Date readRFC1903Date(InputStream in) throws IOException {
		int year = read2Bytes(in);
		// The wire month is 1-based and Calendar months are 0-based, hence the minus one.
		int mon = in.read() - 1,
			day = in.read(),
			hr = in.read(),
			min = in.read(),
			sec = in.read(),
			dsec = in.read(),
			dirFromUTC = in.read(),
			hrsFromUTC = in.read(), 
			minFromUTC = in.read()
			;
		TimeZone tz = TimeZone.getDefault();
		// Hours 5 and minutes 30 give 19,800,000 ms. A '-' direction makes that -19,800,000.
		int offsetFromUTC = (hrsFromUTC * 60 * 60 * 1000) + (minFromUTC * 60 * 1000);
		if (dirFromUTC == '-') {
			offsetFromUTC *= -1;
		}
		tz.setRawOffset(offsetFromUTC);
		Calendar c = Calendar.getInstance(tz);
		c.set(year, mon, day, hr, min, sec);
		return c.getTime();
	}
	protected static String readString(InputStream in, String enc) throws UnsupportedEncodingException, IOException {
		// A zero length returns "" without touching the stream.
		int length = read2Bytes(in);
		int ln = 0;
		if (length > 0) {
			byte[] buf = new byte[length];
			readFully(in, buf);
			return new String(buf, enc);
		}
		return "";
	}
	/**
	 * Reads language tagged text/string from message stream.
	 *
	 * @return  An array of strings with first element as language and the actual text/string at the second index.
	 */
	protected static String[] readStringWithLang(InputStream in, String enc) throws UnsupportedEncodingException, IOException {
		// The value is laid out as a total length, then a language length and its bytes, then a
		// value length and its bytes. The total is only tested for being non-zero. For example,
		// "en" plus "abc" has a total of 2+2+2+3 = 9. Both parts are decoded with enc.
		int totalLength = read2Bytes(in),
			langLen = 0,
			valueLen = 0, 
			ln = 0
			;
		byte[] buf = null;
		String[] strings = new String[2];
		if (totalLength > 0) {//all language tagged text will have this ativated.
			langLen = read2Bytes(in);
			buf = new byte[langLen];
			readFully(in, buf);
			strings[0] = new String(buf, enc);
			valueLen = read2Bytes(in);
			buf = new byte[valueLen];
			readFully(in, buf);
			strings[1] = new String(buf, enc);
		}
		else {
			strings[0] = "";
			strings[1] = "";
		}
		return strings;
	}
	/**
	 * A zero length gives a null Date and reads nothing more.
	 */
	protected static Date readDateTime(InputStream in) throws IOException {
		int length = read2Bytes(in);
		Date value = null;
		if (length > 0) {
			value = readRFC1903Date(in);
		}
		return value;
	}
	/**
	 * Any non-zero length is taken to mean a 4-byte value. A zero length yields 0.
	 */
	protected static int readInteger(InputStream in) throws IOException {
		int length = read2Bytes(in);
		int value = 0;
		if (length > 0) {
			value = read4Bytes(in);
		}
		return value;
	}
	/**
	 * Range of integers as per the RFC specs always has exactly two integers to follow.
	 *
	 * @return. An array of integers. First element is the lover limit value and the second one is the upper limit value 
	 */
	protected static int[] readRangeOfInteger(InputStream in) throws IOException {
		// A zero length returns {0, 0}; otherwise the lower and then the upper bound are read.
		int length = read2Bytes(in);
		int[] value = new int[2];
		if (length > 0) {
			value[0] = read4Bytes(in);
			value[1] = read4Bytes(in);
		}
		return value;
	}
	/**
	 * Unlike the request id in the header, which is read with read4Bytes, this expects a 2-byte
	 * length before the 4 bytes.
	 */
	protected static int readRequestId(InputStream in) throws IOException {
		return readInteger(in);
	}
	protected static boolean readBoolean(InputStream in) throws IOException {
		// The 2-byte length is discarded and one value byte is read; only 1 counts as true.
		read2Bytes(in);
		int value =  in.read();
		if (value == 1) {
			return true;
		}
		else {
			return false;
		}
	}
	// END reading of values
	
	// WRITING responses to client
	/**
	 * Writes attribute name and values in the output stream.
	 *
	 */
	protected static void writeAttribute(IPPAttribute pAttr, OutputStream pOut, String mEncoding, String mLanguage) 
		throws IOException {
		// The value tag comes first, then the name length and the name in ISO-8859-1. An empty
		// name writes a zero length, which the parser reads as an additional value.
		pOut.write(pAttr.getValueTag());
		if (pAttr.getName().length() == 0) {
			//additional value
			pOut.write( (byte) 0);
			pOut.write( (byte) 0);
		}
		else {
			//name length
			pOut.write( (byte) (pAttr.getName().length() >>> 8));
			pOut.write( (byte) (pAttr.getName().length()));
			//name
			pOut.write(pAttr.getName().getBytes("ISO-8859-1"));
		}
		int i = 0, len = 0;
		int[] iarr = null;
		switch (pAttr.getValueTag()) {
			case 34: // boolean
				// Boolean is written as length 1 followed by 0 or 1.
				pOut.write( (byte) 0);
				pOut.write( (byte) 1);
				if ( ((Boolean)pAttr.getValue()).booleanValue()) {
					pOut.write( (byte) 1);
				}
				else {
					pOut.write( (byte) 0);
				}
				break;
			case 33: // integer
			case 35: // enum
				// Length 4, then the int big-endian, so 1000 becomes 00 00 03 E8.
				pOut.write( (byte) 0);
				pOut.write( (byte) 4);
				i = ((Integer)pAttr.getValue()).intValue();
				pOut.write( (byte) (i >>> 24));
				pOut.write( (byte) (i >>> 16));
				pOut.write( (byte) (i >>> 8));
				pOut.write( (byte) (i));
				break;
			case 53: // textWithLanguage
				// Text values are capped at 1023 bytes and name values at 255.
				writeValueWithLanguage((String)pAttr.getValue(), 1023, pOut, mEncoding, mLanguage);
				break;
			case 54: // nameWithLanguage
				writeValueWithLanguage((String)pAttr.getValue(), 255, pOut, mEncoding, mLanguage);
				break;
			case 51: // rangeOfInteger
				// The first pair is written with length 8. Each further pair is sent as an
				// additional value: the tag, a zero name length, length 8 and two ints.
				pOut.write( (byte) 0);
				pOut.write( (byte) 8);
				iarr = (int[])pAttr.getValue();
				pOut.write( (byte) (iarr[0] >>> 24));
				pOut.write( (byte) (iarr[0] >>> 16));
				pOut.write( (byte) (iarr[0] >>> 8));
				pOut.write( (byte) (iarr[0]));	
				pOut.write( (byte) (iarr[1] >>> 24));
				pOut.write( (byte) (iarr[1] >>> 16));
				pOut.write( (byte) (iarr[1] >>> 8));
				pOut.write( (byte) (iarr[1]));
				// The loop moves two entries per pass because of the extra len++ inside it, so an
				// array of 4 writes one additional value from entries 2 and 3.
				for (len = 2; len < iarr.length; len++) {
					pOut.write(pAttr.getValueTag());
					pOut.write( (byte) 0);
					pOut.write( (byte) 0);
					pOut.write( (byte) 0);
					pOut.write( (byte) 8);
					pOut.write( (byte) (iarr[len] >>> 24));
					pOut.write( (byte) (iarr[len] >>> 16));
					pOut.write( (byte) (iarr[len] >>> 8));
					pOut.write( (byte) (iarr[len]));
					len ++;
					pOut.write( (byte) (iarr[len] >>> 24));
					pOut.write( (byte) (iarr[len] >>> 16));
					pOut.write( (byte) (iarr[len] >>> 8));
					pOut.write( (byte) (iarr[len]));
				}
				break;
			case 65: // textWithoutLanguage
				writeValue((String)pAttr.getValue(), 1023, pOut, mEncoding);
				break;
			case 66: // nameWithoutLanguage
				writeValue((String)pAttr.getValue(), 255, pOut, mEncoding);
				break;
			case 68: // keyword
				// Keywords, charsets, natural languages and media types are capped at 255 ASCII
				// bytes and URIs at 1023.
				writeAsciiValue((String)pAttr.getValue(), 255, pOut);
				break;
			case 69: // uri
				writeAsciiValue((String)pAttr.getValue(), 1023, pOut);
				break;
			case 71: // charset
			case 72: // naturalLanguage
			case 73: // mimeMediaType
				writeAsciiValue((String)pAttr.getValue(), 255, pOut);
				break;
		}
	}	
	/**
	 * Writes an attribute-value in the IPP message in US-ASCII 7-bit encoding.
	 *
	 */
	private static void writeAsciiValue(String pValue, int pMaxSize, OutputStream pOut) throws IOException {
		try {
			byte[] b = pValue.getBytes("ASCII");
			// Longer values are cut to pMaxSize bytes, so a 300-byte keyword sends its first 255
			// bytes with length 255.
			int len = (b.length <= pMaxSize) ? b.length : pMaxSize;
			pOut.write( (byte) (len >>> 8));
			pOut.write( (byte) (len));
			pOut.write(b, 0, len);
		}
		catch (UnsupportedEncodingException e) {
			// An encoding failure is rethrown as IOException with the same message, so callers
			// only handle IOException.
			throw new IOException(e.getMessage());
		}
	}
	/**
	 * Writes an attribute-value in the IPP message in the specified encoding.
	 *
	 */
	private static void writeValue(String pValue, int pMaxSize, OutputStream pOut, String pCharset) throws IOException {
		try {
			// pCharset is the message's attributes charset, as passed in by writeMessage.
			byte[] b = pValue.getBytes(pCharset);
			int len = (b.length <= pMaxSize) ? b.length : pMaxSize;
			pOut.write( (byte) (len >>> 8));
			pOut.write( (byte) (len));
			pOut.write(b, 0, len);
		}
		catch (UnsupportedEncodingException e) {
			throw new IOException(e.getMessage());
		}
	}
	/**
	 * Writes an attribute-value with language tag in the IPP message in the specified encoding.
	 *
	 */
	private static void writeValueWithLanguage(String pValue, int pMaxSize, OutputStream pOut, String pCharset, String pLanguage) 
		throws IOException {
		try {
			byte[] bValue = pValue.getBytes(pCharset);
			// A null language is sent as an empty, zero-length tag.
			byte[] bLang = (pLanguage != null ? pLanguage : "").getBytes("ASCII");
			int 
				bValueLen = (bValue.length <= pMaxSize) ? bValue.length : pMaxSize,
				bLangLen = (bLang.length <= 255) ? bLang.length : 255,
				bTotalLen = bValueLen + bLangLen + 4	//each 2 bytes for length of language and value separately
				;
			pOut.write( (byte) (bTotalLen >>> 8));
			pOut.write( (byte) (bTotalLen));
			
			pOut.write( (byte) (bLangLen >>> 8));
			pOut.write( (byte) (bLangLen));
			pOut.write(bLang, 0, bLangLen);
			
			pOut.write( (byte) (bValueLen >>> 8));
			pOut.write( (byte) (bValueLen));
			pOut.write(bValue, 0, bValueLen);
		}
		catch (UnsupportedEncodingException e) {
			throw new IOException(e.getMessage());
		}
	}
	/**
	 * Writes the IPP message in output stream.
	 *
	 */
	protected static void writeMessage(IPPMessage pMsg, OutputStream pOut)
		throws IOException {
		int i = 0;
		// version no
		pOut.write( (byte) (pMsg.getVersionNo() >>> 8));
		pOut.write( (byte) (pMsg.getVersionNo()));
		
		// opr id (for response message it is the status code)
		pOut.write( (byte) (pMsg.getOperationId() >>> 8));
		pOut.write( (byte) (pMsg.getOperationId()));
		
		//request id
		pOut.write( (byte) (pMsg.getRequestId() >>> 24));
		pOut.write( (byte) (pMsg.getRequestId() >>> 16));
		pOut.write( (byte) (pMsg.getRequestId() >>> 8));
		pOut.write( (byte) (pMsg.getRequestId()));
		
		//operation attr delimiter
		pOut.write((byte) 1);
		// operation attrs
		for (i = 0; i < pMsg.getOperationAttributes().size(); i ++) {
			writeAttribute((IPPAttribute)pMsg.getOperationAttributes().elementAt(i), pOut, 
				pMsg.getAttributesCharacterSet(), pMsg.getAttributesNaturalLanguage());
		}
		
		//job attr delimiter
		if (pMsg.getJobAttributes() != null) {
			pOut.write((byte) 2);
			// job attrs
			for (i = 0; i < pMsg.getJobAttributes().size(); i ++) {
				writeAttribute((IPPAttribute)pMsg.getJobAttributes().elementAt(i), pOut, 
					pMsg.getAttributesCharacterSet(), pMsg.getAttributesNaturalLanguage());
			}
		}
		
		//printer attr delimiter
		if (pMsg.getPrinterAttributes() != null && pMsg.getPrinterAttributes().size() > 0) {
			pOut.write((byte) 4);
			// printer attrs
			for (i = 0; i < pMsg.getPrinterAttributes().size(); i ++) {
				writeAttribute((IPPAttribute)pMsg.getPrinterAttributes().elementAt(i), pOut, 
					pMsg.getAttributesCharacterSet(), pMsg.getAttributesNaturalLanguage());
			}
		}
		//end-of-attr delimiter
		pOut.write((byte) 3);
	}
	/**
	 * Returns the bytes length of the message.
	 *
	 */
	protected static int getMessageLength(IPPMessage pMsg) {
		// Serializes the whole message into memory and returns the byte count. Any exception
		// leaves len at 0, because len is set only after writeMessage finishes.
		ByteArrayOutputStream b = null;
		int len = 0;
		try {	
			b = new ByteArrayOutputStream();
			writeMessage(pMsg, b);
			b.flush();
			b.close();
			len = b.size();
		}
		catch (Exception e) {
		}
		finally {
			try {
				if (b != null) {
					b.close();
				}
			}
			catch (Exception ee) {
			}
			b = null;
		}
		return len;
	}
}
