package oracle.xdo.template.pdf.book;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.util.PDFExporter;
import oracle.xdo.common.pdf.util.PDFUtil;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.template.PropertyManager;
import oracle.xdo.template.pdf.PDFParser;
import oracle.xdo.template.pdf.PDFWriter;
import oracle.xdo.template.pdf.util.FormUtil;
import oracle.xdo.template.pdf.util.PDFObjectDictionary;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Used to create the table of contents pdf, include page numbers and
 * generate an updated xml file with the page counts and levels of each
 * component
 */
public class TOCProcessor
{
  /**
   * Version-control header string kept as a constant; nothing in this class reads it.
   */
  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/template/pdf/book/TOCProcessor.java /main/19 2014/06/06 17:48:38 devuser Exp $";

  /**
   * Holds either a String path or an InputStream, depending on which setXMLInput overload was
   * called last; PDFUtil.getInputStream resolves it when the document is read.
   */
  protected Object  mXMLInput;
  protected String  mXMLOutput;
  protected String  mPDFOutput;
  protected String  mTmpDir;
  protected Properties mConfig;
  protected String  mOutputDir;
  /**
   * Supplied by the caller, who owns it and deletes the files listed in it; only PDFs exported
   * from non-PDF content are added here.
   */
  private Vector mTmpFilesVector;

  /* XLIFF input for translation. Could be null. 
   */
  private String mXLIFFInput = null;

  /**
   * Creates a processor; inputs and outputs are set through the setters.
   */
  public TOCProcessor()
  {
    init();
  }
  
  /*
   *  @param xmlInput XML file containing filename to table of contents and meta information
   *  @param xmlOutput Output XML file containing XML with appended page numbers
   *  @param pdfOutput PDF containing table of contents
   */
  public TOCProcessor(String xmlInput, String xmlOutput, String pdfOutput)
  {
    init();
    setXMLInput(xmlInput);
    setXMLOutput(xmlOutput);
    setPDFOutput(pdfOutput);
  }

  public TOCProcessor(InputStream xmlInput, String xmlOutput, String pdfOutput)
  {
    init();
    setXMLInput(xmlInput);
    setXMLOutput(xmlOutput);
    setPDFOutput(pdfOutput);
  }

  /**
   * Also called at the end of process(), whether it succeeds or fails. Inputs, outputs, config and
   * output directory are cleared, so they must be set again before the next run. mXLIFFInput and
   * mTmpFilesVector are not reset.
   */
  public void init()
  {
    Logger.init();

    mTmpDir = null;
    mConfig = null;
    mXMLInput = null;
    mXMLOutput = null;
    mPDFOutput = null;
    mOutputDir = "";
  }

  /**
   * Adds a trailing separator because process() builds the output path by plain concatenation,
   * mOutputDir + mPDFOutput. A null or empty value stays empty, which writes to the current
   * directory.
   */
  public void setOutputDir(String anOutputDir)
  {
    // allow nulls
    if (anOutputDir == null) {
      mOutputDir = "";
    } else {
      if (!anOutputDir.equals("") &&
          !anOutputDir.endsWith(java.io.File.separator))
        anOutputDir = anOutputDir + java.io.File.separator;
      mOutputDir = anOutputDir;
    }
  }


  public void setConfig(Properties prop)
  {
    mConfig = prop;
  }

  /**
   * The "system-temp-dir" runtime property takes precedence over java.io.tmpdir. A trailing
   * separator is added because temp file names are appended directly to mTmpDir.
   */
  protected void checkTmpDir(Properties runtimeProperties)
  {
    if (runtimeProperties != null) {
      mTmpDir = runtimeProperties.getProperty("system-temp-dir");
    }

    if (mTmpDir == null)
    {
      mTmpDir = System.getProperty("java.io.tmpdir");
    }

    if (!mTmpDir.endsWith(java.io.File.separator))
    {
      mTmpDir = mTmpDir + java.io.File.separator;
    }
  }

  /**
   * @param xmlInput filename of Table of Contents xml
   */
  public void setXMLInput(String xmlInput)
  {
    mXMLInput = xmlInput;
  }

  /**
   * @param xmlOutput Output XML file containing XML with appended page numbers
   */
  public void setXMLOutput(String xmlOutput)
  {
    mXMLOutput = xmlOutput;
  }

  /**
   * @param pdfOutput PDF containing table of contents
   */
  public void setPDFOutput(String pdfOutput)
  {
    mPDFOutput = pdfOutput;
  }

  /**
   * @param xmlInput InputStream of Table of Contents xml
   */
  public void setXMLInput(InputStream xmlInput)
  {
    mXMLInput = xmlInput;
  }

  public void setTmpFilesVector(Vector tmpFilesVector)
  {
    mTmpFilesVector = tmpFilesVector;
  }

  /**
   * @param xliffInput optional XLIFF files for translation
   */
  public void setXLIFFInput(String xliffInput)
  {
    mXLIFFInput = xliffInput;
  }

