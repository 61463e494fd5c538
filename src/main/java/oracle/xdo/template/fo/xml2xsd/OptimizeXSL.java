/*
 * Rewrites the XPath expressions of an XSL template so that they fit a DataModel built from sample
 * XML data. optimize walks the DOM depth-first, and each xsl: element that has an entry in the
 * handler table is dispatched by reflection to a public doXxx method. That method compiles its
 * select, test or group-by attribute through the XPathPaserCompiler against the current
 * XSLContext, and for most element kinds writes the compiled string back into the element. A
 * handler that returns a new XSLContext sets the context for that element's children.
 * Call-template contexts are remembered by name, so a named template met later in document order
 * can reuse its caller's context.
 */
package oracle.xdo.template.fo.xml2xsd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.XDOVector;
import oracle.xdo.common.xml.ManualImport;
import oracle.xdo.template.RTFProcessor;
import oracle.xdo.template.rtf.xpath2.ParseException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class to optimize the XSL document based on the given DataModel's items.
 */
public class OptimizeXSL {
    /**
     * Built once when the class loads, from the current working directory; it is given to the
     * parser as the base for resolving relative references in the XSL.
     */
    private static final URL BaseURL = Utils.fileNameToURL( "." );
    /**
     * Each name here must have a public method named "do" plus its camel-cased form, taking
     * (Element, XSLContext); getMethod builds that name.
     */
    private static final String[] sXSLElements = { "for-each", "for-each-group", "value-of", "copy-of", "variable", "template", "call-template", "if", "when", "with-param" };
    /**
     * Maps "xsl:"-prefixed tag names to handler Methods; because lookup uses getTagName, elements
     * written with any other namespace prefix are not dispatched.
     */
    private static final Hashtable sXSLElmTable = createXSLElememntTable();

    private XSLContext mRootContext;
    private XPathPaserCompiler mXPathParser;
    private DataModel mModel;
    /**
     * Nesting depth of dispatched XSL elements, used only to indent log output.
     */
    private int mLevelCount = 0;
    /**
     * Stays null unless optimizeFromFile opens a log file; every log helper does nothing while it
     * is null.
     */
    private PrintWriter mLog = null;
    /**
     * Call-template name to caller context; a null value means the name was called from more than
     * one place.
     */
    private HashMap<String, XSLContext> mCallTemplates = new HashMap<String, XSLContext>();

    public OptimizeXSL( DataModel model ) {
        ItemData[] rootItems = new ItemData[ 0 ];
        // The root context starts with no items; real data items enter only when a handler such as
        // doTemplate builds a new context.
        mRootContext = new XSLContext( null, rootItems, 1 );
        mXPathParser = new XPathPaserCompiler( model );
        mModel = model;
    }

    /**
     * Derives the handler name by dropping hyphens and upper-casing the letter after each one,
     * plus the first letter, e.g. "for-each-group" becomes "doForEachGroup". Class.getMethod finds
     * public methods only, so handlers must stay public.
     */
    private static Method getMethod( String xslName ) {
        Method med = null;
        StringBuffer sb = new StringBuffer( xslName.length() );

        sb.append( "do" );

        boolean upper = true;
        for( int i = 0; i < xslName.length(); i++ ) {
            char ch = xslName.charAt( i );

            if( ch == '-' ) {
                upper = true;
            } else {
                sb.append( ( upper ? Character.toUpperCase( ch ) : ch ) );
                upper = false;
            }
        }

        String methodName = sb.toString();

        // Parameter types must match the handler signature exactly, or the lookup fails and is
        // logged.
        Class[] params = { Element.class, XSLContext.class };
        try {
            med = OptimizeXSL.class.getMethod( methodName, params );
        } catch( SecurityException e ) {
            Logger.log( e );
        } catch( NoSuchMethodException e ) {
            Logger.log( e );
        }

        return med;
    }

    private static Hashtable createXSLElememntTable() {
        // Sized at about twice the entry count plus one, to keep the load factor low for the ten
        // entries.
        Hashtable tbl = new Hashtable( sXSLElements.length * 2 + 1 );

        for( int i = 0; i < sXSLElements.length; i++ ) {
            tbl.put( "xsl:" + sXSLElements[ i ], getMethod( sXSLElements[ i ] ) );
        }

        return tbl;
    }

