package oracle.xdo.common.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import oracle.xdo.common.log.Logger;

/**
 * Things to release at the end of a job: streams and the like are closed, files deleted.
 */
public class ToBeClosed {

  private ArrayList<Object> mItems = new ArrayList<Object>();

  /**
   * @param o a Closeable or a File
   */
  public void add(Object o) {
    // Nulls are dropped, so a caller may add a result without checking it.
    if (o != null)
      mItems.add(o);
  }

  /**
   * Closes and deletes everything added, in reverse order; failures are logged.
   */
  public void cleanAndCloseAll() {
    // Reverse order closes later items, such as a stream over a file added earlier, before the
    // earlier ones are deleted.
    for (int i = mItems.size() - 1; i >= 0; i--) {
      Object o = mItems.get(i);
      try {
        if (o instanceof Closeable)
          ((Closeable) o).close();
        else if (o instanceof File)
          ((File) o).delete();
      } catch (IOException e) {
        Logger.log(e);
      }
    }
    // A second call finds nothing left to do.
    mItems.clear();
  }
}
