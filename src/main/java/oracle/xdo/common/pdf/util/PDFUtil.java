package oracle.xdo.common.pdf.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.template.pdf.PDFParser;
import oracle.xdo.template.pdf.util.FormUtil;
import oracle.xdo.template.pdf.util.PDFObjectDictionary;

/**
 *  Helpers for the PDF tools: streams and file names, page counting and removal on parsed
 *  object texts, and small geometry helpers.
 */
public class PDFUtil
{
  /**
   * The \b keeps a reference from matching when R is the start of a longer name.
   */
  private static final Pattern REF = Pattern.compile("(\\d+)\\s+(\\d+)\\s+R\\b");
  /**
   * Seeded from the clock so that IDs differ between runs; the counter keeps them distinct within
   * one run.
   */
  private static final AtomicLong sCounter = new AtomicLong(System.nanoTime() & 0xffffff);

  /**
   *  A stream on a path (String), URL, File or an InputStream itself.
   */
  public static InputStream getInputStream(Object source) throws IOException
  {
    if (source instanceof InputStream)
      return (InputStream)source;
    if (source instanceof File)
      return new FileInputStream((File)source);
    if (source instanceof URL)
      return ((URL)source).openStream();
    if (source instanceof String)
      return getInputStream((String)source);
    throw new IOException("Can not read from " + source);
  }

  public static InputStream getInputStream(String path) throws IOException
  {
    return new FileInputStream(path);
  }

  public static OutputStream getOutputStream(String path) throws IOException
  {
    return new BufferedOutputStream(new FileOutputStream(path));
  }

  /**
   *  A path in dir for a file that does not exist yet: prefix + unique part + "." + extension.
   */
  public static String getUniqueRandomFilename(String prefix, String extension, String dir)
  {
    String ext = extension.startsWith(".") ? extension : "." + extension;
    while (true)
    {
      // The check and the later creation are separate steps. The name is only unused at the moment
      // it is checked.
      File f = new File(dir, prefix + getPseudoID() + ext);
      if (!f.exists())
        return f.getPath();
    }
  }

  /**
   *  Copy the stream into a new file in dir; returns its path.
   */
  public static String writeInputStreamToRandomFile(InputStream in, String dir) throws IOException
  {
    String path = getUniqueRandomFilename("xdo", "tmp", dir);
    java.nio.file.Files.copy(in, new File(path).toPath());
    return path;
  }

  /**
   *  A short identifier made of letters and digits, different on each call.
   */
  public static String getPseudoID()
  {
    // The counter is in base 36, followed by 0 to 3 random base-36 digits (46656 = 36^3).
    return Long.toString(sCounter.incrementAndGet(), 36) + Long.toString((long)(Math.random() * 46656), 36);
  }

  public static int getPageCount(PDFParser parser)
  {
    return FormUtil.getPageKeys(parser.getRootKey(), parser.getObjectStorage()).size();
  }

  /**
   *  Take the pages out of the page tree and free them with every object only they used; links
   *  to them from elsewhere (outlines, destinations) are left pointing at nothing (null).
   */
  public static void removePages(Vector pageKeys, PDFObjectDictionary objDictionary)
  {
    Hashtable storage = objDictionary.getObjectStorage();
    for (int i = 0; i < pageKeys.size(); i++)
      unlinkPage((Integer)pageKeys.elementAt(i), storage);
    // Unlinking must come first: it reads /Parent from the page text, and free blanks that text.
    free(pageKeys, objDictionary);
  }

  public static void removePage(Integer pageKey, PDFObjectDictionary objDictionary)
  {
    Vector keys = new Vector();
    keys.addElement(pageKey);
    removePages(keys, objDictionary);
  }

  /**
   *  Free the object objNo (e.g. an outline tree) and every object only it used.
   */
  public static void cleanObject(int objNo, PDFObjectDictionary objDictionary)
  {
    Vector keys = new Vector();
    keys.addElement(new Integer(objNo));
    free(keys, objDictionary);
  }

  /**
   *  The object number the key of the object text refers to; -1 if it refers to none.
   */
  public static int getChildKey(String objText, String key)
  {
    int k = objText.indexOf(key);
    // Skips matches that are the prefix of a longer name, e.g. /Parent inside /ParentTree.
    while (k >= 0 && k + key.length() < objText.length()
           && Character.isLetterOrDigit(objText.charAt(k + key.length())))
      k = objText.indexOf(key, k + 1);
    if (k < 0)
      return -1;
    // The reference must follow the key directly, with only whitespace between. "/Parent 3 0 R"
    // gives 3; "/Parent [" gives -1.
    Matcher m = Pattern.compile("\\s*(\\d+)\\s+(\\d+)\\s+R").matcher(objText);
    m.region(k + key.length(), objText.length());
    return m.lookingAt() ? Integer.parseInt(m.group(1)) : -1;
  }

  /**
   *  The point (x, y) under the matrix [a b c d e f].
   */
  public static float[] transformPoint(float[] p, float[] m)
  {
    // x' = a·x + c·y + e and y' = b·x + d·y + f. Example: [1 0 0 1 10 20] maps (1, 2) to (11, 22).
    return new float[] { m[0] * p[0] + m[2] * p[1] + m[4], m[1] * p[0] + m[3] * p[1] + m[5] };
  }

