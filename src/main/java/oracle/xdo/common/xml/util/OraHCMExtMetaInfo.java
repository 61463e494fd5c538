/*
 * Reads split settings from a meta-info element embedded in an XML file: header, body and footer
 * keys, chunk flags, publishing flags, pre-process code and raw control XML. The settings can also
 * come from a DOM or a Properties object. loadHCMExtMetaInfo streams the file through
 * HCMExtContentHandler, which matches each element's full path against the suffixes in sAllKeys
 * and stores the matched text in a Properties object. The handler stops the parse by throwing
 * SAXException, and the catch block passes the captured properties to loadMetaInfoFromProps. Each
 * load overwrites the fields it reads; a DOM load leaves mMetaElmKey and mControlXML as they were.
 */
package oracle.xdo.common.xml.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.fo.util.Uri;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.SAXParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
  * This object is used to hold Meta Info read from the embedded XML.
  * And the embedded XML is used to guide the split process.
  */
public class OraHCMExtMetaInfo
{
  private static final Charset sUTF8 = Charset.forName("UTF-8");
  // XPath names
  final static String ELM_KEY = "OraHCMExtMetaInfo";
  /**
   * These keys serve two purposes: startElement and endElement match them with endsWith against
   * XPathManager.getFullXPath, and loadMetaInfoFromProps uses them as Properties keys.
   */
  final static String HEADER_KEY =                    "/HeaderInfo/HeaderKey/";
  final static String HEADER_FIRSTCHUNK_ONLY =        "/HeaderInfo/IncludeInFirstChunkOnly/";
  final static String BODY_SPLITBY_KEY =              "/BodyInfo/SplitByKey/";
  final static String BODY_INCLUDE_SIBLINGS =         "/BodyInfo/IncludeSiblings/";
  final static String FOOTER_KEY =                    "/FooterInfo/FooterKey/";
  final static String FOOTER_FIRSTCHUNK_ONLY =        "/FooterInfo/IncludeInLastChunkOnly/";
  final static String BIPUB_MERGE_FINAL_OUTPUT =      "/BIPub/MergeFinalOutput/";
  final static String BIPUB_INCLUDE_INDEX_FILE =      "/BIPub/IncludeIndexPage/";
  final static String BIPUB_PREPROCESS_CODE =         "/BIPub/PreProcessCode/";
  final static String CONTROL_XML =                   "/CONTROL_XML/";
  
  /**
   * startElement stops at the first entry whose suffix matches, so the order matters only if one
   * key ends with another; none of the current keys do.
   */
  final static String[] sAllKeys = new String[] {HEADER_KEY, HEADER_FIRSTCHUNK_ONLY, 
                                                 BODY_SPLITBY_KEY, BODY_INCLUDE_SIBLINGS,
                                                 FOOTER_KEY, FOOTER_FIRSTCHUNK_ONLY,
                                                 BIPUB_MERGE_FINAL_OUTPUT, BIPUB_INCLUDE_INDEX_FILE,
                                                 BIPUB_PREPROCESS_CODE, CONTROL_XML
  };
  /**
   * Set only by loadMetaInfoFromProps, to the full path at which the handler found the meta-info
   * element.
   */
  private String mMetaElmKey;
  private String mHeaderKey;
  private boolean mHeaderIncInFirstChunkOnly;
  private String mBodySplitKey;
  private boolean mBodyIncSiblings;
  private String mFooterKey;
  /**
   * Holds the IncludeInLastChunkOnly value, despite the field's name.
   */
  private boolean mFooterIncInFirstChunkOnly;
  private boolean mMergeFinalOutput;
  private boolean mIncludeIndexPage;
  private String mPreProcessCode;
  private String mControlXML;

