/*
 * Rewrites an XSL stylesheet and every stylesheet it imports, directly or through other imports,
 * so that each xsl:import href points to a local file named subtmpNNNN.xsl, and writes each
 * rewritten tree into the destination folder. doNormalize first runs extractSubTemplate on the
 * main stream, which writes it under the main file name and registers each import href in
 * mURL2NameMap. It then keeps sweeping that map, opening each unprocessed href through the
 * SecureEntityResolver and running extractSubTemplate on it, until a sweep finds nothing left. The
 * map is the shared state: it hands out file names in order of first sight and records which hrefs
 * are done.
 */
package oracle.xdo.common.xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.fo.util.Uri;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utiity class responsible for removing <xsl:import> instructions from
 * the XSL stylesheet and storing them in separate files in the output
 * so that each of the output xsl templates may be used by the XMLP
 * XSLT processor as stand-alone templates (i.e., templates with out
 * external dependencies).
 */
public final class XSLImportNormalize
{
    /**
     * Imports are matched by this namespace URI plus the local name, so any prefix bound to the
     * XSL namespace is found.
     */
    private static final String NAMESPACE_XSL = "http://www.w3.org/1999/XSL/Transform";
    private static final String XSL_IMPORT  = "import";
    private static final String XSL_ATTR_HREF = "href";


    private File         mDstFolder;
    private String       mMainXslFileName;
    private InputStream  mXSLMainIS;
    private Properties   mProps;
    private URL          mBaseURL;
    /**
     * Opens every imported href, resolved against mBaseURL.
     */
    private SecureEntityResolver mSecureER;

    //Stores mapping of [hrefUrl,hrefInfo]. The actual subtemplate file names
    //and HRefInfo(s) are created only if they do not present in map.
    private HashMap<String, HRefInfo>   mURL2NameMap = new HashMap<String, HRefInfo>();

    /**
     * One entry per distinct href; mDoneProcess turns true once that subtemplate has been
     * extracted, and doNormalize keeps looping while any entry is still false.
     */
    static class HRefInfo
    {
        String   mHRef;
        String   mFileName;
        boolean  mDoneProcess;

        public HRefInfo(String href, String fileName)
        {
            mHRef   = href;
            mFileName    = fileName;
            mDoneProcess = false;
        }

        public String getHRef()
        { return mHRef;}

        public String getFileName()
        { return mFileName;}

        public boolean isDoneProcess()
        { return mDoneProcess;}

        public void setIsDoneProcess(boolean isDoneProcess)
        { mDoneProcess = isDoneProcess;}
    }

    //helper function that converts int into 4 digit string line 8=>0008
    private String intToStr(int number)
    {
        // Pads with six zeros and keeps the last four characters, e.g. 7 gives "0000007" and then
        // "0007".
        String temp="000000" + String.valueOf(number);
        return temp.substring(temp.length()-4);
    }

    /**
     * A repeated href gets its existing name, so many imports of one href share one file. Names
     * come from the map size before insertion: the first href gets subtmp0000.xsl and the second
     * gets subtmp0001.xsl. The key is the raw href string, so two spellings of the same location
     * get two entries.
     */
    private String getSubtemplateFileName(String url)
    {
        String subtmplFileName=null;
        HRefInfo hrefInfo = mURL2NameMap.get(url);
        if( hrefInfo == null )
        {  //logicalfilename format is:  subtmpNNNN.xsl where NNNN is the current map size, starting at 0000.
            subtmplFileName="subtmp" + intToStr(mURL2NameMap.size())+ ".xsl";
            hrefInfo = new HRefInfo(url,subtmplFileName);
            mURL2NameMap.put(url, hrefInfo);
        }
        return hrefInfo.mFileName;
    }

    public XSLImportNormalize(File dstFolder, String mainXslFileName, InputStream xslIS,
                              Properties props, URL baseURL)
    {
        mDstFolder         = dstFolder;
        mMainXslFileName   = mainXslFileName;

        // A null or empty name falls back to template.xsl.
        if(mMainXslFileName == null || mMainXslFileName.length() <= 0)
        {
            mMainXslFileName = "template.xsl";
        }
        mXSLMainIS         = xslIS;
        mProps             = props;
        mBaseURL           = baseURL;

        if(mBaseURL == null)
        {
            try {
                // If creating the URL fails, the exception is ignored and mBaseURL stays null.
                mBaseURL = Uri.createURL(".");
            } catch (IOException ign) {}
        }

        // props must not be null. Secure I/O mode is on unless the property is "false".
        boolean isSecure = !"false".equalsIgnoreCase(props.getProperty("xdk-secure-io-mode", "true").trim());
        // The resolver gets the secure flag and the same properties, and resolves relative hrefs
        // against mBaseURL.
        mSecureER = new SecureEntityResolver(isSecure, props);
        mSecureER.setBaseURL(mBaseURL);
    }

