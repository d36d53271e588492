/*
 * Follows the Monitor button's path once, through the real windows and a StandIn meter, and checks
 * what the LCD, chart, printing and keys show. Methods run in name order because each step builds
 * on the last: the readings must exist before the chart checks, and f closes the meter to end the
 * monitor before it opens a new StandIn with a 0 °C temperature and the °F setting.
 */
package mivivia;

import static mivivia.StandIn.await;
import static mivivia.StandIn.click;
import static mivivia.StandIn.lcdShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One run of the windowed monitor against the stand-in meter, followed step by step. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonitorWindowTest {
   /**
    * Replaced in f by a meter with other options, and closed once after all tests.
    */
   private static StandIn meter;

   @BeforeClass
   public static void startMonitor() throws Exception {
      meter = new StandIn();
      StandIn.startProgram();
      click(MiviViaJFrame.mainFrame, "Monitor");
   }

   @AfterClass
   public static void stopMeter() throws Exception {
      meter.close();
   }

   @Test
   public void a_monitorOpensItsWindowsAndShowsTheMetersRecord() {
      // startMonitor shows only this window; the chart window and the LCD screens come later from
      // the monitor thread, so they are awaited.
      assertTrue(MiviViaJFrame.monitorFrame.isShowing());
      await("the chart window", () -> MiviViaJFrame.chartFrame.isShowing());
      await("S/N and firmware", () -> lcdShows("S/N:    M1234", 5, 10) && lcdShows("FW:     v2.3", 7, 10));
      await("the memory screen", () -> lcdShows("Snaps:  12/432", 4, 10) && lcdShows("Monit:  00:46:40", 5, 10)
         && lcdShows("Tsamp:  2s", 6, 10));
   }

   @Test
   public void b_lcdShowsTheProbeThenItsReadings() {
      await("the probe screen", () -> lcdShows("P/N: 20A", 3, 0) && lcdShows("S/N: A12-D006", 4, 0));
      // ISO "   5.0x" in large digits: '5' in the fourth cell of 18 px, then a 9 px point
      await("the readings", () -> lcdShows("ISO", 0, 0) && lcdShows("V/m", 0, 22) && lcdShows('5', 56, 17, 3)
         && lcdShows('0', 83, 17, 3) && lcdShows("+23.5 'C", 5, 0) && lcdShows("MAX:5.0", 6, 63));
   }

   @Test
   public void c_chartPlotsTheReadingsAndTogglesTraces() throws Exception {
      // More than three readings, so the chart has a trace to find.
      await("readings", () -> ReadingSink.count > 3);
      assertTrue(chartHas(Color.GREEN));
      // Switching X on adds a trace, found by its CYAN pixels.
      click(MiviViaJFrame.chartFrame, "X");
      assertTrue(chartHas(Color.CYAN));
      int zoom = ProbeMonitor.dataPanel.zoomX;
      click(MiviViaJFrame.chartFrame, "Zoom out");
      // The expected value uses integer division, so a zoomX of 3 would become 1.
      assertEquals(zoom / 2, ProbeMonitor.dataPanel.zoomX);
      // the samples that fit the view, and no more: nothing is drawn past its right edge
      SpectrumPanel panel = ProbeMonitor.dataPanel;
      // 1000 px wider than the panel, so any sample drawn past the view would land in the checked
      // columns, which a TYPE_INT_RGB image otherwise leaves black.
      BufferedImage wide = new BufferedImage(panel.getWidth() + 1000, panel.getHeight(), BufferedImage.TYPE_INT_RGB);
      // Painting runs on the event thread, and invokeAndWait returns only after it is done.
      SwingUtilities.invokeAndWait(() -> panel.paintComponent(wide.getGraphics()));
      for (int x = panel.viewX + panel.viewWidth; x < wide.getWidth(); ++x)
         for (int y = 0; y < wide.getHeight(); ++y)
            assertEquals(Color.BLACK.getRGB(), wide.getRGB(x, y));
   }

   @Test
   public void d_printPutsTheVisibleChartOnAWhitePage() throws Exception {
      // a Letter page at 144 dpi, as a printer draws it finer than the 72 dpi of the page's units
      BufferedImage page = new BufferedImage(1224, 1584, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = page.createGraphics();
      // Grey marks paper that printChart leaves untouched, so any white inside the printable
      // origin comes from the printed chart.
      g.setColor(Color.GRAY);
      g.fillRect(0, 0, 1224, 1584);
      // At 2× the 612×792-point Letter page fills 1224×1584 pixels.
      g.scale(2, 2);
      // A default PageFormat is Letter portrait with one-inch margins, so the printable origin is
      // (72, 72) points, which is (144, 144) pixels here.
      PageFormat format = new PageFormat();
      int[] result = new int[2];
      SwingUtilities.invokeAndWait(() -> {
         result[0] = MiviViaJFrame.printChart(g, format, 0);
         result[1] = MiviViaJFrame.printChart(g, format, 1);
      });
      assertEquals(Printable.PAGE_EXISTS, result[0]);
      assertEquals(Printable.NO_SUCH_PAGE, result[1]);
      int x = 2 * (int) format.getImageableX(), y = 2 * (int) format.getImageableY();
      SpectrumPanel panel = ProbeMonitor.dataPanel;
      // Image pixels per chart pixel: 2 × 468 / viewWidth; this equals the printed scale only
      // while viewWidth is at least 468, where printChart's min(1, …) does not cap it.
      double scale = 2 * format.getImageableWidth() / panel.viewWidth;
      // One pixel outside the printable corner stays grey, and one inside it is white.
      assertEquals(Color.GRAY.getRGB(), page.getRGB(x - 1, y - 1));
      assertEquals(Color.WHITE.getRGB(), page.getRGB(x + 1, y + 1));
      // the chart's frame, scaled down so that its right line lies inside the printable width
      assertEquals(Color.BLACK.getRGB(), page.getRGB(x + (int) (panel.leftMargin * scale), y + 200));
      assertEquals(Color.BLACK.getRGB(), page.getRGB(x + (int) ((panel.viewWidth - panel.rightMargin) * scale), y + 200));
   }

   @Test
   public void e_keysChangeWhatTheMeterShows() throws Exception {
      // MODE swaps the side readout to the X and Y components.
      click(MiviViaJFrame.monitorFrame, "MODE");
      await("X/Y/Z", () -> lcdShows("X:  3.0", 5, 63) && lcdShows("Y:  4.0", 6, 63));
      click(MiviViaJFrame.monitorFrame, "UNIT");
      await("A/m", () -> lcdShows("A/m", 0, 22) && lcdShows("X:  0.00", 5, 63));
      assertEquals("A/m", Units.symbol(ReadingSink.displayUnit));
      // The corner colour is compared before and after, because refresh fills the background in
      // the backlight's colour.
      int unlit = StandIn.screen().getRGB(0, 0);
      click(MiviViaJFrame.monitorFrame, "LIGHT");
      await("the backlight", () -> StandIn.screen().getRGB(0, 0) != unlit);
      click(MiviViaJFrame.monitorFrame, "MEM");
      // The snapshot count goes from 12 to 13 of 432.
      await("the snapshot", () -> lcdShows("DATA STORED", 2, 30) && lcdShows("13/432", 4, 45));
      // START counts down and then monitors; a second START asks for a key, and LIGHT then stops
      // it with the alarm, while Beeper.playing is true.
      click(MiviViaJFrame.monitorFrame, "START");
      await("the countdown", () -> lcdShows("COUNTDOWN", 2, 36));
      await("monitoring", () -> lcdShows("A/m", 0, 22));
      click(MiviViaJFrame.monitorFrame, "START");
      await("the stop countdown", () -> lcdShows("PRESS A KEY", 2, 30));
      click(MiviViaJFrame.monitorFrame, "LIGHT");
      await("the stop", () -> lcdShows("STOP", 3, 54) && Beeper.playing);
   }

   @Test
   public void f_fahrenheitShowsZeroCelsiusAs32() throws Exception {
      // With the meter closed, the monitor shows "Communication Error!" and ends, and closeDialog
      // dismisses that dialog.
      meter.close();
      assertEquals("Communication Error!", StandIn.closeDialog());
      await("the monitor's end", () -> !MiviViaJFrame.monitorFrame.isShowing());
      meter = new StandIn("--temp", "0", "--fahrenheit");
      click(MiviViaJFrame.mainFrame, "Monitor");
      // The °F bit sets temperatureUnit to 1, so 0 °C shows as 32 + 0 × 1.8 = 32.0, with ' as the
      // LCD's °.
      await("0 °C as 32 °F", () -> lcdShows("+32.0 'F", 5, 0));
   }

   /**
    * Paints the whole panel into an image and scans it for a pixel of exactly this RGB.
    */
   private static boolean chartHas(Color color) throws Exception {
      SpectrumPanel panel = ProbeMonitor.dataPanel;
      BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
      SwingUtilities.invokeAndWait(() -> panel.paint(image.getGraphics()));
      for (int x = 0; x < image.getWidth(); ++x)
         for (int y = 0; y < image.getHeight(); ++y)
            if (image.getRGB(x, y) == color.getRGB()) return true;
      return false;
   }
}