    /**
     * Returns null if parsing fails; the error is logged and not rethrown.
     */
    public static XMLDocument loadXSLAsXMLDocument( InputStream is ) {
        XMLDocument doc = null;
        DOMParser parser = new DOMParser();

        try {
            parser.setBaseURL( BaseURL );
            // Whitespace text nodes are kept, so the document is printed back with its original
            // layout.
            parser.setPreserveWhitespace( true );
            parser.setAttribute( "oracle.xml.parser.XMLParser.ExpandEntityRef", Boolean.FALSE );
            parser.setAttribute( "oracle.xdkjava.security.resolveEntityDefault", Boolean.FALSE );
            parser.parse( is );
            doc = parser.getDocument();

        } catch( XMLParseException e ) {
            Logger.log( e );

        } catch( SAXException e ) {
            Logger.log( e );

        } catch( IOException e ) {
            Logger.log( e );
        }

        return doc;
    }

    /**
     * Only the document's top-level nodes are visited here; optimizeNode recurses from each one,
     * starting in the root context.
     */
    public void optimize( Document doc ) {
        long time1 = System.currentTimeMillis();
        NodeList nodes = doc.getChildNodes();
        int n = nodes.getLength();

        for( int i = 0; i < n; i++ ) {
            optimizeNode( nodes.item( i ), mRootContext );
        }

        long time2 = System.currentTimeMillis();
        Logger.log( this, "Time optimizing XSL is : " + String.valueOf( time2 - time1 ) + " msecs", Logger.PROCEDURE );
    }

    /**
     * Non-element nodes are skipped entirely. For an element, the handler's returned context (or
     * the inherited one when it returns null or has no handler) is passed to every child, so scope
     * follows XSL nesting.
     */
    private void optimizeNode( Node node, XSLContext context ) {
        int ntype = node.getNodeType();

        XSLContext childContext = null;

        if( ntype == Node.ELEMENT_NODE ) {
            Element elem = (Element)node;
            String tagName = elem.getTagName();
            Method method = (Method)sXSLElmTable.get( tagName );

            if( method != null ) {
                // Incremented before the handler runs and decremented after the children, so debug
                // output is indented by dispatch depth.
                mLevelCount++;
                Object[] params = { elem, context };

                // Reflection failures, including exceptions thrown inside a handler, are only
                // logged; traversal goes on with the inherited context.
                try {
                    childContext = (XSLContext)method.invoke( this, params );
                } catch( IllegalArgumentException e ) {
                    Logger.log( this, e );
                } catch( IllegalAccessException e ) {
                    Logger.log( this, e );
                } catch( InvocationTargetException e ) {
                    Logger.log( this, e );
                }
            }

            NodeList nodes = elem.getChildNodes();

            if( childContext == null )
                childContext = context;
            int n = nodes.getLength();
            for( int i = 0; i < n; i++ ) {
                optimizeNode( nodes.item( i ), childContext );
            }

            if( method != null )
                mLevelCount--;

        }
    }

    private static final String sSpace = "                                                                                                                 ";

    /**
     * Returns one space per dispatch level, capped at the length of sSpace.
     */
    private String space() {
        if( mLevelCount < sSpace.length() )
            return sSpace.substring( 0, mLevelCount );
        else
            return sSpace;
    }

    private void logPrintln( String s ) {
        if( mLog != null ) {
            mLog.println( s );
        }
    }

    /**
     * True when s is wrapped as "(...)[1]"; null gives false.
     */
    private boolean strHasUnity( String s ) {
        if( s == null )
            return false;
        return s.startsWith( "(" ) && s.endsWith( ")[1]" );
    }

    /**
     * Strips that wrapper, e.g. "(a/b)[1]" has length 8, so substring(1, 4) yields "a/b"; other
     * strings are returned unchanged.
     */
    private String strUnityRemove( String s ) {
        String result = s;
        if( strHasUnity( s ) ) {
            result = s.substring( 1, s.length() - 4 );
        }
        return result;
    }

    /**
     * Logs an expression's old and new forms with the name of the current context item. It prints
     * only when they differ or when alwaysPrint is set, and removes the "(...)[1]" wrapper only if
     * both forms carry it.
     */
    private void debugPrint( String statement, String oldVal, String newVal, XSLContext context, boolean alwaysPrint ) {
        if( mLog == null )
            return;

        String prefix = space() + statement;
        String curr = null;

        ItemData item = context.getCurrentItem();
        if( item != null ) {
            curr = ( item.isRoot() ) ? "/" : item.getQName();
        } else {
            curr = "<NULL>";
        }
        if( !oldVal.equals( newVal ) || alwaysPrint ) {
            if( strHasUnity( oldVal ) && strHasUnity( newVal ) ) {
                oldVal = strUnityRemove( oldVal );
                newVal = strUnityRemove( newVal );
            }

            logPrintln( prefix + ": old='" + oldVal + "' Ctx '" + curr + "'." );
            logPrintln( prefix + ": new='" + newVal + "'" );
            logPrintln( "" );
        }
    }

