/*
 * Drives the running program through its main window. Each test clicks the session button, then
 * polls the status label, ReadingSink.count or Session.active until the program has reacted. A
 * StandIn process plays the meter and sets mivivia.port. Leaving its try block ends that process,
 * which is how the communication failure is produced. All tests share the one window and the
 * static state.
 */
package mivivia;

import static mivivia.StandIn.await;
import static mivivia.StandIn.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The window-less monitor, started from the main window's session button. */
public class SessionTest {
   @BeforeClass
   public static void startProgram() {
      StandIn.startProgram();
   }

   @Test
   public void sessionShowsLiveReadingsUntilStopped() throws Exception {
      try (StandIn meter = new StandIn()) {
         click(MiviViaJFrame.mainFrame, "Start session");
         // Expects text such as "ISO 5.03 V/m   23.5 °C   15:30:00", with three spaces between the
         // fields.
         await("a reading", () -> MiviViaJFrame.statusLabel.getText().matches("ISO 5\\.0\\d V/m   23\\.5 °C   \\d\\d:\\d\\d:\\d\\d"));
         click(MiviViaJFrame.mainFrame, "Stop session");
         // At least one reading must have been counted before the stop.
         await("the end", () -> MiviViaJFrame.statusLabel.getText().matches("Session ended: [1-9]\\d* readings"));
         assertEquals("Start session", MiviViaJFrame.sessionButton.getText());
      }
   }

   @Test
   public void noInterfaceEndsTheSession() throws Exception {
      // A StandIn constructor from an earlier test leaves mivivia.port set, so it is cleared here
      // to leave no port at all.
      System.clearProperty("mivivia.port");
      click(MiviViaJFrame.mainFrame, "Start session");
      assertEquals("No Optical/USB Interface Found!", StandIn.closeDialog());
      await("the end", () -> MiviViaJFrame.statusLabel.getText().equals("Session ended: 0 readings"));
      assertFalse(Session.active);
   }

   @Test
   public void meterGoneGivesCommunicationError() throws Exception {
      try (StandIn meter = new StandIn()) {
         click(MiviViaJFrame.mainFrame, "Start session");
         // Two readings show the session is running before the try block ends the meter's process.
         await("readings", () -> ReadingSink.count > 1);
      }
      assertEquals("Communication Error!", StandIn.closeDialog());
      await("the end", () -> !Session.active && MiviViaJFrame.sessionButton.getText().equals("Start session"));
   }

   @Test
   public void temperaturesComeRoundedInTheMetersUnit() throws Exception {
      try (StandIn meter = new StandIn("--temp", "-2.3", "--fahrenheit")) {
         click(MiviViaJFrame.mainFrame, "Start session");
         await("readings", () -> ReadingSink.count > 1);
         click(MiviViaJFrame.mainFrame, "Stop session");
      }
      // A meter reporting Fahrenheit switches the program's unit to 1.
      assertEquals(1, MiviViaJFrame.temperatureUnit);
      // -2.3 °C, not -2.2 as rounding toward zero gave
      assertEquals(32f - 2.3f * 1.8f, (Float) ReadingSink.value(0, 7), 1e-4f);
      // The session can still be active just after the stop click, so the test waits for it to
      // end.
      await("the end", () -> !Session.active);
   }
}
