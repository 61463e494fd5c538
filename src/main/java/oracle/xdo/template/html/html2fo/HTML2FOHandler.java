/*
 * Converts a stream of HTML parser callbacks into an XSL-FO document written to a Writer.
 * Start-tag, simple-tag and text callbacks build a tree of FormattingObject nodes, with mCurObj
 * pointing at the innermost open one. End tags and implicit closings climb that tree, and when a
 * top-level block closes, its serialized form is written and mCurObj is cleared. The FO preamble
 * (page master, page sequence, flow and a wrapper block carrying body margins) is written lazily
 * before the first body content, so title, style, link, base and body attributes can shape it
 * first. Properties from setConfig control strict CSS mode, page size, orientation, margins,
 * body-only output and where external files are resolved.
 */
package oracle.xdo.template.html.html2fo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.html.XMLUtil;
import oracle.xdo.template.html.parser.HTMLConstants;
import oracle.xdo.template.html.parser.HTMLContentHandler;
import oracle.xdo.template.html.parser.HTMLUtil;

public class HTML2FOHandler implements HTMLContentHandler, HTMLConstants {

  /**
   * Configuration set by setConfig, or null for all defaults; setBaseURI writes a new
   * html2fo-base-filepath back into it.
   */
  private Properties mProps = null;
  private Writer mWriter = null;
  /**
   * Innermost open formatting object, or null when no block is open; its root is the top-level
   * block that writeCurrentBlock serializes.
   */
  private FormattingObject mCurObj = null;
  /**
   * Attributes of fo:simple-page-master, starting as Letter size and overridden from properties in
   * writeDocumentHeader.
   */
  private Hashtable<String, String> mPageMasterAttrs;
  /**
   * Attributes gathered for fo:region-body; writeDocumentHeader diverts any key starting with
   * "margin" to the wrapper fo:block instead.
   */
  private Hashtable<String, String> mBodyAttrs;
  /**
   * Attributes of fo:flow, such as direction from the html dir attribute and inherited text
   * properties taken from body.
   */
  private Hashtable<String, String> mFlowAttrs;
  private StyleSheetManager mStyleSheetManager = new StyleSheetManager();
  /**
   * False from a head start tag until the head end tag or a body or html start tag; while false,
   * no content is emitted and simple tags are handled as link or base only.
   */
  private boolean mInBody = true;
  /**
   * Name of the latest start or simple tag, cleared by every end tag; handleText uses it to send
   * style and title text elsewhere.
   */
  private String mLastTag;
  /**
   * Ensures the preamble is written once; each entry point that can emit content checks and sets
   * it.
   */
  private boolean mHeaderWritten = false;
  /**
   * Set when an opened object has white-space-treatment preserve, cleared when an end tag arrives
   * while the current object has it.
   */
  private boolean mPreserveWhitespace = false;
  /**
   * Escaped title text; it appears as fo:title only if it arrives before the header is written.
   */
  private String mTitle = null;
  /**
   * Tags whose content never becomes formatting objects; style text still reaches the style sheet
   * manager through mLastTag.
   */
  private static HashSet<String> mIgnoredTags;

  static {
    initStatic();
  }

  /**
   * Fills the shared ignored-tag set once, when the class is loaded.
   */
  private static synchronized void initStatic() {
    mIgnoredTags = new HashSet<String>();
    mIgnoredTags.add("script");
    mIgnoredTags.add("style");
  }

  /**
   * Output goes straight to the given writer; the shown code never flushes or closes it.
   */
  public HTML2FOHandler(Writer writer) {
    mWriter = writer;
    init();
  }

  private void init() {
    mPageMasterAttrs = new Hashtable<String, String>();
    mBodyAttrs = new Hashtable<String, String>();
    mFlowAttrs = new Hashtable<String, String>();

    // set default page-master attributes
    mPageMasterAttrs.put("page-height", "11in");  // Letter size
    mPageMasterAttrs.put("page-width", "8.5in");

    // set default body attributes
    mBodyAttrs.put("margin-top",    HTML2FOUtil.getPointValue("8px") + "pt");
    mBodyAttrs.put("margin-bottom", HTML2FOUtil.getPointValue("8px") + "pt");
    mBodyAttrs.put("margin-left",   HTML2FOUtil.getPointValue("8px") + "pt");
    mBodyAttrs.put("margin-right",  HTML2FOUtil.getPointValue("8px") + "pt");
  }

