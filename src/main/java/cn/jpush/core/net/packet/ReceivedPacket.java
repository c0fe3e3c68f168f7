package cn.jpush.core.net.packet;

/**
 * A packet received from the push server.
 */
public abstract class ReceivedPacket {
}
