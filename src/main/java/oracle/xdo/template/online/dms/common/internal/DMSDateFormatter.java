/*
 * Turns date strings into display text for one format mask, locale and time zone. The constructors
 * pass the mask to initialize, which normalizes it, resolves the named Oracle styles to a
 * predefined mask type and builds the locale's DateFormatter. apply(String) parses an XML Schema
 * dateTime value and formats it along one of three paths: Microsoft-style masks, free Oracle
 * masks, or predefined mask types. The Date and locale overloads and the inner TimeFormatter all
 * end in apply(String). The time zone is shared state: when none was configured, the first parsed
 * value's zone is kept and used for later calls.
 */
package oracle.xdo.template.online.dms.common.internal;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import oracle.apps.fnd.i18n.common.text.CalendarFormatter;
import oracle.apps.fnd.i18n.common.text.DateFormatter;
import oracle.apps.fnd.i18n.common.text.resources.CalendarResourceAccessor;
import oracle.xdo.template.online.dms.common.IData;

/*
 *  DateFormatter for XDO Online (DMS)
 */
public class DMSDateFormatter extends DataFormatter {
    // Maps predefined date mask names to their format types
    private static HashMap<String, Integer> sDefinedDateMapMask = new HashMap<String, Integer>(100); 

    /**
     * Returned for empty input and for values that fail to parse, so callers get an empty string
     * rather than null.
     */
    private static String sEmptyDate = "";

    /**
     * @return Time in milliseconds of the last applied date value.
     */
    public long getAppliedTime() {
        // Set by each successful apply(String); it stays 0 until then and keeps its old value when
        // parsing fails.
        return mAppliedTime;
    }

    /**
     * Canonical XMLP format mask 
     */
    public static final String DEFAULT_DATE_FORMAT_MASK =
        "YYYY-MM-DD";

    static {
        // XDO style
        sDefinedDateMapMask.put("SHORT", new Integer(10));
        // Keys are upper-case names and are matched exactly; the number becomes mMaskType and is
        // passed to CalendarResourceAccessor and DateFormatter as the predefined style.
        sDefinedDateMapMask.put("MEDIUM", new Integer(11));
        sDefinedDateMapMask.put("LONG", new Integer(12));

        // Time counterparts
        sDefinedDateMapMask.put("SHORT_TIME", new Integer(20));
        sDefinedDateMapMask.put("MEDIUM_TIME", new Integer(21));
        sDefinedDateMapMask.put("LONG_TIME", new Integer(22));

        // TimeZone
        sDefinedDateMapMask.put("SHORT_TIME_TZ", new Integer(30));
        sDefinedDateMapMask.put("MEDIUM_TIME_TZ", new Integer(31));
        sDefinedDateMapMask.put("LONG_TIME_TZ", new Integer(32));
    }

    /**
     * Rebuilt by updateLocale, so a locale change replaces it instead of altering it.
     */
    private DateFormatter mDateFormatter;
    private TimeZone mTimeZone = null;
    private boolean bIgnoreUserTimezone = false;
    
    /**
     * If set to true, the time zone of each parsed value replaces the
     * configured one.
     * @param control
     */
    public void setIgnoreUserTimezone(Boolean control) {
        this.bIgnoreUserTimezone = control;
    }
    
    /**
     * Integer.MIN_VALUE means the mask is not one of the predefined names, so apply formats with
     * the mask text itself.
     */
    int mMaskType = Integer.MIN_VALUE;
    /**
     * Kept unchanged so TimeFormatter can tell whether any mask was given at construction.
     */
    private String pOriginalFormatMask = "";
    /**
     * Milliseconds since the epoch of the last value parsed by apply(String).
     */
    long mAppliedTime = 0;
    
    
    /**
     * @param formatMask Format Mask
     * @param formatStyle Format style, e.g. 'ms' or 'oracle'
     * @param locale Locale
     * @param tz Time zone
     */
    public DMSDateFormatter(String formatMask, String formatStyle,
                            Locale locale, TimeZone tz) {
        super(IData.TYPE.DATE, formatMask, formatStyle, locale);
        // A null zone leaves mTimeZone unset, so initialize falls back to the JVM default and
        // apply may later take the zone from the data.
        if (tz != null) {
            mTimeZone = tz;
        }
        initialize(formatMask);
    }