  /**
   * Must be called before parsing, since the header, style sheet loading and base paths all read
   * mProps. Only "true" and "warning" change strict mode; any other value leaves the manager's
   * mode as it was.
   */
  public void setConfig(Properties props) {
    mProps = props;
    if (mProps != null) {
      if ("true".equals(mProps.getProperty("html2fo-strict-mode"))) {
        mStyleSheetManager.setStrictMode(StyleSheetManager.STRICT_MODE_ON);
        Logger.log("strict-mode: true", Logger.STATEMENT);
      } else if ("warning".equals(mProps.getProperty("html2fo-strict-mode"))) {
        mStyleSheetManager.setStrictMode(StyleSheetManager.STRICT_MODE_WARNING);
        Logger.log("strict-mode: warning", Logger.STATEMENT);
      }
    }
  }

  /**
   * Comments are logged in debug mode and otherwise dropped; they never reach the output.
   */
  public void handleComment(char [] data, int pos)
  {
    if (Logger.isDebugMode()) {
      String comment = new String(data);
      Logger.log("comment: "+comment+", pos="+pos, Logger.STATEMENT);
    }
  }

  /**
   * Flushes whatever block is still open, then writes the header if no content did, so the
   * footer's closing tags always have matching opening tags.
   */
  public void handleEndDocument(int pos)
  {
    if (Logger.isDebugMode()) {
      Logger.log("endDocument: pos="+pos, Logger.STATEMENT);
    }

    if (mCurObj != null) {
      // Climbing to the root means nested elements left unclosed are written as part of their
      // top-level block.
      mCurObj = mCurObj.getRoot(); // the root must be a FormattingObject for enclosing block
      writeCurrentBlock();
    }

    if (!mHeaderWritten) {
      writeDocumentHeader();
      mHeaderWritten = true;
    }
    
    writeDocumentFooter();
  }

  /**
   * Closes the nearest open element of the same name by walking up from mCurObj, treating every
   * element passed over as implicitly closed. If no ancestor matches, the tag is ignored and
   * mCurObj is left as it was. After a match, the matched element's parent becomes current, or, if
   * it had none, the whole block is written and mCurObj becomes null.
   */
  public void handleEndTag(String tagname, int pos)
  {
    if (Logger.isDebugMode()) {
      Logger.log("endElement: name="+tagname+", pos="+pos, Logger.STATEMENT);
    }

    // in case entering no body block
    if (tagname.equals("head")) {
      // Leaving head turns output back on even when the document has no body tag.
      mInBody = true;
    }

    // Cleared so text after this end tag is not taken as style or title text.
    mLastTag = null;

    // End tags of ignored tags, and end tags arriving with no open block, change nothing further.
    if (mCurObj != null && !mIgnoredTags.contains(tagname)) {
      // end of white space preserved block
      if ("preserve".equals(mCurObj.getAttribute("white-space-treatment"))) {
        mPreserveWhitespace = false;
      }
      FormattingObject fo = mCurObj;
      // Example: with p holding b holding i and mCurObj at i, an end tag for b skips i with a log
      // entry, matches b, and leaves p as the current object.
      while (true) {
        if (tagname.equals(fo.getName())) {
          // found appropriate element to end
          break;
        } else {
          if (HTMLUtil.isEndTagOptional(fo.getName())) {
            // Implicit end of current block
            Logger.log("Implicit end of tag: name="+fo.getName()+", pos="+pos, Logger.STATEMENT);
          } else {
            // The current block of object does not have proper end tag
            // ex. div tag does not have end tag
            Logger.log("End of an element without end tag: name="+fo.getName()+", pos="+pos, Logger.ERROR);
          }

          FormattingObject parent = fo.getParent();
          if (parent != null) {
            fo = parent;
          } else {
            // End tags for body and html routinely arrive here while a block is still open, so
            // they are not reported; handleEndDocument writes that block later.
            if (!tagname.equals("body") && !tagname.equals("html")) {
              Logger.log("Ignored unexpected end tag: name="+tagname+", pos="+pos+", current object="+mCurObj.getName(), Logger.ERROR);
            }
            return;
          }
        }
      }
      // the element being ended becomes the current object
      mCurObj = fo;

      if (mCurObj != null && mCurObj.getParent() != null) {
        Logger.log("End of a child object: name="+mCurObj.getName()+", parent="+mCurObj.getParent().getName(), Logger.STATEMENT);
        mCurObj = mCurObj.getParent();
      } else {
        // end of outer block
        if (mCurObj != null) Logger.log("End of block: name="+mCurObj.getName(), Logger.STATEMENT);
        // Here mCurObj is the matched top-level element itself.
        writeCurrentBlock();
        mCurObj = null;
      }
    }
  }

