/*
 * Computes an 8-bit CRC over byte ranges from a 256-entry table built at class load; shorter
 * overloads default to the whole array and start value 0.
 */
package com.midarel.beacon.kit;

// Table-driven CRC-8
class Crc8 {
  private static byte crcTable[] = new byte[256];
  static {
    for (int i = 0; i < 256; ++i) {
      int t = i;
      int crc = 0;
      for (int b = 0; b < 8; ++b) {
        if (((t ^ crc) & 0x1) == 1) crc = (crc ^ 0x18) >> 1 | 0x80;
        else crc >>= 1;
        
        t >>= 1;
      }
      crcTable[i] = (byte) (crc);
    }
  }

  public static int checksum(byte[] data) {
    return checksum(data, 0, data.length);
  }

  public static int checksum(byte[] data, int offset, int length) {
    return checksum(data, offset, length, 0);
  }

  public static int checksum(byte[] data, int offset, int length, int crc) {
    for (int i = 0; i < length; ++i) {
      // Masking undoes the sign extension of table bytes, keeping index and result in 0..255.
      crc = crcTable[(crc ^ data[i + offset]) & 0xFF];
    }

    return crc & 0xFF;
  }

}
