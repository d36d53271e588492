package mivivia;

import java.util.Date;

/** The meter's own record, read from its info packet before the monitor starts. */
final class DeviceInfo {
   static Date productionDate = new Date(0L), scheduleStart = new Date(0L);
   static int serialNumber, firmwareVersion, snapshotCount, memoryPage, memoryPointer, sampleTime, averageTime;
   static boolean scheduleEnabled;

   /** Opens the port, asks for the info packet, parses it and closes; false when none came. */
   static boolean read() {
      if (!UsbDevice.open()) return false;
      boolean received = false;
      // Up to 20 reads of about 50 ms each. Packets of any other kind are skipped until an info
      // packet comes.
      if (UsbDevice.reset(true) && UsbDevice.requestInfo())
         for (int i = 0; i < 20 && !received; ++i) received = UsbDevice.readData() && UsbDevice.rxBuffer[0] == 'I';
      UsbDevice.close();
      if (!received) return false;
      // Seconds since 1970 as two little-endian words: the low word at byte 2, the high word at
      // byte 4.
      productionDate = new Date(1000L * (word(2) | (long) word(4) << 16));
      serialNumber = word(6);
      firmwareVersion = word(8);
      snapshotCount = word(10);
      memoryPage = word(12);
      memoryPointer = word(14);
      sampleTime = word(16);
      averageTime = word(18);
      scheduleEnabled = word(20) != 0;
      scheduleStart = new Date(1000L * (word(22) | (long) word(24) << 16));
      // Bit 15 of the settings word taken from this same info packet.
      MiviViaJFrame.temperatureUnit = UsbDevice.settings() >> 15 & 1;
      return true;
   }

   /**
    * Little-endian: bytes 0x34 at index and 0x12 at index + 1 give 0x1234.
    */
   private static int word(int index) {
      return (UsbDevice.rxBuffer[index + 1] & 0xFF) << 8 | UsbDevice.rxBuffer[index] & 0xFF;
   }
}
