package mivivia;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** Waits, the LCD's character set, and the table of probe types. */
final class TimingUtil {
   private static final Properties PROBE_TYPES = new Properties();

   static {
      // The resource is looked up next to this class, in package mivivia. A read failure stops the
      // class from loading.
      try (InputStream in = TimingUtil.class.getResourceAsStream("probes.properties")) {
         PROBE_TYPES.load(in);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         // The interrupt flag is set again so callers can see it; the wait just ends early.
         Thread.currentThread().interrupt();
      }
   }

   /** Plain text in the LCD's set: ² as $, ° as ', µ as u. */
   static String toLcdText(String text) {
      return text.replace('\u00B2', '$').replace('\u00B0', '\'').replace('\u00B5', 'u');
   }

   /** The probe's type, keyed by the hex of bits 4..11 of its part number and its letter; "" when unknown. */
   static String lookupProbeType(String key) {
      return PROBE_TYPES.getProperty(key, "");
   }
}
