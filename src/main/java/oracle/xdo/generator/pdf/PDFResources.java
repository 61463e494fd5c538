/*
 * Collects the named resources that a page or form uses (fonts, XObjects, graphics states,
 * patterns and shadings) and writes them as one resources dictionary object. Each add method
 * appends an ID string and a name to parallel vectors, so entry i of a name vector belongs to
 * entry i of its ID vector. Fonts and XObjects are kept once per ID string by using a hash as a
 * seen-set. The other kinds accept repeats. output buffers the whole dictionary, then writes those
 * bytes and returns their count.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used internally by the PDF generation, it should NOT be used
 * externally.
 */
public class PDFResources extends PDFObject {
  
  private Vector mFonts = new Vector();
  /**
   * Keys are font ID strings. The stored empty string is never read; only the presence of a key
   * marks a font as already added.
   */
  private Hashtable mFontsHash = new Hashtable();
  private Vector mXObjects = new Vector();
  /**
   * Holds the resource name for the XObject at the same index in mXObjects, so the two vectors
   * grow together.
   */
  private Vector mXObjectNames = new Vector();
  private Hashtable mXObjectsHash = new Hashtable();
  private Vector mExtGStates = new Vector();
  private Vector mExtGStateNames = new Vector();
  private Vector mPatterns = new Vector();
  private Vector mPatternNames = new Vector();
  private Vector mShadings = new Vector();
  private Vector mShadingNames = new Vector();
  /**
   * When true, output declares only the /PDF procedure set instead of both /PDF and /Text.
   */
  private boolean mForXObject = false;

/**
 * PDFResources constructor.
 * @param objNo The object number.
 * @param genNo The generation number.
 */
public PDFResources(int objNo, int genNo) {
  super();
  mObjNo = objNo;
  mGenNo = genNo;
}
/**
 * Adds a font to the resources, ignoring duplicates.
 * @param font A PDFFont.
 */
public void addFont(PDFFont font) {
  if (mFontsHash.get(font.getIDString()) == null) {
    mFonts.addElement(font);
    mFontsHash.put(font.getIDString(), "");
  }
}

public void addXObject(String idStr,String name) {
    if (mXObjectsHash.get(idStr) == null) {
        mXObjects.addElement(idStr);
        mXObjectNames.addElement(name);
        mXObjectsHash.put(idStr,"");
    }
}

public void addFormXObject(PDFFormXObject fxo) {
    String idStr = fxo.getIDString();
    // This shares the seen-set with addXObject, so a form added twice, or once by each method,
    // appears only once, under the name given first.
    if (mXObjectsHash.get(idStr) == null) {
        mXObjects.addElement(idStr);
        mXObjectNames.addElement(fxo.getName());
        mXObjectsHash.put(idStr,"");
    }
}

/**
 * There is no duplicate check here, so adding the same graphics state twice yields two entries.
 */
public void addExtGState(PDFExtGState gs) {
    mExtGStates.addElement(gs.getIDString());
    mExtGStateNames.addElement(gs.getName());
}

public void setForXObject(boolean value) {
    mForXObject = value;
}

public void addPattern(PDFPattern p) {
    mPatterns.addElement(p.getIDString());
    mPatternNames.addElement(p.getName());
}

public void addShading(String patternIDStr,String patternName) {
    mShadings.addElement(patternIDStr);
    mShadingNames.addElement(patternName);
}

public void addPattern(String patternIDStr,String patternName) {
    mPatterns.addElement(patternIDStr);
    mPatternNames.addElement(patternName);
}

/**
 * indexOf finds the first equal name, so a name added more than once returns the ID from its
 * earliest addition. An unknown name gives null.
 */
public String getPatternIDByName(String name) {
    String ret = null;
    int index = mPatternNames.indexOf(name);
    if (index >= 0) {
        ret = (String)mPatterns.elementAt(index);
    }
    return ret;
}

public String getShadingIDByName(String name) {
    String ret = null;
    int index = mShadingNames.indexOf(name);
    if (index >= 0) {
        ret = (String)mShadings.elementAt(index);
    }
    return ret;
}

/**
 * Writes the object to the specified stream.
 * @param out the stream to which the data is written.
 * @return the length of the object when the bytes are written out.
 * @exception IOException if writing to the stream fails.
 */
public long output(OutputStream out) throws IOException {
  printL(getIDString() + "obj");
  printL("<<");
  if(mForXObject) {
      printL("/ProcSet [ /PDF ]");
  } else {
      printL("/ProcSet [ /PDF /Text ]");
  }

  // Sections are written in a fixed order: fonts, graphics states, XObjects, patterns, then
  // shadings. A section is left out entirely when it holds nothing.
  int cnt = mFonts.size();
  if (cnt > 0) {
    printL("/Font << ");
      
    for (int i=0; i<cnt; i++) {
      PDFFont font = (PDFFont)mFonts.elementAt(i);
      printL(font.getFontDisplayName() + " " + font.getIDString() + "R");
    }
    printL(">>");
  }

  if (mExtGStates.size() > 0) {
      printL("/ExtGState <<");
      for (int i = 0;i < mExtGStates.size(); i++) {
          String name = (String)mExtGStateNames.elementAt(i);
          String ref = (String)mExtGStates.elementAt(i);
          printL(name + " " + ref + " R");
      }
      printL(">>");
  }
  
  cnt = mXObjects.size();
  if (cnt > 0) {
      printL("/XObject << ");
  
      for (int i=0; i<cnt; i++) {
          String objectReference = (String)mXObjects.elementAt(i);
          String objectName = (String)mXObjectNames.elementAt(i);
          printL(objectName + " " + objectReference + "R");
      }
      printL(">>");
  }
  
  if (mPatterns.size()>0) {
      printL("/Pattern << ");
  
      
      for (int i=0; i<mPatterns.size(); i++) {
          printL(((String)mPatternNames.elementAt(i)) + " " + 
                 ((String)mPatterns.elementAt(i)) + "R");
      }
      printL(">>");
  }
  if (mShadings.size()>0) {
      printL("/Shading << ");
  
      
      for (int i=0; i<mShadings.size(); i++) {
          printL(((String)mShadingNames.elementAt(i)) + " " + 
                 ((String)mShadings.elementAt(i)) + "R");
      }
      printL(">>");
  }
  
  
  printL(">>");
  printL("endobj");
  
  // The returned length counts every byte buffered for this object, from the obj header to endobj.
  byte[] bytes = this.getBytes();
  out.write(bytes);

  return (bytes.length);
}
} // End of the class definition
