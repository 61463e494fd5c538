package oracle.xdo.generator.pdf;

import oracle.xdo.generator.Image;

/**
 * A reference to an image in the PDF document. This image is used for
 * getImage(). The objects of this class represent images in the PDF
 * document. In the case of the PDF generator, an ImageReference object
 * is an image of a concrete PDF document.
 */
public class ImageReference extends Image
{
    /** The RevisionControlSystem string */
    public static final String RCS_ID =
        "$Header: xdo/src/oracle/xdo/generator/pdf/ImageReference.java /main/6 2010/07/01 17:11:16 devuser Exp $";

    /* URI */
    private String mURI;

    /**
     * image width in pixels
     */
    private int mWidth;

    /**
     * image height in pixels
     */
    private int mHeight;

    /*
     * image x-resolution
     */
    private int mXResolution;

    /**
     * image y-resolution
     */
    private int mYResolution;

    /**
     * image type
     */
    private int mType;

    /**
     * image name
     */
    private String mName;

    /**
     * IDString of the referenced PDFImage Object
     */
    private String mIDString;

    /**
     * the referenced PDFImage Object
     */
    private PDFImage mPdfImage;

    /**
     * Constructs a PDF image object.
     *
     * @param uri the URI of the image
     * @param type the type of the image refered to
     * @param width the width of the image in pixels
     * @param height the height of the image in pixels
     * @param xResolution the x-resolution of he image in pixels per inch
     * @param yResolution the y-resolution of he image in pixels per inch
     */
    public ImageReference(String uri, int type,
                          int width, int height,
                          int xResolution, int yResolution,
                          PDFImage pdfImage)
    {
        mURI         = uri;
        mWidth       = width;
        mHeight      = height;
        mXResolution = xResolution;
        mYResolution = yResolution;
        mType        = type;
        // The PDF image must not be null: its name and ID string are copied here once, at
        // construction.
        mName        = pdfImage.getName();
        mIDString    = pdfImage.getIDString();
        // Kept so the image object can be reached later through getPDFImage.
        mPdfImage    = pdfImage;
    }   

    /**
     * Width, height and resolutions are returned exactly as passed in; nothing here checks them or
     * converts units.
     */
    public String getURI()
    {
        return mURI;
    }

    public int getWidth()
    {
        return mWidth;
    }
    
    public int getHeight()
    {
        return mHeight;
    }

    public int getXResolution()
    {
        return mXResolution;
    }
     
    public int getYResolution()
    {
        return mYResolution;
    }

    public int getType()
    {
        return mType;
    }

    public String getName()
    {
        return mName;
    }
    
    public String getIDString()
    {
        return mIDString;
    }
    
    public PDFImage getPDFImage()
    {
        return mPdfImage;
    }
}
