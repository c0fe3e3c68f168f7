package com.midarel.beacon.kit.connection;

import java.io.ByteArrayOutputStream;

/**
 * Puts a reply back together from its notifications. The first chunk's header gives the total,
 * 3 header bytes plus the 16-bit little-endian length.
 */
class ReceivePacket {
  private ByteArrayOutputStream received = new ByteArrayOutputStream();
  private int total = -1;

  /** Returns 1 while more is needed, 2 once the reply is complete, 3 on a bad or overlong chunk. */
  int appendPacketBytes(byte[] bytes) {
    if (bytes == null || (total < 0 && bytes.length < 3)) {
      return 3;
    }
    if (total < 0) {
      total = 3 + ((bytes[1] & 0xff) | ((bytes[2] & 0xff) << 8));
    }
    received.write(bytes, 0, bytes.length);
    if (received.size() > total) {
      return 3;
    }
    return received.size() == total ? 2 : 1;
  }

  byte[] getReceivedPacketBytes() {
    return received.toByteArray();
  }
}
