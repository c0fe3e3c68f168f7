package com.midarel.beacon.kit.connection;

import com.midarel.beacon.kit.Beacon;

/**
 * A firmware-4 command: [version][cmdLength, 16-bit little-endian][cmdType][payload], where
 * cmdLength counts the type byte and the payload. Version 1 is the only one known, and the beacon
 * may still be null before readConfiguration, so every request is built as version 1.
 */
public class CmdRequest {
  int version;
  int cmdType;
  int cmdLength;
  byte[] writeBytes;

  public CmdRequest(Beacon beacon) {
    version = 1;
  }

  /** Builds the version-1 bytes of a command with the given type and payload. */
  void fill(int cmdType, byte[] payload) {
    this.cmdType = cmdType;
    cmdLength = 1 + payload.length;
    writeBytes = new byte[3 + cmdLength];
    writeBytes[0] = (byte) version;
    writeBytes[1] = (byte) cmdLength;
    writeBytes[2] = (byte) (cmdLength >> 8);
    writeBytes[3] = (byte) cmdType;
    System.arraycopy(payload, 0, writeBytes, 4, payload.length);
  }

  public byte[] getBytes() {
    return writeBytes;
  }

  public int getCmdType() {
    return cmdType;
  }
}
