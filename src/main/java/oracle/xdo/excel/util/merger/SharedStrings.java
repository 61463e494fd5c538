/*
 * Reads a workbook's shared-string table into two parallel lists, indexed by the zero-based order
 * of the si items. For each item, the lists hold its text and whether it contained formatted runs.
 * Plain text is gathered from character events, each run's contents are wrapped in r tags, and
 * phonetic runs are left out. parse must be called before getString or isRichText.
 */
package oracle.xdo.excel.util.merger;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.ooxml.Part;
import oracle.xdo.common.ooxml.StAXUtil;

public class SharedStrings {
	/**
	 * Kept in step with mIsRichTexts: both lists gain one entry at each closing si, so index n in
	 * either list describes the same item.
	 */
	private ArrayList<String> mStrs = new ArrayList<String>();
	private ArrayList<Boolean> mIsRichTexts = new ArrayList<Boolean>();
	
	public SharedStrings() {
	}
	
	/**
	 * Parse errors are logged and thrown, so a merge does not go on with a partial table; the
	 * part is always closed.
	 */
	public void parse(Part sharedStrings) {
		try {
			XMLStreamReader reader = sharedStrings.getXMLStreamReader();
			parseSharedStrings(reader);
		} catch (Exception e) {
			Logger.log(e);
			throw new RuntimeException(e);
		} finally {
			sharedStrings.close();
		}
	}
	/**
	 * Keeps one buffer and flag for the current si; they are reset at each si start, so text
	 * cannot carry over from the previous item.
	 */
	private void parseSharedStrings(XMLStreamReader reader) throws XMLStreamException {
		StringBuffer buf = new StringBuffer();
		String qname = null;
		boolean isRichText = false;
		// phonetic runs are skipped
		boolean inRPh = false;
		while(reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("si")) {
					buf = new StringBuffer();
					isRichText = false;
				} else if (qname.equals("r")) {
					String r = StAXUtil.getContentsAsString(reader);
					// Runs are kept as markup so the caller can tell them apart; isRichText
					// reports which entries hold it.
					buf.append("<r>" + r + "</r>");
					isRichText = true;
				} else if (qname.equals("rPh")) {
					inRPh = true;
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				qname = reader.getName().getLocalPart();
				if (qname.equals("si")) {
					// Items are appended in document order, so the list position is the index that
					// cells use to refer to a string.
					mStrs.add(buf.toString());
					mIsRichTexts.add(Boolean.valueOf(isRichText));
				} else if (qname.equals("rPh")) {
					inRPh = false;
				}
				break;
			case XMLStreamConstants.CHARACTERS:
				// Text inside a phonetic run is dropped, so only the displayed text of the item is
				// kept.
				if (! inRPh) {
					String s = reader.getText();
					buf.append(s);
				}
				break;
			}
		}
	}
	public String getString(int id) {
		// An id outside 0 to size minus one throws IndexOutOfBoundsException from the list.
		return mStrs.get(id);
	}
	public boolean isRichText(int id) {
		return mIsRichTexts.get(id).booleanValue();
	}
}
