/*
 * Loads one embedded image for a report template. On construction it finds the image bytes in the
 * owning template's resource map, detects the image format from the leading bytes to set the MIME
 * type, and stores the whole image as a base64 string. The getters only return what initialize
 * stored; a read failure is logged and leaves the image data empty.
 */
package oracle.xdo.template.online.dms.service.xpt;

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
import oracle.xdo.template.online.dms.api.internal.ImageTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.common.DMSLoggerManager;
import oracle.xml.parser.v2.XMLElement;

public class XPTImage extends XPTComponent implements ImageTemplate
{
    protected static Logger sLog =
        DMSLoggerManager.getLogger( "oracle.xdo.template.online.dms.service.xpt" );
    /**
     * All values start empty, and they stay empty when the owner has no resource map or the read
     * fails.
     */
    private String mBase64Image = "";
    private String mId = "";
    private String mFormat = "";
    private String mContentType = "";
    private String mHeight = "";
    private String mWidth = "";

    public XPTImage(XMLElement xptElement, ReportTemplate report)
    {
        super(xptElement, report);
        this.mTemplateType = Template.TYPE.IMAGE;
        initialize();
    }

    private void initialize()
    {

        Map<String, Cache> resourceMap = this.mOwner.getResourceMap();
        // With no resource map, even the id and format stay empty.
        if (resourceMap == null)
            return;
        
        this.mId = this.mXptElement.getAttribute("id");
        this.mFormat = this.mXptElement.getAttribute("format");
        // The resource key is built from id and format; for example, id "logo" with format "png"
        // gives "image/logo.png".
        String zippedKey = "image/" + this.mId + "."+this.mFormat;
        try
        {
            Cache base64imageCache = new Cache();
            InputStream is = null;
            OutputStream os = null;
            try
            {
                Cache res = resourceMap.get(zippedKey);
                is = new CacheInputStream(res);
                os = new CacheOutputStream(base64imageCache);
                // mark and reset need a stream that supports them; the wrapper guarantees this, so
                // the probed bytes are read again by the encoder.
                if (is.markSupported() == false)
                {
                    is = new BufferedInputStream(is);
                }
                byte[] buffer = new byte[256];
                // Marking with the buffer length keeps up to 256 probed bytes replayable; a short
                // read leaves the rest of the buffer zero for checkFormat.
                is.mark(buffer.length);
                is.read(buffer);
                is.reset();
                int imageFormat = ImageReader.checkFormat(buffer);
                this.mContentType = ImageReader.toMimeType(imageFormat);
                // Encodes the whole stream from its start, since reset rewound it past the probe.
                Base64Util.encode(is, os);
            }
            finally
            {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            }
            Reader rd = null;
            StringWriter wr = null;
            try
            {
                // Reads the base64 output back as characters in 2048-char chunks and joins them
                // into one string.
                rd = new InputStreamReader(new CacheInputStream(base64imageCache));
                wr = new StringWriter();
                int chars = 0;
                char[] buffer = new char[2048];
                while ((chars = rd.read(buffer, 0, buffer.length)) != -1)
                {
                    wr.write(buffer, 0, chars);
                }
            }
            finally
            {
                if (rd != null)
                    rd.close();
                if (wr != null)
                    wr.close();
            }
            // Reached only when no IOException was thrown; otherwise mBase64Image keeps its empty
            // value.
            this.mBase64Image = wr.toString();
        }
        catch (IOException ioex)
        {
            oracle.xdo.common.log.Logger.log("Unable to read an image.", ioex);
        }
    }

    @Override
    public String getHeight()
    {
        return mHeight;
    }

    @Override
    public String getWidth()
    {
        return mWidth;
    }

    @Override
    public String format()
    {
        return this.mFormat;
    }

    @Override
    public String getContentType()
    {
        return this.mContentType;
    }

    @Override
    public String getId()
    {
        return this.mId;
    }

    @Override
    public String getBase64ImageData()
    {
        return this.mBase64Image;
    }

    @Override
    public String getFieldName()
    {
        // Always "IMAGE", the same for every image, unlike getId.
        return Template.TYPE.IMAGE.name();
    }
}
