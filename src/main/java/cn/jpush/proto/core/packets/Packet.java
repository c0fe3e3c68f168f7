package cn.jpush.proto.core.packets;

/**
 * A unit the service thread sends to the push server.
 */
public abstract class Packet {

	/** @return the bytes of this packet on the wire */
	public abstract byte[] toByteArray();
}
