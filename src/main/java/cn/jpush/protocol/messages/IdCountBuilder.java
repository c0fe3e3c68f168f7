/*
 * Chained builder for IdCount: it sets the message id and count, and appends ids, on one held
 * instance returned by build.
 */
package cn.jpush.protocol.messages;

import java.util.List;

/**
 * Builds a {@link IdCount}.
 */
public final class IdCountBuilder {

	private final IdCount message = new IdCount();

	public IdCountBuilder setMsgId(long msgId) {
		message.msgId = msgId;
		return this;
	}

	public IdCountBuilder setCount(int count) {
		message.count = count;
		return this;
	}

	/**
	 * Appends only, and count is not updated to match.
	 */
	public IdCountBuilder addAllIds(List<Long> values) {
		message.ids.addAll(values);
		return this;
	}

	public IdCount build() {
		return message;
	}
}