    public DMSDateFormatter(String formatMask, String formatStyle) {
        super(IData.TYPE.DATE, formatMask, formatStyle);
        initialize(formatMask);
    }
    

    /**
     * @param formatMask Format Mask
     * @param formatStyle Format style, e.g. 'ms' or 'oracle'
     * @param locale Locale
     */
    public DMSDateFormatter(String formatMask, String formatStyle,
                            Locale locale) {
        super(IData.TYPE.DATE, formatMask, formatStyle, locale);
        initialize(formatMask);
    }

    /**
     * Starts as the mask as given and is replaced by the locale's pattern in initialize when the
     * mask is a predefined name.
     */
    String mXMask = "";

    private void initialize(String formatMask) {
        mXMask = formatMask;
        
        pOriginalFormatMask = formatMask;
        // An empty or null mask falls back to the Oracle MEDIUM style, which the lookup below then
        // resolves to a predefined type.
        if (formatMask == null || formatMask.length() == 0) {
            formatMask = "MEDIUM";
            mFormatMask = "MEDIUM";
            mFormatStyle = "oracle";
            mFormatStyleType = "oracle_date";
        } else {
            if (mFormatMask != null) {
                if (mFormatStyle.equals("ms")) {
                    // Microsoft masks are rewritten to the Oracle letters, for example
                    // "DD-MON-YYYY" becomes "dd-MMM-yyyy".
                    mFormatMask = convertMSDateMask(mFormatMask);
                } else {
                    // Ensure that format mask can be Oracle short, medium & long
                    if (mFormatMask.length() < 8) {
                        // Only short masks are upper-cased and trimmed, so " short" becomes
                        // "SHORT" and matches the map; a mask of 8 or more characters, such as
                        // "medium_time", is looked up as written and misses.
                        mFormatMask = mFormatMask.toUpperCase().trim();
                    }
                }
            }
        }

        // Predefined mask type for Oracle style
        if (mFormatStyle.equals("oracle")) {
            // A hit sets mMaskType and swaps mXMask for the locale-specific pattern; a miss leaves
            // both as they were.
            if (sDefinedDateMapMask.get(mFormatMask) != null) {
                Integer intObj = sDefinedDateMapMask.get(mFormatMask);
                if (intObj != null) {
                    mMaskType = intObj.intValue();
                    mXMask =
                            CalendarResourceAccessor.getDateTimeFormatMask(mMaskType, mLocale);
                }
            }
        }


        // Uses the zone given to the constructor when there is one, otherwise the JVM default.
        mDateFormatter = DateFormatter.getInstance(mLocale);
        if (mTimeZone != null) {
            // User-defined time zone 
            mDateFormatter.setTimeZone(mTimeZone);
        } else {
            mDateFormatter.setTimeZone(TimeZone.getDefault());
        }
    }
    
    
    public String getXMask(){
        return mXMask;
    }
    

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    /**
     * You can get the data applied with data format and user timezone.
     */
    public String apply(String dataValue) {
        if (dataValue == null || dataValue.length() == 0) {
            // Empty date?
            return sEmptyDate;
        }
        Calendar cal;
        try {            
            // Accepts XML Schema dateTime text and throws IllegalArgumentException for anything
            // else, which ends in the catch below.
            cal = DatatypeConverter.parseDateTime(dataValue);
            // With no configured zone, or when the user zone is ignored, the value's own zone
            // replaces mTimeZone; because mTimeZone is then set, later calls keep it unless
            // bIgnoreUserTimezone is true.
            if (bIgnoreUserTimezone || mTimeZone == null) {
                mTimeZone = cal.getTimeZone();
                mDateFormatter.setTimeZone(mTimeZone);
            }
            
            Date dt = cal.getTime();
            mAppliedTime = cal.getTimeInMillis();
            
            if (mDateFormatter == null) {
                return mDateFormatter.format(dt, 10,
                                      mFormatMask, 9);
            }
            // Falls back to the raw input when a Microsoft-style formatter has no mask.
            String formatted = dataValue;            
            if ("ms".equals(mFormatStyle)) {
                if (mFormatMask != null) {
                    formatted =
                            mDateFormatter.format(dt, 12,
                                                        mFormatMask, 7);
                }
            } else {
                // A free Oracle mask is formatted from its text; a predefined name uses the stored
                // mask type.
                if (mMaskType == Integer.MIN_VALUE) {
                    formatted =
                            mDateFormatter.format(dt, 10,
                                                  mFormatMask, 9);
                } else {
                    formatted = mDateFormatter.format(dt, mMaskType);
                }
            }            
            return formatted;
        } catch (IllegalArgumentException e) {
            sLog.severe("Illegal Date String: " + dataValue);
        } catch (Exception e) {
            sLog.severe("Date String: " + dataValue + ", Error Log: " +
                            e.getMessage());
        }
        // Reached only after a failure has been logged.
        return sEmptyDate;
    }

