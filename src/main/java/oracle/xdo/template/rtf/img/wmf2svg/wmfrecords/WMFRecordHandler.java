/*
 * Holds one record's type, words and size together with the manager that created it, which
 * subclasses read in process to write SVG. WMFRecordManager.queryHandler fills a fresh instance
 * through init and setWMFRecordManager.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public abstract class WMFRecordHandler{
    /**
     * Parameter words given to init, which each subclass indexes at fixed positions.
     */
    protected short[] mData = null;
    protected short mType = 0;
    protected int mSize = 0;
    private WMFRecordManager mRecMgr;

    public abstract void process(SVGWriter handler);

    /**
     * Stores the array reference as given, without copying, so the handler sees any later writes
     * to it.
     */
    public void init(short type,short[] dat,int siz){
        mType = type;
        mData = dat;
        mSize = siz;
    }
    public void setWMFRecordManager(WMFRecordManager recMgr){
        mRecMgr = recMgr;
    }
    public WMFRecordManager getWMFRecordManager(){
        return mRecMgr;
    }

    /**
     * Joins two words into an int, with s1 low and s2 high; masking stops sign extension, e.g. s1
     * 0xFFFF and s2 0x0001 give 0x0001FFFF.
     */
    protected static final int toInt(short s1, short s2){
        return (s1 & 0xFFFF)|(s2 & 0xFFFF)<< 16 ;
    }

    /**
     *  Decodes the bytes as ISO-8859-1 and escapes '&', '<' and '>' for XML.
     */
    protected String encodeString(byte[] bytes){
        String s;
        try{
            // Falls back to the platform charset if the named charset is rejected.
            s = new String(bytes,"iso8859-1");// may cause unsupported exception
        }catch(Exception e){
            s = new String(bytes);
        }
        final int iLen = s.length();
        StringBuffer result = new StringBuffer(iLen*2);
        char ch;
        for(int i=0;i<iLen;i++){
            ch = s.charAt(i);

            switch(ch){
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                default:
                    result.append(ch);
            }
        }
        return result.toString();
    }
}
