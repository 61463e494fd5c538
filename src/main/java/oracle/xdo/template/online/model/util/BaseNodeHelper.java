package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.dom.XDOIMG;
import oracle.xdo.template.online.model.dom.XDOProperty;
import oracle.xdo.template.online.model.dom.XDORepeatWith;
import oracle.xdo.template.online.model.dom.XDOTextBox;
import oracle.xdo.template.online.model.fo.FoFlow;
import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xdo.template.online.model.shared.XDOColLabels;
import oracle.xdo.template.online.model.shared.XDODataValues;
import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.shared.XDORowLabels;
import oracle.xdo.template.online.model.xsl.XslForEach;
import oracle.xdo.template.online.model.xsl.XslForEachGroup;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLText;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base Element helper class. Provides common helper properties and functions
 * for all item layout elements, which include GR, LIST, CHART, TABLE, and 
 * CROSSTAB
 */
public abstract class BaseNodeHelper
{
  protected static Logger sLog = 
    XDOLoggerManager.getLogger(".online.model.util");

  protected IResultNodeFactory mXslNodeFactory = null;
  protected IResultNodeFactory mFoNodeFactory = null;
  protected IResultNodeFactory mSharedNodeFactory = null;

  String mCurrColor = null;

  private Map mParameterMap = null;
  protected Map<String, String> mFieldTypesMap = new HashMap<String, String>();

  protected String mNodeFilter = null;
  protected XDOElement mFilterElement = null;
  protected boolean mNeedBaseTuple = false;
  protected String mDateFormatMask = "MMM dd, yyyy";
  protected String mTimeFormatMask = "h:mm am/pm";

  protected String mDateFormatStyle = "ms";
  protected String mTimeFormatStyle = "ms";

  private List<String> colBindNameList = new ArrayList<String>();

  // Helper types
  public final static int CHART       = 100; // chart
  public final static int TABLE       = 110; // table
  public final static int CROSSTAB    = 120; // crosstab    
  public final static int LIST        = 130; // list
  public final static int TEXT_BOX    = 140; // text box
  public final static int GRID        = 160; // grid
  public final static int REPEATER    = 180; // repeater

  /**
   * 
   * @return
   */
  public XDOElement getFilterElement()
  {
    return mFilterElement;
  }

  /**
   * 
   * @param mFilterElement
   */
  public void setFilterElement(XDOElement mFilterElement)
  {
    this.mFilterElement = mFilterElement;
    if (mFilterElement != null)
    {
      mNeedBaseTuple = true;
    }
  }

  /**
   * Set up parameter map
   *
   * @param params Parameter map
   */
  protected void setParameterMap(Map params)
  {
    mParameterMap = params;
  }

  /**
   * Return parameter map
   *
   * @return Parameter map
   */
  public Map getParameterMap()
  {
    return mParameterMap;
  }

  /**
   * 
   * @param fieldTypes
   */
  public void setFieldTypeMap(Map<String, String> fieldTypes)
  {
    this.mFieldTypesMap = fieldTypes;
  }



  /** Return the field type map
   *
   * @return 
   */
  public Map<String, String> getFieldTypeMap() 
  {
    return mFieldTypesMap;
  }

  /**
   * Return the field (on condition etc) type based on the field data path 
   * reference.
   *
   * @param fieldPath
   * @return Data type for a database column
   */
  public String getFieldType(String fieldPath)
  {
    return mFieldTypesMap.get(fieldPath);
  }

  /**
   * Set up filter on column data
   *
   * @param filter Column data filter
   */
  public void setNodeFilter(String filter)
  {
    this.mNodeFilter = filter;
  }

  /**
   *
   * @return Node filter string
   */
  public String getNodeFilter()
  {
    return mNodeFilter;
  }

  /** Constructor
   *
   * @param xslNodeFactory
   */
  public BaseNodeHelper(IResultNodeFactory xslNodeFactory)
  {
    if (xslNodeFactory != null)
    {
      mXslNodeFactory = xslNodeFactory;
      XDOModelStateManager mdl = 
        ((XslNodeFactory)xslNodeFactory).getModelStateManager();
      mFoNodeFactory = mdl.getFoNodeFactory();
    }
    else
    {
      sLog.warning("No Factory is available for this node helper!");
    }
  }

  /**
   * Return the type of node helper
   *
   * @return Node helper type
   */
  public abstract int getHelperType();

  /**
   * Return the ending token in a path
   *
   * @param path Input path
   * @return String
   */
  public static String getPathEnd(String path)
  {
    // With no "/" in the path, lastIndexOf gives -1, so the whole string is returned. For "/a/b/c"
    // this gives "c".
    return path.substring(1 + path.lastIndexOf("/"));
  }

  /**
   * 
   * @param path
   * @return
   */
  public static String parentPath(String path)
  {
    // With no "/" in the path, lastIndexOf gives -1 and substring throws. For "/a/b/c" this gives
    // "/a/b".
    return path.substring(0, path.lastIndexOf("/"));
  }



  /**
   * Recursively deep clone xsl node
   *
   * @param node One xslt model element to be cloned
   * @return    XDOElement
   */
  public XDOElement deepCloneXslNode(XDOElement node)
  {
    if (node == null)
      return node;

    // Drops the first four characters of the node name, which assumes a three-letter prefix plus
    // colon such as "xsl:"; the rest is the local name given to the XSL factory.
    String name = node.getNodeName().substring(4);

    XDOElement current = mXslNodeFactory.createElement(name);

    if (node.hasChildNodes())
    {
      NodeList list = node.getChildNodes();
      String prefix;
      for (int j = 0; j < list.getLength(); ++j)
      {
        Node n = list.item(j);
        // Only children whose name starts with "xsl" are cloned, so text nodes and elements in
        // other namespaces are dropped from the copy. A node name shorter than three characters
        // would throw here.
        prefix = n.getNodeName().substring(0, 3); // Namespace prefix
        if (prefix.equals("xsl"))
        {
          XDOElement child = deepCloneXslNode((XDOElement)n);
          current.appendChild(child);
        }
      }
    }
    // Attributes are copied after the children are appended, so the clone's own attributes end up
    // on the new element whatever order the children are built in.
    copyAttributes(node, current); // Attributes + its own label!
    return current;
  }

  public IResultNodeFactory getXslNodeFactory()
  {
    return mXslNodeFactory;
  }

