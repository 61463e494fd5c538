/*
 * Formats date-time strings in the XML Schema lexical form read by DatatypeConverter as
 * locale-specific text. The constructors store the mask and style, and initialize normalizes them:
 * an empty mask becomes the named "MEDIUM" oracle mask, "ms" style masks are rewritten by
 * convertMSDateMask, and named masks from the static map set mMaskType and mXMask. apply(String)
 * parses the value, chooses a time zone, records its millisecond time and formats it with either
 * the mask pattern or the named style. apply(String) changes mTimeZone and the formatter's zone,
 * and apply(String, Locale) replaces the formatter, so each call can affect the calls that follow.
 */
package oracle.xdo.template.mobile.dms.common.internal;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import oracle.apps.fnd.i18n.common.text.CalendarFormatter;
import oracle.apps.fnd.i18n.common.text.DateFormatter;
import oracle.apps.fnd.i18n.common.text.resources.CalendarResourceAccessor;
import oracle.xdo.template.mobile.dms.common.IData;

public class DMSDateFormatter extends DataFormatter
{
    /**
     * Keys are upper-case mask names; the integers are style codes passed to
     * CalendarResourceAccessor and to DateFormatter.format(Date, int).
     */
    private static HashMap<String, Integer> sDefinedDateMapMask = new HashMap<String, Integer>(100);
    static private String sEmptyDate;

    private DateFormatter mDateFormatter;


    private boolean bIgnoreUserTimezone = false;

    public void setIgnoreUserTimezone( Boolean control)
    {
        this.bIgnoreUserTimezone = control;
    }

    // external timezone used to format the data; when not set it is taken from the date value
    private TimeZone mTimeZone = null;

    static public final String DEFAULT_DATE_FORMAT_MASK = "YYYY-MM-DD";


    // predefined mask names mapped to the formatter's date/time style types
    static
    {
        sDefinedDateMapMask.put("SHORT", new Integer(10));
        sDefinedDateMapMask.put("MEDIUM", new Integer(11));
        sDefinedDateMapMask.put("LONG", new Integer(12));

        sDefinedDateMapMask.put("SHORT_TIME", new Integer(20));
        sDefinedDateMapMask.put("MEDIUM_TIME", new Integer(21));
        sDefinedDateMapMask.put("LONG_TIME", new Integer(22));

        sDefinedDateMapMask.put("SHORT_TIME_TZ", new Integer(30));
        sDefinedDateMapMask.put("MEDIUM_TIME_TZ", new Integer(31));
        sDefinedDateMapMask.put("LONG_TIME_TZ", new Integer(32));

        sEmptyDate = "";
    }

    /**
     * Integer.MIN_VALUE means the mask is not a named one, and apply then formats with the mask
     * pattern instead of a style code.
     */
    int mMaskType = Integer.MIN_VALUE;

    /**
     * The mask as given to the constructor, before it is defaulted or converted; TimeFormatter
     * checks it for emptiness.
     */
    private String pOriginalFormatMask = "";


    // time in milliseconds of the last value formatted by apply(String)
    long mAppliedTime = 0;
    public long getAppliedTime()
    {
        return mAppliedTime;
    }

    String mXMask = "";  // Template Style Mask, such as "M/d/yyyy h:mm:ss am/pm"

    public DMSDateFormatter( String aFormatMask, String aFormatStyle, Locale locale, TimeZone tz)
    {
        super(TYPE.DATE, aFormatMask, aFormatStyle, locale);

        if ( tz != null) mTimeZone = tz;

        initialize(aFormatMask);
    }

    public DMSDateFormatter( String aFormatMask, String aFormatStyle)
    {
        super(TYPE.DATE, aFormatMask, aFormatStyle);

        initialize(aFormatMask);
    }

    public DMSDateFormatter( String aFormatMask, String aFormatStyle, Locale locale)
    {
        super(TYPE.DATE, aFormatMask, aFormatStyle, locale);

        initialize(aFormatMask);
    }


