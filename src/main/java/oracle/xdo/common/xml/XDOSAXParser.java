/*
 * Wraps a SAX parser whose class is picked at run time from three candidate names and driven only
 * through reflection. The constructor picks the class and derives its package prefix. It then
 * turns illegal-character replacement on or off, turns entity-reference expansion off, and
 * installs a resolver that answers every external entity with empty content. Setters forward
 * through invoke helpers that log and swallow lookup or call failures. parse unwraps reflection
 * exceptions so callers see the parser's own SAXException, IOException or XDOException. When
 * replacement is on and no handler was set, parse installs a default error handler.
 */
package oracle.xdo.common.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;

import org.xml.sax.ContentHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Class for Parsing using SAXParser
 *
 */
public class XDOSAXParser {
  /**
   * Candidates are tried in order. craeteSAXParser may start at a later index, and falls through
   * to the next entry whenever a class cannot be loaded or instantiated.
   */
  private static final String [] sSAXPClasses = new String [] { "oracle.xdo12c.parser.v2.SAXParser",
      "oracle.xdo11g.parser.v2.SAXParser", "oracle.xml.parser.v2.SAXParser"};

  private Properties mProp;
  private Object     mSaxParser;
  private String     mPackagePrefix;
  /**
   * Defaults to true. When read from the property, only a case-insensitive 'true' keeps it on.
   */
  private Boolean    mReplaceIllegalChars = Boolean.TRUE;
  /**
   * Becomes true once a non-null handler is set, which stops parse from installing its default
   * handler.
   */
  private boolean    mErrHandlerSet = false;

  public XDOSAXParser(Properties props) {
    mProp = props;
    String xdoparser = "true";
    if(mProp != null) {
      xdoparser = props.getProperty("xslt-xdoparser","true");
      mReplaceIllegalChars =  Boolean.valueOf(mProp.getProperty("xdk-ignore-invalid-char","true"));
    }

    // The parser must exist first, because every call below is made on mSaxParser and the property
    // names are built from mPackagePrefix.
    craeteSAXParser( xdoparser );
    invokeSetXMLProperty( mSaxParser, mPackagePrefix + "parser.replaceIllegalChars", mReplaceIllegalChars );
    invokeSetAttribute( mSaxParser, getStaticField(mPackagePrefix + "parser.v2.SAXParser", "EXPAND_ENTITYREF"), Boolean.FALSE );
    invokeEntityResolver(mSaxParser,new XDOEntityresolver());
  }

  private void craeteSAXParser( String xdoparser ) {
    int i = 0;
    int length = sSAXPClasses.length;
    // 'false' tries only the last class, '11g' starts at the second, and any other value,
    // including the default 'true', starts at the first.
    if ( "false".equalsIgnoreCase(xdoparser) ) {
      i = 2;
    } else if ( "11g".equalsIgnoreCase(xdoparser) ) {
      i = 1;
    }
    for( ; (mSaxParser == null) && (i < length); i++ ) {
      try {
        mSaxParser = Class.forName(sSAXPClasses[i]).newInstance();
      } catch( Exception e ) {
      }
    }
    String cname = mSaxParser.getClass().getName();
    int dpos = cname.indexOf( '.' );
    // The prefix runs through the second dot: 'oracle.xml.parser.v2.SAXParser' gives
    // 'oracle.xml.'. The constructor then builds 'oracle.xml.parser.replaceIllegalChars' from it.
    dpos = cname.indexOf( '.', dpos + 1 );
    mPackagePrefix = cname.substring( 0, dpos + 1 );
  }

  /**
   * Indicates whether the parser should validate the document.
   *
   * @param mode validation mode. <B>true</B> indicates validation mode
   * on, and false indicates off.
   */
   public void setValidationMode(boolean mode)
   {
     invokeSetValidationMode( mSaxParser, mode );
   }

  /**
   * Set whether the parser preserves whitespace or not.
   *
   * @param preserve true to preserve whitespace
   */
  public void setPreserveWhitespace(boolean preserve)
  {
    invokeSetPreserveWhitespace( mSaxParser, preserve );
  }

  /**
   * Sets the DocumentHandler.
   *
   * @param docHandler docHandler Document handler callback
   */
  public void setDocumentHandler(DocumentHandler docHandler)
  {
    invokeSetDocumentHandler( mSaxParser, docHandler );
  }

  /**<p>Sets the Content Handler.</p>
   * @param contentHandler Content Handler callback
   */
  public void setContentHandler(ContentHandler contentHandler)
  {
    invokeSetContentHandler( mSaxParser, contentHandler );
  }