  /**
   * Return column label text value
   * @param elem Column Label element
   * @return    String
   */
  public String getElementLabel(XDOElement elem)
  {
    // Check and handle the label first
    String label = null;

    NodeList nodeList = elem.getChildNodes();
    int len = nodeList.getLength();
    Node node;
    for (int i = 0; i < len; ++i)
    {
      node = nodeList.item(i);
      if (node instanceof XDOElement)
      {
        // The scan stops at the first element child that is not a Property, so only a leading run
        // of Property children is searched. When "title" appears more than once, the last one in
        // that run wins.
        if (!((XDOElement)node).getTagName().equals("Property"))
          break;
        if (((XDOProperty)node).getAttribute("key").equals("title"))
          label = ((XDOProperty)node).getAttribute("value");
      }
    }
    return label;
  }

  /**
   * Copy node attributes
   *
   * @param srcNode Element whose attributes to be copied
   * @param tgtNode Element onto which attributes to be copied
   */
  public static void copyAttributes(XDOElement srcNode, XDOElement tgtNode)
  {
    // The attrs string is built up but never read; only setAttribute on the target has an effect.
    String attrs = " ";
    NamedNodeMap nl = srcNode.getAttributes();
    int len = nl.getLength();
    Attr at;
    for (int j=0; j<len; ++j)
    {
      at = (Attr)nl.item(j);
      if (at != null)
      {
        tgtNode.setAttribute(at.getName(), at.getValue());
        attrs = attrs + at.getName() + "=\"" + at.getValue() + "\" ";
      }
    }
  }

  /**
   * Return data format mask
   *
   * @return date format mask
   */
  public String getDateFormatMask()
  {
    return mDateFormatMask;
  }

  /**
   * Return tiem format mask
   *
   * @return Time format mask
   */
  public String getTimeFormatMask()
  {
    return mTimeFormatMask;
  }

  /**
   * Return data style name
   *
   * @return String
   */
  public String getDateFormatStyle()
  {
    return mDateFormatStyle;
  }

  /**
   * Return time style name
   *
   * @return String
   */
  public String getTimeFormatStyle()
  {
    return mTimeFormatStyle;
  }

  /**
   * Set date format style
   *
   * @param style String
   */
  public void setDateFormatStyle(String style)
  {
    this.mDateFormatStyle = style;
  }

  /**
   * Set time format style
   *
   * @param style String
   */
  public void setTimeFormatStyle(String style)
  {
    this.mTimeFormatStyle = style;
  }

  /**
   * Set date format mask
   *
   * @param dateFormatMask String
   */
  public void setDateFormatMask(String dateFormatMask)
  {
    this.mDateFormatMask = dateFormatMask;
  }

  /**
   * Set time mask
   *
   * @param timeFormatMask String
   */
  public void setTimeFormatMask(String timeFormatMask)
  {
    this.mTimeFormatMask = timeFormatMask;
  }

  /**
   * Copy node attributes
   *
   * @param srcNode
   * @param tgtNode
   * @param exclude
   */
  public static void copyAttributes(XDOElement srcNode, XDOElement tgtNode, 
                                    String exclude)
  {
    String attrs = " ";
    NamedNodeMap nl = srcNode.getAttributes();
    int len = nl.getLength();
    Attr at;
    for (int j=0; j<len; ++j)
    {
      at = (Attr)nl.item(j);
      // A null exclude copies nothing at all, not every attribute.
      if (at != null && exclude != null && !exclude.equals(at.getName()))
      {
         tgtNode.setAttribute(at.getName(), at.getValue());
        attrs = attrs + at.getName() + "=\"" + at.getValue() + "\" ";
      }
    }
  }

  /**
   * Get first child node of a specific name
   *
   * @param node
   * @param name
   * @return
   */
  public static Node getFirstChildByName(Node node, String name)
  {
    Node n = node.getFirstChild(); 
    Node result = null;
    while (n != null)
    {
      if (n.getNodeName().equals(name))
      {
        result = n;
        break;
      }
      n = n.getNextSibling();
    }
    return result;
  }

  /** Get value of a property specified with a key name within an Element
   *
   * @param node 
   * @param propertyKey
   * @return
   */
  public static String getPropertyValue(Element node, String propertyKey)
  {
    XMLElement element = (XMLElement) node;
    NodeList children  = element.getChildrenByTagName("Property"); // direct children
    int len = children.getLength();
    // getLength is called before the null test, so a null list would already have thrown on the
    // line above.
    if (children == null || len == 0)
    {
      sLog.warning("This element " + node.getTagName() + " has no properties.");
      // We may still be able to get value from "attribute" though!
      return null;
    }
    XDOProperty prop;

    String val = null;
    String s;
    for(int i = 0; i < len; i++)
    {
      prop = (XDOProperty)children.item(i);
      s = prop.getAttribute("key");
      // A key is matched only when it is non-empty and equal to the one asked for. The first match
      // wins and its value may be empty.
      if (s != null && s.length() > 0 && s.equals(propertyKey))
      { // Empty properties allowed
        val = prop.getAttribute("value");
        break;
      }
    }
    return val;
  }

  /** Return the document's root element (two roots are to be always avoided in
   * XSLT!).
   *
   * @param doc a DOM Document
   * @return The root element of a DOM Document.
   */
  public static XMLElement getDocumentElement(XMLDocument doc)
  {
    Node docElem = doc.getFirstChild(); // read it from "real" doc, of course!
    // Comments, processing instructions and other non-element siblings ahead of the root are
    // skipped. A document with no element child would end in a NullPointerException.
    while (!(docElem instanceof XMLElement))
    {
      docElem = docElem.getNextSibling();
    }
    return (XMLElement) docElem;
  }

  /** Get page head or footer height property value from page
   *
   * @param page Page object
   * @param headOrFooter "head" or "footer"
   * @return Height property value
   */
  public static String getPageHeadOrFooterHeightProperty(XDOElement page, 
                                                         String headOrFooter)
  {
    String height = null;
    NodeList lst = page.getChildrenByTagName(headOrFooter);
    if (lst != null && lst.getLength() > 0)
    {
      XDOElement elem = (XDOElement) lst.item(0);
      if (elem != null)
        height = getPropertyValue(elem, "height");
    }
    return height;
  }

