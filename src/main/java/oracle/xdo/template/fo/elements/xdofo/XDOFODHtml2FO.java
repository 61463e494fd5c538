/*
 * Inline element whose src attribute holds HTML that is converted to XSL-FO at layout time and fed
 * back into the FO handler. The converted body is wrapped in an fo:root so that it parses as one
 * XML document. The SAX parser then streams events through MyDocHandler, which drops the wrapper
 * root and forwards every other element, text and instruction to the handler as if it had appeared
 * in the template.
 */
package oracle.xdo.template.fo.elements.xdofo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.XDOIOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.xml.XDOSAXParser;
import oracle.xdo.template.fo.FOHandler;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.elements.FOInline;
import oracle.xdo.template.fo.elements.FOObject;
import oracle.xdo.template.html.HTML2FOProcessor;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * xdofo:dhtml2fo element. HTML source in src attribute is converted to FO at runtime.
 */
public class XDOFODHtml2FO extends FOInline{

  private static final long serialVersionUID = -1965643157270547652L;
  /**
   * Declares every namespace the converted markup may use, so that the body fragment parses on its
   * own.
   */
  final static private String PREFIX_STR = "<?xml version = '1.0' encoding = 'UTF-8'?>\n" + 
      "<fo:root xmlns:xdofo=\"http://xmlns.oracle.com/oxp/fo/extensions\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" "+
      "xmlns:xlink=\"http://www.w3.org/1999/xlink\" "+
      "xmlns:xdoxslt=\"http://www.oracle.com/XSL/Transform/java/oracle.xdo.template.rtf.XSLTFunctions\" "+
      "xmlns:ora=\"http://www.oracle.com/XSL/Transform/java/\" >\n" ;
  final static private String SUFFIX_STR = "\n</fo:root>" ;
  final static private Charset UTF8 = Charset.forName("UTF-8");

  /**
   * Raw HTML from the src attribute, read once in init.
   */
  private String mHtmlSrc;

  public void init(FOObject parentObj, SimpleProperties prop) {
    super.init(parentObj, prop);
    mHtmlSrc = prop.getProperty(AttrKey.FO_SRC);
  }

  /**
   * Converts, then parses the result with validation off, streaming events through MyDocHandler
   * into the given handler. Parse errors log the parser position before they are rethrown.
   */
  public void executeHtml2FO(FOHandler foHnd) throws XDOException, SAXException {
    String foCode = convertHtml2Fo(mHtmlSrc);
    // Defensive check; convertHtml2Fo always returns a wrapped string, even when conversion fails.
    if (foCode == null || foCode.length() <= 0)
      return;
    
    MyDocHandler myHandler = new MyDocHandler(foHnd, foCode);
    XDOSAXParser xmlParser = new XDOSAXParser(null);
    InputSource source = new InputSource(new StringReader(foCode));
    xmlParser.setValidationMode(false);
    xmlParser.setDocumentHandler(myHandler);
    // A LimitPageException is swallowed, so reaching the page limit ends the inserted content
    // quietly. Every other failure is rethrown, and checked non-XDO failures are wrapped in
    // XDOException or XDOIOException.
    try{
      xmlParser.parse(source);
    } catch ( FOHandler.LimitPageException e ) {
    } catch ( IOException e ) {
      myHandler.printLocator();
      throw new XDOIOException(e);
    } catch ( SAXException e ) {
      myHandler.printLocator();
      throw e;
    } catch ( RuntimeException e ) {
      myHandler.printLocator();
      throw e;
    } catch ( XDOException e ) {
      myHandler.printLocator();
      throw e;
    } catch ( Exception e ) {
      myHandler.printLocator();
      throw new XDOException(e);
    }
  }

