/*
 * Builds a command of type 0 whose one-byte payload asks for every configuration item.
 */
package com.midarel.beacon.kit.connection;

import com.midarel.beacon.kit.Beacon;

public class CmdReadConfigurationRequest extends CmdRequest {

  public CmdReadConfigurationRequest(Beacon beacon) {
    super(beacon);
    fill(0, new byte[]{CfgType.ALL});
  }
}
