/*
 * Builds the program's three windows and holds static state that other classes reach into:
 * LcdDisplay puts its frames on lcdPanel, DeviceInfo sets temperatureUnit, ReadingSink formats
 * times with dateFormat and timeFormat, and Session drives sessionButton and statusLabel. The
 * Monitor button runs DeviceInfo.read and then a windowed ProbeMonitor on a thread of its own. The
 * meter keys only hand a code to that monitor through pendingCommand. The chart toolbar repaints
 * or zooms ProbeMonitor.dataPanel and prints the part of it in view.
 */
package mivivia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The program's start and its windows: the main window (monitor and session), the monitor window
 * (the meter's LCD and keys) and the chart window.
 */
public final class MiviViaJFrame extends JFrame {
   static MiviViaJFrame mainFrame;
   static JFrame monitorFrame, chartFrame;
   static JDialog commandDialog;
   /**
    * Sized 256×128 to hold LcdDisplay's 128×64 buffer drawn at 2×; LcdDisplay.refresh replaces its
    * icon through invokeLater.
    */
   static final JLabel lcdPanel = new JLabel();
   static final JScrollPane chartScrollPane = new JScrollPane();
   static final JToggleButton isoToggle = new JToggleButton("ISO"), averageToggle = new JToggleButton("AVG"),
      xToggle = new JToggleButton("X"), yToggle = new JToggleButton("Y"), zToggle = new JToggleButton("Z"),
      temperatureToggle = new JToggleButton("T"), maxToggle = new JToggleButton("MAX"),
      minToggle = new JToggleButton("MIN"), decibelToggle = new JToggleButton("dB"),
      autoScaleToggle = new JToggleButton("Auto");
   static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy"),
      timeFormat = new SimpleDateFormat("HH:mm:ss");
   /** 0 = °C, 1 = °F, as the meter is set. */
   static int temperatureUnit;
   static final JButton sessionButton = new JButton("Start session");
   static final JLabel statusLabel = new JLabel(" ");
   /**
    * The windowed monitor started last; it stays null until the Monitor button is first clicked.
    */
   private static ProbeMonitor monitor;

   public static void main(String[] args) {
      // The whole window tree is built on the event dispatch thread.
      SwingUtilities.invokeLater(() -> new MiviViaJFrame().setVisible(true));
   }

   MiviViaJFrame() {
      super("MiviVia");
      mainFrame = this;
      setDefaultCloseOperation(EXIT_ON_CLOSE);
      JButton monitorButton = new JButton("Monitor");
      monitorButton.addActionListener(e -> startMonitor());
      // Session.stop only raises the monitor's stop flag, so the label goes back to "Start
      // session" later, in Session.finish.
      sessionButton.addActionListener(e -> { if (Session.active) Session.stop(); else Session.start(); });
      JPanel buttons = new JPanel();
      buttons.add(monitorButton);
      buttons.add(sessionButton);
      add(buttons, BorderLayout.CENTER);
      statusLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 4, 6));
      add(statusLabel, BorderLayout.SOUTH);
      setSize(360, 110);
      setLocation(20, 20);

      monitorFrame = new JFrame("Monitor");
      lcdPanel.setPreferredSize(new Dimension(256, 128));
      JPanel screen = new JPanel();
      screen.add(lcdPanel);
      JPanel keys = new JPanel(new GridLayout(1, 5, 2, 2));
      String[] names = {"LIGHT", "MODE", "UNIT", "MEM", "START"};
      for (int i = 0; i < names.length; ++i) {
         // Key codes run from 0x11 for LIGHT to 0x15 for START; this per-pass local lets each
         // listener capture its own code.
         int code = 0x11 + i;
         JButton key = new JButton(names[i]);
         key.setMargin(new Insets(2, 2, 2, 2));
         key.addActionListener(e -> sendKey(code));
         keys.add(key);
      }
      monitorFrame.add(screen, BorderLayout.CENTER);
      monitorFrame.add(keys, BorderLayout.SOUTH);
      monitorFrame.setSize(360, 220);
      monitorFrame.setLocation(20, 150);
      // Closing only asks the monitor loop to stop; the frame itself hides under JFrame's default
      // close operation, and startMonitor can show it again.
      monitorFrame.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            if (monitor != null) monitor.stopRequested = true;
         }
      });
      // Non-modal, so setVisible in sendKey returns at once and the event thread is not blocked
      // while the monitor sends.
      commandDialog = new JDialog(monitorFrame, "Command", false);
      commandDialog.add(new JLabel("Sending...", JLabel.CENTER));
      commandDialog.setSize(160, 70);

      chartFrame = new JFrame("Chart");
      JToolBar bar = new JToolBar();
      bar.setFloatable(false);
      for (JToggleButton toggle : new JToggleButton[] {isoToggle, averageToggle, xToggle, yToggle, zToggle,
            temperatureToggle, maxToggle, minToggle, decibelToggle}) {
         toggle.addActionListener(e -> ProbeMonitor.dataPanel.repaint());
         bar.add(toggle);
      }
      bar.addSeparator();
      JButton zoomOut = new JButton("Zoom out");
      zoomOut.addActionListener(e -> ProbeMonitor.dataPanel.zoomOut());
      bar.add(zoomOut);
      JButton print = new JButton("Print");
      print.addActionListener(e -> printChart());
      bar.add(print);
      chartFrame.add(bar, BorderLayout.NORTH);
      chartScrollPane.setPreferredSize(new Dimension(720, 462));
      chartScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      chartFrame.add(chartScrollPane, BorderLayout.CENTER);
   }

   /** Reads the meter's record and starts the windowed monitor in its own thread. */
   private static void startMonitor() {
      // A second click while the window is up raises it instead of starting a second monitor
      // thread.
      if (monitorFrame.isVisible()) {
         monitorFrame.toFront();
         return;
      }
      // The thread runs this local, not the static field, so it keeps the monitor created here
      // even if monitor is later reassigned.
      ProbeMonitor windowed = monitor = new ProbeMonitor();
      windowed.windowed = true;
      monitorFrame.setVisible(true);
      new Thread(() -> {
         // DeviceInfo.read opens and closes the port itself before run; its false result is
         // ignored, so the monitor starts even when no info packet came.
         DeviceInfo.read();
         windowed.run();
      }, "monitor").start();
   }

   /** A key of the meter: the monitor sends it, and disposes the dialog once it is sent. */
   private static void sendKey(int code) {
      // The keys sit in the monitor window, which only startMonitor shows after setting monitor,
      // so monitor is not null here.
      monitor.pendingCommand = code;
      commandDialog.setLocationRelativeTo(monitorFrame);
      commandDialog.setVisible(true);
   }

   private static void printChart() {
      PrinterJob job = PrinterJob.getPrinterJob();
      // The method reference picks the three-argument printChart, which matches Printable's print
      // signature.
      job.setPrintable(MiviViaJFrame::printChart);
      // Cancelling the print dialog prints nothing.
      if (!job.printDialog()) return;
      try {
         job.print();
      } catch (PrinterException e) {
         JOptionPane.showMessageDialog(chartFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   /** One page: the visible chart on white, from the page's printable origin, scaled down to its width. */
   static int printChart(Graphics g, PageFormat page, int index) {
      // The chart goes on one page, so any index past 0 ends the job.
      if (index > 0) return Printable.NO_SUCH_PAGE;
      SpectrumPanel panel = ProbeMonitor.dataPanel;
      Graphics2D g2 = (Graphics2D) g;
      g2.translate(page.getImageableX(), page.getImageableY());
      // The chart is never enlarged: with the default Letter page's 468-point printable width and
      // a 720 px view, scale is 0.65, while a 400 px view keeps scale 1.
      double scale = Math.min(1, page.getImageableWidth() / panel.viewWidth);
      g2.scale(scale, scale);
      // Moves the scrolled-to part of the panel to the page origin; the clip then keeps columns
      // outside the view off the page.
      g2.translate(-panel.viewX, 0);
      g2.clipRect(panel.viewX, 0, panel.viewWidth, panel.getHeight());
      panel.drawGraph(g2, true);
      return Printable.PAGE_EXISTS;
   }
}
