/*
 * Chained builder that sets the message id on one held MessageId, which build returns without
 * copying.
 */
package cn.jpush.protocol.messages;

/**
 * Builds a {@link MessageId}.
 */
public final class MessageIdBuilder {

	private final MessageId message = new MessageId();

	public MessageIdBuilder setMsgId(long msgId) {
		message.msgId = msgId;
		return this;
	}

	public MessageId build() {
		return message;
	}
}
