/*
 * Version-1 reply type with no fields beyond those CmdResponse reads.
 */
package com.midarel.beacon.kit.connection;

public class CmdUpdateSensorResponse extends CmdResponse01 {

  public CmdUpdateSensorResponse(byte[] data) {
    super(data);
  }
}
