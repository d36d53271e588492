/*
 * Runs a windowless ProbeMonitor on a "session" thread after DeviceInfo.read, with ReadingSink
 * cleared first. Once a second it shows the latest reading in the status label. active is shared
 * between the event thread and the session thread; stop only raises the monitor's flag, and finish
 * restores the button.
 */
package mivivia;

import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Polling the meter with no window: a ProbeMonitor with windowed = false, shown in the main window. */
final class Session {
   static volatile boolean active;
   private static ProbeMonitor monitor;
   /**
    * A Swing Timer fires on the event thread, so showLatest may set the label directly.
    */
   private static final Timer STATUS = new Timer(1000, e -> showLatest());

   static void start() {
      active = true;
      ReadingSink.setProbe(-1);
      ProbeMonitor session = monitor = new ProbeMonitor();
      MiviViaJFrame.sessionButton.setText("Stop session");
      MiviViaJFrame.statusLabel.setText("Session started");
      STATUS.start();
      new Thread(() -> {
         DeviceInfo.read();
         session.run();
         // ProbeMonitor ends the session itself on errors
         if (active) { active = false; finish(); }
      }, "session").start();
   }

   static void stop() {
      monitor.stopRequested = true;
   }

   /** Ends the session in the main window. */
   static void finish() {
      SwingUtilities.invokeLater(() -> {
         STATUS.stop();
         MiviViaJFrame.sessionButton.setText("Start session");
         MiviViaJFrame.statusLabel.setText("Session ended: " + ReadingSink.count + " readings");
      });
   }

   private static void showLatest() {
      // Takes the same lock as ReadingSink's synchronized methods, so count and the values read
      // belong to one series.
      synchronized (ReadingSink.class) {
         int last = ReadingSink.count - 1;
         if (last < 0) return;
         // substring(10) drops "dd/MM/yy" and its two spaces, leaving "HH:mm:ss".
         MiviViaJFrame.statusLabel.setText("ISO " + Units.format((Float) ReadingSink.value(last, 5), ReadingSink.displayUnit)
            + " " + Units.symbol(ReadingSink.displayUnit) + "   " + String.format(Locale.ROOT, "%.1f", ReadingSink.value(last, 7))
            + (MiviViaJFrame.temperatureUnit == 0 ? " °C   " : " °F   ") + ReadingSink.value(last, 1).toString().substring(10));
      }
   }
}
