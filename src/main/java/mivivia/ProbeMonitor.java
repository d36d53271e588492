/*
 * Drives a three-axis probe device over a USB link from its own thread. run optionally plays an
 * intro on an emulated LCD, opens the device, then loops: it requests data packets, decodes each
 * into the shared probeData record and hands readings to ReadingSink. In windowed mode it also
 * redraws the LCD from values and texts prepared by computeValues, and shows short pages when the
 * probe or the stored snapshot count changes. Other code ends the loop through stopRequested and
 * queues a device command through pendingCommand; run checks both between steps. Without a window
 * all LCD and frame work is skipped, and a failure ends Session instead of closing the monitor
 * frame.
 */
package mivivia;

import java.util.Date;
import java.util.TimeZone;

import javax.swing.JOptionPane;
import javax.swing.JViewport;

import mldt.OneShot;

/**
 * Implements Runnable so run can execute on a separate thread; one instance holds the per-session
 * display state, while the decoded packet lives in the static probeData.
 */
public final class ProbeMonitor implements Runnable {
   // ---- 常量 ----
   static final String[] UNIT_LABELS = {"-/-   ", "V/m   ", "uT    ", "mT    ", "A/m   ", "W/m$  ", "mW/cm$"};

   // ---- 公共静态数据 ----
   public static OneShot probeData = new OneShot();
   /**
    * Created only in windowed mode inside run, which is why parseDeviceData repaints it only when
    * windowed is true.
    */
   static SpectrumPanel dataPanel;
   /**
    * When false, lcd is never created and every branch that draws, beeps on screen or disposes
    * frames is skipped.
    */
   public boolean windowed = false;  // true=窗口监控, false=无窗口模式

   // ---- 内部状态 ----
   private LcdDisplay lcd;
   /**
    * Checked after each USB step and inside every sleep slice of 10 or 100 ms, so a stop takes
    * effect within about one slice or one exchange.
    */
   boolean stopRequested = false;
   /**
    * Zero means no command. Bits 4–7 and bits 0–3 are sent as two separate command bytes, so 0x3A
    * sends 3 and then 10. It is cleared only after an exchange succeeds.
    */
   int pendingCommand = 0;
   /**
    * Counts main-loop passes. It is used only to slow the idle counter to every fifth pass while
    * acquiring.
    */
   private int tick = 0;
   /**
    * Successful packet reads since the last data request. It also drives every blink and rotation
    * on the display through pollCycle % 6, % 3 and % 50. Starting at 50 forces a request on the
    * first pass.
    */
   private int pollCycle = 50;
   /**
    * Empty reads since the last request. It grows on each empty read while flagAcq bit 0 is clear,
    * but only on every fifth tick while acquiring. Starting at 60 forces the first request, and
    * reaching 60 later triggers a new one.
    */
   private int idleCount = 60;
   /**
    * Number of displayed polls that the STOP MONITORING message still stays on screen after
    * acquisition ends.
    */
   private int stopCountdown;
   /**
    * flagAcq bit 0 from the previously displayed packet. Comparing it with the new packet detects
    * the moment acquisition stops.
    */
   private boolean acquiring = false;
   /**
    * Probe number from the previous packet. It starts at -1 so the first packet counts as a
    * change. parseDeviceData reads it before run updates it.
    */
   private int lastProbe = -1;

   // ---- 单位转换后的显示值 ----
   private float tempDisplay, isoDisplay, avgDisplay, maxDisplay, alarmDisplay;
   /**
    * Filled by computeValues' unit conversion and read only by the formatting that follows in the
    * same call.
    */
   private float xDisplay, yDisplay, zDisplay, sptDisplay;
   /**
    * Share of each axis in the isotropic value, in percent. They come from squared components, so
    * the three add up to 100.
    */
   private float xPercent, yPercent, zPercent;

   // ---- 格式化后的文本缓存 ----
   private String isoText, maxText, avgText, thirdText;
   /**
    * Fixed-width texts for the right column. They are kept between calls because each path fills
    * only the set it shows.
    */
   private String xText, yText, zText;

   // ---- 布尔标志 ----
   private boolean xOverflow, yOverflow, zOverflow;
   /**
    * Per-axis status bits from packet byte 47. An invalid axis blanks the value and makes
    * OVER-RANGE blink; an overflowing axis puts an E before its value.
    */
   private boolean xInvalid, yInvalid, zInvalid;
   /**
    * Set when the isotropic value reaches 999999.5 or any axis overflows; it is drawn as an E
    * marker.
    */
   private boolean overRange;
   /**
    * Passed to drawLargeValue together with isoText: 2 for the decimal formats, 8 for the
    * six-digit integer formats.
    */
   private int digitCount;

   /**
    * Scratch Date reused for each formatted time; no value in it is kept from one use to the next.
    */
   private Date clock = new Date();

