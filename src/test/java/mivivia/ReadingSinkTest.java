/*
 * Checks that ReadingSink keeps its stored series in the meter's latest unit. When a reading
 * arrives in a different unit, the readings already held are converted to it. Values are read back
 * by row and column, along with the extremes and the temperatures. Both tests call setProbe before
 * adding readings, because ReadingSink's state is static and shared.
 */
package mivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

public class ReadingSinkTest {
   @After
   public void celsius() {
      MiviViaJFrame.temperatureUnit = 0;
   }

   @Test
   public void theSeriesFollowsTheMetersUnit() {
      ReadingSink.setProbe(0x8200);                                   // E-field, V/m
      ReadingSink.addReading(new Date(0L), 5f, -1f, 3f, 4f, 0f, 23.5f, 1);
      assertEquals(5f, (Float) ReadingSink.value(0, 5), 0f);
      ReadingSink.addReading(new Date(1000L), 6f, 5.5f, 3f, 4f, 0f, 23.5f, 4);  // the meter now shows A/m
      // The first reading, stored as 5 V/m, is now given in A/m: 5 / 377 ≈ 0.01326.
      assertEquals(5f / 377f, (Float) ReadingSink.value(0, 5), 1e-7f);
      // A -1 average stays -1 rather than being converted like the other values.
      assertEquals(-1f, (Float) ReadingSink.value(0, 6), 0f);
      assertEquals(6f / 377f, ReadingSink.maxIso(), 1e-7f);
      // The first reading's -1 average is skipped, so the minimum is 5.5 / 377.
      assertEquals(5.5f / 377f, ReadingSink.minAverage(), 1e-7f);      // no AVG yet is left out
      ReadingSink.setProbe(0xA310);                                   // H-field, A/m
      ReadingSink.addReading(new Date(0L), 2f, -1f, 0f, 2f, 0f, 23.5f, 5);     // W/m²
      // 2 A/m shown as W/m² is 2² × 377 = 1508.
      assertEquals(2f * 2f * 377f, (Float) ReadingSink.value(0, 3), 1e-3f);
      ReadingSink.setProbe(0x6400);                                   // magnetic, µT
      ReadingSink.addReading(new Date(0L), 2f, -1f, 0f, 0f, 2f, 23.5f, 4);     // A/m
      // 2 µT shown as A/m is 2 / 1.256637 ≈ 1.592.
      assertEquals(2f / 1.256637f, (Float) ReadingSink.value(0, 4), 1e-6f);
   }

   @Test
   public void timesTemperaturesAndTheEdgesOfTheSeries() {
      ReadingSink.setProbe(-1);
      // With no readings at all, the maximum temperature is 0.
      assertEquals(0f, ReadingSink.maxTemperature(), 0f);
      // 12/12/26 15:30:00 on the meter's clock, local time counted as UTC
      ReadingSink.addReading(new Date(1797089400000L), 0f, -1f, 0f, 0f, 0f, -2.5f, 0);
      assertEquals("12/12/26  15:30:00", ReadingSink.value(0, 1));
      MiviViaJFrame.temperatureUnit = 1;
      // -2.5 °C shows as 32 + (-2.5 × 1.8) = 27.5 °F once the unit is 1.
      assertEquals(27.5f, (Float) ReadingSink.value(0, 7), 1e-5f);
      assertEquals(27.5f, ReadingSink.minTemperature(), 1e-5f);
      // Past the last reading, the time column gives null and the ISO column gives -1. A negative
      // row gives -1000 for the temperature column.
      assertNull(ReadingSink.value(1, 1));
      assertEquals(-1f, (Float) ReadingSink.value(1, 5), 0f);
      assertEquals(-1000f, (Float) ReadingSink.value(-1, 7), 0f);
   }
}
