/*
 * Walks the object graph of a PDFFile from its catalog and hands each indirect object to the
 * handler after queuing the references found inside it. process delivers the catalog and then
 * recurses depth-first through the /Kids of the page tree, so pages arrive in order. It then
 * drains the queue of all other references. mDone holds references already delivered and mQueued
 * those already queued, so an object referred to many times is delivered once. Its parent and key
 * come from the first reference found. setDocumentHandler must be called before process.
 */
package oracle.xdo.pdf2x.pdf.reader;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Enumeration;
import java.util.HashSet;

import oracle.xdo.pdf2x.pdf.parser.PDFFile;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFRef;

/**
 *  Hands every indirect object reachable from the catalog of a PDFFile to a PDFObjectHandler,
 *  each once: the catalog first, then the page tree in page order (each /Pages node before its
 *  kids), then all other objects in the order their references are found.
 */
public class PDFReader
{
  private PDFFile mFile;
  private PDFObjectHandler mHandler;
  private HashSet<PDFRef> mQueued = new HashSet<PDFRef>();
  private HashSet<PDFRef> mDone = new HashSet<PDFRef>();
  private ArrayDeque<Object[]> mQueue = new ArrayDeque<Object[]>();

  public PDFReader(PDFFile file)
  {
    mFile = file;
  }

  public void setDocumentHandler(PDFObjectHandler handler)
  {
    mHandler = handler;
  }

  public void process() throws IOException
  {
    PDFDictionary root = mFile.getRoot();
    // Marking the catalog done keeps any reference back to it from delivering it a second time.
    if (root.getObjectNo() > 0)
      mDone.add(root.createReference());
    deliver(root, null, null);
    PDFObject pages = root.get("/Pages", false);
    if (pages instanceof PDFRef)
      pageTree((PDFRef)pages, root, "/Pages");
    while (!mQueue.isEmpty())
    {
      Object[] item = mQueue.poll();
      // The /Pages reference queued while collecting the catalog is skipped here, because pageTree
      // already added it to mDone.
      if (!mDone.add((PDFRef)item[0]))
        continue;
      PDFObject obj = ((PDFRef)item[0]).getObject();
      // References to objects that do not exist are dropped without calling the handler.
      if (obj != null)
        deliver(obj, (PDFObject)item[1], (String)item[2]);
    }
  }

  private void pageTree(PDFRef ref, PDFObject parent, String key) throws IOException
  {
    if (!mDone.add(ref))
      return;
    PDFObject node = ref.getObject();
    if (node == null)
      return;
    deliver(node, parent, key);
    PDFObject kids = node.get("/Kids", true);
    if (kids instanceof PDFArray)
    {
      PDFArray arr = (PDFArray)kids;
      for (int i = 0; i < arr.size(); i++)
      {
        PDFObject kid = arr.elemetAt(i, false);
        if (kid instanceof PDFRef)
          pageTree((PDFRef)kid, node, null);
      }
    }
  }

  private void deliver(PDFObject obj, PDFObject parent, String key) throws IOException
  {
    // References are collected before the handler runs. Nested dictionaries and arrays pass the
    // indirect object itself as the owner, not the inner container.
    collect(obj, obj, null);
    mHandler.object(obj, parent, key);
  }

  /**
   *  Queue the references met in value (a part of the indirect object owner).
   */
  private void collect(PDFObject value, PDFObject owner, String key)
  {
    if (value instanceof PDFRef)
    {
      // A reference already delivered or already queued is ignored, so each object is queued at
      // most once, with the owner and key of its first occurrence.
      if (!mDone.contains(value) && mQueued.add((PDFRef)value))
        mQueue.add(new Object[] { value, owner, key });
    }
    else if (value instanceof PDFDictionary)
    {
      PDFDictionary dict = (PDFDictionary)value;
      for (Enumeration<String> e = dict.keys(); e.hasMoreElements(); )
      {
        String k = e.nextElement();
        collect(dict.get(k, false), owner, k);
      }
    }
    else if (value instanceof PDFArray)
    {
      PDFArray arr = (PDFArray)value;
      for (int i = 0; i < arr.size(); i++)
        collect(arr.elemetAt(i, false), owner, null);
    }
  }
}