  /**
   * Read the table of contents XML into a document
   *
   * @return Document XML document that was read into
   */
  protected Document createTOCDocument() throws Exception
  {
    InputStream xmlInput = null;

    try
    {
      // get XML input stream
      xmlInput = PDFUtil.getInputStream(mXMLInput);

      // read the xml file into a document
      return TOCUtil.createXMLDocument(xmlInput);
    }
    finally
    {
      // Close failures are ignored so they cannot hide an exception thrown while parsing.
      if (xmlInput != null)
      {
        try { xmlInput.close(); } catch (Exception e) {}
      }
    }
  }

  /**
   * Create table of contents PDF using xml file with xml fo tags
   *
   * @param xmlPath path to XML file
   * @param xslPath path to XSL Template
   * @param xliffInput XLIFF input file for translation
   *
   * @return String path to PDF file
   */
  protected String createTOCPDF(String xmlPath, String xslPath, String xliffInput)
    throws Exception
  {
    return TOCUtil.createPDF(mTmpDir, mConfig, xmlPath, xslPath, xliffInput);
  }


  /**
   * Point page-number-citation tags in the XSL:FO and their basic-link
   * parents at the page labels, page numbers and volumes of the items
   */
  protected void applyPageLabelsToXSLTemplate(XMLDocument xslDocument) throws Exception
  {
    applyPageLabelsToXSLTemplate(xslDocument, false);
  }

  /**
   * Point page-number-citation tags in the XSL:FO and their basic-link
   * parents at the page labels, page numbers and volumes of the items
   */
  protected void applyPageLabelsToXSLTemplate(XMLDocument xslDocument, boolean usePageNumber4PageLabel) throws Exception
  {
    //get all PN citation nodes
    Vector pncNodes = TOCUtil.findElements("fo:page-number-citation", xslDocument);

    //iterate through all pn citation nodes
    for (int i = 0; i < pncNodes.size(); i++)
    {
      // Citations that are not inside an fo:basic-link are left unchanged.
      XMLElement pncElement =  (XMLElement) pncNodes.elementAt(i);

      //find parent of type basic-link
      XMLElement basicLinkElement =  TOCUtil.getParentOfType(pncElement, "fo:basic-link");

      //continue if basic-link tag is found
      if (basicLinkElement != null)
      {
        //declare the variables used by the basic-link
        XMLElement basicLinkParent = (XMLElement) basicLinkElement.getParentNode();

        XMLElement pageNumberVar = (XMLElement) xslDocument.createElement("xsl:variable");
        pageNumberVar.setAttribute("name", "_XDO_BB_PN");
        pageNumberVar.setAttribute("select", "./xdobb:page-number");

        // The variables are inserted as siblings just before the link so that they are in scope
        // for its attribute value templates. They are evaluated against the current xdobb:item,
        // which carries the page-number, page-label and volume children added by
        // addPageNumbersToTOC.
        basicLinkParent.insertBefore(pageNumberVar, basicLinkElement);

        XMLElement pageLabelVar = (XMLElement) xslDocument.createElement("xsl:variable");
        pageLabelVar.setAttribute("name", "_XDO_BB_PN_LABEL");
        if (usePageNumber4PageLabel) {
          pageLabelVar.setAttribute("select", "./xdobb:page-number");
        } else {
          pageLabelVar.setAttribute("select", "./xdobb:page-label");
        }

        basicLinkParent.insertBefore(pageLabelVar, basicLinkElement);

        XMLElement volumeFilenameVar = (XMLElement) xslDocument.createElement("xsl:variable");
        volumeFilenameVar.setAttribute("name", "_XDO_BB_VOLUME");
        volumeFilenameVar.setAttribute("select", "./xdobb:volume/@filename");

        basicLinkParent.insertBefore(volumeFilenameVar, basicLinkElement);

        // The citation id is built from the page label, so the rendered number matches the label
        // text, for example "2-7" in multi-volume books.
        pncElement.setAttribute("ref-id", "xdo-page-reference:{$_XDO_BB_PN_LABEL}");
        basicLinkElement.removeAttribute("internal-destination");
        // The internal link is replaced by a goto URL that carries the absolute page number and
        // the volume file name, so a link can point to a page in another volume.
        basicLinkElement.setAttribute("external-destination", "http://www.oracle.com/xdo/goto?page={$_XDO_BB_PN}&volume={$_XDO_BB_VOLUME}");
      }
    }
  }