  public void setErrorHandler(ErrorHandler errHandler ) {
    // A null handler is still passed to the parser but leaves mErrHandlerSet as it was.
    if ( errHandler != null ){
      mErrHandlerSet = true;
    }
    invokeSetErrorHandler( mSaxParser, errHandler );
  }

  public void parse( InputSource inSource )
    throws SAXParseException,
           SAXException,
           IOException,
           XDOException {
    // The default goes through setErrorHandler, which marks a handler as set, so later parses keep
    // it instead of creating another.
    if ( mReplaceIllegalChars && !mErrHandlerSet ) {
      setErrorHandler( new XSLTClassic.XSLTErrorHandler( this ) );
    }
    invokeParse( mSaxParser, inSource );
  }


  public void parse( InputStream inStream )
    throws SAXParseException,
           SAXException,
           IOException,
           XDOException {
    if ( mReplaceIllegalChars && !mErrHandlerSet ) {
      setErrorHandler( new XSLTClassic.XSLTErrorHandler( this ) );
    }
    invokeParse( mSaxParser, inStream );
  }


    private class XDOEntityresolver implements EntityResolver {

      public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException {
        // Logs both ids and returns an empty stream, so the parser reads nothing for the entity.
        Logger.log(this, "XDOSAXParser::XDOEntityresolver:: resolveEntity ::  Illegal entity usage (ignored): "+"publicId = " + publicId +
            ", systemId = " + systemId, Logger.ERROR);
        return new InputSource ( new ByteArrayInputStream("".getBytes()) );
      }
    }


  /**
   * ----------------------------------------
   * Helpers to call SAXParser methods by reflection
   * ----------------------------------------
   */
  private void invokeSetXMLProperty( Object obj, String pName, Boolean val ) {
    // The same pattern holds in each setter helper: getMethod needs a public method with exactly
    // these parameter types on the runtime class. If the lookup or call fails, the setting is
    // skipped and only a STATEMENT-level log line records it.
    Class [] param = { String.class, Object.class };
    Method setXMLProperty = null;
    try {
      setXMLProperty = obj.getClass().getMethod("setXMLProperty",param);
      setXMLProperty.invoke( obj, pName, val );
    } catch( Exception e ) {
      Logger.log(this,"Error calling SAXParser.setXMLProperty(String, Object)" , Logger.STATEMENT);
    }
  }

  private void invokeSetAttribute( Object obj, String pName, Boolean val ) {
    Class [] param = { String.class, Object.class };
    Method setAttribute = null;
    try {
      setAttribute = obj.getClass().getMethod("setAttribute",param);
      setAttribute.invoke( obj, pName, val );
    } catch( Exception e ) {
      Logger.log(this,"Error calling SAXParser.setAttribute(String, Object)" , Logger.STATEMENT);
    }
  }

  private void invokeEntityResolver( Object obj, EntityResolver eResolver ) {
    Class [] param = { EntityResolver.class };
    Method setAttribute = null;
    try {
      setAttribute = obj.getClass().getMethod("setEntityResolver",param);
      setAttribute.invoke( obj, eResolver );
    } catch( Exception e ) {
      Logger.log(this,"Error calling SAXParser.setEntityResolver(String, Object)" , Logger.STATEMENT);
    }
  }

  private String getStaticField(String cName, String fName ) {
    try {
      Class domparser = Class.forName(cName);
      Field check1 = domparser.getField(fName);
      // get receives the class object, which is ignored for a static field. Any failure yields an
      // empty string.
      return (String) check1.get(domparser);
    } catch( Exception e ) {
      return "";
    }
  }

  private void invokeSetErrorHandler( Object obj, ErrorHandler errHandler )
  {
    Class [] param = { ErrorHandler.class };
    Method setErrorHandler = null;
    try {
      setErrorHandler = obj.getClass().getMethod("setErrorHandler",param);
      setErrorHandler.invoke( obj, errHandler );
    } catch( Exception e ) {
      Logger.log(this, e.getMessage(), Logger.STATEMENT);
    }
  }

