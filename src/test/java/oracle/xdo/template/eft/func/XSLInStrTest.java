/*
 * Runs the builder demo's main with standard output redirected into a UTF-8 buffer, and puts the
 * real stream back in a finally block. It then checks that the printed text holds two xsl:variable
 * elements that call xdoxslt:instr on the same string operands with different number operands.
 */
package oracle.xdo.template.eft.func;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class XSLInStrTest
{
  /**
   * The builder demo prints the variables it builds from its sample operands.
   */
  @Test
  public void demoPrintsTheBuiltVariables() throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try
    {
      XSLInStr.main(new String[0]);
    }
    finally
    {
      // Restoring in finally means that if main throws, later tests still print to the real
      // console and not into this buffer.
      System.setOut(old);
    }
    // Runs of whitespace become single spaces, so line breaks or indentation in the printed XML
    // cannot split the attribute text being searched for.
    String out = buf.toString("UTF-8").replaceAll("\\s+", " ");
    assertTrue(out, out.contains("<xsl:variable name=\"v2\" select=\"xdoxslt:instr(string('aaabbbcccaaabbbcccaaa'),string('bbb'),number(1),number(1))\"/>"));
    assertTrue(out, out.contains("<xsl:variable name=\"v4\" select=\"xdoxslt:instr(string('aaabbbcccaaabbbcccaaa'),string('bbb'),number(3),number(4))\"/>"));
  }
}