  /**
   * Remove PDF pages in the file after tocEndPage
   * @param pdfPath PDF file input path
   * @param tocEndPage number of pages in the table of contents
   * @param pdfOut output stream for new pdf file
   */
  protected void removePagesAfter(String pdfPath, int tocEndPage,
    OutputStream pdfOut) throws Exception
  {
    //create PDFParser with PDF attached to XSL template
    PDFParser pdfParser = new PDFParser(pdfPath, mTmpDir);
    // parse PDF document into PDF Object dictionary
    PDFObjectDictionary objectDictionary =
      pdfParser.getPDFObjectDictionary();

    // generate hashtable containing object
    // dictionary of PDF document
    Hashtable objectStorage =
      objectDictionary.getObjectStorage();

    // get vector of page keys
    Vector pageKeys = FormUtil.getPageKeys(
                pdfParser.getRootKey(), objectStorage);
    int totalPageCount = pageKeys.size();

    //remove the pages after the table of contents
    for (int i = tocEndPage; i < totalPageCount; i++)
      PDFUtil.removePage((Integer) pageKeys.elementAt(i), objectDictionary);

    // create PDFWriter to produce final
    // PDF document
    PDFWriter pdfWriter = new PDFWriter(pdfParser);

    // generate a proper PDF document
    pdfWriter.generatePDF(pdfOut);

    pdfParser.clean();
    pdfOut.flush();
    pdfOut.close();
  }


  /**
   * Return number of pages for title page document
   * @param titlePagePath filepath for title page
   */
  protected int getNumberOfPages(String titlePagePath) throws Exception
  {
    // Returns 0 only if the parsed document has no page keys.
    int i = 0;

    InputStream titlePageInputStream = null;

    try
    {
      titlePageInputStream = PDFUtil.getInputStream(titlePagePath);

      //create PDFParser to count the number of pages of title page
      PDFParser pdfParser = new PDFParser(titlePageInputStream, mTmpDir);

      // parse PDF document into PDF Object dictionary
      PDFObjectDictionary objectDictionary =
          pdfParser.getPDFObjectDictionary();

      // generate hashtable containing object
      // dictionary of PDF document
      Hashtable objectStorage =
          objectDictionary.getObjectStorage();

      //get catalog key
      Integer catalogKey = pdfParser.getRootKey();

      //use FormUtil to get all of the page keys in the document
      Vector pageKeys = FormUtil.getPageKeys(catalogKey, objectStorage);

      //get # of pages
      i = pageKeys.size();

      pdfParser.clean();
    }
    finally
    {
      if (titlePageInputStream != null)
      {
        try { titlePageInputStream.close();}
        catch (IOException e) {}
      }
    }

    return i;
  }

  /**
   * Return page where table of contents ends
   * @param pdfPath PDF path to table of contents
   */
  protected int getTOCEndPage(String pdfPath) throws Exception
  {
    //create PDFParser with PDF attached to XSL template
    PDFParser pdfParser = new PDFParser(pdfPath, mTmpDir);

      // parse PDF document into PDF Object dictionary
      PDFObjectDictionary objectDictionary =
          pdfParser.getPDFObjectDictionary();

      // generate hashtable containing object
      // dictionary of PDF document
      Hashtable objectStorage =
          objectDictionary.getObjectStorage();

      //get catalog key
      Integer catalogKey = pdfParser.getRootKey();

      //use FormUtil to get all of the page keys in the document
      Vector pageKeys = FormUtil.getPageKeys(catalogKey, objectStorage);

    //iterate through pages of table of content and return page number
    //where there are no more annotations(this means that the body of the
    //document has begun

    int i = 0;

    for(i = 0; i < pageKeys.size(); i++)
    {
      Integer pageKey = (Integer) pageKeys.elementAt(i);
      // Assumes every page key maps to a String entry in the object storage.
      String pageContents = (String) objectStorage.get(pageKey);

      int indexOfAnnots = pageContents.indexOf("/Annots");

      if (indexOfAnnots == -1)
      {
          pdfParser.clean();
          return i;
      }
    }

    pdfParser.clean();

    //return count of pages 
    return i;
  }

  /**
   * Create a mapping of the page counts to the paths of the
   * pdf documents
   *
   * @param tocDocument table of contents document contents
   */
  protected Hashtable createPageCountMapping(XMLDocument tocDocument)
    throws Exception
  {
    // The map is keyed by the literal content text. addPageNumbersToTOC looks items up with the
    // same text, so this must run after convertContentsToPDF has rewritten any exported paths. A
    // path that appears twice is parsed twice and stored once.
    NodeList itemNodes = tocDocument.selectNodes(
                            ".//xdobb:content",
                            TOCUtil.getNSResolver());
    int itemNodeCount = itemNodes.getLength();

    Hashtable pageCountMapping = new Hashtable(1);

    for (int i = 0; i < itemNodeCount; i++)
    {
      XMLElement element = (XMLElement)itemNodes.item(i);

      String content = element.getText();

      // open PDF document
      InputStream pdfIn = PDFUtil.getInputStream(content);

      PDFParser pdfParser = new PDFParser(pdfIn, mTmpDir);

      // The stream and the parser are released only when counting succeeds.
      int pageCount = PDFUtil.getPageCount(pdfParser);

      pdfIn.close();
      pdfParser.clean();

      pageCountMapping.put(content, new Integer(pageCount));
    }

    return pageCountMapping;
  }

