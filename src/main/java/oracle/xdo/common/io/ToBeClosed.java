package oracle.xdo.common.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Things to release at the end of a job: streams and the like are closed, files deleted.
 */
public class ToBeClosed {

  private ArrayList<Object> mItems = new ArrayList<Object>();

  /**
   * @param o a Closeable or a File
   */
  public void add(Object o) {
    if (o != null)
      mItems.add(o);
  }

  /**
   * Closes and deletes everything added, in reverse order; a failure does not stop the rest.
   */
  public void cleanAndCloseAll() {
    for (int i = mItems.size() - 1; i >= 0; i--) {
      Object o = mItems.get(i);
      try {
        if (o instanceof Closeable)
          ((Closeable) o).close();
        else if (o instanceof File)
          ((File) o).delete();
      } catch (IOException e) {
        // the others are still released
      }
    }
    mItems.clear();
  }
}
