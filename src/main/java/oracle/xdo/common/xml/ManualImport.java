package oracle.xdo.common.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.fo.util.Uri;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class handles the 'manual' imports of sub-templates included via
 * "xsl:import" commands.
 * The class also allows the general use of the import mechanism via the
 * <code>doManualImport</code> public method.
 */
public class ManualImport
{
  // Define XML namespaces and specific namespace prefixes
  private static final String NAMESPACE_XSL   = "http://www.w3.org/1999/XSL/Transform";
  private static final String NAMESPACE_XDOFO = "http://xmlns.oracle.com/oxp/fo/extensions";
  private static final String NAMESPACE_FO    = "http://www.w3.org/1999/XSL/Format";
  
  // Various element and attribute names used when processing elements or
  // attributes in the Xslt document.
  private static final String XSL_IMPORT          = "import";
  private static final String XSL_TEMPLATE        = "template";
  private static final String XSL_ATTR_HREF       = "href";
  private static final String XSL_ATTR_NAME       = "name";
  private static final String XSL_VARIABLE        = "variable";
  private static final String XSL_ATTR_MATCH      = "match";
  
  
  private static final String XDOFO_LIST_STYLE      = "list-style";
  private static final String XDOFO_LIST_TEMPLATE   = "list-template";
  private static final String XDOFO_ATTR_TEMPLATEID = "template-id";
  private static final String XDOFO_ATTR_STYLEID    = "style-id";

  // Security level of Xslt document ensures general secure access to
  // constituent sub-templates.
  private SecureEntityResolver mSecureER;
  
  // Base URL of Xslt document
  private URL mBaseUrl;
  
  // Print properties
  private Properties mProps;  
  
  /**
   * Constructor for the <code>ManualImport</code> object.
   */
  public ManualImport(Properties props, URL baseUrl)
  {
    // Secure I/O mode is on unless the property is "false", in any case.
    boolean isSecure = !"false".equalsIgnoreCase(props.getProperty("xdk-secure-io-mode", "true").trim());
    
    // With no base URL the current directory is used. If that URL cannot be created, the base URL
    // stays null.
    if (baseUrl == null)
    {
      try
      {
        // choose current directory
        baseUrl = Uri.createURL(".");
      }
      catch (IOException ioe)
      {
        // ignore...why would emulating current directory fail
      }
    }

    mSecureER = new SecureEntityResolver(isSecure, props);
    mSecureER.setBaseURL(baseUrl);
    mBaseUrl  = baseUrl;
    mProps    = props;
  }
  
  /**
   * This is the main entry point for manual imports.
   * @param src - the Xslt InputStream of the template document.
   * @return Object - an InputStream with the processed document, or
   * 'src' itself if nothing was imported.
   */
  public Object doManualImport(Object src)
  {
    
    // Return result. This function will read the document from 'src' and
    // return a new InputStream read from oracle.xml.parser.v2.XMLDocument.
    Object result = src;
    
    try
    {
      // load root document
      XMLDocument doc = XSLTClassic.loadXslAsXMLDocument(src, mBaseUrl);
    
      // import templates
      int impCount = doImport(doc);
      
      // The document is reprinted only when something was imported. A count of zero or -1 leaves
      // result as src, so a partly merged document is never returned.
      if (impCount > 0)
      {
        // at least 1 import processed
        ByteArrayOutputStream fos = new ByteArrayOutputStream(1024 * 1024);
        doc.print(fos, "utf-8");
        fos.close();
        
        ByteArrayInputStream fis = new ByteArrayInputStream(fos.toByteArray());

        // return the printed document
        result = fis;
        Logger.log(this, "Succeeded doing " + impCount + " imports.", Logger.STATEMENT);
      }
      else if (impCount < 0)
      {
        Logger.log(this, "Encountered error.", Logger.STATEMENT);
      }
      else
      {
        Logger.log(this, "No import statement.", Logger.STATEMENT);
      }
    }
    catch (Exception e)
    {
      Logger.log(this, "Encountered error.", Logger.ERROR);
      Logger.log(e);
    }
    
    try
    {
      // If nothing processed, we reset the 'src'. They are usually InputStream
      // or Reader.
      if (result == src)
      {
        Logger.log(this, "Reset input source.", Logger.STATEMENT);
        
        if (src instanceof InputStream)
        {
          InputStream srcInStream = (InputStream)src;
          srcInStream.reset();
        }
        else if (src instanceof Reader)
        {
          Reader srcReader = (Reader)src;
          srcReader.reset();
        }
      }
    }
    catch (Exception ee)
    {
      Logger.log(this, "Encountered error when reset input source.", Logger.ERROR);
      Logger.log(ee);
    }

    // Either a new UTF-8 byte stream of the merged document or the original src.
    return result;
  }
  
  
  /**
   * Import xsl:template subtemplate from an external imported document
   *
   * @param xslDoc - the Xslt contents of the template document.
   * @param root - the document root element
   * @param subtXml - the external sub-template file to import
   *
   * @exception Exception thrown, typically from sub-template import
   */
  private void importTemplates (Document xslDoc, Element   root, XMLDocument     subtXml)
    throws Exception
  {
    // import templates
    NodeList    templateNodes = subtXml.getElementsByTagNameNS(NAMESPACE_XSL, XSL_TEMPLATE);
    
    if (null != templateNodes)
    {
      Element  tmplElm  = null;
      
      Node[]   tmplNodes = toNodeArray(templateNodes);
      int      tmplNodesLng = tmplNodes.length;
    
      for (int tmplNodesIdx = 0; tmplNodesIdx < tmplNodesLng; tmplNodesIdx++)
      {
        tmplElm  = (Element)tmplNodes[tmplNodesIdx];
        String  tmplMatch = tmplElm.getAttribute(XSL_ATTR_MATCH);
        // Templates matching "/" are not copied, so only the main document's root template is
        // kept.
        if (!"/".equals(tmplMatch))
        {
          // adoptNode moves the element out of subtXml into xslDoc. It is appended after the
          // existing root children.
          Node   newTmplNode = xslDoc.adoptNode(tmplElm);
          root.appendChild(newTmplNode);
        }
      }
    }
  }

