package oracle.xdo.template.html.html2fo;

/** 
 * This interface is used for finding the base URL or file path. 
 * (Used internally)
 */
public interface ExternalFileReference {
   /**
    * Implemented by elements that resolve relative references.
    */
   public void setBaseURL(String url);
   public void setBaseFilePath(String filePath);
}
