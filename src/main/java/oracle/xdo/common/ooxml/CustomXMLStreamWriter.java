/*
 * Copies one element and everything inside it from a StAX reader to a Writer as XML text.
 * writeNode drives the reader event by event and shares the reader and the open-tag flag with the
 * private helpers, so a start tag is left without its closing '>' until the next event shows
 * whether it has content. An element with no content is written as '<x/>'. Attribute values,
 * namespace URIs and text are escaped with XMLEscape.
 */
package oracle.xdo.common.ooxml;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.xdo.generator.util.XMLEscape;

/**
Copies an XML stream
*/
public class CustomXMLStreamWriter{

	private XMLStreamReader mIn;
	private Writer mOut;
	public CustomXMLStreamWriter(Writer out){
		mOut = out;
	}

	private void print(String s) throws IOException{
		mOut.write(s);
	}

	private static String qNameStr(QName q){
		String prefix = q.getPrefix();
		String lname = q.getLocalPart();
		// An empty prefix means an unqualified name, which is written without a colon.
		if(prefix.equals(""))return lname;
		return prefix + ":" + lname;
	}

	private boolean mIsStartElementOpen = false;

	private void openStartElement() throws IOException{
		QName qname = mIn.getName();
		print("<"+qNameStr(qname));
		mIsStartElementOpen = true;
		// attributes
		int count = mIn.getAttributeCount();
		for( int i=0; i<count; i++){
			String name = qNameStr(mIn.getAttributeName(i));
			String val = mIn.getAttributeValue(i);
			print(" "+ name + "=\"" + escape(val) + "\"");
		}
		// namespaces
		count = mIn.getNamespaceCount();
		// Namespace declarations are written after the attributes; a null prefix is the default
		// namespace and is written as a bare xmlns.
		for( int i=0; i<count; i++){
			String name = mIn.getNamespacePrefix(i);
			if(name==null){
				name = "xmlns";
			}else{
				name = "xmlns:"+name;
			}
			String val = mIn.getNamespaceURI(i);
			print(" "+ name + "=\"" + escape(val) + "\"");
		}		
	}
	
	private String escape(String val){
		return XMLEscape.escape(val);
	}

	private void closeStartElement() throws IOException{
		if(mIsStartElementOpen){
			print(">");
			mIsStartElementOpen = false;
		}
	}	
	
	private void printEndElement(int prevEvent) throws IOException{
		if(prevEvent==XMLStreamConstants.START_ELEMENT){
			print("/>");
		}else{
			QName qname = mIn.getName();
			print("</"+qNameStr(qname)+">");
		}
	}


	/**
	 * The reader must sit on the START_ELEMENT to copy, and it is left on that element's
	 * END_ELEMENT.
	 */
	public void writeNode(XMLStreamReader in)throws IOException, XMLStreamException{
		mIn = in;
		QName node_root = in.getName();
		openStartElement();
		int prevEvent = XMLStreamConstants.START_ELEMENT;
		QName qname = null;
		// Depth 0 is the root element; each nested start raises it, and each end lowers it after
		// the check.
		int depth = 0;
		while (mIn.hasNext())
		{
			int event = mIn.next();
			if(prevEvent==XMLStreamConstants.START_ELEMENT
			   &&
			   event != XMLStreamConstants.END_ELEMENT){
				closeStartElement();
			}
			switch (event)
			{
			case XMLStreamConstants.START_ELEMENT:
				openStartElement();
				depth++;
				break;
			case XMLStreamConstants.END_ELEMENT:
				printEndElement(prevEvent);
				qname = in.getName();
				// Stops at the end tag that closes the root element. Events other than elements and
				// characters are dropped.
				if(depth-- == 0) return;
				break;
			case XMLStreamConstants.CHARACTERS:
				String str = mIn.getText();
				print(escape(str));
				break;
			}
			prevEvent = event;
		}
	}
}
