/*
 * Builds a command of type 7 that carries the key bytes unchanged as its payload.
 */
package com.midarel.beacon.kit.connection;

import com.midarel.beacon.kit.Beacon;

public class CmdWriteBroadcastKeyRequest extends CmdRequest {

  public CmdWriteBroadcastKeyRequest(Beacon beacon, byte[] key) {
    super(beacon);
    fill(7, key);
  }
}