   // ============ 主线程 ============
   @Override
   public final void run() {
      // Last snapshot count seen, so showMemoryScreen appears only when infoSnap changes.
      int lastSnap = 0;
      // Suppresses the memory page for the first packet, whose count differs from the starting 0
      // even though nothing new was stored.
      boolean isFirstPoll = true;

      // The intro runs only with a window; in non-windowed mode control goes straight to opening
      // USB.
      if (windowed) {
         // 等待 LCD 面板可绘制
         while (MiviViaJFrame.lcdPanel.getGraphics() == null) {
            // getGraphics returns null until the panel is displayable. This wait polls every 100
            // ms and does not check stopRequested.
            TimingUtil.sleep(100L);
         }
         if (stopRequested) { shutdown(); return; }

         // 初始化窗口和面板
         MiviViaJFrame.chartFrame.pack();
         MiviViaJFrame.chartFrame.setLocationRelativeTo(MiviViaJFrame.monitorFrame);
         // Places the chart window 365 to the right of the monitor window, keeping the vertical
         // position that setLocationRelativeTo chose.
         MiviViaJFrame.chartFrame.setLocation(MiviViaJFrame.monitorFrame.getLocation().x + 365,
            MiviViaJFrame.chartFrame.getLocation().y);
         // Resets the sink to probe -1 so the first real probe number is registered as new.
         ReadingSink.setProbe(-1);
         dataPanel = new SpectrumPanel();
         // Default chart selection: only the isotropic trace, with auto-scale on and averaging,
         // axes, temperature and decibel off.
         MiviViaJFrame.isoToggle.setSelected(true);
         MiviViaJFrame.autoScaleToggle.setSelected(true);
         MiviViaJFrame.averageToggle.setSelected(false);
         MiviViaJFrame.xToggle.setSelected(false);
         MiviViaJFrame.yToggle.setSelected(false);
         MiviViaJFrame.zToggle.setSelected(false);
         MiviViaJFrame.temperatureToggle.setSelected(false);
         MiviViaJFrame.decibelToggle.setSelected(false);
         // Simple scroll mode repaints the whole view on each scroll instead of copying pixels.
         MiviViaJFrame.chartScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
         MiviViaJFrame.chartScrollPane.setViewportView(dataPanel);
         MiviViaJFrame.chartFrame.setVisible(true);
         // lcd exists only from here on, so every later LCD call depends on windowed being true.
         lcd = new LcdDisplay();

         // ---- 启动画面 ----
         intro:
         {
            // Labeled block: each break intro ends the whole intro after calling shutdown, and the
            // check after the block then returns from run. The intro waits 0.3 s, turns the
            // backlight on and waits another 0.7 s.
            for (int i = 0; i < 3; ++i) {
               TimingUtil.sleep(100L);
               if (stopRequested) { shutdown(); break intro; }
            }

            lcd.setBacklight(true);
            lcd.refresh();
            for (int i = 0; i < 7; ++i) {
               TimingUtil.sleep(100L);
               if (stopRequested) { shutdown(); break intro; }
            }

            // ---- 绘制设备信息 ----
            clock.setTime(DeviceInfo.productionDate.getTime() - TimeZone.getDefault().getOffset(DeviceInfo.productionDate.getTime()));
            lcd.clear();
            lcd.drawText("P/N:    NHT310A", 4, 10);
            // Serial number padded to four digits: 42 shows as M0042.
            lcd.drawText(String.format("S/N:    M%04d", DeviceInfo.serialNumber), 5, 10);
            // The production date was shifted back by the default zone's offset just above, as
            // every shown date is. Dashes in the formatted date become slashes.
            lcd.drawText("Prd:    " + MiviViaJFrame.dateFormat.format(clock).replace('-', '/'), 6, 10);
            // High byte before the dot and low byte after it: 0x0203 shows v2.3.
            lcd.drawText("FW:     v" + (DeviceInfo.firmwareVersion >> 8 & 0xFF) + "." + (DeviceInfo.firmwareVersion & 0xFF),
               7, 10);
            lcd.refresh();

            // Holds the device page for 2.6 s, checking for a stop every 100 ms.
            for (int i = 0; i < 26; ++i) {
               TimingUtil.sleep(100L);
               if (stopRequested) { shutdown(); break intro; }
            }

            // ---- 绘制记录信息 ----
            lcd.setBacklight(true);
            lcd.refresh();
            lcd.clear();
            // Stored snapshot count, shown against a fixed 432.
            lcd.drawText("Snaps:  " + DeviceInfo.snapshotCount + "/432", 4, 10);
            // 剩余可监控时间（秒）
            int period;
            // Remaining monitoring seconds. Page 0 gives 21504 × sampleTime and page 8 or more
            // gives 0. Otherwise it is 14 × (1535 − memoryPointer) × sampleTime, so page 2,
            // pointer 1235 and sampleTime 3 give 14 × 300 × 3 = 12600 s.
            if (DeviceInfo.memoryPage == 0) period = 21504 * DeviceInfo.sampleTime;
            else if (DeviceInfo.memoryPage >= 8) period = 0;
            else period = 14 * (1535 - DeviceInfo.memoryPointer) * DeviceInfo.sampleTime;
            // Split into hh:mm:ss: 12600 s shows 03:30:00. Hours above 99 simply widen the field.
            lcd.drawText("Monit:  " + String.format("%02d", period / 3600) +
                  ":" + String.format("%02d", period % 3600 / 60) +
                  ":" + String.format("%02d", period % 60), 5, 10);
            lcd.drawText("Tsamp:  " + DeviceInfo.sampleTime + "s", 6, 10);
            lcd.drawText("Tavg:   " + DeviceInfo.averageTime + "s", 7, 10);
            lcd.refresh();
            // Beep pattern: two 110 beeps about 0.1 s apart, then a 730 beep followed by a 1 s
            // pause.
            Beeper.beep(110);

            if (stopRequested) { shutdown(); break intro; }
            for (int i = 0; i < 10; ++i) {
               TimingUtil.sleep(10L);
               if (stopRequested) { shutdown(); break intro; }
            }
            Beeper.beep(110);

            if (stopRequested) { shutdown(); break intro; }
            for (int i = 0; i < 10; ++i) {
               TimingUtil.sleep(10L);
               if (stopRequested) { shutdown(); break intro; }
            }
            Beeper.beep(730);
            for (int i = 0; i < 10; ++i) {
               TimingUtil.sleep(100L);
               // This unlabeled break leaves only the loop; the check after the block still sees
               // stopRequested and returns.
               if (stopRequested) { shutdown(); break; }
            }
         }
         // Every early exit from the intro arrives here, before USB is opened.
         if (stopRequested) { shutdown(); return; }
      }

      // ---- USB连接 ----
      if (!UsbDevice.open()) {
         // With no interface the thread ends. The dialog attaches to the frame for the current
         // mode, and in non-windowed mode Session is also ended.
         JOptionPane.showMessageDialog(
            windowed ? MiviViaJFrame.monitorFrame : MiviViaJFrame.mainFrame,
            "No Optical/USB Interface Found!", "Error", JOptionPane.ERROR_MESSAGE);
         if (!windowed) { Session.active = false; Session.finish(); }
         shutdown();
         return;
      }
      // Backlight off once the device is open; from then on each packet's backLightStat drives it.
      if (windowed) { lcd.setBacklight(false); lcd.refresh(); }

      // ============ 主轮询循环 ============
      while (!stopRequested) {
         // 每50次or有命令or空闲60次触发数据读取
         if (pollCycle == 50 || idleCount == 60 || pendingCommand != 0) {
            // ---- 发送待处理的命令 ----
            if (pendingCommand != 0) {
               // Short-circuit chain: a reset followed by the command is tried first; if that pair
               // fails, a reset plus data request is tried twice. The first pair that returns true
               // counts as success, which disposes the command dialog and clears pendingCommand.
               if (UsbDevice.reset(true) && UsbDevice.sendCommand(
                     (byte)(pendingCommand >> 4 & 0xF), (byte)(pendingCommand & 0xF)) ||
                   UsbDevice.reset(true) && UsbDevice.requestData() ||
                   UsbDevice.reset(true) && UsbDevice.requestData()) {
                  if (windowed) { MiviViaJFrame.commandDialog.dispose(); lcd.refresh(); }
                  pendingCommand = 0;
               } else {
                  // On failure the link is closed and run returns directly without shutdown. Here
                  // the windowed monitor frame is disposed instead.
                  UsbDevice.close();
                  JOptionPane.showMessageDialog(
                     windowed ? MiviViaJFrame.monitorFrame : MiviViaJFrame.mainFrame,
                     "Communication Error!", "Error", JOptionPane.ERROR_MESSAGE);
                  if (windowed) { MiviViaJFrame.commandDialog.dispose(); MiviViaJFrame.monitorFrame.dispose(); }
                  else { Session.active = false; Session.finish(); }
                  return;
               }
            }
            // Both counters restart, so the next request comes after 50 reads, after 60 idle
            // counts or when a command is queued.
            pollCycle = 0;
            idleCount = 0;

            // ---- 读取探头数据 ----
            if (UsbDevice.reset(true) && UsbDevice.requestData() || UsbDevice.reset(true) && UsbDevice.requestData()) {
               // OK
            } else {
               // Both reset-and-request attempts failed; this takes the same error path as the
               // command failure above.
               UsbDevice.close();
               JOptionPane.showMessageDialog(
                  windowed ? MiviViaJFrame.monitorFrame : MiviViaJFrame.mainFrame,
                  "Communication Error!", "Error", JOptionPane.ERROR_MESSAGE);
               if (windowed) { MiviViaJFrame.commandDialog.dispose(); MiviViaJFrame.monitorFrame.dispose(); }
               else { Session.active = false; Session.finish(); }
               return;
            }
         }

         if (stopRequested) { shutdown(); return; }

         // One read is attempted on every pass. Only a pass that returns data advances pollCycle
         // and redraws.
         if (UsbDevice.readData()) {
            // Incremented before drawing, so blink phases see values 1 to 50.
            ++pollCycle;
            // ---- 解析数据包 ----
            parseDeviceData();

            // ---- GUI模式：更新LCD ----
            if (windowed) {
               // A probe change shows the probe page. That page blocks this thread for 0.4 s or
               // 2.6 s before normal drawing continues.
               if (lastProbe != probeData.pNProbe) {
                  lastProbe = probeData.pNProbe;
                  showProbeScreen();
               }
               // A snapshot count change shows the memory page, except on the first packet.
               if (lastSnap != probeData.infoSnap) {
                  lastSnap = probeData.infoSnap;
                  if (!isFirstPoll) showMemoryScreen();
               }

               // 背光开关
               lcd.setBacklight(probeData.backLightStat);

               // 状态：停止监控
               if (acquiring && probeData.flagAcq == 0 || stopCountdown > 0) {
                  // Acquisition just switched from on to off. This starts a 15-poll hold of the
                  // stop message and plays a tone unless one is already playing; later polls come
                  // back here through stopCountdown > 0.
                  if (acquiring && probeData.flagAcq == 0) {
                     stopCountdown = 15;
                     if (!Beeper.playing) new Thread(new Beeper(), "tone").start();
                  }
                  lcd.drawText("         STOP", 3, 0);
                  lcd.drawText("      MONITORING", 4, 0);
               }
               else if ((probeData.flagAcq & 3) == 3) {
                  // 状态：停止倒计时
                  lcd.drawText("PRESS A KEY", 2, 30);
                  lcd.drawText("  TO STOP", 3, 30);
                  // Bits 0 and 1 of flagAcq mark the stop countdown. The low nibble of shiftFlag
                  // plus one is the monitoring number, and the high byte of flagAcq is the count
                  // shown, so 0x0A03 shows 10.
                  lcd.drawText(String.format(" MONITORING %d", (probeData.shiftFlag & 0xF) + 1), 4, 18);
                  lcd.drawText(String.format("%2d", probeData.flagAcq >> 8 & 0xFF), 5, 54);
               }
               else if ((probeData.flagAcq & 5) == 5) {
                  // 状态：开始倒计时
                  lcd.drawText(String.format("    MONITORING %d", (probeData.shiftFlag & 0xF) + 1), 1, 3);
                  // Bits 0 and 2 of flagAcq mark the start countdown, shown with the same high
                  // byte as a three-digit count.
                  lcd.drawText("      COUNTDOWN", 2, 0);
                  lcd.drawText(String.format("        %3d", probeData.flagAcq >> 8 & 0xFF), 3, 3);
               }
               else {
                  // 状态：正常显示
                  computeValues();

                  // computeValues has just refreshed every text and flag drawn below, so it must
                  // stay ahead of these calls.
                  lcd.drawText("ISO", 0, 0);
                  // currentUnit indexes UNIT_LABELS, so it must be 0 to 6.
                  lcd.drawText(UNIT_LABELS[probeData.currentUnit], 0, 22);

                  if (probeData.pNProbe != 0) {
                     // If any axis is invalid, OVER-RANGE blinks and is blank on 2 of every 6
                     // polls. Otherwise an over-range value gets an E marker.
                     if (xInvalid || yInvalid || zInvalid) {
                        if (pollCycle % 6 < 2) lcd.drawText("          ", 2, 40);
                        else lcd.drawText("OVER-RANGE", 2, 40);
                     } else if (overRange) {
                        lcd.drawText("E", 3, 0);
                     }
                  }

                  // 显示测量值
                  if (!probeData.modeFlag) {
                     // In single-value mode only the large isotropic text is drawn; component mode
                     // adds axis shares and bars.
                     lcd.drawLargeValue(isoText, digitCount);
                  } else {
                     // Each share is that axis squared over the isotropic value squared: ex 3, ey
                     // 4 and ez 0 give eiso 5 and shares 36, 64 and 0 percent.
                     xPercent = 100f * (probeData.ex * probeData.ex / (probeData.eiso * probeData.eiso));
                     yPercent = 100f * (probeData.ey * probeData.ey / (probeData.eiso * probeData.eiso));
                     zPercent = 100f * (probeData.ez * probeData.ez / (probeData.eiso * probeData.eiso));

                     lcd.drawMediumValue(isoText, 8);
                     // Below 99.995 the %5.2f text stays five characters wide. At or above that it
                     // would round to 100.00, so a fixed 100.0% text is drawn instead.
                     if (xPercent < 99.995f)
                        lcd.drawSmallText(String.format("X:%5.2f%%", xPercent).replace(',', '.'), 1, 77);
                     else
                        lcd.drawSmallText("X:100.0%", 1, 77);
                     // Bar length is the percentage rounded half up: 35.6 gives 36.
                     lcd.drawBar((int)(xPercent + 0.5), 1);
                     if (yPercent < 99.995f)
                        lcd.drawSmallText(String.format("Y:%5.2f%%", yPercent).replace(',', '.'), 2, 77);
                     else
                        lcd.drawSmallText("Y:100.0%", 2, 77);
                     lcd.drawBar((int)(yPercent + 0.5), 2);
                     if (zPercent < 99.995f)
                        lcd.drawSmallText(String.format("Z:%5.2f%%", zPercent).replace(',', '.'), 3, 77);
                     else
                        lcd.drawSmallText("Z:100.0%", 3, 77);
                     lcd.drawBar((int)(zPercent + 0.5), 3);

                     // The alarm bar gets eiso as a fraction of the alarm threshold: 5 over 10
                     // gives 0.5.
                     lcd.drawAlarmBar(probeData.eiso / probeData.alarmThresh);
                  }

                  // 闪烁
                  if (probeData.pNProbe == 0 && pollCycle % 6 < 2) lcd.drawText("NO PROBE", 2, 42);
                  // When idle, one symbol blinks on 4 of every 6 polls while a schedule is enabled
                  // and the device clock is before its start. While acquiring, another symbol
                  // shows on 2 of every 3 polls.
                  if (!acquiring) {
                     if (DeviceInfo.scheduleEnabled && pollCycle % 6 < 4 &&
                         probeData.rtc_Counter.getTime() < DeviceInfo.scheduleStart.getTime())
                        lcd.drawSymbol(42, 1, 0);
                  } else if (pollCycle % 3 < 2) {
                     lcd.drawSymbol(77, 1, 0);
                  }

                  // 温度显示
                  if ((UsbDevice.settings() & 0x8000) != 0) {
                     // Fahrenheit when bit 15 of the device settings is set: 25.0 °C becomes 77.0.
                     // The range tests use the Celsius value, so only temperatures strictly
                     // between -100 and 100 °C are printed, and positive ones get a leading +.
                     tempDisplay = 32f + probeData.temper * 1.8f;
                     // While spatial averaging runs, rows 5 to 7 carry the SPATIAL, MODE and
                     // AVERAGE labels instead of temperature, time and GPS.
                     if (probeData.SpatialCnt > 0) lcd.drawText("SPATIAL ", 6, 0);
                     else if (probeData.temper > 0f && probeData.temper < 100f)
                        lcd.drawText(String.format("+%4.1f 'F", tempDisplay).replace(',', '.'), 5, 0);
                     else if (probeData.temper == 0f) lcd.drawText(String.format("+%4.1f 'F", tempDisplay).replace(',', '.'), 5, 0);
                     else if (probeData.temper < 0f && probeData.temper > -100f)
                        lcd.drawText(String.format("%5.1f 'F", tempDisplay).replace(',', '.'), 5, 0);
                     else lcd.drawText("---.- 'F", 5, 0);
                  } else {
                     // In Celsius a zero reading prints a fixed "  0.0" with no plus sign; in
                     // Fahrenheit the same reading prints "+32.0".
                     tempDisplay = probeData.temper;
                     if (probeData.SpatialCnt > 0) lcd.drawText("SPATIAL ", 6, 0);
                     else if (probeData.temper > 0f && probeData.temper < 100f)
                        lcd.drawText(String.format("+%4.1f 'C", tempDisplay).replace(',', '.'), 5, 0);
                     else if (probeData.temper == 0f) lcd.drawText("  0.0 'C", 5, 0);
                     else if (probeData.temper < 0f && probeData.temper > -100f)
                        lcd.drawText(String.format("%5.1f 'C", tempDisplay).replace(',', '.'), 5, 0);
                     else lcd.drawText("---.- 'C", 5, 0);
                  }

                  // GPS 信息
                  if (probeData.SpatialCnt > 0) lcd.drawText("AVERAGE ", 7, 0);
                  else if (!probeData.flagGps) lcd.drawText("GPS: Off", 6, 0);
                  else if (!probeData.gpsLocked && pollCycle % 6 < 4) lcd.drawText("GPS: On", 6, 0);
                  else if (!probeData.gpsLocked) lcd.drawText("GPS:    ", 6, 0);
                  else if (probeData.rtc_Counter.getTime() / 1000L % 4L < 2L)
                     lcd.drawText(probeData.gpsLAT.substring(0, 7) + probeData.gpsLAT.charAt(10), 6, 0);
                  else lcd.drawText(probeData.gpsLONG.substring(
                     probeData.gpsLONG.charAt(0) != '0' ? 0 : 1, 8) + probeData.gpsLONG.charAt(11), 6, 0);

                  // 时间/模式
                  clock.setTime(probeData.rtc_Counter.getTime() - TimeZone.getDefault().getOffset(probeData.rtc_Counter.getTime()));
                  // The device clock gets the same zone shift as other dates. Outside spatial mode
                  // the bottom row shows the time for 36 of every 50 polls and the date for the
                  // other 14.
                  if (probeData.SpatialCnt > 0) {
                     lcd.drawText("MODE    ", 5, 0);
                  } else if (pollCycle % 50 < 36) {
                     String time = MiviViaJFrame.timeFormat.format(clock).replace('.', ':');
                     // A seven-character result whose second character is '/' gets a leading zero
                     // to fill eight, so 1/02/24 becomes 01/02/24.
                     if (time.charAt(1) == '/' && time.length() == 7) time = "0" + time;
                     lcd.drawText(time, 7, 0);
                  } else {
                     String date = MiviViaJFrame.dateFormat.format(clock).replace('-', '/');
                     if (date.charAt(1) == '/' && date.length() == 7) date = "0" + date;
                     lcd.drawText(date, 7, 0);
                  }

                  // 右侧数据（轮换显示AVG/MAX/ALM/SPT 或 X/Y/Z）
                  if (probeData.modeFlag && probeData.SpatialCnt <= 0) {
                     // Axis texts appear only in component mode outside spatial averaging.
                     // Otherwise the AVG/MAX/third texts are shown, and the spatial path fills
                     // them with the blank AVG, N and SPT values.
                     lcd.drawText(xText, 5, 63);
                     lcd.drawText(yText, 6, 63);
                     lcd.drawText(zText, 7, 63);
                  } else {
                     lcd.drawText(avgText, 5, 63);
                     lcd.drawText(maxText, 6, 63);
                     lcd.drawText(thirdText, 7, 63);
                  }

                  // 过滤图标
                  if (probeData.pNProbe == 16903 || probeData.pNProbe == 17159)
                     lcd.drawFilter(probeData.flagFilter, true);
                  else
                     lcd.drawFilter(probeData.flagFilter, false);
                  // The filter icon's second argument is true only for two specific probe numbers.
                  // The shift marker follows bit 15 of shiftFlag, and the battery below blinks on
                  // 4 of every 6 polls once its level reaches 0.
                  lcd.drawShift((probeData.shiftFlag & 0x8000) != 0);

                  // 电池
                  if (probeData.battLevel > 0 || pollCycle % 6 < 4)
                     lcd.drawBattery(probeData.battLevel);
               }

               // Updated after drawing so the next packet is compared with this one. stopCountdown
               // drops once per displayed poll, which holds the stop message for 15 polls.
               acquiring = (probeData.flagAcq & 1) == 1;
               if (stopCountdown > 0) --stopCountdown;

               // The device's buzzer flag starts a tone thread only when none is playing, so
               // repeated packets don't stack tones.
               if (probeData.buzzerStat && !Beeper.playing)
                  new Thread(new Beeper(), "tone").start();

               // One refresh per packet, after all drawing for it is done.
               lcd.refresh();
               isFirstPoll = false;
            } else lastProbe = probeData.pNProbe;
         } else {
            // 无新数据：空闲计数
            if ((probeData.flagAcq & 1) == 0 || tick % 5 == 0) ++idleCount;
         }

         // Checked again after each pass, including after a probe or memory page whose own stop
         // check only ended that page.
         if (stopRequested) { shutdown(); return; }
         ++tick;
      }
      shutdown();
   }

