/*
 * Version-1 reply to a configuration read, adding nothing to CmdResponse01.
 */
package com.midarel.beacon.kit.connection;

public class CmdReadConfigurationResponse extends CmdResponse01 {

  public CmdReadConfigurationResponse(byte[] data) {
    super(data);
  }
}