  /**
   * Takes the first parentKey element anywhere in the document, then the first nodeKey element
   * beneath it, and returns that element's text content. If either is missing, it logs the path it
   * tried and returns null.
   */
  private String getNodeValue(Document dom, String parentKey, String nodeKey) 
    throws XSLException {

    NodeList pElms = dom.getElementsByTagName(parentKey);
    if ((pElms != null) && (pElms.getLength() > 0)) {
      NodeList nodes = ((Element) pElms.item(0)).getElementsByTagName(nodeKey);
      if ((nodes != null) && (nodes.getLength() > 0)) {
        Element elm = (Element) nodes.item(0);
        return elm.getTextContent();
      }
    }

    Logger.log(this, String.format("OraHCMExtMetaInfo: Failed to get element //%s//%s.", parentKey, nodeKey), Logger.EXCEPTION);

    return null;
  }

  /**
   * A null input yields false because the method is called on the constant. Only y, yes and true
   * match, in any letter case; values such as 1 or on are false.
   */
  private boolean parseStrAsBoolean(String s) {
    return (("y".equalsIgnoreCase(s)) || ("yes".equalsIgnoreCase(s)) || ("true".equalsIgnoreCase(s))); 
  }

  public String getMetaElmKey() {
    return mMetaElmKey;
  }

  public String getHeaderKey() {
    return mHeaderKey;
  }

  public boolean isHeaderIncInFirstChunkOnly() {
    return mHeaderIncInFirstChunkOnly;
  }

  public String getBodySplitKey() {
    return mBodySplitKey;
  }

  public boolean isBodyIncSiblings() {
    return mBodyIncSiblings;
  }

  public String getFooterKey() {
    return mFooterKey;
  }

  public boolean isFooterIncInFirstChunkOnly() {
    return mFooterIncInFirstChunkOnly;
  }

  public boolean isMergeFinalOutput() {
    return mMergeFinalOutput;
  }

  public boolean isIncludeIndexPage() {
    return mIncludeIndexPage;
  }

  public String getPreProcessCode() {
    return mPreProcessCode;
  }
  
  public String getControlXML() {
    return mControlXML;
  }
  
  @Override
  public String toString() {
    return "OraHCMExtMetaInfo [mMetaElmKey=" + mMetaElmKey + ", mHeaderKey=" + mHeaderKey
           + ", mHeaderIncInFirstChunkOnly=" + mHeaderIncInFirstChunkOnly + ", mBodySplitKey=" + mBodySplitKey
           + ", mBodyIncSiblings=" + mBodyIncSiblings
           + ", mFooterKey=" + mFooterKey + ", mFooterIncInFirstChunkOnly=" + mFooterIncInFirstChunkOnly
           + ", mMergeFinalOutput=" + mMergeFinalOutput + ", mIncludeIndexPage=" + mIncludeIndexPage
           + ", mPreProcessCode=" + mPreProcessCode + ", mControlXML=" + mControlXML + "]";
  }
  
  /**
   * Each missing element gives a null string or a false flag, because getNodeValue returns null
   * and parseStrAsBoolean maps null to false.
   */
  public void loadMetaInfoFromDOM(XMLDocument dom) throws Exception {
    String v = null;

    mHeaderKey = getNodeValue(dom, "HeaderInfo", "HeaderKey");
    v = getNodeValue(dom, "HeaderInfo", "IncludeInFirstChunkOnly");
    mHeaderIncInFirstChunkOnly = parseStrAsBoolean(v);
    
    mBodySplitKey = getNodeValue(dom, "BodyInfo", "SplitByKey");
    v = getNodeValue(dom, "BodyInfo", "IncludeSiblings");
    mBodyIncSiblings = parseStrAsBoolean(v);
    
    mFooterKey = getNodeValue(dom, "FooterInfo", "FooterKey");
    v = getNodeValue(dom, "FooterInfo", "IncludeInLastChunkOnly");
    mFooterIncInFirstChunkOnly = parseStrAsBoolean(v);
    
    v = getNodeValue(dom, "BIPub", "MergeFinalOutput");
    mMergeFinalOutput = parseStrAsBoolean(v);
    v = getNodeValue(dom, "BIPub", "IncludeIndexPage");
    mIncludeIndexPage = parseStrAsBoolean(v);
    
    mPreProcessCode = getNodeValue(dom, "BIPub", "PreProcessCode");
  }
  