   // ============ 清理 ============
   private void shutdown() {
      // Runs on stops and when no interface is found; the error paths after opening close USB
      // themselves. It can run twice for one stop, closing the frame and the link again.
      if (windowed) MiviViaJFrame.monitorFrame.dispose();
      UsbDevice.close();
   }

   // ============ 解析USB数据包 ============
   private void parseDeviceData() {
      // E-field
      probeData.ex = Float.intBitsToFloat(((UsbDevice.rxBuffer[5] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[4] & 0xFF) << 16) + ((UsbDevice.rxBuffer[3] & 0xFF) << 8) + (UsbDevice.rxBuffer[2] & 0xFF));
      // Packet fields are little-endian: each float is built with the highest-index byte on top
      // and then reinterpreted bit for bit. Each byte is masked with 0xFF so no sign bits spread,
      // which also lets + act like |. ex came from bytes 2–5, ey uses 6–9 and ez 10–13.
      probeData.ey = Float.intBitsToFloat(((UsbDevice.rxBuffer[9] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[8] & 0xFF) << 16) + ((UsbDevice.rxBuffer[7] & 0xFF) << 8) + (UsbDevice.rxBuffer[6] & 0xFF));
      probeData.ez = Float.intBitsToFloat(((UsbDevice.rxBuffer[13] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[12] & 0xFF) << 16) + ((UsbDevice.rxBuffer[11] & 0xFF) << 8) + (UsbDevice.rxBuffer[10] & 0xFF));
      // eiso is computed here, not read from the packet: the root of the summed squares, so 3, 4
      // and 0 give 5.
      probeData.eiso = (float) Math.sqrt(probeData.ex * probeData.ex + probeData.ey * probeData.ey + probeData.ez * probeData.ez);
      probeData.eavg = Float.intBitsToFloat(((UsbDevice.rxBuffer[17] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[16] & 0xFF) << 16) + ((UsbDevice.rxBuffer[15] & 0xFF) << 8) + (UsbDevice.rxBuffer[14] & 0xFF));
      probeData.emax = Float.intBitsToFloat(((UsbDevice.rxBuffer[21] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[20] & 0xFF) << 16) + ((UsbDevice.rxBuffer[19] & 0xFF) << 8) + (UsbDevice.rxBuffer[18] & 0xFF));
      probeData.temper = Float.intBitsToFloat(((UsbDevice.rxBuffer[25] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[24] & 0xFF) << 16) + ((UsbDevice.rxBuffer[23] & 0xFF) << 8) + (UsbDevice.rxBuffer[22] & 0xFF));
      // Rounds the temperature to the nearest tenth: 23.46 becomes 23.5 and -2.36 becomes -2.4.
      probeData.temper = Math.round(probeData.temper * 10f) / 10f;
      probeData.vbatt = Float.intBitsToFloat(((UsbDevice.rxBuffer[29] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[28] & 0xFF) << 16) + ((UsbDevice.rxBuffer[27] & 0xFF) << 8) + (UsbDevice.rxBuffer[26] & 0xFF));

      // 16-bit fields use two bytes, low byte first: bytes 30 and 31 holding 0x05 and 0x80 give
      // 0x8005.
      probeData.shiftFlag = ((UsbDevice.rxBuffer[31] & 0xFF) << 8) + (UsbDevice.rxBuffer[30] & 0xFF);
      probeData.modeFlag = (((UsbDevice.rxBuffer[33] & 0xFF) << 8) + (UsbDevice.rxBuffer[32] & 0xFF)) != 0;
      probeData.Espt = Float.intBitsToFloat(((UsbDevice.rxBuffer[37] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[36] & 0xFF) << 16) + ((UsbDevice.rxBuffer[35] & 0xFF) << 8) + (UsbDevice.rxBuffer[34] & 0xFF));
      // A positive SpatialCnt switches the display and computeValues to spatial-average mode.
      probeData.SpatialCnt = ((UsbDevice.rxBuffer[39] & 0xFF) << 8) + (UsbDevice.rxBuffer[38] & 0xFF);
      // The top four bits of infoSnap mark a full memory and the low twelve bits hold the stored
      // count, as showMemoryScreen reads them.
      probeData.infoSnap = ((UsbDevice.rxBuffer[41] & 0xFF) << 8) + (UsbDevice.rxBuffer[40] & 0xFF);
      probeData.alarmThresh = Float.intBitsToFloat(((UsbDevice.rxBuffer[45] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[44] & 0xFF) << 16) + ((UsbDevice.rxBuffer[43] & 0xFF) << 8) + (UsbDevice.rxBuffer[42] & 0xFF));
      probeData.alarmFlag = (UsbDevice.rxBuffer[46] & 0xFF) != 0;
      // Bits 2–4 of byte 47 mark X, Y and Z invalid, and bits 5–7 mark them overflowing. These
      // flags stay in this class rather than in probeData.
      xOverflow = (UsbDevice.rxBuffer[47] & 32) != 0;
      yOverflow = (UsbDevice.rxBuffer[47] & 64) != 0;
      zOverflow = (UsbDevice.rxBuffer[47] & 128) != 0;
      xInvalid = (UsbDevice.rxBuffer[47] & 4) != 0;
      yInvalid = (UsbDevice.rxBuffer[47] & 8) != 0;
      zInvalid = (UsbDevice.rxBuffer[47] & 16) != 0;
      probeData.backLightStat = (((UsbDevice.rxBuffer[49] & 0xFF) << 8) + (UsbDevice.rxBuffer[48] & 0xFF)) != 0;
      probeData.buzzerStat = (((UsbDevice.rxBuffer[51] & 0xFF) << 8) + (UsbDevice.rxBuffer[50] & 0xFF)) != 0;
      probeData.tavg = ((UsbDevice.rxBuffer[53] & 0xFF) << 8) + (UsbDevice.rxBuffer[52] & 0xFF);
      probeData.avgGood = (((UsbDevice.rxBuffer[55] & 0xFF) << 8) + (UsbDevice.rxBuffer[54] & 0xFF)) != 0;
      // Time fields arrive as whole seconds and are scaled by 1000 to the milliseconds Date
      // expects.
      probeData.dateMax.setTime(1000L * (((UsbDevice.rxBuffer[59] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[58] & 0xFF) << 16) + ((UsbDevice.rxBuffer[57] & 0xFF) << 8) + (UsbDevice.rxBuffer[56] & 0xFF)));
      probeData.rtc_Counter.setTime(1000L * (((UsbDevice.rxBuffer[63] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[62] & 0xFF) << 16) + ((UsbDevice.rxBuffer[61] & 0xFF) << 8) + (UsbDevice.rxBuffer[60] & 0xFF)));

      // A pNProbe of 0 means no probe. Its high bits choose the unit conversion in computeValues
      // and its low bits form the P/N text.
      probeData.pNProbe = ((UsbDevice.rxBuffer[65] & 0xFF) << 8) + (UsbDevice.rxBuffer[64] & 0xFF);
      probeData.sNProbe = ((UsbDevice.rxBuffer[67] & 0xFF) << 8) + (UsbDevice.rxBuffer[66] & 0xFF);
      probeData.prodDateProbe.setTime(1000L * (((UsbDevice.rxBuffer[71] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[70] & 0xFF) << 16) + ((UsbDevice.rxBuffer[69] & 0xFF) << 8) + (UsbDevice.rxBuffer[68] & 0xFF)));
      probeData.testDateProbe.setTime(1000L * (((UsbDevice.rxBuffer[75] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[74] & 0xFF) << 16) + ((UsbDevice.rxBuffer[73] & 0xFF) << 8) + (UsbDevice.rxBuffer[72] & 0xFF)));
      probeData.flagFilter = (((UsbDevice.rxBuffer[77] & 0xFF) << 8) + (UsbDevice.rxBuffer[76] & 0xFF)) != 0;
      probeData.flagGps = (((UsbDevice.rxBuffer[79] & 0xFF) << 8) + (UsbDevice.rxBuffer[78] & 0xFF)) != 0;
      probeData.gpsLocked = (((UsbDevice.rxBuffer[81] & 0xFF) << 8) + (UsbDevice.rxBuffer[80] & 0xFF)) != 0;

      // Zero-terminated text fields are copied into fixed-size arrays. Unused slots stay zero
      // bytes, so each String keeps the full array length. The display relies on that when it
      // reads gpsLAT index 10 and gpsLONG index 11, switching between them every two seconds of
      // device time.
      byte[] latBytes = new byte[11];
      for (int i = 0; i < 11 && UsbDevice.rxBuffer[i + 82] != 0; ++i)
         latBytes[i] = UsbDevice.rxBuffer[i + 82];
      probeData.gpsLAT = new String(latBytes);
      byte[] longBytes = new byte[12];
      for (int i = 0; i < 12 && UsbDevice.rxBuffer[i + 94] != 0; ++i)
         longBytes[i] = UsbDevice.rxBuffer[i + 94];
      probeData.gpsLONG = new String(longBytes);
      byte[] gpsDateBytes = new byte[6];
      for (int i = 0; i < 6 && UsbDevice.rxBuffer[i + 106] != 0; ++i)
         gpsDateBytes[i] = UsbDevice.rxBuffer[i + 106];
      probeData.gpsDATE = new String(gpsDateBytes);
      byte[] gpsTimeBytes = new byte[6];
      for (int i = 0; i < 6 && UsbDevice.rxBuffer[i + 112] != 0; ++i)
         gpsTimeBytes[i] = UsbDevice.rxBuffer[i + 112];
      probeData.gpsTIME = new String(gpsTimeBytes);
      probeData.gpsDate.setTime(1000L * (((UsbDevice.rxBuffer[121] & 0xFF) << 24) +
         ((UsbDevice.rxBuffer[120] & 0xFF) << 16) + ((UsbDevice.rxBuffer[119] & 0xFF) << 8) + (UsbDevice.rxBuffer[118] & 0xFF)));
      probeData.currentUnit = ((UsbDevice.rxBuffer[123] & 0xFF) << 8) + (UsbDevice.rxBuffer[122] & 0xFF);
      // flagAcq bit 0 means acquiring, bits 1 and 2 mark the stop and start countdowns, and the
      // high byte holds the count.
      probeData.flagAcq = ((UsbDevice.rxBuffer[125] & 0xFF) << 8) + (UsbDevice.rxBuffer[124] & 0xFF);
      probeData.battLevel = ((UsbDevice.rxBuffer[127] & 0xFF) << 8) + (UsbDevice.rxBuffer[126] & 0xFF);

      // 推送读数
      if (lastProbe != probeData.pNProbe && probeData.pNProbe != 0)
         ReadingSink.setProbe(probeData.pNProbe);
      else if (probeData.pNProbe == 0)
         ReadingSink.addReading(probeData.rtc_Counter, 0f, -1f, 0f, 0f, 0f, probeData.temper, probeData.currentUnit);
      else
         ReadingSink.addReading(probeData.rtc_Counter, probeData.eiso,
            probeData.avgGood ? probeData.eavg : -1f,
            probeData.ex, probeData.ey, probeData.ez,
            probeData.temper, probeData.currentUnit);

      // Repainted after every packet so the chart shows the reading just given to ReadingSink. A
      // packet with a new nonzero probe only registers that probe, probe 0 adds a zero reading
      // with average -1, and otherwise the average is -1 until avgGood is set.
      if (windowed) dataPanel.repaint();
   }

