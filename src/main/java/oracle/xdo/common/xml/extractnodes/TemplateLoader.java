/*
 * Gathers the data paths that a report template refers to and checks them against the paths
 * declared in a business-view XML. Business-view XML is streamed through a SAX handler that builds
 * slash-joined paths from nested "name" attributes. A layout.xml is streamed through a handler
 * that keeps the text of field elements, and XPT archives are searched for their layout.xml entry.
 * RTF templates become a temporary XSL file, which is parsed into a DOM; the expressions in
 * selected XSL attributes are then fed to one XPathExtractNodes per document. mergeXPaths resolves
 * partial template paths to full business-view paths. During SAX parsing, the handlers store the
 * parser's locator on the loader, and reportError reads it to log positions.
 */
package oracle.xdo.common.xml.extractnodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.common.util.Utils;
import oracle.xdo.common.xml.ManualImport;
import oracle.xdo.template.RTFProcessor;
import oracle.xdo.template.fo.util.Uri;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.SAXParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

// Template loader: parse different template types
public class TemplateLoader 
{
	//<xsl:value-of select="P_EMP_NO"/>
	//<xsl:value-of select="concat($PO,'-',$PartOfItem,'-',$ItemDesc)"/>
	static final String[][] ElmNameAttr = 
	{
		{"xsl:for-each","select"},
		{"xsl:for-each-group","select"},
		{"xsl:value-of","select"},
		{"xsl:copy-of","select"},
		{"xsl:variable","select"},
		{"xsl:template","match"},
		{"xsl:if","test"},
		{"xsl:when","test"}
	};
	/**
	 * Maps each XSL element name to the attribute that holds its expression, e.g. "xsl:if" to
	 * "test". It is built once when the class loads.
	 */
	static final HashMap<String,String> ElmNameAttrMap = createElmNameAttrMap(ElmNameAttr);

	private URL mBaseURL;
	Properties mProps;
	private Locator mLocator;
	XPathExtractNodes mXpathExtractNodes;
	/**
	 * Set to true by reportError; no method here clears it.
	 */
	private boolean mHasError = false;

	public TemplateLoader(Properties props, URL baseURL)
	{
		mProps = props;
		mBaseURL = baseURL;
		// With no base URL given, falls back to the URL for "." from Uri.createURL; if that
		// throws, mBaseURL stays null and is passed on that way to ManualImport.
		if (mBaseURL == null) {
			try {
				mBaseURL = Uri.createURL(".");
			} catch (IOException ioe) {
			}
		}
		// An empty Properties replaces null, so later getProperty and setConfig calls always have
		// an object.
		if (mProps == null) {
			mProps = new Properties();
		}
	}

	private static HashMap<String,String> createElmNameAttrMap(String[][] ElmNameAttr) {
		HashMap<String,String> result = new HashMap<String,String>(ElmNameAttr.length*2);
		for (int i=0; i < ElmNameAttr.length; i++) {
			result.put(ElmNameAttr[i][0], ElmNameAttr[i][1]);
		}
		return result;
	}

	private void reportError(int logLevel) {
		mHasError = true; // set error flag
		// report location
		if (mLocator != null) {
			Logger.log(this, "XML parsing error at lineNumber:  "+mLocator.getLineNumber()
						   + ", columnNumber: " + mLocator.getColumnNumber(), logLevel);
		}
	}
	// collect xpath without duplication
	private static class CollectXPATH {
		/**
		 * The value is the order in which the path was first added, so getXPaths can return the
		 * paths in that order.
		 */
		HashMap<String,Integer> mMap = new HashMap<String,Integer>();

		public CollectXPATH() {
		}
		public void addXPATH(String s) {
			// Repeats are ignored and keep their first index, so the indexes always run 0..size-1
			// with no gaps.
			if (!mMap.containsKey(s)) {
				Integer idx = new Integer(mMap.size()); 
				mMap.put(s, idx);
			}
		}
		public String[] getXPaths() {
			int lng = mMap.size();
			if (lng <= 0) {
				return new String[0];
			}
			String[] names = new String[lng];
			Iterator<String> mapIter = mMap.keySet().iterator();
			while (mapIter.hasNext()) {
				String key = mapIter.next();
				Integer idx = mMap.get(key);
				// Placing each key by its stored index undoes the hash iteration order; adding
				// "a","b","a" gives {a=0,b=1} and returns ["a","b"].
				names[idx.intValue()] = key;
			}
			return names;
		}
	}

