package mivivia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/** The meter's beeps and its alarm tone; with no sound device each waits its length in silence. */
final class Beeper implements Runnable {
   /**
    * Volatile because it is read from other threads while run() plays the alarm on its own thread.
    */
   static volatile boolean playing;
   /**
    * 8000 Hz, 8-bit signed, mono: eight samples per millisecond, so beep(ms) needs 8 * ms bytes.
    */
   private static final AudioFormat FORMAT = new AudioFormat(8000f, 8, 1, true, false);

   /** The alarm tone: a few short beeps. */
   @Override
   public void run() {
      playing = true;
      for (int i = 0; i < 4; ++i) {
         beep(80);
         TimingUtil.sleep(80L);
      }
      playing = false;
   }

   /** Sounds a 2 kHz tone for ms milliseconds and returns after it. */
   static void beep(int ms) {
      long end = System.currentTimeMillis() + ms;
      byte[] tone = new byte[8 * ms];
      // A square wave of two high and two low samples repeats every 4 samples: 8000 / 4 = 2 kHz.
      for (int i = 0; i < tone.length; ++i) tone[i] = (byte) (i % 4 < 2 ? 48 : -48);
      try (SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT)) {
         line.open(FORMAT);
         line.start();
         line.write(tone, 0, tone.length);
         line.drain();
      } catch (Exception e) {
         // no sound device: the time below passes in silence
      }
      // Whatever time is left is slept, so beep always takes at least ms, even when there is no
      // device.
      long left = end - System.currentTimeMillis();
      if (left > 0) TimingUtil.sleep(left);
   }
}