  /**
   * Get the RTF template from the table of contents document
   */
  protected String getRTFTemplate(XMLDocument tocDocument) throws Exception
  {
    // get the rtf template for the table of contents 
    XMLElement rtfTemplateElement = (XMLElement)tocDocument.selectSingleNode(
                                            ".//xdobb:toc-template",
                                            TOCUtil.getNSResolver());

    if (rtfTemplateElement != null)
    {
      return rtfTemplateElement.getText();
    }
    else
    {
      return null;
    }
  }

  /**
   * Return volume break count for node list
   */
  protected int getVolumeBreakCount(NodeList nodes)
  {
    int nodeCount = nodes.getLength();

    int count = 0;

    for (int i = 0; i < nodeCount; i++)
    {
      XMLElement itemOrVolumeElement = (XMLElement)nodes.item(i);

      if (itemOrVolumeElement.getNodeName().equals("volume-break"))
      {
        count++;
      }
    }

    return count;
  }

  /**
   * For each item add a page number element and a pages element with page counts
   *
   * @param tocDocument table of contents document contents
   * @param firstOutputFile filename of the first volume
   * @param pageCountMapping filepath to page count mapping
   * @param tocPageCount number of pages make up table of contents
   */
  protected void addPageNumbersToTOC(XMLDocument tocDocument,
                                     String firstOutputFile,
                                     Hashtable pageCountMapping,
                                     int tocPageCount) throws Exception
  {

    /* Start the page numbers at 1 by default, if start-page-number is specified,
     * then this variable will be over-ridden.
     */
    int currentPageDisplayNumber = 1;

    // Look up title-page, start-page-number and toc-template
    XMLElement titlePageElement = (XMLElement)tocDocument.selectSingleNode(
                            ".//xdobb:title-page", TOCUtil.getNSResolver() );

    XMLElement startPageNumberElement = (XMLElement)tocDocument.selectSingleNode(
                            ".//xdobb:start-page-number", TOCUtil.getNSResolver() );

    XMLElement tocTemplateElement = (XMLElement)tocDocument.selectSingleNode(
                            ".//xdobb:toc-template", TOCUtil.getNSResolver() );



    // Determine the start page number
    if ( startPageNumberElement != null )
    {
      // Throws NumberFormatException if the text is not an integer.
      currentPageDisplayNumber = Integer.parseInt(startPageNumberElement.getText());
    }


    // Determine the number of pages in the title-page
    int titlePageCount = 0;
    if ( titlePageElement != null )
    {
      String titlePagePath = titlePageElement.getText();
      String templateType = titlePageElement.getAttribute("type");

      // An RTF title page is counted as exactly one page without being rendered. Any other type is
      // parsed as a PDF to count its pages.
      if ( templateType != null && templateType.equals("rtf") )
      {
          titlePageCount ++;
      }
      else
      {
          titlePageCount = getNumberOfPages(titlePagePath);
      }

    }


    // Add the toc-page-number element
    if ( tocTemplateElement != null )
    {
      XMLElement outlineElement = (XMLElement)tocDocument.selectSingleNode(
                                                    ".//xdobb:outline",
                                                    TOCUtil.getNSResolver());
      XMLElement tocPageNumberElement = TOCUtil.createXDOBBElement( tocDocument, "toc-page-number" );
      // The table of contents starts right after the title page. For example, a 2-page title page
      // gives toc-page-number 3.
      tocPageNumberElement.appendChild( new XMLText( String.valueOf( (titlePageCount + 1) ) ) );

      // Assumes an outline element exists that contains the toc-template directly.
      outlineElement.insertBefore( tocPageNumberElement, tocTemplateElement );
    }

    // From here on, tocPageCount covers both the title pages and the table of contents pages.
    tocPageCount += (titlePageCount > 0) ? titlePageCount : 0;

    int currentPageNumber = tocPageCount + 1;

    // select xdobb:item and xdobb:volume-break nodes
    NodeList itemOrVolumeNodes = tocDocument.selectNodes(
            ".//xdobb:item | .//xdobb:volume-break",
             TOCUtil.getNSResolver());


    int volumeBreakCount = getVolumeBreakCount(itemOrVolumeNodes);
    int nodeCount = itemOrVolumeNodes.getLength();
    String currentVolume = firstOutputFile;
    int volumeIndex = 1;
    String volumeLabel = String.valueOf(volumeIndex);

    for (int i = 0; i < nodeCount; i++)
    {
      XMLElement itemOrVolumeElement = (XMLElement)itemOrVolumeNodes.item(i);

      if (itemOrVolumeElement.getNodeName().equals("volume-break"))
      {
        volumeIndex++;

        XMLElement filenameElement =
            (XMLElement)itemOrVolumeElement.selectSingleNode("./xdobb:filename",
                                                             TOCUtil.getNSResolver());
        XMLElement volumeLabelElement =
          (XMLElement)itemOrVolumeElement.selectSingleNode("./xdobb:label",
                                                           TOCUtil.getNSResolver());
        XMLElement volumeCoverPageElement = (XMLElement)itemOrVolumeElement.selectSingleNode(
                                                    "./xdobb:volume-cover-page",
                                                    TOCUtil.getNSResolver());


        // Throws NullPointerException if a volume-break has no filename child.
        currentVolume = filenameElement.getText();

        if (volumeLabelElement != null)
        {
          //use specified volume label
          volumeLabel = volumeLabelElement.getText();
        }
        else
        {
          //use volume index as volume label
          volumeLabel = String.valueOf(volumeIndex);
        }


        // A new volume starts after its own table of contents pages. With a volume cover page, the
        // first item begins one page later. The display number starts again at 1 in every volume.
        if (volumeCoverPageElement != null)
        {
          currentPageNumber = tocPageCount+2;
        }
        else
        {
          currentPageNumber = tocPageCount+1;
        }

        currentPageDisplayNumber = 1;
      }
      else
      {
        //  support <content> and <content-container><content/>...</content-container>

        // get path to PDF file
        String crazyXPathExpr = "./xdobb:content | ./xdobb:content-container/xdobb:content";
        // Selects direct content children and those grouped in a content-container. Their page
        // counts are summed into one chapter total.
        NodeList contentElements = itemOrVolumeElement.selectNodes(crazyXPathExpr, TOCUtil.getNSResolver());


        //select cover-page tag if exists
        XMLElement coverPageElement = (XMLElement)itemOrVolumeElement.selectSingleNode(
                                      "./xdobb:cover-page", TOCUtil.getNSResolver());

        //select closing-page tag if exists
        XMLElement closingPageElement = (XMLElement)itemOrVolumeElement.selectSingleNode(
                                        "./xdobb:closing-page", TOCUtil.getNSResolver());

        //select blank-pages tag if exists
        XMLElement blankPagesElement = (XMLElement)itemOrVolumeElement.selectSingleNode(
                                    "./xdobb:blank-pages", TOCUtil.getNSResolver());


        int totalPagesInChapter = 0;
        int displayTotalPagesInChapter = totalPagesInChapter;


        int contentCount = contentElements.getLength();

        for (int j = 0; j < contentCount; j++)
        {
          XMLElement contentElement = (XMLElement)contentElements.item(j);
          String content = contentElement.getText();

          // get Integer page count
          Integer pagesInChapter = (Integer)pageCountMapping.get(content);

          // add the page count from the hashtable
          totalPagesInChapter += pagesInChapter.intValue();

          displayTotalPagesInChapter = totalPagesInChapter;

          // With several contents, each one also gets its own pages child. For example, contents
          // of 3 and 4 pages produce pages elements of 3 and 4, and a chapter total of 7.
          if (contentCount > 1)
          {
            //create pages element containing current total page count
            XMLElement contentPagesElement =
              TOCUtil.createXDOBBElement(tocDocument, "pages");
            contentPagesElement.appendChild(new XMLText(
                                              String.valueOf(pagesInChapter)));

            //insert pages element as last child after </content>
            contentElement.getParentNode().appendChild(contentPagesElement);
          }
        }

        // support <blank-pages>
        if (blankPagesElement != null)
        {
          String blankPagesStr = blankPagesElement.getText();
          // Blank pages are added only to the displayed count. They do not move the physical page
          // number, so later items keep pointing at real pages.
          int blankPages = Integer.parseInt(blankPagesStr);

          //add blank pages to the displayed total pages
          displayTotalPagesInChapter += blankPages;
        }

        // add page-number, pages, and volume elements before first child
        Node firstChild = itemOrVolumeElement.getFirstChild();
        XMLElement pageNumberElement =
          TOCUtil.createXDOBBElement(tocDocument, "page-number");
        XMLElement pageLabelElement = 
          TOCUtil.createXDOBBElement(tocDocument, "page-label");

        // support <pages-display/>
        XMLElement pageDisplayElement = 
          TOCUtil.createXDOBBElement(tocDocument, "pages-display");


        XMLElement pagesElement =
          TOCUtil.createXDOBBElement(tocDocument, "pages");

        String pageNumberStr = null;
        // A trailing item with no content, such as a closing entry, points at the last page of the
        // previous item rather than a page past the end.
        if (contentCount == 0 && i == (nodeCount - 1))
        {
          //last item without content refers to the previous page
          pageNumberStr = String.valueOf(currentPageDisplayNumber - 1);

          if (volumeBreakCount > 0)
          {
            // For example, volume label "2" and display page 7 give "2-7".
            pageNumberStr = volumeLabel + "-" + pageNumberStr;
          }

          pageLabelElement.appendChild(
              new XMLText(pageNumberStr));
          pageNumberElement.appendChild(new XMLText(String.valueOf(
                                                      currentPageNumber - 1)));
        }
        else
        {
          pageNumberStr = String.valueOf(currentPageDisplayNumber);

          if (volumeBreakCount > 0)
          {
            pageNumberStr = volumeLabel + "-" + pageNumberStr;
          }

          pageLabelElement.appendChild(new XMLText(pageNumberStr));
          pageNumberElement.appendChild(
              new XMLText(String.valueOf(currentPageNumber)));
        }


        // if cover page element exists increment totalPagesInChapter
        if (coverPageElement != null)
        {
          // number of pages needs additional page
          totalPagesInChapter++;

          displayTotalPagesInChapter++;
        }

        // if closing page element exists, increment totalPagesInChapter
        if (closingPageElement != null)
        {
          // number of pages needs additional page
          totalPagesInChapter++;

          displayTotalPagesInChapter++;
        }

        pagesElement.appendChild(new XMLText(
          String.valueOf(totalPagesInChapter)));

        pageDisplayElement.appendChild(new XMLText(
          String.valueOf(displayTotalPagesInChapter)));

        //insert new increment current page number
        itemOrVolumeElement.insertBefore(pageNumberElement, firstChild);

        itemOrVolumeElement.insertBefore(pageDisplayElement, firstChild);

        // add new increment of current page display number
        itemOrVolumeElement.insertBefore(pageLabelElement, firstChild);


        // add new pages for each item element
        itemOrVolumeElement.insertBefore(pagesElement, firstChild);

        if (volumeBreakCount > 0)
        {
          XMLElement volumeElement =
            TOCUtil.createXDOBBElement(tocDocument, "volume");
          volumeElement.setAttribute("index",String.valueOf(volumeIndex));
          volumeElement.setAttribute("label",String.valueOf(volumeLabel));
          // total-count is the number of volumes, which is the number of breaks plus one.
          volumeElement.setAttribute("total-count", String.valueOf(volumeBreakCount + 1));
          volumeElement.setAttribute("filename", String.valueOf(currentVolume));

          // add volume element before content-container or content
          itemOrVolumeElement.insertBefore(volumeElement, firstChild);
        }

        // Advance both counters past this item. The display counter also includes blank pages.
        currentPageNumber = currentPageNumber + totalPagesInChapter;

        currentPageDisplayNumber = currentPageDisplayNumber + displayTotalPagesInChapter;
      }
    }//end FOR
  }