	// SAX Error handler
	private static class TLErrorHandler implements ErrorHandler {
		TemplateLoader mOwner;

		public TLErrorHandler(TemplateLoader owner) {
			mOwner = owner;
		}
		/**
		 * None of these callbacks throws, so errors and warnings let the parse go on while still
		 * flagging the loader; the levels are 5 for error, 6 for fatal and 4 for warning.
		 */
		public void error(SAXParseException exception){
			mOwner.reportError(5);
			Logger.log(mOwner, exception, Logger.ERROR);
		}
		public void fatalError(SAXParseException exception){
			mOwner.reportError(6);
			Logger.log(mOwner, exception, Logger.UNEXPECTED);
		}
		public void warning(SAXParseException exception){
			mOwner.reportError(4);
			Logger.log(mOwner, exception, Logger.EXCEPTION);
		}
	}

	// SAX Business View Handler
	private static class BVContentHandler implements ContentHandler {
		TemplateLoader mOwner;
		/**
		 * A stack with one entry per open element, holding its "name" attribute or null, so that
		 * each endElement pop matches its start.
		 */
		ArrayList<String> mNames = new ArrayList<String>();
		CollectXPATH mXPaths = new CollectXPATH();

		/**
		 * Null and empty entries are skipped, so the stack [null,"HR","EMPNO"] gives "/HR/EMPNO".
		 */
		private String getFullName() {
			StringBuilder sb = new StringBuilder();
			for (int i=0; i < mNames.size(); i++) {
				String s = mNames.get(i);
				if (s != null && s.length() > 0) {
					sb.append('/').append(s);
				}
			}
			return sb.toString();
		}

		public BVContentHandler(TemplateLoader owner) {
			mOwner = owner;
		}