  /** Collect basic data attributes and formattings
   *
   * @param srcNode
   * @return
   */
  public XDODataUtility getDataFormatAndAlignment(XDOElement srcNode)
  {
    XDODataUtility df = new XDODataUtility();

    NodeList properties = srcNode.getChildrenByTagName("Property");
    int len = properties.getLength();
    XDOProperty prop;
    String name;
    String val;
    String lname;
    for (int i = 0; i < len; i++)
    {
      prop = (XDOProperty)properties.item(i);
      name = prop.getAttribute("key");
      val = prop.getAttribute("value");
      // The key is classified by its sixth character: 'a' in "text-align", 't' in "formatType",
      // "formatStyle" and "formatMask". Keys of ten or more characters with another character
      // there fall through to the general branch.
      if (name.length() > 9 && 
          (name.charAt(5) == 'a' || name.charAt(5) == 't'))
      { // Text alignment or data format attribute
        // Text alignment does not need to be copied!
        if (name.charAt(0) == 't')
        {
          if (name.equals("text-align") && val != null && val.length() > 0)
            df.setTextAlighment(val);
        }
        else // format?
        { // Check all format attributes: style, mask, & type
          // Once a format property fails in setDataFormat (mask "text"), needFormat becomes false
          // and later format keys are ignored.
          if (df.needFormat())
          {
            if (name.substring(0, 6).equals("format"))
            {
              if (!setDataFormat(df, name, val))
                df.setNeedFormat(false);
            }
          }
        }
      }
      else
      {
        lname = name.toLowerCase();
        if ("function".equals(lname))
        {
          if (val != null && !val.equals("text"))
            df.setAggregateFunction(val);
        }
        else if ("label".equals(lname) || "text".equals(lname))
        {
          if (val != null && val.length() > 0)
            df.setTextLabel(val);
        }
        else
          df.addProperty(name, val);
      }
    }

    // Check whether data format is needed!
    if (df.getType() == null) // Unlikely
      df.setNeedFormat(false);
    return df;
  }

  public static XDODataUtility copyProperties(XDOElement srcNode, 
                                              XDOElement tgtNode)
  {
    NodeList properties = srcNode.getChildrenByTagName("Property");
    int len = properties.getLength();
    XDOProperty prop;
    String name;
    String val;
    Map<String, String> formatMap = new HashMap<String, String>();
    XDODataUtility df = new XDODataUtility();

    for (int i = 0; i < len; i++)
    {
      prop = (XDOProperty)properties.item(i);
      name = prop.getAttribute("key");
      val = prop.getAttribute("value");
      if (name.equalsIgnoreCase("label"))
      {
        df.setTextLabel(val);
      }
      else if (name.equalsIgnoreCase("formula"))
      {
        df.setFormula(val);
      }
      else if (name.length() > 5 && name.charAt(0) == 'f' && 
               name.substring(0, 6).equals("format"))
      { // save formatting properties
        formatMap.put(name, val);
      }
      else if (name != null && name.equals("url"))
      {
        if (val != null && val.length() > 0)
          df.setBasicLinkURL("url(" + val + ")");
      }
      else
      {
        if (name != null && name.equals("text-align"))
        {
          formatMap.put(name, val); // for the convenience of generalization
        }
        // Capture text property (only the table layout has such text?)
        if ("text".equals(name))
        {
          if (val != null && val.length() > 0)
            df.addProperty("label", val);
        }
        else
          df.addProperty(name, val);
        // label, function and text stay only on the utility. Every other unrecognised property,
        // text-align included, becomes an attribute of the target.
        if (!"label".equals(name) && !"function".equals(name) && 
            !"text".equals(name))
        {
          tgtNode.setAttribute(name, val); // Ignore function attr
        }
      }
    } // Processed all properties

    if (formatMap.size() > 0)
    {
      String align = formatMap.get("text-align");
      int fsz = formatMap.size();
      // An alignment of length two or less, such as "", is ignored. The fsz count is decremented
      // but never read afterwards.
      if (align != null && align.length() > 2)
      {
        df.setTextAlighment(align);
        fsz --;
      }
      String mask = formatMap.get("formatMask");
      // Without a non-empty formatMask, no formatting applies and any formatType or formatStyle is
      // left unset on the utility.
      if (mask == null || mask.length() == 0)
      {
        sLog.fine("No data formatting for this field!");
        df.setNeedFormat(false);
        return df;
      }
      Iterator it = formatMap.entrySet().iterator();
      String type = formatMap.get("formatType");
      String txt = "text";
      // A type or mask of "text" means raw output. Because HashMap order is not defined, a mask of
      // "text" may stop the loop before or after style and type are set.
      if (!txt.equals(type) && !txt.equals(mask))
      { // Format only if it is not a simple text!
        Map.Entry ent;
        String key;
        while (it.hasNext())
        {
          ent = (Map.Entry)it.next();
          key = (String)ent.getKey();
          val = (String)ent.getValue();
          if (key.equals("text-align"))
            continue;
          if (!setDataFormat(df, key, val))
          {
            sLog.info("Formatting is skipped if formatMask is text!");
            break;  // no regular formatting
          }
        }
      }
    }
    return df;
  }

  /** Set up data format
   *
   * @param df
   * @param name
   * @param val
   * @return
   */
  protected static boolean setDataFormat(XDODataUtility df, String name, 
                                         String val)
  {
    boolean bDataFormat = true;

    if (name.equals("formatStyle"))
    {
      df.setStyle(val);
    }
    else if (name.equals("formatType"))
    {
      df.setType(val);
    }
    else if (name.equals("formatMask"))
    {
      // A mask of "text" returns false and does not store the mask. Callers read this as "no
      // formatting". A null mask value would throw here.
      if (val.equals("text")) // not need data formatting!
      {
        bDataFormat = false;
      }
      else
        df.setMask(val);
    }
    else
    {
      sLog.warning("Not supported format property: " + name);
    }
    return bDataFormat;
  }

  /** Data formatting
   *
   * @param xslFactory
   * @param df
   * @param inline
   * @param leaf
   */
  protected static void dataFormatting(IResultNodeFactory xslFactory, 
                                       XDODataUtility df, Element inline, 
                                       XDOElement leaf)
  {
    // Only the "ms" and "oracle" styles with type "date" or "number" get wrapped in an XSL
    // variable. Every other case appends the leaf as it is.
    if (df.getStyle() == null)
    {
      sLog.warning("No format type is specified!");
      inline.appendChild(leaf);
    }
    else if (!df.getStyle().equals("ms") && !df.getStyle().equals("oracle"))
    {
      sLog.warning("Unsupported format type!");
      inline.appendChild(leaf);
    }
    else
    {
      String type = df.getType(); // date or number
      if (type == null || type.length() == 0)    // default type
        inline.appendChild(leaf);
      else if (type.equals("date") || type.equals("number"))
      {
        XDOElement variable = xslFactory.createElement("variable");
        // The value is always bound to $fv, so two formatted fields in the same scope would define
        // the same variable name.
        String fldVarName = "fv";
        String fldVar = "$" + fldVarName;
        variable.setAttribute("name", fldVarName); 
        variable.appendChild(leaf);

        XDOElement valOf = xslFactory.createElement("value-of");
        if (df.getStyle().equals("ms")) // Simple default format
        {
          String func = df.getFormula();
          String sel = "xdoxslt:ms_format_";
          if (type.equals("date"))
          {
            // A count over date fields yields a number, so it is formatted with the number
            // function and not converted to a string. For other date values, string($fv) is
            // passed.
            if (!"count".equals(func)) // Need string conversion!
              fldVar = "string(" + fldVar + ")";
            else // the result of count() is always a number
              type = "number";
          }
          // Builds a call such as xdoxslt:ms_format_date($_XDOXSLTCTX,string($fv), 'mask'). The
          // mask is quoted with single quotes as it stands.
          sel = sel + type + "($_XDOXSLTCTX," + fldVar +
            ", '" + df.getMask() + "')";
          valOf.setAttribute("select", sel);
        }
        else
        {
          String sel = fldVar;
          if (df.getStyle().equals("oracle")) // Supported Oracle format
          {
            sel = "xdoxslt:xdo_format_" + type + 
                    "($_XDOXSLTCTX," + fldVar + 
                    ", '" + df.getMask() + "')";
          }
          valOf.setAttribute("select", sel);
        }
        inline.appendChild(variable);
        inline.appendChild(valOf);
      }
      else
        inline.appendChild(leaf);
    }
  }

