package oracle.xdo.template.html.html2fo;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.html.parser.HTMLUtil;

/**
 * This class represents a formatting object (Area Tree object).
 */

public abstract class FormattingObject {
    /**
     * The name of the formatting object.
     */
    protected String mName;

    /**
     * Attribute of ID.
     */
    protected String mID;

    /**
     * Attribute of Class.
     */
    protected String mClass;

    /**
     * Attribute of Language
     */
    protected String mLang;

    /**
     * The list of attributes. The element of the list is either String or Hashtable. If the object is
     * String, it shows the property is simple property. Otherwise it is compound property and is
     * represented by a Hashtable which includes property and value.
     */
    protected Hashtable mAttrs = new Hashtable();

    /**
     * A list of contents. A content is either String for PCData or FormattingObject.
     */
    protected Vector mContents = new Vector();

    /**
     * Style sheet manager.
     */
    protected StyleSheetManager mStyleSheetManager;

    /**
     * Parent formatting object.
     */
    protected FormattingObject mParent;

    /**
     * Hashtable of style attributes for :before pseudo element.
     */
    protected Hashtable mBefore = new Hashtable();

    /**
     * Hashtable of style attributes for :after pseudo element.
     */
    protected Hashtable mAfter = new Hashtable();

    /**
     * Indicate whether the element is supported
     */
    protected boolean mSupported = true;

    /**
     * Indicate whether the element is supported in strict mode
     * in which the element and it's content is excluded from the
     * template.
     */
    protected boolean mSupportedInStrictMode = true;

    /**
     * Construct a formatting object with name.
     *
     * @param name The name of the formatting object.
     */
    protected FormattingObject(String name) {
        mName = name;
    }

    /**
     * Constructor.
     *
     * @param name The name of the formatting object.
     * @param attrs Hashtable of attributes of formatting object.
     * @param ssm Stylesheet manager.
     */
    protected FormattingObject(String name, Hashtable attrs, StyleSheetManager ssm) {
        mName = name;
        mStyleSheetManager = ssm;

        //get the id, class and lang
        mID = null;
        mClass = null;
        mLang = null;
        // The lookups below use putAll in sequence, so a later lookup overwrites an earlier one
        // for the same property: universal, then element, class, id, lang, attribute selectors,
        // and finally the inline style attribute wins.
        if (attrs.containsKey("id")) {
          mID = (String)attrs.get("id");
          // The id is also stored as an attribute through setAttribute so that it is written out
          // with the other attributes.
          setAttribute("id", mID);
        }
        if (attrs.containsKey("class")) mClass = (String)attrs.get("class");
        if (attrs.containsKey("lang")) mLang = (String)attrs.get("lang");

        //handle dir attribute:
        if (attrs.containsKey("dir")) {
            String val = (String)attrs.get("dir");
            if (val.equals("ltr")) {
                mAttrs.put("direction", "ltr");
                mAttrs.put("unicode-bidi", "embed");
            } else if (val.equals("rtl")) {
                mAttrs.put("direction", "rtl");
                mAttrs.put("unicode-bidi", "embed");
            }
        }

        //get all the style attributes
        mAttrs.putAll(ssm.getStyle("*")); //*{...}
        // The universal rule is applied before the element rule, so a property set in both takes
        // the value from the element rule.
        mAttrs.putAll(ssm.getStyle(name)); //<element>{...}

        if (mClass != null) {
            mAttrs.putAll(ssm.getStyle("."+mClass)); //.<class>{...}
            mAttrs.putAll(ssm.getStyle(name+"."+mClass)); //<element>.<class>{...}
        }

        if (mID != null) {
            mAttrs.putAll(ssm.getStyle("#"+mID)); //#<id>{...}
            mAttrs.putAll(ssm.getStyle(name+"#"+mID)); //<element>#<id>{...}
        }

        if (mLang != null) {
            mAttrs.putAll(ssm.getStyle(":lang("+mLang+")")); //:lang(<lang>){...}
            mAttrs.putAll(ssm.getStyle(name+":lang("+mLang+")")); //<element>:lang(<lang>){...}
        }

        //parse attributs
        Iterator iter = attrs.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            String value = (String)attrs.get(key);

            mAttrs.putAll(ssm.getStyle(name + "[" + key + "]")); // <element>[<attr>]{...}
            mAttrs.putAll(ssm.getStyle(name + "[" + key + "=\"" + value + "\"]")); // <element>[<attr>=<value>]{...}
        }