    /**
     * The select attribute is compiled only to find which data items the loop iterates; it is not
     * rewritten. Those items, or an empty array when parsing fails, become the children's context.
     */
    public XSLContext doForEach( Element elem, XSLContext context ) {
        String selectAttr = elem.getAttribute( "select" );
        ItemData[] items = null;

        try {
            CompilerObj result = mXPathParser.parse( selectAttr, context );
            if( result != null ) {
                items = result.getItemData( true );
                debugPrint( "for-each", selectAttr, result.toString(), context, true );
            }
        } catch( ParseException e ) {
            Logger.log( this, e );
        }

        if( items == null )
            items = new ItemData[ 0 ];

        return new XSLContext( context, items, 2 );
    }

    /**
     * Like doForEach, but group-by is compiled against the new group context and written back, and
     * only when select matched at least one item.
     */
    public XSLContext doForEachGroup( Element elem, XSLContext context ) {
        String selectAttr = elem.getAttribute( "select" );
        ItemData[] items = null;

        try {
            CompilerObj result = mXPathParser.parse( selectAttr, context );
            if( result != null ) {
                items = result.getItemData( true );

                debugPrint( "for-each-group", selectAttr, result.toString(), context, true );
            }
        } catch( ParseException e ) {
            Logger.log( this, e );
        }

        if( items == null )
            items = new ItemData[ 0 ];

        XSLContext grpContext = new XSLContext( context, items, 4 );

        if( items.length > 0 ) {
            String grpByAttr = elem.getAttribute( "group-by" );

            try {
                CompilerObj result = mXPathParser.parse( grpByAttr, grpContext );
                if( result != null ) {
                    debugPrint( "group-by", grpByAttr, result.toString(), grpContext, true );
                    elem.setAttribute( "group-by", result.toString() );
                }
            } catch( ParseException e ) {
                Logger.log( this, e );
            }
        }

        return grpContext;
    }

    /**
     * Rewrites select in place and returns null so that children keep the caller's context; on a
     * parse error the attribute is left as it was.
     */
    public XSLContext doValueOf( Element elem, XSLContext context ) {
        String selectAttr = elem.getAttribute( "select" );

        try {
            CompilerObj result = mXPathParser.parse( selectAttr, context );
            if( result != null ) {
                debugPrint( "value-of", selectAttr, result.toString(), context, false );
                elem.setAttribute( "select", result.toString() );
            }
        } catch( ParseException e ) {
            Logger.log( this, e );
        }

        return null;
    }

    /**
     * Rewrites the test attribute the same way as doValueOf.
     */
    public XSLContext doIf( Element elem, XSLContext context ) {
        String selectAttr = elem.getAttribute( "test" );
        try {
            CompilerObj result = mXPathParser.parse( selectAttr, context );
            if( result != null ) {
                debugPrint( "if", selectAttr, result.toString(), context, false );
                elem.setAttribute( "test", result.toString() );
            }
        } catch( ParseException e ) {
            Logger.log( this, e );
        }

        return null;
    }

    /**
     * Rewrites the test attribute the same way as doIf.
     */
    public XSLContext doWhen( Element elem, XSLContext context ) {
        String selectAttr = elem.getAttribute( "test" );

        try {
            CompilerObj result = mXPathParser.parse( selectAttr, context );
            if( result != null ) {
                debugPrint( "when", selectAttr, result.toString(), context, false );
                elem.setAttribute( "test", result.toString() );
            }
        } catch( ParseException e ) {
            Logger.log( this, e );
        }

        return null;
    }

    /**
     * Rewrites select in place; returning null keeps the context unchanged for children.
     */
    public XSLContext doCopyOf( Element elem, XSLContext context ) {
        String selectAttr = elem.getAttribute( "select" );
        try {
            CompilerObj result = mXPathParser.parse( selectAttr, context );
            if( result != null ) {
                debugPrint( "copy-of", selectAttr, result.toString(), context, false );
                elem.setAttribute( "select", result.toString() );
            }
        } catch( ParseException e ) {
            Logger.log( this, e );
        }

        return null;
    }

