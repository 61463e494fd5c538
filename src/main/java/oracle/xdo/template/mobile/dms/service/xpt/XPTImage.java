/*
 * Loads an image's binary data from the owning report's resource map, detects its MIME type from
 * the leading bytes, and stores a Base64 text copy. The constructor sets the type and calls
 * initialize, which does all the work: it looks up the resource by id and format, encodes it into
 * a cache, then reads the cache back into a string. The getters only return the stored values.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Logger;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.image.ImageReader;
import oracle.xdo.common.io.Cache;
import oracle.xdo.common.io.CacheInputStream;
import oracle.xdo.common.io.CacheOutputStream;
import oracle.xdo.template.mobile.dms.api.internal.ImageTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xml.parser.v2.XMLElement;

/**
 * Image component
 */
@SuppressWarnings("restriction")
public class XPTImage extends XPTComponent implements ImageTemplate {

	protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.xpt");

	private String mBase64Image = "";
	private String mId = "";
	private String mFormat = "";
	private String mContentType = "";
	private String mHeight = "";
	private String mWidth = "";

	public XPTImage (XMLElement xptElement, ReportTemplate report) {
		super (xptElement, report);
		mTemplateType = TYPE.IMAGE;
		// initialize reads mOwner and mXptElement, so it must run after the super constructor.
		initialize();
	}

	private void initialize () {
		Map<String, Cache> resourceMap = mOwner.getResourceMap();
		// Without a resource map, every field keeps its empty-string default.
		if(resourceMap == null) return;
		this.mId     = mXptElement.getAttribute("id");
		this.mFormat = mXptElement.getAttribute("format");

		// The key is built from id and format: id "logo" with format "png" gives "image/logo.png".
		String zippedKey  = ("image/" + this.mId + "." + this.mFormat);

		try {
			Cache base64imageCache = new Cache();
			InputStream  is = null;
			OutputStream os = null;
			try {
				// Get the binary data
				Cache res = resourceMap.get(zippedKey);
				is = new CacheInputStream(res);
				os = new CacheOutputStream(base64imageCache);

				if(!is.markSupported()) {
					is = new BufferedInputStream(is);
				}

				// Sniff the image header to detect the content type
				byte[] buffer = new byte[256];
				// Marking before the sniff lets reset rewind to byte 0, so the encoder below sees
				// the whole image, header included.
				is.mark(buffer.length);
				is.read(buffer);
				is.reset();
				int imageFormat = ImageReader.checkFormat(buffer);
				mContentType = ImageReader.toMimeType(imageFormat);
				// Encode and write
				Base64Util.encode(is, os);
			} finally {
				// Both streams are closed before the cache is read back below.
				if(is != null) is.close();
				if(os != null) os.close();
			}

			// Read the converted base64 data
			Reader rd = null;
			// Declared outside the try so toString can run after close; closing a StringWriter
			// keeps its content.
			StringWriter wr = null;

			try {
				rd = new InputStreamReader(new CacheInputStream(base64imageCache));
				wr = new StringWriter();
				int chars = 0;
				char[] buffer = new char[2048];
				while((chars = rd.read(buffer, 0, buffer.length)) != -1) {
					wr.write(buffer, 0, chars);
				}
			} finally {
				if(rd != null) rd.close();
				if(wr != null) wr.close();
			}
			this.mBase64Image = wr.toString();
		} catch (IOException ioex) {
			// The error is logged and not rethrown, so construction still succeeds and the Base64
			// data stays empty.
			oracle.xdo.common.log.Logger.log("Unable to read an image.",ioex);
		}
	}

	@Override
	public String getHeight () {
		return this.mHeight;
	}

	@Override
	public String getWidth () {
		return this.mWidth;
	}

	@Override
	public String format () {
		return this.mFormat;
	}

	@Override
	public String getContentType () {
		return this.mContentType;
	}

	@Override
	public String getId () {
		return this.mId;
	}

	@Override
	public String getBase64ImageData () {
		return this.mBase64Image;
	}

	@Override
	public String getFieldName () {
		// Returns the IMAGE type's constant name, not the element's id.
		return TYPE.IMAGE.name();
	}
}
