/*
 * Chained builder that sets the message id on one held Heartbeat and returns that instance from
 * build.
 */
package cn.jpush.protocol.messages;

/**
 * Builds a {@link Heartbeat}.
 */
public final class HeartbeatBuilder {

	private final Heartbeat message = new Heartbeat();

	public HeartbeatBuilder setMsgId(long msgId) {
		message.msgId = msgId;
		return this;
	}

	public Heartbeat build() {
		return message;
	}
}
