package oracle.xdo.common.net.protocol.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.log.Logger;

/**
 * The customized URL Connection for data protocol.
 */
public class DataURLConnection extends URLConnection {
	private URL mURL;
	private DataProtocol mDataProt;

	public DataURLConnection(URL url) {
		super(url);
		mURL = url;
		if (url != null) {
			// Parsed once here. Later getters read this result and do no further I/O.
			mDataProt = parseURLDataParameters(this, url.toString()); // presetting early
		}
		if (Logger.isEnabled(Logger.STATEMENT)) {
			Logger.log(this, "DataURLConnection: " + mDataProt, Logger.STATEMENT);
		}
	}

	/**
	* Overrides getContentType.
	* @return the mime-type
	*/
	public String getContentType() {
		if (mDataProt != null && mDataProt.mMimeType != null) {
			return mDataProt.mMimeType;
		}
		return null;
	}



	/**
	 * Fetch details from the URL.
	 * @param callerObj caller-object
	 * @param dataUrl String
	 * @return A DataProtocol (parameter holder)
	 */
	public static DataProtocol parseURLDataParameters(Object callerObj, String dataUrl) {
		DataProtocol result = null;
		try {
			// Matching is case-sensitive, so "DATA:" yields null, and then every getter returns
			// null or empty.
			if (dataUrl == null || !dataUrl.startsWith("data:")) { // not "CASE-Insensitive"
				return null;
			};
			int commaPos = dataUrl.indexOf(',');
			// A string with no comma is rejected. Example: "data:,abc" gives an empty MIME type
			// and data "abc".
			if (commaPos <= 0) {
				return null;
			}
			result = new DataProtocol();
			result.mData = dataUrl.substring(commaPos + 1);
			// Drops the 5 characters of "data:", keeping only the media-type and parameter part.
			dataUrl = dataUrl.substring(5, commaPos);
			// In: mediatype := [ type "/" subtype ] *( ";" parameter ),
			String[] ps = dataUrl.split("\\u003b");
			for (int i = 0; i < ps.length; i++) {
				String s = ps[i];
				if (i == 0) {
					result.mMimeType = s.trim();
					continue;
				}
				// The value must be at least 2 characters long, so "charset=x" falls through to
				// the bare-parameter case below.
				if (s.startsWith("charset=") && s.length() > "charset=".length() + 1) {
					// remove "'" or '"' if any
					s = s.substring("charset=".length());
					if ((s.startsWith("'") && s.endsWith("'")) ||
						(s.startsWith("\"") && s.endsWith("\""))) {
						result.mCharset = s.substring(1, s.length() - 1);
					} else {
						result.mCharset = s;
					}
					continue;
				}
				if (s.equalsIgnoreCase("base64")) {
					result.mIsBase64 = true;
					continue;
				}
				// The first unrecognised parameter is taken as a charset only if none has been set
				// yet.
				if (result.mCharset == null) {
					result.mCharset = s; // maybe simply the charset name...
					continue;
				}
			}
		} catch (Exception e) {
			Logger.log(e);
			// Any parse failure turns the whole result into null, never a partial result.
			result = null; // Exceptions considered at next stage...
		}

		// Validation
		if (result != null) {
			if (isEmptyStr(result.mMimeType)){
				result.mMimeType = null;
				Logger.log(callerObj, "Data Protocol missing MIME-type: " + dataUrl, Logger.PROCEDURE);
			}
			// Empty data makes the URL unusable, while a missing MIME type is only logged.
			if (isEmptyStr(result.mData)) {
				Logger.log(callerObj, "Data Protocol missing data-part: " + dataUrl, Logger.EXCEPTION);
				result = null;
			}
		}
		return result;
	} // end of parseURLDataParameters.

	/** 
	 * Helper, empty-String-check.
	 * @return true when null or empty
	 */
	private static final boolean isEmptyStr(String s) {
		return (s == null || s.length() <= 0) ? true : false;
	}



	/**
	* Overrides connect (= nothing to do really coz no real connection in this case...).
	* @throws IOException
	*/
	public void connect() throws IOException {
		if (Logger.isEnabled(Logger.STATEMENT)) {
			Logger.log(this, "Connect data protocol: " + mDataProt, Logger.STATEMENT);
		}
	} // end of connect.


