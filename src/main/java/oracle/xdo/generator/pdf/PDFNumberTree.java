package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Object Kind:PDFNumberTree
 */
public class PDFNumberTree extends PDFObject
{
  private TreeMap<Integer, String> mNums; // key to preformatted object reference
  private ArrayList<String> mKids; // contains a list of string as reference
  private int mFirstKey = -1; // lowest key in this tree hierarchy
  private int mLastKey  = -1; // largest key in this tree hierarchy
  private boolean mIsKid = false; // true once this node is added as a kid of another node

  public PDFNumberTree(int objNo, int genNo)
  {
    super();
    mObjNo = objNo;
    mGenNo = genNo;
  }

  public void addToNums(int key, String value)
  {
    // each value is preformatted as object reference("obj_id" + "genID" + "R")
    if (mNums == null)
    {
      mNums = new TreeMap<Integer, String>();
    }
    mNums.put(key,value);
  }

  public void addToKids(PDFNumberTree elem)
  {
    // each value is preformatted as object reference("obj_id" + "genID" + "R")
    if (mKids == null)
    {
      mKids = new ArrayList<String>();
    }
    mKids.add(elem.getIDString()+"R");
    elem.mIsKid = true;
    // The child must already hold at least one Nums entry, or mNums is null or firstKey() throws.
    // Limits cover only leaf children, not nested kids.
    if (mFirstKey == -1 || mFirstKey > elem.mNums.firstKey())
    {
      mFirstKey = elem.mNums.firstKey();
    }
    if (mLastKey == -1 || mLastKey < elem.mNums.lastKey())
    {
      mLastKey = elem.mNums.lastKey();
    }
  }

  public long output(OutputStream out) throws IOException
  {
    printL(getIDString() + "obj");
    printL("<<");        
    if (mNums != null)
    {
      printL("/Nums [");
      Iterator<Integer> iter = mNums.keySet().iterator();
      while (iter.hasNext())
      {
        int key = iter.next();
        String value = mNums.get(key);
        printL(key+" "+value);
      }
      printL("]");
      if (mIsKid)
      {
        printL("/Limits [ "+mNums.firstKey()+" "+mNums.lastKey()+" ]");
      }
    }
    else if (mKids != null)
    {
      printL("/Kids [");
      for(int i=0;i<mKids.size();i++)
      {
        printL(mKids.get(i));
      }
      printL("]");
      // /Limits is written for every non-root node; the root never gets one.
      if (mIsKid && mFirstKey != -1 && mLastKey != -1)
      {
        printL("/Limits [ "+mFirstKey+" "+mLastKey+" ]");
      }
    }
    printL(">>");
    printL("endobj");
    byte[] bytes = getBytes();
    out.write(bytes);
    return bytes.length;
  }
}
