package oracle.xdo.template.eft;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.xdo.template.eft.func.XSLFunction;
import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.util.ContextPool;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the XSL stylesheet that renders an EFT template as plain text; the constructor lays down
 * the header and message counters, and finalizeTemplate adds the shared trailing templates once
 * the body is parsed.
 */
public class EFTTemplate extends FOTemplate
  implements EFTTextTokenTypes
{
  /**
   * Flat list of prefix/URI pairs read two at a time by addNamespaces; an even length is required,
   * or the last prefix reads past the end of the array.
   */
  public static final String NAMESPACES[] = {
      "OutBoundPayments", "http://xmlns.oracle.com/iby/EFTTemplateSample",
      "General", "http://xmlns.oracle.com/iby",
      "Address", "http://xmlns.oracle.com/iby/address",
      "PaymentsCommon", "http://xmlns.oracle.com/iby/PaymentsCommon", 
      EFT_NAMESPACE,"http://xmlns.oracle.com/iby/xdoeft"
  };

  // elements to hold EFT specific compiled information
  protected Element mOutput;
  protected Element mCounterTemplate;
  protected Element mVarElement;
  protected boolean mSpecialCharacter;

  /**
   * Builds the base EFT stylesheet.
   */
  public EFTTemplate()
  {
    // The base "/" template must exist first, because createEFTHeader inserts before mXslTemplate
    // and appends into it.
    createXSL("/", false);
    // Create and initialize structural elements and nodes
    createEFTHeader();
    // Add namespace definitions
    addNamespaces(NAMESPACES);
    // Add code to generate message length
    addMessageLengthCounter();
    
    // Reset here; createNewRecordTemplate sets it only while building the record break variable
    // and clears it again afterwards.
    this.mSpecialCharacter = false;
  }

  /**
   * Returns the xsl:output element.
   */
  public Element getOutputElement()
  {
    return mOutput;
  }

  /**
   * Returns the record counter template that is used for resetting the record
   * counter.
   */
  public Element getRecordCounterTemplate()
  {
    return mCounterTemplate;
  }

  /**
   * Builds the finalization sequence for the resulting EFT XSL.
   */
  public void finalizeTemplate()
  {
    // shared section for fixed position and delimited formats
    createNewRecordTemplate();
    // Must run after createNewRecordTemplate, since both rely on the global settings table, and
    // insertBefore keeps decimal-format ahead of the main template.
    createDecimalFormat();
    // Must follow createNewRecordTemplate: the block filler copies the RECORDBREAK value found in
    // the _RECORDBREAK template, and without it the copied select is empty.
    createBlockFillerTemplate();
    // Add any additional namespaces from user extensions
    createAdditionalNamespaces();
  }

  /**
   * Value-of elements carrying the message length marker get the marker
   * value as their select attribute, and the marker is removed.
   */
  void removeMessageLengthCalls()
  {
    // The returned NodeList is live, but only attributes change here, so the cached length stays
    // valid across the loop.
    NodeList nl = this.mDocument.getElementsByTagName("xsl:value-of");
    for ( int l  = nl.getLength(), i = 0; i < l; i++ )
    {
      Element valueof = (Element) nl.item(i);
      String ml = valueof.getAttribute(ATTR_MESSAGE_LENGTH_MARKER);
      // getAttribute returns an empty string when the attribute is absent, so only marked elements
      // are rewritten.
      if ( ml.length() > 0 )
      {
        valueof.setAttribute("select", ml);
        valueof.removeAttribute(ATTR_MESSAGE_LENGTH_MARKER);
      }
    }
  }

  /**
   * Adds namespaces added by user extensions to the root.
   */
  protected void createAdditionalNamespaces()
  {
    // Assumes the context pool already holds a Hashtable under ADDITIONAL_NAMESPACES; if it is
    // missing, ht.size() throws.
    Hashtable ht =
        (Hashtable) ContextPool.getContext(this.mDocument, ADDITIONAL_NAMESPACES);
    if (ht.size() > 0)
    {
      Enumeration enu = ht.keys();
      // Two slots per entry, prefix then URI, matching the pair layout addNamespaces expects.
      String[] addns = new String[ht.size() * 2];
      int i = 0;
      while (enu.hasMoreElements())
      {
        String key = (String) enu.nextElement();
        addns[i++] = key;
        addns[i++] = (String) ht.get(key);
      }
      addNamespaces(addns);
    }
  }

  /**
   * Creates the output method specification, the _XDOCTX parameter and the
   * record counter template, and calls the record counter template from the
   * main template.
   */
  protected void createEFTHeader()
  {
    // Create the 'output' element
    this.mOutput = createXSLElement(this.mDocument, "output");
    this.mOutput.setAttribute("method", "text");
    // Placed before the main template so the output and param declarations come first among the
    // top-level elements.
    this.mRootElement.insertBefore(this.mOutput, this.mXslTemplate);
    
    // _XDOCTX is the context handle passed to every xdoxslt:set_variable, get_variable and
    // append_to call the stylesheet generates.
    this.mVarElement = createXSLParamElement(this.mDocument, "_XDOCTX", "#");
    this.mRootElement.insertBefore(this.mVarElement, this.mXslTemplate);
    
    // From here on the main template is the FO root, so newSection points body, header and footer
    // at it.
    this.mFoRoot = this.mXslTemplate;
    // Create the counter initialization template
    this.mCounterTemplate = createRecordCounterTemplate();
    // Call the counter initialization from the main template
    this.mXslTemplate.appendChild(mDocument.createComment("Startup: Init Record Counters"));
    // Counters are initialised by calling _RECORDCOUNTER before any record output in the main
    // template.
    XSLFunction.appendCall(mDocument, mXslTemplate, RECORD_INIT_TEMPLATE_NAME);
  }

  /**
   * Adds the specified NS/prefix pairs to the root
   * @param ns
   */
  protected void addNamespaces(String[] ns)
  {
    for (int i = 0; i < ns.length; i += 2)
    {
      // A repeated prefix overwrites the earlier URI on the root element.
      this.mRootElement.setAttribute("xmlns:" + ns[i], ns[i + 1]);
    }
  }

  /**
   * Creates the record counter init template.
   */
  protected Element createRecordCounterTemplate()
  {
    Element t = createXSLElement(this.mDocument, "template");
    t.setAttribute("name", RECORD_INIT_TEMPLATE_NAME);
    t.appendChild(mDocument.createComment("Record Counter Init"));

    this.mRootElement.appendChild(t);
    return t;
  }

  /**
   * Adds a decimal format constant to the stylesheet.
   * 
   * <pre>
   * &lt;xsl:decimal-format name=&quot;_DECIMALFORMAT&quot; grouping-separator=&quot;,&quot; decimal-separator=&quot;.&quot;/&gt; 
   * </pre>
   * 
   */
  protected final void createDecimalFormat()
  {
    // Either setting may be absent; a null falls back to "," and "." respectively.
    String groupSep = getGlobalSetting(EFT_THOUSANDS_SEPARATOR);
    String decimalSep = getGlobalSetting(EFT_DECIMAL_SEPARATOR);

    Element t = createXSLElement(this.mDocument, "decimal-format");
    t.setAttribute("name", EFT_GLOBAL_DECIMAL_FORMAT);
    t.setAttribute("grouping-separator", (groupSep != null ? groupSep : ","));
    t.setAttribute("decimal-separator", (decimalSep != null ? decimalSep : "."));
    this.mRootElement.insertBefore(t, this.mXslTemplate);
  }

  /**
   * Creates the _RECORDBREAK template.
   * 
   * The RECORDBREAK variable has a select attribute in case of a special
   * character such as CR or LF, else it contains a xsl:text node holding the
   * actual value.
   * 
   * <pre>
   *    &lt;xsl:template name=&quot;_RECORDBREAK&quot;&gt;
   *      &lt;xsl:variable name=&quot;RECORDBREAK&quot;&gt;
   *        &lt;xsl:text&gt;&lt;/xsl:text&gt; or select=&quot;&quot;
   *      &lt;/xsl:variable&gt;
   *      &lt;xsl:value-of select=&quot;&quot;/&gt;
   *      &lt;xsl:value-of select=&quot;&quot;/&gt;
   *    &lt;/xsl:template&gt;
   * </pre>
   */
  protected final void createNewRecordTemplate()
  {
    // Get the new record character
    String s = getGlobalSetting(EFT_NEW_RECORD_CHARACTER);

    String bs; // the break text
    // With no setting, records are separated by a single line feed.
    if (s == null)
    {
      bs = "\n";
    } else if (s.equalsIgnoreCase("carriage return"))
    {
      // "carriage return" (any case) and a lone CR or LF character all produce CR+LF through the
      // select below, not the literal text.
      this.mSpecialCharacter = true;
      bs = "";
    } else if (s.length() == 1)
    {
      if (s.charAt(0) == '\n' || s.charAt(0) == '\r')
      {
        this.mSpecialCharacter = true;
        bs = "";
      } else
      {
        bs = s;
      }
    } else
    {
      // Any other value, including a multi-character string, is written literally as the break
      // text.
      bs = s;
    }

    Element t = createXSLElement(this.mDocument, "template");
    t.setAttribute("name", RECORD_BREAK_TEMPLATE_NAME);
    t.appendChild(mDocument.createComment("Record Break"));

    Element variable = createXSLElement(this.mDocument, "variable");
    variable.setAttribute("name", "RECORDBREAK");
    t.appendChild(variable);

    Element e = null;
    if (this.mSpecialCharacter)
    {
      String selectValue = "concat(xdoxslt:chr(13), xdoxslt:chr(10))";
      variable.setAttribute("select", selectValue);
      // Cleared so the flag holds only for this one variable.
      this.mSpecialCharacter = false;
    } else
    {
      e = createXSLElement(this.mDocument, "text");
      e.appendChild(this.mDocument.createTextNode(bs));
      variable.appendChild(e);
    }

    // store the record break length
    StringBuffer sb = new StringBuffer();
    // Records the break length, for example 2 for CR+LF, so later length calculations can include
    // it.
    sb.append("xdoxslt:").append("set_variable($").append("_XDOCTX").append(", 'RECORD_BREAK_LENGTH',")
          .append("string-length($RECORDBREAK))");
    e = createXSLElement(this.mDocument, "value-of");
    e.setAttribute("select", sb.toString());
    t.appendChild(e);

    sb = new StringBuffer();
    // The break is appended to the MESSAGE buffer only when the global "MESSAGE" setting is
    // Boolean.TRUE; otherwise it is just written out.
    boolean hasMessageLength = Boolean.TRUE.equals(((Hashtable) ContextPool.getContext(this.mDocument, GLOBAL_SETTINGS)).get("MESSAGE"));
    if (hasMessageLength) {
      sb.append("xdoxslt:").append("append_to($").append("_XDOCTX").append(", 'MESSAGE', ");
    }
    sb.append("string($RECORDBREAK)");
    if (hasMessageLength) {
      sb.append(")");
    }
    e = createXSLElement(this.mDocument, "value-of");
    e.setAttribute("select", sb.toString());
    t.appendChild(e);
    
    this.mRootElement.appendChild(t);
  }

  /*
   * (non-Javadoc)
   * 
   * @see oracle.xdo.template.rtf.FOTemplate#newSection()
   */
  @Override
  public String newSection()
  {
    this.mBodyElement = this.mFoRoot;
    this.mHeaderElement = this.mFoRoot;
    this.mFooterElement = this.mFoRoot;
    // Every section shares the single main template, so the only per-section state is the count.
    this.mTotalSection++;
    return "master";
  }

  /**
   * Returns the value of the specified global EFT setting.
   * 
   * @param name
   *            The name of the global setting
   */
  protected String getGlobalSetting(String name)
  {
    // Context slot 7 holds the global EFT settings table; a missing name yields null.
    return (String) ((Hashtable) ContextPool.getContext(this.mDocument, GLOBAL_SETTINGS)).get(name);
  }

  /**
   * Starts MESSAGE and MESSAGETEMPLATES as empty strings at the start of the main template, so
   * later append_to and get_variable calls find them set.
   */
  protected void addMessageLengthCounter()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("xdoxslt:").append("set_variable($").append("_XDOCTX").
      append(", 'MESSAGE', string(''))");
    XSLFunction.appendValueOf(mDocument, mXslTemplate, sb.toString());

    // this is used for layout and inner template names
    sb = new StringBuffer();
    sb.append("xdoxslt:").append("set_variable($").append("_XDOCTX").
      append(", 'MESSAGETEMPLATES', string(''))");
    XSLFunction.appendValueOf(mDocument, mXslTemplate, sb.toString());
  }

  /**
   * MESSAGE1 is MESSAGE with the MESSAGETEMPLATES text removed, and MESSAGELENGTH is its string
   * length.
   */
  protected void computeMessageLength()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("xdoxslt:").append("set_variable($").append("_XDOCTX").append(", 'MESSAGE1', ");
    sb.append("xdoxslt:").append("removeAll(string(").
        append("xdoxslt:").append("get_variable($").append("_XDOCTX");
    sb.append(", 'MESSAGETEMPLATES')), string(").
        append("xdoxslt:").append("get_variable($").append("_XDOCTX").
        append(", 'MESSAGE'))))");
    XSLFunction.appendValueOf(mDocument, mXslTemplate, sb.toString());
      
    sb = new StringBuffer();
    sb.append("string-length(").
      append("xdoxslt:").append("get_variable($").append("_XDOCTX").
      append(", 'MESSAGE1'))");
    XSLFunction.appendVariable(mDocument, mXslTemplate, "MESSAGELENGTH", sb.toString());
  }

  /**
   * Each comma-separated entry has the form "name$param"; an entry without '$' makes indexOf
   * return -1 and substring throw.
   */
  protected void callDefferedTemplates()
  {
    if ( mXslTemplate.getAttributeNode("templateNames") != null )
    {
      // For each entry, calls the named template with $MESSAGELENGTH, then replaces the "$name$"
      // placeholder in MESSAGE with the value stored under name.
      String tmplNames = mXslTemplate.getAttributeNode("templateNames").getNodeValue();
      StringTokenizer st = new StringTokenizer(tmplNames, ",");
      String token;
      while ( st.hasMoreTokens() )
      {
        // each token is "templateName$paramName"
        token = st.nextToken();
        Element call = XSLFunction.appendCall(mDocument, mXslTemplate, token.substring(0, token.indexOf("$")));
        XSLFunction.appendWithParam(mDocument, call, token.substring(token.indexOf("$") + 1), 
                                     new String("$MESSAGELENGTH"));
        StringBuffer sb = new StringBuffer();
        sb.append("xdoxslt:").append("set_variable($").append("_XDOCTX").append(",'MESSAGE',");
        sb.append("xdoxslt:").append("replace(").
           append("xdoxslt:").append("get_variable($").append("_XDOCTX").append(",'MESSAGE'),");
        sb.append(" string('$").
             append(token.substring(0, token.indexOf("$"))).append("$'),").
            append("xdoxslt:").append("get_variable($").append("_XDOCTX");
        sb.append(",'").append(token.substring(0, token.indexOf("$"))).append("')))");
       XSLFunction.appendValueOf(mDocument, mXslTemplate, sb.toString());
      }
      // Removed so the attribute does not reach the output and the calls are not emitted twice.
      mXslTemplate.removeAttribute("templateNames");
    }
  }

  protected void outputFinalMessage()
  {
    XSLFunction.appendValueOf(mDocument, mXslTemplate, new String ("xdoxslt:get_variable($_XDOCTX, 'MESSAGE')"));
  }

  protected void createBlockFillerTemplate()
  {
    Element blockFillerTmpl = createXSLElement(this.mDocument, "template");
    blockFillerTmpl.setAttribute("name", "_BLOCK_FILLER");
    blockFillerTmpl.appendChild(mDocument.createComment("Block Filler"));
    this.mRootElement.appendChild(blockFillerTmpl);
    // template parameters
    XSLFunction.appendParam(mDocument, blockFillerTmpl, "BLOCK_SPAN");
    XSLFunction.appendParam(mDocument, blockFillerTmpl, "BLOCK_FILL_CHAR");
    XSLFunction.appendParam(mDocument, blockFillerTmpl, "BLOCK_RECORD_LENGTH");
    XSLFunction.appendParam(mDocument, blockFillerTmpl, "BLOCK_RECORD_COUNTER");
      
    StringBuffer sb = new StringBuffer(100);
    // output the filler at the current place of the message 
    Element variable = createXSLElement(this.mDocument, "variable");
    variable.setAttribute("name", "RECORDBREAK");
    // Reuses the select of the RECORDBREAK variable; a literal break becomes string('...'), for
    // example string('|').
    String recordBreakChar = this.getRecordBreakCharacter();
    variable.setAttribute("select", recordBreakChar);
    // append the variable above
    blockFillerTmpl.appendChild(variable);
    
    //xdoxslt:append_to($_XDOCTX,'MESSAGE', xdoxslt:fill_block($BLOCK_FILL_CHAR, $BLOCK_RECORD_LENGTH,$BLOCK_RECORD_COUNTER,$BLOCK_SPAN,$RECORDBREAK))
    sb.append("xdoxslt:").append("append_to($").append("_XDOCTX").append(",'MESSAGE', ");

    sb.append("xdoxslt:").
      append("fill_block($BLOCK_FILL_CHAR, $BLOCK_RECORD_LENGTH,$BLOCK_RECORD_COUNTER,$BLOCK_SPAN,$RECORDBREAK))");
    XSLFunction.appendValueOf(this.mDocument, blockFillerTmpl, sb.toString());
  }
  
  /**
   * Returns "" when no _RECORDBREAK template or RECORDBREAK variable exists, or when its xsl:text
   * node is empty.
   */
  private String getRecordBreakCharacter()
  {
    NodeList templateElements = mRootElement.getElementsByTagName("xsl:template");
    for (int i = 0; i < templateElements.getLength(); i++)
    {
      Node templateNode = templateElements.item(i); // get next template
      String templateName = ((Element)templateNode).getAttribute("name");
      if (templateName.equalsIgnoreCase(RECORD_BREAK_TEMPLATE_NAME))
      {
        NodeList variables = ((Element)templateNode).getElementsByTagName("xsl:variable");
        for ( int j=0; j < variables.getLength(); j++)
        {
            Node variableNode = variables.item(j); // get next variable node
            Element variableElement = (Element) variableNode;
            String nodeName = variableElement.getAttribute("name");
            if (nodeName.equalsIgnoreCase("RECORDBREAK"))
            {
                String recordBreakString = variableElement.getAttribute("select");
                if (recordBreakString.isEmpty()) 
                {
                    NodeList textElements = variableElement.getElementsByTagName("xsl:text");
                    if (textElements != null && textElements.getLength()>0)
                    {
                        NodeList childNodes = textElements.item(0).getChildNodes();
                        if (childNodes != null && childNodes.getLength() > 0)
                        {
                           recordBreakString = childNodes.item(0).getNodeValue(); // extract record break from value node
                           // The literal is wrapped in single quotes, so a break text containing
                           // an apostrophe gives an invalid expression.
                           recordBreakString = "string('"+recordBreakString+"')"; // stringify the record break
                        }
                    }
                }
                return recordBreakString; // return the record break that is in the template 
            }
        }
      }
    } 
    return "";
  }
}
