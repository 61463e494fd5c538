/*
 * Tests QtStringTokenizer splitting at a separator outside quotes, and the Hex parse and dump
 * helpers.
 */
package oracle.xdo.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QtStringTokenizerTest
{
  @Test
  public void splitsAtSeparatorOutsideQuotes()
  {
    String[] tokens = QtStringTokenizer.getTokens(";abc;\"de'f\";'x;y'", ';');
    // A leading separator gives an empty first token. A double-quoted token stays as written, and
    // a single-quoted token comes back wrapped in double quotes.
    assertArrayEquals(new String[] {"", "abc", "\"de'f\"", "\"x;y\""}, tokens);
    assertTrue(QtStringTokenizer.isQuotedStr(tokens[3]));
    assertEquals("x;y", QtStringTokenizer.getUnquotedStr(tokens[3]));
    assertFalse(QtStringTokenizer.isQuotedStr(tokens[1]));
  }

  @Test
  public void unterminatedQuoteIsClosed()
  {
    // A quote never closed runs to the end of the input and gets a closing quote added.
    assertArrayEquals(new String[] {"a", "\"b;c\""}, QtStringTokenizer.getTokens("a;\"b;c", ';'));
  }

  @Test(expected = NumberFormatException.class)
  public void hexParseRejectsNonHexPair()
  {
    Hex.parse("0AZZ");
  }

  @Test
  public void hexParseRoundTrip()
  {
    // An empty string parses to null, and dump writes upper-case hex.
    assertNull(Hex.parse(""));
    assertEquals("0AFF", Hex.dump(Hex.parse("0Aff")));
  }
}
