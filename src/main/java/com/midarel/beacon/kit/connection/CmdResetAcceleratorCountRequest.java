/*
 * Builds the four-byte command 1, 1, 0, 6: type 6 with no payload.
 */
package com.midarel.beacon.kit.connection;

import com.midarel.beacon.kit.Beacon;

public class CmdResetAcceleratorCountRequest extends CmdRequest {

  public CmdResetAcceleratorCountRequest(Beacon beacon) {
    super(beacon);
    fill(6, new byte[0]);
  }
}
