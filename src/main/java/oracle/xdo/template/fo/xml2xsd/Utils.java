/*
 * Provides small static helpers for strings, file names and URLs used elsewhere in this package.
 */
package oracle.xdo.template.fo.xml2xsd;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.xdo.common.net.URLEncoder;

/**
 * Class implementing a collection of utility functions
 */
public class Utils {

    public static boolean isEmptyNullString( String s ) {
        return s == null || s.length() <= 0;
    }

    /**
     * Joins with a colon, e.g. ("ns", "a") gives "ns:a"; a null or empty nsUri returns localName
     * alone.
     */
    public static String getQualifiedName( String nsUri, String localName ) {
        if( isEmptyNullString( nsUri ) ) {
            return localName;
        } else {
            return nsUri + ":" + localName;
        }
    }

    /**
     * Three spaces per level, e.g. level 2 gives six spaces; zero or a negative level gives "".
     */
    public static String getSpaces( int level ) {
        String s = "";
        for( int i = 0; i < level; i++ ) {
            s += "   ";
        }
        return s;
    }

    /**
     * Drops the text from the last dot on, e.g. "dir/report.xsl" gives "dir/report"; a dot at
     * index 0 is kept. With rmDir, text up to and including the last separator is also removed.
     */
    public static String getBasename( String fname, boolean rmDir ) {
        int i = fname.lastIndexOf( '.' );
        String basename = fname;

        if( i > 0 ) {
            basename = fname.substring( 0, i );
        }

        if( rmDir ) {
            i = basename.lastIndexOf( File.separatorChar );

            if( i > 0 ) {
                basename = basename.substring( i + 1 );
            }
        }

        return basename;
    }

    public static URL fileNameToURL( String name ) {
        File f = new File( name );

        if( f.exists() ) {
            try {
                String fname = f.getCanonicalPath();
                String newfName = fname.replace( '\\', '/' );
                newfName = URLEncoder.encode2( newfName, "UTF-8" );
                return new URL( "file:///" + newfName );
            } catch( MalformedURLException ex ) {
                ex.printStackTrace();
            } catch( IOException ex ) {
                ex.printStackTrace();
            }
        }
        try {
            return new URL( name );
        } catch( MalformedURLException ex ) {
            ex.printStackTrace();
        }
        return null;
    }
}
