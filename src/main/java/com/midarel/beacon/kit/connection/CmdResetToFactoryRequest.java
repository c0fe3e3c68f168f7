/*
 * Builds a command of type 4 with no payload: just the header and the type byte.
 */
package com.midarel.beacon.kit.connection;

import com.midarel.beacon.kit.Beacon;

public class CmdResetToFactoryRequest extends CmdRequest {

  public CmdResetToFactoryRequest(Beacon beacon) {
    super(beacon);
    fill(4, new byte[0]);
  }
}