    /**
     * mFormatStyle must not be null: it is read at the ms check and again at the named-mask
     * lookup, even when a mask was supplied.
     */
    private void initialize(String aFormatMask)
    {
        mXMask = aFormatMask;
        pOriginalFormatMask = aFormatMask;

        if ( aFormatMask == null || aFormatMask.length() == 0)
        {
            aFormatMask = "MEDIUM";
            mFormatMask = "MEDIUM";
            mFormatStyle = "oracle";
            mFormatStyleType = "oracle_date";
        }

        if ( this.mFormatMask != null)
        {
            if ( this.mFormatStyle.equals("ms"))
            {
                // convert to Oracle Mask
                String formatMask = convertMSDateMask( this.mFormatMask);
                this.mFormatMask = formatMask;
            } // For Oracle format masks, DateFormatter expects upper case formats.
            else if ( this.mFormatMask.length() < 8)
                this.mFormatMask = this.mFormatMask.toUpperCase().trim();
        }

        if (  this.mFormatStyle.equals("oracle") && sDefinedDateMapMask.get(this.mFormatMask) != null) // Template date/time format masks
        {
            Integer intObj = sDefinedDateMapMask.get(this.mFormatMask);

            if ( intObj != null)
            {
                mMaskType = intObj;
                // mXMask changes from the raw mask name to the locale's pattern for that style.
                mXMask = CalendarResourceAccessor.getDateTimeFormatMask(mMaskType, mLocale);
            }
        }

        this.mDateFormatter = DateFormatter.getInstance( this.mLocale);

        // When no zone was given, the JVM default applies until apply(String) takes the zone from
        // the value.
        if ( mTimeZone != null)
            mDateFormatter.setTimeZone( mTimeZone);
        else
            mDateFormatter.setTimeZone( TimeZone.getDefault());
    }

    public String getXMask()
    {
        return mXMask;
    }

    public TimeZone getTimeZone()
    {
        return mTimeZone;
    }

    @Override
    public String apply(String sValue)
    {
        if (sValue==null || sValue.length() == 0)
            return sEmptyDate;

        String sResult = "";
        try
        {
            // default is to get time zone from data
            Calendar cal = DatatypeConverter.parseDateTime( sValue);

            if ("2012-04-10T05:00:00.000+00:00".equals(sValue))
                cal = cal;

            // When no zone was given, the first value's zone is stored in mTimeZone, so later
            // values are formatted in that zone unless bIgnoreUserTimezone makes every value use
            // its own zone.
            if ( bIgnoreUserTimezone || mTimeZone == null)
            {
                mTimeZone = cal.getTimeZone();
                mDateFormatter.setTimeZone( mTimeZone);
            }

            Date dt = cal.getTime();

            mAppliedTime = cal.getTimeInMillis();

            if ( mDateFormatter == null)
                return this.mDateFormatter.format(dt, 10, mFormatMask, 9);
            else
            {
                // "ms" masks were converted into patterns in initialize and go to the pattern
                // overload; with no mask, the input string is returned unchanged.
                if ( "ms".equals(mFormatStyle))
                {
                    if ( mFormatMask != null)
                        sResult =  mDateFormatter.format(dt, 12, mFormatMask, 7);
                    else
                        sResult = sValue;
                }
                else
                {
                    // Named masks format by style code alone; any other oracle mask is passed to
                    // format as a pattern.
                    if ( mMaskType == Integer.MIN_VALUE)
                        sResult = mDateFormatter.format(dt, 10, mFormatMask, 9);
                    else sResult = mDateFormatter.format(dt, mMaskType);
                }
            }
        }
        catch (IllegalArgumentException iae)
        {
            sLog.severe( "Illegal Date String: " + sValue);
            sResult = sEmptyDate;
        }
        catch (Exception e)
        {
            sLog.severe( "Date String: " + sValue + ", Error Log: "+ e.getMessage());
            sResult = sEmptyDate;
        }

        return sResult;
    }

    @Override
    public void updateLocale(Locale aLocale)
    {
        if ( aLocale == null) return;

        TimeZone tz = mTimeZone == null? TimeZone.getDefault(): mTimeZone;
        mDateFormatter = DateFormatter.getInstance( tz, aLocale);
    }

    public TimeFormatter getTimeFormatter()
    {
        return new TimeFormatter();
    }

    public class TimeFormatter
    {
        /**
         * Uses pOriginalFormatMask, not mFormatMask, because initialize replaces an empty mask
         * with "MEDIUM"; only a mask that was empty at construction takes the CalendarFormatter
         * path.
         */
        public String apply( Date dateValue)
        {
            if ( pOriginalFormatMask == null || pOriginalFormatMask.length() == 0)
            {
                CalendarFormatter formatter = CalendarFormatter.getInstance( mTimeZone, mLocale);
                int dateType =  17;

                return formatter.format( dateValue, dateType);
            }
            return DMSDateFormatter.this.apply( dateValue);
        }

    }