        //get styles of attribute "style"
        if (attrs.containsKey("style")) {
            String val = (String)attrs.get("style");
            Hashtable styles = ssm.parseStyle(val);
            mAttrs.putAll(styles);
        }

        //get style of :before and :after
        mBefore.putAll(ssm.getStyle(name+":before")); //<element>:before{...}
        mAfter.putAll(ssm.getStyle(name+":after")); //<element>:after{...}
        mBefore.putAll(ssm.getStyle("*:before")); //*:before{...}
        mAfter.putAll(ssm.getStyle("*:after")); //*:after{...}

        if (mClass != null) {
            mBefore.putAll(ssm.getStyle("."+mClass+":before")); //.<class>:before{}
            mAfter.putAll(ssm.getStyle("."+mClass+":after")); //.<class>:after{}
            mBefore.putAll(ssm.getStyle(name+"."+mClass+":before")); //<element>.<class>:before{}
            mAfter.putAll(ssm.getStyle(name+"."+mClass+":after")); //<element>.<class>:after{}
        }

        if (mID != null) {
            mBefore.putAll(ssm.getStyle("#"+mID+":before")); //#<id>:before{}
            mAfter.putAll(ssm.getStyle("#"+mID+":after")); //#<id>:after{}
            mBefore.putAll(ssm.getStyle(name+"#"+mID+":before")); //<element>#<id>:before{}
            mAfter.putAll(ssm.getStyle(name+"#"+mID+":after")); //<element>#<id>:after{}
        }