  /**
   * Import xsl:variable elements from an external imported document
   *
   * @param xslDoc - the Xslt contents of the template document.
   * @param root - the document root element
   * @param vars - Map of variables already included in the main template.
   * @param subtXml - the external sub-template file to import
   *
   * @exception Exception thrown, typically from sub-template import
   */
  private void importVariables (Document xslDoc, Element root, HashMap<String, String> vars, XMLDocument subtXml)
    throws Exception
  {
    Element subRoot = subtXml.getDocumentElement();
    
    // Load existing variable names to catch duplicates
    NodeList vaaraibleNodes = xslDoc.getElementsByTagNameNS(NAMESPACE_XSL, XSL_VARIABLE);
    if (null != vaaraibleNodes)
    {
      Element  varElm  = null;
      String   varName = null;
      
      int      varNodesLng = vaaraibleNodes.getLength();
      
      for (int varNodesIdx = 0; varNodesIdx < varNodesLng; varNodesIdx++)
      {
        varElm  = (Element)vaaraibleNodes.item(varNodesIdx);
        varName = varElm.getAttribute(XSL_ATTR_NAME);
        
        // Only direct children of the root count as global. Variables inside templates travel with
        // their templates.
        if (varElm.getParentNode() == root)
        {
          // The map is used as a set, with the name as both key and value.
          vars.put(varName, varName);
        }
      }
    }
      
    vaaraibleNodes = subtXml.getElementsByTagNameNS(NAMESPACE_XSL, XSL_VARIABLE);
    if (null != vaaraibleNodes)
    {
      Node[]   varNodes = toNodeArray(vaaraibleNodes);
      Element  varElm  = null;
      String   varName = null;
      Node     newTmplNode = null;
      
      int      varNodesLng = vaaraibleNodes.getLength();
      
      for (int varNodesIdx = 0; varNodesIdx < varNodesLng; varNodesIdx++)
      {
        varElm  = (Element)varNodes[varNodesIdx];
        varName = varElm.getAttribute(XSL_ATTR_NAME);
        // vars is shared by every import of one doImport call. The first top-level definition of a
        // name wins, whether it comes from the main document or an earlier import. Later
        // duplicates stay in subtXml.
        if (varElm.getParentNode() == subRoot)
        {
          // This is top-level variable. The variable should be added only
          // once.
          if (! vars.containsKey(varName))
          {
            // not found, add new
            newTmplNode  = xslDoc.adoptNode(varElm);
            root.appendChild(newTmplNode);
            vars.put(varName, varName);
          }
        }
      }
    }
  }
  