  /**
   * For each item element add level attribute corresponding to its nested
   * level within the XML Document structure
   * @param tocDocument xml document to apply level information to
   */
  protected void addLevelsToTOC(XMLDocument tocDocument) throws Exception
  {
    NodeList itemNodes = tocDocument.selectNodes(".//xdobb:item",
                                                 TOCUtil.getNSResolver());
    int itemNodeCount = itemNodes.getLength();

    for (int i = 0; i < itemNodeCount ; i++)
    {
      XMLElement itemElement = (XMLElement)itemNodes.item(i);

      int nestingLevel = TOCUtil.getNestingLevel(itemElement);

      //item level is half the nesting level
      int itemLevel = nestingLevel/2;

      itemElement.setAttribute("level", String.valueOf(itemLevel));
    }
  }

  // support exporter property
  private void convertContentsToPDF(XMLDocument tocDocument) throws Exception
  {
    // get config info from doc
    Properties exporterProperties = new Properties();
    NodeList propertyNodes = null;

    try
    {
      propertyNodes = tocDocument.selectNodes(".//xdobb:exporter-property",
        TOCUtil.getNSResolver());
    }
    catch (XSLException e)
    {
      Logger.log(this, "Problem happened while xsl processing.", Logger.ERROR);
      throw e;
    }

    if (propertyNodes != null)
    {
      for (int i=0, len_i = propertyNodes.getLength(); i<len_i; i++)
      {
        XMLElement propertyElement = (XMLElement)propertyNodes.item(i);

        NodeList childNodes = propertyElement.getChildNodes();
        String key = null;
        String value = null;
        for (int j=0, len_j=childNodes.getLength(); j<len_j; j++)
        {
          Node childNode = childNodes.item(j);

          if (childNode.getNodeName().equalsIgnoreCase("key"))
          {
            key = childNode.getTextContent();
          }

          if (childNode.getNodeName().equalsIgnoreCase("value"))
          {
            value = childNode.getTextContent();
          }
        }

        if (key != null && value != null)
        {
          exporterProperties.put(key, value);
        }
      }
    }

    // convert all the non-pdf contents to pdf
    NodeList contentNodes = null;

    try
    {
      contentNodes = tocDocument.selectNodes(".//xdobb:content",
        TOCUtil.getNSResolver());
    }
    catch (XSLException e)
    {
      Logger.log(this, "Problem happened while xsl processing.", Logger.ERROR);
      throw e;
    }

    if (contentNodes == null || contentNodes.getLength() == 0)
    {
      // nothing to do
      return;
    }

    for (int i=0, len=contentNodes.getLength(); i<len; i++)
    {
      XMLElement contentElement = (XMLElement)contentNodes.item(i);
      String content = contentElement.getText();
      // A name ending in ".pdf" is trusted without reading its header. Any other file is opened
      // and checked.
      if (!content.endsWith(".pdf") && !isPDFFile(content)) // content is not a PDF file
      {
        // convert non-pdf files to pdf
        String exportedPDFFilePath = TmpFile.createTmpFile("exported-",
          ".pdf", mTmpDir).getCanonicalPath();
        
        if (mTmpFilesVector != null) {
          mTmpFilesVector.addElement(exportedPDFFilePath);
        } else {          
          Logger.log(this, "You have to call setTmpFilesVector() before process().", Logger.STATEMENT);
        }

        PDFExporter exporter = new PDFExporter(exporterProperties);
        boolean isExported = exporter.convert(content,
          exportedPDFFilePath, 0L);

        if (!isExported)
        {
          // One failed conversion aborts the whole run.
          throw new XDOException("PDFExporter failed " + content + " conversion.");
        }

        // update content value
        contentElement.setTextContent(exportedPDFFilePath);
      }
    }
  }

