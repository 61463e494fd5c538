package oracle.xdo.common.xml.table.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Properties;

import oracle.xdo.common.scalable.BBRandomAccessFile;
import oracle.xdo.common.xml.table.XTConstants.DTYPE;

/**
 * This is a util class to read / write<br/>
 * 1. String<br/>
 * 2. DTYPE<br/>
 * 3. Properties<br/>
 */
public final class DataIO {
	/**
	 * Length is a signed short, -1 meaning null; each char is written as 2 bytes so the count
	 * matches chars, not bytes.
	 */
	public static void writeStr(RandomAccessFile raf, String s) throws IOException {
		if (s == null) {
			raf.writeShort(-1);
		} else {
			if (s.length() > Short.MAX_VALUE) throw new IOException("String too long to store: " + s.length());
			raf.writeShort(s.length());
			// note: as Arabic characters are not represented as the calculated
			// length, not using: raf.write(s.getBytes());
			for (int clen = s.length(), i = 0; i < clen; i++) {
				char ch = s.charAt(i);
				raf.writeChar(ch);
			}
		}
	}

	public static void writeStr(BBRandomAccessFile raf, String s) throws IOException {
		if (s == null) {
			raf.writeShort(-1);
		} else {
			if (s.length() > Short.MAX_VALUE) throw new IOException("String too long to store: " + s.length());
			raf.writeShort(s.length());
			for (int clen = s.length(), i = 0; i < clen; i++) {
				char ch = s.charAt(i);
				raf.writeChar(ch);
			}
		}
	}

	/**
	 * Reuses the caller's builder and leaves it empty; 0 gives "" and a negative length gives
	 * null.
	 */
	public static String readStr(BBRandomAccessFile raf, StringBuilder sb) throws IOException {
		int sz = raf.readShort();
		if (sz < 0) return null; // sz == 0 means empty string
		else if (sz == 0) return "";

		sb.setLength(0);
		for (int i = 0; i < sz; i++) {
			char ch = raf.readChar(); // this is UTF encoding
			sb.append(ch);
		}
		String result = sb.toString();

		sb.setLength(0);
		return result;
	}

	public static String readStr(RandomAccessFile raf, StringBuilder sb) throws IOException {
		int sz = raf.readShort();
		if (sz < 0) return null; // sz == 0 means empty string
		else if (sz == 0) return "";

		sb.setLength(0);
		for (int i = 0; i < sz; i++) {
			char ch = raf.readChar(); // this is UTF encoding
			sb.append(ch);
		}
		String result = sb.toString();

		sb.setLength(0);
		return result;
	}

	/**
	 * Stores the enum ordinal, so reordering DTYPE values breaks files already written; -1 means
	 * null.
	 */
	public static void writeDTYPE(RandomAccessFile raf, DTYPE dtype) throws IOException {
		if (dtype == null) {
			raf.writeShort(-1); // negative number is means the null instance
		} else {
			raf.writeShort(dtype.ordinal());
		}
	}

	public static DTYPE readDTYPE(RandomAccessFile raf) throws IOException {
		int ordinal = raf.readShort();

		if (ordinal >= 0) {
			return DTYPE.values()[ordinal];
		} else {
			return null;
		}
	}

	/**
	 * Write out the properties. It could just write the needed props but for simple, write all props here
	 * @param raf the random access file in which persists the properties
	 * @throws IOException error happens when read/write the properties
	 */
	public static void writeProperties(RandomAccessFile raf, Properties props) throws IOException {
		int sz = props.size();
		Enumeration<?> keys = props.keys();

		raf.writeShort(sz);
		for (; keys.hasMoreElements() ; ) {
			String key = (String)keys.nextElement();
			String val = props.getProperty(key);

			writeStr(raf, key);
			writeStr(raf, val);
		}
	}

	/**
	 * Read the properties
	 * @param raf the random access file from where retrieves the properties
	 * @return the retrieved object
	 * @throws IOException error happens when read/write the properties
	 */
	public static Properties readProperties(RandomAccessFile raf) throws IOException {
		// A null key or value read back makes setProperty throw.
		Properties props = new Properties();
		int sz = raf.readShort();
		StringBuilder sb = new StringBuilder(256);

		for (int i = 0; i < sz; i++) {
			String key = readStr(raf, sb);
			String val = readStr(raf, sb);

			props.setProperty(key, val);
		}
		return props;
	}

}