  public void handleError(String message, int pos)
  {
    if (Logger.isDebugMode()) {
      Logger.log("error: message="+message+", pos="+pos, Logger.EXCEPTION);
    }
  }

  public void handleStartDocument()
  {
    if (Logger.isDebugMode()) {
      Logger.log("startDocument", Logger.STATEMENT);
    }
  }

  /**
   * head, body and html are structural and never become objects: head suspends output, body merges
   * its attributes, and html's dir becomes the flow direction. Any other tag in body that is not
   * ignored becomes a FormattingObject from the factory and is placed under the nearest open
   * element that accepts it, then becomes the current object.
   */
  public void handleStartTag(String tagname, Hashtable attrs, int pos)
  {
    if (Logger.isDebugMode()) {
      StringBuffer debugbuf = new StringBuffer("startElement: name="+tagname+", attrs=");
      Iterator iter = attrs.keySet().iterator();
      while (iter.hasNext()) {
        String key = (String) iter.next();
        String value = (String) attrs.get(key);
        debugbuf.append("["+key+"="+value+"]");
      }
      debugbuf.append(", pos="+pos);
      Logger.log(debugbuf.toString(), Logger.STATEMENT);
    }

    mLastTag = tagname;

    // Some elements are out of block
    if (tagname.equals("head")) {
      // Entering head starts with no open object and suppresses body output until head ends or
      // body or html starts.
      mCurObj = null;
      mInBody = false;
    } else if (tagname.equals("body")) {
      mInBody = true;
      // The header reads mBodyAttrs and mFlowAttrs, so body attributes only reach the output when
      // body starts before any content.
      parseBodyAttributes(attrs);
    } else if (tagname.equals("html")) {
      mInBody = true; // allow non body block
      if (attrs.containsKey("dir")) {
        mFlowAttrs.put("direction", (String) attrs.get("dir"));
      }
    } else {
      if (mInBody && !mIgnoredTags.contains(tagname)) {
        // Written lazily so head content such as title and style, and body attributes, are
        // gathered first.
        if (!mHeaderWritten) {
          writeDocumentHeader();
          mHeaderWritten = true;
        }

        // Create appropriate formatting object
        FormattingObject obj = FormattingObject.getFormattingObject(tagname, attrs, mStyleSheetManager);
        // Objects that refer to external files get the configured base URL or file path so
        // relative references resolve against it.
        if (obj instanceof ExternalFileReference) {
          setBasePath((ExternalFileReference) obj);
        }

        // If a current object (block) exists
        if (mCurObj != null) {
          // HTMLUtil.isChildElement decides whether the new tag may nest directly inside the
          // current element.
          if (!HTMLUtil.isChildElement(mCurObj.getName(), tagname)) {
            // If the new obj is out of the current block object
            FormattingObject parent = mCurObj.getParent();
            // Searches the ancestors for one that accepts the new tag; each ancestor passed over
            // is logged as implicitly closed.
            while (parent != null) {
              // Add the new object to the parent element
              if (HTMLUtil.isChildElement(parent.getName(), tagname)) {
                break; // found appropriate parent
              } else {
                // The element does not have closing tag, ex. td element
                Logger.log("Implicit end of current object: name="+parent.getName()+",pos="+pos+", next object="+tagname, Logger.ERROR);
                parent = parent.getParent();
              }
            }

            if (parent != null) {
              Logger.log("Appended to parent block: name="+obj.getName()+", parent="+parent.getName(), Logger.STATEMENT);
              parent.addContent(obj);
            } else {
              // The formatting object does not have end tag
              // Create a new block
              mCurObj = mCurObj.getRoot();
              // No ancestor accepts the tag, so the whole top-level block is written and the new
              // object starts a fresh one.
              Logger.log("End of current block: name="+mCurObj.getName(), Logger.STATEMENT);
              writeCurrentBlock();
              if (HTMLUtil.isInlineElement(tagname)) {
                Logger.log("Created a new paragraph and appended an inline object: name="+obj.getName(), Logger.STATEMENT);
                // An inline element cannot stand alone at top level, so it is wrapped in a new
                // paragraph that knows whether output is enclosed in a block.
                FormattingObject p = new P(mEnclosedInBlock);
                p.addContent(obj);
              } else {
                Logger.log("New block: name="+obj.getName(), Logger.STATEMENT);
              }
            }
          } else {
            // the new obj belongs to the current block
            Logger.log("Appended to current block: name="+obj.getName()+", parent="+mCurObj.getName(), Logger.STATEMENT);
            mCurObj.addContent(obj);
          }
        } else {
          // if there is no current block
          if (HTMLUtil.isInlineElement(tagname)) {
            FormattingObject p = new P(mEnclosedInBlock);
            // insert inline element into a new paragraph
            p.addContent(obj);
            Logger.log("Created a new paragraph and appended an inline object: name="+obj.getName(), Logger.STATEMENT);
          } else {
            Logger.log("New block: name="+obj.getName(), Logger.STATEMENT);
          }
        }

        // update the current object
        mCurObj = obj;
        // Set here and cleared again by handleEndTag.
        if ("preserve".equals(mCurObj.getAttribute("white-space-treatment"))) {
          mPreserveWhitespace = true;
        }
      }
    }
  }

