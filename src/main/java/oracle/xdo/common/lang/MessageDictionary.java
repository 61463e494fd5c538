package oracle.xdo.common.lang;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;

import oracle.xdo.common.util.HashTable;

/**
 * This class provides localized message text looked up by key.
 * Dictionaries are obtained from the registered DictionarySource through
 * <b>getDictionary()</b> and cached by name, locale and class loader.
 * If no dictionary exists for a locale, the fallback locale is tried.
 * Keys missing from a dictionary are looked up in the dictionary of
 * its fallback locale.
 */
public abstract class MessageDictionary {

    /**
     * RCS version string.
     */
    @SuppressWarnings("nls")
    public static final String RCS_ID = 
        "$Header: xdo/src/oracle/xdo/common/lang/MessageDictionary.java /main/6 2014/01/06 14:27:58 asmith Exp $";

    // The dictionary source for this this class family.
    private static DictionarySource mDictionarySource;

    // The cache of MessageDictionaries for use with this class.
    private static HashTable /*<DictionaryCacheKey, MessageDictionary>*/
        mDictionaryCache = new HashTable();

    // Key of the dictionary cache.
    private static class DictionaryCacheKey {
        /**
         * Name, locale and loader together identify an entry. The same name loaded through two
         * class loaders is cached twice.
         */
        String mDName;
        Locale mLocale;
        ClassLoader mLoader;
        /**
         * Zero means the hash is not computed yet, so a key whose real hash is 0 recomputes it on
         * every call.
         */
        int mHashCode;
        
        DictionaryCacheKey(String dictionaryName,
                           Locale locale,
                           ClassLoader loader) {
            mDName = dictionaryName;
            mLocale = locale;
            mLoader = loader;
        }

        private static final boolean eq2(Object obj1, Object obj2) {
            return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
        }
        
        public boolean equals(Object obj) {
            if (this == obj) return true;
            try {
                DictionaryCacheKey other = (DictionaryCacheKey)obj;
                if (!eq2(mDName, other.mDName) || !eq2(mLocale, other.mLocale) || !eq2(mLoader, other.mLoader)) {
                    return false;
                }
                return true;
            } catch (Exception e) {}
            return false;
        }

        public int hashCode() {
            if (mHashCode == 0) {
                mHashCode = mDName.hashCode();
                // Throws NullPointerException when the loader is null, which getDictionary(String,
                // Locale) can pass for a bootstrap-loaded class.
                mHashCode ^= mLoader.hashCode(); // Loader must not be null!
                if (mLocale != null) {
                    mHashCode ^= mLocale.hashCode();
                }
            }
            return mHashCode;
        }
    }
                                   
    /**
     * Get the dictionary that handles a particular locale.
     *
     * @param   baseName The fully qualified name of the basic
     *          MessageDictionary (including the package).
     * @param   locale the locale to load at least part of.
     * @param   loader the class loader to use
     * @return  The dictionary containing the most correct reflection
     *          of the locale requested.
     */
    public static MessageDictionary getDictionary(String baseName,
                                                  Locale locale,
                                                  ClassLoader loader)
        throws MissingResourceException {
        // check for valid dictionary source
        if (mDictionarySource == null) {
            throw new MissingResourceException
                ("DictionarySource not defined", baseName, "");
        }

        DictionaryCacheKey key = new DictionaryCacheKey(baseName, locale, loader);
        // The first read is unlocked and the read is repeated under the lock, so a dictionary is
        // created at most once per key.
        MessageDictionary dct
            = (MessageDictionary)mDictionaryCache.get(key);
        if (dct  == null) {
            // not in currently loaded cache of dictionaries
            synchronized (mDictionaryCache) {
                dct = (MessageDictionary)mDictionaryCache.get(key);
                if (dct  == null) {
                    dct = mDictionarySource.getNewDictionary(baseName, locale, loader);
                    if (dct  != null) {
                        // The source only builds the instance. Locale and name are set here
                        // because getObject relies on them for parent lookup.
                        dct.mLocale = locale;
                        dct.mName = baseName;
                        dct.mLoader = loader;
                        mDictionaryCache.put(key, dct);
                    } else {
                        // The fallback chain ends at a null locale, so the recursion stops with a
                        // MissingResourceException.
                        if (locale == null) {
                                throw new MissingResourceException("", baseName, "");
                        }
                        // not found so recurse for fallback language names
                        dct   = getDictionary(baseName,
                                              getFallbackLocale(locale),
                                              loader);
                    }
                }
            }
        }
        return dct;
    }