  /**
   * All keys starting with "/" are considered XPath keys. Other keys are just 
   * ordinary keys...
   */
  public void loadMetaInfoFromProps(Properties props) {
    String v = null;

    // ELM_KEY has no leading slash, so it never collides with the path keys; the handler stores
    // the element's location under it.
    mMetaElmKey = props.getProperty(ELM_KEY);

    mHeaderKey = props.getProperty(HEADER_KEY);
    v = props.getProperty(HEADER_FIRSTCHUNK_ONLY);
    mHeaderIncInFirstChunkOnly = parseStrAsBoolean(v);
    
    mBodySplitKey = props.getProperty(BODY_SPLITBY_KEY);
    v = props.getProperty(BODY_INCLUDE_SIBLINGS);
    mBodyIncSiblings = parseStrAsBoolean(v);
    
    mFooterKey = props.getProperty(FOOTER_KEY);
    v = props.getProperty(FOOTER_FIRSTCHUNK_ONLY);
    mFooterIncInFirstChunkOnly = parseStrAsBoolean(v);
    
    v = props.getProperty(BIPUB_MERGE_FINAL_OUTPUT);
    mMergeFinalOutput = parseStrAsBoolean(v);
    v = props.getProperty(BIPUB_INCLUDE_INDEX_FILE);
    mIncludeIndexPage = parseStrAsBoolean(v);
    
    mPreProcessCode = props.getProperty(BIPUB_PREPROCESS_CODE);
    
    // Holds the markup captured between the CONTROL_XML tags, rebuilt by the handler without
    // attributes.
    mControlXML = props.getProperty(CONTROL_XML);
  }
    
  /**
   * Parses the file into a DOM. Whitespace is preserved, entity references are not expanded, and
   * relative references resolve against the current directory.
   */
  private XMLDocument loadInfoAsDOM(String fname) throws IOException, XMLParseException, SAXException {
    FileInputStream fis = null;
    XMLDocument doc = null;

    try {
      /* Create url including local file name. */
      URL baseURL = Uri.createURL(".");
      fis = new FileInputStream(fname);

      /* Create DOM parser and parse the document. */
      DOMParser parser = new DOMParser();
      parser.setBaseURL(baseURL);
      parser.setPreserveWhitespace(true);
      parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", Boolean.FALSE);
      parser.parse(fis);
      // On success the stream is closed here and set to null, so the finally block does not close
      // it again. On any failure the finally block closes it and ignores close errors.
      fis.close();
      fis = null;

      doc = parser.getDocument();
    }
    finally {
      if (fis != null) {
        try {
          fis.close();
        }
        catch (Exception ex) {
          
        }
      }
    }
    
    return doc;
  }

  /**
   * Works as a small state machine over SAX events. mInside marks that the parse is within the
   * meta-info element, mCurPropName is the key whose text is being collected, and mIncXML marks
   * that nested tags should be copied as text.
   */
  private static class HCMExtContentHandler implements ContentHandler {
    private Locator mLocator;
    private final String ELM_KEY = "OraHCMExtMetaInfo";
    private StringBuilder mText = new StringBuilder();
    private SplitXMLFile.XPathManager mXMan = new SplitXMLFile.XPathManager();
    private Properties mProps = null;
    private String mCurPropName;
    private boolean mInside = false;
    /**
     * Counts every closed element. endElement checks it only while outside the meta-info element,
     * so the scan gives up after 100 closings there.
     */
    private int mElmCount = 0;
    private boolean mIncXML = false;
    
    @Override
    public void setDocumentLocator(Locator locator) {
      mLocator = locator;
    }
    
    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // The name is pushed before the path is read, so the path includes the current element.
      mXMan.add(qName);
 
      String fullXPathName = mXMan.getFullXPath();
      // Only the first meta-info element opens capture. Its path is recorded under ELM_KEY, so a
      // Properties object made here is never empty.
      if (mInside == false) {
        if (qName.equals(ELM_KEY)) {
          mInside = true;
          mProps = new Properties();
          mProps.setProperty(ELM_KEY, fullXPathName);          
        }
      }
      
      // Inside CONTROL_XML, nested start tags are copied as bare names; attributes are not kept.
      // The CONTROL_XML tag itself is not copied, because mIncXML is set only after this check and
      // the buffer is then cleared.
      if (mIncXML) {
        mText.append("<" + qName + ">");
      }
      