  /**
   * Handles self-contained elements with the same placement search as start tags, but the new
   * object never becomes current: the container that received it stays or becomes current instead.
   * A block-level simple tag with no accepting container is written on its own at once. Outside
   * body, or for ignored tags, only link (external CSS) and base (base path) have an effect.
   */
  public void handleSimpleTag(String tagname, Hashtable attrs, int pos)
  {
    if (Logger.isDebugMode()) {
      StringBuffer debugbuf = new StringBuffer("simpleElement: name="+tagname+", attrs=");
      Iterator iter = attrs.keySet().iterator();
      while (iter.hasNext()) {
        String key = (String) iter.next();
        String value = (String) attrs.get(key);
        debugbuf.append("["+key+"="+value+"]");
      }
      debugbuf.append(", pos="+pos);
      Logger.log(debugbuf.toString(), Logger.STATEMENT);
    }

    mLastTag = tagname;

    if (mInBody && !mIgnoredTags.contains(tagname)) {
      if (!mHeaderWritten) {
        writeDocumentHeader();
        mHeaderWritten = true;
      }

      // process simple tags
      FormattingObject obj = FormattingObject.getFormattingObject(tagname, attrs, mStyleSheetManager);
      if (obj instanceof ExternalFileReference) {
        setBasePath((ExternalFileReference) obj);
      }

      if (mCurObj != null) {
        if (!HTMLUtil.isChildElement(mCurObj.getName(), tagname)) {
          // If obj is already out of the current object
          // terminate current object
          FormattingObject parent = mCurObj.getParent();
          while (parent != null) {
            // Add the new object to the parent element
            if (HTMLUtil.isChildElement(parent.getName(), tagname)) {
              break; // found appropriate parent
            } else {
              // The element does not have closing tag, ex. td element
              Logger.log("Implicit end of current object: name="+parent.getName()+",pos="+pos+", next object="+tagname, Logger.ERROR);
              parent = parent.getParent();
            }
          }

          if (parent != null) {
            // found parent
            parent.addContent(obj);
            Logger.log("Appended an empty element to parent block: name="+obj.getName()+", parent="+parent.getName(), Logger.STATEMENT);
            // Moving current up to the accepting ancestor closes every element passed over, since
            // the empty element cannot hold content itself.
            mCurObj = parent;
          } else {
            // The formatting object does not have end tag
            // Create a new block
            mCurObj = mCurObj.getRoot();
            Logger.log("End of current block: name="+mCurObj.getName(), Logger.STATEMENT);
            writeCurrentBlock();

            if (HTMLUtil.isInlineElement(tagname)) {
              Logger.log("Created a new paragraph and appended an inline object: name="+obj.getName(), Logger.STATEMENT);
              FormattingObject p = new P(mEnclosedInBlock);
              p.addContent(obj);
              // The new paragraph stays open so following text and inline content join it.
              mCurObj = p;
            } else {
              Logger.log("New empty block: name="+obj.getName(), Logger.STATEMENT);
              mCurObj = obj;
              // An empty block is written immediately and nothing remains open afterwards.
              writeCurrentBlock();
              mCurObj = null;
            }
          }
        } else {
          // If obj is part of current block
          // add obj to the block and keep
          mCurObj.addContent(obj);
          Logger.log("Appended an empty object to current block: name="+obj.getName()+", parent="+mCurObj.getName(), Logger.STATEMENT);
        }
      } else {
        // With nothing open, inline elements start a paragraph that stays open, while block
        // elements are written alone at once.
        if (HTMLUtil.isInlineElement(tagname)) {
          FormattingObject p = new P(mEnclosedInBlock);
          // If there is no block currently being processed
          // Create a new paragraph to contain the object
          p.addContent(obj);
          mCurObj = p;
          Logger.log("Created a new paragraph and appended an empty inline object: name="+obj.getName(), Logger.STATEMENT);
        } else {
          // otherwise considered as a block
          mCurObj = obj;
          Logger.log("An empty block: " + mCurObj.getName(), Logger.STATEMENT);
          writeCurrentBlock();
          mCurObj = null;
        }
      }
    } else {
      // Reached inside head or for ignored tags, so link and base only take effect in head.
      if ("link".equals(tagname)) {
        importExternalCSS(attrs);
      } else if ("base".equals(tagname)) {
        setBaseURI(attrs);
      }
    }
  }

