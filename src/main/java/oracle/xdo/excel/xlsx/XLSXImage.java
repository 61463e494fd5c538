/*
 * Carries one image request for XLSXWriter.drawImage: a URI or raw bytes, a display width and
 * height, and an optional ID. drawImage loads from the URI when it is non-null and from the bytes
 * otherwise, and it uses a non-null ID as a cache key so that repeated images share one media
 * part.
 */
package oracle.xdo.excel.xlsx;

/**
 * XLSX image
 */
public class XLSXImage {
    private String mImageURI = null;
    private byte[] mImageData = null;
    private float mWidth = 0.0f;
    private float mHeight = 0.0f;
    /**
     * Cache key for drawImage; null means every draw writes a new media part.
     */
    private String mID = null;

    /** Constructs a image object
     */
    public XLSXImage(String uri, byte[] data, float width, float height, String id) {
        mImageURI = uri;
        mImageData = data;
        mWidth = width;
        mHeight = height;
        mID = id;
    }

    public void setImageURI(String uri) {
        mImageURI = uri;
    }

    public String getImageURI() {
        return mImageURI;
    }

    public void setImageData(byte[] data) {
        mImageData = data;
    }

    public byte[] getImageData() {
        return mImageData;
    }

    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setID(String id) {
        mID = id;
    }

    public String getID() {
        return mID;
    }

}
