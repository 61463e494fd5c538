package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PDFSoftMaskImage extends PDFImage
{
    /**
     * The constructor.
     *
     * @param objNo The object number.
     * @param genNo The generation number.
     * @param smaskwidth The width of the image.
     * @param smaskheight The height of the image.
     */
    public PDFSoftMaskImage(int objNo, int genNo, int smaskwidth, int smaskheight)
    {
        this(objNo, genNo, smaskwidth, smaskheight, null);
    }

    /**
     * The constructor.
     *
     * @param objNo The object number.
     * @param genNo The generation number.
     * @param smaskwidth The width of the image.
     * @param smaskheight The height of the image.
     */
    public PDFSoftMaskImage(int objNo, int genNo, int smaskwidth, int smaskheight, byte[] alphaMask)
    {
        // The final argument -1 is passed on to PDFImage as given.
        super(objNo, genNo, "SoftMaskImage", smaskwidth, smaskheight, -1);
        if (alphaMask == null)
        {
            // The default mask is cached statically for the size it was made for.
            synchronized (PDFSoftMaskImage.class)
            {
            if (sDefaultAlphaMask == null || sDefaultWidth != smaskwidth || sDefaultHeight != smaskheight)
            {
                sDefaultAlphaMask = createDefaultAlphaMask(smaskwidth, smaskheight);
                sDefaultWidth = smaskwidth;
                sDefaultHeight = smaskheight;
            }   
            alphaMask = sDefaultAlphaMask;
            }
        }
        setAlphaMask(alphaMask);
    }
    
    /**
     * Shared among all instances, and filled under the class lock.
     */
    static byte[]sDefaultAlphaMask = null;
    static int sDefaultWidth, sDefaultHeight;
    
    public byte[] createDefaultAlphaMask(int w, int h)
    {
        byte[] b = new byte[w * h];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                // Alpha falls off diagonally from 255 at the top left, for example w=h=10 at x=y=5
                // gives 255-2550/20=128.
                b[x + y * w] = (byte)(255 - 255 * (x + y) / (w+h));
            }
        }
        return b;
    }
    
    public void setAlphaMask(byte[] b)
    {
        super.setGrayData(b);    
    }

    public long output(OutputStream out) throws IOException
    {
        return super.output(out);
    }
}