  /**
   * Routes text by the last tag seen: style text goes to the style sheet manager, title text is
   * escaped into mTitle, and other text is escaped and appended to the current object. Because any
   * end tag clears mLastTag, text after a closing tag is treated as ordinary content. Text
   * following an ignored tag such as script is dropped.
   */
  public void handleText(char [] ch, int pos)
  {
    String value = new String(ch);

    if (Logger.isDebugMode()) {
      Logger.log("characters: "+value+", pos="+pos, Logger.STATEMENT);
    }

    if ("style".equals(mLastTag)) {
      mStyleSheetManager.addStyle(value);
    } else if ("title".equals(mLastTag)) {
      mTitle = XMLUtil.escape(value);
    } else {
      if (!mIgnoredTags.contains(mLastTag)) {
        try {
          // Stray text at top level gets its own paragraph, with the header written first just as
          // for elements.
          if (mInBody && mCurObj == null) {
            if (!mHeaderWritten) {
              writeDocumentHeader();
              mHeaderWritten = true;
            }
            Logger.log("Created new paragraph", Logger.EXCEPTION);
            mCurObj = new P(mEnclosedInBlock);
          }
          // Still null inside head, where text other than style or title text is dropped.
          if (mCurObj != null) {
            mCurObj.addContent(XMLUtil.escape(value));
          }
        } catch (Exception e) {
          // Failures are only logged and parsing carries on.
          Logger.log(e, Logger.EXCEPTION);
        }
      }
    }
  }

  /**
   * True while inside an element whose white-space-treatment attribute is preserve, as tracked by
   * the start and end tag handlers.
   */
  public boolean preserveWhitespace()
  {
    return mPreserveWhitespace;
  }

  /**
   * Serializes mCurObj with toString and writes it. It first climbs past inline elements still
   * open, logging each, so their enclosing block is written; if every ancestor is inline, mCurObj
   * itself is written. Write errors are only logged, and callers reset mCurObj afterwards.
   */
  private void writeCurrentBlock()
  {
    if (mCurObj != null) {
      // walk up past unclosed inline elements to the enclosing block
      FormattingObject obj = mCurObj;
      while (obj != null && HTMLUtil.isInlineElement(obj.getName())) {
        Logger.log("Element "+obj.getName()+" does not seem to be closed properly.", Logger.ERROR);
        obj = obj.getParent();
      }
      if (obj != null) mCurObj = obj;

      try {
        Logger.log("Writing current object: name="+mCurObj.getName(), Logger.STATEMENT);

        // In normal output each written block gets xml:space preserve and a trailing CRLF; in
        // enclosed mode blocks are written back to back unchanged.
        if (!mEnclosedInBlock) {
          // preserve white space
          mCurObj.setAttribute("xml:space", "preserve");
        }

        String content = mCurObj.toString();
        // An empty serialization writes nothing.
        if (content != null && content.length() > 0) {
          if (mEnclosedInBlock) {
            mWriter.write(content);
          } else {
            mWriter.write(content+"\r\n");
          }
        }
      } catch (Exception e) {
        Logger.log(e);
      }
    }
  }

