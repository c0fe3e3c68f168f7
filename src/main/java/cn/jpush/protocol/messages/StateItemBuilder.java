/*
 * Chained setters write straight into one StateItem; build returns that same instance, so using
 * the builder after build changes the item already returned.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;

/**
 * Builds a {@link StateItem}.
 */
public final class StateItemBuilder {

	private final StateItem message = new StateItem();

	public StateItemBuilder setName(ByteString name) {
		message.name = name;
		return this;
	}

	public StateItemBuilder setState(int state) {
		message.state = state;
		return this;
	}

	public StateItemBuilder setId(long id) {
		message.id = id;
		return this;
	}

	public StateItemBuilder setTime(long time) {
		message.time = time;
		return this;
	}

	public StateItem build() {
		return message;
	}
}
