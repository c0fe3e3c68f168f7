/*
 * Fills one RemoveIds in place; addAllIds appends to any ids already added rather than replacing
 * them, and build returns that same object.
 */
package cn.jpush.protocol.messages;

import java.util.List;

/**
 * Builds a {@link RemoveIds}.
 */
public final class RemoveIdsBuilder {

	private final RemoveIds message = new RemoveIds();

	public RemoveIdsBuilder setMsgId(long msgId) {
		message.msgId = msgId;
		return this;
	}

	public RemoveIdsBuilder addAllIds(List<Long> values) {
		message.ids.addAll(values);
		return this;
	}

	public RemoveIdsBuilder setCount(int count) {
		message.count = count;
		return this;
	}

	public RemoveIds build() {
		return message;
	}
}