  /** Make FO data field block
   *
   * @param foFactory
   * @param factory
   * @param df
   * @param inline
   * @param path
   * @return
   */
  public static XDOElement makeFormattedFieldBlock(IResultNodeFactory foFactory,
                                                   IResultNodeFactory factory, 
                                                   XDODataUtility df,
                                                   Element inline, 
                                                   String path)
  {
    XDOElement block = foFactory.createElement("block");
    XslNodeFactory xslFactory = (XslNodeFactory)factory;
    XDOElement elm = xslFactory.createElementWithSelect("value-of", path);
    if (df != null && df.getStyle() != null)
    {
      dataFormatting(xslFactory, df, inline, elm);
    }
    else
    {
      inline.appendChild(elm); // Pure Data field value without data format
    }
    // A null df has no basic link to apply; the inline goes into the block as it is.
    if (df != null)
      df.applyBasicLink(xslFactory, block, inline, false);
    else
      block.appendChild(inline);
    return block;
  }

  /** Return the first value of a series
   *
   * @param absolutePath
   * @return
   */
  public static String bindFirstValue(String absolutePath)
  {
    String firstValue = absolutePath;
    if (absolutePath != null && absolutePath.startsWith("/"))
    {
      // Adds [1] to each ancestor step so only the first node of each is used. For example,
      // "/a/b/c" becomes "/a[1]/b[1]/c". Paths that do not start with "/" are returned unchanged.
      String[] tags = absolutePath.split("/");
      firstValue = "";
      for (int i=0; i<tags.length-1; i++)
      {
        if (tags[i].length() > 0)
          firstValue += "/" + tags[i] + "[1]";
      }
      firstValue += "/" + tags[tags.length-1];
    }
    return firstValue;
  }

  /** Make one Field in FO
   *
   * @param foFactory
   * @param factory
   * @param df
   * @param inline
   * @param path
   * @param parent
   * @param needBlock
   */
  public static void makeFormattedField(IResultNodeFactory foFactory,
                                        IResultNodeFactory factory,
                                        XDODataUtility df,
                                        XDOElement inline, 
                                        String path, XDOElement parent, 
                                        boolean needBlock)
  {
    XslNodeFactory xslFactory = (XslNodeFactory)factory;
    String fVal = df.makeFunctionSelect(path);
    /* Only the first value from a collection for any non-aggregation case */
    fVal = bindFirstValue(fVal);
    XDOElement elm = xslFactory.createElementWithSelect("value-of", fVal);
    XMLElement formulaNode = df.getFormulaNode();
    if (formulaNode != null)
    {
      XMLDocument doc = xslFactory.getDocumentNode(); 
      String ctxPath = df.getContextPath();
      String relPath = df.getRelativePath();
      if (ctxPath == null || relPath == null)
      {
        // When the formula has no explicit context, the parent of the field path serves as both
        // the context path and the relative path.
        ctxPath = path.substring(0, path.lastIndexOf("/"));
        relPath = ctxPath;
      }

      Element formulaExpr = 
        XDOFormulaHelper.evaluateFormulaExpression(doc, formulaNode, ctxPath, 
                                                   relPath, null);
      if (formulaExpr != null)
      {

        // The formula tree is stored in $exprVar and handed to the "evalExpr" template. The result
        // in $val then replaces the plain field value as what gets formatted.
        XslTemplateFactory tmplFac = new XslTemplateFactory(doc);
        Element exprVar = tmplFac.createVariable("exprVar");
        inline.appendChild(exprVar);
        exprVar.appendChild(formulaExpr);

        Element valVar = tmplFac.createVariable("val");
        Element callTemp = tmplFac.createCallTemplate("evalExpr");
        valVar.appendChild(callTemp);
        inline.appendChild(valVar);
        
        Element e = tmplFac.createWithParam("exprNode", "$exprVar/expr");
        callTemp.appendChild(e);

        elm = xslFactory.createElementWithSelect("value-of", "$val");
      }
      
      if (df != null && df.getStyle() != null)
      {
        dataFormatting(xslFactory, df, inline, elm);
      }
      else
      {
        inline.appendChild(elm); // Pure Data field value without data format
      }
    }
    else if (df != null && df.getStyle() != null)
    {
      dataFormatting(xslFactory, df, inline, elm);
    }
    else
    {
      inline.appendChild(elm); // Pure Data field value without data format
    }

    // Basic link 
    String urlVal = df.getBasicLinkURL();
    Element link = inline; 
    // When a URL is present, the inline is wrapped in an fo:basic-link, and the link rather than
    // the inline is what gets attached to the parent.
    if (urlVal != null && urlVal.length() > 0)
    {
      XDODocument doc = xslFactory.getDocumentNode();
      link = doc.createElement("fo:basic-link");
      link.setAttribute("external-destination", urlVal);
      link.appendChild(inline);
    }

    if (needBlock)
    {
      XDOElement block = foFactory.createElement("block");
      block.appendChild(link);
      parent.appendChild(block);
    }
    else
      parent.appendChild(link);
  }

