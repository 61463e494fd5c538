package oracle.xdo.template.fo.xml2xsd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.xml.XDOSAXParser;
import oracle.xml.parser.v2.XMLParseException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The DocumentParser class is responsible to parse the input document and returns the itemData []
 * containing the unique element xml tree.
 * <p> <ol>
 *  <li> For this we will create the <code>ItemContentHandler</code> content handler for the sax handler.
 *  <li> we will create the parser and set the content handler we created in above step.
 *  <li> By using this parser we will iterate the document and fills the unique itemdata list..
 *  <li> To get the this itemdata list we will create the getter function in the same class as getItemData
 * </ol>
 *
 */
public class DocumentParser 
{

  /** The sax content handler */
  private ItemContentHandler mContentHandler;
  
  /**
   * Default constructor.
   */
  public DocumentParser() 
  {
    // One handler is kept for the parser's lifetime, so repeated parses build into the same data
    // model.
    mContentHandler = new ItemContentHandler();
  }
  
  /**
   * Parses the input file.
   * @param inFile
   */
  public void parse(File inFile, ErrorHandler errHan) 
  {
    InputStream bis = null;

    try {
      bis = new FileInputStream(inFile);
      InputSource inSrc = new InputSource(bis);
      parse(inSrc, errHan);
    } catch( Exception ex ) {
      mContentHandler.mStatus = false;
      Logger.log(this, ex);
    } finally {
      try {
        if( bis != null ) bis.close();
      } catch( IOException ex ) { }
    }
  }
  
  /**
   * Parses the InputSource into the data model.
   * @param inSrc
   */
  public void parse(InputSource inSrc, ErrorHandler errHan)  
  {
      // The status is forced to false during the parse and restored only on normal completion, so
      // any caught exception leaves it false.
      boolean oldStatus = mContentHandler.mStatus;

      SaxErrorHandler ourErrHandler = null;
      long time1 = System.currentTimeMillis();
      XDOSAXParser parser = new XDOSAXParser(null);
      parser.setContentHandler(mContentHandler);
      if( errHan == null ) {
          // The error count is checked only when our own handler is used. A caller-supplied
          // handler has to signal failure itself.
          errHan = ourErrHandler = new SaxErrorHandler();
      }
      parser.setErrorHandler(errHan);
      try {
          mContentHandler.mStatus = false;
          parser.parse(inSrc);
          mContentHandler.mStatus = oldStatus;
      } catch( XMLParseException ex ) {
        Logger.log(this, ex);
      } catch( SAXException ex ) {
        Logger.log(this, ex);
      } catch( java.io.IOException ex ) {
        Logger.log(this, ex);
      } catch (oracle.xdo.XDOException e) 
      {
        Logger.log(this, e);
      }
      // If an error is thrown, it needs to be aborted.
      if(ourErrHandler!=null && (ourErrHandler.getErrorCount()+ourErrHandler.getFatalCount())>0) 
      {
          mContentHandler.mStatus = false;
      }
      
      long time2 = System.currentTimeMillis();
      Logger.log(this, "Time parsing XML to XSD for optimization: "+String.valueOf(time2-time1)+" msecs", Logger.PROCEDURE);
      return;
  }
    
  /**
   * Gets the itemdata array.
   */
  public ItemData[] getItemData() 
  {
    // This returns the data model's cached array, so it reflects the model as it stood on the
    // first call.
    return mContentHandler.mDataModel.getAllItems();
  }
  
  public boolean getStatus() 
  {
    return mContentHandler.mStatus;
  }
    
  public DataModel getDataModel() 
  {
    return mContentHandler.mDataModel;
  }

} // end of class DocumentParser
