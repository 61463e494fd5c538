/*
 * Parses locale strings written as a two-letter language, optionally followed by '-' or '_', a
 * two-letter country and a variant, and answers language questions about them. getLanguage,
 * getCountry and getVariant work purely by character position. isBidi, isArabic, isHebrew,
 * isLatin1, isJapanese and isKorean build on getLanguage, so a string it cannot parse never passes
 * those tests. getLocale and getLocaleString convert between these strings and java.util.Locale.
 */
package oracle.xdo.common.lang;

import java.util.Locale;

/**
 * Locale utilities.
 */
public class LocaleUtil
{
  public static final String RCS_ID = 
      "$Header: /vob/tmp/xdo/src/oracle/xdo/common/lang/LocaleUtil.java,v 1.4 2007/08/08 21:46:03 jdoe Exp $";

    private static final String HE = "he";
    private static final String IW = "iw";
    private static final String AR = "ar";

    /**
     * Only a two-letter code is recognised: "en-US", "en_us" and "EN" give "en", while "eng" or
     * "eng-US" give null because index 2 is not a separator.
     */
    public static final String getLanguage(String locale)
    {
        if ( locale == null )
            return null;

        int len = locale.length();
        if ( len > 2 ) {
            if ( locale.charAt(2) != '-' && locale.charAt(2) != '_' ) {
                return null;
            }
            return locale.substring(0,2).toLowerCase();
        } else if ( len == 2 ) {
            return locale.toLowerCase();
        }
        return null;
    }

    /**
     * Reads the two characters after the first separator, uppercased, and longer strings also need
     * a separator at index 5: "en_us" and "en-US-POSIX" give "US", whereas "en-USA" gives null.
     */
    public static final String getCountry(String locale)
    {
        if ( locale == null )
            return null;

        int len = locale.length();
        if ( len > 5 ) {
            if ( locale.charAt(2) != '-' && locale.charAt(2) != '_' ) {
                return null;
            }
            if ( locale.charAt(5) != '-' && locale.charAt(5) != '_' ) {
                return null;
            }
            return locale.substring(3,5).toUpperCase();
        } else if ( len == 5 ){
            if ( locale.charAt(2) != '-' && locale.charAt(2) != '_' ) {
                return null;
            }
            return locale.substring(3).toUpperCase();           
        }
        return null;
    }

    /**
     * Everything after index 5 is returned with its case unchanged, so "en-US-POSIX" gives
     * "POSIX"; strings of five characters or fewer have no variant.
     */
    public static final String getVariant(String locale)
    {
        if ( locale == null )
            return null;

        int len = locale.length();
        if ( len > 5 ) {
            if ( locale.charAt(2) != '-' && locale.charAt(2) != '_' ) {
                return null;
            }
            if ( locale.charAt(5) != '-' && locale.charAt(5) != '_' ) {
                return null;
            }
            return locale.substring(6);
        } 
        return null;
    }

    // validate the locale string: replaces '_' with '-'
    public static String validate(String locale)
    {
        if(locale == null)
            return locale;
        return locale.replace('_','-');
    }


    /**
     * Decided by language alone, so "ar", "ar-EG", "he" and "iw-IL" all count whatever the
     * country.
     */
    public static final boolean isBidi(String locale) {
        return isArabic(locale) || isHebrew(locale);
    }

    public static final boolean isArabic(String locale)
    {
        String loc = getLanguage(locale);
        return ( loc != null && loc.equalsIgnoreCase(AR) );
    }

    public static final boolean isHebrew(String locale)
    {
        // Accepts both "he" and "iw", so it matches the output of getLocaleString as well as the
        // raw Java language code.
        String loc = getLanguage(locale);
        return ( loc != null && (loc.equalsIgnoreCase(HE) || 
                                 loc.equalsIgnoreCase(IW)) );
    }

    public static final String getDefaultLocaleString()
    {
        Locale javaLocale = Locale.getDefault();
        return getLocaleString( javaLocale );
    }