  /** DPI conversion: Current ratio of screen pixels and PDF points!
   *
   * @param val Original value
   * @return new values
   */
  public static String dpiConversion(String val)
  {
    // The whole value is checked first. After that, only tokens ending in "px" are scaled, and
    // tokens are joined again with single spaces.
    String pattern = ".*[0-9\\.-]+\\s*px.*";
    if (val.matches(pattern)) // whether dpi conversion is needed!
    {
      // Screen pixels become 0.75 of their size. For example, "100px 20px" becomes "75.0px
      // 15.0px"; the float always prints with a decimal point.
      float f = 0.75f;
      StringBuffer newVal = new StringBuffer();
      String[] vals = val.split("\\s+");
      for (int i=0; i<vals.length; i++)
      {
        if (vals[i].matches("[0-9\\.-]+\\s*px$"))
        { // Need conversion!
          float number = Float.valueOf(vals[i].replaceAll("px$", ""));
          // A token such as "5-px" passes the regex but makes Float.valueOf throw
          // NumberFormatException.
          vals[i] = (number * f) + "px";
        }
        if (i != 0)
          newVal.append(" "); // separator!
        newVal.append(vals[i]);
      }
      val = newVal.toString();
    }          
    return val;
  }

  /** DPI conversion
   *
   * @param val Original value
   * @param scalor scale factor
   * @return new value
   */
  public static String dpiConversion(String val, double scalor)
  {
    String pattern = ".*[0-9\\.-]+\\s*px.*";
    if (val.matches(pattern)) // whether dpi conversion is needed!
    {
      StringBuffer newVal = new StringBuffer();
      String[] vals = val.split("\\s+");
      for (int i=0; i<vals.length; i++)
      {
        if (vals[i].matches("[0-9\\.-]+\\s*px$"))
        { // Need conversion!
          float number = Float.valueOf(vals[i].replaceAll("px$", ""));
          vals[i] = (number * scalor) + "px";
        }
        if (i != 0)
          newVal.append(" "); // separator!
        newVal.append(vals[i]);
      }
      val = newVal.toString();
    }          
    return val;
  }

  /** DPI conversion
   *
   * @param input Original value
   * @return new value
   */
  public static String chartSizeConversion(String input)
  {
    String strVal = dpiConversion(input);
    // The value is truncated at its first '.', dropping both the fraction and the unit. For
    // example, "200px" becomes "150.0px" and then "150". With no dot, the cut falls at the first
    // 'p'.
    int endInd = strVal.indexOf('.');
    if (endInd < 0)
    {
      sLog.warning("No decimal point for " + input + "!");
      endInd = strVal.indexOf('p');
    }
    // If there is neither a dot nor a 'p', the unconverted input is returned.
    if (endInd < 0)
      return input;
    return strVal.substring(0, endInd);
  }

  /** DPI conversion
   *
   * @param input Original value
   * @param scalor scale factor
   * @return new value
   */
  public static String chartSizeConversion(String input, double scalor)
  {
    String strVal = dpiConversion(input, scalor);
    int endInd = strVal.indexOf('.');
    if (endInd < 0)
    {
      sLog.warning("No decimal point for " + input + "!");
      endInd = strVal.indexOf('p');
    }
    if (endInd < 0)
      return input;
    return strVal.substring(0, endInd);
  }

  /** Return intersect path segment!
   *
   * @param p1 First path
   * @param p2 Second path
   * @return
   */
  public static String pathIntersect_bk(String p1, String p2)
  {
    String common = null;
    if (p1 != null && p2 != null)
    {
      int minLen = p1.length() < p2.length() ? p1.length() : p2.length();
      for (int j = 1; j < minLen; j++)
      {
        if (j != minLen - 1 && (p1.charAt(j) != '/' || p1.charAt(j) != '/'))
        {
          if (p1.charAt(j) != p2.charAt(j))
            break;
        }
        else
        {
          int index = j  == minLen - 1 ? j + 1 : j;
          common = p1.substring(0, index);
        }
      }
    } 
    return common;
  }

 
  /** Aggregate function name shall be mapped to its XSLT name!
   *
   * @param funcName
   * @param field
   * @param useCurrentGroup
   * @return
   */
  public String getFunction(String funcName, String field, 
                              boolean useCurrentGroup)
  {
    if (funcName == null)
      return null;
    // An empty function name means no aggregation, so the bare field is returned.
    if (funcName.length() == 0) // Item by item?
      return field;

    String arg = useCurrentGroup ? "current-group()/" + field : field;
    String func = "sum";

    if (funcName.equals("sum") || funcName.equals("count"))
    {
      func = funcName + "(" + arg + ")";
    }
    else if (funcName.equals("average"))  // still summation!
    {
      // An average is written as the sum divided by the count of the same node set. For example,
      // "average" on x gives "sum(x) div count(x)".
      func = "sum(" + arg + ") div count(" + arg + ")";
    }
    else
    {
      sLog.warning("No function name is speified, and defaulted to summation");
      // An unknown function name returns the bare word "sum", not an expression applied to the
      // argument.
      func = "sum";
    }

    return func;
  }

  /**
   * Add column binding name to list
   *
   * @param path
   */
  public void addColumnPath(String path)
  {
    colBindNameList.add(path);
  }

  /**
   * 
   * @param i
   * @return
   */
  public String getColumnPathAt(int i)
  {
    return colBindNameList.get(i);
  }

  /**
   * Return the number of columns!
   *
   * @return column number
   */
  public int getNumCols()
  {
    return colBindNameList.size();
  }


  /**
   * Return a list of non-trivial child nodes
   *
   * @param node XML element
   * @return
   */
  public List<Node> getAllNontrivialChildren(Element node)
  {
    List<Node> li = new ArrayList<Node>();

    NodeList nl = node.getChildNodes();
    int len = nl.getLength();
    for (int i = 0; i < len; i++)
    {
      if (!(nl.item(i) instanceof XMLText) && 
          !(nl.item(i) instanceof XDOProperty))
      {
        li.add(nl.item(i));
      }
    }
    return li;
  }

  /** Make crosstab cell if the inline element is not text!
   *
   * @param df
   * @param foFac
   * @param xslFac
   * @param th
   * @param inline
   * @param funcPath
   * @return
   */
  public static XDOElement makeCrosstabLoopCell(XDODataUtility df, 
                                                FoNodeFactory foFac,
                                                XslNodeFactory xslFac,
                                                CrosstabHelper th,
                                                XDOElement inline, 
                                                String funcPath)
  {
    XDOElement cell;
    // A df whose type is null throws here. Text-typed or null df values get a complex cell in
    // place of formatted output.
    if (df != null && !df.getType().equals("text")) 
    {
      cell = th.makeCell(foFac); 
      String func = inline.getAttribute("function");
      if (func != null && func.length() > 0)
        inline.removeAttribute("function");
      // A text-align found on the inline is moved to the cell and recorded for the labels.
      // Otherwise the data preference is used, which may be null.
      String txtAlign = inline.getAttribute("text-align"); // temporary capture!!
      if (txtAlign != null && txtAlign.length() > 0)
      {
        inline.removeAttribute("text-align");
        th.addLabelTextAlign(false, txtAlign); // add to vector
      }
      else
      {
        txtAlign = df.getTextAlighment(); // Get from data preferences
      }
      cell.setAttribute("text-align", txtAlign);
      boolean bNeedBlock = true;
      makeFormattedField(foFac, xslFac, df, inline, funcPath, 
                         cell, bNeedBlock);
    }
    else // text or default case
    {
      cell = th.makeComplexCell(foFac, xslFac, funcPath, false);
    }
    return cell;
  }