    /**
     * @param loc
     */
    public void updateLocale(Locale loc) {
        if (loc != null) {
            // Keeps the current zone, or the JVM default when none is set yet, so changing the
            // locale does not change the zone.
            TimeZone tz =
                (mTimeZone != null) ? mTimeZone : TimeZone.getDefault();
            mDateFormatter =
                    DateFormatter.getInstance(tz, loc);
        }
    }

    public TimeFormatter getTimeFormatter(){
        return new TimeFormatter();
    }
    
    
    
    /**
     * Formats a Date for time display; it reads the outer formatter's original mask, zone and
     * locale at call time.
     */
    public class TimeFormatter {
        
        public String apply(Date dateValue){
            // With no mask given at construction, CalendarFormatter's built-in style is used with
            // the outer zone and locale rather than the MEDIUM fallback.
            if(pOriginalFormatMask == null || pOriginalFormatMask.length() == 0){
                CalendarFormatter formatter = CalendarFormatter.getInstance(mTimeZone, mLocale);
                return formatter.format(dateValue, 17);
            }
            else{
                return DMSDateFormatter.this.apply(dateValue);
            }            
        }   
        
    }

    /**
     * Apply DateTime Formatter to regular Date object
     * @param dateValue
     */
    public String apply(Date dateValue) {
        // The Date is printed as dateTime text in the default Calendar zone and parsed again, so
        // it follows the same zone and mask rules as string input.
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateValue);
        String strVal = DatatypeConverter.printDateTime(cal);
        return this.apply(strVal);
    }

    @Override
    public String apply(String dataValue, Locale locale) {
        // Checked before updateLocale so that empty input does not rebuild the formatter.
        if (dataValue == null || dataValue.length() == 0) {
            return "";
        }
        if (locale != null) {
            // A non-null locale rebuilds the DateFormatter on every call, and the change stays in
            // effect for later calls.
            updateLocale(locale);
        }
        return apply(dataValue);
    }

    @Override
    public String applyDynamicMask(String dataValue, Locale locale,
                                   int viewIndex) {
        return null;
    }

    @Override
    public String applyDynamicMask(String dataValue, int viewIndex) {
        return null;
    }
    
    /**
     * Convert mask from Microsoft mask to Oracle format
     * @param mask
     * @return
     */
    public static String convertMSDateMask(String mask){

        // Null or empty masks are returned unchanged.
        String converted = mask;
        
        if(mask != null && mask.length() > 0){
           
            // Replace case for day
            mask = mask.replaceAll("D", "d");            
            // Replace case for year
            mask = mask.replaceAll("Y", "y");            
            // Only upper-case D and Y are lowered; the month letters M stay as they are.
            converted = mask;
            
            // Replace MS month for Oracle
            if(mask.contains("MON")){
                // MON is checked first, so a mask holding both MON and mon has only MON replaced;
                // for example "yyyy-mon-dd" becomes "yyyy-MMM-dd".
                converted = mask.replaceAll("MON", "MMM");
            }else if(mask.contains("mon")){
                converted = mask.replaceAll("mon", "MMM");
            }
            
        }

        return converted;
    }
    
    
    /**
     * Prints the current time formatted with several masks to standard output, before and after
     * mask conversion.
     */
    public static void main(String args[]){
        Date dt = new Date();
        DMSDateFormatter dtf1 = new DMSDateFormatter("MMM dd, yyyy", "ms", null);
        System.out.println(dtf1.apply(dt));
        Locale loc = new Locale("en","US");        
        TimeZone tz = TimeZone.getDefault();
        DateFormatter dtf = DateFormatter.getInstance(tz, loc);
        
        String m1 = "yyyy-MMM-dd";
                
        String formatted = dtf.format( dt , 12 , m1 , 7 );
        System.out.println("MS Foramt: " + formatted);
        
        DMSDateFormatter dtf2 = new DMSDateFormatter("h:mm am/pm", "ms", null);
        System.out.println(dtf2.apply(dt));
        
        String[] rtfMasks = {
            "MMMM d,yyyy" ,
            "M/d/yy" ,
            "yyyy-MM-dd" ,
            "d-MMM-yy" ,
            "M/d/yyyy h:mm am/pm" ,
            "M/d/yyyy h:mm:ss am/pm" ,
            "h:mm am/pm" ,
            "HH:mm:ss" ,
            "MMM" ,
            "MMMM" ,
            "MM" ,
            "mm" ,
            "HH" ,
            "hh" ,
            "H" ,
            "h" ,
            "KK" ,
            "kk" ,
            "K" ,
            "k" 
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
        String ms00 = convertMSDateMask(ms0);
        String formatted0 = dtf.format( dt , 12 , ms00 , 7 );
        System.out.println(ms0 + " to " + ms00 + " to get " + formatted0);

        
        String ms10 = convertMSDateMask(ms1);
        String formatted1 = dtf.format( dt , 12 , ms10 , 7 );
        System.out.println(ms1 + " to " + ms10 + " to get " + formatted1);
        
        String ms20 = convertMSDateMask(ms2);
        String formatted2 = dtf.format( dt , 12 , ms20 , 7 );
        System.out.println(ms2 + " to " + ms20 + " to get " + formatted2);
        
        String ms30 = convertMSDateMask(ms3);
        String formatted3 = dtf.format( dt , 12 , ms30 , 7 );
        System.out.println(ms3 + " to " + ms30 + " to get " + formatted3);
        
        String ms40 = convertMSDateMask(ms4);
        String formatted4 = dtf.format( dt , 12 , ms40 , 7 );
        System.out.println(ms4 + " to " + ms40 + " to get " + formatted4);
        
        String ms50 = convertMSDateMask(ms5);
        String formatted5 = dtf.format( dt , 12 , ms50 , 7 );
        System.out.println(ms5 + " to " + ms50 + " to get " + formatted5);
        
        for(String m : rtfMasks){
            String fm = convertMSDateMask(m);
            String fmted = dtf.format( dt , 12 , m , 7 );
            System.out.println("========= " + m + " to " + fm + " to get " + fmted);            
        }    
        
        String fmted2 = dtf.format( dt , 12 , "hh:mm:ss" , 7 );
        String fmted3 = dtf.format( dt , 12 , "hh:ss" , 7 );
        System.out.println("========= To get " + fmted2);
        System.out.println("========= To get " + fmted3);

        String fmted4 = dtf.format( dt , 12 , "hh:mm:ss dd-MM-yyyy" , 7 );
        System.out.println("========= To get " + fmted4);
        
        
    }

}