    /**
     * A null url means the main template, written as mMainXslFileName; otherwise url must already
     * be a key of mURL2NameMap, which holds for the hrefs doNormalize passes in.
     */
    private void extractSubTemplate(InputStream is, String url)  throws XMLParseException, SAXException, IOException
    {
        OutputStream  outOS = null;

        try {
            //Parse the stylesheet for adjustment + update export filename.
            XMLDocument xslDoc =  XSLTClassic.loadXslAsXMLDocument(is, mBaseURL);
            XSLTClassic.updateImportVars(this, xslDoc, mProps);

            // Now, traverse through look for the start with the parsed Doc.
            Element root = xslDoc.getDocumentElement();

            // Collects xsl:import elements at any depth below the root, not only its direct
            // children.
            NodeList importNodes = root.getElementsByTagNameNS(NAMESPACE_XSL, XSL_IMPORT);
            if(importNodes != null)
            {
                int impNodesLng=importNodes.getLength();

                for(int impNodesIdx = 0; impNodesIdx < impNodesLng; impNodesIdx++)
                {
                    Node importNode = importNodes.item(impNodesIdx);
                    Element impElm = (Element) importNode;
                    String importHRef = impElm.getAttribute(XSL_ATTR_HREF);
                    // Naming the href here also queues it for doNormalize, e.g. a first href
                    // "common.xsl" becomes "file:subtmp0000.xsl".
                    String fileName = "file:"+getSubtemplateFileName(importHRef);

                    impElm.removeAttribute(XSL_ATTR_HREF);
                    impElm.setAttribute(XSL_ATTR_HREF, fileName);
                }
            }

            //write out the parsed xsl tree to the file system; use templateFileName.
            String tmplFileName;
            if( url==null ) //get names of main template
            {
                tmplFileName=mMainXslFileName;
            }
            else  // get name of sub-template
            {
                HRefInfo hrefInfo = mURL2NameMap.get(url);
                tmplFileName = hrefInfo.getFileName();
            }

            File outFile = new File(mDstFolder, tmplFileName);
            outOS = new BufferedOutputStream(new FileOutputStream(outFile));
            xslDoc.print(outOS);
            // The stream is closed and nulled on the normal path, so the finally block closes it
            // only when printing failed, and it ignores errors from that close.
            outOS.close();
            outOS = null;
        }
        finally
        {
            if(outOS != null)
            {
                try { outOS.close(); } catch(Exception ign){}
                outOS = null;
            }
        }
    }

    /**
     * Returns false after logging any exception; files written before the failure stay in the
     * folder.
     */
    public boolean doNormalize()
    {
        InputStream   urlInStrm = null;

        try {
            extractSubTemplate(mXSLMainIS, null);
            mXSLMainIS.close(); mXSLMainIS = null;

            // A sweep sets repeat whenever it processed an entry, so the loop ends with one sweep
            // that finds everything done. For example, if main imports A and A imports B, sweep
            // one handles A and adds B, sweep two handles B, and sweep three stops.
            boolean repeat=true;
            while(repeat)
            {
                repeat=false;
                Collection<HRefInfo> infos = mURL2NameMap.values();
                if(infos.size()>0)
                {
                    // Copies the values into an array because extractSubTemplate adds entries to
                    // the map during the sweep; the new ones are picked up by the next sweep.
                    HRefInfo[] infoArray= infos.toArray(new HRefInfo[infos.size()]);
                    for(int idx=0; idx < infoArray.length; idx++)
                    {
                        if(!infoArray[idx].isDoneProcess())
                        {
                            repeat=true; //there are sub-templates; continue.
                            // Every href is resolved against the same base URL, not against the
                            // location of the stylesheet that imported it.
                            InputSource inSource = mSecureER.resolveEntity(mBaseURL.toExternalForm(), infoArray[idx].getHRef());
                            urlInStrm = inSource.getByteStream();
                            extractSubTemplate(urlInStrm, infoArray[idx].getHRef());
                            infoArray[idx].setIsDoneProcess(true);
                            urlInStrm.close(); urlInStrm = null;
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Logger.log(ex);
            return false;
        }
        finally
        {
            // Closes whatever stream an exception left open.
            if(mXSLMainIS != null)
            {
                try { mXSLMainIS.close(); }
                catch(Exception readEx){}
            }
            mXSLMainIS = null;

            if(urlInStrm != null)
            {
                try { urlInStrm.close(); }
                catch(Exception readEx){}
            }
            urlInStrm = null;
        }

        return true;
    }

    /**
     * Sample driver with fixed paths; empty Properties leaves secure I/O mode on.
     */
    public static void main(String[] args)
    {

        InputStream   mainXSL = null;
        try
        {
            Properties props = new Properties();
            File dstFolder = new File("C:\\Temp\\out");
            mainXSL = new BufferedInputStream(new FileInputStream("C:\\Temp\\10del\\rtf\\main.xsl"));
            XSLImportNormalize me = new XSLImportNormalize(dstFolder, "template.xsl", mainXSL, props, null);
            if(me.doNormalize())
            {
                System.out.println("XSLImportNormalize.doNormalize sucessfully completed.");
            }
            else
            {
                System.out.println("XSLImportNormalize.doNormalize failed to complete.");
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }



    }
}