  /** Make last column cell
   *
   * @param df
   * @param foFac
   * @param xslFac
   * @param th
   * @param inline
   * @param funcPath
   * @return
   */
  public static XDOElement makeCrosstabLastColumnCell(XDODataUtility df, 
                                                      FoNodeFactory foFac,
                                                      XslNodeFactory xslFac,
                                                      CrosstabHelper th,
                                                      XDOElement inline, 
                                                      String funcPath)
  {
    XDOElement cell = null;
    if (df != null && !df.getType().equals("text")) 
    {
      cell = th.makeCell(foFac); 
      String txtAlign = df.getTextAlighment(); // Get from data preferences
      if (txtAlign != null && txtAlign.length() > 0)
      {
        cell.setAttribute("text-align", txtAlign);
        th.addLabelTextAlign(false, txtAlign); // add to vector for lable
      }
      boolean bNeedBlock = true;
      makeFormattedField(foFac, xslFac, df, inline, 
                         funcPath, cell, bNeedBlock);
    }
    else // text or default case
    {
      cell = th.makeComplexCell(foFac, xslFac, funcPath, false);
    }
    return cell;
  }

  /** Recursively check whether the element contains an XDOIMG descendant
   *
   * @param node
   * @return
   */
  private boolean evaluate(Element node)
  {
    NodeList nl = node.getChildNodes();
    Node child = null;
    boolean done = false;
    try
    {
      int len = nl.getLength();
      for (int i = 0; i < len; i++)
      {
        child = nl.item(i);     
        if (child.getNodeType() != Element.ELEMENT_NODE)
          continue;

        if (child instanceof XDOIMG) 
        {
          done = true;
          break;
        }
        done = evaluate((Element)child);        
        if (done)
          break;
      }
    }
    catch (Exception e) // For safety reason!
    {
      e.printStackTrace();
      sLog.severe("Evaluate element for XDOIMG failed!" + node.getNodeName());
    }
    return done;
  }

  /** Check whether this is page info text block with img (for page by page)
   *
   * @param textBox
   * @return
   */
  public boolean isPageInfoTextBox(XDOTextBox textBox)
  {
    return evaluate(textBox);
  }

  /** Collect specified properties. To be merged with the general version!
   *
   * @param srcNode
   * @param prpKeys
   * @return
   */
  public static XDODataUtility collectProperties(XDOElement srcNode, 
                                                 Set prpKeys)
  {
    NodeList properties = srcNode.getChildrenByTagName("Property");
    int len = properties.getLength();
    XDOProperty prop;
    String name;
    String val;
    Map<String, String> formatMap = new HashMap<String, String>();
    // An element with no Property children gives null rather than an empty utility.
    if (len <= 0)
      return null;
    XDODataUtility df = new XDODataUtility();

    for (int i = 0; i < len; i++)
    {
      prop = (XDOProperty)properties.item(i);
      name = prop.getAttribute("key");
      val = prop.getAttribute("value");
      if (prpKeys.contains(name))
      {
        // Only keys longer than seven characters that start with "format" count as format keys, so
        // all three format keys qualify.
        if (name.length() > 7 && name.substring(0, 6).equals("format"))
        { // save formatting properties
          formatMap.put(name, val);
        }
        else
        {
          if (name.equals("text-align")) // text alignment if any
            df.setTextAlighment(val);
          df.addProperty(name, val);
        }
      }
    }

    if (formatMap.size() > 0)
    {
      int fsz = formatMap.size();

      // Formatting is applied only when exactly formatStyle, formatType and formatMask are all
      // present. Any other count leaves the utility unformatted, apart from a warning.
      if (fsz != 3)
      {
        sLog.warning("The number of data formatting properties is not 3!");
      }
      else
      {
        Iterator it = formatMap.entrySet().iterator();
        // Use type as indication for no format case
        String type = formatMap.get("formatType");
        String mask = formatMap.get("formatMask");

        // No data formating case
        String txt = "text";
        if (txt.equals(type) || txt.equals(mask))
        {
          // Do nothing, but keep the process logic the same as others
        }
        else // Set formatting mask, style, and type
        {
          Map.Entry ent;
          String key;
          while (it.hasNext())
          {
            ent = (Map.Entry)it.next();
            key = (String)ent.getKey();
            val = (String)ent.getValue();
            if (key.equals("text-align"))
            {
              continue;
            }
            if (!setDataFormat(df, key, val))
            {
              // Ignore text type!
              df.setNeedFormat(false);
              break;
            }
          }
        }
      }
    }
    return df;
  }


  /** Check whether a matrix item is bound to data
   *
   * @param node
   * @return
   */
  public static boolean isValidMatrixItem(Node node)
  {
    if ((node instanceof XDORowLabels)
      || (node instanceof XDOColLabels)
      || (node instanceof XDODataValues)
      ) 
    {
      XDOElement elem = (XDOElement)node;
      if (!(node instanceof XDODataValues))
      {
        NodeList chds = elem.getChildrenByTagName("repeatWith");
        // Only the first repeatWith and its first binding are checked. The item counts as bound
        // when that binding has a non-empty select.
        if (chds != null && (chds.item(0) instanceof XDORepeatWith))
        {
          XMLElement elm = (XMLElement)(chds.item(0));
          NodeList bnds = elm.getChildrenByTagName("binding");
          if (bnds != null && bnds.getLength() > 0)
          {
            String fld = 
            ((XMLElement)(bnds.item(0))).getAttribute("select");
            if (fld != null && fld.length() > 0)
              return true;
          }
        }
      }
      else
      {
        NodeList chds = elem.getChildrenByTagName("RowData");
        
        if (chds != null && chds.getLength() > 0)
        {
          XDOElement rowData = (XDOElement)(chds.item(0));
          NodeList flds = rowData.getChildrenByTagName("Field");
          if (flds != null && flds.getLength() > 0)
          {
            String text = 
              ((XDOElement)(flds.item(0))).getText().trim();
            if (text != null && text.length() > 0)
              return true;

          }
        }
      }
    }

    return false;
  } // end of isValidMatrixItem(...)