  /**
   * Encodes the HTML as UTF-8 and runs the converter on it. A null src throws at getBytes, is
   * caught below, and yields the error block.
   */
  private String convertHtml2Fo(String html) {
    Logger.log(this, "XDOFO:html2fo src="+html, Logger.PROCEDURE);
    Properties props = new Properties();
    // Asks for body output only, since the wrapper root is added here.
    props.setProperty("html2fo-output-body-only", "true");

    byte[] bytes = null;
    try {
      bytes = html.getBytes(UTF8);

      ByteArrayInputStream is = new ByteArrayInputStream(bytes);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      HTML2FOProcessor proc = new HTML2FOProcessor(is, "UTF-8");
      proc.setOutput(os);
      proc.setConfig(props);
      proc.process();
      // Decoded with the same UTF-8 charset that the converter was told to use.
      String result = new String(os.toByteArray(), UTF8);
      Logger.log(this, "XDOFO:html2fo out="+result, Logger.PROCEDURE);
      return PREFIX_STR + result + SUFFIX_STR;
    } catch ( Exception e ) {
      Logger.log(this, e);
      // Any conversion failure is logged and replaced with a visible placeholder block, so layout
      // does not stop.
      return  PREFIX_STR + "<fo:block>ERROR-IN-HTML-TO-FO-CONVERSION</fo:block>" +SUFFIX_STR;
    }
  }

  /**
   * SAX handler that filters out fo:root elements and forwards everything else to the FO handler.
   * A linked stack of ElemData tracks the current element and whether its events are forwarded.
   */
  static class MyDocHandler implements DocumentHandler {
    FOHandler mHandler;
    Locator mDocLocator;
    ElemData mCurElem;
    String mSrc;

    public MyDocHandler(FOHandler handler, String src) {
      mHandler  = handler;
      mSrc = src;
    }

    /**
     * Text outside any element, or directly inside fo:root, is dropped.
     */
    public void characters(char txt[], int start, int lng) throws SAXException {
      if(mCurElem!=null && mCurElem.mUseIt)
        mHandler.characters(txt, start, lng);
    }

    public void endDocument() throws SAXException {
      mCurElem = null;
    }

    /**
     * Forwards the end tag only for a forwarded element, then pops the stack to its parent.
     */
    public void endElement(String elmName) throws SAXException {
      if(mCurElem!=null && mCurElem.mUseIt)
        mHandler.endElement(elmName);
      if(mCurElem!=null)
        mCurElem = mCurElem.mParent;
    }

    public void ignorableWhitespace(char txt[], int start, int lng) throws SAXException {
      if(mCurElem!=null && mCurElem.mUseIt)
        mHandler.ignorableWhitespace(txt, start, lng);
    }

    public void processingInstruction(String target, String data) throws SAXException {
      if(mCurElem!=null && mCurElem.mUseIt)
        mHandler.processingInstruction(target, data);
    }

    public void setDocumentLocator(Locator locator) {
      mDocLocator = locator;
    }

    public void startDocument() throws SAXException {
    }

    /**
     * Whether an element is forwarded depends only on its own name, so children of the wrapper
     * root still pass through.
     */
    public void startElement(String elemName, AttributeList alist) throws SAXException {
      boolean useIt = (!"fo:root".equals(elemName));

      ElemData newElemData = new ElemData(elemName, useIt, mCurElem);
      mCurElem = newElemData;
      if(mCurElem!=null && mCurElem.mUseIt)
        mHandler.startElement(elemName, alist);
    }

    /**
     * Clears the locator after logging, so a second call reports the source without a position.
     */
    public void printLocator() {
      if (mDocLocator == null) {  // No Locator is set
        Logger.log(this,
                   "FO parsing error in '" + mSrc + "'.",
                   Logger.EXCEPTION);
        return;
      }
      Logger.log(this,
                 "FO parsing error occurred at '" + mSrc +
                 "' near line " + mDocLocator.getLineNumber() +
                 ", column " + mDocLocator.getColumnNumber(),
                 Logger.EXCEPTION);
      mDocLocator = null;
    }
  }

  /**
   * One stack frame per open element: its name, whether its events are forwarded, and the
   * enclosing frame.
   */
  static class ElemData {
    String mElmName;
    boolean mUseIt; 
    ElemData mParent;

    public ElemData(String ename, boolean useIt, ElemData parent) {
      mElmName = ename;
      mUseIt = useIt;
      mParent = parent;
    }
  }
}
