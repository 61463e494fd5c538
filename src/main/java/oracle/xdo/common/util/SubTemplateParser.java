package oracle.xdo.common.util;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This uitility class is responsible for find the list of Sub Templates used in main 
 * template and also update the sub template locations in main template 
 */
public class SubTemplateParser {

	private ArrayList<String> subTemplates = null;
	
	private static final String GET_SUBTEMPLATES = "getSubTemplates";
	private static final String UPDATE_SUBTEMPLATES_LOC = "updateSubTemplateLocation";
	private static final String IMPORT_FILE = "file://";
	private static final String NAMESPACE_XSL = "http://www.w3.org/1999/XSL/Transform";
	private static final String XSL_IMPORT = "import";
	private static final String XSL_ATTR_HREF = "href";

	public ArrayList<String> getSubTemplates(String templatePath, XMLDocument templateXslDoc) throws Exception{
		parseTemplate(templatePath, templateXslDoc, GET_SUBTEMPLATES, null);
		return  subTemplates;
	}
	
	public void updateSubTemplatePath(String templatePath, XMLDocument templateXslDoc, Properties templaeMapping ) throws Exception{
		parseTemplate(templatePath, templateXslDoc, UPDATE_SUBTEMPLATES_LOC,  templaeMapping);
	}
	
	
    
    /** Utility function to collect sub template paths or update them to point to the location of sub templates */
	public void parseTemplate(String templatePath, XMLDocument templateXslDoc, String mode, Properties templateMapping) throws Exception{
	
      boolean subTemplateFlag = false;
      String subTemplatePath = null;
      String subTempFileLoc = null;
      String newImpCommand = null;
      subTemplates = new ArrayList<String>();
      
      try{

        Element root = templateXslDoc.getDocumentElement();
        
        NodeList  importNodes = root.getElementsByTagNameNS(NAMESPACE_XSL, XSL_IMPORT);
        if(importNodes != null){
          
            int impNodesLng = importNodes.getLength();
            String importHRef = null; 
            Node importNode = null;
            Element impElm = null;
            for(int impNodesIdx = 0; impNodesIdx < impNodesLng; impNodesIdx++){
            
              importNode = importNodes.item(impNodesIdx);
              impElm = (Element)importNode;
              importHRef = impElm.getAttribute(XSL_ATTR_HREF);
              // getAttribute returns an empty string, not null, for a missing href; such an href
              // yields a null path from getSubTemplatePath and is skipped.
              if(importHRef != null){
                  subTemplatePath = getSubTemplatePath(importHRef);
                  if(subTemplatePath != null && mode.equalsIgnoreCase(GET_SUBTEMPLATES)){
                    subTemplates.add(subTemplatePath);
                  }
                  if(subTemplatePath != null && mode.equalsIgnoreCase(UPDATE_SUBTEMPLATES_LOC)){
                    // A path missing from the mapping produces the text "null" in the new href.
                    subTempFileLoc = templateMapping.getProperty(subTemplatePath);
                    newImpCommand = (IMPORT_FILE + subTempFileLoc +"?>");
                    impElm.setAttribute(XSL_ATTR_HREF, newImpCommand);
                    subTemplateFlag = true;
                  }                
              }
            }
            //print the modified template to file
            if(subTemplateFlag){
              // Rewrites the template file in place, but only when at least one import was
              // updated.
              FileOutputStream outStream = new FileOutputStream(templatePath);
              templateXslDoc.print(outStream);
              outStream.close();
            }
        }
      }catch(Exception e){
        Logger.log(e);
        // Rethrowing only the message drops the original exception type and stack trace.
        throw new Exception(e.getMessage());
      }
	}

    /** Utility function to extract Sub Template path from the href attribute of 
        import command in the template */
	private String getSubTemplatePath(String source){
	      // skip 9 characters from the start of the xdoxsl prefix and keep up to the .xsb extension
	      int prefixIndex = source.indexOf("xdoxsl:");
	      int extIndex = source.indexOf(".xsb");
	      if(prefixIndex < 0 || extIndex < 0 || prefixIndex + 9 > extIndex + 4){
	        return null;
	      }
	      int startIndex = prefixIndex + 9;
	      int endIndex = extIndex + 4;
	      return source.substring(startIndex, endIndex);
	}
}
