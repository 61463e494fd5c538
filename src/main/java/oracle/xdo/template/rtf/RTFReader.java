package oracle.xdo.template.rtf;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Stack;

/**
 * Reads an RTF stream and reports its groups, control words and text to a Handler, as the
 * groups (RTFGroup) and properties (RTFProperty) of the template take them:
 * <ul>
 * <li>{ and } are begingroup and endgroup;</li>
 * <li>\word and \wordN are keyword(word) and keyword(word, N); the space that ends a control
 * word is dropped;</li>
 * <li>after \* the reader reports keyword("*") and gives the next word the suffix "EX" (the
 * docvar destination becomes keyword("docvarEX")), so groups that do not know an ignorable
 * destination can skip it;</li>
 * <li>text comes as text(String): a \'hh byte as the character of that code (0-255), to be
 * decoded by the reader of the text with the code page of its font (RTFText.convertString); the
 * unicode control word with parameter N as keyword("u") followed by text(N as a character), its
 * fallback characters skipped; \~ \_ \\ \{ \} as the characters they stand for; line ends in the
 * file are dropped; \ followed by a line end is keyword("par"); other control symbols are
 * keywords of that one character.</li>
 * </ul>
 */
public class RTFReader
{
  /**
   * Receives the events of the reader in document order.
   */
  public interface Handler
  {
    void begingroup();

    void endgroup();

    void keyword(String word);

    void keyword(String word, int parameter);

    void text(String text);
  }

  private final PushbackInputStream mIn;
  private final StringBuilder mText = new StringBuilder();
  private final Stack<Integer> mUcStack = new Stack<Integer>();
  private int mUc = 1;
  private int mSkip = 0;
  private boolean mIgnorable = false;

  public RTFReader(InputStream in)
  {
    // Two bytes of pushback are needed: after a word, a '-' with no digit goes back together with
    // the byte that followed it.
    mIn = new PushbackInputStream(in, 2);
  }

  /**
   * Reads the whole stream.
   */
  public void parse(Handler handler) throws IOException
  {
    int c;
    while ((c = mIn.read()) >= 0)
    {
      switch (c)
      {
        case '{':
          flush(handler);
          mUcStack.push(mUc);
          mIgnorable = false;
          handler.begingroup();
          break;
        case '}':
          flush(handler);
          if (!mUcStack.isEmpty())
            mUc = mUcStack.pop();
          // Fallback characters never run past the end of their group.
          mSkip = 0;
          mIgnorable = false;
          handler.endgroup();
          break;
        case '\\':
          readControl(handler);
          break;
        case '\r':
        case '\n':
          break;
        default:
          // A fallback character is counted off instead of written.
          if (skipped())
            break;
          // Bytes 0-255 become the char of the same code; the code page is applied later.
          mText.append((char) c);
      }
    }
    flush(handler);
  }

  private void readControl(Handler handler) throws IOException
  {
    int c = mIn.read();
    // A backslash at the end of the stream is dropped.
    if (c < 0)
      return;
    if (isLetter(c))
    {
      StringBuilder word = new StringBuilder();
      while (c >= 0 && isLetter(c))
      {
        word.append((char) c);
        c = mIn.read();
      }
      boolean hasParam = false;
      int sign = 1, param = 0;
      // '-' makes the parameter negative only when a digit follows.
      if (c == '-')
      {
        int d = mIn.read();
        if (d >= '0' && d <= '9')
        {
          sign = -1;
          c = d;
        }
        else
        {
          if (d >= 0)
            mIn.unread(d);
        }
      }
      while (c >= '0' && c <= '9')
      {
        hasParam = true;
        param = param * 10 + (c - '0');
        c = mIn.read();
      }
      // The space that ends the word is consumed; any other byte is read again as the next token.
      if (c >= 0 && c != ' ')
        mIn.unread(c);
      param *= sign;
      keyword(handler, word.toString(), hasParam, param);
      return;
    }
    switch (c)
    {
      case '\'':
      {
        int h1 = mIn.read(), h2 = mIn.read();
        // Both hex digits are read before the skip check, so a skipped \'hh counts as one fallback
        // character.
        if (skipped())
          return;
        // E.g. \'e9 gives the char 0xE9; a pair that is not hex throws NumberFormatException.
        mText.append((char) Integer.parseInt("" + (char) h1 + (char) h2, 16));
        return;
      }
      case '\\':
      case '{':
      case '}':
        if (!skipped())
          mText.append((char) c);
        return;
      case '~':
        if (!skipped())
          mText.append('\u00a0');
        return;
      case '_':
        if (!skipped())
          mText.append('\u2011');
        return;
      case '-':
        // An optional hyphen writes nothing but counts as a fallback character.
        skipped();
        return;
      case '*':
        flush(handler);
        mIgnorable = true;
        handler.keyword("*");
        return;
      case '\r':
      case '\n':
        flush(handler);
        handler.keyword("par");
        return;
      default:
        flush(handler);
        handler.keyword(String.valueOf((char) c));
    }
  }

  private void keyword(Handler handler, String word, boolean hasParam, int param) throws IOException
  {
    if ("u".equals(word) && hasParam)
    {
      flush(handler);
      handler.keyword("u");
      // Negative parameters stand for codes above 32767: -4064 gives 61472.
      handler.text(String.valueOf((char) (param < 0 ? param + 65536 : param)));
      mSkip = mUc;
      return;
    }
    if (skipped())
      return;
    if ("uc".equals(word) && hasParam)
      mUc = param;
    else if ("bin".equals(word) && hasParam)
    {
      flush(handler);
      // The data of \binN is skipped unreported; a stream shorter than N throws EOFException.
      mIn.skipNBytes(param);
      return;
    }
    flush(handler);
    if (mIgnorable)
    {
      // Only the first word after \* gets the suffix.
      word = word + "EX";
      mIgnorable = false;
    }
    if (hasParam)
      handler.keyword(word, param);
    else
      handler.keyword(word);
  }

  /**
   * Whether the character just read is a fallback of a unicode character (then it is counted off).
   */
  private boolean skipped()
  {
    if (mSkip > 0)
    {
      mSkip--;
      return true;
    }
    return false;
  }

  private static boolean isLetter(int c)
  {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  private void flush(Handler handler) throws IOException
  {
    if (mText.length() > 0)
    {
      handler.text(mText.toString());
      mText.setLength(0);
    }
  }
}