  /**
   * Switch attribut values of the elements
   *
   * @param subtXml - the external sub-template to import
   *
   * @param namespaceElm - namespace for element
   * @param elmName      - name of the element
   * @param attrName     - name of the attribute
   * @param oldAndNewVals - Map of old and new values
   */
  private void changeAttrValues(XMLDocument subtXml, String   namespaceElm, String   elmName,      String   attrName,
                                HashMap<String, String> oldAndNewVals)
  {
    // Used to point fo:list-item elements at renamed list styles. The attribute is matched by the
    // qualified name string passed in.
    NodeList    listElmNodes = subtXml.getElementsByTagNameNS(namespaceElm, elmName);
    
    if (null != listElmNodes)
    {
      Element   tmplElm  = null;
      String    attrValue  = null, newVal = null;
    
      int      nodesLng = listElmNodes.getLength();
    
      for (int nodesIdx = 0; nodesIdx < nodesLng; nodesIdx++)
      {
        tmplElm  = (Element)listElmNodes.item(nodesIdx);
        attrValue = tmplElm.getAttribute(attrName);
        // getAttribute returns "" when the attribute is absent, so elements without it, and values
        // with no mapping, are left unchanged.
        if (null != attrValue && attrValue.length() > 0 && oldAndNewVals.containsKey(attrValue))
        {
          // list style exist and have been changed. set
          // new id to the element and continue
          newVal = oldAndNewVals.get(attrValue);
          tmplElm.setAttribute(attrName, newVal);
        }
      }
    }
  }
    
