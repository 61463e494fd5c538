package oracle.xdo.common.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BidiTest
{
  /**
   * Hebrew and Arabic words in logical order.
   */
  private static final String SHALOM = "\u05e9\u05dc\u05d5\u05dd";
  private static final String MARHABA = "\u0645\u0631\u062d\u0628\u0627";

  @Test
  public void mixedHebrewArabicLatinIsReorderedAndShapedForDisplay()
  {
    String logical = "abc " + SHALOM + " " + MARHABA + " 123";
    assertTrue(Bidi.isBidiString(logical));
    assertFalse(Bidi.isBidiString("abc 123"));
    assertTrue(Bidi.isBidiString("abc 123", 2));

    Bidi bidi = new Bidi();
    // A left-to-right paragraph keeps the Latin text first.
    bidi.setMode(Bidi.LTR);
    // The right-to-left run is reversed, the number after the Arabic word keeps its order, and
    // the Arabic letters take their joined forms: alef final, beh medial, hah initial (after
    // reh, which does not join forward), reh final, meem initial.
    assertEquals("abc 123 \ufe8e\ufe92\ufea3\ufeae\ufee3 \u05dd\u05d5\u05dc\u05e9", bidi.process(logical));
  }

  @Test
  public void rightToLeftParagraphMirrorsBracketsAndJoinsLamAlef()
  {
    Bidi bidi = new Bidi();
    // By default the paragraph is right-to-left here: the text is reversed and the brackets
    // mirrored.
    assertEquals("(\u05d1)\u05d0", bidi.process("\u05d0(\u05d1)"));
    // lam + alef becomes one ligature, so the text gets shorter, unless a space makes up for it
    assertEquals("\ufee1\ufefb \ufefb", bidi.process("\u0644\u0627 \u0644\u0627\u0645"));
    bidi.setSpaceCompensationForLamAlef(true);
    // 6 characters in; 4 come out without compensation and 6 with it.
    assertEquals("\ufee1 \ufefb  \ufefb", bidi.process("\u0644\u0627 \u0644\u0627\u0645"));
    // directional marks steer the order and are then dropped
    assertEquals("abc", bidi.process("\u200fabc"));
  }

  @Test
  public void algorithmChoiceAndNumberShapingChangeTheResult()
  {
    // by default a hyphen before a number is a neutral taking the paragraph's direction
    assertEquals("5-", new Bidi().process("-5"));
    // the Unicode 3.0 variant makes it a number terminator that stays with the number
    Bidi old = new Bidi();
    old.setAlgorithm(Bidi.ALGORITHM_UNICODE30);
    assertEquals("-5", old.process("-5"));

    Bidi digits = new Bidi();
    // Letter shaping off, so beh stays as it is and only the digits change.
    digits.setArabicShaping(false);
    digits.setArabicNumberShaping(0);
    // contextual: only digits after an Arabic letter become Arabic-Indic digits
    assertEquals("\u0661\u0662 \u0628", digits.process("\u0628 12"));
    assertEquals("x 12", digits.process("x 12"));
    digits.setArabicNumberShaping(2);
    // With 2 the digits become Arabic-Indic even after a Latin letter.
    assertEquals("x \u0661\u0662", digits.process("x 12"));
  }
}
