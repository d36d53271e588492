package mivivia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The readings of the current probe. Field values are kept in the probe's own unit and given out
 * in the unit of the latest reading (the meter's), with the factors ProbeMonitor.computeValues
 * uses; temperatures are kept in °C and given out in the unit MiviViaJFrame.temperatureUnit names.
 */
final class ReadingSink {
   static int count;
   static int sensorUnit, displayUnit;
   /**
    * -1 means no probe has been set.
    */
   private static int probe = -1;
   private static final List<Long> times = new ArrayList<>();
   // per reading, by value() column: 2 X, 3 Y, 4 Z, 5 ISO, 6 AVG, 7 temperature
   private static final List<float[]> values = new ArrayList<>();
   /**
    * Indexed by value() column 2..7, with 0 and 1 unused. NaN means the column has no value yet.
    */
   private static final float[] highest = new float[8], lowest = new float[8];

   static {
      // Fills the extremes with NaN before any reading.
      setProbe(-1);
   }

   /** Starts a new series for the probe's part number (-1: none yet). */
   static synchronized void setProbe(int partNumber) {
      probe = partNumber;
      times.clear();
      values.clear();
      count = 0;
      Arrays.fill(highest, Float.NaN);
      Arrays.fill(lowest, Float.NaN);
   }

   /** Adds one reading; avg -1 means none yet. */
   static synchronized void addReading(Date time, float iso, float avg, float x, float y, float z, float temperature,
         int unit) {
      // Slots 0 and 1 are unused so that the indices match value()'s columns.
      float[] reading = {0f, 0f, x, y, z, iso, avg, temperature};
      for (int column = 2; column < 8; ++column) {
         float v = reading[column];
         // Negative field values, such as avg -1, are stored but kept out of the extremes.
         // Temperatures count even when negative.
         if (v < 0f && column < 7) continue;
         // These tests are also true while the extreme is NaN, so the first reading sets both.
         if (!(v <= highest[column])) highest[column] = v;
         if (!(v >= lowest[column])) lowest[column] = v;
      }
      times.add(time.getTime());
      values.add(reading);
      // Every reading sets the display unit, so all stored values are given out in the latest
      // unit.
      sensorUnit = displayUnit = unit;
      count = values.size();
   }

   /**
    * Column 1 the time as "dd/MM/yy  HH:mm:ss", 2..6 X, Y, Z, ISO, AVG and 7 the temperature as
    * Float. Outside 0..count-1: null, -1 and -1000 for the temperature.
    */
   static synchronized Object value(int index, int column) {
      // Out of range, column 1 gives null, column 7 gives -1000 and the other columns give -1.
      if (index < 0 || index >= count) return column == 1 ? null : column == 7 ? -1000f : -1f;
      if (column == 1) {
         long time = times.get(index);
         // the meter counts local time as UTC, as the LCD does
         Date clock = new Date(time - TimeZone.getDefault().getOffset(time));
         return MiviViaJFrame.dateFormat.format(clock) + "  " + MiviViaJFrame.timeFormat.format(clock);
      }
      return shown(values.get(index)[column], column);
   }

   static float maxIso() { return extreme(highest, 5); }
   static float minIso() { return extreme(lowest, 5); }
   static float maxX() { return extreme(highest, 2); }
   static float minX() { return extreme(lowest, 2); }
   static float maxY() { return extreme(highest, 3); }
   static float minY() { return extreme(lowest, 3); }
   static float maxZ() { return extreme(highest, 4); }
   static float minZ() { return extreme(lowest, 4); }
   static float maxAverage() { return extreme(highest, 6); }
   static float minAverage() { return extreme(lowest, 6); }
   static float maxTemperature() { return extreme(highest, 7); }
   static float minTemperature() { return extreme(lowest, 7); }

   private static synchronized float extreme(float[] of, int column) {
      // A column with no reading yet gives 0.
      return Float.isNaN(of[column]) ? 0f : shown(of[column], column);
   }

   private static float shown(float v, int column) {
      // °C to °F: 0 gives 32 and 23.5 gives 74.3.
      if (column == 7) return MiviViaJFrame.temperatureUnit == 0 ? v : 32f + v * 1.8f;
      // Negative placeholders are given out unchanged.
      if (v < 0f) return v;
      int unit = displayUnit;
      if ((probe & 0xF000) == 0xA000) {
         // For example, 2 gives 754 in unit 1 and 150.8 in unit 6.
         if (unit == 1) return v * 377f;
         if (unit == 6) return v * v * 37.7f;
         if (unit == 5) return v * v * 377f;
      } else if ((probe & 0x8000) != 0) {
         if (unit == 4) return v / 377f;
         if (unit == 6) return v * v / 3770f;
         if (unit == 5) return v * v / 377f;
      } else if ((probe & 0xF000) == 0x6000 && unit != 2) {
         // For example, 10 gives about 7.96.
         return v / 1.256637f;
      }
      return v;
   }
}