      // A match resets the buffer, so the value holds only the text that follows this element's
      // start tag.
      if (mInside) {
        for (int i = 0; i < sAllKeys.length; i++) {
          if (fullXPathName.endsWith(sAllKeys[i])) {
            mCurPropName = sAllKeys[i];
            mText.setLength(0);
            if (CONTROL_XML.equals(mCurPropName)) {
              mIncXML = true;
            }
            break;
          }
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

      // The path is read before the pop, so it still ends with the element being closed.
      String fullXPathName = mXMan.getFullXPath();
      
      mXMan.removeLast(qName); 
      
      // Closing the element being collected stores the buffered text and ends collection. mIncXML
      // is cleared before the tag-copy step below, so the closing CONTROL_XML tag is not added to
      // the value.
      if ((mCurPropName != null) && fullXPathName.endsWith(mCurPropName)) {
        String value = mText.toString();
        mText.setLength(0);
        mProps.setProperty(mCurPropName, value);
        mCurPropName = null;
        mIncXML = false;
      }
      
      if (mIncXML) {
        mText.append("</" + qName + ">");
      }
      
      // Parsing is stopped by throwing once the meta info element is complete
      if (mInside) {
        // Throwing is the way the parse is stopped early; loadHCMExtMetaInfo catches the exception
        // and reads getProperties.
        if (qName.equals(ELM_KEY)) {
          mInside = false;
          throw new SAXException("OraHCMExtMetaInfo successfully captured, stop parsing.");
        }
      }
      
      mElmCount++;
      if (mInside == false) {
        // The properties are replaced with an empty object, which tells the caller to return null
        // without logging.
        if (mElmCount > 100) {
          mProps = new Properties();
          throw new SAXException("OraHCMExtMetaInfo count limit reached, stop parsing.");
        }
      }      
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // The parser may deliver text in several chunks, so each chunk is appended rather than
      // assigned.
      if (mCurPropName != null) {
        mText.append(ch, start, length);
      }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      // Whitespace is kept as well, so values, including CONTROL_XML markup, come through
      // verbatim.
      if (mCurPropName != null) {
        mText.append(ch, start, length);
      }
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }
    
    public Properties getProperties() {
      return mProps;
    }
    
  }
  
  /**
   * Returns null if the file cannot be read or parsed, if it ends without the meta-info element
   * closing, or if the element limit is reached first. A SAXException thrown after capture began
   * still yields an object built from the partial properties.
   */
  public static OraHCMExtMetaInfo loadHCMExtMetaInfo(String fname) {
    OraHCMExtMetaInfo result = null;
    FileInputStream inStream = null;
    HCMExtContentHandler handler = new HCMExtContentHandler();
    
    Logger.log(handler, "loadHCMExtMetaInfo('" + fname + "') is called.", Logger.STATEMENT);

    try {
      inStream = new FileInputStream(fname);
      SAXParser parser = new SAXParser();
      parser.setXMLProperty("oracle.xml.parser.replaceIllegalChars", Boolean.TRUE);
      parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", Boolean.FALSE);
      parser.setContentHandler(handler);
      
      parser.parse(inStream);
    }
    catch (XMLParseException e) {
      Logger.log(e);
    }
    catch (SAXException e) {
      // The handler stops parsing by throwing; collect what it captured
      Properties props = handler.getProperties();
      // Null properties mean the handler never reached the meta-info element, so the exception is
      // a genuine parse error and is logged.
      if (props != null) {
        if (props.size() > 0) {
          result = new OraHCMExtMetaInfo();
          result.loadMetaInfoFromProps(props);
        }
      }
      else {
        Logger.log(e);
      }
    }
    catch (IOException e) {
      Logger.log(e);
    }
    finally {
      // The stream is closed on every path, and close errors are ignored.
      if (inStream != null) {
        try {
          inStream.close();
        }
        catch (Exception e) {}
      }
    }
    
    Logger.log("loadHCMExtMetaInfo('" + fname + "') completed with result=" + result + ".", Logger.STATEMENT);

    return result;
  }
}