  /**
   *  [llx lly urx ury] of the rectangle with the corners p1 and p2.
   */
  public static double[] getRectBoundsForCorners(float[] p1, float[] p2)
  {
    return new double[] { Math.min(p1[0], p2[0]), Math.min(p1[1], p2[1]),
                          Math.max(p1[0], p2[0]), Math.max(p1[1], p2[1]) };
  }

  public static String roundValueToTwoDigits(float value)
  {
    // new BigDecimal(float) uses the exact binary value. Examples: 2.5f gives "2.5", 3f gives "3",
    // 0.125f gives "0.13".
    String s = new java.math.BigDecimal(value).setScale(2, java.math.RoundingMode.HALF_UP)
      .stripTrailingZeros().toPlainString();
    return s.equals("-0") ? "0" : s;
  }

  // ---------------------------------------------------------------------------

  /** Free the objects and what only they reach; references to them from elsewhere dangle. */
  private static void free(Vector keys, PDFObjectDictionary objDictionary)
  {
    Hashtable storage = objDictionary.getObjectStorage();
    HashSet<Integer> candidates = new HashSet<Integer>();
    HashSet<Integer> removed = new HashSet<Integer>();
    for (int i = 0; i < keys.size(); i++)
      removed.add((Integer)keys.elementAt(i));
    candidates.addAll(removed);
    // Candidates are the removed objects plus everything reachable from them.
    for (Integer key: removed)
      reach(key, storage, candidates, removed);
    // kept: reached from the other objects, the removed ones not passed through
    HashSet<Integer> kept = new HashSet<Integer>(removed);
    // Every object outside the candidates can keep an object alive, including objects such as
    // outlines that point at removed pages.
    for (Enumeration e = storage.keys(); e.hasMoreElements(); )
    {
      Integer key = (Integer)e.nextElement();
      if (!candidates.contains(key))
        reach(key, storage, kept, removed);
    }
    // kept was seeded with the removed objects only so that reach would not enter them. They are
    // dropped here, so they are always freed.
    kept.removeAll(removed);
    for (Integer key: candidates)
      if (!kept.contains(key))
        freeObject(key, objDictionary);
  }

  /** Remove the page from its parent's /Kids and lower /Count up the tree. */
  private static void unlinkPage(Integer pageKey, Hashtable storage)
  {
    String page = (String)storage.get(pageKey);
    if (page == null)
      return;
    int parent = getChildKey(page, "/Parent");
    boolean first = true;
    while (parent >= 0)
    {
      Integer parentKey = new Integer(parent);
      String text = (String)storage.get(parentKey);
      if (text == null)
        break;
      // Only the direct parent lists the page in /Kids; the ancestors above it only need their
      // /Count lowered.
      if (first)
      {
        int kids = text.indexOf("/Kids");
        int s = text.indexOf('[', kids);
        int e = text.indexOf(']', s);
        String list = text.substring(s, e);
        // The lookbehind stops key 12 from matching inside 112.
        list = list.replaceFirst("(?<![0-9])" + pageKey + "\\s+\\d+\\s+R\\b", "");
        text = text.substring(0, s) + list + text.substring(e);
        first = false;
      }
      Matcher c = Pattern.compile("/Count\\s+(\\d+)").matcher(text);
      if (c.find())
        text = text.substring(0, c.start(1)) + Math.max(0, Integer.parseInt(c.group(1)) - 1)
          + text.substring(c.end(1));
      storage.put(parentKey, text);
      // The walk ends at the root, which has no /Parent, or at a missing object.
      parent = getChildKey(text, "/Parent");
    }
  }

  /** Collect the objects reachable from key, not following /Parent nor into the stop objects. */
  private static void reach(Integer key, Hashtable storage, HashSet<Integer> found,
                            HashSet<Integer> stop)
  {
    Vector<Integer> todo = new Vector<Integer>();
    todo.add(key);
    while (!todo.isEmpty())
    {
      Integer k = todo.remove(todo.size() - 1);
      Object obj = storage.get(k);
      if (obj == null)
        continue;
      String text;
      try
      {
        // ISO-8859-1 maps each byte to one char, so the offsets and patterns work on binary texts.
        text = obj instanceof byte[] ? new String((byte[])obj, "ISO-8859-1") : (String)obj;
      } catch (java.io.UnsupportedEncodingException e)
      {
        throw new IllegalStateException(e);
      }
      int s = text.indexOf("stream");
      // Stream data is cut off so that bytes which happen to look like "n n R" are not taken as
      // references.
      if (s >= 0 && text.startsWith("stream\r\n", s))
        text = text.substring(0, s);
      // Without this, walking up from a page would pull in the whole page tree.
      text = text.replaceAll("/Parent\\s+\\d+\\s+\\d+\\s+R", "");
      Matcher m = REF.matcher(text);
      while (m.find())
      {
        Integer r = new Integer(m.group(1));
        // found.add fails for anything already seen, which ends cycles. Stop objects are recorded
        // but not entered.
        if (!r.equals(k) && found.add(r) && !stop.contains(r))
          todo.add(r);
      }
    }
  }

  private static void freeObject(Integer key, PDFObjectDictionary objDictionary)
  {
    // The number stays in storage with empty text and is marked free ("f") in the allocation
    // flags.
    objDictionary.getObjectStorage().put(key, "");
    int i = objDictionary.getObjectNumbers().indexOf(key);
    if (i >= 0)
      objDictionary.getAllocFlags().setElementAt("f", i);
  }
}