    /**
     * Get the dictionary that handles a particular locale.
     *
     * @param   baseName The fully qualified name of the basic
     *          MessageDictionary (including the package).
     * @param   locale the locale to load at least part of.
     * @return  The dictionary containing the most correct reflection
     *          of the locale requested.
     */
    public static MessageDictionary getDictionary(String baseName,
                                                  Locale locale) {
        // Use the ClassLoader that loaded us (may be null if in bootstrap)
        ClassLoader loader = null;
        try {
            loader = Class.forName("oracle.xdo.common.lang.MessageDictionary").getClassLoader();
        } catch (ClassNotFoundException willNeverHappen) {
        }
        return getDictionary(baseName, locale, loader);
    }

    /**
     * Reset the dictionary cache.
     */
    public static void resetDictionaryCache() {
        synchronized (mDictionaryCache) {
            // Replaces the map rather than clearing it. Dictionaries already handed out keep their
            // parent links.
            mDictionaryCache = new HashTable();
        }
    }

    /**
     * Set the source of basic MessageDictionary instances to use.
     *
     * @param   source The DictionarySource that should be used by this
     *          class family.
     */
    public static void setDictionarySource(DictionarySource source) {
        mDictionarySource = source;
    }

    /**
     * Determine if this MessageDictionary has a DictionarySource
     * or not.
     *
     * @return  true iff a DictionarySource has been set with
     *          <b>setDictionarySource()</b> for this MessageDictionary
     *          class family.
     */
    public static boolean hasDictionarySource() {
        return (mDictionarySource != null);
    }

    // Locale we are handling if any.
    protected Locale mLocale;
    // Basename of this dictionary.
    protected String mName;

    // The parent dictionary, loaded for the fallback locale.
    protected MessageDictionary mParent;
    // Class loader this dictionary was loaded with.
    private ClassLoader mLoader = MessageDictionary.class.getClassLoader();
    /**
     * Ensures the parent lookup is attempted only once, even when it finds nothing.
     */
    private boolean parentLoaded = false;
    
    /**
     * Get an Enumeration of the keys in the dictionary.
     *
     * @return  Enumeration of Strings containing all of the keys
     *          in the dictionary. This method should /not/ include
     *          the keys from any parents.
     */
    public abstract Enumeration /*<String>*/ getKeys();
    
    /**
     * Get a string, or a default value if it is missing.
     *
     * @param   key The key of the String to retrieve.
     * @param   defaultValue what to return if the key is not present.
     * @return The resource string if found in the dictionary.
     */
    public String getString(String key, String defaultValue) {
        String value;
        try {
            value = getString(key);
        } catch(MissingResourceException ex) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Get a string.
     *
     * @param   key The key of the String to retrieve.
     * @return The resource string.
     */
    public String getString(String key)
        throws MissingResourceException {
        return (String)getObject(key);
    }

    /**
     * Get an object regardless of type.
     *
     * @param   key The key of the Object to retrieve.
     * @return The resource Object.
     */
    public Object getObject(String key) throws MissingResourceException {
        Object value = getLocalObject(key);
        if (value == null) {
            // For example fr-CA falls back to fr, and fr falls back to the JVM default locale.
            // When the default itself is reached, there is no further fallback.
            if (!parentLoaded && mParent == null && mLocale != null) {
                parentLoaded = true;
                // The lookup uses the loader this dictionary was loaded with.
                mParent = getDictionary(mName, getFallbackLocale(mLocale), mLoader);
            }
            if (mParent == null) {
                throw new MissingResourceException("", mName, key);
            }
            value = mParent.getObject(key);
        }
        return value;
    }

    /**
     * Get an object from this dictionary only.
     *
     * @param   key The key of the Object to retrieve.
     * @return The resource Object if present in this object only, or null.
     */
    public abstract Object getLocalObject(String key);

    /**
     * Returns null for a null locale or the default locale. For a locale with a country, only the
     * country is dropped and the variant is lost.
     */
    protected static Locale getFallbackLocale(Locale locale) {
            Locale fallback = null;
            if ( locale != null && !locale.equals(Locale.getDefault()) ) {
                if ( locale.getCountry().equals("") )
                    fallback = Locale.getDefault();
                else {
                    // Fall back one level of country code.
                    fallback = new Locale(locale.getLanguage(), "");
                }
            }
            return fallback;
    }
}
