/*
 * Frames a version-1 flash-light command of type 3: three header bytes (version, then length 4 as
 * low and high bytes), the type byte, then the 3-byte payload from
 * BluetoothLEHelper4.fillFlashLightBytes.
 */
package com.midarel.beacon.kit.connection;

import com.midarel.beacon.kit.Beacon;

public class CmdFlashLightWitCommandRequest extends CmdRequest {

  public CmdFlashLightWitCommandRequest(Beacon beacon, byte[] payload) {
    super(beacon);
    if (version == 1) {
      cmdType = 3;
      cmdLength = 4;
      // 3 header bytes plus cmdLength 4 gives a 7-byte frame; the length counts the type byte and
      // the 3 payload bytes.
      writeBytes = new byte[3 + cmdLength];
      fillPayload(payload);
    }
  }

  private void fillPayload(byte[] payload) {
    writeBytes[0] = (byte) version;
    writeBytes[1] = (byte) cmdLength;
    writeBytes[2] = (byte) (cmdLength >> 8);
    writeBytes[3] = (byte) cmdType;
    // The payload must be at most 3 bytes; a longer array makes arraycopy throw
    // IndexOutOfBoundsException.
    System.arraycopy(payload, 0, writeBytes, 4, payload.length);
  }
}
