/*
 * Helpers for StAX readers. They collect the current element's namespace declarations and
 * attributes into a Properties, serialize an element's inner content back to XML text, and close a
 * reader and its stream while logging close failures rather than throwing them.
 */
package oracle.xdo.common.ooxml;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.xdo.common.log.Logger;
import oracle.xdo.generator.util.XMLEscape;

public class StAXUtil{

	/**
	 * Keys are 'xmlns', 'xmlns:p' or the qualified attribute name; a later entry with the same key
	 * replaces an earlier one.
	 */
	public static Properties getAttributes(XMLStreamReader reader){
		Properties props = new Properties();
		int count = reader.getNamespaceCount();
		// namespaces
		for( int i=0; i<count; i++){
			String name = reader.getNamespacePrefix(i);
			if(name==null){
				name = "xmlns";
			}else{
				name = "xmlns:"+name;
			}
			String val = reader.getNamespaceURI(i);
			props.put(name, val);
		}
		// attributes
		count = reader.getAttributeCount();
		for( int i=0; i<count; i++){
			String name = getQNameStr(reader.getAttributeName(i));
			String val = reader.getAttributeValue(i);
			props.put(name, val);
		}
		return props;
	}

	private static String getQNameStr(QName q){
		String prefix = q.getPrefix();
		String lname = q.getLocalPart();
		if(prefix.equals(""))return lname;
		return prefix + ":" + lname;
	}

	/**
	 * Either argument may be null, and the stream is closed even if closing the reader fails.
	 */
	public static void safeClose(XMLStreamReader reader, InputStream in){
		if(reader!=null){
			try{
				reader.close();
			}catch(Exception e){
				Logger.log(e);
			}
		}
		
		if(in!=null){
			try{
				in.close();
			}catch(Exception e){
				Logger.log(e);
			}			
		}	
	}


	/**
	Get contents of an element.
	Cursor points endElement.
	*/
	public static String getContentsAsString(XMLStreamReader reader)throws XMLStreamException{
		// The reader must start on the element's START_ELEMENT. For '<a><b>x</b></a>' it returns
		// '<b>x</b>', and it returns null if the stream ends before the matching end tag.
		String curName = getQNameStr(reader.getName());
		String name = null;
		StringBuffer contents = new StringBuffer();
		int depth = 0;
		while(reader.hasNext()){
			int eventType = reader.next();
			switch(eventType){
			case XMLStreamConstants.START_ELEMENT:
				{
					name = getQNameStr(reader.getName());
					Properties props = StAXUtil.getAttributes(reader);
					depth++;
					contents.append("<"+name);
					// Attributes come from a Properties, so they are written in hash order rather
					// than document order; empty elements get a separate end tag rather than '/>'.
					Iterator itr = props.keySet().iterator();
					while(itr.hasNext()){
						String key = (String)itr.next();
						String val = props.getProperty(key);
						contents.append(" "+key+"=\""+XMLEscape.escape(val)+"\"");
					}
					contents.append(">");			
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				name = getQNameStr(reader.getName());
				// Nesting depth is tracked, so a nested element with the same
				// name does not end the read early.
				if(depth==0 && name.equals(curName)){
					return contents.toString();
				}else{
					depth--;
					contents.append("</"+name+">");
				}
				break;
			case XMLStreamConstants.CHARACTERS:
				contents.append(XMLEscape.escape(reader.getText()));
				break;
			}
		}
		return null;
	}
}
