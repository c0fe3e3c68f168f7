/*
 * Appends items to one StateChange in place; build returns that object itself, not a copy.
 */
package cn.jpush.protocol.messages;

/**
 * Builds a {@link StateChange}.
 */
public final class StateChangeBuilder {

	private final StateChange message = new StateChange();

	public StateChangeBuilder addItem(StateItem item) {
		message.items.add(item);
		return this;
	}

	public StateChange build() {
		return message;
	}
}