  /*
   *  Get xdofo:list-style and xdofo:list-template elements and import them
   *  to the main template from sub-template it included.
   *  This function will use existing xdofo:list-styles block in the main xslt
   *  to add elements or create one right before first element if block not present.
   *
   *  @param xslDoc - the Xslt contents of the template document.
   *  @param docRoot - the root element of the main Xslt document
   *  @param subtXml - the external sub-template file to import
   *  @param listTemplates - the collected list template IDs
   *  @param listStyles - the collected list style IDs
   *  @param oldToNewInc - increment used to build new IDs for duplicate list styles
   *  @param styleIdoldAndNew - receives the old and new IDs of renamed list styles
   *
   *  @exception Exception thrown, typically from sub-template import
   */
  private void importListStyles (Document   xslDoc,    Element   docRoot,      XMLDocument     subtXml,
                                 HashMap<String, String> listTemplates, HashMap<String, String> listStyles,
                                 int       oldToNewInc, HashMap<String, String> styleIdoldAndNew)
                     throws Exception
  {
    Element foListStyle = null;
    // First, check if main template have xdofo:list-styles block
    // if no, create one and we will append newly imported items to this.
    NodeList listStylesNodes = docRoot.getElementsByTagNameNS(NAMESPACE_XDOFO, XDOFO_LIST_STYLE + "s");
    NodeList listTemplateNodes = subtXml.getElementsByTagNameNS(NAMESPACE_XDOFO, XDOFO_LIST_TEMPLATE);
    NodeList listStyleNodes = subtXml.getElementsByTagNameNS(NAMESPACE_XDOFO, XDOFO_LIST_STYLE);
    
    // True when the sub-template has any list template or list style to bring over.
    boolean useListStyles = ( (null != listTemplateNodes && listTemplateNodes.getLength() > 0) ||
                              (null != listStyleNodes && listStyleNodes.getLength() > 0) );
                            
    // The main document's existing style IDs are registered first, so clashes with them are
    // detected below.
    if (null != listStylesNodes && listStylesNodes.getLength() > 0)
    {
      // We'll import to main xsl. First get it from main Xslt.
      foListStyle = (Element)listStylesNodes.item(0);
      
      // load list-style's catalog from main template to know what is
      // in main xsl already.
      NodeList mainListStyleNodes = foListStyle.getElementsByTagNameNS(NAMESPACE_XDOFO, XDOFO_LIST_STYLE);
      
      if (null != mainListStyleNodes)
      {
        Element   tmplElm  = null;
        String    listStyleID = null;
        
        int      nodesLng = mainListStyleNodes.getLength();
    
        for (int nodesIdx = 0; nodesIdx < nodesLng; nodesIdx++)
        {
          tmplElm  = (Element)mainListStyleNodes.item(nodesIdx);
          listStyleID = tmplElm.getAttribute(XDOFO_ATTR_STYLEID);
          
          if (null != listStyleID && listStyleID.length() > 0)
          {
            // Yes! We have ID, Add or replace it to the map
            listStyles.put(listStyleID, listStyleID);
          }
        }
      }
    }
    else
    {
      // The new block is created only if there is something to import. It goes under the first
      // fo:root found, or under the document root when there is none.
      if (useListStyles)
      {
        // list-styles block does not exist and we 
        // need to create one and insert it before first
        // element in the fo root.
        // Find 'root' fo of Format namespace
        NodeList listFoRootNodes = docRoot.getElementsByTagNameNS(NAMESPACE_FO, "root");
        
        if (null != listFoRootNodes && listFoRootNodes.getLength() > 0)
        {
          Element   foroot = (Element)listFoRootNodes.item(0);
          // create list-styles block
          foListStyle = xslDoc.createElement("xdofo:" + XDOFO_LIST_STYLE + "s");
      
          // Get first child element to insert new element before first child
          // or append at the end if no child element found.
          NodeList fororChildNodes = foroot.getChildNodes();
          Element forootChild = null;
          if (null != fororChildNodes && fororChildNodes.getLength() > 0)
          {
            for (int i = 0; i < fororChildNodes.getLength(); i++)
            {
              // Text and comment nodes are skipped, so the block lands before the first element
              // child rather than before whitespace.
              if (fororChildNodes.item(i) instanceof Element)
              {
                forootChild = (Element)fororChildNodes.item(i);
                break;
              }
            }
          }
            
          if (null != forootChild)
          {
            // insert block list-styles before
            foroot.insertBefore(foListStyle, forootChild);
          }
          else
          {
            // append
            foroot.appendChild(foListStyle);
          }
        }
        else
        {
          // no fo root: keep the block under the document root
          foListStyle = xslDoc.createElementNS(NAMESPACE_XDOFO, "xdofo:" + XDOFO_LIST_STYLE + "s");
          docRoot.appendChild(foListStyle);
        }
      }
    }

    if (null != listTemplateNodes)
    {
      Element   tmplElm  = null;
      String    listTemplateID = null;
      
      Node[]   listTmplArr = toNodeArray(listTemplateNodes);
      int      nodesLng = listTmplArr.length;
  
      for (int nodesIdx = 0; nodesIdx < nodesLng; nodesIdx++)
      {
        tmplElm  = (Element)listTmplArr[nodesIdx];
        listTemplateID = tmplElm.getAttribute(XDOFO_ATTR_TEMPLATEID);
        // List templates without a template-id are not imported. The first one with a given ID
        // wins; later ones are logged and left in subtXml.
        if (null != listTemplateID && listTemplateID.length() > 0)
        {
          // We have ID, check if it is not already in the list
          if (! listTemplates.containsKey(listTemplateID))
          {
            // not found. adopt node in the main template
            Node newTmplNode = xslDoc.adoptNode(tmplElm);
            foListStyle.appendChild(newTmplNode);
            // remember
            listTemplates.put(listTemplateID, listTemplateID);
          }
          else
          {
            // Found duplicate. Ignore with warning.
            Logger.log(this, "Duplicate xdofo:" + XDOFO_LIST_TEMPLATE + 
                       " with same " + XDOFO_ATTR_TEMPLATEID + "=\"" + listTemplateID + "\" found.", Logger.ERROR);
          }
        } // if
      } // for
    }
    
    // Clears only this local reference. The caller's map keeps the collected template IDs for
    // later imports.
    listTemplates = null;
    
    if (null != listStyleNodes)
    {
      Element   tmplElm  = null;
      String    listStyleID = null, newStyleID = null;
      
      Node[]   listStyleArr = toNodeArray(listStyleNodes);
      int      nodesLng = listStyleArr.length;
  
      for (int nodesIdx = 0; nodesIdx < nodesLng; nodesIdx++)
      {
        tmplElm  = (Element)listStyleArr[nodesIdx];
        listStyleID = tmplElm.getAttribute(XDOFO_ATTR_STYLEID);
        // List styles without a style-id are not imported.
        if (null != listStyleID && listStyleID.length() > 0)
        {
          // We have ID, check if it is not already in the list
          if (! listStyles.containsKey(listStyleID))
          {
            // not found. adopt node in the main template
            Node   newTmplNode = xslDoc.adoptNode(tmplElm);
            foListStyle.appendChild(newTmplNode);
            // remember
            listStyles.put(listStyleID, listStyleID);
          }
          else
          {
            // Found duplicate. Change it so we have different ID
            int newStyleIDVal = Integer.parseInt(listStyleID);

            // find the ID that does not exist.
            newStyleIDVal = newStyleIDVal + oldToNewInc;

            while (listStyles.containsKey(String.valueOf(newStyleIDVal)))
              newStyleIDVal += 50;

            newStyleID = String.valueOf(newStyleIDVal);
            
            Node   newTmplNode = xslDoc.adoptNode(tmplElm);
            foListStyle.appendChild(newTmplNode);
            
            Element newTmplElm = (Element)newTmplNode;
            newTmplElm.setAttribute(XDOFO_ATTR_STYLEID, newStyleID);
            // Remember new list-style ID
            listStyles.put(newStyleID, newStyleID);
              
            // Remember list-style IDs for changing references to list-style later.
            styleIdoldAndNew.put(listStyleID, newStyleID);
          }
        }
      }
    }
  }  
  
