/*
 * Fills one Push in place; build returns that same object, so later setter calls still alter it.
 */
package cn.jpush.protocol.messages;

/**
 * Builds a {@link Push}.
 */
public final class PushBuilder {

	private final Push message = new Push();

	public PushBuilder setMsgId(long msgId) {
		message.msgId = msgId;
		return this;
	}

	public PushBuilder setContent(Content content) {
		message.content = content;
		return this;
	}

	public Push build() {
		return message;
	}
}