    /**
     * Prints the date with the JVM default offset and parses it back through apply(String), so
     * when no zone was given, that default offset becomes the formatting zone.
     */
    public String apply( Date aDate)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);

        String strVal = DatatypeConverter.printDateTime(cal);

        return this.apply(strVal);
    }


    @Override
    public String apply(String dataValue, Locale locale)
    {
        if (dataValue==null || dataValue.length() == 0)
            return "";

        if ( locale != null )
        {
            updateLocale(locale);
        }

        return apply(dataValue);
    }

        @Override
        public String applyDynamicMask(String dataValue, int viewFieldIndex)
        {
                return null;
        }

        @Override
        public String applyDynamicMask(String dataValue, Locale aDataLocale, int viewFieldIndex)
        {
                return null;
        }

    // converts an MS date pattern into the formatter's pattern
    public static String convertMSDateMask(String aMask)
    {
        String sRetValue = aMask;

        if ( aMask != null && aMask.length() > 0 )
        {
            String sDateMask = aMask;
            sDateMask = aMask.replaceAll("D", "d");
            sDateMask = sDateMask.replaceAll("Y", "y");

            sRetValue = sDateMask;

            if (sDateMask.contains("MON"))
            {
                sRetValue = sDateMask.replaceAll("MON", "MMM");
            }
            else if (sDateMask.contains("mon"))
            {
                sRetValue = sDateMask.replaceAll("mon", "MMM");
            }
        }
        return sRetValue;
    }

    /**
     * Prints sample formatted dates for several ms-style masks and their converted forms, using
     * the current date.
     */
    static public void main(String[] args)
    {
        Date dt = new Date();

        DMSDateFormatter dtf1 = new DMSDateFormatter( "MMM dd, yyyy", "ms", null);
        System.out.println( dtf1.apply( dt));



        Locale loc = new Locale("en", "US");

        TimeZone tz = TimeZone.getDefault();
        DateFormatter dtf = DateFormatter.getInstance(tz, loc);


        String m1 = "yyyy-MMM-dd";
        String r1 = dtf.format( dt, 12, m1, 7 );
        System.out.println( "MS Foramt: " + r1);

        DMSDateFormatter dtf2 = new DMSDateFormatter( "h:mm am/pm", "ms", null);
        System.out.println( dtf2.apply( dt));

        String rtfMasks[] = {
            "MMMM d,yyyy", "M/d/yy", "yyyy-MM-dd", "d-MMM-yy", "M/d/yyyy h:mm am/pm", "M/d/yyyy h:mm:ss am/pm", "h:mm am/pm", "HH:mm:ss",
            "MMM", "MMMM", "MM", "mm", "HH", "hh", "H", "h", "KK", "kk", "K", "k"
        };

        String ms0 = "YYYY-MON-DD h:mm am/pm";
        String ms1 = "YYYY-MON-DD";
        String ms2 = "YY-MON-DD";
        String ms3 = "YY-MMM-dd";

        String ms4 = "DD-MM-YY";
        String ms5 = "DD-MM-YYYY";


        System.out.println(convertMSDateMask("dd-mon-yyyy"));
        System.out.println(convertMSDateMask("yyyy-mon-dd"));

        ms0 = "dd-mon-yyyy";
        String ms00 = convertMSDateMask( ms0);
        String formatted0 = dtf.format( dt, 12, ms00, 7 );
        System.out.println( ms0 + " to "+ms00+" to get " + formatted0);
        String ms10 = convertMSDateMask(ms1);
        String formatted1 = dtf.format( dt, 12, ms10, 7 );
        System.out.println( ms1 + " to "+ms10+" to get " + formatted1);

        String ms20 = convertMSDateMask(ms2);
        String formatted2 = dtf.format( dt, 12, ms20, 7 );
        System.out.println( ms2 + " to "+ms20+" to get " + formatted2);

        String ms30 = convertMSDateMask(ms3);
        String formatted3 = dtf.format( dt, 12, ms30, 7 );
        System.out.println( ms3 + " to "+ms30+" to get " + formatted3);

        String ms40 = convertMSDateMask(ms4);
        String formatted4 = dtf.format( dt, 12, ms40, 7 );
        System.out.println( ms4 + " to "+ms40+" to get " + formatted4);

        String ms50 = convertMSDateMask(ms5);
        String formatted5 = dtf.format( dt, 12, ms50, 7 );
        System.out.println( ms5 + " to "+ms50+" to get " + formatted5);

        for ( String m: rtfMasks)
        {
            String fm = convertMSDateMask( m);
            String fmted = dtf.format( dt, 12, m, 7 );
            System.out.println( "========= " + m + " to " + fm  + " to get " + fmted);
        }

        String fmted2 = dtf.format( dt, 12, "hh:mm:ss", 7 );
        String fmted3 = dtf.format( dt, 12, "hh:ss", 7 );

        System.out.println( "========= To get " + fmted2);
        System.out.println( "========= To get " + fmted3);

        String fmted4 = dtf.format( dt, 12, "hh:mm:ss dd-MM-yyyy", 7 );
        System.out.println( "========= To get " + fmted4);
    }
}
