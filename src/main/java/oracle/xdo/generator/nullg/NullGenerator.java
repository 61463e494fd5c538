/*
 * A Generator that accepts every drawing, text, link, outline and output call and discards it, so
 * running layout through it produces no output at all. Font and registration queries still answer:
 * isRegistered always reports false and getFont always hands back one fixed Font. Image lookups
 * and getProperties return null, so callers must cope with a null result.
 */
package oracle.xdo.generator.nullg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.Type1Font;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.Image;

/** NullGenerator implements a Generator-interfaces but doesn't
    generate any output
*/
public class NullGenerator extends Generator {

    /**
     * A single shared font built once, a Type1 Helvetica at size 10 with style 0. It is returned
     * for every font request, so metrics taken from it do not depend on the family, style or size
     * asked for.
     */
    private Font mFont = new Font("family", 0, 10.0F,
                                  new Type1Font("Helvetica") );

    public void registerTrueTypeFont(String family, int style, String fontpath, int idx){};
    public void registerType1Font(String family, int style, String fontpath){};
    /** Looks whether this font is registered or not. */
    public boolean isRegistered(String family, int style)
    {
        // Registration calls are ignored, so no family or style is ever reported as registered.
        return false;
    }
    public Font getFont(String family, int style, float size)
    {
        // The family, style and size arguments are ignored. For example, getFont("Arial", 1, 24f)
        // still returns the 10-point Helvetica font held in mFont.
        return mFont;
    }
    public void setCoordinateSystem(int coordinateSyetem){};

    public void setTextPosition(float x, float y){};
    public void setFont(Font font){};
    public void drawText(String str){};
    public void setTextLineHeight(float lineheight){};
    public void newLine(){};
    public void newPage(float width, float height){};
    public void newPage(){};
    public void drawSVG (float x, float y, float width, float height, String path){};
    public void drawLine(float x0, float y0, float x1, float y1){};
    public void drawRect(float x, float y, float width, float height){};
    public void fillRect(float x, float y, float width, float height){};
    public void drawPath(float[] x, float[] y, int numPoints){};
    public void fillPath(float[] x, float[] y, int numPoints){};
    public void fillPathEO(float[] x, float[] y, int numPoints){};

    public void setGray(float level){};
    public void setColor(float r, float g, float b){};
    public void setColor(int r, int g, int b){};
    public void setLineWidth(float width){};

    /**
     * Opens nothing and creates no file, so this overload never throws the IOException it
     * declares.
     */
    public void open(String filepath) throws IOException{};
    public void open(OutputStream out){};
    public void close(){};
    public Image getImage(String uri)
    {
        // No image is ever loaded, so callers receive null for any URI or byte buffer.
        return null;
    }

    public Image getImage (byte[] buffer)
    {
        return null;
    }

    public void drawImage(float x, float y, float width, float height, Image image){};

    public void setLinkSrc(String linkID, float x, float y, float width, float height, int usePdfNamedDest){};
    public void setLinkDest(String linkID, float x, float y, int usePdfNamedDest){};
    public void setLinkURI(float x, float y, float width, float height, String uri){};

    public void initProperties()
    {
    }
    public void setProperties(Properties props)
    {
    }
    public Properties getProperties()
    {
        // No properties are kept, so initProperties and setProperties have no effect that can be
        // read back here.
        return null;
    }

    public void startClip(float llx, float lly, float width, float height){};
    public void endClip(){};
    public static void main(String[] args)
    {
    }
    public void setLocale(String locale){}
    public void setDashPattern(int[] dashpat, int phs){};
    public void newOutline(String thisID, String parentID,
                           String text, int style, int color,
                           String internalDest, String uriDest, int open,
                           int usePdfNamedDest){};
    public void startRotation(float angle, float centerX, float centerY,
                              float moveX, float moveY){};
    public void endRotation(){};
    public void drawFlash(float llx, float lly, float width, float height,
                          byte[] flash){};

}