  public static void applySelectedProperties(Set selected, XMLElement src, 
                                               XMLElement tgt)
  {
    NodeList prps = src.getChildrenByTagName("Property");
    if (prps != null && prps.getLength() > 0)
    {
      int len = prps.getLength();
      XDOProperty prop;
      String name;
      String val;
      for (int i = 0; i < len; ++i)
      {
        prop = (XDOProperty)prps.item(i);
        name = prop.getAttribute("key");
        val = prop.getAttribute("value");
        if (selected.contains(name))
        {
          tgt.setAttribute(name, val);
        }
      }
    }
  }

  /** To get XslForEach (Repeater) ancestor node, if exists, 
   * for a particular portlet (such as Table).
   *
   * @param elem
   * @return
   */
  public static XDOElement getParentRepeater(XDOElement elem)
  {
    if (elem == null)
      return null;
    while (!(elem instanceof XslForEach) && 
      !(elem instanceof XslForEachGroup))
    {
      // The climb stops at the FO flow, so a repeater is looked for only between the element and
      // its enclosing flow.
      if (elem instanceof FoFlow || elem == null) 
        return null;
      elem = (XDOElement)elem.getParentNode();
      if (elem == null)
        return null;
    }
    return elem;
  }


  /** Namespace verification
   *
   * @param doc
   */
  public static void printNamespace(XMLDocument doc)
  {
    if (doc == null)
      return;
    // The root is taken as the last child of the document, which assumes nothing such as a comment
    // follows the root element.
    XMLElement rootElem = (XMLElement)doc.getLastChild();

    NamedNodeMap attrs = rootElem.getAttributes();
    int len = attrs.getLength();
    
    for (int i = 0; i < len; i++)
    {
      System.out.println(attrs.item(i).getNodeName());
    }
  }

  /** Get friendly value list for filtering condition tag on runtime
   *
   * @param parent
   * @param listName
   * @param listItemName
   * @return
   */
  public static List<XMLElement> getElementList(XMLElement parent, 
                                                String listName, 
                                                String listItemName)
  {
    NodeList nodes = parent.getChildrenByTagName(listName);
    List<XMLElement> li = null;
    if (nodes != null && nodes.getLength() > 0)
    {
      XMLElement condFormat = (XMLElement)nodes.item(0);
      NodeList children = condFormat.getChildrenByTagName(listItemName);
      if (children != null && children.getLength() > 0)
      {
        int len = children.getLength();
        li = new ArrayList<XMLElement>();
        for (int i = 0; i < len; i++)
          li.add((XMLElement)children.item(i));
      }
    }
    return li;
  }

  /** Make the predicates for each condition
   *
   * @param fpath
   * @param operator
   * @param val
   * @param fieldTypes
   * @return
   */
  public static String makePredicate(String fpath, String operator, 
                                     XMLElement val, 
                                     Map<String, String> fieldTypes)
  {
    String valType = val.getAttribute("type");
    String rhs  = val.getText();
    if (rhs == null || rhs.length() == 0)
      return null;
    // Only the last step of the field path is used as the left side, so the predicate is evaluated
    // relative to the nodes being filtered.
    String lhs = getPathEnd(fpath);
    
    /** step one: get the datatype and the values! */
    String ty = fieldTypes.get(fpath);
  
    String predicate = "";
 
    if (!"literal".equals(valType))
    {
      rhs = getPathEnd(rhs); // Get the final field of ...
    }

    // For numeric fields the right side is wrapped in number() and is not quoted, even when it is
    // a literal. Non-numeric literals are single-quoted.
    if ("number".equals(ty))
    {
      rhs = "number(" + rhs + ")"; // Need conversion
    }
    else if ("literal".equals(valType))
    { 
      if ("date".equals(ty))
      {
        rhs = "'" + rhs + "'";
      }
      else // character & string
        rhs = "'" + rhs + "'";
    }

    // step two: Check operator type
    if (!operator.startsWith("less"))
      predicate = lhs + " " + XDOFilterHelper.getOpr(operator) + " " + rhs;
    else if ("less".equals(operator))
      predicate += rhs + " > " + lhs;
    else
      predicate += rhs + " >= " + lhs;

    return predicate;
  }

  /** Get node first layer filter string, excluding top_n!!!
   *
   * @param node
   * @param fieldTypes
   * @return
   */
  public static String getNodeFilterString(XDOElement node, 
                                           Map<String, String> fieldTypes)
  {
    String filterString = "";
    Map<String, String> filterMap = new HashMap<String, String>();
    /* Filters */
    List<XMLElement> flist = 
      getElementList(node, "filters", "filter");
    
    // Make predicate string for the container node filter element
    if(flist != null)
    {
      String topOrBottom = null;
      for (int j = 0; j < flist.size(); j++) 
      { // each filter item 
        XMLElement elem = flist.get(j);
          // all value items!
        String bindField = elem.getAttribute("field");
        String op = elem.getAttribute("operator");
        List<XMLElement> vlist = getElementList(elem, "values", "value");
        // A filter without any value is skipped.
        if (vlist == null)
          continue;
        XMLElement val = vlist.get(0);
        String filterValue = val.getText(); // more general!

        String ty = fieldTypes.get(bindField);
        if (("top_n".equals(op) || "bottom_n".equals(op)) && 
            filterValue != null  && filterValue.length() > 0) 
        { // Adjust sorting properties?
          // top_n and bottom_n become a position limit on the node after sorting by the field. For
          // example, 5 gives "5>=position()", with descending order for top_n. They do not become
          // a predicate string.
          topOrBottom = (filterValue + ">=position()");   // 1 ~ N
          if ("top_n".equals(op))
            node.setSortDirection("descending");
          else
            node.setSortDirection("ascending");

          node.setSortField(getPathEnd(bindField));
          node.setSortType(ty);
          node.setPredicate(topOrBottom);
        }
        else
        {
          String currentPredicate = 
            makeAggregatePredicate(vlist, fieldTypes, bindField, op);
          // A second filter on the same field is joined to the first with " and ". The HashMap
          // leaves the order of the fields' terms undefined.
          String prevPredicate = filterMap.get(bindField);
          if (prevPredicate != null)
            currentPredicate = prevPredicate + " and " + currentPredicate;
          filterMap.put(bindField, currentPredicate);
        }
      }
      // Dealing with multiple filter items
      if (filterMap.size() > 0)
      {
        boolean isFirst = true;
        for (Map.Entry<String, String> ent : filterMap.entrySet())
        {
          String pref = (isFirst ? "" : " and ");
          filterString = filterString + pref + ent.getValue();
          isFirst = false;
        }
      }
    }

    return filterString;
  }