    /**
     * Nothing is compiled; returning null makes the children inherit the caller's context.
     */
    public XSLContext doVariable( Element elem, XSLContext context ) {
        return null;
    }

    /**
     * Must be seen before the matching named template in document order, because doTemplate looks
     * the context up at the moment it is dispatched.
     */
    public XSLContext doCallTemplate( Element elem, XSLContext context ) {
        String name = elem.getAttribute( "name" );

        // A template called from more than one place gets no single context
        if( !mCallTemplates.containsKey( name ) ) {
            mCallTemplates.put( name, context );
            logPrintln( "doCallTemplate: name='" + name + "' Context=" + context.toString() );
        } else {
            // Once a name maps to null, further calls keep it null, since containsKey stays true.
            mCallTemplates.put( name, null );
            logPrintln( "doCallTemplate: name='" + name + "' multiple-Context=" + context.toString() );
        }

        return null;
    }

    /**
     * Rewrites select like doValueOf; the stored call-template context is not affected.
     */
    public XSLContext doWithParam( Element elem, XSLContext context ) {
        String selectAttr = elem.getAttribute( "select" );
        try {
            CompilerObj result = mXPathParser.parse( selectAttr, context );
            if( result != null ) {
                debugPrint( "with-param", selectAttr, result.toString(), context, false );
                elem.setAttribute( "select", result.toString() );
            }
        } catch( ParseException e ) {
            Logger.log( this, e );
        }

        return null;
    }

    /**
     * Chooses the context for a template's body in three ways. match="/" gives the model's root
     * item; a name with one recorded caller reuses that caller's items, wrapped so that the caller
     * stays as parent. Otherwise the match pattern is searched from the root item, and no parent
     * context is kept.
     */
    public XSLContext doTemplate( Element elem, XSLContext context ) {
        String selectAttr = elem.getAttribute( "match" );

        ItemData[] rootItems = new ItemData[ 0 ];
        if( "/".equals( selectAttr ) ) {
            logPrintln( "doTemplate: match='" + selectAttr + "'" );
            rootItems = new ItemData[ 1 ];
            rootItems[ 0 ] = mModel.getRootItem();
            context = null;
        } else {
            String name = elem.getAttribute( "name" );
            XSLContext callContext = null;
            // getAttribute returns an empty string rather than null when the attribute is absent,
            // so this test always passes for DOM elements.
            if( name != null ) {
                callContext = mCallTemplates.get( name );
            }

            if( callContext != null ) {
                context = callContext;
                rootItems = context.getCurrentItems();

                logPrintln( "doTemplate: name='" + name + "' Context=" + context.toString() );
            } else {
                logPrintln( "doTemplate: name='" + name + "' match='" + selectAttr + "'." );

                XDOVector arr = new XDOVector();
                mModel.getRootItem().search( selectAttr, true, arr );
                if( arr.size() > 0 ) {
                    rootItems = (ItemData[])arr.toArray( new ItemData[ arr.size() ] );
                }

                context = null;
            }
        }

        return new XSLContext( context, rootItems, 1 );
    }

    /**
     * Compiles a single expression against the items found at contextXPath, or against the root
     * item when the search finds none. The result is only logged; the document is not changed.
     */
    private void run1( String selectAttr, String contextXPath ) {
        try {
            XDOVector arr = new XDOVector();
            mModel.getRootItem().search( contextXPath, true, arr );
            ItemData[] cItems = (ItemData[])arr.toArray( new ItemData[ arr.size() ] );
            if( cItems.length == 0 ) {
                cItems = new ItemData[ 1 ];
                cItems[ 0 ] = mModel.getRootItem();
            }
            XSLContext context = new XSLContext( null, cItems, 1 );

            CompilerObj result = mXPathParser.parse( selectAttr, context );
            if( result != null ) {
                debugPrint( "value-of", selectAttr, result.toString(), context, false );
            }
        } catch( ParseException e ) {
            Logger.log( this, e );
        }
    }

    public static void optimizeFromFile( String xslInFileName, String xmlFileName ) {
        optimizeFromFile( xslInFileName, xmlFileName, null, (String[][])null );
    }

