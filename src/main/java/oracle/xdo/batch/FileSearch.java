package oracle.xdo.batch;

import java.io.File;
import java.util.Vector;

/**
 *  Collects the files and folders under a set of root folders (the roots included).
 */
public class FileSearch
{
  private String[] mRoots;
  private Vector<File> mFound = new Vector<File>();

  public FileSearch(String[] roots)
  {
    mRoots = roots;
  }

  /**
   *  Find everything under the roots; a folder is listed after its contents.
   */
  public Vector<File> search()
  {
    // The returned vector is this object's own list; the next search or deleteAll clears it.
    mFound.clear();
    for (int i = 0; i < mRoots.length; i++)
      if (mRoots[i] != null)
        walk(new File(mRoots[i]));
    return mFound;
  }

  /**
   *  Delete what the last search found.
   */
  public void deleteAll()
  {
    for (File f: mFound)
      f.delete();
    mFound.clear();
  }

  private void walk(File f)
  {
    if (!f.exists())
      return;
    // listFiles gives null when a folder cannot be read; the folder itself is still listed.
    File[] children = f.isDirectory() ? f.listFiles() : null;
    if (children != null)
      for (File c: children)
        walk(c);
    // Added after its children, so deleteAll removes a folder's contents before the folder.
    mFound.add(f);
  }
}