  /*
   * Observes the header if it contains a valid "%PDF-" and returns
   * true if it is a valid PDF file. Otherwise, return false.
   */
  private boolean isPDFFile(String filePath) throws Exception
  {
    boolean isPDF = false;
    FileInputStream fis = null;

    try
    {
      fis = new FileInputStream(filePath);
      byte[] buf = new byte[5];
      if (fis.read(buf) != -1)
      {
        // if the first 5 chars are "%PDF-", the file is a PDF
        if ((new String(buf, "iso-8859-1")).equals("%PDF-"))
        {
          isPDF = true;
        }
      }
    }
    finally
    {
      if (fis != null)
      {
        fis.close();
      }
    }

    return isPDF;
  }


  /**
   * Begin processing the table of contents
   * @return boolean representing whether a table of contents document was built
   */
  public boolean process() throws Exception
  {
    PropertyManager propManager = new PropertyManager();
    propManager.setConfig(mConfig);
    Properties runtimeProperties = propManager.getRuntimeProperties();

    checkTmpDir(runtimeProperties);

    // Temp files produced during this run. They are deleted on both the success path and the
    // failure path. Exported PDFs go to mTmpFilesVector instead.
    Vector tmpFiles = new Vector(1);

    XMLDocument tocDocument = null;
    String tmpTOCPDF1 = null;
    String xmlTOCPath1 = null;
    String xslTemplatePath1 = null;
    XMLDocument xslTemplate = null;
    int tocEndPageCount = 0;


    try
    {
      // build xml representation of the table of contents
      tocDocument = (XMLDocument)createTOCDocument();


      // support exporter config
      String useOutsideInPDFExport = runtimeProperties.getProperty("use-outside-in-pdf-export");
      if (useOutsideInPDFExport != null &&
        useOutsideInPDFExport.equalsIgnoreCase("true"))
      {
        try
        {
          convertContentsToPDF(tocDocument);
        }
        catch (ClassNotFoundException e)
        {
          Logger.log(this, "You need to install Outside In PDF Export to merge non-PDF files.", Logger.ERROR);
          // just re-throw this
          throw e;
        }
      }

      // check to see if an RTF template has been applied
      String rtfTemplate = getRTFTemplate(tocDocument);

      if (rtfTemplate != null)
      {
        // create rtf template and use it for xsl template
        xslTemplatePath1 =
          PDFUtil.getUniqueRandomFilename("xsl-", ".xml",
                                          mTmpDir);

        TOCUtil.createXSLTemplate(rtfTemplate, mConfig, xslTemplatePath1);

        // add string for deleting afterwards
        tmpFiles.addElement(xslTemplatePath1); 
      }

      // For each item assign level attribute which will be used for bookmark levels in PDF
      addLevelsToTOC(tocDocument);

      // Write a file used for creating PDF with xml fo tags. It does not
      // have appended page info at this point because we do this on the next
      // step. We need a file to use to create PDF. Then we use the PDF to
      // count pages
      xmlTOCPath1 = TOCUtil.writeXMLToRandomFile(mTmpDir, tocDocument, "toc-");

      // add string for deleting afterwards
      tmpFiles.addElement(xmlTOCPath1); 

      // Without a template, no PDF is rendered, tocEndPageCount stays 0, and items are numbered
      // right after the title page.
      if (xslTemplatePath1 != null)
      {
        // Create PDF
        tmpTOCPDF1 = createTOCPDF(xmlTOCPath1, xslTemplatePath1, mXLIFFInput);

        //use created PDF to count number of pages in table of contents
        tocEndPageCount = getTOCEndPage(tmpTOCPDF1);

        // add string for deleting afterwards
        tmpFiles.addElement(tmpTOCPDF1);
      }

      // Create a mapping of the PDF paths to page counts
      Hashtable pageCountMapping = createPageCountMapping(tocDocument);

      // Add page numbers for each item element and pages column
      addPageNumbersToTOC(tocDocument, mPDFOutput, pageCountMapping, tocEndPageCount);


      // the output xml file contains the added page numbers and is used
      // to create the table of contents with page numbers
      TOCUtil.writeXMLToFile(tocDocument, mXMLOutput);

      if (xslTemplatePath1 != null)
      {
        // reset to new document xml file
        xslTemplate =
          TOCUtil.createXMLDocument(xslTemplatePath1);

        String value_addCoverTOC = runtimeProperties.getProperty("inclTOCinPageNum");
        boolean addCoverTOC = "true".equalsIgnoreCase(value_addCoverTOC);

        // Add page citations to the table of contents template
        applyPageLabelsToXSLTemplate(xslTemplate, addCoverTOC);

        // Create intermediate template string file with pagenumber
        // references
        String xslTemplatePath2 =
          TOCUtil.writeXMLToRandomFile(mTmpDir, xslTemplate, "xsl-");

        // add string for deleting afterwards
        tmpFiles.addElement(xslTemplatePath2);

        // Create intermediate PDF file with page number references
        String tmpTOCPDF2 = createTOCPDF(mXMLOutput, xslTemplatePath2, mXLIFFInput);

        // add string for deleting afterwards
        tmpFiles.addElement(tmpTOCPDF2);

        // write the table of contents without the pages after it
        OutputStream pdfOutput = null;

        try
        {
          pdfOutput = PDFUtil.getOutputStream(mOutputDir + mPDFOutput);

          // Cuts the second render down to the same page count measured on the first render. This
          // assumes that adding numbers did not change where the pages break.
          removePagesAfter(tmpTOCPDF2, tocEndPageCount, pdfOutput);
        }
        finally
        {
          if (pdfOutput != null)
          {
            try { pdfOutput.close(); }
            catch (Exception e) {}
          }
        }
      }
    }
    catch (Exception e)
    {
      // Delete temporary files: no matter whether the final output was produced.
      for (int i = 0; i < tmpFiles.size(); i++)
      {
        String filePath = (String)tmpFiles.elementAt(i);
        new File(filePath).delete();
      }

      // reset variables
      init();

      throw e;
    }


    // Delete temporary files: no matter whether the final output was produced.
    for (int i = 0; i < tmpFiles.size(); i++)
    {
      String filePath = (String)tmpFiles.elementAt(i);
      new File(filePath).delete();
    }

    // reset variables
    init();

    // true when a table of contents PDF was built
    if (xslTemplate != null)
    {
      // True only when a table of contents PDF was written.
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Print out usage arguments
   */
  public static void printUsage()
  {

    // Each flag takes the argument that follows it as its value.
    Logger.log("Usage: java oracle.apps.template.pdf.book.TOCProcessor [-tmp <temp dir>] " +
                     "-xml <input xml> -xmlout <output xml> -pdf <output pdf>", Logger.ERROR);
    Logger.log("-tmp <path to directory>: Used to specify a temp directory for better memory management (Optional)", Logger.ERROR);
    Logger.log("-xml < file>: Filename of input xml file containing table of contents XML structure", Logger.ERROR);
    Logger.log("-xmlout < file>: XML output file containing modified table of contents structure (page numbers and levels added to structure)", Logger.ERROR);
    Logger.log("-pdf < file>: Table of contents pdf output file", Logger.ERROR);
    Logger.log("-outputDir <directory>: Sets output directory (Optional, default is current directory)", Logger.ERROR);
  }


  /**
   * Command line program
   * @param args arguments
   */
  public static void main( String[] args )
  {
    Properties config = new Properties();

    Hashtable argMapping = new Hashtable(4);

    //iterate through arguments and populate hash with keys and values
    for (int i = 0; i < args.length; i++)
    {
      String arg = args[i];

      if (arg.startsWith("-"))
      {
        String key = arg.substring(1);
        // Throws ArrayIndexOutOfBoundsException when a flag is the last argument. A value that
        // starts with "-" is also read as a key on the next iteration.
        String value = args[i+1];
        argMapping.put(key, value);
      }
    }

    //get tmp directory
    String tmp = (String)argMapping.get("tmp");

    if (tmp != null)
    {
      config.put("system-temp-dir", tmp);
    }

    //get xmlout
    String xmlOut = (String)argMapping.get("xmlout");

    //get xml
    String xmlIn = (String)argMapping.get("xml");

    //get pdf
    String pdfOut = (String)argMapping.get("pdf");

    String outputDir = (String)argMapping.get("outputDir");

    //check if xmlIn, xmlOut, and pdfOut exists
    if (xmlOut == null ||
        xmlIn == null ||
        pdfOut == null)
    {
      Logger.log("Invalid arguments", Logger.ERROR);
      printUsage();
      // Exits before processing when any of xml, xmlout or pdf is missing.
      System.exit(1);
    }
    try
    {
      TOCProcessor tocProcessor = new TOCProcessor(xmlIn, xmlOut, pdfOut);

      if (outputDir != null)
      {
        tocProcessor.setOutputDir(outputDir);
      }

      tocProcessor.setConfig(config);
      tocProcessor.process();
    }
    catch (Exception e)
    {
      Logger.log(e);
      System.exit(1);
    }
  }
}
