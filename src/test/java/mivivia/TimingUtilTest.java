/*
 * Checks that TimingUtil maps ², µ and ° to the LCD's $, u and ', and that an unknown probe code
 * looks up as an empty string.
 */
package mivivia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimingUtilTest {
   @Test
   public void lcdTextAndProbeTypes() {
      assertEquals("W/m$ uT 23'C", TimingUtil.toLcdText("W/m\u00B2 \u00B5T 23\u00B0C"));
      assertEquals("E 100kHz\u00F76.5GHz", TimingUtil.lookupProbeType("20A"));
      assertEquals("B 1Hz\u00F7400kHz FLT", TimingUtil.lookupProbeType("20H"));
      assertEquals("", TimingUtil.lookupProbeType("99Z"));
   }
}
