package oracle.xdo.template.html;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.PropertyManager;
import oracle.xdo.template.html.html2fo.HTML2FOHandler;
import oracle.xdo.template.html.parser.CharsetChangedException;
import oracle.xdo.template.html.parser.HTMLReader;

/**
 * This class can convert HTML to XSL-FO.
 */
public class HTML2FOProcessor {
    private Object        mSrc     = null;
    private InputStream   mIn      = null;
    private Charset       mCharset = null;
    private PropertyManager mPropertyManager = new PropertyManager();
    private String        mOutPath = null;
    private OutputStream  mOut     = null;
    private static final String CS_OUT = "utf-8";

    /**
     * Creates new instance of HTML2FOProcessor.
     *
     * @param is InputStream from the HTML document to be converted.
     */
    public HTML2FOProcessor(InputStream is) {
        this(is, null);
    }

    /**
     * Creates new instance of HTML2FOProcessor.
     *
     * @param is InputStream from the HTML document to be converted.
     * @param charset character set name.
     *
     * @see java.nio.charset.Charset
     */
    public HTML2FOProcessor(InputStream is, String charset) {
        mIn = is;

        if( charset != null && charset.length() > 0)
            mCharset = Charset.forName(charset);
    }

    /**
     * Creates new instance of HTML2FOProcessor.
     *
     * @param file an HTML document to be converted.
     */
    public HTML2FOProcessor(File file) {
        this(file, null);  
    }

    /**
     * Creates new instance of HTML2FOProcessor.
     *
     * @param file An HTML document to be converted.
     * @param charset The character set name.
     *
     * @see java.nio.charset.Charset
     */
    public HTML2FOProcessor(File file, String charset) {
        mSrc = file;

        if( charset != null && charset.length() > 0)
            mCharset = Charset.forName(charset);

        // Set default base filepath
        if (!mPropertyManager.getRuntimeProperties().containsKey("html2fo-base-filepath")) {
            Properties props = new Properties();
            try {
                // The canonical path is used so a relative file still yields an absolute base
                // directory, for example "a.html" resolving to its full parent directory.
                String parent = new File(file.getCanonicalPath()).getParent();

                // Make sure the directory path ends with a separator
                if (parent != null && !parent.endsWith(File.separator)) {
                    parent += File.separator;
                }
                props.put("html2fo-base-filepath", parent);
                Logger.log("Default base filepath : " + parent, Logger.STATEMENT);
            } catch (Exception e) {
                Logger.log("Failed to create base filepath: file="+file.toString()+",message="+e.getMessage(), Logger.EXCEPTION);
            }
            // Runs even if resolving the path failed, with an empty Properties object.
            mPropertyManager.setConfig(props);
        }
    }

    /**
     * Creates new instance of HTML2FOProcessor.
     *
     * @param url an HTML document to be converted.
     */
    public HTML2FOProcessor(URL url) {
        this(url, null);
    }

    /**
     * Creates new instance of HTML2FOProcessor.
     *
     * @param url An HTML document to be converted.
     * @param charset The character set name.
     *
     * @see java.nio.charset.Charset
     */
    public HTML2FOProcessor(URL url, String charset) {
        mSrc = url;

        if( charset != null && charset.length() > 0)
            mCharset = Charset.forName(charset);

        // Set default base URL
        if (!mPropertyManager.getRuntimeProperties().containsKey("html2fo-base-url")) {
            String urlStr = url.toExternalForm();
            String baseURL = urlStr.substring(0, urlStr.lastIndexOf("/")+1);
            if (baseURL.endsWith("://")) {
                baseURL = urlStr + "/";
            }
            Properties props = new Properties();
            props.put("html2fo-base-url", baseURL);
            mPropertyManager.setConfig(props);
            
            Logger.log("Default base URL : "+baseURL, Logger.STATEMENT);
        }
    }

    /**
     * Sets configuration properties.
     * 
     * @param props configuration Properties.
     */
    public void setConfig(Properties props) {
        mPropertyManager.setConfig(props);   
    }

    /**
     * Reads configuration properties from InputStream.
     * The InputStream must have <code>config</code> element as root.
     * <p>
     * For instance:
     *
     * <p><blockquote><code>
     * InputStream is = HTML2FOProcessor.class.getResourceAsStream("test.config");<br>
     * HTML2FOProcessor pro = new HTML2FOProcessor(new FileInputStream("test.html"));<br>
     * pro.setConfig(is);<br>
     * pro.process();
     * </code></blockquote></p>
     *
     * An example of configuration file contents:
     * <p><blockquote><code>
     * &lt;config&gt;<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&lt;property name="conserve-input-line-breaks"&gt;true&lt;/property&gt;<br>
     * &lt;/config&gt;
     * </code></blockquote></p>
     *
     * @param docLevelInputStream InputStream for document-level configuration settings.
     */
    public void setConfig(InputStream docLevelInputStream) {
        mPropertyManager.setConfig(docLevelInputStream);
    }

