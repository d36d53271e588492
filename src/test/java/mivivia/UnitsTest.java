/*
 * Checks the unit symbols by code and the number format the LCD uses for each unit.
 */
package mivivia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitsTest {
   @Test
   public void symbolsAndTheLcdsPrecision() {
      assertEquals("V/m", Units.symbol(1));
      assertEquals("mW/cm2", Units.symbol(6));
      // Unit 1 keeps two decimals. Units 4 to 6 show six significant digits, dropping decimals as
      // the integer part grows, down to 123457 with none.
      assertEquals("5.00", Units.format(5f, 1));
      assertEquals("500.00", Units.format(500f, 1));
      assertEquals("5.00000", Units.format(5f, 4));
      assertEquals("12.3457", Units.format(12.34567f, 5));
      assertEquals("123.457", Units.format(123.4567f, 6));
      assertEquals("1234.57", Units.format(1234.567f, 4));
      assertEquals("12345.7", Units.format(12345.67f, 4));
      assertEquals("123457", Units.format(123456.7f, 4));
   }
}
