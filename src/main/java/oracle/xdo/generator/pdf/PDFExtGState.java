/*
 * Writes an extended graphics state dictionary that carries either a luminosity soft mask or fill
 * and stroke opacity. A soft mask takes precedence: when one is set, the opacity values are not
 * written at all. Otherwise only the opacities that were set are written, together with a Normal
 * blend mode.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.MetaInfo;

public class PDFExtGState extends PDFObject
{

    public static final String RCS_ID =
        "$Header: xdo/src/oracle/xdo/generator/pdf/PDFExtGState.java /st_bipublisher_dv55/1 2019/10/17 06:04:37 devuser Exp $";
    
    /**
     * -1 is the "not set" sentinel for both opacities; output writes a value only when it differs
     * from -1.
     */
    private float mOpacity = -1.0f;
    private float mStrokeOpacity = -1.0f;

    private String mName;
    private PDFObject mSoftMask = null;
    String mProducer = MetaInfo.getProduct();


    public PDFExtGState(int objNo, int genNo )
    {
        mObjNo    = objNo;
        mGenNo    = genNo;
    }


    public void setFillOpacity( float opacity )
    {
        mOpacity = opacity;
    }

    public void setStrokeOpacity( float opacity )
    {
        mStrokeOpacity = opacity;
    }

    public void setName( String name )
    {
        mName = name;
    }

    public String getName()
    {
        return mName;
    }
  
    /**
     * Both overloads store into the same field, so the most recent call wins whether it passed an
     * image or a soft mask.
     */
    public void setSoftMask( PDFImage s )
    {
      mSoftMask = s;
    }
    public void setSoftMask( PDFSoftMask s )
    {
      mSoftMask = s;
    }

    /** Writes the dictionary to the output stream and returns the number
        of bytes written.
        @param out the stream where the data are written.
    */
    public long output(OutputStream out) throws IOException
    {
        printL(getIDString() + "obj");
        printL("<<");
        printL("/Type /ExtGState");

        // The mask object is referenced as the luminosity group G.
        if( mSoftMask != null ) {
          printL("/SMask <</S/Luminosity/G " + mSoftMask.getIDString() + "R>>");
        }
        else {
          // /BM /Normal appears once if either opacity is set. For example, setFillOpacity(0.5f)
          // alone writes /BM /Normal and /ca with f2s(0.5), and no /CA.
          if( mStrokeOpacity != -1.0f || mOpacity != -1.0f ) {
            printL("/BM /Normal");
          }
          if( mStrokeOpacity != -1.0f ) {
            printL("/CA " + f2s(mStrokeOpacity));
          }
          if( mOpacity != -1.0f ) {
            printL("/ca " + f2s(mOpacity));
          } 
        }
          
        printL(">>");
        printL("endobj");


        byte[] bytes = getBytes();

        out.write(bytes);

        return bytes.length;

    }



}