  private void invokeParse( Object obj, InputStream inSrc )
    throws SAXParseException,
           SAXException,
           IOException,
           XDOException
  {
    Class [] param = { InputStream.class };
    Method parse = null;
    try {
      // Reflection failures become XDOException; InvocationTargetException is unwrapped below.
      parse = obj.getClass().getMethod("parse",param);
      parse.invoke( obj, inSrc );
    } catch( SecurityException e ) {
      throw new XDOException(e);
    } catch( NoSuchMethodException e ) {
      throw new XDOException(e);
    } catch( IllegalArgumentException e ) {
      throw new XDOException(e);
    } catch( IllegalAccessException e ) {
      throw new XDOException(e);
    } catch( InvocationTargetException e ) {
      // The parser's own exception is rethrown under its own type: SAX, XDO, IO and runtime
      // exceptions pass unchanged. Anything else, such as an Error, is wrapped in XDOException;
      // with no cause, the reflection exception itself is wrapped.
      Throwable e1c = e.getCause();
      if ( e1c == null ) {
        throw new XDOException(e);
      }
      if ( e1c instanceof SAXParseException ) {
        throw (SAXParseException)e1c;
      }
      if ( e1c instanceof SAXException ) {
        throw (SAXException)e1c;
      }
      if ( e1c instanceof XDOException ) {
        throw (XDOException)e1c;
      }
      if ( e1c instanceof IOException ) {
        throw (IOException)e1c;
      }
      if ( e1c instanceof RuntimeException ) {
        throw (RuntimeException)e1c;
      }
      throw new XDOException(e1c);
    }
  }

  private void invokeParse( Object obj, InputSource inSrc )
    throws SAXParseException,
           SAXException,
           IOException,
           XDOException
  {
    Class [] param = { InputSource.class };
    Method parse = null;
    try {
      parse = obj.getClass().getMethod("parse",param);
      // Same lookup and unwrapping as the InputStream overload, but for parse(InputSource), which
      // can also carry a system id or a Reader.
      parse.invoke( obj, inSrc );
    } catch( SecurityException e ) {
      throw new XDOException(e);
    } catch( NoSuchMethodException e ) {
      throw new XDOException(e);
    } catch( IllegalArgumentException e ) {
      throw new XDOException(e);
    } catch( IllegalAccessException e ) {
      throw new XDOException(e);
    } catch( InvocationTargetException e ) {
      Throwable e1c = e.getCause();
      if ( e1c == null ) {
        throw new XDOException(e);
      }
      if ( e1c instanceof SAXParseException ) {
        throw (SAXParseException)e1c;
      }
      if ( e1c instanceof SAXException ) {
        throw (SAXException)e1c;
      }
      if ( e1c instanceof XDOException ) {
        throw (XDOException)e1c;
      }
      if ( e1c instanceof IOException ) {
        throw (IOException)e1c;
      }
      if ( e1c instanceof RuntimeException ) {
        throw (RuntimeException)e1c;
      }
      throw new XDOException(e1c);
    }
  }

  private void invokeSetValidationMode( Object obj, Boolean val ) {
    // Looked up with the primitive boolean type. invoke unboxes the Boolean argument that was
    // boxed when setValidationMode passed its boolean in.
    Class [] param = { boolean.class };
    Method setValidationMode = null;
    try {
      setValidationMode = obj.getClass().getMethod("setValidationMode",param);
      setValidationMode.invoke( obj, val );
    } catch( Exception e ) {
      Logger.log(this,"Error calling SAXParser.setValidationMode(Boolean)" , Logger.STATEMENT);
    }
  }

  private void invokeSetContentHandler( Object obj, ContentHandler contentHandler ) {
    Class [] param = { ContentHandler.class };
    Method setContentHandler = null;
    try {
      setContentHandler = obj.getClass().getMethod("setContentHandler",param);
      setContentHandler.invoke( obj, contentHandler );
    } catch( Exception e ) {
      Logger.log(this,"Error calling SAXParser.setContentHandler(ContentHandler)" , Logger.STATEMENT);
    }
  }

  private void invokeSetDocumentHandler( Object obj, DocumentHandler docHandler ) {
    Class [] param = { DocumentHandler.class };
    Method setDocumentHandler = null;
    try {
      setDocumentHandler = obj.getClass().getMethod("setDocumentHandler",param);
      setDocumentHandler.invoke( obj, docHandler );
    } catch( Exception e ) {
      Logger.log(this,"Error calling SAXParser.setDocumentHandler(DocumentHandler)" , Logger.STATEMENT);
    }
  }

  private void invokeSetPreserveWhitespace( Object obj, Boolean val ) {
    Class [] param = { boolean.class };
    Method setPreserveWhitespace = null;
    try {
      setPreserveWhitespace = obj.getClass().getMethod("setPreserveWhitespace",param);
      setPreserveWhitespace.invoke( obj, val );
    } catch( Exception e ) {
      Logger.log(this,"Error calling SAXParser.setPreserveWhitespace(boolean)" , Logger.STATEMENT);
    }
  }
}
