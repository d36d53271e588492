package mivivia;

import java.util.Locale;

/** Unit symbols and values as the chart and the session show them. */
final class Units {
   /** ProbeMonitor.UNIT_LABELS[unit] trimmed, with ² as 2. */
   static String symbol(int unit) {
      return ProbeMonitor.UNIT_LABELS[unit].trim().replace('$', '2');
   }

   /** The value with the LCD's ISO precision, '.' as the decimal mark, no padding. */
   static String format(float value, int unit) {
      // For example, 1234.567 gives "1234.57", 12345.6 gives "12345.6" and 123456 gives "123456".
      int decimals = value < 10000f ? 2 : value < 100000f ? 1 : 0;
      // Units from 4 up get more decimals below 1000: 0.01234 gives "0.01234" and 123.4 gives
      // "123.400".
      if (unit >= 4 && value < 1000f) decimals = value < 10f ? 5 : value < 100f ? 4 : 3;
      return String.format(Locale.ROOT, "%." + decimals + "f", value);
   }
}