	/**
	 * Overrides getInputStream.
	 * @throws IOException
	 * @return InputStream
	 */
	public InputStream getInputStream() throws IOException {
		InputStream result = null;
		if (mDataProt == null) {
			return result;
		};
		// Content is decoded again on every call. Base64 yields byte[], and anything else yields
		// String.
		Object object = mDataProt.getContent();
		if (object != null) {
			if (object instanceof String) {
				String s = (String)object;
				String charset = "UTF-8";
				if (!isEmptyStr(mDataProt.mCharset)) {
					charset = mDataProt.mCharset;
				};
				// Throws UnsupportedEncodingException if the charset name is unknown.
				result = new ByteArrayInputStream(s.getBytes(charset));
			} else {
				result = new ByteArrayInputStream((byte[])object);
			}
		} else {
			// Undecodable content gives an empty stream rather than null.
			result = new ByteArrayInputStream(new byte[0]);
		}		
		return result;
	} // end of getInputStream.


	/**
	 * Overrides getContent.
	 * @throws IOException
	 * @return Object  String or byte[]
	 */
	public Object getContent() throws IOException {
		if (mDataProt != null) {
			return mDataProt.getContent();
		} else {
			return null;
		}
	}

	/**
	 *  Overrides getContentEncoding.
	 * @return String
	 */
	public String getContentEncoding() {
		if (mDataProt != null) {
			return mDataProt.getContentEncoding();
		} else {
			return null;
		}
	}

	/**
	 * Overrides getContentLength: unknown, so using Content instance.
	 * @return int
	 */
	public int getContentLength() {
		if (mDataProt == null) {
			return 0; // #-bytes unknown
		};
		Object object = mDataProt.getContent();
		if (object != null) {
			if (object instanceof String) {
				// For String content this counts characters, not encoded bytes, so it can differ
				// from the stream length for multi-byte charsets.
				return ((String)object).length();
			} else {
				return ((byte[])object).length;
			}
		} else {
			return 0;
		}
	} // end of getContentLength.



	/**
	 * Parameter container
	 * -----------------------------<br>
	 * Supports also less known/guessed situations like without MimeType.<br>
	 * One may also create instances outside the connection (coz its only a container with public access)<br> 
	 */
	public static class DataProtocol {
		public String mMimeType;
		public String mCharset;
		public boolean mIsBase64=false;
		public String mData;


		/**
		 * Provide the content-encoding if any.
		 * @return String
		 */
		public String getContentEncoding() {
			// The charset takes precedence, so a base64 URL with a charset reports the charset,
			// not "base64".
			if (mCharset != null) {
				return mCharset;
			}
			if (mIsBase64) {
				return "base64";
			}
			return null;
		} // end of getContentEncoding.

		/**
		 * Again Data as Object like it "urlInstance.getContent()" would do.
		 * @return Object: byte[] or String.
		 */
		public Object getContent() {
			Object result = null;
			try {
				if (mIsBase64) {
					result = Base64Util.decode(mData);
				} else {
					String charset = "UTF-8";
					if (mCharset != null) {
						charset = mCharset;
					}
					// 'mData' might be Urlencoded actually...
					try {
							// Also turns '+' into a space. An unknown charset throws
							// UnsupportedEncodingException, which the outer catch logs, and the
							// method returns null.
							result = URLDecoder.decode(mData, charset);
					} catch (IllegalArgumentException decodeE) {
						// not decode-able anyway, as is.
						result = mData;
					}
				}
			} catch (Exception e) {
				Logger.log(e);
			}
			return result;
		} // end of getContent.



		/**
		 * Helper, Debug only
		 * @return String
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Class:DataProtocol:MIME-type=");
			sb.append(mMimeType);
			sb.append(":charset=");
			sb.append(mCharset);
			sb.append(":isBase64=");
			sb.append("" + mIsBase64);
			sb.append(":data=");
			sb.append(mData);
			return sb.toString();
		}
	} // end of Class DataProtocol.
} //end of Class DataURLConnection
