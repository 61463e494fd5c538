package oracle.xdo.template.pdf.util;

import static org.junit.Assert.assertEquals;

import java.io.Reader;

import org.junit.Test;

/**
 *  Reading data through the form filling helpers.
 */
public class FPUtilTest
{
  @Test
  public void getDataReadsPastShortReads()
  {
    // like a pipe: each read gives at most five characters and nothing is ready in between
    final String text = "Apple;Banana;Cherry";
    Reader reader = new Reader()
    {
      private int mPos = 0;

      public int read(char[] buf, int off, int len)
      {
        if (mPos == text.length())
          return -1;
        int n = Math.min(Math.min(len, 5), text.length() - mPos);
        text.getChars(mPos, mPos + n, buf, off);
        mPos += n;
        return n;
      }

      public void close()
      {
      }
    };
    assertEquals(text, FPUtil.getData(reader));
  }
}