    /**
     * Builds "lang" or "lang-COUNTRY" with a hyphen and drops any variant, so getLanguage and
     * getCountry can parse the result.
     */
    public static final String getLocaleString(Locale locale)
    {
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if(lang.equalsIgnoreCase("iw"))   // need this for hebrew
            lang = "he";
        String localeStr;
        if ( country.equals("") )
            localeStr = lang;
        else
            localeStr = lang + "-" + country;
        return localeStr;
    }

    /**
     * Splits at the first '-', or at the first '_' only when there is no '-', then splits the
     * remainder the same way into country and variant: "en_us" becomes Locale("en", "US", "") and
     * "en-US-POSIX" becomes Locale("en", "US", "POSIX"). Unlike getLanguage, codes of any length
     * are accepted.
     */
    public static final Locale getLocale(String locale)
    {	    
        String lan;
        String ter = "";
        String var = "";
        Locale loc = null;
		
        int i = locale.indexOf("-");
        int j = locale.indexOf("_");
		if( i<0 ) i=j;

        // A separator at index 0 is not a split, so the whole string becomes the language. An
        // empty string falls back to the default locale, which is converted through
        // getLocaleString and parsed again.
        if(i > 0) {
            lan = locale.substring(0,i);
            ter = locale.substring(i+1, locale.length());
            i = ter.indexOf("-");
            j = ter.indexOf("_");
			if( i<0 ) i=j;
            if(i > 0 ) {
                var = ter.substring(i+1, ter.length());
                ter = ter.substring(0, i );
            }
        } 
        else 
        	if(locale.length()>0) 
        		lan = locale ;
         	else 
            	return getLocale(getDefaultLocaleString());

        loc = new Locale( lan.toLowerCase(), ter.toUpperCase(), var );
        return loc;
    }

    public static final boolean isLatin1(String locale)
    {
        String lang = getLanguage(locale);
        if (lang == null) return false;

        // True only when the language is one of the sixteen codes listed; the country is ignored.
        if (!lang.equalsIgnoreCase("ca") && 
                !lang.equalsIgnoreCase("da") &&
                !lang.equalsIgnoreCase("de") &&
                !lang.equalsIgnoreCase("en") &&
                !lang.equalsIgnoreCase("es") &&
                !lang.equalsIgnoreCase("fi") &&
                !lang.equalsIgnoreCase("fr") &&
                !lang.equalsIgnoreCase("is") &&
                !lang.equalsIgnoreCase("it") &&
                !lang.equalsIgnoreCase("ms") &&
                !lang.equalsIgnoreCase("nb") &&
                !lang.equalsIgnoreCase("nl") &&
                !lang.equalsIgnoreCase("nn") &&
                !lang.equalsIgnoreCase("no") &&
                !lang.equalsIgnoreCase("pt") &&
                !lang.equalsIgnoreCase("sv") ) 
            return false;

        return true;
    }

    /**
     * Compares the whole string, ignoring case, so only the hyphenated forms match: "zh-cn" does,
     * but "zh_CN", "zh" and "zh-CN-x" do not.
     */
    public static final boolean isSimplifiedChinese(String locale) 
    {
        if (locale == null) 
            return false;
        else if (locale.equalsIgnoreCase("zh-CN") || 
                locale.equalsIgnoreCase("zh-SG")  )
            return true;
        return false;
    }

    /**
     * Uses the same whole-string rule as isSimplifiedChinese, for the TW, MO and HK country codes.
     */
    public static final boolean isTraditionalChinese(String locale) 
    {
        if (locale == null) 
            return false;
        else if (locale.equalsIgnoreCase("zh-TW") ||
                locale.equalsIgnoreCase("zh-MO") ||
                locale.equalsIgnoreCase("zh-HK"))
            return true;
        return false;
    }

    public static final boolean isJapanese(String locale) 
    {
        String lang = getLanguage(locale);
        if (lang == null) return false;

        if (lang.equalsIgnoreCase("ja"))
            return true;
        return false;
    }

    public static final boolean isKorean(String locale) 
    {
        String lang = getLanguage(locale);
        if (lang == null) return false;

        if (lang.equalsIgnoreCase("ko"))
            return true;
        return false;
    }


}
