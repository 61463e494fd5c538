package oracle.xdo.common.lang;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Interface used to request new MessageDictionary instances. The
 * MessageDictionary class uses this interface to load dictionaries
 * for a locale.
 */
public interface DictionarySource {
    /**
     * Implementations are expected to return null rather than throw when a locale has no
     * dictionary. MessageDictionary then tries the fallback locale.
     */
    String RCS_ID =
        "$Header: /vob/tmp/xdo/src/oracle/xdo/common/lang/DictionarySource.java,v 1.4 2007/08/08 21:46:03 jdoe Exp $";

    /**
     * Get a new dictionary for a particular locale.
     *
     * @param   baseName The fully qualified name of the basic
     *          MessageDictionary (including the package).
     *
     * @return  A new instance of the locale specific dictionary, or null.
     */
    MessageDictionary getNewDictionary(String baseName,
                                       Locale locale,
                                       ClassLoader loader)
        throws MissingResourceException;

}