    public static void optimizeFromFile( String xslInFileName, String xmlFileName, String xslOutFileName ) {
        optimizeFromFile( xslInFileName, xmlFileName, xslOutFileName, (String[][])null );
    }

    /**
     * Without an output name, outputs are derived from the input: "a/report.xsl" gives
     * "a/report_opt.xsl", "a/report_info.txt" and "a/report_opt.txt". With one, only the two text
     * files are derived from it. Each xpathSrc row is {expression, context XPath}; when rows are
     * given they run through run1 instead of optimize, and the document is still written out.
     */
    public static void optimizeFromFile( String xslInFileName, String xmlFileName, String xslOutFileName,
                                         String[][] xpathSrc ) {
        long t1 = System.currentTimeMillis();

        String xpathName = null;
        String logFileName = null;

        if( xslOutFileName != null && xslOutFileName.length() > 0 ) {
            xpathName = Utils.getBasename( xslOutFileName, false ) + "_info.txt";
            logFileName = Utils.getBasename( xslOutFileName, false ) + "_opt.txt";
        } else {
            xslOutFileName = Utils.getBasename( xslInFileName, false ) + "_opt.xsl";
            xpathName = Utils.getBasename( xslInFileName, false ) + "_info.txt";
            logFileName = Utils.getBasename( xslInFileName, false ) + "_opt.txt";
        }

        URL xmlFileUrl = Utils.fileNameToURL( xmlFileName );

        DocumentParser docParser = new DocumentParser();

        docParser.parse( new InputSource( xmlFileUrl.toString() ), null );

        DataModel dmodel = docParser.getDataModel();

        try {
            // Writes every XPath of the data model to the _info.txt file; failure here is printed
            // and processing continues.
            File xpathFile = new File( xpathName );
            PrintStream ps = new PrintStream( xpathFile );
            dmodel.printXPath( ps );
            ps.close();
        } catch( Exception ex ) {
            ex.printStackTrace();
        }

        OptimizeXSL oxsl = new OptimizeXSL( dmodel );

        try {
            // The same writer is shared with the XPath compiler, so both log to one file; if it
            // cannot be opened, logging is turned off.
            oxsl.mLog = new PrintWriter( logFileName );
            oxsl.mXPathParser.setLog( oxsl.mLog );
        } catch( IOException e ) {
            oxsl.mLog = null;
        }

        FileInputStream xslIS = null;
        OutputStream xmlOS = null;
        try {
            xslIS = new FileInputStream( xslInFileName );
            Properties props = new Properties();
            props.setProperty( "xdk-secure-io-mode", "false" );
            ManualImport mi = new ManualImport( props, null );
            XMLDocument doc = loadXSLAsXMLDocument( xslIS );

            // The imports are processed before optimizing, so the walk sees the document that
            // doImport produces.
            mi.doImport( doc );

            xslIS.close();
            // Nulled after a successful close so that the finally block does not close it again.
            xslIS = null;

            if( xpathSrc == null ) {
                oxsl.optimize( doc );
            } else {
                for( int i = 0; i < xpathSrc.length; i++ ) {
                    String src = xpathSrc[ i ][ 0 ];
                    String ctx = xpathSrc[ i ][ 1 ];
                    oxsl.run1( src, ctx );
                }
            }

            xmlOS = new BufferedOutputStream( new FileOutputStream( xslOutFileName ) );

            doc.print( xmlOS, "UTF-8" );
            xmlOS.close();
            xmlOS = null;
        } catch( Exception e ) {
            Logger.log( e );
        } finally {
            if( xslIS != null ) {
                try {
                    xslIS.close();
                } catch( Exception e ) {
                    // ignore
                }
            }

            if( xmlOS != null ) {
                try {
                    xmlOS.close();
                } catch( Exception e ) {
                    // ignore
                }
            }
        }

        long t2 = System.currentTimeMillis();
        String msg = MessageFormat.format( "Total time is {0} secs", ( t2 - t1 ) / 1000.0 );
        Logger.log( oxsl, msg, Logger.PROCEDURE );
        if( oxsl.mLog != null ) {
            String[] missingItems = oxsl.mXPathParser.getMissingItems();
            ItemData[] items = oxsl.mModel.getAllItems();

            // For each name the compiler could not resolve, lists every model item that find
            // returns as its XPath, or marks it missing when there is none.
            if( missingItems.length > 0 ) {
                oxsl.mLog.println();
                oxsl.mLog.println( "Optimization can't handle these nodes (some are missing from XML): " );
                for( int mIdx = 0; mIdx < missingItems.length; mIdx++ ) {
                    oxsl.mLog.append( "  " );
                    oxsl.mLog.append( missingItems[ mIdx ] );
                    ItemData[] foundItems = oxsl.mModel.find( items, missingItems[ mIdx ] );
                    if( foundItems.length > 0 ) {
                        oxsl.mLog.append( " in " );
                        for( int fIdx = 0; fIdx < foundItems.length; fIdx++ ) {
                            oxsl.mLog.append( foundItems[ fIdx ].getXPath() );
                            if( fIdx < foundItems.length - 1 ) {
                                oxsl.mLog.append( ", " );
                            }
                        }
                    } else {
                        oxsl.mLog.append( " is missing." );
                    }
                    oxsl.mLog.println();
                }
            }

            oxsl.mLog.close();
        }
    }

