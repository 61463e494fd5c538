package oracle.xdo.common.io;

import java.io.IOException;

/**
 * Random access to bytes held in a file or in memory.
 */
public interface RandomAccessFileOrMemory {

  /**
   * Sets where the next read starts.
   */
  public void seek(long pos) throws IOException;

  /**
   * Reads b.length bytes, fewer only at the end of the data; -1 when nothing is left.
   */
  public int read(byte[] b) throws IOException;

  public void close() throws IOException;
}