  /**
   * Copy the current contents of a node list into an array.
   */
  private static Node[] toNodeArray(NodeList list)
  {
    Node[] nodes = new Node[list.getLength()];
    for (int i = 0; i < nodes.length; i++)
      nodes[i] = list.item(i);
    return nodes;
  }

  /**
   * Load and process all the imported (sub)templates.
   *
   * @param xslDoc - the Xslt contents of the template document.
   * @return the number of processed imports, or -1 on error
   */
  public int doImport (Document xslDoc)
  {
    // Counts the import elements at this level plus all nested imports. For example, two imports
    // where the first has one of its own give 3.
    int result = 0;
    
    // These maps are per call, so each nesting level checks duplicates only against its own
    // document and direct imports.
    HashMap<String, String> vars = new HashMap<String, String>();
    HashMap<String, String> listStyles = new HashMap<String, String>();
    HashMap<String, String> listTemplates = new HashMap<String, String>();
    int oldToNewInc = 0; // this will be increamented stepwise for each imported stylesheet
                     // to make 'probably unique' list style IDs
    
    // Update the template variables from the print properties.
    XSLTClassic.updateImportVars(this, xslDoc, mProps);
          
    // import templates
    Element root = xslDoc.getDocumentElement();
    NodeList    importNodes = root.getElementsByTagNameNS(NAMESPACE_XSL, XSL_IMPORT);
    
    if (null != importNodes)
    {
      Element  impElm  = null;
      String   importHRef  = null;
      
      Node[]   impNodes = toNodeArray(importNodes);
      int      impNodesLng = impNodes.length;
      
      for (int impNodesIdx = 0; impNodesIdx < impNodesLng; impNodesIdx++)
      {
        // The first import uses an offset of 1000, the second 2000, and so on.
        oldToNewInc += 1000;
        Node importNode = impNodes[impNodesIdx];
        impElm  = (Element)importNode;
        importHRef  = impElm.getAttribute(XSL_ATTR_HREF);
        InputStream inStream = null;
        
        try
        {
          HashMap<String, String> listStyleOldAndNewID = new HashMap<String, String>();
          // The xsl:import element is removed so the merged document carries no import to be
          // resolved again.
          root.removeChild(importNode);
          // The href is resolved against the base URL by the resolver built with the secure-mode
          // flag.
          InputSource inSource = mSecureER.resolveEntity(mBaseUrl.toExternalForm(), importHRef);
          // import this file
          inStream = inSource.getByteStream();
          XMLDocument subtXml = XSLTClassic.loadXslAsXMLDocument(inStream, mBaseUrl);

          int subCount = 0;
          // Nested imports are merged into the sub-template first, so their templates and
          // variables are moved here with it. Any nested failure aborts with -1.
          if ((subCount = doImport(subtXml)) < 0)
          {
            // error. break and return
            return -1;
          }
          result += subCount;
          
          importVariables(xslDoc, root, vars, subtXml);
          
          // start adoption of list styles to the main document
          // We move List Styles first so during template importing,
          // we can use the map of old and new style IDs to change
          // fo:list-item's references to xdofo:list-style's
          importListStyles(xslDoc, root, subtXml, listTemplates, listStyles, oldToNewInc, listStyleOldAndNewID);
          
          // changeAttrValues searches subtXml only, so references must be rewritten before
          // importTemplates moves the templates out.
          if (listStyleOldAndNewID.size() > 0)
          {
            // Change style references from the imported sub-template:
            // circulate all the list-items and switch xdofo:list-style value
            changeAttrValues(subtXml, NAMESPACE_FO, "list-item", "xdofo:" + XDOFO_LIST_STYLE, listStyleOldAndNewID);
          }
          // start adoption of templates.
          importTemplates(xslDoc, root, subtXml);
        }
        catch (Exception e)
        {
          Logger.log(e);
          Logger.log(this, "Failed to import sub-template '" + importHRef + "' caused by " + e.getMessage(), Logger.ERROR);
          // Remaining imports are abandoned. Content already moved into xslDoc stays there.
          return -1; // error. return.
        }
        finally
        {
          try
          {
            // A failure to close the stream is ignored.
            if (null != inStream) inStream.close();
            inStream = null;
          }
          catch (Exception e)
          {
            inStream = null;
          }
        }
      }
      result += impNodesLng;
    }

    return result;
  }
}