  /** Attach condition rule properties to parent "when" element
   *
   * @param prptList
   * @param when
   * @param docNode
   */
  void attachProperties(NodeList prptList, XMLElement when, 
                               XMLDocument docNode)
  {
    if (prptList != null && prptList.getLength() > 0)
    {
      int len = prptList.getLength();
      XMLElement prop, pitem;
      for (int p = 0; p < len; p++)
      {
        pitem = (XMLElement)prptList.item(p);
        prop = (XMLElement)docNode.createElement("property");
        when.appendChild(prop);
        prop.setAttribute("name", pitem.getAttribute("key"));
        prop.setAttribute("value", pitem.getAttribute("value"));
      }
    }
  }

  /** Make aggregation rule
   *
   * @param vals
   * @param fieldTypes
   * @param fpath
   * @param op
   * @return
   */
  static String makeAggregatePredicate(List<XMLElement> vals, 
                                     Map<String, String> fieldTypes, 
                                     String fpath, String op)
  {
    String predicate = null;
    String pred1;
    String pred2;
    if (!"between".equals(op))
    {
      predicate = makePredicate(fpath, op,
                                        vals.get(0),
                                        fieldTypes);
    }
    else
    {
      XMLElement lhsElem = vals.get(0);
      XMLElement rhsElem = vals.get(1);
      // "between" yields "hi >= field and field >= lo", inclusive at both ends. If either value is
      // empty, only the other part is used.
      pred1 = makePredicate(fpath, "less_or_equal", rhsElem, fieldTypes);
      pred2 = makePredicate(fpath, "greater_or_equal", lhsElem, 
                            fieldTypes); //>lhs && <=rhs!
      if (pred1 == null)
        predicate = pred2;
      else if (pred2 == null)
        predicate = pred1;
      else
        predicate = pred1 + " and " + pred2; 
    }
    return predicate;
  } // End of makeAggregatePredicate(...)

  /** Make conditional formatting variabe
   *
   * @param node
   * @param fieldTypes
   * @return
   */
  public XMLElement makeConditionalFormattingVariable(XMLElement node, 
                      Map<String, String> fieldTypes)
  {
    XMLElement rvar = null;
    List<XMLElement> clist = getElementList(node, "conditionalFormatting", 
                                     "condition");
    if (clist != null && clist.size() > 0)
    {
      rvar = mXslNodeFactory.createElement("variable"); // String-based value
      rvar.setAttribute("name", "rowRuleSet");
      XMLElement choose = mXslNodeFactory.createElement("choose"); 
      rvar.appendChild(choose);
      int clistSize = clist.size();

      for (int k=0; k<clistSize; k++)
      { /** One variable (when) is made here */
        XMLElement cond = clist.get(k);
        List<XMLElement> vals = getElementList(cond, "values", "value");
        if (vals != null && vals.size() > 0)
        {
          String op = cond.getAttribute("operator");
        
          /* Apply predicate value for one aggregate function */
          String fpath = cond.getAttribute("field"); // DataObject path
        
          NodeList children = cond.getChildrenByTagName("Property");
        
          XMLElement when = mXslNodeFactory.createElement("when"); 
          /* get predicate for each condition with multiple values */
          String predicate = makeAggregatePredicate(vals, fieldTypes, 
                                             fpath, op);
          // A condition with an empty value produces no when element. An empty choose leaves the
          // variable with an empty string.
          if (predicate != null)
          {
            when.setAttribute("test", predicate);
            choose.appendChild(when);
            attachProperties(children, when, mXslNodeFactory.getDocumentNode());
          }
        }
      }
    } // valid size > 0 check
    return rvar;
  }

  /** Get data format info from a node
   *
   * @param srcNode
   * @return
   */
  public static XDODataUtility collectProperties(XDOElement srcNode)
  {
    NodeList properties = srcNode.getChildrenByTagName("Property");
    NodeList dflds = srcNode.getChildrenByTagName("Field");

    int len = properties.getLength();
    XDOProperty prop;
    String name;
    String val;
    Map<String, String> formatMap = new HashMap<String, String>();

    XDODataUtility df = new XDODataUtility();

    // Capture possible both text property and function
    XMLElement fld = dflds.getLength() > 0 ? (XMLElement) dflds.item(0) : null;
    String fldPath = fld == null ? "" : fld.getText();
    df.setFieldPath(fldPath);

    for (int i = 0; i < len; i++)
    {
      prop = (XDOProperty)properties.item(i);
      name = prop.getAttribute("key");
      val = prop.getAttribute("value");

      if (name.equalsIgnoreCase("label"))
      {
        df.setTextLabel(val);
      }
      else if (name.equalsIgnoreCase("formula"))
      {
        if (val != null && val.length() > 0)
          df.setFormula(val);
      }
      else if (name.length() > 5 && name.charAt(0) == 'f' && 
               name.substring(0, 6).equals("format"))
      { // save formatting properties
        formatMap.put(name, val);
      }
      else if (name != null && name.equals("url"))
      {
        if (val != null && val.length() > 0)
          df.setBasicLinkURL("url(" + val + ")");
      }
      else
      {
        if (name != null && name.equals("text-align"))
        {
          formatMap.put(name, val); // for the convenience of generalization
        }
        // Capture text property (only the table layout has such text?)
        if ("text".equals(name))
        {
          if (val != null && val.length() > 0)
            df.addProperty("label", val);
        }
        else
          df.addProperty(name, val); // Keep for further reference
      }
    } // Processed all properties

    if (formatMap.size() > 0)
    {
      String align = formatMap.get("text-align"); // Text alignment if any
      int fsz = formatMap.size();
      /* Text align property is not captured as a regula data format property */
      if (align != null && align.length() > 2)
      {
        df.setTextAlighment(align);
        fsz --;
      }

      // When text-align is the only format entry, the count drops to zero and formatting is turned
      // off.
      if (fsz < 1)
      {
        sLog.fine("No data formatting information is available!");
        df.setNeedFormat(false); // Nothing to be formated!
      }
      else
      {
        Iterator it = formatMap.entrySet().iterator();
        String type = formatMap.get("formatType");
        String mask = formatMap.get("formatMask");

        // No data formating case
        String txt = "text";
        if (txt.equals(type) || txt.equals(mask))
        {
          // Do nothing, but keep the process logic the same as others
        }
        else // Set formatting mask, style, and type
        {
          Map.Entry ent;
          String key;
          while (it.hasNext())
          {
            ent = (Map.Entry)it.next();
            key = (String)ent.getKey();
            val = (String)ent.getValue();
            if (key.equals("text-align"))
            {
              continue;
            }
            if (!setDataFormat(df, key, val))
            {
              sLog.info("Formatting is skipped if formatMask is text!");
              // Ignore this item!
              break;
            }
          }
        }
      }
    }
    return df;
  }

}
