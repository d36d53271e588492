package mivivia;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** The stand-in meter (stubs/meter.py) as a subprocess, and what the tests need to watch the program. */
final class StandIn implements AutoCloseable {
   private final Process process;

   /** Starts the stand-in with the options and points mivivia.port at it. */
   StandIn(String... options) throws Exception {
      String path = Files.createTempDirectory("meter").resolve("tty").toString();
      List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/meter.py", path));
      command.addAll(Arrays.asList(options));
      // Merging stderr into stdout lets a Python error show up in the assertion message.
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
      String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
      assertTrue("stand-in meter: " + line, line != null && line.startsWith("meter ready"));
      System.setProperty("mivivia.port", path);
   }

   @Override
   public void close() throws Exception {
      process.destroy();
      // Waits for the exit, so the meter is gone before the next test starts another.
      process.waitFor();
   }

   static void await(String what, BooleanSupplier condition) {
      // Polls every 50 ms for up to 20 seconds.
      long end = System.currentTimeMillis() + 20000L;
      while (!condition.getAsBoolean()) {
         // Fails only when the deadline has passed with the condition still false.
         assertTrue("waited for " + what, System.currentTimeMillis() < end);
         TimingUtil.sleep(50L);
      }
   }

   /** Starts the program as its jar does and waits for the main window. */
   static void startProgram() {
      MiviViaJFrame.main(new String[0]);
      await("the main window", () -> MiviViaJFrame.mainFrame != null && MiviViaJFrame.mainFrame.isShowing());
   }

   /** Clicks the button with this text in the window, as a user would. */
   static void click(Window window, String text) throws Exception {
      AbstractButton button = find(window, text);
      assertTrue("no button " + text, button != null);
      // Clicks on the event dispatch thread and returns only after the click's handlers have run.
      SwingUtilities.invokeAndWait(button::doClick);
   }

   static AbstractButton find(Container container, String text) {
      for (Component c : container.getComponents()) {
         if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
         // Depth-first, so the first match in component order wins.
         AbstractButton found = c instanceof Container ? find((Container) c, text) : null;
         if (found != null) return found;
      }
      return null;
   }

   /** Waits for an error dialog, closes it and gives its message. */
   static String closeDialog() throws Exception {
      JOptionPane[] pane = new JOptionPane[1];
      await("a dialog", () -> {
         // A dialog counts when its first content component is a JOptionPane.
         for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
               pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
         return pane[0] != null;
      });
      // Answers the pane as its OK button would.
      SwingUtilities.invokeAndWait(() -> pane[0].setValue(JOptionPane.OK_OPTION));
      return pane[0].getMessage().toString();
   }

   /** What the LCD panel shows now, at its 2× scale. */
   static BufferedImage screen() {
      ImageIcon icon = (ImageIcon) MiviViaJFrame.lcdPanel.getIcon();
      // Before any icon, a blank 256×128 image, twice 128×64, keeps the pixel reads off a null
      // icon.
      return icon == null ? new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB) : (BufferedImage) icon.getImage();
   }

   /** True when the LCD shows text in 6×8 cells from pixel x of the row. */
   static boolean lcdShows(String text, int row, int x) {
      for (int i = 0; i < text.length(); ++i)
         if (!lcdShows(text.charAt(i), x + 6 * i, 8 * row, 1)) return false;
      return true;
   }

   /** True when the LCD shows the glyph at (x, y), each of its pixels scale × scale. */
   static boolean lcdShows(char c, int x, int y, int scale) {
      BufferedImage screen = screen();
      for (int col = 0; col < 5; ++col) {
         // FONT has 5 columns per glyph as two hex digits each, starting at space: 'A' (0x41)
         // starts at 10 × 33 = 330.
         int index = 10 * (c - 0x20) + 2 * col;
         int bits = Integer.parseInt(LcdDisplay.FONT.substring(index, index + 2), 16);
         for (int row = 0; row < 7; ++row) {
            // Samples the top-left screen pixel of each doubled LCD pixel.
            boolean ink = screen.getRGB(2 * (x + col * scale), 2 * (y + row * scale)) == LcdDisplay.INK.getRGB();
            // Bit 0 of a column is its top row.
            if (ink != ((bits >> row & 1) != 0)) return false;
         }
      }
      return true;
   }
}