   // ============ 计算显示值和格式化文本 ============
   private void computeValues() {
      // 单位转换
      if ((probeData.pNProbe & 0xF000) == 0xA000) {
         // Probes whose top nibble is 0xA: unit 1 multiplies by 377 (0.5 gives 188.5), unit 6
         // squares and multiplies by 37.7 (0.5 gives 9.425), and unit 5 squares and multiplies by
         // 377. Other units pass through unchanged.
         if (probeData.currentUnit == 1) {
            isoDisplay = probeData.eiso * 377f; avgDisplay = probeData.eavg * 377f;
            maxDisplay = probeData.emax * 377f; alarmDisplay = probeData.alarmThresh * 377f;
            xDisplay = probeData.ex * 377f; yDisplay = probeData.ey * 377f; zDisplay = probeData.ez * 377f;
            sptDisplay = probeData.Espt * 377f;
         } else if (probeData.currentUnit == 6) {
            isoDisplay = probeData.eiso * probeData.eiso * 37.7f;
            avgDisplay = probeData.eavg * probeData.eavg * 37.7f;
            maxDisplay = probeData.emax * probeData.emax * 37.7f;
            alarmDisplay = probeData.alarmThresh * probeData.alarmThresh * 37.7f;
            xDisplay = probeData.ex * probeData.ex * 37.7f; yDisplay = probeData.ey * probeData.ey * 37.7f; zDisplay = probeData.ez * probeData.ez * 37.7f;
            sptDisplay = probeData.Espt * probeData.Espt * 37.7f;
         } else if (probeData.currentUnit == 5) {
            isoDisplay = probeData.eiso * probeData.eiso * 377f;
            avgDisplay = probeData.eavg * probeData.eavg * 377f;
            maxDisplay = probeData.emax * probeData.emax * 377f;
            alarmDisplay = probeData.alarmThresh * probeData.alarmThresh * 377f;
            xDisplay = probeData.ex * probeData.ex * 377f; yDisplay = probeData.ey * probeData.ey * 377f; zDisplay = probeData.ez * probeData.ez * 377f;
            sptDisplay = probeData.Espt * probeData.Espt * 377f;
         } else {
            isoDisplay = probeData.eiso; avgDisplay = probeData.eavg;
            maxDisplay = probeData.emax; alarmDisplay = probeData.alarmThresh;
            xDisplay = probeData.ex; yDisplay = probeData.ey; zDisplay = probeData.ez;
            sptDisplay = probeData.Espt;
         }
      } else if ((probeData.pNProbe & 0x8000) != 0) {
         // Other probes with bit 15 set, since 0xA probes matched above: unit 4 divides by 377
         // (377 gives 1), unit 6 squares and divides by 3770 (10 gives about 0.0265), and unit 5
         // squares and divides by 377.
         if (probeData.currentUnit == 4) {
            isoDisplay = probeData.eiso / 377f; avgDisplay = probeData.eavg / 377f;
            maxDisplay = probeData.emax / 377f; alarmDisplay = probeData.alarmThresh / 377f;
            xDisplay = probeData.ex / 377f; yDisplay = probeData.ey / 377f; zDisplay = probeData.ez / 377f;
            sptDisplay = probeData.Espt / 377f;
         } else if (probeData.currentUnit == 6) {
            isoDisplay = probeData.eiso * probeData.eiso / 3770f;
            avgDisplay = probeData.eavg * probeData.eavg / 3770f;
            maxDisplay = probeData.emax * probeData.emax / 3770f;
            alarmDisplay = probeData.alarmThresh * probeData.alarmThresh / 3770f;
            xDisplay = probeData.ex * probeData.ex / 3770f; yDisplay = probeData.ey * probeData.ey / 3770f; zDisplay = probeData.ez * probeData.ez / 3770f;
            sptDisplay = probeData.Espt * probeData.Espt / 3770f;
         } else if (probeData.currentUnit == 5) {
            isoDisplay = probeData.eiso * probeData.eiso / 377f;
            avgDisplay = probeData.eavg * probeData.eavg / 377f;
            maxDisplay = probeData.emax * probeData.emax / 377f;
            alarmDisplay = probeData.alarmThresh * probeData.alarmThresh / 377f;
            xDisplay = probeData.ex * probeData.ex / 377f; yDisplay = probeData.ey * probeData.ey / 377f; zDisplay = probeData.ez * probeData.ez / 377f;
            sptDisplay = probeData.Espt * probeData.Espt / 377f;
         } else {
            isoDisplay = probeData.eiso; avgDisplay = probeData.eavg;
            maxDisplay = probeData.emax; alarmDisplay = probeData.alarmThresh;
            xDisplay = probeData.ex; yDisplay = probeData.ey; zDisplay = probeData.ez;
            sptDisplay = probeData.Espt;
         }
      } else if ((probeData.pNProbe & 0xF000) == 0x6000 && probeData.currentUnit != 2) {
         // Probes with top nibble 0x6 are divided by 1.256637 in every unit except 2, so 1.256637
         // reads 1. All remaining cases show raw values.
         isoDisplay = probeData.eiso / 1.256637f; avgDisplay = probeData.eavg / 1.256637f;
         maxDisplay = probeData.emax / 1.256637f; alarmDisplay = probeData.alarmThresh / 1.256637f;
         xDisplay = probeData.ex / 1.256637f; yDisplay = probeData.ey / 1.256637f; zDisplay = probeData.ez / 1.256637f;
         sptDisplay = probeData.Espt / 1.256637f;
      } else {
         isoDisplay = probeData.eiso; avgDisplay = probeData.eavg;
         maxDisplay = probeData.emax; alarmDisplay = probeData.alarmThresh;
         xDisplay = probeData.ex; yDisplay = probeData.ey; zDisplay = probeData.ez;
         sptDisplay = probeData.Espt;
      }

      // 格式化数字
      if (probeData.pNProbe != 0) {
         // digitCount and overRange are reset for each packet that has a probe, before the ladder
         // decides them.
         digitCount = 2; overRange = false;
         if (xInvalid || yInvalid || zInvalid) {
            // Any invalid axis blanks the main value with seven spaces.
            isoText = "       ";
         } else {
            // Decimals shrink as the value grows so the text stays seven wide. In units 4 and up,
            // 3.14159 prints as 3.14159 and 314.159 as 314.159. Below unit 4, values under 10000
            // get two decimals, as in "   3.14". The replace turns a locale's decimal comma into a
            // dot.
            if (isoDisplay < 10.0 && probeData.currentUnit >= 4)
               isoText = String.format("%7.5f", isoDisplay).replace(',', '.');
            else if (isoDisplay < 100.0 && probeData.currentUnit >= 4)
               isoText = String.format("%7.4f", isoDisplay).replace(',', '.');
            else if (isoDisplay < 1000.0 && probeData.currentUnit >= 4)
               isoText = String.format("%7.3f", isoDisplay).replace(',', '.');
            else if (isoDisplay < 10000.0)
               isoText = String.format("%7.2f", isoDisplay).replace(',', '.');
            else if (isoDisplay < 100000.0)
               isoText = String.format("%7.1f", isoDisplay).replace(',', '.');
            else if (isoDisplay < 999999.5) {
               // From 100000 up the value prints as a six-digit integer. At 999999.5 %6.0f would
               // round up to seven digits, so larger values show 999999 and set overRange.
               isoText = String.format("%6.0f", isoDisplay).replace(',', '.');
               digitCount = 8;
            } else {
               isoText = "999999";
               overRange = true; digitCount = 8;
            }
         }
         // An overflowing axis marks over range even when the isotropic text fits.
         if (xOverflow || yOverflow || zOverflow) overRange = true;

         // 空间平均模式：显示点数 N 和 SPT
         if (probeData.SpatialCnt > 0) {
            // Spatial averaging: the AVG row is blank and the middle row shows SpatialCnt − 1, so
            // a count of 5 shows "N:" then 4 right-aligned. The third row shows SPT, and xText to
            // zText keep their old values.
            avgText = "AVG:       ";
            maxText = String.format("N:%9d", probeData.SpatialCnt - 1).replace(',', '.');
            if (sptDisplay < 10f) thirdText = String.format("SPT:%7.5f", sptDisplay).replace(',', '.');
            else if (sptDisplay < 100f) thirdText = String.format("SPT:%7.4f", sptDisplay).replace(',', '.');
            else if (sptDisplay < 1000f) thirdText = String.format("SPT:%7.3f", sptDisplay).replace(',', '.');
            else if (sptDisplay < 10000f) thirdText = String.format("SPT:%7.2f", sptDisplay).replace(',', '.');
            else if (sptDisplay < 100000f) thirdText = String.format("SPT:%7.1f", sptDisplay).replace(',', '.');
            else if (sptDisplay < 999999.5) thirdText = String.format("SPT: %6.0f", sptDisplay).replace(',', '.');
            else thirdText = "SPT:E999999";
            // The early return skips the AVG, MAX, ALM and axis formatting below.
            return;
         }

         // Until avgGood is set, the AVG dashes blink, shown on 3 of every 6 polls.
         if (!probeData.modeFlag) {
            // AVG
            if (!probeData.avgGood && pollCycle % 6 < 3) avgText = "AVG:---.---";
            else if (!probeData.avgGood) avgText = "AVG:       ";
            else if (avgDisplay < 10f) avgText = String.format("AVG:%7.5f", avgDisplay).replace(',', '.');
            else if (avgDisplay < 100f) avgText = String.format("AVG:%7.4f", avgDisplay).replace(',', '.');
            else if (avgDisplay < 1000f) avgText = String.format("AVG:%7.3f", avgDisplay).replace(',', '.');
            else if (avgDisplay < 10000f) avgText = String.format("AVG:%7.2f", avgDisplay).replace(',', '.');
            else if (avgDisplay < 100000f) avgText = String.format("AVG:%7.1f", avgDisplay).replace(',', '.');
            else if (avgDisplay < 999999.5) avgText = String.format("AVG: %6.0f", avgDisplay).replace(',', '.');
            else avgText = "AVG:E999999";

            // MAX
            if (maxDisplay < 10f) maxText = String.format("MAX:%7.5f", maxDisplay).replace(',', '.');
            else if (maxDisplay < 100f) maxText = String.format("MAX:%7.4f", maxDisplay).replace(',', '.');
            else if (maxDisplay < 1000f) maxText = String.format("MAX:%7.3f", maxDisplay).replace(',', '.');
            else if (maxDisplay < 10000f) maxText = String.format("MAX:%7.2f", maxDisplay).replace(',', '.');
            else if (maxDisplay < 100000f) maxText = String.format("MAX:%7.1f", maxDisplay).replace(',', '.');
            else if (maxDisplay < 999999.5) maxText = String.format("MAX: %6.0f", maxDisplay).replace(',', '.');
            else maxText = "MAX:E999999";

            // 第三行：轮换 ALM / SPT（按 50 周期轮换）
            if (pollCycle % 50 < 36) {
               // ALM shows Off when alarmFlag is clear, otherwise the converted threshold. It uses
               // the same 36-of-50 split as the clock row, so ALM runs with the time and SPT with
               // the date.
               if (!probeData.alarmFlag) thirdText = "ALM:    Off";
               else if (alarmDisplay < 10f) thirdText = String.format("ALM:%7.5f", alarmDisplay).replace(',', '.');
               else if (alarmDisplay < 100f) thirdText = String.format("ALM:%7.4f", alarmDisplay).replace(',', '.');
               else if (alarmDisplay < 1000f) thirdText = String.format("ALM:%7.3f", alarmDisplay).replace(',', '.');
               else if (alarmDisplay < 10000f) thirdText = String.format("ALM:%7.2f", alarmDisplay).replace(',', '.');
               else if (alarmDisplay < 100000f) thirdText = String.format("ALM:%7.1f", alarmDisplay).replace(',', '.');
               else if (alarmDisplay < 999999.5) thirdText = String.format("ALM: %6.0f", alarmDisplay).replace(',', '.');
               else thirdText = "ALM:E999999";
            } else {
               if (sptDisplay < 10f) thirdText = String.format("SPT:%7.5f", sptDisplay).replace(',', '.');
               else if (sptDisplay < 100f) thirdText = String.format("SPT:%7.4f", sptDisplay).replace(',', '.');
               else if (sptDisplay < 1000f) thirdText = String.format("SPT:%7.3f", sptDisplay).replace(',', '.');
               else if (sptDisplay < 10000f) thirdText = String.format("SPT:%7.2f", sptDisplay).replace(',', '.');
               else if (sptDisplay < 100000f) thirdText = String.format("SPT:%7.1f", sptDisplay).replace(',', '.');
               else if (sptDisplay < 999999.5) thirdText = String.format("SPT: %6.0f", sptDisplay).replace(',', '.');
               else thirdText = "SPT:E999999";
            }
         } else {
            // X/Y/Z
            if (xInvalid) xText = "X: E-------";
            else if (xOverflow) {
               // An overflowing axis keeps its number but gets an E with one less space of
               // padding, so the text stays eleven characters. Unlike the main value, the axis
               // ladders ignore currentUnit.
               if (xDisplay < 10f) xText = String.format("X: E%7.5f", xDisplay).replace(',', '.');
               else if (xDisplay < 100f) xText = String.format("X: E%7.4f", xDisplay).replace(',', '.');
               else if (xDisplay < 1000f) xText = String.format("X: E%7.3f", xDisplay).replace(',', '.');
               else if (xDisplay < 10000f) xText = String.format("X: E%7.2f", xDisplay).replace(',', '.');
               else if (xDisplay < 100000f) xText = String.format("X: E%7.1f", xDisplay).replace(',', '.');
               else if (xDisplay < 999999.5) xText = String.format("X:  E%6.0f", xDisplay).replace(',', '.');
               else xText = "X:  E999999";
            } else {
               if (xDisplay < 10f) xText = String.format("X:  %7.5f", xDisplay).replace(',', '.');
               else if (xDisplay < 100f) xText = String.format("X:  %7.4f", xDisplay).replace(',', '.');
               else if (xDisplay < 1000f) xText = String.format("X:  %7.3f", xDisplay).replace(',', '.');
               else if (xDisplay < 10000f) xText = String.format("X:  %7.2f", xDisplay).replace(',', '.');
               else if (xDisplay < 100000f) xText = String.format("X:  %7.1f", xDisplay).replace(',', '.');
               else if (xDisplay < 999999.5) xText = String.format("X:   %6.0f", xDisplay).replace(',', '.');
               else xText = "X:  E999999";
            }

            // Y follows the same rules as X, using its own invalid and overflow flags.
            if (yInvalid) yText = "Y: E-------";
            else if (yOverflow) {
               if (yDisplay < 10f) yText = String.format("Y: E%7.5f", yDisplay).replace(',', '.');
               else if (yDisplay < 100f) yText = String.format("Y: E%7.4f", yDisplay).replace(',', '.');
               else if (yDisplay < 1000f) yText = String.format("Y: E%7.3f", yDisplay).replace(',', '.');
               else if (yDisplay < 10000f) yText = String.format("Y: E%7.2f", yDisplay).replace(',', '.');
               else if (yDisplay < 100000f) yText = String.format("Y: E%7.1f", yDisplay).replace(',', '.');
               else if (yDisplay < 999999.5) yText = String.format("Y:  E%6.0f", yDisplay).replace(',', '.');
               else yText = "Y:  E999999";
            } else {
               if (yDisplay < 10f) yText = String.format("Y:  %7.5f", yDisplay).replace(',', '.');
               else if (yDisplay < 100f) yText = String.format("Y:  %7.4f", yDisplay).replace(',', '.');
               else if (yDisplay < 1000f) yText = String.format("Y:  %7.3f", yDisplay).replace(',', '.');
               else if (yDisplay < 10000f) yText = String.format("Y:  %7.2f", yDisplay).replace(',', '.');
               else if (yDisplay < 100000f) yText = String.format("Y:  %7.1f", yDisplay).replace(',', '.');
               else if (yDisplay < 999999.5) yText = String.format("Y:   %6.0f", yDisplay).replace(',', '.');
               else yText = "Y:  E999999";
            }

            // Z follows the same rules as X, using its own invalid and overflow flags.
            if (zInvalid) zText = "Z: E-------";
            else if (zOverflow) {
               if (zDisplay < 10f) zText = String.format("Z: E%7.5f", zDisplay).replace(',', '.');
               else if (zDisplay < 100f) zText = String.format("Z: E%7.4f", zDisplay).replace(',', '.');
               else if (zDisplay < 1000f) zText = String.format("Z: E%7.3f", zDisplay).replace(',', '.');
               else if (zDisplay < 10000f) zText = String.format("Z: E%7.2f", zDisplay).replace(',', '.');
               else if (zDisplay < 100000f) zText = String.format("Z: E%7.1f", zDisplay).replace(',', '.');
               else if (zDisplay < 999999.5) zText = String.format("Z:  E%6.0f", zDisplay).replace(',', '.');
               else zText = "Z:  E999999";
            } else {
               if (zDisplay < 10f) zText = String.format("Z:  %7.5f", zDisplay).replace(',', '.');
               else if (zDisplay < 100f) zText = String.format("Z:  %7.4f", zDisplay).replace(',', '.');
               else if (zDisplay < 1000f) zText = String.format("Z:  %7.3f", zDisplay).replace(',', '.');
               else if (zDisplay < 10000f) zText = String.format("Z:  %7.2f", zDisplay).replace(',', '.');
               else if (zDisplay < 100000f) zText = String.format("Z:  %7.1f", zDisplay).replace(',', '.');
               else if (zDisplay < 999999.5) zText = String.format("Z:   %6.0f", zDisplay).replace(',', '.');
               else zText = "Z:  E999999";
            }
         }
      } else {
         // 无探头
         isoText = "       ";
         // No probe: dashes go into the set the current mode shows, and the other set keeps its
         // old text.
         if (!probeData.modeFlag) {
            avgText = "AVG:---.---"; maxText = "MAX:---.---"; thirdText = "ALM:---.---";
         } else {
            xText = "X:  ---.---"; yText = "Y:  ---.---"; zText = "Z:  ---.---";
         }
      }
   }

