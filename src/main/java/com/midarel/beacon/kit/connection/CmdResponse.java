package com.midarel.beacon.kit.connection;

/**
 * A reassembled reply. It mirrors the request header: [version][length, 16-bit little-endian]
 * [type][result code][data]. A field the reply is too short to hold reads as -1.
 */
public class CmdResponse {
  byte[] data;

  public CmdResponse(byte[] data) {
    this.data = data;
  }

  public int getVersion() {
    return get(0);
  }

  public int getType() {
    return get(3);
  }

  public int getResultCode() {
    return get(4);
  }

  private int get(int index) {
    return data != null && data.length > index ? data[index] & 0xff : -1;
  }
}
