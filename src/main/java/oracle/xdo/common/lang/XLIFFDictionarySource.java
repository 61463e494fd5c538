package oracle.xdo.common.lang;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * XLIFF based Message Dictionary Source
 */
public class XLIFFDictionarySource implements DictionarySource
{
    public static final String RCS_ID =
      "$Header: /vob/tmp/xdo/src/oracle/xdo/common/lang/XLIFFDictionarySource.java,v 1.4 2007/08/08 21:46:03 user2 Exp $";

    private String mBasePath;

    /**
     * constructor
     */
    public XLIFFDictionarySource( String path )
    {
        this.mBasePath = path;
    }

    /**
     * Loads the XLIFF file for the given name and locale below the base path.
     * The class loader is not used.
     * @return the dictionary, or null if the file can't be loaded.
     */
    @Override
    public MessageDictionary getNewDictionary(String name,
                                              Locale locale,
                                              ClassLoader loader)
    {
        // Dots in name become path separators and the locale's string form is appended: name
        // "a.b.Msgs" with Locale.US resolves to "a/b/Msgs_en_US.xlf" below mBasePath, or
        // "a/b/Msgs.xlf" without a locale.
        StringBuffer fileName = new StringBuffer(name.replace('.','/'));
        
        // locale may be null
        if( locale != null )
            fileName.append("_" + locale);
                
        fileName.append(".xlf");
        
        File xliffFile =
            new File( this.mBasePath, fileName.toString() );

        InputStream is = null;
        // Any failure to open or parse gives null rather than an exception; loader is not used.
        try
        {
            is = new BufferedInputStream(new FileInputStream(xliffFile));
            return new XLIFFDictionary(is);            
        }
        catch( Exception e )
        {
            return null;
        }
        finally
        {
            // Closing afterwards works because XLIFFDictionary reads the whole stream in its
            // constructor.
            if( is != null )
            {
                try
                {
                    is.close();
                }
                catch( Exception e )
                {
                    // ignore
                }
            }
        }
    }
}