   // ============ Probe ID 页面 ============
   private void showProbeScreen() {
      // Probe identity page. It blocks run for 0.4 s without a probe or 2.6 s with one; a stop
      // during that wait only calls shutdown and returns from here, and run's next check ends the
      // loop.
      lcd.setBacklight(probeData.backLightStat); lcd.refresh();
      clock.setTime(DeviceInfo.productionDate.getTime() - TimeZone.getDefault().getOffset(DeviceInfo.productionDate.getTime()));
      if (probeData.pNProbe == 0) {
         lcd.drawText("NO PROBE", 4, 42);
      } else {
         lcd.drawText("PROBE DATA", 1, 30);
         char pnLetter = (char)('A' + (probeData.pNProbe & 0xF));
         // Bits 4–11 print as two hex digits and the low nibble as a letter from A: 0x1232 shows
         // P/N: 23C.
         lcd.drawText(String.format("P/N: %02X%c", probeData.pNProbe >> 4 & 0xFF, pnLetter), 3, 0);
         // For 0x2305 the letter is 'A' + 3 = 'D', the major part is 10 + 2 = 12 and the number is
         // 5 + 1 = 6, shown as A12-D006.
         char snLetter = (char)('A' + (probeData.sNProbe >> 8 & 0xF));
         int snMajor = 10 + (probeData.sNProbe >> 12 & 0xF);
         int snMinor = (probeData.sNProbe & 0xFF) + 1;
         lcd.drawText(String.format("S/N: A%02d-%c%03d", snMajor, snLetter, snMinor), 4, 0);
         // The probe's production and test dates get the same zone shift as other dates, with '.'
         // turned into ':'.
         clock.setTime(probeData.prodDateProbe.getTime() - TimeZone.getDefault().getOffset(probeData.prodDateProbe.getTime()));
         lcd.drawText("Prd: " + MiviViaJFrame.dateFormat.format(clock).replace('.', ':'), 5, 0);
         clock.setTime(probeData.testDateProbe.getTime() - TimeZone.getDefault().getOffset(probeData.testDateProbe.getTime()));
         lcd.drawText("Cal: " + MiviViaJFrame.dateFormat.format(clock).replace('.', ':'), 6, 0);
         // The type is looked up by toHexString's lowercase digits plus the letter, so 0x12A2
         // looks up "2aC". The result is converted for the LCD and each '÷' becomes character
         // 0x7F.
         lcd.drawText("Typ: " + TimingUtil.toLcdText(TimingUtil.lookupProbeType(Integer.toHexString(probeData.pNProbe >> 4 & 0xFF) +
            (char)('A' + (probeData.pNProbe & 0xF)))).replace('÷', '\u007F'), 7, 0);
      }
      lcd.refresh();
      // No probe gets one 180 beep and a short 0.4 s hold; a probe gets two 70 beeps 30 ms apart
      // and a 2.6 s hold.
      if (probeData.pNProbe == 0) {
         Beeper.beep(180);
         for (int i = 0; i < 4; ++i) { TimingUtil.sleep(100L); if (stopRequested) { shutdown(); return; } }
      } else {
         Beeper.beep(70); TimingUtil.sleep(30L); Beeper.beep(70);
         for (int i = 0; i < 26; ++i) { TimingUtil.sleep(100L); if (stopRequested) { shutdown(); return; } }
      }
   }

   // ============ 内存快照页面 ============
   private void showMemoryScreen() {
      // Snapshot page shown when infoSnap changes; it holds for 1 s.
      lcd.setBacklight(probeData.backLightStat); lcd.refresh();
      // Any of the top four bits set means memory is full; otherwise the low twelve bits are the
      // stored count.
      if ((probeData.infoSnap & 0xF000) != 0) {
         lcd.drawText("MEMORY FULL", 3, 30);
      } else {
         lcd.drawText("DATA STORED", 2, 30);
         lcd.drawText("IN MEMORY", 3, 36);
         int snapCount = probeData.infoSnap & 0xFFF;
         // The column moves 3 left for each extra digit so the counts line up: 7 at 48, 42 at 45
         // and 300 at 42.
         if (snapCount < 10) lcd.drawText(snapCount + "/432", 4, 48);
         else if (snapCount < 100) lcd.drawText(snapCount + "/432", 4, 45);
         else lcd.drawText(snapCount + "/432", 4, 42);
      }
      lcd.refresh(); Beeper.beep(90);
      for (int i = 0; i < 10; ++i) { TimingUtil.sleep(100L); if (stopRequested) { shutdown(); return; } }
   }
}
