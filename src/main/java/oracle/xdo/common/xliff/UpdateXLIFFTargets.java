/*
 * Copies translated targets from one XLIFF document into another and writes the updated second
 * document as UTF-8. Both inputs are parsed into DOM trees. The source's target-language is copied
 * onto the destination, and then each destination trans-unit's target text is replaced by looking
 * up its source text, falling back to its id. Info and warnings collect in one per-instance buffer
 * and errors in another. Each public transfer call clears both buffers, runs each step only while
 * no error is recorded, and reports success from the error buffer.
 */
package oracle.xdo.common.xliff;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import oracle.xdo.common.log.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class UpdateXLIFFTargets
{
  private static final String XLIFF_FILE = "file";
  private static final String XLIFF_TARGET_LANG = "target-language";

  private static final String XLIFF_TRANS_UNIT = "trans-unit";
  private static final String XLIFF_SOURCE = "source";
  private static final String XLIFF_TARGET = "target";
  private static final String XLIFF_ID = "id";

  /**
   * Despite its name, this holds the platform line separator, and every message line ends with it.
   */
  private static final String CRLF = System.getProperty("line.separator");
  
  /**
   * Info and warning lines go here; failures go only to mErrorMsg, whose non-emptiness is the
   * failure signal checked throughout.
   */
  private StringBuffer mMsg = new StringBuffer(1024);
  private StringBuffer mErrorMsg = new StringBuffer(1024);

  public UpdateXLIFFTargets()
  {
    super();
  }

  private void clear()
  {
    mMsg.setLength(0);
    mErrorMsg.setLength(0);
  }

  public String getMessages()
  {
    return mMsg.toString();
  }

  /**
   * Returns null rather than an empty string when nothing failed, so callers test for null.
   */
  public String getErrorMessages()
  {
    if ( mErrorMsg.length() > 0 )
      return mErrorMsg.toString();
    return null;
  }

  private void msgPrintln(String s)
  {
    mMsg.append(s);
    mMsg.append(CRLF);
  }

  /**
   * Walks the cause chain until it finds a non-empty message; if no throwable in the chain has
   * one, it records the innermost throwable's class name, so every call appends exactly one error
   * line.
   */
  private void errorPrintln(Throwable e)
  {
    String s = e.getMessage();
    if ((s!=null) && (s.length()>0))
    {
      mErrorMsg.append("ERROR: ");
      mErrorMsg.append(s);
      mErrorMsg.append(CRLF);
    }
    else
    {
      Throwable t = e.getCause();
      if (t != null)
      {
        errorPrintln((Exception)t);
      }
      else
      {
        mErrorMsg.append("ERROR: got '"+e.getClass().getName()+"'.");
        mErrorMsg.append(CRLF);
      }
    }
  }

  /**
   * On any failure this returns null after recording an error, which is what lets the transfer
   * methods treat a null document as an already-reported failure.
   */
  private XMLDocument loadAsXMLDocument(File xslFile)
  {
    InputStream xslIn = null;
    try
    {
      xslIn = new FileInputStream(xslFile);
      return loadAsXMLDocument(xslIn);
    }
    catch (Exception e)
    {
      Logger.log(this, e);
      errorPrintln(e);
    }
    finally
    {
      if (xslIn!=null)
      {
        try{xslIn.close();}
        catch (Exception e)
        {
          // nothing to do
        }
      }
    }
    return null;
  }

  private XMLDocument loadAsXMLDocument(InputStream xslIS)
  {
    XMLDocument doc = null;
    try
    {
      DOMParser parser = new DOMParser();
      // Whitespace is kept so source and target text are compared and written back exactly as they
      // appear, including leading and trailing spaces.
      parser.setPreserveWhitespace(true);
      parser.parse(xslIS);
      doc = (XMLDocument)parser.getDocument();      
      xslIS.close();
      // Nulling the stream after a successful close keeps the finally block from closing it a
      // second time; on failure the finally block still closes it.
      xslIS = null;
    }
    catch (Exception e)
    {
      Logger.log(this, e);
      errorPrintln(e);
    }
    finally
    {
      if (xslIS!=null)
      {
        try{xslIS.close();}
        catch (Exception e)
        {
          // nothing to do
        }
      }
    }
    return doc;
  }
  
  /**
   * getElementsByTagName searches all descendants in document order, so this returns the first
   * matching descendant at any depth, not just a direct child.
   */
  private XMLElement findOneElement(XMLElement elem, String elmName)
  {
    NodeList nlist = elem.getElementsByTagName(elmName);
    if (nlist.getLength() >= 1)
      return (XMLElement)nlist.item(0);
    else
      return null;
  }
  
  /**
   * A source text seeded with 0 in transferTarget reads 1 after its first match and 2 after its
   * second.
   */
  private void incCountMap(HashMap<String, Integer> map, String id)
  {
    Integer count = map.get(id);
    if (count != null)
    {
      count = new Integer( count.intValue()+1 );
      map.put(id, count);
    }
    else
    {
      map.put(id, new Integer(1));
    }
  }

  /**
   * Lists every key whose count is still zero or less, numbered from 1, in HashMap iteration order
   * rather than document order; returns null when nothing qualifies, so the caller prints no
   * header.
   */
  private String printZeroUsageCount(HashMap<String, Integer> map)
  {
    StringBuffer sb = new StringBuffer();
    Iterator<String> counts = map.keySet().iterator();
    int i = 0;
    String key = null;
    Integer cnt = null;

    sb.append("WARNING: These sources in SrcFile are not used:");
    sb.append(CRLF);
    while (counts.hasNext())
    {
      key = counts.next();
      cnt = map.get(key);
      if (cnt != null && cnt.intValue() <= 0)
      {
        i++;
        sb.append("   "+i);
        sb.append(". \"");
        sb.append(key);
        sb.append("\"");
        sb.append(CRLF);
      }
    }

    if (i>0)
      return sb.toString();
    else
      return null;
  }

  private void transferTargetLanguage(XMLDocument src, XMLDocument dst)
  {
    String targetLang = null;
    NodeList srcList;

    srcList = src.getElementsByTagName(XLIFF_FILE);
    if (srcList != null)
    {
      // Stops at the first file element whose target-language value is non-null. Only the
      // destination's first file element receives it.
      for (int i=0; i < srcList.getLength() && targetLang==null; i++)
      {
        XMLElement elem = (XMLElement)srcList.item(i);
        targetLang = elem.getAttribute(XLIFF_TARGET_LANG);
      }
    }
  
    if (targetLang != null)
    {
      msgPrintln("INFO: target-language is '"+targetLang+"'");
      NodeList dstList = dst.getElementsByTagName(XLIFF_FILE);
      if (dstList!=null && dstList.getLength()>=1)
      {
        XMLElement elem = (XMLElement)dstList.item(0);
        elem.setAttribute(UpdateXLIFFTargets.XLIFF_TARGET_LANG, targetLang);
      }
    }
  }
  
  /**
   * Works in two phases: build lookup maps from the source, then overwrite targets in the
   * destination. For a repeated source text or id, the first target seen wins, and a later,
   * different target only produces a warning.
   */
  private void transferTarget(XMLDocument src, XMLDocument dst)
  {
    HashMap<String, String> source2TargetMap = new HashMap<String, String>(128);
    HashMap<String, String> id2TargetMap = new HashMap<String, String>(128);
    NodeList srcList = src.getElementsByTagName(XLIFF_TRANS_UNIT);
    HashMap<String, Integer> usageCountMap = new HashMap<String, Integer>(128);
    
    // 1. Map source to target (and id to target) HashMap 
    for (int i = 0; i < srcList.getLength(); i++)
    {
      XMLElement srcElem = (XMLElement)srcList.item(i);
      XMLElement srcOfSrcElem = findOneElement(srcElem, XLIFF_SOURCE);
      XMLElement trgOfSrcElem = findOneElement(srcElem, XLIFF_TARGET);
      String s;
      String sStr, tStr;
      String idTag = srcElem.getAttribute(XLIFF_ID);
      
      if (srcOfSrcElem != null && trgOfSrcElem != null)
      {
        sStr = srcOfSrcElem.getText();
        tStr = trgOfSrcElem.getText();
        if (sStr != null && tStr != null)
        {
          s = source2TargetMap.get(sStr);
          if (s == null)
          {
            // Every distinct source text starts at zero uses so that unmatched ones can be
            // reported at the end.
            usageCountMap.put(sStr, new Integer(0));
            source2TargetMap.put(sStr, tStr);
          }
          else
          {
            if (!s.equals(tStr))
            {
              msgPrintln("WARNING: source='"+sStr+
                         "' is mapped to different targets.");
            }
          }
        }
      }
      
      if (idTag != null && trgOfSrcElem != null)
      {
        tStr = trgOfSrcElem.getText();
        if (tStr != null)
        {
          s = id2TargetMap.get(idTag);
          if (s == null)
          {
            id2TargetMap.put(idTag, tStr);
          }
          else
          {
            if (!s.equals(tStr))
            {
              msgPrintln("WARNING: id='"+idTag+
                         "' is mapped to different targets.");
            }
          }
        }
      }
    }

    // Counts distinct source texts, so duplicates trigger this warning too. For example, 5
    // trans-units where two share the same source text give 4 map entries and the warning.
    if (srcList.getLength() != source2TargetMap.size())
    {
      msgPrintln("WARNING: Source has "+srcList.getLength()+
                 " trans-unit, only "+source2TargetMap.size()+
                 " has non-empty source and target.");
    }
    
    // 2. replace targets with what in 1.
    int count = 0;
    NodeList dstList = dst.getElementsByTagName(XLIFF_TRANS_UNIT);
    for (int i = 0; i < dstList.getLength(); i++)
    {
      XMLElement dstElem = (XMLElement)dstList.item(i);
      XMLElement srcOfDstElem = findOneElement(dstElem, XLIFF_SOURCE);
      XMLElement trgOfDstElem = findOneElement(dstElem, XLIFF_TARGET);
      String newTStr;
      String sStr;

      String idTag = dstElem.getAttribute(XLIFF_ID);
      
      // Destination units lacking a source or a target element are skipped silently and not
      // counted as replaced.
      if (srcOfDstElem != null && trgOfDstElem != null)
      {
        sStr = srcOfDstElem.getText();
        if (sStr != null)
        {
          newTStr = source2TargetMap.get(sStr);
          if (newTStr != null)
          {
            incCountMap(usageCountMap, sStr);
            trgOfDstElem.setTextContent(newTStr);
            count++;
          }
          else
          {
            // The id fallback runs only when the source text has no entry, and it does not raise
            // any usage count, so a source matched only through its id is still listed as unused.
            newTStr = id2TargetMap.get(idTag);
            if (newTStr != null)
            {
              trgOfDstElem.setTextContent(newTStr);
              count++;
            }
            else
            {
              msgPrintln("WARNING: Missing source='"+sStr+
                         "' in SrcFile.  Target is not charged.");
            }
          }
        }
      }
    }

    // The total includes skipped and unmatched units, so a count below the total means some
    // targets kept their old text.
    msgPrintln("INFO: Destination has "+dstList.getLength()+
               " trans-unit, replaced only: "+count);

    String s = printZeroUsageCount(usageCountMap);
    if (s != null)
    {
      msgPrintln(s);
    }
  }

  private void saveXMLDocumentToFile(File outFile, XMLDocument doc)
  {
    OutputStream fos = null;
    try
    {
      // Closing the buffered stream flushes it, so the close inside the try must succeed before
      // the output file is complete. Nulling the stream then prevents a second close.
      fos = new BufferedOutputStream(new FileOutputStream(outFile));
      doc.print(fos, "utf-8");
      fos.close();
      fos = null;
    }
    catch (Exception e)
    {
      Logger.log(this, e);
      errorPrintln(e);
    }
    finally
    {
      if (fos != null)
      {
        try{fos.close();}
        catch (Exception e)
        {
          // nothing to do
        }
      }
    }
  }



  /**
   * Closes the caller's stream after printing, even on success, so the caller must not write to it
   * afterwards.
   */
  private void saveXMLDocumentToFile(OutputStream resultOS, XMLDocument doc)
  {
    try
    {
      doc.print(resultOS, "utf-8");
      resultOS.close();
      resultOS = null;
    }
    catch (Exception e)
    {
      Logger.log(this, e);
      errorPrintln(e);
    }
    finally
    {
      if (resultOS != null)
      {
        try{resultOS.close();}
        catch (Exception e)
        {
          // nothing to do
        }
      }
    }
  }

  /**
   * Returns true only if no error was recorded. A failed load has already recorded an error, so a
   * null document yields false without running any step.
   */
  public boolean transferXLIFFTargets(File srcFile, File newFile, 
                                      File outFile)
  {
    clear();
    XMLDocument srcDoc = loadAsXMLDocument(srcFile);
    XMLDocument dstDoc = loadAsXMLDocument(newFile);
    if (srcDoc != null && dstDoc != null)
    {
      if (mErrorMsg.length() <= 0)
      {
        transferTargetLanguage(srcDoc, dstDoc);
      }
      if (mErrorMsg.length() <= 0)
      {
        transferTarget(srcDoc, dstDoc);
      }
      if (mErrorMsg.length() <= 0)
      {
        saveXMLDocumentToFile(outFile, dstDoc);
      }
    }
    return (mErrorMsg.length() <= 0);
  }



  /**
   * Both input streams are closed by loading. The result stream is closed only if saving is
   * reached, so it stays open when either input fails to load.
   */
  public boolean transferXLIFFTargets(InputStream srcIS, InputStream newIS, 
                                      OutputStream resultOS)
  {
    clear();
    XMLDocument srcDoc = loadAsXMLDocument(srcIS);
    XMLDocument dstDoc = loadAsXMLDocument(newIS);
    if (srcDoc != null && dstDoc != null)
    {
      if (mErrorMsg.length() <= 0)
      {
        transferTargetLanguage(srcDoc, dstDoc);
      }
      if (mErrorMsg.length() <= 0)
      {
        transferTarget(srcDoc, dstDoc);
      }
      if (mErrorMsg.length() <= 0)
      {
        saveXMLDocumentToFile(resultOS, dstDoc);
      }
    }

    return (mErrorMsg.length() <= 0);
  }




  /**
   * Exactly three paths are required. Messages go to standard output and errors to standard error,
   * and the boolean result does not affect the exit status.
   */
  public static void main(String args[])
  {
    if (args.length != 3)
    {
      System.out.println("Usage: <src-xliff> <dst-xliff> <out-xliff>");
      return;
    }
    
    Logger.init();

    File srcFile = new File(args[0]);
    File newFile = new File(args[1]);
    File resultFile = new File(args[2]);

    UpdateXLIFFTargets obj = new UpdateXLIFFTargets();

    obj.transferXLIFFTargets(srcFile, newFile, resultFile);

    System.out.print(obj.getMessages());
    
    String errorMsg = obj.getErrorMessages();
    if (errorMsg!=null && errorMsg.length() > 0)
      System.err.println(errorMsg);
  }
}