    /**
     * Reads configuration properties from the given location.
     * The configuration must have <code>config</code> element as root.
     *
     * @param docLevelConfigPath location of the document-level configuration settings.
     *
     * @see #setConfig(InputStream)
     */
    public void setConfig(String docLevelConfigPath) {
        mPropertyManager.setConfig(docLevelConfigPath);
    }

    /**
     * Sets locale.
     *
     * <p><blockquote><code>
     * HTML2FOProcessor pro = new HTML2FOProcessor(new FileInputStream("test.html"));<br>
     * pro.setLocale("ja");<br>
     * pro.process();
     * </code></blockquote></p>
     */
    public void setLocale(String locale) {
        mPropertyManager.setLocale(locale);
    }

    /**
     * Sets locale.
     *
     * <p><blockquote><code>
     * HTML2FOProcessor pro = new HTML2FOProcessor(new FileInputStream("test.html"));<br>
     * pro.setLocale(Locale.JAPAN);<br>
     * pro.process();
     * </code></blockquote></p>
     */
    public void setLocale(Locale locale) {
        setLocale(LocaleUtil.getLocaleString(locale));
    }

    /**
     * Sets OutputStream to be used for generated FO contents.
     */
    public void setOutput(OutputStream os) {
        // Wraps the caller's stream; process() flushes it but does not close it.
        mOut = new BufferedOutputStream(os);
    }

    /**
     * Sets file to be used for generated FO contents.
     */
    public void setOutput(String outPath) throws FileNotFoundException {
        mOutPath = outPath;
        // Remembering the path lets process() reopen and truncate the file if a re-parse is
        // needed, and close it afterwards.
        mOut     = new BufferedOutputStream(new FileOutputStream(outPath));
    }

    /**
     * Starts converting HTML to XSL-FO.
     *
     * @throws XDOException if the generation of the XSL-FO document has failed
     */
    public void process() throws XDOException {
        Writer  out = null;
        Logger.init();

        // Get configuration properties
        Properties props = mPropertyManager.getRuntimeProperties();

        // Create HTMLReader
        HTMLReader reader   = new HTMLReader();
        // Nothing opened here is closed until the finally block, so every path, including the
        // retry, must leave out, mOut and mIn pointing at the streams to release.
        try {
            // Only a File or URL source is opened lazily; a processor built from an InputStream
            // keeps the caller's stream, and the finally block never closes it because mSrc stays
            // null.
            if( mIn == null) mIn = getInputStreamFromSource();

            try {
                // UTF-8 is the assumed input charset when none was given; the parser may later
                // report a different document charset through CharsetChangedException.
                if( mCharset == null)
                    mCharset = Charset.forName("UTF-8");

                // Writer
                out = new BufferedWriter(new OutputStreamWriter(mOut, CS_OUT));

                // HTML2FOHandler
                HTML2FOHandler handler = new HTML2FOHandler(out);
                handler.setConfig(props);

                // Register handler to HTMLReader
                reader.setContentHandler(handler);

                // Parse document
                reader.parse(mIn, mCharset.name());
            } catch( CharsetChangedException cce) {
                // A declared document charset that differs from the one in use aborts the first
                // parse; a second parse is tried only when the source can be reopened and the
                // output is a file that can be truncated.
                Logger.log(cce.getMessage(), Logger.EXCEPTION);

                try {
                    // Re-parsing is impossible if input is not File or URL.
                    if( mSrc == null) throw cce;

                    // Close input stream
                    mIn.close();
                    mIn = null;
                    // Part of the FO may already be written to mOut, so a retry is only possible
                    // when the output is a path that can be reopened; a stream passed to
                    // setOutput(OutputStream) cannot be rewound.
                    if( mOutPath == null || mOutPath.length() <= 0) throw cce;

                    // Reopen output stream
                    mOut.close();
                    // Reopening the FileOutputStream truncates the partial output of the first
                    // parse.
                    mOut = new BufferedOutputStream(
                        new FileOutputStream(mOutPath));

                    // Reset charset
                    mCharset = cce.getDocumentCharset();
                    mIn  = getInputStreamFromSource();
                    out  = new BufferedWriter(
                            new OutputStreamWriter(mOut, CS_OUT));

                    // Parse again
                    HTML2FOHandler handler = new HTML2FOHandler(out);
                    handler.setConfig(props);

                    reader.setContentHandler(handler);
                    reader.parse(mIn, mCharset.name());                   
                } catch( IOException ioe) {
                    throw new XDOException(ioe);
                }
            }

            // Both the writer and the underlying buffered stream are flushed so all FO reaches the
            // target before the finally block closes anything.
            out.flush();
            mOut.flush();
        } catch( IOException ioe) {
            throw new XDOException(ioe);
        } finally {
            try {
                if( out != null) out.close();
            } catch( IOException ioe) {
                Logger.log(ioe);
            }

            try {
                // Only a stream this class opened from a path is closed here; a caller's
                // OutputStream is left open, although closing the writer above also closes
                // whatever it wraps.
                if( mOutPath != null) mOut.close();
            } catch( IOException ioe) {
                Logger.log(ioe);            
            }

            try {
                // Streams passed in by the caller (mSrc is null) are never closed here.
                if( (mSrc != null) && (mIn != null)) 
                    mIn.close();
            } catch( IOException ioe) {
                Logger.log(ioe);
            }
        }
    }

