package mivivia;

import com.fazecast.jSerialComm.SerialPort;

/**
 * The link to the meter over its optical/USB serial interface (115200 8N1). The port is the one
 * the system property mivivia.port names, else the first USB serial port. The meter answers in
 * 128-byte packets: byte 0 is the kind ('D' data, 'I' info), byte 1 is 0x80.
 */
final class UsbDevice {
   static final byte[] rxBuffer = new byte[128];
   /**
    * Room for two packets. Bytes are appended after receivedLength until a whole packet can be
    * taken.
    */
   private static final byte[] received = new byte[256];
   private static int receivedLength;
   private static int settings;
   private static SerialPort port;

   static boolean open() {
      SerialPort found = null;
      String path = System.getProperty("mivivia.port");
      try {
         // An unknown path or port enumeration can throw; either way open() gives false. Ports
         // whose vendor ID is -1 are passed over.
         if (path != null) found = SerialPort.getCommPort(path);
         else for (SerialPort candidate : SerialPort.getCommPorts())
            if (candidate.getVendorID() != -1) { found = candidate; break; }
      } catch (RuntimeException e) {
         return false;
      }
      if (found == null) return false;
      found.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
      // Each read returns as soon as a byte arrives or after 50 ms with none.
      found.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 50, 0);
      if (!found.openPort()) return false;
      port = found;
      // Bytes kept from an earlier connection are dropped.
      receivedLength = 0;
      return true;
   }

   static void close() {
      if (port != null) port.closePort();
      port = null;
   }

   static boolean reset(boolean purge) {
      if (port == null) return false;
      // Purging drops the system's buffered bytes and any partial packet kept here.
      if (purge) { port.flushIOBuffers(); receivedLength = 0; }
      return port.isOpen();
   }

   static boolean sendCommand(byte hi, byte lo) { return write('C', hi, lo); }

   static boolean requestData() { return write('D'); }

   static boolean requestInfo() { return write('I'); }

   /** Waits up to about 50 ms for the next whole packet; true when one is in rxBuffer. */
   static boolean readData() {
      long end = System.currentTimeMillis() + 50L;
      // Before each read, stray bytes are dropped one at a time until a kind byte followed by 0x80
      // starts the buffer. This needs two bytes to judge.
      while (port != null) {
         // skip to the start of a packet
         while (receivedLength >= 2 && (received[0] != 'D' && received[0] != 'I' || received[1] != (byte) 0x80))
            drop(1);
         if (receivedLength >= 128) {
            System.arraycopy(received, 0, rxBuffer, 0, 128);
            drop(128);
            // Settings are bytes 26 and 27 of an info packet, little-endian.
            if (rxBuffer[0] == 'I') settings = (rxBuffer[27] & 0xFF) << 8 | rxBuffer[26] & 0xFF;
            return true;
         }
         // The deadline is checked only between reads, so one call can take up to about 100 ms.
         if (System.currentTimeMillis() >= end) return false;
         // Reads only as much as is still free, placed after the bytes already kept.
         int n = port.readBytes(received, received.length - receivedLength, receivedLength);
         // A negative count means the read failed.
         if (n < 0) return false;
         receivedLength += n;
      }
      return false;
   }

   /** The settings word of the meter's last info packet; bit 15: temperatures in °F. */
   static int settings() { return settings; }

   private static void drop(int n) {
      System.arraycopy(received, n, received, 0, receivedLength - n);
      receivedLength -= n;
   }

   private static boolean write(int... bytes) {
      byte[] data = new byte[bytes.length];
      for (int i = 0; i < bytes.length; ++i) data[i] = (byte) bytes[i];
      // A short write counts as a failure, as does a closed port.
      return port != null && port.writeBytes(data, data.length) == data.length;
   }
}
