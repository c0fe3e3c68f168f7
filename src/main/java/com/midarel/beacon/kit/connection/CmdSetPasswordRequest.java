/*
 * Builds a command of type 2 whose payload is the key bytes as given.
 */
package com.midarel.beacon.kit.connection;

import com.midarel.beacon.kit.Beacon;

public class CmdSetPasswordRequest extends CmdRequest {

  public CmdSetPasswordRequest(Beacon beacon, byte[] key) {
    super(beacon);
    fill(2, key);
  }
}