  /**
   * Set only by writeDocumentHeader in body-only mode; since the header is always written before
   * any P is created, every P receives the final value.
   */
  private boolean mEnclosedInBlock = false;
  /**
   * Write the part of XSL-FO document that should be written before the body content.
   * The part contains preamble, fo:layout-master-set & fo:page-sequence elements.
   **/
  private void writeDocumentHeader()
  {
    // Body-only mode writes no preamble, and only this branch can turn enclosed mode on; callers
    // still mark the header as written.
    if (mProps != null && "true".equals(mProps.getProperty("html2fo-output-body-only"))) {
      if ("true".equals(mProps.getProperty("html2fo-enclosed-in-block"))) {
        // enclosed in blocks
        mEnclosedInBlock = true;
      }
      return;
    }
    
    try {
      if (mProps != null) {
        // override default settings if they are set in properties
        // First check the page size. If "A4", set A4 size explicitly.
        String pageSize  =  mProps.getProperty("html2fo-page-size");
        // A4 replaces the Letter default; any other page-size value keeps the current size.
        if ("a4".equalsIgnoreCase(pageSize)) {
          mPageMasterAttrs.put("page-height", "29.7cm");
          mPageMasterAttrs.put("page-width", "21cm");
        } 
        // Use custom width/height if both are provided; otherwise
        // swap width and height for landscape orientation.
        String customHeight = mProps.getProperty("html2fo-page-height");
        String customWidth = mProps.getProperty("html2fo-page-width");
        // Example: A4 with landscape and no custom size gives height 21cm and width 29.7cm. A
        // custom size needs both dimensions, then wins over A4 and disables the swap.
        if (customWidth != null && customHeight != null) {
          mPageMasterAttrs.put("page-height", customHeight);
          mPageMasterAttrs.put("page-width", customWidth);
        } else if ("landscape".equalsIgnoreCase(mProps.getProperty("html2fo-page-orientation"))) {
          String tmp = mPageMasterAttrs.get("page-height");
          mPageMasterAttrs.put("page-height", mPageMasterAttrs.get("page-width"));
          mPageMasterAttrs.put("page-width", tmp);
        }
        // Page margins go on simple-page-master, separate from the body margins placed on the
        // wrapper block.
        String customTopMargin = mProps.getProperty("html2fo-margin-top");
        if (customTopMargin != null) {
          mPageMasterAttrs.put("margin-top", customTopMargin);
        }
        String customBottomMargin = mProps.getProperty("html2fo-margin-bottom");
        if (customBottomMargin != null) {
          mPageMasterAttrs.put("margin-bottom", customBottomMargin);
        }
        String customLeftMargin = mProps.getProperty("html2fo-margin-left");
        if (customLeftMargin != null) {
          mPageMasterAttrs.put("margin-left", customLeftMargin);
        }
        String customRightMargin = mProps.getProperty("html2fo-margin-right");
        if (customRightMargin != null) {
          mPageMasterAttrs.put("margin-right", customRightMargin);
        }
      }

      // Collects the margin entries diverted from region-body for the wrapper fo:block.
      Hashtable<String, String> bodymargins = new Hashtable<String, String>();
      
      // write header
      mWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      mWriter.write("<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" xmlns:fox=\"http://xml.apache.org/fop/extensions\">\r\n");
      mWriter.write("<fo:layout-master-set>\r\n");
      mWriter.write("<fo:simple-page-master master-name=\"main\"");
      // Hashtable iteration order is unspecified, so attribute order in the output may vary
      // between runs.
      Iterator<String> iter = mPageMasterAttrs.keySet().iterator();
      while (iter.hasNext()) {
        String key = iter.next();
        String value = mPageMasterAttrs.get(key);
        mWriter.write(" "+key+"=\""+value+"\"");
      }
      mWriter.write(">\r\n");
      mWriter.write("<fo:region-body");

      iter = mBodyAttrs.keySet().iterator();
      while (iter.hasNext()) {
        String key = iter.next();
        String value = mBodyAttrs.get(key);

        if (key.startsWith("margin")) {
          // remember the margins will be immediate children of body block
          bodymargins.put(key, value);
          continue;
        }

        mWriter.write(" "+key+"=\""+XMLUtil.escape(value)+"\"");
      }
      mWriter.write("/>\r\n");
      mWriter.write("</fo:simple-page-master>\r\n");
      mWriter.write("</fo:layout-master-set>\r\n");
      mWriter.write("<fo:page-sequence master-reference=\"main\">\r\n");
      
      // write title if available
      if (mTitle != null) {
        // mTitle was already escaped in handleText.
        mWriter.write("<fo:title>"+mTitle+"</fo:title>\r\n");
      }

      mWriter.write("<fo:flow flow-name=\"xsl-region-body\"");
      Iterator<String> iter2 = mFlowAttrs.keySet().iterator();
      while (iter2.hasNext()) {
        String key = iter2.next();
        String value = XMLUtil.escape(mFlowAttrs.get(key));
        mWriter.write(" "+key+"=\""+value+"\"");
      }
      mWriter.write(">\r\n");

      // add dummy fo:block and set margin attributes of body element
      mWriter.write("<fo:block");
      Iterator<String> iter3 = bodymargins.keySet().iterator();
      while (iter3.hasNext()) {
        String key = iter3.next();
        String value = XMLUtil.escape(bodymargins.get(key));
        
        mWriter.write(" "+key+"=\""+value+"\"");
      }
      mWriter.write(">\r\n");
      
    } catch (Exception e) {
      Logger.log(e, Logger.EXCEPTION);
    }
  }

