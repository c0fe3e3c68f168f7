/*
 * Version-1 reply that keeps the header accessors of CmdResponse unchanged.
 */
package com.midarel.beacon.kit.connection;

/** A version-1 reply. */
public class CmdResponse01 extends CmdResponse {

  public CmdResponse01(byte[] data) {
    super(data);
  }
}