        // xml:lang goes through setAttribute, so it is stored only when its value is non-empty,
        // unlike lang, which only selects styles.
        if (attrs.containsKey("xml:lang")) {
            setAttribute("xml:lang", (String)attrs.get("xml:lang"));
        }

    }

    /**
     * Get the name of the formatting object.
     * @return The name of the formatting object.
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the value of given attribute.
     * @param name The name of the attribute.
     */
    public String getAttribute(String name) {
        // Compound entries stored as Hashtables (for example under ">", "+" or "*") are not plain
        // values, so null is returned for them.
        Object value = mAttrs.get(name);
        if (value instanceof String) return (String)value;
        return null;
    }

    /**
     * Set the value of shorthand properties or an attribute override existing entry.
     * @param name Name of the shorthand properties or the attribute.
     * @param value The value of the property(ies) or attribute.
     */
    public void setAttribute(String name, String value) {
        setAttribute(name, value, true);
    }

    /**
     * Set the value of shorthand properties or an attribute optionally override existing entry.
     * @param name The name of the shorthand properties or the attribute.
     * @param value The value of the property(ies) or attribute.
     * @param override If true, override existing value, otherwise keep existing value.
     */
    public void setAttribute(String name, String value, boolean override) {
        // Null or empty names and values are ignored silently; a shorthand such as "border" may
        // expand into several longhand keys, each checked against override separately.
        if (name != null && name.length() > 0 && value != null && value.length() > 0) {
            Hashtable expanded = StyleSheetManager.expandShorthandProperties(name, value);
            if (expanded != null && expanded.size() > 0) {
                Iterator iter = expanded.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    if (mAttrs.containsKey(key) && !override) continue;
                    mAttrs.put(key, expanded.get(key));
                }
            }
        }
    }

    /**
     * Set a group of shorthand properties or attributes. Override existing entry.
     * @param attrs The attributes.
     */
    public void setAttributes(Hashtable attrs) {
        setAttributes(attrs, true);
    }

    /**
     * Set a group of shorthand properties or attributes optionally override existing entry.
     * @param attrs The attributes.
     * @param override If true, override existing values, otherwise keep existing values.
     */
    public void setAttributes(Hashtable attrs, boolean override) {
        if (attrs != null) {
            Iterator iter = attrs.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                setAttribute(key, (String)attrs.get(key), override);
            }
        }
    }

   /**
    * Remove an attribute
    * @param name The attribute to remove.
    */
   public void removeAttribute(String name) {
      // Removing a missing name has no effect.
      if (mAttrs.containsKey(name)) {
         mAttrs.remove(name);
      }
   }

    /**
     * Add a content to the formatting object.

     * @param content String (PCData) or formatting object.
     */
    public void addContent(Object content) {
        if (content instanceof FormattingObject) {
            FormattingObject fo = (FormattingObject)content;
            fo.setParent(this);

            // The first-child rule applies only to the first content added, whether text or
            // object; if text came first, no later child gets it.
            if (mStyleSheetManager != null && mContents.size() == 0) {
                fo.setAttributes(mStyleSheetManager.getStyle(mName+":first-child"));
            }

            if (mContents.size() > 0) {
                Object lastObj = mContents.lastElement();
                if (lastObj != null && lastObj instanceof FormattingObject) {
                    // A "+" entry on the previous sibling holds adjacent-sibling styles keyed by
                    // element name; a matching entry is merged into the new child's attributes.
                    Hashtable styles = (Hashtable)((FormattingObject)lastObj).mAttrs.get("+");
                    if (styles != null && styles.containsKey(fo.getName())) {
                        fo.mAttrs.putAll((Hashtable)styles.get(fo.getName()));
                    }
                }
            }
        }

        // Text and objects share one list; order of addition is output order.
        mContents.add(content);
    }

    /**
     * Set the parent of the current formatting object.
     * @param obj The parent of the current formatting object.
     */
    protected void setParent(FormattingObject obj) {
        // Precondition: obj must not be null, since its attribute map is read at once.
        mParent = obj;

        //get styles from parent
        Hashtable styles = (Hashtable)mParent.mAttrs.get(">");
        if (styles != null && styles.containsKey(mName)) {
            mAttrs.putAll((Hashtable)styles.get(mName));
        }

        FormattingObject ancestor = mParent;
        // The walk goes from parent up to the root, so styles held by farther ancestors are merged
        // later and win over nearer ones.
        do {
            styles = (Hashtable)ancestor.mAttrs.get(mName);
            if (styles != null) mAttrs.putAll(styles);

            styles = (Hashtable)ancestor.mAttrs.get("*");
            if (styles != null && styles.containsKey(mName)) {
                mAttrs.putAll((Hashtable)styles.get(mName));
            }

            if (mClass != null) {
                styles = (Hashtable)ancestor.mAttrs.get("."+mClass);
                if (styles != null) mAttrs.putAll(styles);

                styles = (Hashtable)ancestor.mAttrs.get(mName+"."+mClass);
                if (styles != null) mAttrs.putAll(styles);
            }

            if (mID != null) {
                styles = (Hashtable)ancestor.mAttrs.get("#"+mID);
                if (styles != null) mAttrs.putAll(styles);

                styles = (Hashtable)ancestor.mAttrs.get(mName+"#"+mID);
                if (styles != null) mAttrs.putAll(styles);
            }

            //if parent does not have direct style, then get from ancestor
            ancestor = ancestor.getParent();
        } while (ancestor != null);

        //replace any property value that has a value of "inherit" with
        //the specified property value from the parents
        Iterator iter = mAttrs.keySet().iterator();
        while (iter.hasNext()) {
          String key = (String)iter.next();
          Object value = mAttrs.get(key);
          if (value instanceof String && "inherit".equals(value)) {
             FormattingObject parent = getParent();
             while (parent != null) {
                 String pvalue = parent.getAttribute(key);
                 if (pvalue != null && pvalue.length() > 0) {
                   mAttrs.put(key, pvalue);
                   break;
                 }
                 parent = parent.getParent();
             }
          }
      }
    }

    /**
     * Get the parent of the current formatting object.
     * @return The parent of the current formatting object.
     */
    public FormattingObject getParent() {
        return mParent;
    }

    /**
     * Get root of the formatting object.
     * @return The root of the formatting object.
     */
    public FormattingObject getRoot() {
        FormattingObject obj = this;
        FormattingObject parent = null;
        while ((parent = obj.getParent()) != null) obj = parent;
        return obj;
    }

    /**
     * Get block ancestor of the formatting object.
     * @return The ancestor of the formatting object.
     */
    public FormattingObject getCurrentBlock() {
        FormattingObject obj = this;
        // Returns null when no ancestor is a Block, TableCell or LI.
        while (!(obj instanceof Block) && !(obj instanceof TableCell) && !(obj instanceof LI)) {
            if ((obj = obj.getParent()) == null) break;
        }

        return obj;
    }

    /**
     * Get the next sibling of the formatting object.
     * @return The next sibling of the formatting object.
     */
    public Object getNextSibling() {
        if (mParent != null) {
            boolean next = false;
            for (int i = 0; i < mParent.mContents.size(); i++) {
                if (next) return mParent.mContents.elementAt(i);
                // Siblings are found with equals, so this object's first match in the parent's
                // list is used; for the last child the result is null.
                if (mParent.mContents.elementAt(i).equals(this)) {
                    next = true;
                }
            }
        }
        return null;
    }

    /**
     * Check if the formatting object is decendent of another formatting object.
     * @param name The name of the formatting object.
     * @return true if the formatting object is a decendent of another formatting object.
     */
    public boolean decendantOf(String name) {
        // Only ancestors are checked, never this object's own name.
        if (mParent != null) {
            if (mParent.getName().equals(name)) return true;
            return mParent.decendantOf(name);
        }
        return false;
    }

    /**
     * Check if the formatting object has text content.
     * @return true if the formatting object has text content.
     */
    public boolean hasTextContent () {
        for (int i = 0; i < mContents.size(); i++) {
            Object obj = mContents.elementAt(i);
            if (obj instanceof String) {
                return true;
            } else if (obj instanceof FormattingObject) {
                if (((FormattingObject)obj).hasTextContent()) return true;
            }
        }
        return false;
    }

    /**
     * Get the string representation of attributes such as
     * xml:lang="en" color="red"
     * @return The string representation of attributes or empty if no attributes.
     */
    public String getAttributesString() {
        return getAttributesString(mAttrs);
    }

    /**
     * Get the string representation of attributes. Fixed the value of font-size, color and font-weight.
     * @param attrs The attributes.
     * @return The string representation of attributes.
     */
    protected String getAttributesString(Hashtable attrs) {
        // This method writes the normalized font-size and font-weight back into the given map, so
        // it changes the attributes it formats.
        StringBuffer buf = new StringBuffer();

        //normalize and fix the value of font-size
        String fsize = (String)attrs.get("font-size");
        if (fsize != null && fsize.length() > 0) {
            // 12pt is the parent size used when no ancestor has a font-size.
            double dvalue = 12d;

            //get formatted number
            fsize = StyleSheetManager.convertFontSize(fsize);

            //handle relative font-size units
            if (fsize.endsWith("em") || fsize.endsWith("%")) {
                String pfsize = null;
                FormattingObject parent = this.mParent;
                while (parent != null) {
                    pfsize = parent.getAttribute("font-size");
                    if (pfsize != null && pfsize.length() > 0) break;
                    parent = parent.mParent;
                }

                // The relative size is resolved against the nearest ancestor's stored font-size,
                // which may itself still be relative if that ancestor has not been formatted yet.
                if (pfsize == null || pfsize.length() == 0) pfsize = dvalue + "pt";

                if (fsize.endsWith("em")) {
                    dvalue = (new Double(fsize.substring(0, fsize.length() - 2))).doubleValue();
                    dvalue = HTML2FOUtil.getPointValue(new Double(dvalue), "em", pfsize);
                    if (!Double.isNaN(dvalue)) {
                        fsize = dvalue + "pt";
                    }
                } else {
                    // Percentages may be fractional, such as "12.5%".
                    // Example: 150% of 10pt gives 15.0pt.
                    double percentage = (new Double(fsize.substring(0, fsize.length() - 1))).doubleValue();
                    dvalue = HTML2FOUtil.getPointValue(pfsize);
                    if (!Double.isNaN(dvalue)) {
                        fsize = dvalue * (percentage / 100d) + "pt";
                    }
                }
            } else {
                dvalue = HTML2FOUtil.getPointValue(fsize);
                if (!Double.isNaN(dvalue)) {
                    fsize = dvalue + "pt";
                }
            }

            //store the normalized font-size
            attrs.put("font-size", fsize);
        }

        //fix the font-weight if font-weight value is not known
        String fweight = (String)attrs.get("font-weight");
        // Any weight that is not normal, bold*, light* or numeric becomes normal.
        if (fweight != null && !"normal".equals(fweight) && !fweight.startsWith("bold") && !fweight.startsWith("light") && !HTML2FOUtil.isNumber(fweight)) {
            attrs.put("font-weight", "normal");
        }

        //get all the attributes
        Iterator iter = attrs.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            Object obj = attrs.get(key);
            if (obj instanceof String) {
                String value = (String)obj;
                // Double quotes become single quotes because every value is written inside
                // double-quoted XML attributes.
                if (value.contains("\"")) {
                    //replace " with ' of the value
                    value = value.replaceAll("\"", "'");
                }

                // Every key containing "color" (including border and background colors) is
                // matched; transparent ones are left out of the output.
                if (key.contains("color")) {
                    //do not output transparent
                    if ("transparent".equalsIgnoreCase(value)) continue;

                    //translate color to #hex value
                    String hexval = HTMLUtil.getColorValue(value);
                    if (hexval != null) {
                        value = hexval;
                    }
                } else if (!key.contains("font") && HTML2FOUtil.isLength(value)) {
                    String fontSize = (String)attrs.get("font-size");

                    //translate other values to pt
                    double ptval = HTML2FOUtil.getPointValue(value, fontSize);
                    if (!Double.isNaN(ptval)) {
                        value = ptval + "pt";
                    }
                }

                //append as value
                buf.append(" " + key + "=\"" + value + "\"");
            }
        }

        return buf.toString();
    }

    /**
     * Get string content of :before
     * @return The string content and formatted style attributes.
     */
    public String getBeforeContentString() {
        return getPseudoElementContentString(mBefore);
    }

    /**
     * Get string content of :after
     * @return The string content and formatted style attributes.
     */
    public String getAfterContentString() {
        return getPseudoElementContentString(mAfter);
    }

    /**
     * Get the string representation of pseudo element.
     * @param attrs Attributes of :before and :after.
     * @return The string representation of pseudo element.
     */
    protected String getPseudoElementContentString(Hashtable attrs) {
        StringBuffer buf = new StringBuffer();
        if (attrs.size() > 0) {
            // The content key is removed from the pseudo-element map itself, so a second call on
            // the same object produces no output.
            String content = (String)attrs.get("content");
            attrs.remove("content");

            if (content != null) {
                if (content.equals("open-quote")) {
                    String q = getAttribute("quotes");
                    content = "";
                    if (q != null && q.length() > 0) {
                        String values[] = StyleSheetManager.splitValues(q);
                        // The first token of quotes is the open quote; close-quote uses the second
                        // token, or the first if only one is given.
                        if (values.length > 0) {
                            content = values[0];
                        }
                    }
                } else if (content.equals("close-quote")) {
                    String q = getAttribute("quotes");
                    content = "";
                    if (q != null && q.length() > 0) {
                        String values[] = StyleSheetManager.splitValues(q);
                        if (values.length > 1) {
                            content = values[1];
                        } else if (values.length > 0) {
                            content = values[0];
                        }
                    }
                }

                // The url(...) text is copied into src as it stands.
                if (content.startsWith("url")) {
                    //reference the image as external graphic
                    buf.append("<fo:external-graphic");
                    buf.append(" src=\"" + content + "\"");
                    buf.append(getAttributesString(attrs));
                    buf.append("/>");
                } else if (content.length() > 0) {
                    // Only a value quoted at both ends has its outer quotes removed.
                    if (content.matches("'.*'|\".*\"")) {
                        //remove beginning and end quotes
                        content = content.substring(1, content.length() - 1);
                    }

                    buf.append("<fo:inline");
                    buf.append(getAttributesString(attrs));
                    buf.append(">");
                    buf.append(content);
                    buf.append("</fo:inline>");
                }
            }
        }

        return buf.toString();
    }

    /**
     * Get formatting object for element by name of the element.
     * @param elementName The name of the formatting object.
     * @param attrs The attributes.
     * @param ssm Stylesheet manager.
     */
    public static FormattingObject getFormattingObject(String elementName, Hashtable attrs, StyleSheetManager ssm) {
        FormattingObject obj = null;

        try {
        // The element name in upper case is used as a class name in this package, for example "hr"
        // loads HR; the class needs a public (Hashtable, StyleSheetManager) constructor.
        String className = elementName.toUpperCase();
        Class cls = Class.forName("oracle.xdo.template.html.html2fo." + className);
        Constructor cnst = cls.getConstructor(new Class[] {java.util.Hashtable.class, StyleSheetManager.class});
        if (cnst != null) {
            obj = (FormattingObject)cnst.newInstance(new Object[] {attrs, ssm});
        }
        } catch (Exception ex) {
        }

        if (obj != null) return obj;

        // Elements without their own class fall back to Inline or Block and are marked
        // unsupported.
        if (HTMLUtil.isInlineElement(elementName)) {
            obj = new Inline(elementName, attrs, ssm);
        } else {
            obj = new Block(elementName, attrs, ssm);
        }

        //set unsupported flag
        obj.mSupported = false;
        return obj;
    }
    
    @Override
    public abstract String toString();

    /**
     * Checks whether element is supported for conversion
     * based on mSupported and mSupportedInStrictMode
     * If "not supported" message is logged as well
     * 
     * @return false if the element's content is to be skipped, otherwise true.
     */
    protected boolean isSupported() {
        // Strict mode 2 drops the element with its content; mode 1 logs elements flagged only for
        // strict mode but keeps them; mode 0 logs only elements that are unsupported.
        if (!mSupported || !mSupportedInStrictMode) {
          
          String msg = null;          
          int strictMode = mStyleSheetManager.getStrictMode();
  
          if (!mSupported || strictMode >= StyleSheetManager.STRICT_MODE_WARNING)
            msg = "Element " + mName + " is not supported for HTML-FO conversion.";
  
          if (strictMode == StyleSheetManager.STRICT_MODE_ON)
          {
            Logger.log(msg + " The content enclosed between the start and end of the <"+mName +"> tag is ignored and not converted to FO.", Logger.ERROR);
            return false;
          }
          else
          if (msg != null)
          {
            Logger.log(msg, Logger.ERROR);
          }
        }
        
        return true;           
    }

}