  /**
   * Closes the elements opened by writeDocumentHeader in reverse order, and writes nothing in
   * body-only mode to match it.
   */
  private void writeDocumentFooter()
  {
    if (mProps != null && "true".equals(mProps.getProperty("html2fo-output-body-only"))) {
      return;
    }
    
    try {
      mWriter.write("</fo:block>\r\n");  // for margin attributes
      mWriter.write("</fo:flow>\r\n");
      mWriter.write("</fo:page-sequence>\r\n");
      mWriter.write("</fo:root>\r\n");
    } catch (Exception e) {
      Logger.log(e, Logger.EXCEPTION);
    }

  }


  /**
   * Merges the stylesheet rule for body first and then the element's own attributes, so element
   * attributes win. Length values become points. Stylesheet background, border and margin keys go
   * to mBodyAttrs and other properties to mFlowAttrs so they apply to all flow content.
   * Presentational attributes map as background to a repeated background image, bgcolor to
   * background-color, link to the colour of the "a" rule, text to the flow colour, and style to
   * parsed inline CSS; others are ignored.
   */
  private void parseBodyAttributes(Hashtable elemAttrs)
  {
    String key;
    String value;
    double dval;

    // update from stylesheets first so that properties can be overwritten
    Hashtable ssAttrs = mStyleSheetManager.getStyle("body");
    // Only styles read before the body tag, from head style or link elements, can apply here.
    Iterator iter = ssAttrs.keySet().iterator();
    while (iter.hasNext()) {
      key = (String) iter.next();

      Object obj = ssAttrs.get(key);

      // Values that are not strings are skipped.
      if (obj instanceof String) {
        if (key.equals("font-size")) {
          // Font-size is converted first so that a keyword can become a length and then points.
          obj = StyleSheetManager.convertFontSize((String) obj);
        }
        value = (String) obj;

        if (HTML2FOUtil.isLength(value)) {
          // convert length values to points
          dval = HTML2FOUtil.getPointValue(value);
          if (dval != Double.NaN) {
            value = dval + "pt";
          }
        }
        
        if (key.startsWith("background") || key.startsWith("border") || key.startsWith("margin")) {
          mBodyAttrs.put(key, value);
        } else {
          mFlowAttrs.put(key, value);
        }
      }
    }

    iter = elemAttrs.keySet().iterator();
    while (iter.hasNext()) {
      key = (String) iter.next();
      value = (String) elemAttrs.get(key);

      if (HTML2FOUtil.isLength(value)) {
        // convert length values to points
        dval = HTML2FOUtil.getPointValue(value);
        if (dval != Double.NaN) {
          value = dval + "pt";
        }
      }

      if (key.equalsIgnoreCase("background")) {
        mBodyAttrs.put("background-image", value);
        mBodyAttrs.put("background-repeat", "repeat");
      } else if (key.equalsIgnoreCase("bgcolor")) {
        // Colour names are looked up lowercased to get a hex value; an unknown colour keeps its
        // original text.
        String hexval = HTMLUtil.getColorValue(value.toLowerCase());
        if (hexval != null) {
          value = hexval;
        }
        mBodyAttrs.put("background-color", value);
      } else if (key.equalsIgnoreCase("link")) {
        String hexval = HTMLUtil.getColorValue(value.toLowerCase());
        if (hexval != null) {
          value = hexval;
        }
        // The link colour becomes a rule for "a" in the style sheet manager, so it applies to
        // anchors created after this body tag.
        mStyleSheetManager.updateStyle("a", "color", value);
      } else if (key.equalsIgnoreCase("text")) {
        String hexval = HTMLUtil.getColorValue(value.toLowerCase());
        if (hexval != null) {
          value = hexval;
        }
        mFlowAttrs.put("color", value);
      } else if (key.equalsIgnoreCase("style")) {
        Hashtable styles = StyleSheetManager.parseStyle(value);
        Iterator siter = styles.keySet().iterator();
        while (siter.hasNext()) {
          String skey = (String) siter.next();
          String svalue = (String) styles.get(skey);

          // Inline style lengths are converted unconditionally; margin and background keys go to
          // body attributes, and everything else, border included, goes to the flow.
          if (HTML2FOUtil.isLength(svalue)) {
            // convert length values to points
            svalue = HTML2FOUtil.getPointValue(svalue) + "pt";
          }

          if (skey.startsWith("margin")) {
            mBodyAttrs.put(skey, svalue);
          } else if (skey.startsWith("background")) {
            mBodyAttrs.put(skey, svalue);
          } else {
            mFlowAttrs.put(skey, svalue);
          }
        }
      }
    }
  }
  