    /**
     * Gets input stream from source.
     */
    private InputStream getInputStreamFromSource() throws IOException {
        // Returns null when the processor was built from an InputStream, or when mSrc is neither a
        // URL nor a File.
        InputStream in = null;

        if( mSrc != null) {
            if(      mSrc instanceof URL  ) in = ((URL)  mSrc).openStream();
            else if( mSrc instanceof File ) in = new FileInputStream((File) mSrc);
        }

        return in;
    }
    /**
     * This main method performs HTML to XSL-FO transformation.
     * The arguments to this method are:<br>
     * <ul>
     * <li>-config <em>configfile.xml</em>  -  An optional parameter, the XML configuration file
     * is used to specify the transformation characteristics.
     * </li>
     *
     * <li>-D<em>name</em>=<em>value</em>  -  An optional parameter, sets a
     * configuration property. The name and value are given as one token.
     * </li>
     *
     * <li><em>&lt;input_file.html&gt;</em>  -  Input HTML file or URL.
     * </li>
     *
     * <li><em>&lt;output_file.fo&gt;</em>  -  Output XSL-FO file.
     * </li>
     * </ul>
     *
     * Example:
     * <pre>
     * java HTML2FOProcessor -config myconfig.xml index.html index.fo
     * </pre>
     *
     * @throws XDOException  if conversion to FO fails
     */
    public static void main(String[] args) throws XDOException {
        // test.html out.fo
        Properties props = null;
        // At least input and output paths are required.
        if( args.length < 2) {
            usage();
            System.exit(-1);
        }

        int i = 0;
        String config = null;
      loop:
        for(; i < args.length; i++) {
            // A trailing "-config" with no value throws ArrayIndexOutOfBoundsException here.
            if( "-config".equalsIgnoreCase(args[i])) {
                config = args[++i];
            } else if( args[i].startsWith("-D")) {
                if(props==null) props = new Properties();
                String prop = args[i].substring(2);
                // A value that itself contains "=" splits into more than two parts and is silently
                // dropped, as is "-Dname" with no "=".
                String[] pair = prop.split("=");
                if(pair.length==2) props.put(pair[0],pair[1]);
            } else break loop; 
        }

        try {
            HTML2FOProcessor processor = null;
            String source = args[i++];

            // Determine whether it is HTML URL or File.
            if( source.indexOf("://") != -1) {
                try {
                    URL url = new URL(source);                    
                    processor = new HTML2FOProcessor(url);
                } catch( Exception e) { }
            }

            if( processor == null) {
                File f = new File(source);
                processor = new HTML2FOProcessor(f);
            }

            // Never true, because the File branch above always assigns a processor.
            if( processor == null) {
                throw new XDOException("Input source is not a valid URL or file: "+source);
            }

            processor.setOutput(args[i++]);

            if( config != null) {
                processor.setConfig(config);
            }

            // The -D properties are applied after the config file, in that order.
            if( props != null) {
                processor.setConfig(props);
            }

            processor.process();
        } catch( Exception e) {
            throw new XDOException(e);
        }

        System.exit(0);
    }

    private static void usage() {
        Logger.log("Usage: java oracle.xdo.template.HTML2FOProcessor [-config <config file>] " +
                           "<input_file.html> <output_file.fo>",
                   Logger.ERROR);
    }
}