		@Override public void setDocumentLocator(Locator locator) {
			mOwner.mLocator = locator;
		}
		@Override public void startDocument() throws SAXException {
		}
		@Override public void endDocument() throws SAXException {
		}
		@Override public void startPrefixMapping(String prefix, String uri) throws SAXException {
		}
		@Override public void endPrefixMapping(String prefix) throws SAXException {
		}
		@Override public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			String name = atts.getValue("name");
			// The push happens for every element, even one without a name, so the stack stays in
			// step with the endElement pops.
			mNames.add(name);
			// Only "element" tags with a non-empty name add a path, but the path takes in every
			// named ancestor; <folder name="HR"><element name="EMPNO"/> yields "/HR/EMPNO".
			if ("element".equals(localName) && name != null && name.length()>0) {
				String fname = getFullName();
				mXPaths.addXPATH(fname);
			}
		}
		@Override public void endElement(String uri, String localName, String qName) throws SAXException {
			int idx = mNames.size();
			if (idx > 0) {
				mNames.remove(idx-1);
			}
		}
		@Override public void characters(char[] ch, int start, int length) throws SAXException {
		}
		@Override public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}
		@Override public void processingInstruction(String target, String data) throws SAXException {
		}
		@Override public void skippedEntity(String name) throws SAXException {
		}

		public String[] getResults() {
			return mXPaths.getXPaths();
		}
	} // class BVContentHandler


	// SAX XPT layout.xml content handler
	private static class XPTContentHandler implements ContentHandler {
		/**
		 * Local names of the elements whose text is recorded as a path.
		 */
		static final String[] ELM_NAMES = new String[] {"field", "DataTableField"};
		private TemplateLoader mOwner;
		StringBuilder mText = new StringBuilder(128);
		CollectXPATH mXPaths = new CollectXPATH();

		public XPTContentHandler(TemplateLoader owner) {
			this.mOwner = owner;
		}

		@Override public void setDocumentLocator(Locator locator) {
			mOwner.mLocator = locator;
		}
		@Override public void startDocument() throws SAXException {
		}
		@Override public void endDocument() throws SAXException {
		}
		@Override public void startPrefixMapping(String prefix, String uri) throws SAXException {
		}
		@Override public void endPrefixMapping(String prefix) throws SAXException {
		}
		@Override public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// The buffer is cleared at every start tag and end tag, so the recorded text is only
			// what follows the last tag; <field>A<b/>C</field> records "C".
			this.mText.setLength(0);
		}
		@Override public void endElement(String uri, String localName, String qName) throws SAXException {
			String txt = this.mText.toString();
			this.mText.setLength(0);
			// Empty text is skipped, but whitespace is not trimmed, so whitespace-only text of a
			// field is still recorded.
			if (txt == null || txt.length()<=0) {
				return ;
			}
			for (int i=0; i<ELM_NAMES.length; i++) {
				if (ELM_NAMES[i].equals(localName)) {
					mXPaths.addXPATH(txt);
				}
			}
		}
		@Override public void characters(char[] ch, int start, int length) throws SAXException {
			this.mText.append(ch, start, length);
		}
		@Override public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}
		@Override public void processingInstruction(String target, String data) throws SAXException {
		}
		@Override public void skippedEntity(String name) throws SAXException {
		}

		public String[] getResults() {
			return mXPaths.getXPaths();
		}
	} // XPT parser content handler

	// ************* Business View *************
	public String[] loadBusinessView(InputStream businessView) throws XDOException
	{
		String[] results = null;
		BVContentHandler bvCH = new BVContentHandler(this);
		try {
			SAXParser parser = new SAXParser();
			// Illegal characters are replaced instead of failing the parse, and entity references
			// are left unexpanded.
			parser.setXMLProperty("oracle.xml.parser.replaceIllegalChars",Boolean.TRUE);
			parser.setErrorHandler(new TLErrorHandler(this));
			parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef",Boolean.FALSE);
			parser.setContentHandler(bvCH);
			parser.parse(businessView);

			results = bvCH.getResults();
			// Cleared only after a successful parse, so that later reportError calls log no stale
			// position.
			mLocator = null;
		} catch (Exception e) {
			// Any failure flags the loader and is wrapped in an XDOException; no partial results
			// are returned.
			reportError(4);
			throw new XDOException(e);
		}

		return results;
	}

	// ************* RTF template: RTF -> XSL -> parse *************  

	String[] loadRTFTemplate(InputStream rtftemplate) throws XDOException 
	{	
		String[] result = null;
		String tmpdir = null;
		if (mProps != null) {
			// Without "system-temp-dir", null is passed to TmpFile.createTmpFile.
			tmpdir = mProps.getProperty("system-temp-dir");
		}

		File xslFile = null;
		OutputStream xslOutput = null;
		InputStream xslInput = null;
		try {
			xslFile = TmpFile.createTmpFile("ExtNodes", ".xsl", tmpdir);
			RTFProcessor rtfp = new RTFProcessor(rtftemplate);

			if (mProps != null) {
				rtfp.setConfig(mProps);
			}
			xslOutput = new FileOutputStream(xslFile);
			rtfp.setOutput(xslOutput);
			rtfp.process();
			// Closing the stream flushes the generated XSL before it is read back; setting it to
			// null keeps finally from closing it again.
			xslOutput.close(); // close it before using it.
			xslOutput = null;

			// parse xsl template file
			xslInput = new FileInputStream(xslFile);
			result = loadXSLTemplate(xslInput);
			// The file is closed before delete, since an open file may not be deletable on some
			// platforms.
			xslInput.close(); // close it before deleting it.
			xslInput = null;

			xslFile.delete();
			// Setting it to null stops the delete in finally from running again; on any failure,
			// finally removes the temporary file.
			xslFile = null;
		} catch (XDOException xdoe) {
			reportError(4);
			Logger.log(this, xdoe);
			// An XDOException is rethrown as is, and other exceptions are wrapped; both are
			// flagged and logged first.
			throw xdoe;
		} catch (Exception e) {
			reportError(4);
			Logger.log(this, e);
			throw new XDOException(e);
		} finally {
			Utils.safeClose(xslOutput);
			Utils.safeClose(xslInput);
			if (xslFile != null) {
				xslFile.delete();
			}
		}

		return result;
	}

	// ************* XPT template *************
	String[] loadXPTTemplate(InputStream xpttemplate) throws XDOException
	{
		String[] results = null;
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(xpttemplate);
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				// The whole entry name is compared, ignoring case, so a layout.xml inside a folder
				// is not matched; if no entry matches, null is returned.
				if ("layout.xml".equalsIgnoreCase(ze.getName())) {
					XPTParser xptp = new XPTParser();
					// zis is positioned at the entry's data, so the parser reads only that entry.
					results = xptp.parse(zis); // cannot close zis here
					break;
				}
			}
		} catch (Exception e) {
			reportError(4);
			throw new XDOException(e);
		} finally {
			// Closing the ZipInputStream also closes the caller's underlying stream.
			Utils.safeClose(zis);
		}

		return results;
	}

	String[] loadLayoutXML(InputStream layoutXML) throws XDOException
	{
		String[] results = null;
		XPTContentHandler xptCH = new XPTContentHandler(this);
		try {
			SAXParser parser = new SAXParser();
			// Whitespace is kept so that field text reaches XPTContentHandler unchanged.
			parser.setPreserveWhitespace(true);
			parser.setXMLProperty("oracle.xml.parser.replaceIllegalChars",Boolean.TRUE);
			parser.setErrorHandler(new TLErrorHandler(this));
			parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef",Boolean.FALSE);
			parser.setContentHandler(xptCH);
			parser.parse(layoutXML);

			results = xptCH.getResults();
			mLocator = null;
		} catch (Exception e) {
			reportError(4);
			throw new XDOException(e);
		}

		return results;
		
	}
	
	// ************* XSL template *************
	String[] loadXSLTemplate(InputStream xslTemplate) throws XDOException
	{
		String[] result = null;

		try {
			// A DOM is built because loadXSLDoc needs the whole Document for sub-template import
			// and the tree walk.
			DOMParser parser = new DOMParser();
			parser.setPreserveWhitespace(true);
			parser.setXMLProperty("oracle.xml.parser.replaceIllegalChars",Boolean.TRUE);
			parser.setErrorHandler(new TLErrorHandler(this));
			parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef",Boolean.FALSE);
			// parse input
			parser.parse(xslTemplate);
			Document doc = parser.getDocument();

			result = loadXSLDoc(doc);

		} catch (XDOException xdoe) {
			reportError(4);
			Logger.log(this, xdoe);
			throw xdoe;
		} catch(Exception e) {
			reportError(4);
			throw new XDOException(e);
		}

		return result;
	}

	/**
	 * Walks the tree depth-first, handling a node before its children.
	 */
	private void traverseNodes(Node node, int levelCount) {
		int ntype = node.getNodeType();
		if (ntype == Node.ELEMENT_NODE) {
			Element elem = (Element)node;
			String tagName = elem.getTagName();
			// The lookup uses the qualified tag name, so only the literal "xsl" prefix matches;
			// <xsl:if test="$x > 0"> gives the attribute "test".
			String attrName = ElmNameAttrMap.get(tagName);
			if (attrName != null && attrName.length()>0) {
				String attrValue = elem.getAttribute(attrName);
				// DOM getAttribute returns "" for an attribute that is absent, so the length check
				// skips elements that lack one.
				if (attrValue != null && attrValue.length()>0) {
					// parse XPath to walk through
					try {
						mXpathExtractNodes.parse(attrValue);
					} catch (Exception e) {
						Logger.log(this, "Parsing error in element='"+tagName
								+"' attribute='"+attrName
								+"' value='"+attrValue+"' ", Logger.EXCEPTION);
						Logger.log(this, e.getMessage(), Logger.ERROR);
					} catch (Error err) {
						Logger.log(this, "Parsing error in element='"+tagName
								+"' attribute='"+attrName
								+"' value='"+attrValue+"' ", Logger.EXCEPTION);
						Logger.log(this, err.getMessage(), Logger.ERROR);
					}
				}
			}	
		}
		// The walk recurses into every child of every node type, so deep nesting grows the Java
		// call stack.
		NodeList nodes = node.getChildNodes();
		int n = nodes.getLength();
		int levelCountChild = levelCount+1;
		for (int i=0; i<n; i++) {
			traverseNodes(nodes.item(i), levelCountChild);
		}
	}

	private String[] loadXSLDoc(Document doc) throws XDOException {
		// import sub-templates, then walk the XSL document tree
		mXpathExtractNodes = new XPathExtractNodes();
		ManualImport mi = new ManualImport(mProps,mBaseURL);
		// Imports run before the walk, and the returned count is only logged.
		int impCount = mi.doImport(doc);
		Logger.log(this,"Subtemplate import count="+impCount,Logger.STATEMENT);

		traverseNodes(doc,0);

		return mXpathExtractNodes.getNodeNames();
	}

	/**
	 * "/ROOT/a/b" gives "b", "b" gives "b", and a trailing slash as in "/ROOT/a/" gives "".
	 */
	static String getElementName(String xpath) {
		if (xpath == null) return null;
		int idx = xpath.lastIndexOf((int)'/');
		if (idx >= 0) {
			return xpath.substring(idx+1);
		} else {
			return xpath;
		}
	}

	// xpaths from template include partial xpath, e.g "/ROOT/a/b" may be just "b"
	String[] mergeXPaths(String[] fromTemplate, String[] fromBV) {
		CollectXPATH xpaths = new CollectXPATH();
		// If either list is null or empty, an empty array is returned and nothing is logged.
		if (fromBV == null || fromBV.length <=0 || fromTemplate == null || fromTemplate.length <= 0) {
			return new String[0];
		}

		int i=0,j=0;
		// Indexes business-view paths by their last step; several paths with the same last name
		// share one list.
		HashMap<String,ArrayList<String>> map = new HashMap<String,ArrayList<String>>(fromBV.length*2);
		ArrayList<String> list = null;
		String xpath = null;
		String ename = null;
		for (i=0;i<fromBV.length; i++) {
			xpath = fromBV[i];
			ename = getElementName(xpath);
			list = map.get(ename);
			if (list==null) {
				list = new ArrayList<String>(2);
				list.add(xpath);
				map.put(ename, list);
			} else {
				list.add(xpath);
			}
		}
		for (i=0; i< fromTemplate.length; i++) {
			String s = fromTemplate[i];
			ename = getElementName(s);
			list = map.get(ename);
			if (list == null) {
				// no element with that name in bv; check whether it is an inner step of some bv path
				boolean notFound = true;
				// Slashes are added at both ends so that a step matches whole; "a" becomes "/a/",
				// found in "/ROOT/a/b" but not in "/ROOT/ab/c". A match only stops the log message
				// and adds nothing to the result.
				String tmps = s.startsWith("/")?s:("/"+s);
				tmps = tmps.endsWith("/")?tmps:(tmps+"/");
				for (j=0; j<fromBV.length; j++) {
					if (fromBV[j].contains(tmps)) {
						notFound = false;
						break;
					}
				}
				if (notFound) { // log error message.
					Logger.log(this, "Element '"+s+"' is not in BusinessView.", Logger.EXCEPTION);
				}
			} else {
				boolean found = false;
				for (j=0;j<list.size(); j++) {
					xpath = list.get(j);
					// Every path with the same last step that ends with the template text is
					// added; "a/b" matches both "/ROOT/a/b" and "/X/a/b".
					if (xpath.endsWith(s)) {
						xpaths.addXPATH(xpath);
						found = true;
					}
				}
				if (found == false) { // no match
					Logger.log(this, "Partial XPATH '"+s+"' is not in BusinessView.", Logger.EXCEPTION);
				}
			}
		}

		// Holds only business-view paths that the template refers to, in first-match order.
		return xpaths.getXPaths();
	}
}