  /**
   * Loads a linked style sheet only when type contains "css" and href is present. With a base URL,
   * href is appended to it and must keep the base's protocol, host and port; otherwise href is
   * appended to the base file path and must stay inside that directory. Any failure is logged and
   * the sheet skipped; the stream is closed in every case.
   */
  private void importExternalCSS(Hashtable attrs)
  {
    String href = (String) attrs.get("href");
    String type = (String) attrs.get("type");
    String rel = (String) attrs.get("rel");

    if (type != null && type.indexOf("css") >= 0 && href != null) {
      String basePath = null;
      InputStream is = null;
      try {
        basePath = mProps.getProperty("html2fo-base-url");
        if (basePath != null) {
          URL url = new URL(basePath + href);
          URL base = new URL(basePath);
          if (!base.getProtocol().equalsIgnoreCase(url.getProtocol())
              || !base.getHost().equalsIgnoreCase(url.getHost())
              || base.getPort() != url.getPort()) {
            throw new IOException("style sheet location is outside of the base URL");
          }
          is = url.openStream();
        } else {
          basePath = mProps.getProperty("html2fo-base-filepath");
          File target = new File((basePath == null ? "" : basePath) + href);
          // With no base path, the canonical form of an empty path is the working directory, so
          // href must resolve inside it.
          File baseDir = (basePath == null || basePath.length() == 0) ? new File("") : new File(basePath);
          if (!isWithinDirectory(baseDir, target)) {
            throw new IOException("style sheet location is outside of the base path");
          }
          is = new FileInputStream(target);
        }
        
        mStyleSheetManager.readStyleSheet(is);

        // for logging
        Logger.log("Imported external style sheet : "+basePath+href, Logger.STATEMENT);
      } catch (Exception e) {
        Logger.log("Failed to load external CSS: href="+href+",basePath="+basePath+",error="+e.getMessage(), Logger.EXCEPTION);
      } finally {
        try { if (is != null) is.close(); } catch (Exception ignore) {} 
      }
    }
  }

  /**
   * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended so
   * that "/a/bc" does not count as inside "/a/b", while "/a/b" itself and "/a/b/c.css" do.
   */
  private static boolean isWithinDirectory(File base, File target) throws IOException
  {
    String b = base.getCanonicalPath();
    String t = target.getCanonicalPath();
    String prefix = b.endsWith(File.separator) ? b : b + File.separator;
    return t.equals(b) || t.startsWith(prefix);
  }

  /**
   * A configured base URL takes precedence over the base file path; with neither, or with no
   * configuration, the object is left unchanged.
   */
  private void setBasePath(ExternalFileReference obj)
  {
    if (mProps != null)	{
      String baseURL = mProps.getProperty("html2fo-base-url");
      if (baseURL != null) {
        obj.setBaseURL(baseURL);
      } else {
        String baseFilePath = mProps.getProperty("html2fo-base-filepath");
        if (baseFilePath != null) {
          obj.setBaseFilePath(baseFilePath);
        }
      }
    }
  }

  /**
   * Only when no base URL is configured: takes the directory part of the base tag's href and
   * appends it to the configured base file path, which it then replaces in mProps. Later link and
   * file references, and any further base tag, resolve against the new path. Example: href
   * "css/page.html" with base path "/docs/" sets "/docs/css/".
   */
  private void setBaseURI(Hashtable attrs)
  {
    String href = (String) attrs.get("href");
    if (href != null && mProps != null && !mProps.containsKey("html2fo-base-url")) {
      String baseURL = href.substring(0, href.lastIndexOf("/")+1);
      if (baseURL.endsWith("://")) {
        baseURL = href + "/";
      }
      // Without a configured base URL, files come only from the base file path: a relative base
      // inside it is resolved against it, and a base naming a scheme or host is not taken.
      String basePath = mProps.getProperty("html2fo-base-filepath", "");
      try {
        if (baseURL.indexOf(':') >= 0 || !isWithinDirectory(new File(basePath), new File(basePath + baseURL))) {
          throw new IOException("base location is outside of the base path");
        }
      } catch (IOException e) {
        Logger.log("Ignored base: href="+href+",basePath="+basePath+",error="+e.getMessage(), Logger.EXCEPTION);
        return;
      }
      // The caller's Properties object is changed here, so the new path outlives this handler.
      mProps.put("html2fo-base-filepath", basePath + baseURL);

      // for logging
      Logger.log("Base file path set to : "+basePath+baseURL, Logger.STATEMENT);

    }
  }
}
