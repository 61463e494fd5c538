package oracle.xdo.common.lang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StdevTest {
  /** The main's sample: population deviation, and min/max restart after reset. */
  @Test
  public void statisticsOfMainSample() {
    Stdev s = new Stdev();
    for (double v : new double[] {4, 1, 0, 2, 1, 5, 2, 3, 4, 3})
      s.add(v);
    assertEquals("Mean=2.50, Stdev=1.50, Min2=-0.50, Max2=5.50, cnt=10, Min=0.00, Max=5.00", s.toString());
    s.reset();
    s.add(7);
    assertEquals("Mean=7.00, Stdev=0.00, Min2=7.00, Max2=7.00, cnt=1, Min=7.00, Max=7.00", s.toString());
  }
}
