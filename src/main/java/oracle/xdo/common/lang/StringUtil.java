package oracle.xdo.common.lang;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * utility class related with String.
 */

public class StringUtil
{
    public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/common/lang/StringUtil.java /main/7 2010/09/28 15:16:42 user1 Exp $";

    /** Constructor **/
    private StringUtil() {}

    /**
     * @return The trimmed String without the specified character c.
     * @param org original string to trim.
     * @param c character to trim.
     **/
    public static String trim(String org, char c)
    {
        // Strips every leading, then every trailing, occurrence of c; e.g. trim("--a-b--", '-')
        // gives "a-b". A string made only of c becomes empty, and a null org throws
        // NullPointerException.
        while( org.length() > 0 && org.charAt(0) == c )
            org = org.substring( 1 );
        while( org.length() > 0 && org.charAt(org.length()-1) == c )
            org = org.substring( 0, org.length()-1 );

        return org;
    }

    /**
     * Checks encoding is available
     * @return true if encoding is available
     * @return false if encoding is not available
     */
    public static boolean checkCharacterEncoding( String pEncodingName )
    {
        // Only whether the named charset can be looked up matters; the encoded bytes are
        // discarded.
        try
        {
          ("").getBytes( pEncodingName );

          return true;
        }
        catch( UnsupportedEncodingException e )
        {
          return false;
        }
    }

    /**
     * format the given string based on Date value
     *<UL>
     *<LI>%y - 4 length year string
     *<LI>%m - 2 length month (could be 1 length month. 1-9)
     *<LI>%d - 2 length day (could be 1 length day. 1-9)
     *<LI>%H - 2 length hour string (could be 1 length hour, 0-9)
     *<LI>%M - 2 length minute (could be 1 length minute. 0-9)
     *<LI>%S - 2 length seconds (could be 1 length seconds. 0-9)
     *<LI>%l - 3 length mili-seconds (could be 1 or 2 length mili-sec. 0-9)
     *<LI>%% - %
     *</UL>
     * @param pOriginalStr The original String containing formatting info.
     * @param pDate The Date object having yyyy/mm/dd hh:mm:ss and mil-seconds info
     */
    public static String format(String pOriginalStr, Date pDate)
    {
        // All fields are formatted before pOriginalStr is examined, so pDate must be non-null even
        // when the result is null or empty. The patterns pad with zeros: 9:05:03.007 gives "09",
        // "05", "03" and "007".
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy");
        String year = sdf.format(pDate);
        sdf.applyPattern("MM");
        String mon = sdf.format(pDate);
        sdf.applyPattern("dd");
        String day = sdf.format(pDate);
        sdf.applyPattern("HH");
        String hr = sdf.format(pDate);
        sdf.applyPattern("mm");
        String min = sdf.format(pDate);
        sdf.applyPattern("ss");
        String sec = sdf.format(pDate);
        sdf.applyPattern("SSS");
        String ms = sdf.format(pDate);

        if( pOriginalStr == null )
            return null;

        int len = pOriginalStr.length();
        int idx = 0;

        if( len == 0 )
            return pOriginalStr;

        StringBuffer stbuf = new StringBuffer();

        for( idx = 0; idx < len; idx++ )
        {
            if(  pOriginalStr.charAt(idx) == '%' )
            {
                // A lone '%' at the end is copied as is; the extra increment just ends the loop.
                if( idx == len-1 )
                {
                    stbuf.append( '%' );
                    idx++;
                }
                else
                {
                    // Each code consumes two characters. Unknown codes are kept verbatim, so "%x"
                    // stays "%x"; "%H:%M" at 9:05 gives "09:05".
                    char c = pOriginalStr.charAt(idx+1);
                    if( c == 'y' )
                        stbuf.append( year );
                    else if( c == 'm' )
                        stbuf.append( mon );
                    else if( c == 'd' )
                        stbuf.append( day );
                    else if( c == 'H' )
                        stbuf.append( hr );
                    else if( c == 'M' )
                        stbuf.append( min );
                    else if( c == 'S' )
                        stbuf.append( sec );
                    else if( c == 'l' )
                        stbuf.append( ms );
                    else if( c == '%' )
                        stbuf.append( "%" );
                    else
                        stbuf.append( "%" ).append( c );

                    idx++;
                }
            }
            else
            {
                stbuf.append( pOriginalStr.charAt(idx) );
            }
        }

        return stbuf.toString();
    }

    /**
	 * Convert int to left-padded string 
	 * @param index format number integer
	 * @param length max length for the format number
	 * @param filler filler char
	 */
	public static String IntToStrLPad( int index, int length, char filler )
	{
		// Pads on the left only up to length; a longer number is returned whole, not cut. (7, 3,
		// '0') gives "007", (1234, 3, '0') gives "1234".
		String s = String.valueOf(index);
		
		// get the number of chars needed to reach the given length
		int n = length - s.length();
		
		// pad string with the filler char
		if( n > 0 )
		{
			StringBuffer sb = new StringBuffer(length);
	
			for( int i = 0; i < n; i++ )
				sb.append( filler );
			
			sb.append( s );
			
			s = sb.toString();
		}
		
		return s;
	}

    /**
     * Replace all occurrences of the given substring with the given substitute
     * @param src The original String
     * @param s1 The substring to be replaced.
     * @param s2 The substitute string
     */
    public static String replaceString(String src, String s1, String s2)
    {
        // Null or empty src or s1, or a null s2, return src unchanged. The empty-s1 guard matters:
        // indexOf("") matches at every position, so the loop below would never advance.
        if( src == null || src.length() <= 0 )
            return src;

        if( s1 == null || s1.length() <= 0 )
            return src;

        if( s2 == null )
            return src;

        StringBuffer sb = new StringBuffer(src.length()+s2.length());
        int pos = 0;
        int idx;

        while( (idx=src.indexOf(s1, pos)) >= 0 )
        {
            sb.append(src.substring(pos, idx));
            sb.append(s2);
            // Search resumes after the match, so matches never overlap and inserted s2 is never
            // rescanned: "aaa" with "aa" replaced by "b" gives "ba".
            pos = idx + s1.length();
        }
        sb.append(src.substring(pos));

        return sb.toString();
    }
}
