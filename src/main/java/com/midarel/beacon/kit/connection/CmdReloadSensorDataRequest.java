/*
 * Builds a command of type 5 with an empty payload, so cmdLength is 1.
 */
package com.midarel.beacon.kit.connection;

import com.midarel.beacon.kit.Beacon;

public class CmdReloadSensorDataRequest extends CmdRequest {

  public CmdReloadSensorDataRequest(Beacon beacon) {
    super(beacon);
    fill(5, new byte[0]);
  }
}