    private static void printUsage() {
        System.err.println( "Usage: <rtf/xsl template> <xml data file>" );
    }

    /**
     * The first argument may be an RTF template, which is first converted to an .xsl file of the
     * same base name, or an XSL file; the second must be XML. The extension checks ignore case.
     */
    public static void main( String[] args ) {

        if( args.length != 2 ) {
            printUsage();
            return;
        }

        String inFileName1 = args[ 0 ];
        String inFileName2 = args[ 1 ];

        String xslInFileName = null;

        Logger.setLevel( Logger.PROCEDURE );

        if( inFileName1.toLowerCase().endsWith( ".rtf" ) ) {
            try {
                xslInFileName = Utils.getBasename( inFileName1, false ) + ".xsl";

                RTFProcessor rp = new RTFProcessor( inFileName1 );

                rp.setOutput( xslInFileName );
                rp.process();
            } catch( Exception e ) {
                Logger.log( e );
                return;
            }
        } else if( inFileName1.toLowerCase().endsWith( ".xsl" ) ) {
            xslInFileName = inFileName1;
        } else {
            printUsage();
            System.err.println( "Invalid first argument '" + inFileName1 + "'.  It must be an RTF/XSL template file." );
            return;
        }

        if( inFileName2.toLowerCase().endsWith( ".xml" ) ) {
            String xmlFileName = inFileName2;

            optimizeFromFile( xslInFileName, xmlFileName );

            System.out.println( "Done processiing template '" + inFileName1 + "' with XML data '" + inFileName2 + "'." );
        } else {
            printUsage();
            System.err.println( "Invalid second argument '" + inFileName2 + "'.  It must be an XML data file." );
            return;
        }

    }

    /**
     * Same argument handling as main, but instead of a full optimization it compiles one fixed
     * expression against one fixed context through run1.
     */
    public static void main2( String[] args ) {

        if( args.length != 2 ) {
            printUsage();
            return;
        }

        String inFileName1 = args[ 0 ];
        String inFileName2 = args[ 1 ];

        String xslInFileName = null;

        Logger.setLevel( Logger.PROCEDURE );

        if( inFileName1.toLowerCase().endsWith( ".rtf" ) ) {
            try {
                xslInFileName = Utils.getBasename( inFileName1, false ) + ".xsl";

                RTFProcessor rp = new RTFProcessor( inFileName1 );

                rp.setOutput( xslInFileName );
                rp.process();
            } catch( Exception e ) {
                Logger.log( e );
                return;
            }
        } else if( inFileName1.toLowerCase().endsWith( ".xsl" ) ) {
            xslInFileName = inFileName1;
        } else {
            printUsage();
            System.err.println( "Invalid first argument '" + inFileName1 + "'.  It must be an RTF/XSL template file." );
            return;
        }

        if( inFileName2.toLowerCase().endsWith( ".xml" ) ) {
            String xmlFileName = inFileName2;

            optimizeFromFile( xslInFileName, xmlFileName, null,
                              new String[][] { { "current-group()/GLB_ARCH_TRU/GLB_PAY_ARCH_CLASSIFICATION_BALANCE" +
                                                 "[.//BASE_BALANCE_NAME='Gross Earnings']",
                            "GLB_PAY_ARCH_CBID_INFORMATION" } } );

            System.out.println( "Done processiing template '" + inFileName1 + "' with XML data '" + inFileName2 + "'." );
        } else {
            printUsage();
            System.err.println( "Invalid second argument '" + inFileName2 + "'.  It must be an XML data file." );
            return;
        }

    }


}
